/*
 * Stand-in for the LPDropDownAlertView banner, written from the app's callers: a one-line
 * banner (a message, with a spinner when asked) that drops in at the top of the given view
 * (into it when it is a ViewGroup, else into its parent), replaces the banner shown there
 * before, and goes away after the given delay in milliseconds (0: it stays until replaced).
 */
package LPDropDownAlertView;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LPDropDownAlertView_2 {
    private static final String TAG = "LPDropDownAlertView";

    public static void showInView(View view, boolean animated, int delay, String message, boolean showSpinner) {
        final ViewGroup container = view instanceof ViewGroup ? (ViewGroup) view : (ViewGroup) view.getParent();
        Context context = container.getContext();
        float density = context.getResources().getDisplayMetrics().density;

        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            if (TAG.equals(container.getChildAt(i).getTag())) {
                container.getChildAt(i).clearAnimation();
                container.removeViewAt(i);
            }
        }

        final LinearLayout banner = new LinearLayout(context);
        banner.setTag(TAG);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER);
        int padding = Math.round(8 * density);
        banner.setPadding(padding, padding, padding, padding);
        banner.setBackgroundColor(Color.argb(200, 0, 0, 0));
        if (showSpinner) {
            ProgressBar spinner = new ProgressBar(context);
            spinner.setIndeterminate(true);
            int size = Math.round(20 * density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = padding;
            banner.addView(spinner, params);
        }
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        banner.addView(text);
        container.addView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (animated) {
            Animation drop = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
            drop.setDuration(250);
            banner.startAnimation(drop);
        }
        if (delay > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (banner.getParent() == container) {
                        banner.clearAnimation();
                        container.removeView(banner);
                    }
                }
            }, delay);
        }
    }
}
