/*
 * Looks up the password tab's two fields by resource id on the popup, so the tab's layout must
 * already be on the dialog; inflate then sets the hints and initViews masks the password.
 */
package com.mivaria.operate.account.dialog;

import android.app.Dialog;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.mivaria.operate.support.Res;

/** Binds the password tab's form: the hints, and the password field shown masked. */
class PasswordLayoutInflater {

    public static void inflate(Dialog d, PSWLoginEntity entity) {
        EditText phone = d.findViewById(Res.id("thee_ope_account_psw_id_edt_phone"));
        EditText password = d.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        phone.setHint(entity.getPhoneHint());
        password.setHint(entity.getCodeHint());
    }

    /**
     * Masking changes only how the field shows; getText still returns the typed password.
     */
    public static void initViews(Dialog d) {
        EditText password = d.findViewById(Res.id("thee_ope_account_psw_id_edt_code"));
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
