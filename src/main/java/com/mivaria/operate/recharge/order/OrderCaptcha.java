package com.mivaria.operate.recharge.order;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.ActionDialog;

import java.security.SecureRandom;

/**
 * The check the backend asks for before it places an order (its code 8991): the player answers a
 * small sum. A right answer gives {@link #onCaptchaResult} 0, closing the dialog gives 1 (evaded);
 * a wrong answer brings a new sum.
 */
public abstract class OrderCaptcha extends ActionDialog {
    private final SecureRandom random = new SecureRandom();
    private int answer;
    private boolean answered;

    public OrderCaptcha(Activity activity) {
        super(activity, new Builder()
                .cancelable(true)
                .width(Res.dimen("thee_dialog_width_normal"))
                .layout(Res.layout("thee_ope_pay_captcha_dialog"))
                .title(Res.string("thee_ope_pay_captcha_title")));
        builder.negativeButton(Res.string("thee_ope_pay_captcha_cancel"), (dialog, which) -> dismiss())
                .positiveButton(Res.string("thee_ope_pay_captcha_submit"), (dialog, which) -> submit());
        setCanceledOnTouchOutside(false);
        setOnDismissListener(dialog -> {
            if (!answered) {
                answered = true;
                onCaptchaResult(1);
            }
        });
    }

    @Override
    protected void initViews() {
        nextQuestion();
    }

    private void nextQuestion() {
        int a = 1 + random.nextInt(9);
        int b = 1 + random.nextInt(9);
        answer = a + b;
        TextView question = findViewById(Res.id("thee_ope_pay_captcha_question"));
        question.setText(Res.getString(Res.string("thee_ope_pay_captcha_question"), a, b));
        ((EditText) findViewById(Res.id("thee_ope_pay_captcha_input"))).setText("");
    }

    private void submit() {
        String text = ((EditText) findViewById(Res.id("thee_ope_pay_captcha_input"))).getText().toString().trim();
        if (!text.equals(String.valueOf(answer))) {
            ActivityExt.toast(Res.string("thee_ope_pay_captcha_wrong"));
            nextQuestion();
            return;
        }
        answered = true;
        dismiss();
        onCaptchaResult(0);
    }

    /** 0: answered, the order may be placed again; 1: the player closed the check. */
    public abstract void onCaptchaResult(int result);
}
