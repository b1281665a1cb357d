/*
 * Wires up the SMS login form inside a LoginDialog. It fills the description, hints and
 * phone-location badge from an SMSLoginEntity, hooks the send-code button, and keeps the two clear
 * buttons in step with focus and text. Every method looks its views up again by resource name
 * through Res.id, so the methods share no fields and can run in any order once the dialog's layout
 * exists. Clear-button visibility is set from two places, the focus listeners and the text
 * watchers, and whichever fires last decides it.
 */
package com.mivaria.operate.account.dialog;

import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.component.DefaultTextWatcher;

/**
 * All members are static, so callers use the class without an instance.
 */
class SmsLayoutInflater {

    public SmsLayoutInflater() {}

    /**
     * Binds one SMSLoginEntity to the form. An empty phone location hides both the location icon
     * and its label. It also sets the phone field's left padding to 12dp instead of 70dp, matching
     * whether the badge is shown. Res.dip2px turns these dp values into pixels, and the right
     * padding stays 35dp either way.
     */
    public static void initViews(LoginDialog d, SMSLoginEntity smsLoginEntity) {
        TextView textDesription = d.findViewById(Res.id("thee_ope_account_mobile_id_tv_description"));
        TextView textPhoneIc = d.findViewById(Res.id("thee_ope_account_mobile_id_tv_phone_ic"));
        TextView textPhoneLocation = d.findViewById(Res.id("thee_ope_account_mobile_id_tv_phone_location"));
        TextView textPhoneCode = d.findViewById(Res.id("thee_ope_account_mobile_id_tv_code"));
        EditText editTextPhone = d.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText editTextCode = d.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));

        textDesription.setText(smsLoginEntity.getDescription());

        textPhoneIc.setVisibility(TextUtils.isEmpty(smsLoginEntity.getPhoneLocation()) ? View.GONE : View.VISIBLE);
        textPhoneLocation.setVisibility(TextUtils.isEmpty(smsLoginEntity.getPhoneLocation()) ? View.GONE : View.VISIBLE);
        textPhoneLocation.setText(smsLoginEntity.getPhoneLocation());
        textPhoneCode.setText(smsLoginEntity.getCodeText());
        editTextPhone.setPadding(Res.dip2px(TextUtils.isEmpty(smsLoginEntity.getPhoneLocation()) ? 12.0F : 70.0F), 0, Res.dip2px(35.0F), 0);

        editTextPhone.setHint(smsLoginEntity.getPhoneHint());
        editTextCode.setHint(smsLoginEntity.getCodeHint());

        // The request is handed to the dialog together with both views, so the phone number is
        // read when the button is clicked, not when the form is bound.
        textPhoneCode.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                d.doLogin(editTextPhone, textPhoneCode);
            }
        });

    }

    /**
     * A field's clear button shows only while that field has focus and holds text. Losing focus
     * always hides it, even if text remains.
     */
    public static void setupFocusListeners(LoginDialog dialog) {
        EditText editTextPhone = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText editTextCode = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        TextView textViewClear = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_clear"));
        TextView textViewClearCode = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_clear_code"));

        editTextPhone.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && !TextUtils.isEmpty(editTextPhone.getText())) {
                textViewClear.setVisibility(View.VISIBLE);
            } else {
                textViewClear.setVisibility(View.GONE);
            }
        });

        editTextCode.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && !TextUtils.isEmpty(editTextCode.getText())) {
                textViewClearCode.setVisibility(View.VISIBLE);
            } else {
                textViewClearCode.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Clearing sets empty text. If setupTextWatchers has run, this fires its watcher, which then
     * hides the clear button.
     */
    public static void setupClearButtons(LoginDialog dialog) {
        View textViewClear = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_clear"));
        View textViewClearCode = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_clear_code"));
        EditText editTextPhone = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText editTextCode = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        textViewClear.setOnClickListener(v -> editTextPhone.setText(""));
        textViewClearCode.setOnClickListener(v -> editTextCode.setText(""));
    }

    /**
     * The watchers run on every edit and show a clear button whenever its field is non-empty,
     * whether or not the field has focus. Only the phone field reports to the listener, with
     * AlResult.OK and the live Editable. That Editable keeps changing with later edits, so a
     * caller that keeps the text should copy it.
     */
    public static void setupTextWatchers(LoginDialog dialog, AlListener<Editable> listener) {
        EditText editTextPhone = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_phone"));
        EditText editTextCode = dialog.findViewById(Res.id("thee_ope_account_mobile_id_edt_code"));
        TextView textViewClear = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_clear"));
        TextView textViewClearCode = dialog.findViewById(Res.id("thee_ope_account_mobile_id_tv_clear_code"));
        editTextPhone.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                textViewClear.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
                listener.onFinished(new AlResult<>(AlResult.OK, s));
            }
        });

        editTextCode.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                super.afterTextChanged(s);
                textViewClearCode.setVisibility(TextUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
            }
        });
    }

}
