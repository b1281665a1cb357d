package com.mivaria.operate.support.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mivaria.operate.support.Res;

/**
 * Base of the SDK's dialogs, set up from a {@link Builder}: the builder's layout becomes the
 * content, and its theme, width, window animations and cancelable flag are applied.
 * <p>
 * When shown the first time the dialog runs, in this order: {@link #onCreateContent()} (sets the
 * content), {@link #setupWindow()}, {@link #initData()}, {@link #initViews()}; subclasses
 * override the steps they need.
 */
public abstract class AbsDialog extends Dialog {
    /** The settings this dialog was made with; subclasses may still change them before show. */
    protected final Builder builder;
    /** The root of the content inflated from the builder's layout; null before it is set. */
    protected View contentView;

    public AbsDialog(Activity activity, Builder builder) {
        super(activity, builder.theme != 0 ? builder.theme : Res.style("thee.Operate.Support.Dialog"));
        this.builder = builder;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(builder.cancelable);
        setOwnerActivity(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateContent();
        setupWindow();
        initData();
        initViews();
    }

    /** Sets the content; by default {@link #setupContent()}. */
    protected void onCreateContent() {
        setupContent();
    }

    /** Inflates the builder's layout as the content and keeps its root in {@link #contentView}. */
    protected void setupContent() {
        if (builder.layout == 0) {
            return;
        }
        setContentView(builder.layout);
        ViewGroup parent = findViewById(android.R.id.content);
        contentView = parent.getChildAt(0);
    }

    /** Applies the builder's width and window animations (after the content is set). */
    protected void setupWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        if (builder.width != 0) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = builder.width;
            window.setAttributes(params);
        }
        if (builder.transition != 0) {
            window.setWindowAnimations(builder.transition);
        }
    }

    /** Prepares data before the views are set up; does nothing by default. */
    protected void initData() {
    }

    /** Sets up the content's views; does nothing by default. */
    protected void initViews() {
    }

    /** Sets the text of the TextView with the id. */
    public void setText(int id, CharSequence text) {
        TextView view = findViewById(id);
        view.setText(text);
    }

    /** Shows the view with the id, or hides it (GONE). */
    public void setViewVisible(int id, boolean visible) {
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Sets the click listener of the view with the id. */
    public void setOnClick(int id, View.OnClickListener listener) {
        findViewById(id).setOnClickListener(listener);
    }

    /**
     * The settings of an {@link AbsDialog}. Sizes are in pixels; 0 leaves a setting as the theme
     * has it. Title and buttons are shown by dialogs whose layout has the views for them (see
     * {@link ActionDialog}).
     */
    public static class Builder {
        int layout;
        int theme;
        int width;
        int transition;
        boolean cancelable = true;
        CharSequence title;
        int titleRes;
        CharSequence negativeText;
        int negativeTextRes;
        DialogInterface.OnClickListener negativeListener;
        CharSequence positiveText;
        int positiveTextRes;
        DialogInterface.OnClickListener positiveListener;

        /** The content layout. */
        public Builder layout(int layout) {
            this.layout = layout;
            return this;
        }

        /** The dialog theme (a style id). */
        public Builder theme(int theme) {
            this.theme = theme;
            return this;
        }

        /** The window width in pixels, or MATCH_PARENT / WRAP_CONTENT. */
        public Builder width(int width) {
            this.width = width;
            return this;
        }

        /** The window animations (a style id with windowEnterAnimation/windowExitAnimation). */
        public Builder transition(int transition) {
            this.transition = transition;
            return this;
        }

        /** Whether back closes the dialog; true by default. */
        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder title(CharSequence title) {
            this.title = title;
            this.titleRes = 0;
            return this;
        }

        public Builder title(int titleRes) {
            this.titleRes = titleRes;
            this.title = null;
            return this;
        }

        /** The left button: its text (none or empty hides it) and what a click does. */
        public Builder negativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeTextRes = 0;
            this.negativeListener = listener;
            return this;
        }

        public Builder negativeButton(int textRes, DialogInterface.OnClickListener listener) {
            this.negativeTextRes = textRes;
            this.negativeText = null;
            this.negativeListener = listener;
            return this;
        }

        /** The right button: its text (none or empty hides it) and what a click does. */
        public Builder positiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveTextRes = 0;
            this.positiveListener = listener;
            return this;
        }

        public Builder positiveButton(int textRes, DialogInterface.OnClickListener listener) {
            this.positiveTextRes = textRes;
            this.positiveText = null;
            this.positiveListener = listener;
            return this;
        }
    }
}
