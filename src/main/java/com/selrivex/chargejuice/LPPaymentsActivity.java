/*
 * Hosts four payment screens (wallets, transactions, reservations, payment methods) in a swipeable
 * pager under the action bar's tab row. Tabs and pager stay in step both ways: choosing a tab
 * moves the pager, and swiping selects the tab with the same index, so tab order must match the
 * pager's page order. The action bar also carries a custom title view whose right button closes
 * the screen with a slide-down animation.
 */
package com.selrivex.chargejuice;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class LPPaymentsActivity extends FragmentActivity
{
    PaymentsPagerAdapter pageAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lppayments_activity);

        // Sets the custom title view before tab navigation is switched on below.
        initActionBar();

        final ViewPager pager = (ViewPager)this.findViewById(R.id.viewPagerPayments);

        pageAdapter = new PaymentsPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pageAdapter);

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        // Tab position is used directly as the page index, so tabs must be added in the same order
        // the adapter builds pages.
        ActionBar.TabListener tabListener = new ActionBar.TabListener()
        {
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                pager.setCurrentItem(tab.getPosition());
            }

            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };

        String tabText = "";
        final ActionBar.Tab walletsTab = actionBar.newTab();
        // Each label is padded with two spaces on both sides before being set on its tab.
        tabText = "  " + getResources().getString(R.string.MenuViewWalletsButton) + "  ";
        walletsTab.setText(tabText);
        walletsTab.setTabListener(tabListener);
        actionBar.addTab(walletsTab);

        final ActionBar.Tab transactionsTab = actionBar.newTab();
        tabText = "  " + getResources().getString(R.string.WalletsTransactionsButton) + "  ";
        transactionsTab.setText(tabText);
        transactionsTab.setTabListener(tabListener);
        actionBar.addTab(transactionsTab);

        final ActionBar.Tab reservationsTab = actionBar.newTab();
        tabText = "  " + getResources().getString(R.string.WalletsReservationsButton) + "  ";
        reservationsTab.setText(tabText);
        reservationsTab.setTabListener(tabListener);
        actionBar.addTab(reservationsTab);

        final ActionBar.Tab paymentMethodsTab = actionBar.newTab();
        tabText = "  " + getResources().getString(R.string.MenuViewMethodsButton) + "  ";
        paymentMethodsTab.setText(tabText);
        paymentMethodsTab.setTabListener(tabListener);
        actionBar.addTab(paymentMethodsTab);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Mirrors a swipe back onto the tab row; indexes outside 0 to 3 select nothing.
            public void onPageSelected(int index) {
                if (index == 0)
                    getActionBar().selectTab(walletsTab);
                else if (index == 1)
                    getActionBar().selectTab(transactionsTab);
                else if (index == 2)
                    getActionBar().selectTab(reservationsTab);
                else if (index == 3)
                    getActionBar().selectTab(paymentMethodsTab);
            }
        });
    }

    private void initActionBar()
    {
        // Only the custom view is shown; title, home icon and up arrow are all turned off.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setCustomView(R.layout.action_bar_text);
        TextView text = (TextView)getActionBar().getCustomView().findViewById(R.id.textView);
        text.setText(R.string.PaymentMethodsViewControllerTitle);

        ImageButton leftButton = (ImageButton)getActionBar().getCustomView().findViewById(R.id.imageButtonLeft);
        // The left button is hidden but keeps its space, since INVISIBLE is not GONE.
        leftButton.setVisibility(View.INVISIBLE);
        final ImageButton rightButton = (ImageButton)getActionBar().getCustomView().findViewById(R.id.imageButtonRight);
        rightButton.setImageResource(R.drawable.close_button);
        rightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
                // Reverses the slide-up used when screens of this app open, sliding this one down
                // as it closes.
                overridePendingTransition(R.anim.none, R.anim.slide_outanddown);
            }
        });
    }

    /**
     * Builds each page's fragment on demand; FragmentPagerAdapter keeps built fragments in the
     * fragment manager rather than calling getItem again for them.
     */
    private class PaymentsPagerAdapter extends FragmentPagerAdapter
    {
        public PaymentsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int i)
        {
            // Stays null for any index outside 0 to 3, which getCount keeps the pager from asking
            // for.
            Fragment fragment = null;

            switch(i)
            {
                case 0:
                    fragment = LPWalletsFragment.newInstance();
                    break;
                case 1:
                    fragment = LPTransactionsFragment.newInstance();
                    break;
                case 2:
                    fragment = LPReservationsFragment.newInstance();
                    break;
                case 3:
                    fragment = LPPaymentMethodsFragment.newInstance();
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount()
        {
            // Must match the four tabs added in onCreate and the cases in getItem.
            return 4;
        }
    }
}
