/*
 * Non-modal banner pinned near the top of the screen that shows a recall offer's amounts and time
 * left, then closes itself after five seconds. initViews() sets up the window, binds text and
 * wires the click, then startCountdown() runs a private ImplTimeMachine and a five-second progress
 * animation. Clicking the banner records a referrer, launches the vending flow, reports and
 * closes. Each tick recomputes the remaining time from the model's endTime and curTime plus
 * elapsed ticks.
 */
package com.mivaria.operate.impl.message.recall;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.provider.ImplTimeMachine;
import com.mivaria.operate.impl.report.ImplEventId;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.impl.vending.action.ImplVendingAppAction;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.track.Tracker;

class RecallBannerDialog extends AbsDialog {

    /**
     * Created in startCountdown(); the countdown observer removes itself and stops it after
     * TOTAL_SECONDS.
     */
    public ImplTimeMachine timeMachine;

    public final RecallBannerModel model;
    public TextView countdownView;
    /**
     * showRemaining() treats endTime and curTime as seconds, so these divisors are in seconds too.
     */
    public static final long SECONDS_PER_DAY = 24 * 60 * 60;
    public static final long SECONDS_PER_HOUR = 60 * 60;
    public static final long SECONDS_PER_MINUTE = 60;

    public RecallBannerDialog(Activity context, final RecallBannerModel model) {
        super(context, new AbsDialog.Builder().layout(Res.layout("thee_ope_recall_floater_dialog_banner")));
        this.model = model;
    }

    /** Shows the banner with the time it waited in the queue (ms) taken off the offer's time left. */
    public void show(long waitedMillis) {
        model.curTime += waitedMillis / 1000;
        show();
    }

    @Override
    public void initData() {

    }

    @Override
    public void initViews() {
        setupWindow();
        bindMoneyText();
        countdownView = findViewById(Res.id("thee_ope_recall_floater_banner_tv_countdown"));
        // The same referrer text goes to both tracker entries and the shared ImplEventId attribute
        // before the vending action launches; the click is then reported and the banner closes.
        findViewById(Res.id("thee_ope_recall_banner")).setOnClickListener(v -> {
            Tracker.opt("install_app_success").put("referrer", Res.getString(Res.string("thee_ope_recall_report_banner_download")));
            Tracker.opt("download_app_popup_click").put("referrer", Res.getString(Res.string("thee_ope_recall_report_banner_download")));
            ImplEventId.EventAttribute.referrer = Res.getString(Res.string("thee_ope_recall_report_banner_download"));
            new ImplVendingAppAction()
                    .source(Res.string("thee_ope_impl_vending_app_limited_time_banner"))
                    .build()
                    .launch(DLLImplApk.singleton().getProvider().gameActivity(), true);
            ImplEventReport.report(model.type, model.notGetNum, Res.getString(Res.string("thee_ope_recall_floater_look_rebate")), "hengfu_click", true);
            dismiss();
        });
        startCountdown();
        ImplEventReport.report(model.type, model.notGetNum, "", "hengfu_exposure", true);
    }

    public final void startCountdown() {
        timeMachine = new ImplTimeMachine(1);
        timeMachine.addObserver(new TimeCountdownObserver());
        timeMachine.start();
        // 进度条开始
        ProgressBar progressBar = findViewById(Res.id("thee_ope_recall_progress_bar_close"));
        // Runs 0 to 100 over 5000 ms, the same span as the delayed dismiss below, so the bar fills
        // as the automatic close approaches.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 100).setDuration(5000);
        valueAnimator.addUpdateListener(animation -> {
            int curValue = (int) animation.getAnimatedValue();
            progressBar.setProgress(curValue);
            // On the last frame the bar is set back to 0.
            if (curValue == 100) {
                progressBar.setProgress(0);
            }

        });
        // Closes the banner after five seconds whatever the user does; posted to the main looper,
        // where dialog calls belong.
        new Handler(Looper.getMainLooper()).postDelayed(() -> dismiss(), 5000);
        valueAnimator.start();
        // Tapping the progress bar closes the banner early and reports the close label as a click.
        progressBar.setOnClickListener(v -> {
            dismiss();
            ImplEventReport.report(model.type, model.notGetNum, Res.getString(Res.string("thee_ope_event_str_close")), "hengfu_click", true);
        });
    }

