/*
 * Sets up a base activity that opens a sliding menu on either side. LPMenuActivity fills the left
 * menu and LPFilterActivity fills the right. On a fresh start, both fragments are created and
 * committed. On recreation, the existing ones are found by container id and stored in leftFrag and
 * rightFrag for subclasses.
 */
package com.selrivex.chargejuice;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

public class LPBaseActivity extends SlidingFragmentActivity {
    protected Fragment leftFrag;
    protected ListFragment rightFrag;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
        getSlidingMenu().setFadeEnabled(false);
        getSlidingMenu().setShadowWidthRes(R.dimen.menu_shadow_width);
        getSlidingMenu().setShadowDrawable(R.drawable.menu_left_shadow);
        getSlidingMenu().setSecondaryShadowDrawable(R.drawable.menu_right_shadow);
        getSlidingMenu().setBehindOffsetRes(R.dimen.sliding_menu_offset);
        // The menus cannot be opened by swiping over the content. Once a menu is open, it can be
        // dragged only from the margin.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
        getSlidingMenu().setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);

        setBehindContentView(R.layout.menu_left_frame);
        // On recreation, the fragment manager restores the fragments itself. Replacing them again
        // here would throw away the restored instances.
        if (savedInstanceState == null) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            leftFrag = new LPMenuActivity();
            t.replace(R.id.menu_left_frame, leftFrag);
            t.commit();
        } else {
            leftFrag = this.getSupportFragmentManager().findFragmentById(R.id.menu_left_frame);
        }

        // set the Right View
        getSlidingMenu().setSecondaryMenu(R.layout.menu_right_frame);
        if (savedInstanceState == null) {
            FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
            rightFrag = new LPFilterActivity();
            t.replace(R.id.menu_right_frame, rightFrag);
            t.commit();
        } else {
            // The cast assumes the right container holds the LPFilterActivity list fragment
            // committed on the first creation.
            rightFrag = (ListFragment) this.getSupportFragmentManager().findFragmentById(R.id.menu_right_frame);
        }
    }
    public void onGlobalLayout() {
    }
}
