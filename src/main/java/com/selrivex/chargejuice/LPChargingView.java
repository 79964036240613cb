/*
 * Sets up the charging indicator panel in the activity and tints its battery icon with a fully
 * opaque colour. A Timer then ticks every second and posts a one-second colour animation to the UI
 * thread. A shared flag flips on each tick, so the fade alternates direction and the icon pulses
 * between alpha 255 and 51 of the same colour. The timer is cancelled when the layout detaches.
 * status and listener are public fields for other code; nothing here changes status.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFLocation;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows the charging indicator, whose battery icon keeps fading between full and 20% opacity until
 * the view leaves its window.
 */
public class LPChargingView {
    /**
     * The panel starts as ChargingViewStatusHidden, and other code moves it between opened and
     * closed.
     */
    public enum ChargingViewStatus {
        ChargingViewStatusHidden,
        ChargingViewStatusOpened,
        ChargingViewStatusClosed
    }

    private LPLocationsActivity activity = null;
    public ChargingViewStatus status = ChargingViewStatus.ChargingViewStatusHidden;
    public LinearLayout mainLayout;
    public LPChargingViewListener listener;
    public ImageView imageViewBattery;
    /**
     * True when the icon is at full opacity, so the next tick fades it out; it is only read and
     * written inside runOnUiThread.
     */
    private boolean imageBatteryState = true;


    public LPChargingView(LPLocationsActivity activity) {
        this.activity = activity;

        // Init main layout
        mainLayout = (LinearLayout)this.activity.findViewById(R.id.chargingViewLayout);

        // Init battery
        imageViewBattery = (ImageView)mainLayout.findViewById(R.id.chargingViewBattery);
        // Starts fully opaque, which matches imageBatteryState starting true.
        imageViewBattery.setColorFilter(Color.argb(255, 162, 185, 58));
        // Toggle the battery fade in/out every second
        final Timer timer = new Timer();
        // A TimerTask runs on the Timer's own thread, so it posts the view work with
        // runOnUiThread.
        TimerTask timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Flips the flag and then animates. The tick at 0 ms fades 255 to 51, and
                        // the tick at 1000 ms fades back to 255.
                        if (imageBatteryState == true) {
                            imageBatteryState = false;
                            // ArgbEvaluator interpolates each channel, and only alpha differs
                            // between the two ends.
                            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.argb(255, 162, 185, 58), Color.argb(51, 162, 185, 58));
                            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    imageViewBattery.setColorFilter(((Integer) animator.getAnimatedValue()).intValue());//给imageView控件设置颜色Filter
                                }
                            });
                            colorAnimation.setDuration(1000);//动画执行长度
                            colorAnimation.start();//开始动画
                        } else {
                            imageBatteryState = true;
                            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.argb(51, 162, 185, 58), Color.argb(255, 162, 185, 58));
                            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    imageViewBattery.setColorFilter(((Integer) animator.getAnimatedValue()).intValue());//给imageView控件设置颜色Filter
                                }
                            });
                            colorAnimation.setDuration(1000);//动画执行长度
                            colorAnimation.start();//开始动画
                        }
                    }
                });
            }
        };

        // Zero delay and a 1000 ms period, equal to each animation's length, so one fade ends as
        // the next starts.
        timer.schedule(timerTask, 0, 1000);
        // The timer ends when the layout leaves its window, as it does when the activity is
        // destroyed.
        mainLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Stops further ticks; an animation already posted still runs to its end.
                timer.cancel();
            }
        });
    }

    public interface LPChargingViewListener {
        void didClickButtonLocation(CFLocation location);
    }
}
