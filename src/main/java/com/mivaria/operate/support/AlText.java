/*
 * Holds two text helpers: a check that none of the given texts is null or empty, and writing plain
 * text to the system clipboard through the app context.
 */
package com.mivaria.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

public class AlText {

    /** True when every text is non-empty. */
    public static boolean nonEmpty(String... texts) {
        // Passing no texts at all gives true.
        for (String text : texts) {
            if (TextUtils.isEmpty(text)) {
                return false;
            }
        }
        return true;
    }

    public static void writeClipboard(String text) {
        ClipboardManager cm = (ClipboardManager) AlContext.appContext().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
