/*
 * Shows a draggable, resizable coupon panel over the host activity's decor view, with a first-run
 * guide overlay. showCoupons is the entry point: it merges the JSON coupons into one list shared
 * with the list adapters, and either refreshes the open panel or inflates and attaches it. The
 * panel's x, y, width and height come from preferences that are only honoured when the saved
 * orientation matches the current one; drag and resize touches write them back. The measured
 * screen size, refreshed by the insets listener on API 30 and above, bounds both dragging and
 * resizing. dismissFloat detaches the panel, empties the list and removes the insets listener and
 * guide.
 */
package com.mivaria.operate.coupon.couppop;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Handler;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mivaria.operate.coupon.couppop.adapter.CouponListAdapter;
import com.mivaria.operate.extension.fab.LayoutParamUtils;
import com.mivaria.operate.extension.index.UserCenterNewHandler;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CouponFloatView {
    /**
     * Preference flag that stays true until the guide has been shown once; showGuide clears it
     * before inflating.
     */
    private static final String guideViewKey = "KEY_COUPON_FLOAT_GUIDE_VIEW";
    RelativeLayout floatView;
    RelativeLayout floatRoot;
    LinearLayout listLayout;
    RelativeLayout.LayoutParams rootParams;
    private WindowManager windowManager;
    /**
     * Static, so the last panel's window parameters are shared by every instance.
     */
    private static WindowManager.LayoutParams overlayParams;
    /**
     * Static, so it is shared across instances: while true, showCoupons on any instance only
     * refreshes the list instead of building a new panel.
     */
    static boolean floatShowing = false;

    /**
     * Shared by reference with both list adapters, so edits here show up after
     * notifyDataSetChanged; created on the first showCoupons.
     */
    private List<CouponListAdapter.CouponEntity> coupons;
    private CouponListAdapter adapter;
    private ListView listView;
    private ProgressBar progressBar;
    private View progressOverlay;
    private ClipboardManager clipboardManager;

    private Activity activity;
    private ViewGroup decorView;
    private int screenWidth;
    private int screenHeight;
    private int orientation;

    private RelativeLayout guideView;
    /**
     * Position and size keys; all four are only read back when keyOrientation matches the current
     * orientation.
     */
    private final String keyX = "coupon_float_x";
    private final String keyY = "coupon_float_y";
    private final String keyWidth = "coupon_float_width";
    private final String keyHeight = "coupon_float_height";
    private final String keyOrientation = "coupon_float_ORIENTATION";

    /**
     * Clears the showing flag before detaching, so the next showCoupons rebuilds the panel; any
     * failure is logged and swallowed.
     */
    public void dismissFloat() {
        try {
            floatShowing = false;
            if (floatView != null && floatView.isAttachedToWindow()) {
                decorView.removeView(floatView);
            }
            // Empties the shared list, so the next showCoupons starts from only its own coupons
            // even when isAdd is true.
            coupons.clear();
            decorView.getRootView().setOnApplyWindowInsetsListener(null);
            if (guideView != null && guideView.isAttachedToWindow()) {
                // The guide was added through the WindowManager rather than the decor view, so it
                // is removed the same way.
                windowManager.removeView(guideView);
            }
        } catch (Throwable e) {
            AlLog.e(e, " exception: %s", e.getMessage());
        }
    }

    /**
     * Re-places the panel after the screen size changes; getFloatX reads rootParams.width, so here
     * it sees the width from before this call.
     */
    private void updateLayout() {
        if (floatRoot != null) {
            floatRoot.setX(getFloatX());
            floatRoot.setY(getFloatY());
        }
        if (rootParams != null) {
            rootParams.width = getFloatWidth();
            rootParams.height = getFloatHeight();
        }
    }

    /**
     * Must run on a thread with a Looper, because the refresh branch creates a Handler with no
     * arguments. A missing "coupons" array still refreshes or builds the panel with the current
     * list.
     */
    public void showCoupons(Activity activity, JSONObject data) {
        JSONArray CouponList = data.optJSONArray("coupons");
        boolean isAdd = data.optBoolean("isAdd");

        // 处理列表
        if (coupons == null) {
            coupons = new ArrayList<>();
        } else if (!isAdd) {
            // 覆盖
            coupons.clear();
        }
        if (CouponList != null) {
            try {
                // Walks backwards and inserts each item at index 0, so the new items keep their
                // JSON order and land ahead of the old ones. Example: existing [C], new [A, B]:
                // i=1 gives [B, C], then i=0 gives [A, B, C].
                for (int i = CouponList.length() - 1; i >= 0; i--) {
                    CouponListAdapter.CouponEntity couponEntity = new CouponListAdapter.CouponEntity();
                    // A non-object element throws here; the catch keeps the items already
                    // inserted, which are the later ones in the array.
                    JSONObject item = (JSONObject) CouponList.get(i);
                    couponEntity.title = item.optString("title");
                    couponEntity.code = item.optString("code");
                    // 把最新的放在最前面
                    coupons.add(0, couponEntity);
                }
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }
        }

        if (floatShowing) {
            if (adapter != null) {
                // The spinner and overlay cover the list for 500 ms after the refresh; when isAdd
                // is set the list then jumps to the top, where the new items are.
                progressBar.setVisibility(View.VISIBLE);
                progressOverlay.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                new Handler().postDelayed(() -> {
                    progressBar.setVisibility(View.GONE);
                    progressOverlay.setVisibility(View.GONE);
                    if (isAdd && listView != null) {
                        listView.setSelection(0);
                    }
                }, 500);
            }
        } else {
            // 保存activity
            this.activity = activity;
            // The panel is added to this activity's decor view, so it lives and dies with that
            // window.
            decorView = (ViewGroup) activity.getWindow().getDecorView();

            if (clipboardManager == null) {
                // 获取剪切板
                clipboardManager = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            }

            // 先取屏幕宽高；API 30及以上再通过windowInsets取出内容区域（不含系统栏）的宽高
            Pair<Integer, Integer> windowSize = LayoutParamUtils.getScreenSize(activity);
            screenWidth = windowSize.first;
            screenHeight = windowSize.second;
            View view = activity.getWindow().getDecorView().getRootView();
            if (Device.SDK_INT >= Build.VERSION_CODES.R) {
                // On API 30 and above, the system bars are subtracted from the measured screen
                // size and the panel is re-placed. This can run before floatRoot exists, which is
                // why updateLayout null-checks it. The view's own inset handling still runs; dismiss
                // takes the listener off again.
                view.setOnApplyWindowInsetsListener((v, windowInsets) -> {
                    // 获取内容区域的尺寸
                    Insets contentInset = windowInsets.getInsets(WindowInsets.Type.systemBars());
                    // Example: a 1080x2400 view with 80 px top and 48 px bottom bars and no side
                    // bars gives 1080x2272.
                    int contentWidth = v.getWidth() - contentInset.right - contentInset.left;
                    int contentHeight = v.getHeight() - contentInset.top - contentInset.bottom;
                    // 更新屏幕尺寸
                    screenWidth = contentWidth;
                    screenHeight = contentHeight;
                    updateLayout();
                    // 再交给视图自己处理（系统栏等）
                    return v.onApplyWindowInsets(windowInsets);
                });
            }
            // Asks for a fresh insets pass so the listener runs at least once with current values.
            view.requestApplyInsets();

            AlLog.d("[FAB] couponList = " + coupons.size());
            // Stored for the preference checks: saved geometry is ignored when it was saved in a
            // different orientation.
            orientation = activity.getResources().getConfiguration().orientation;

            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflated with a null parent, so the layout params given to addView below decide how
            // the root is laid out.
            floatView = (RelativeLayout) inflater.inflate(Res.layout("thee_ope_coupon_float_view"), null);
            floatRoot = floatView.findViewById(Res.id("thee_ope_coupon_float_rl_root"));
            listLayout = floatView.findViewById(Res.id("thee_ope_coupon_float_list_LL"));

            initList();


            ImageView closeButton = floatView.findViewById(Res.id("thee_ope_coupon_float_close"));
            // 拖动条
            LinearLayout tray = floatView.findViewById(Res.id("thee_ope_coupon_float_move_bar"));

            closeButton.setOnClickListener(v -> dismissFloat());

            windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
            overlayParams = LayoutParamUtils.createLayoutParams(this.activity);
            // The outer container covers the whole measured screen, while floatRoot inside it is
            // the visible panel.
            overlayParams.width = screenWidth;
            overlayParams.height = screenHeight;

            // Width must be set before the setX call below, because getFloatX subtracts
            // rootParams.width.
            rootParams = (RelativeLayout.LayoutParams) floatRoot.getLayoutParams();
            rootParams.width = getFloatWidth();
            rootParams.height = getFloatHeight();
            floatRoot.setX(getFloatX());
            floatRoot.setY(getFloatY());

            try {
                // The showing flag is set only when the add and the user-center dismissal succeed;
                // on failure the flag stays false and the next call tries again.
                decorView.addView(floatView, overlayParams);
                UserCenterNewHandler.dismissUserCenter(activity);
                floatShowing = true;
                showGuide(activity);
            } catch (Throwable e) {
                AlLog.e(e, " exception: %s", e.getMessage());
            }

            // Dragging is bound only to the tray bar, while resizing listens on the whole panel.
            setupGroupDrag(tray);
            setupMove();
        }
    }

    /**
     * Default puts the panel's right edge a small margin from the right screen edge. Example: if
     * screenWidth is 1080, width is 810 and the margin converts to 12 px, default X is 1080 - 810
     * - 12 = 258.
     */
    private float getFloatX() {
        float defX = (float) screenWidth
                - rootParams.width
                - Res.dip2px(orientation == Configuration.ORIENTATION_PORTRAIT ? 4f : 8f);
        // A saved orientation of -1 (never saved) or a different orientation always gives the
        // default, even if an x is stored.
        return SdkPreference.get(keyOrientation, -1) != orientation ? defX : SdkPreference.get(keyX, defX);
    }

    private float getFloatY() {
        // Portrait places the panel lower (168 dp) than landscape (8 dp).
        float defY = Res.dip2px(orientation == Configuration.ORIENTATION_PORTRAIT ? 168f : 8f);
        return SdkPreference.get(keyOrientation, -1) != orientation ? defY : SdkPreference.get(keyY, defY);
    }

    /**
     * Stores the orientation with the coordinates, so they are only reused in the same
     * orientation.
     */
    private void savePosition() {
        SdkPreference.set(keyX, floatRoot.getX());
        SdkPreference.set(keyY, floatRoot.getY());
        SdkPreference.set(keyOrientation, orientation);
    }

    /**
     * Requires floatView and activity to be set, so it only runs from showCoupons after inflation.
     */
    void initList() {
        listView = floatView.findViewById(Res.id("thee_ope_coupon_float_list"));
        adapter = new CouponListAdapter(activity, coupons);
        listView.setAdapter(adapter);
        progressBar = floatView.findViewById(Res.id("thee_ope_coupon_float_progressBar"));
        progressOverlay = floatView.findViewById(Res.id("thee_ope_coupon_float_progressBar_overlay"));

        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The copied flag lives on the shared entity, so the guide list and later refreshes
            // see it too.
            coupons.get(position).copied = true;
            Toast.makeText(activity, Res.string("thee_ope_coupon_float_copy_tip"), Toast.LENGTH_SHORT).show();
            copyToClipboard(coupons.get(position).code);
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Resizes floatRoot from its bottom-left or bottom-right corner; every touch is consumed, so
     * touches on the panel body never reach views beneath it.
     */
    private void setupMove() {
        View.OnTouchListener moveListener = new View.OnTouchListener() {
            // Size of the square corner hit zone used by checkEdge.
            private final int edge = Res.dip2px(35f);
            // Zero, so any change in drag distance between moves triggers a resize step.
            private final int slop = Res.dip2px(0f);
            int deltaX = 0;
            int deltaY = 0;
            int downY;
            int downX;
            // Bounds on the panel size; width stays between 226 and 270 dp, height between 134 and
            // 226 dp.
            private final int minSize_W = Res.dip2px(226f);
            private final int minSize_H = Res.dip2px(134f);
            private final int maxSize_W = Res.dip2px(270f);
            private final int maxSize_H = Res.dip2px(226f);
            // Filled at ACTION_DOWN as left, top, right and bottom on screen; it is not updated
            // while the finger moves.
            private final int[] location = new int[4];
            private boolean nearRight = false;
            private boolean nearLeft = false;
            private boolean isScale = false;
            private int downBottom;

            // True when the press is within edge of the bottom edge and within edge of the left or
            // right edge; both flags are kept for the move handler.
            private boolean checkEdge(int x, int y, View view) {
                // 左下角或右下角的触发区
                nearRight = x >= location[0] + view.getWidth() - edge
                        && y >= downBottom - edge;

                nearLeft = x <= location[0] + edge
                        && y >= downBottom - edge;

                return nearRight || nearLeft;
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        nearRight = false;
                        nearLeft = false;
                        // 记录在屏幕上的位置
                        view.getLocationOnScreen(location);
                        location[2] = location[0] + view.getWidth();
                        location[3] = location[1] + view.getHeight();
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();
                        downBottom = location[1] + view.getHeight();
                        // Only a press in a corner zone starts a resize; other presses on the
                        // panel are swallowed without effect.
                        isScale = checkEdge(downX, downY, view);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isScale) {
                            listLayout.setPressed(true);
                            // 改变size
                            int moveX = (int) event.getRawX();
                            int moveY = (int) event.getRawY();
                            // downX and downY are reset after each applied step, so these are
                            // per-step deltas, not totals since the press.
                            int mWidth = moveX - downX;
                            int mHeight = moveY - downY;
                            if (Math.abs(mWidth - deltaX) > slop
                                    || Math.abs(mHeight - deltaY) > slop) {
                                // 重新获得布局
                                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                                int width = layoutParams.width;
                                // 从左下角拖动时宽度变化方向相反
                                width = nearLeft ? width - mWidth : width + mWidth;
                                int tW = Math.min(Math.max(width, minSize_W), maxSize_W);
                                int tH = Math.min(Math.max(layoutParams.height + mHeight, minSize_H), maxSize_H);
                                int former = layoutParams.width;
                                layoutParams.width = tW;
                                layoutParams.height = tH;
                                if (nearLeft) {
                                    // When widening from the left, the left margin shifts by the
                                    // growth so the right edge stays put; if the new width would
                                    // reach past the screen's left edge, the width change is
                                    // reverted instead.
                                    if (location[2] - tW > 0) {
                                        rootParams.leftMargin -= tW - former;
                                    } else {
                                        layoutParams.width = former;
                                    }
                                }
                                if (nearRight) {
                                    // Caps the width so the panel's right edge, measured from its
                                    // left edge at press time, stays inside the measured screen.
                                    if (location[0] + tW > screenWidth) {
                                        layoutParams.width = screenWidth - location[0];
                                    }
                                }
                                // Same cap for height against the bottom of the measured screen.
                                if (location[1] + tH > screenHeight) {
                                    layoutParams.height = screenHeight - location[1];
                                }
                                // view is floatRoot, and rootParams came from its getLayoutParams,
                                // so saveSize later stores the size set here.
                                view.setLayoutParams(layoutParams);
                                downX = moveX;
                                downY = moveY;
                                deltaX = mWidth;
                                deltaY = mHeight;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Only a resize gesture saves; it stores position too, since a left-corner
                        // resize moves the panel.
                        if (isScale) {
                            saveSize();
                        }
                        isScale = false;
                        listLayout.setPressed(false);
                        break;
                }
                return true;
            }
        };
        floatRoot.setOnTouchListener(moveListener);
    }

    private void saveSize() {
        SdkPreference.set(keyWidth, rootParams.width);
        SdkPreference.set(keyHeight, rootParams.height);
        savePosition();
    }


    private int getFloatWidth() {
        return SdkPreference.get(keyOrientation, -1) != orientation ?
                Res.dip2px(270f) : SdkPreference.get(keyWidth, Res.dip2px(270f));
    }

    private int getFloatHeight() {
        return SdkPreference.get(keyOrientation, -1) != orientation ?
                Res.dip2px(226f) : SdkPreference.get(keyHeight, Res.dip2px(226f));
    }

    /**
     * Relies on clipboardManager from showCoupons, so it can only be called after the panel has
     * been shown once.
     */
    public void copyToClipboard(String text) {
        //创建ClipData对象
        ClipData clip = ClipData.newPlainText("text", text);

        //添加ClipData对象到剪切板中
        clipboardManager.setPrimaryClip(clip);
    }

    private void showGuide(Activity activity) {
        // Shown only on the first panel ever: the flag is cleared before inflating, so a failure
        // below still counts as shown.
        if (!SdkPreference.get(guideViewKey, true)) {
            return;
        }
        SdkPreference.set(guideViewKey, false);

        LayoutInflater inflater = LayoutInflater.from(activity);
        guideView = (RelativeLayout) inflater.inflate(Res.layout("thee_ope_coupon_float_view_guide"), null);

        View guideRoot = guideView.findViewById(Res.id("thee_ope_coupon_float_guide_rl_root"));
        View guideBg = guideView.findViewById(Res.id("thee_ope_coupon_float_guide_bg"));
        View guideBg2 = guideView.findViewById(Res.id("thee_ope_coupon_float_guide_bg2"));
        View guideListLayout = guideRoot.findViewById(Res.id("thee_ope_coupon_float_guide_list_LL"));
        guideListLayout.setEnabled(false);
        View guideOverlay = guideRoot.findViewById(Res.id("thee_ope_coupon_float_guide_overlay"));
        View guideFinger = guideView.findViewById(Res.id("thee_ope_coupon_float_guide_finger"));
        View guideCopyTipsLl = guideView.findViewById(Res.id("thee_ope_coupon_float_guide_copy_tips_ll"));
        View guideCopyTips = guideCopyTipsLl.findViewById(Res.id("thee_ope_coupon_float_guide_iv_copy_tips"));
        View guideTractionTips = guideCopyTipsLl.findViewById(Res.id("thee_ope_coupon_float_guide_iv_traction_tips"));
        View guideMoveTipsLl = guideView.findViewById(Res.id("thee_ope_coupon_float_guide_move_tips_ll"));
        View guideListStroke = guideView.findViewById(Res.id("thee_ope_coupon_float_guide_list_stroke"));

        ListView guideList = guideRoot.findViewById(Res.id("thee_ope_coupon_guide_float_list"));
        ViewGroup.MarginLayoutParams guideRootParams = (ViewGroup.MarginLayoutParams) guideRoot.getLayoutParams();
        // The guide's panel copy takes the current size but the default margins, not any saved
        // position.
        guideRootParams.width = rootParams.width;
        guideRootParams.height = rootParams.height;
        guideRootParams.topMargin = Res.dip2px(orientation == Configuration.ORIENTATION_PORTRAIT ? 168f : 8f);
        guideRootParams.rightMargin = Res.dip2px(orientation == Configuration.ORIENTATION_PORTRAIT ? 4f : 8f);

        // Uses the same coupon list, so the guide shows the real coupons.
        CouponListAdapter guideAdapter = new CouponListAdapter(this.activity, coupons);
        guideList.setAdapter(guideAdapter);

        // A tap anywhere on the guide and a tap on its overlay both advance the same step
        // sequence.
        guideView.setOnClickListener(v -> onGuideClick(guideBg,
                guideBg2,
                guideCopyTipsLl,
                guideCopyTips,
                guideTractionTips,
                guideMoveTipsLl,
                guideOverlay,
                guideListStroke,
                guideListLayout,
                guideFinger,
                v));
        guideOverlay.setOnClickListener(v -> toggleGuideStep(guideBg,
                guideBg2,
                guideCopyTipsLl,
                guideCopyTips,
                guideTractionTips,
                guideMoveTipsLl,
                guideOverlay,
                guideListStroke,
                guideListLayout,
                guideFinger));

        WindowManager.LayoutParams params = LayoutParamUtils.createLayoutParams(this.activity);
        params.width = screenWidth;
        params.height = screenHeight;
        // Added through the WindowManager at the measured screen size, so it sits above the
        // decor-view panel.
        windowManager.addView(guideView, params);
    }

    /**
     * The tapped view is not used; it only forwards to toggleGuideStep.
     */
    private void onGuideClick(View guideBg,
                              View guideBg2,
                              View guideCopyTipsLl,
                              View guideCopyTips,
                              View guideTractionTips,
                              View guideMoveTipsLl,
                              View guideOverlay,
                              View guideListStroke,
                              View guideListLayout,
                              View guideFinger,
                              View view) {
        toggleGuideStep(guideBg,
                guideBg2,
                guideCopyTipsLl,
                guideCopyTips,
                guideTractionTips,
                guideMoveTipsLl,
                guideOverlay,
                guideListStroke,
                guideListLayout,
                guideFinger);
    }

    /**
     * Steps through three screens: copy tips, then move tips, then the traction tip with the
     * finger and an enabled list, then the guide is removed.
     */
    private void toggleGuideStep(View guideBg,
                                 View guideBg2,
                                 View guideCopyTipsLl,
                                 View guideCopyTips,
                                 View guideTractionTips,
                                 View guideMoveTipsLl,
                                 View guideOverlay,
                                 View guideListStroke,
                                 View guideListLayout,
                                 View guideFinger) {
        if (guideCopyTips.getVisibility() == View.VISIBLE) {
            guideCopyTipsLl.setVisibility(View.GONE);
            guideCopyTips.setVisibility(View.GONE);

            guideMoveTipsLl.setVisibility(View.VISIBLE);
            guideListStroke.setVisibility(View.GONE);
            guideBg.setVisibility(View.GONE);
            guideBg2.setVisibility(View.VISIBLE);
        } else if (guideMoveTipsLl.getVisibility() == View.VISIBLE) {
            guideFinger.setVisibility(View.VISIBLE);
            guideMoveTipsLl.setVisibility(View.GONE);
            guideCopyTipsLl.setVisibility(View.VISIBLE);
            guideListLayout.setEnabled(true);
            guideListStroke.setVisibility(View.VISIBLE);
            guideTractionTips.setVisibility(View.VISIBLE);
            guideBg.setVisibility(View.VISIBLE);
            guideBg2.setVisibility(View.GONE);
        } else {
            windowManager.removeView(guideView);
        }
    }

    /**
     * Moves floatRoot by the finger's movement since the last event, clamped to the measured
     * screen, and saves the position on release.
     */
    private void setupGroupDrag(ViewGroup groupLayout) {
        groupLayout.setOnTouchListener(new View.OnTouchListener() {
            private float lastX;
            private float lastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AlLog.e("[FAB] operate:-- %s", event);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 记录按下时的坐标
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 计算移动的偏移量
                        float dx = event.getRawX() - lastX;
                        float dy = event.getRawY() - lastY;

                        // 更新浮窗的位置
                        int newX = (int) (floatRoot.getX() + dx);
                        int newY = (int) (floatRoot.getY() + dy);

                        // 确保浮窗不会移动出屏幕边界
                        if (newX < 0) {
                            newX = 0;
                        } else if (newX + floatRoot.getWidth() > screenWidth) {
                            newX = screenWidth - floatRoot.getWidth();
                        }

                        if (newY < 0) {
                            newY = 0;
                        } else if (newY + floatRoot.getHeight() > screenHeight) {
                            newY = screenHeight - floatRoot.getHeight();
                        }

                        floatRoot.setX(newX);
                        floatRoot.setY(newY);

                        // 更新上一次触摸事件的坐标
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // 处理触摸事件结束
                        savePosition();
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });
    }
}