    public final void setupWindow() {
        Window win = getWindow();
        if (win != null) {
            WindowManager.LayoutParams lp = win.getAttributes();
            // FLAG_NOT_TOUCH_MODAL lets touches outside the banner reach the window behind while
            // the banner still takes its own.
            win.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            win.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

            win.setBackgroundDrawableResource(android.R.color.transparent);
            win.setBackgroundDrawable(new ColorDrawable());
            // Clearing the dim flag and setting dimAmount to 0 leaves the game screen undimmed.
            win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            lp.dimAmount = 0;
            lp.gravity = Gravity.TOP;
            // 48dp from the top, 326dp wide, height wrapping the content.
            lp.y = Res.dip2px(48);
            lp.width = Res.dip2px(326);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            win.setAttributes(lp);
        }
    }

    public final void bindMoneyText() {
        ((TextView) findViewById(Res.id("thee_ope_recall_floater_banner_tv_money_again"))).setText(model.nextRechargeMoney);
        ((TextView) findViewById(Res.id("thee_ope_recall_floater_banner_tv_num_get"))).setText(model.rebate);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every focus change so the flags and position hold after the window regains
        // focus.
        setupWindow();
    }

    public class TimeCountdownObserver implements ImplTimeMachine.TimeObserver {

        public static final int TOTAL_SECONDS = 5;

        private TimeCountdownObserver() {}

        @Override
        public void onTick(boolean isUiThread, long curTime, long totalTime, long delta) {
            // totalTime is taken as whole ticks elapsed on this one-off machine.
            int elapsed = (int) totalTime;
            // Ticks 0 through 5 show the time left; at 6 the observer removes itself and stops the
            // machine.
            if (TOTAL_SECONDS - elapsed >= 0) {
                showRemaining(elapsed);
            } else {
                timeMachine.removeObserver(this);
                timeMachine.stop();
            }
        }
    }

    /**
     * Bolds and colours the first occurrence of numStr. For "3 days" and "3" the span covers 0 to
     * 1; when numStr is absent, startIdx is -1 and the check fails, so plain text is returned.
     */
    public final SpannableString highlightNumber(final String text, final String numStr) {
        SpannableString spannableString = new SpannableString(text);
        final int startIdx = text.indexOf(numStr);
        final int endIdx = numStr.length() + startIdx;
        if (startIdx >= 0 && endIdx <= text.length()) {
            spannableString.setSpan(new ForegroundColorSpan(Res.getColor(Res.color("thee_ope_impl_color_recall_banner_time"))), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIdx, endIdx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    public final void showRemaining(int elapsed) {
        // Example: endTime 100000, curTime 10000 and elapsed 2 give 89998 seconds left.
        long remain = model.endTime - (model.curTime + elapsed);
        if (remain >= SECONDS_PER_DAY) {
            long days = remain / SECONDS_PER_DAY;
            // Days round up: 89998 is one day plus 3598 seconds, so it shows 2. Hours and minutes
            // below round down, so 7199 shows 1 hour.
            if (remain % SECONDS_PER_DAY > 0) {
                days++;
            }
            SpannableString resultStr = highlightNumber(Res.getString(Res.string("thee_ope_recall_banner_leftover_day"), days), String.valueOf(days));
            countdownView.setText(resultStr);
        } else {
            if (remain >= SECONDS_PER_HOUR) {
                long hours = remain / SECONDS_PER_HOUR;
                SpannableString resultStr = highlightNumber(Res.getString(Res.string("thee_ope_recall_banner_leftover_hour"), hours), String.valueOf(hours));
                countdownView.setText(resultStr);
            } else {
                if (remain >= SECONDS_PER_MINUTE) {
                    long minutes = remain / SECONDS_PER_MINUTE;
                    SpannableString resultStr = highlightNumber(Res.getString(Res.string("thee_ope_recall_banner_leftover_minutes"), minutes), String.valueOf(minutes));
                    countdownView.setText(resultStr);
                } else {
                    if (remain > 0) {
                        SpannableString resultStr = highlightNumber(Res.getString(Res.string("thee_ope_recall_banner_leftover_second"), remain), String.valueOf(remain));
                        countdownView.setText(resultStr);
                    } else {
                        // A zero or negative remainder shows 0 seconds rather than a negative
                        // value.
                        SpannableString resultStr = highlightNumber(Res.getString(Res.string("thee_ope_recall_banner_leftover_second"), 0), "0");
                        countdownView.setText(resultStr);
                    }
                }
            }
        }
    }
}
