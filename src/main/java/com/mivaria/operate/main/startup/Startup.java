/*
 * Fetches startup ads or, in token mode, custom popups, keeps them in the shared startupList,
 * caches their images, and shows them through StartupDialog before handing off to coupons.
 * fetchAds posts the request, and AdsFetchListener stores the parsed results and calls
 * cacheImages, which sets each ad's localPath. showDialog opens the dialog for the head of the
 * list. When the list is empty, or the dialog closes without a kept jump, fallbackToCoupon first
 * starts a token-mode fetch, and it shows a coupon once a token-mode list for the same user token
 * is empty. Ids shown within the last day are kept in preferences and sent back with each fetch.
 */
package com.mivaria.operate.main.startup;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.mivaria.operate.cloud.CloudClient;
import com.mivaria.operate.coupon.CouponProvider;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Startup {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); buildDisplayedIds drops displayed entries at
     * least this old.
     */
    public static final long DISPLAY_WINDOW_MILLIS = 86400000L;
    public static final String GIF_SUFFIX = "gif";
    public static final String PNG_SUFFIX = "png";
    /**
     * Shared with StartupDialog, which reads PNG bitmaps back from it by remote URL.
     */
    public static final ImageLoader imageLoader = new ImageLoader();
    public static final String startupUrl = ApiProvider.BASE_URL + "startupAd";
    public static final String customPopupUrl = ApiProvider.BASE_URL + "ad-customPopup";
    /**
     * Preference key of the set of "id:millis" entries that StartupDialog.recordDisplayed writes
     * and buildDisplayedIds prunes.
     */
    public static String displayedSetKey = "KEY_STARTUP_DISPLAYED_SET_ID";
    /**
     * Shared queue of ads: index 0 is the one on screen, StartupDialog removes it to advance, and
     * fallbackToCoupon acts only when the list is empty.
     */
    public static List<StartupModel.Result> startupList = new ArrayList<>();
    /**
     * Blocks a second StartupDialog while one is open; it is set after show and cleared by the
     * dismiss listener.
     */
    public static boolean dialogShowing = false;
    /**
     * Selects the popup endpoint, the "list" key in parse and the coupon callbacks in cacheImages;
     * each fetchAds call sets it.
     */
    public static boolean tokenMode = false;
    /**
     * Token that the last token-mode fetch used, compared with the current user's token in
     * fallbackToCoupon.
     */
    public static String token;

    public static boolean isTokenMode() {
        return tokenMode;
    }

    public static void fetchAds(boolean tokenMode) {
        // Set before the token check, so a call that returns early for an empty token still leaves
        // token mode on.
        Startup.tokenMode = tokenMode;
        HashMap<String, String> params = OperateProvider.getInstance().getCommonParams();
        if (Startup.tokenMode) {
            // Stored even when empty, so fallbackToCoupon later compares against the token this
            // fetch saw.
            token = OperateProvider.getInstance().getUserProvider().getUserInfo().getToken();
            if (TextUtils.isEmpty(token)) {
                return;
            }
            params.put("token", token);
        }
        // The parameter is left out entirely when no id was shown within the last day.
        String displayIds = buildDisplayedIds();
        if (!TextUtils.isEmpty(displayIds)) {
            params.put("displayed", displayIds);
        }
        // send request
        // AdsFetchListener: a failure or a nonzero code empties the list, so showDialog and
        // fallbackToCoupon see no ads rather than stale ones. cacheImages still runs, and in token
        // mode an empty list goes on to the coupon path.
        Request.post().api(tokenMode ? customPopupUrl : startupUrl).body(params).execute(
                StartupModel.class, new AdsFetchListener());
    }

    /**
     * show startup ads
     */
    public static void showDialog(Activity activity) {
        CloudClient cloudClient = OperateProvider.getInstance().cloudProvider().client();
        boolean allowInAppMode = OperateProvider.getInstance().getConfig().startup.showInAppMode;
        boolean allowInDeviceMode = OperateProvider.getInstance().getConfig().startup.showInDeviceMode;

        // Only startup (non-token) ads obey the cloud config: in app mode without showInAppMode,
        // or in device mode without showInDeviceMode, the list is dropped and the else branch
        // falls back.
        if (!tokenMode && OperateProvider.getInstance().isCloudMode() && ((cloudClient.isAppMode() && !allowInAppMode) || (cloudClient.isDeviceMode() && !allowInDeviceMode))) {
            startupList = new ArrayList<>();
        }
        if (startupList.size() > 0 && !startupList.get(0).shown) {
            // Marked before the dialogShowing check, so a repeated showDialog does not reopen the
            // same head ad.
            startupList.get(0).shown = true;
            if (dialogShowing) {
                return;
            }
            StartupDialog dialog = new StartupDialog(activity, "about:blank", 2, new AbsDialog.Builder().layout(Res.layout("thee_ope_special_shaped_dialog")).theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent")));
            dialog.setOnDismissListener(di ->{
                dialogShowing = false;
                // isShown is true only when the last touch launched an "sdk" action, which skips
                // both the clear and the fallback.
                if(!dialog.isShown()){
                    // a back press leaves the ads in the list, which would stop the fallback
                    startupList.clear();
                    fallbackToCoupon(false);
                }
            });
            dialog.show();
            dialogShowing = true;
        } else {
            // Also reached when the head was already shown; fallbackToCoupon then does nothing
            // unless the list is empty.
            fallbackToCoupon(false);
        }
    }

    public static boolean isTokenModeActive() {
        return tokenMode;
    }

    /**
     * build ids displayed within the last day, sent with the next query request
     */
    public static String buildDisplayedIds() {
        long now = System.currentTimeMillis();
        Set<String> originalSet = SdkPreference.instance().getStringSet(displayedSetKey, new HashSet<>());
        Set<String> validSet = new HashSet<>();
        String displayedIds = "";
        for (String item : originalSet) {
            // Each entry is "id:millis"; for example, "7:1000" gives id 7 and time 1000.
            String[] ary = item.split(":");
            String id = ary[0];
            long oldTime = Long.parseLong(ary[1]);
            // With now = 90,000,000, the entry "7:10000000" (age 80,000,000) is kept and "9:1000"
            // (age 89,999,000) is dropped, giving "7".
            if (now - oldTime < DISPLAY_WINDOW_MILLIS) {
                validSet.add(item);
                if (!displayedIds.isEmpty()) {
                    displayedIds += ",";
                }
                displayedIds += id;
            }
        }
        // Writes back only the unexpired entries, so old ones are pruned on every fetch; an empty
        // set yields "" and no displayed parameter.
        SdkPreference.instance().putStringSet(displayedSetKey, validSet).apply();
        return displayedIds;
    }

    public static void fallbackToCoupon(boolean result){
        // Does nothing while ads remain, so image callbacks that fire while ads are queued have no
        // effect.
        if(startupList.size()<=0){
            // A coupon is shown only after a token-mode fetch for the current user's token; after
            // a startup fetch, or once the user's token has changed, a new token-mode fetch runs
            // instead, and its empty result comes back here.
            if(tokenMode && Objects.equals(token, OperateProvider.getInstance().getUserProvider().getUserInfo().getToken())){
                CouponProvider.getInstance().showCoupon(result);
            }else {
                fetchAds(true);
            }
        }
    }

    public static void cacheImages(List<StartupModel.Result> results) {
        for (int i = 0; i < results.size(); i++) {
            final String remoteUrl = results.get(i).imageUrl;
            // The type is chosen by URL suffix; an image that is neither gif nor png keeps a null
            // localPath, so StartupDialog skips it.
            if (remoteUrl.endsWith(GIF_SUFFIX)) {
                // Saved as <external files dir>/special_shaped/<index>_shaped.gif, for example
                // 0_shaped.gif for the first ad.
                String localPath = SdkFileIO.join(SdkFileIO.join(AlContext.appContext().getExternalFilesDir(null).getAbsolutePath(), "special_shaped"), i + "_shaped." + GIF_SUFFIX);
                imageLoader.downloadGif(localPath, remoteUrl, i + 1,tokenMode ? (result) -> fallbackToCoupon(OperateProvider.getInstance().autoShowCoupon()) : null);
                // Indexes startupList rather than results; the listener passes startupList itself,
                // so both are the same list.
                startupList.get(i).setLocalPath(localPath);
            } else if (remoteUrl.endsWith(PNG_SUFFIX)) {
                imageLoader.loadImage(remoteUrl, i + 1,tokenMode ? (result) -> fallbackToCoupon(OperateProvider.getInstance().autoShowCoupon()) : null);
                // PNG ads keep the remote URL as localPath, the key that StartupDialog passes to
                // imageLoader.getBitmap.
                startupList.get(i).setLocalPath(remoteUrl);
            }
        }
        // With no ads there is no image callback, so the coupon fallback runs directly.
        if(tokenMode && results.size()<=0){
            fallbackToCoupon(OperateProvider.getInstance().autoShowCoupon());
        }
    }

    public static class StartupModel implements ResponseModel {
        public List<Result> results = new ArrayList<>();

        public StartupModel() {
        }

        @Override
        public boolean isSuccess(int responseCode, JSONObject responseJson) {
            // HTTP 200 with a body counts as success; AdsFetchListener additionally requires
            // result.code() to be 0.
            return responseCode == 200 && responseJson != null;
        }

        @Override
        public void parse(JSONObject json) {
            // Reads the static tokenMode at parse time, so the key matches the endpoint of the
            // latest fetchAds call.
            JSONArray jsonArray = json.optJSONArray(isTokenMode() ? "list" : "result");
            for (int i = 0; jsonArray != null && i < jsonArray.length(); ++i) {
                JSONObject item = jsonArray.optJSONObject(i);
                if (item != null) {
                    // Items that are not objects are skipped; missing string fields become ""
                    // through optString.
                    results.add(new Result(item.optString("id"), item.optString("title"), item.optString("image"), item.optJSONObject("enter") != null ? item.optJSONObject("enter") : new JSONObject()));
                }
            }
        }

        public static class Result {
            public String id;
            public String title;
            public String imageUrl;
            public JSONObject enter;
            /**
             * Set by cacheImages to a local GIF file path or the PNG's remote URL; it stays null
             * for other formats.
             */
            public String localPath;
            /**
             * Set when showDialog first takes this ad as head.
             */
            public boolean shown;
            public String jumpTo = "";

            /**
             * Requires a non-null enter (parse hands an empty one to an item without). jumpTo stays "" unless enter.action_args.extra holds
             * jump_to.
             */
            public Result(String id, String title, String imageUrl, JSONObject enter) {
                this.id = id;
                this.title = title;
                this.imageUrl = imageUrl;
                this.enter = enter;
                JSONObject args = enter.optJSONObject("action_args");
                if (args != null) {
                    JSONObject e = args.optJSONObject("extra");
                    if (e != null) {
                        String jump = e.optString("jump_to");
                        this.jumpTo = jump;
                    }
                }
            }

            public void setLocalPath(String path) {
                localPath = path;
            }
        }
    }

    /** The answer of the ads request (fetchAds): keeps the ads and caches their images. */
    static final class AdsFetchListener implements AlListener<Startup.StartupModel> {
        public AdsFetchListener() {
        }

        @Override
        public void onFinished(AlResult<Startup.StartupModel> result) {
            // A failure or a nonzero code empties the list, and cacheImages runs on the resulting
            // list even when it is empty.
            if (result.success() && result.code() == 0) {
                // The parsed list becomes the shared queue itself, so StartupDialog's removals act
                // on it directly.
                Startup.startupList = result.data().results;
            } else {
                Startup.startupList = new ArrayList<>();
            }
            Startup.cacheImages(Startup.startupList);
        }
    }

    /** A dismiss listener for the ad dialog that only reads the token mode when no jump happened. */
    static final class AdDismissListener implements DialogInterface.OnDismissListener {
        public final StartupDialog dialog;

        public AdDismissListener(StartupDialog startupDialog) {
            this.dialog = startupDialog;
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            if(!this.dialog.isShown()){
                Startup.isTokenModeActive();
            }
        }
    }
}
