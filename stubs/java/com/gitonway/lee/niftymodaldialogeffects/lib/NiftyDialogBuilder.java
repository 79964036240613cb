/*
 * Stand-in for NiftyDialogEffects' NiftyDialogBuilder, written from the app's callers: a plain
 * dialog built in code that shows a title, a divider and a message in the colours the app sets.
 * getInstance keeps one dialog per Context while it exists and clears its contents (texts,
 * colours, dismiss listener) on each call, so every caller starts from an empty dialog.
 */
package com.gitonway.lee.niftymodaldialogeffects.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Lays out a rounded, padded panel with a title, a divider and a message inside a transparent
 * window without a title bar, and hides the title and divider together when the title is null.
 * NiftyDialogBuilder's own getInstance keeps a single shared dialog, replaced only when it is
 * called with a different Context, and leaves earlier settings in place, unlike this stub.
 */
public class NiftyDialogBuilder extends Dialog {
    private static final WeakHashMap<Context, WeakReference<NiftyDialogBuilder>> instances = new WeakHashMap<>();

    private final LinearLayout panel;
    private final TextView title;
    private final View divider;
    private final TextView message;
    private final GradientDrawable background;
    private Effectstype effect;

    public static NiftyDialogBuilder getInstance(Context context) {
        WeakReference<NiftyDialogBuilder> reference = instances.get(context);
        NiftyDialogBuilder dialog = reference != null ? reference.get() : null;
        if (dialog == null) {
            dialog = new NiftyDialogBuilder(context);
            instances.put(context, new WeakReference<>(dialog));
        }
        dialog.reset();
        return dialog;
    }

    public NiftyDialogBuilder(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        int padding = dp(16);
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(padding, padding, padding, padding);
        background = new GradientDrawable();
        background.setCornerRadius(dp(4));
        panel.setBackground(background);

        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        panel.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        divider = new View(context);
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        dividerParams.topMargin = dp(8);
        dividerParams.bottomMargin = dp(8);
        panel.addView(divider, dividerParams);

        message = new TextView(context);
        message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        panel.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(panel, new ViewGroup.LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT));
        reset();
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    private void reset() {
        withTitle(null);
        withMessage(null);
        withTitleColor("#FFFFFFFF");
        withMessageColor("#FFFFFFFF");
        withDividerColor("#11000000");
        withDialogColor(Color.DKGRAY);
        effect = null;
        setCanceledOnTouchOutside(true);
        setOnDismissListener(null);
    }

    public NiftyDialogBuilder withTitle(CharSequence text) {
        title.setText(text);
        title.setVisibility(text == null ? View.GONE : View.VISIBLE);
        divider.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public NiftyDialogBuilder withTitleColor(String color) {
        title.setTextColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder withMessage(CharSequence text) {
        message.setText(text);
        message.setVisibility(text == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public NiftyDialogBuilder withMessageColor(String color) {
        message.setTextColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder withDividerColor(String color) {
        divider.setBackgroundColor(Color.parseColor(color));
        return this;
    }

    public NiftyDialogBuilder withDialogColor(int color) {
        background.setColor(color);
        return this;
    }

    public NiftyDialogBuilder withEffect(Effectstype type) {
        effect = type;
        return this;
    }

    public NiftyDialogBuilder isCancelableOnTouchOutside(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
        return this;
    }
}
