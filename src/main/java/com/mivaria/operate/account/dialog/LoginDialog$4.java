package com.mivaria.operate.account.dialog;

import android.graphics.Color;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.provider.TimeMachine;
import com.mivaria.operate.support.Res;

/**
 * 倒计时
 */
class LoginDialog$4 extends TimeMachine.PeriodTask {
    public final EditText val$etCode;
    public final TimeMachine val$machine;
    public final TextView val$tvCode;
    public final LoginDialog this$0;

    /**
     * total is handed to PeriodTask and bounds the ticks. The mode field is written as raw 0, 1
     * and 2, matching MODE_EMPTY, MODE_LOADING and MODE_FILLED.
     */
    public LoginDialog$4(LoginDialog loginDialog, long total, EditText editText, TextView textView, TimeMachine timeMachine) {
        super(total);
        this.this$0 = loginDialog;
        this.val$etCode = editText;
        this.val$tvCode = textView;
        this.val$machine = timeMachine;
    }

    @Override
    public void onRepeat(boolean isReset, long preRepeatCount, long repeatCount, long currentTime) {
        // Last tick: colour and mode depend on whether the trimmed code is empty. The task then
        // cancels the machine and removes itself.
        if (repeatCount + 1 >= this.total) {
            boolean isEmptyCode = TextUtils.isEmpty(this.val$etCode.getText().toString().trim());
            this.val$tvCode.setTextColor(Color.parseColor(isEmptyCode ? "#959595" : "#FF4F5B"));
            this.this$0.mode = isEmptyCode ? 0 : 2;
            this.val$tvCode.setText(Res.string("thee_ope_account_code_send"));
            this.val$machine.cancel();
            this.val$machine.removeTask(this);
            return;
        }
        if (repeatCount == 0) {
            this.val$tvCode.setTextColor(Color.parseColor("#959595"));
            this.this$0.mode = 0;
        }
        // With total 60, tick 0 shows 59 and tick 58 shows 1. Mode always ends at 1 here,
        // overriding the 0 set on the first tick.
        this.val$tvCode.setText(Res.getString(Res.string("thee_ope_account_code_interval"), new Object[]{Long.valueOf((this.total - repeatCount) - 1)}));
        this.this$0.mode = 1;
    }
}
