/*
 * Resolves a channel identifier and caches it in SdkPreference under CHANNEL_PREF_KEY.
 * initChannelId tries three sources in turn: the manifest meta-data, then a JSON block that
 * ChannelReader reads from the APK signing area, then a background scan of the APK's zip entries.
 * The first non-empty source is stored and the later ones are not consulted. Because
 * getSavedChannel reads the cached value back, a stored value skips all three sources on the next
 * call. The background GetChannelTask writes its result only in onPostExecute, so the saved value
 * stays empty until that task finishes.
 */
package com.mivaria.operate.provider;

import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.m.channel.reader.ChannelReader;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.impl.support.DLLMetaData;
import com.mivaria.operate.support.persist.SdkPreference;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

class ChannelIdProvider {

    public static final String CHANNEL_PREF_KEY = "CANAL_IDENTIFIER";
    public static final String CHANNEL_ID_META_KEY = "FTNN_CHANNEL_ID";
    public static final int CHANNEL_SIGN_BLOCK_ID = 1134166015;
    public static final String CHANNEL_JSON_KEY = "channel";

    /**
     * Process-wide flag that is set before the task is launched and never reset, so later
     * initChannelId calls in the same process do not start another scan.
     */
    public static boolean channelTaskStarted = false;

    public ChannelIdProvider() {}

    public void initChannelId() {
        // Any non-empty saved value skips every lookup, whether it came from an earlier run or
        // from any source; the empty-string default counts as not yet resolved.
        if (TextUtils.isEmpty(getSavedChannel())) {
            // 优先判断AndroidManifest meta-data的渠道信息
            String metaData = DLLMetaData.getMetaString(AlContext.appContext(), CHANNEL_ID_META_KEY);
            if (!TextUtils.isEmpty(metaData)) {
                SdkPreference.set(CHANNEL_PREF_KEY, metaData);
            } else {
                String channel = readChannelFromSignBlock();
                if (!TextUtils.isEmpty(channel)) {
                    SdkPreference.set(CHANNEL_PREF_KEY, channel);
                } else if (!channelTaskStarted) { // fall back to scanning the APK entries
                    channelTaskStarted = true;
                    new GetChannelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                }
            }
        }
    }

    /**
     * Returns the channel field of the JSON held in the block with CHANNEL_SIGN_BLOCK_ID. It
     * returns null when the application info is missing or the block is absent or empty. It also
     * returns null when reading or parsing throws, and a block without a channel key is one such
     * case, because getString throws for it.
     */
    public final String readChannelFromSignBlock() {
        ApplicationInfo appInfo = App.applicationInfo();
        File apkFile = null;
        if (appInfo != null) {
            apkFile = new File(appInfo.sourceDir);
        }
        if (apkFile != null) {
            try {
                ChannelReader reader = new ChannelReader(apkFile, CHANNEL_SIGN_BLOCK_ID);
                byte[] idBytes = reader.readBlock(CHANNEL_SIGN_BLOCK_ID);
                if (idBytes != null && idBytes.length > 0) {
                    // Decodes the bytes with the platform default charset.
                    String json = new String(idBytes);
                    JSONObject jsonObject = new JSONObject(json);
                    return jsonObject.getString(CHANNEL_JSON_KEY);
                }
            } catch (Exception e) {
                AlLog.wtf(e, "[IDS] read ids using channel reader from sign block failed: %s", e.getMessage());
            }
        }
        return null;
    }

    public String getSavedChannel() {
        return SdkPreference.get(CHANNEL_PREF_KEY, "");
    }

    /**
     * Runs the zip scan off the main thread. doInBackground returns the channel embedded in the
     * first matching directory entry, or an empty string when nothing matches or reading fails.
     * onPostExecute stores the value even when it is empty, so a later initChannelId still treats
     * the channel as unresolved, though it will not launch another scan.
     */
    public static class GetChannelTask extends AsyncTask<String, Integer, String> {
        private GetChannelTask() {}

        @Override
        public String doInBackground(String... params) {
            try {
                ApplicationInfo appinfo = App.applicationInfo();
                if (appinfo != null) {
                    try (ZipFile zipFile = new ZipFile(appinfo.sourceDir)) {
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry zipEntry = entries.nextElement();
                        String entry = zipEntry.getName();
                        if (zipEntry.isDirectory() && zipEntry.getSize() == 0 && entry.contains("assets/m4399")) {
                            // Takes the text between the first underscore and the last slash of
                            // the entry name; a name ending in _123/ with no earlier underscore
                            // yields 123.
                            return entry.substring(entry.indexOf('_') + 1, entry.lastIndexOf("/"));
                        }
                    }
                    zipFile.close();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread after the scan and overwrites whatever was saved meanwhile,
            // including an empty result.
            SdkPreference.set(CHANNEL_PREF_KEY, s);
        }
    }
}
