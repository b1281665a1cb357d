package com.mivaria.operate.component;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Res;

/**
 * A text justified on both sides whose {@code <a href="...">} labels can be tapped: a tap hands
 * the label's href to the listener set with {@link #setOnALabelClick} (which usually opens it with
 * {@link ALabelSupport#open}).
 */
public class AlignTextView extends TextView {

    private AlListener<String> onALabelClick;

    public AlignTextView(Context context) {
        super(context);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the text (plain, or HTML with {@code <a>} labels) in the colour (a colour resource
     * id), with the extra line spacing in dp and the size in sp.
     */
    public void setAlignText(CharSequence text, int colorRes, float lineSpacingDp, int textSizeSp) {
        setTextColor(Res.getColor(colorRes));
        setLineSpacing(Res.dip2px(lineSpacingDp), 1f);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(android.text.Layout.JUSTIFICATION_MODE_INTER_WORD);
        }
        setText(withLabels(text));
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Told the href of each tapped label. */
    public void setOnALabelClick(AlListener<String> listener) {
        this.onALabelClick = listener;
    }

    @SuppressWarnings("deprecation")
    private CharSequence withLabels(CharSequence text) {
        if (text == null || text.toString().indexOf('<') < 0) {
            return text == null ? "" : text;
        }
        Spanned html = Html.fromHtml(text.toString());
        SpannableStringBuilder labelled = new SpannableStringBuilder(html);
        for (URLSpan span : labelled.getSpans(0, labelled.length(), URLSpan.class)) {
            final String href = span.getURL();
            int start = labelled.getSpanStart(span);
            int end = labelled.getSpanEnd(span);
            labelled.removeSpan(span);
            labelled.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (onALabelClick != null) {
                        onALabelClick.onFinished(new AlResult<>(AlResult.OK, href));
                    }
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return labelled;
    }
}
