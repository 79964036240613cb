/*
 * Stand-in for the SlidingMenu library's container, written from the app's callers: a
 * FrameLayout holding a left menu, a right (secondary) menu and the content. A closed menu is
 * GONE (its views still exist, so fragments can be added to frames inside it); opening one
 * makes it visible and moves the content aside by the menu's width (the view's width less the
 * behind offset), with the shadow drawn at the content's edge. A tap on the moved content
 * closes the menu. The menu is on the left and the secondary menu on the right (the app's
 * LEFT_RIGHT mode); mode, touch modes and fading are stored only; moves are not animated.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * In the library a drag on the content, or from the screen's margin, slides a menu open or shut.
 * Here no drag moves anything: a menu opens only through showMenu, showSecondaryMenu or toggle,
 * and the only touch handled is a tap on the moved content, which closes the menu at once.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_NONE = 2;

    private final FrameLayout menuFrame;
    private final FrameLayout secondaryFrame;
    private final FrameLayout contentFrame;
    private int mode = LEFT;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadow;
    private Drawable secondaryShadow;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int touchModeBehind = TOUCHMODE_MARGIN;
    private boolean fadeEnabled = true;
    /** What shows: -1 the content, LEFT the menu, RIGHT the secondary menu. */
    private int showing = -1;

    public SlidingMenu(Context context) {
        super(context);
        menuFrame = new FrameLayout(context);
        secondaryFrame = new FrameLayout(context);
        contentFrame = new FrameLayout(context);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
        addView(secondaryFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        menuFrame.setVisibility(GONE);
        secondaryFrame.setVisibility(GONE);
        setWillNotDraw(false);
    }

    public void setContent(View view) {
        put(contentFrame, view);
    }

    public void setMenu(int layout) {
        put(menuFrame, LayoutInflater.from(getContext()).inflate(layout, menuFrame, false));
    }

    public void setSecondaryMenu(int layout) {
        put(secondaryFrame, LayoutInflater.from(getContext()).inflate(layout, secondaryFrame, false));
    }

    private static void put(FrameLayout frame, View view) {
        frame.removeAllViews();
        frame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        this.mode = mode;
        showContent();
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setTouchModeBehind(int touchMode) {
        touchModeBehind = touchMode;
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setBehindOffset(int pixels) {
        behindOffset = pixels;
        requestLayout();
    }

    public void setBehindOffsetRes(int res) {
        setBehindOffset(getResources().getDimensionPixelSize(res));
    }

    public void setShadowWidth(int pixels) {
        shadowWidth = pixels;
        invalidate();
    }

    public void setShadowWidthRes(int res) {
        setShadowWidth(getResources().getDimensionPixelSize(res));
    }

    public void setShadowDrawable(int res) {
        shadow = getResources().getDrawable(res, getContext().getTheme());
        invalidate();
    }

    public void setSecondaryShadowDrawable(int res) {
        secondaryShadow = getResources().getDrawable(res, getContext().getTheme());
        invalidate();
    }

    public boolean isMenuShowing() {
        return showing == LEFT || showing == RIGHT;
    }

    public boolean isSecondaryMenuShowing() {
        return showing == RIGHT;
    }

    public void showMenu() {
        showMenu(true);
    }

    public void showMenu(boolean animate) {
        show(LEFT);
    }

    public void showSecondaryMenu() {
        showSecondaryMenu(true);
    }

    public void showSecondaryMenu(boolean animate) {
        show(RIGHT);
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        show(-1);
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (isMenuShowing()) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    private void show(int which) {
        showing = which;
        menuFrame.setVisibility(which == LEFT ? VISIBLE : GONE);
        secondaryFrame.setVisibility(which == RIGHT ? VISIBLE : GONE);
        placeContent();
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - behindOffset);
    }

    private void placeContent() {
        int x = 0;
        if (showing == LEFT) {
            x = menuWidth();
        } else if (showing == RIGHT) {
            x = -menuWidth();
        }
        contentFrame.setTranslationX(x);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
        menuFrame.getLayoutParams().width = width;
        secondaryFrame.getLayoutParams().width = width;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeContent();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int edge = (int) contentFrame.getTranslationX();
        if (showing == LEFT && shadow != null) {
            shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
            shadow.draw(canvas);
        } else if (showing == RIGHT && secondaryShadow != null) {
            edge += getWidth();
            secondaryShadow.setBounds(edge, 0, edge + shadowWidth, getHeight());
            secondaryShadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isMenuShowing() && onContent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isMenuShowing() || !onContent(event)) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            showContent();
        }
        return true;
    }

    private boolean onContent(MotionEvent event) {
        float x = event.getX() - contentFrame.getTranslationX();
        return x >= 0 && x < getWidth();
    }
}
