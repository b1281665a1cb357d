/*
 * Renders HTML prompt text into a TextView and sends taps on its links to a listener instead of
 * letting URLSpan open the address itself.
 */
package com.mivaria.operate.impl.vending.download;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * Puts a prompt's HTML text into a TextView: its colour, extra line spacing (dp) and size (sp);
 * a tap on a link of the text goes to the link listener with the link's address.
 */
public class PromptAlignTextHelper {
    private final TextView textView;
    private AlListener<String> linkListener;

    public PromptAlignTextHelper(TextView textView) {
        this.textView = textView;
    }

    public void text(String html, int colorRes, int lineSpacingDp, int textSizeSp) {
        textView.setTextColor(Res.getColor(colorRes));
        // The dp value is converted to pixels and added to each line, while multiplier 1 keeps the
        // font's own spacing. For example, lineSpacingDp 3 adds Res.dip2px(3) pixels.
        textView.setLineSpacing(Res.dip2px(lineSpacingDp), 1f);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        // A null html renders as empty text.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html == null ? "" : html));
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            final String url = link.getURL();
            int start = text.getSpanStart(link);
            int end = text.getSpanEnd(link);
            // Each URLSpan is swapped for a ClickableSpan over the same start and end, so a tap
            // reaches the listener with the captured url.
            text.removeSpan(link);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The listener is read at tap time, so onLinkClick may be called before or
                    // after text; with no listener set, a tap does nothing.
                    if (linkListener != null) {
                        linkListener.onFinished(new AlResult<>(0, true, "ok", url));
                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        // Without LinkMovementMethod the spans would receive no taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void onLinkClick(AlListener<String> listener) {
        this.linkListener = listener;
    }
}
