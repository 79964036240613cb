/*
 * Shows the wallets in LPSharedManager's shared wallets list as an expandable list, and lets the
 * user add funds to a wallet or make it the default. The adapter reads rows from that shared list
 * by position, so each successful refresh rewrites the list before it rebuilds the adapter.
 * Refreshing runs on resume, on a swipe and after a default change: it fetches wallets with the
 * stored access token, replaces and saves the list, and closes every open row. The adapter's
 * expandedList array decides whether a group shows one child (the wallet row) or two (the wallet
 * row and its buttons), and tapping a wallet row opens it while closing the others.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFPaymentMethod;
import LanlaVio.CFWallet;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import java.util.ArrayList;

public class LPWalletsFragment extends Fragment {

    /**
     * Set in onCreateView; every view lookup here goes through it, so initExpandableListView must
     * run only after it is assigned.
     */
    private View rootView;

    /**
     * Replaced by a new instance on each reloadListView, so code must read this field when it
     * needs it rather than keep an older reference.
     */
    public LPWalletsListViewAdapter listViewAdapter;
    public ExpandableListView expandableListView;
    /**
     * Assigned in initExpandableListView; the wallet and default-wallet callbacks stop its spinner
     * whether the request succeeded or failed.
     */
    public SwipeRefreshLayout swipeRefreshLayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.lpwallets_activity, container, false);
        initExpandableListView();
        return rootView;
    }

    public static LPWalletsFragment newInstance() {
        return new LPWalletsFragment();
    }

    public void initExpandableListView()
    {
        // Runs before any adapter exists, because getGroupCount reads the shared wallets list as
        // soon as an adapter is set.
        LPSharedManager.sharedManager().loadWallets();
        expandableListView = (ExpandableListView) rootView.findViewById(R.id.expandableListView);
        listViewAdapter = new LPWalletsListViewAdapter(this);
        expandableListView.setAdapter(listViewAdapter);
        // Tapping a group's first child works as an accordion: every flag is cleared, then the
        // tapped group gets the opposite of its old value. With group 1 open, tapping group 2
        // gives [false, false, true]; tapping group 2 again gives all false.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The listener reads the listViewAdapter field at click time, so it keeps working
                // after reloadListView swaps in a new adapter.
                switch (childPosition)
                {
                    case 0:
                    {
                        // Read before the loop clears the array, otherwise the toggle could only
                        // ever open a group.
                        boolean expanded = listViewAdapter.expandedList[groupPosition];
                        for (int i = 0; i < listViewAdapter.expandedList.length; i++)
                        {
                            listViewAdapter.expandedList[i] = false;
                        }
                        listViewAdapter.expandedList[groupPosition] = !expanded;
                        // Makes getChildrenCount run again, which adds or removes the buttons
                        // child.
                        listViewAdapter.notifyDataSetChanged();}
                        break;
                    default:
                        break;
                }

                return false;
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LPWalletsFragment.this.refreshWallets();
            }
        });

        // Replaces the adapter created above with one whose expandedList has one entry per current
        // wallet, all false.
        reloadListView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Fetches a fresh list each time the fragment resumes, including on return from the
        // add-funds or add-payment-method screens this fragment starts.
        refreshWallets();
    }

    /**
     * Builds a new adapter instead of reusing the old one and closes every group, so any open row
     * is closed after each reload.
     */
    public void reloadListView()
    {
        listViewAdapter = new LPWalletsListViewAdapter(this);
        expandableListView.setAdapter(listViewAdapter);
        int size = listViewAdapter.getGroupCount();
        listViewAdapter.expandedList = new boolean[size];
        for (int i = 0; i < size; i++)
        {
            listViewAdapter.expandedList[i] = false;
        }
        listViewAdapter.notifyDataSetChanged();
    }

    /**
     * Sends the wallet request through chargeFunctions.getWallets; the steps after that call reset
     * expandedList to the current shared list size without waiting for the result.
     */
    private void refreshWallets()
    {
        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
        // When there is no stored credential the token stays null, and the request is still sent.
        String accessToken = null;
        if (credential != null)
            accessToken = credential.accessToken;
        LPSharedManager.sharedManager().chargeFunctions.getWallets(null, null, null, null, accessToken, new LanlaVio_2.CFWalletsListener() {
            @Override
            public void successful(ArrayList<CFWallet> wallets) {
                // The shared list is cleared and refilled in place rather than replaced, so
                // anything holding this same list object sees the new wallets.
                LPSharedManager.sharedManager().wallets.clear();
                for (CFWallet wallet : wallets)
                {
                    LPSharedManager.sharedManager().wallets.add(wallet);
                }

                LPSharedManager.sharedManager().saveWallets(wallets);

                reloadListView();
                listViewAdapter.notifyDataSetChanged();
                // Stops the spinner whether the refresh came from a swipe, from onResume or from
                // setting a default wallet.
                swipeRefreshLayout.setRefreshing(false);

                // The empty view is shown only when the fetch returns no wallets; after a failure
                // its visibility stays as it was.
                if (wallets.size() > 0)
                {
                    rootView.findViewById(R.id.emptyView).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(Throwable error) {
                // On failure the shared list and expandedList keep their old contents, and only
                // the spinner is stopped.
                listViewAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // getChildrenCount indexes this array by group position, so it is sized to the shared list
        // to give one flag per wallet.
        int size = LPSharedManager.sharedManager().wallets.size();
        listViewAdapter.expandedList = new boolean[size];
        for (int i = 0; i < size; i++)
        {
            listViewAdapter.expandedList[i] = false;
        }
        listViewAdapter.notifyDataSetChanged();
    }

    /**
     * Each group is the wallet at the same position in the shared list. Child 0 is the wallet row,
     * and child 1, the action buttons, appears only when expandedList marks the group open.
     * getGroup and getChild return null and every id is 0, so all lookups go by position.
     */
    public class LPWalletsListViewAdapter extends BaseExpandableListAdapter {

        public LPWalletsFragment fragment;
        /**
         * One open flag per group; until reloadListView or refreshWallets allocates it, it is null
         * and every group shows one child.
         */
        boolean expandedList[];

        public LPWalletsListViewAdapter(LPWalletsFragment walletsFragment)
        {
            fragment = walletsFragment;
        }

        @Override
        public int getGroupCount() {
            // A null shared list counts as zero wallets.
            return LPSharedManager.sharedManager().wallets != null?LPSharedManager.sharedManager().wallets.size():0;
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            // An open group returns 2, so getChildView is also asked for the buttons row at
            // childPosition 1.
            if (expandedList != null)
            {
                boolean expanded = expandedList[groupPosition];
                return expanded?2:1;
            }

            return 1;

        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
            // The header cell is inflated as is and shows no wallet data.
            View view = inflater.inflate(R.layout.wallets_header_cell, null);

            ExpandableListView eLV = (ExpandableListView) parent;
            // Each group is expanded as it is drawn, so the list stays open and rows appear or
            // disappear only through the child count from getChildrenCount.
            eLV.expandGroup(groupPosition);

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            View view = null;

            // Looked up by group position; final so the touch listeners below act on the wallet
            // this row was built for.
            final CFWallet wallet = LPSharedManager.sharedManager().wallets.get(groupPosition);

            switch (childPosition)
            {

                case 0:
                {
                    LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
                    view = inflater.inflate(R.layout.wallet_cell, null);

                    TextView textViewTop = (TextView)view.findViewById(R.id.textViewTop);
                    textViewTop.setText(wallet.label);

                    TextView textViewBottom = (TextView)view.findViewById(R.id.textViewBottom);
                    // The amount and currency are joined with one space, so an amount that prints
                    // as 12.5 with currency USD shows as "12.5 USD".
                    textViewBottom.setText(wallet.amount + " " + wallet.currency);

                    RelativeLayout viewStatus = (RelativeLayout)view.findViewById(R.id.viewStatus);

                    // The bitmap size comes from the layout width, so viewStatus needs a fixed
                    // positive pixel width: MATCH_PARENT (-1) or WRAP_CONTENT (-2) would make
                    // createBitmap throw. A width of 24 px gives a 24×24 bitmap and a circle of
                    // radius 12 centred at (12, 12).
                    int side = viewStatus.getLayoutParams().width;
                    Bitmap bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp);

                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    // The circle is green when wallet.defolt is true and the filter-button default
                    // colour otherwise.
                    if (wallet.defolt)
                    {
                        paint.setColor(getResources().getColor(R.color.green_chargejuice));
                    } else {
                        paint.setColor(getResources().getColor(R.color.filter_button_default));
                    }
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(bmp.getWidth()/2, bmp.getHeight()/2, bmp.getWidth()/2, paint);

                    Drawable drawable = new BitmapDrawable(fragment.getResources(), bmp);
                    viewStatus.setBackground(drawable);

                } break;

                case 1:
                {
                    LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
                    view = inflater.inflate(R.layout.wallet_buttons_cell, null);

                    // Final so the touch listener and the payment-method callbacks can recolour
                    // it.
                    final Button buttonAddFunds = (Button)view.findViewById(R.id.buttonAddFunds);
                    final int buttonAddFundsDefault = Color.argb(255, 228, 81, 0);
                    final int buttonAddFundsHighlight = Color.argb(255, 170, 170, 170);
                    buttonAddFunds.setBackgroundColor(buttonAddFundsDefault);
                    // Handles raw touches instead of a click listener: DOWN shows the grey
                    // highlight, CANCEL restores the orange, MOVE changes nothing, and UP starts
                    // the add-funds flow. Returning true consumes every event, so the button's own
                    // click handling never runs.
                    buttonAddFunds.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            int action = event.getAction();
                            switch(action) {
                                case MotionEvent.ACTION_DOWN:
                                {

                                    buttonAddFunds.setBackgroundColor(buttonAddFundsHighlight);
                                } break;
                                case MotionEvent.ACTION_CANCEL:
                                {
                                    buttonAddFunds.setBackgroundColor(buttonAddFundsDefault);
                                } break;
                                case MotionEvent.ACTION_MOVE:
                                {} break;
                                case MotionEvent.ACTION_UP:
                                {

                                    // The refreshed payment methods decide the route: with at
                                    // least one method the add-funds screen opens; with none, the
                                    // user is sent to add a payment method.
                                    LPSharedManager.sharedManager().refreshPaymentMethods(new LPSharedManager.RefreshPaymentMethodsListener() {
                                        @Override
                                        public void successful(ArrayList<CFPaymentMethod> paymentMethodList) {
                                            if (paymentMethodList.size() > 0)
                                            {
                                                Intent intent = new Intent(getActivity(), LPAddFundsActivity.class);
                                                // Passes the wallet's id as the walletId extra.
                                                intent.putExtra("walletId", wallet.id);
                                                getActivity().startActivity(intent);
                                                getActivity().overridePendingTransition(R.anim.slide_inandup, R.anim.none);
                                            } else {
                                                // The notice cannot be dismissed by tapping outside
                                                // and closes itself after 1500 ms; its dismiss
                                                // listener then opens LPAddPaymentMethodActivity, so
                                                // every dismissal leads there.
                                                NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(getActivity());
                                                dialogBuilder.withTitle(getResources().getString(R.string.AddFundsViewControllerTitle))
                                                        .withTitleColor("#FFFFFF")
                                                        .withDividerColor("#55000000")
                                                        .withMessage(getResources().getString(R.string.AddFundsNoMethodDescription))
                                                        .withMessageColor("#FFFFFFFF")
                                                        .withDialogColor(Color.argb(255, 162, 185, 58))
                                                        .withEffect(Effectstype.Fadein)
                                                        .isCancelableOnTouchOutside(false)
                                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                            @Override
                                                            public void onDismiss(DialogInterface dialog) {

                                                                Intent intent = new Intent(getActivity(), LPAddPaymentMethodActivity.class);
                                                                getActivity().startActivity(intent);
                                                                getActivity().overridePendingTransition(R.anim.slide_inandup, R.anim.none);
                                                            }
                                                        });
                                                dialogBuilder.show();
                                                // new Handler() binds to the thread running this
                                                // callback, which needs a Looper for the delayed
                                                // dismiss to run.
                                                final Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialogBuilder.dismiss();
                                                    }
                                                }, 1500);
                                            }
                                        }
                                        // On failure, the button only returns to its default
                                        // colour.
                                        @Override
                                        public void failure(Throwable error) {
                                            buttonAddFunds.setBackgroundColor(buttonAddFundsDefault);

                                        }
                                    });

                                } break;
                                default:
                                    break;
                            }

                            return true;
                        }
                    });

                    // Final so the touch listener and the request callbacks can use it.
                    final Button buttonSetDefault = (Button)view.findViewById(R.id.buttonSetDefault);
                    final int buttonSetDefaultDefault = Color.argb(255, 61, 175, 210);
                    final int buttonSetDefaultHighlight = Color.argb(255, 170, 170, 170);
                    buttonSetDefault.setBackgroundColor(buttonSetDefaultDefault);
                    // Uses the same touch handling as the add-funds button; on UP it makes this
                    // row's wallet the default.
                    buttonSetDefault.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            int action = event.getAction();
                            switch(action)
                            {
                                case MotionEvent.ACTION_DOWN:
                                {
                                    buttonSetDefault.setBackgroundColor(buttonSetDefaultHighlight);
                                } break;
                                case MotionEvent.ACTION_CANCEL:
                                {
                                    buttonSetDefault.setBackgroundColor(buttonSetDefaultDefault);
                                } break;
                                case MotionEvent.ACTION_MOVE:
                                {} break;
                                case MotionEvent.ACTION_UP:
                                {
                                    // The spinner cannot be cancelled, so it blocks further taps
                                    // until the request reports back.
                                    final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                    progressDialog.setIndeterminate(false);
                                    progressDialog.setCancelable(false);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.setMessage(getActivity().getResources().getString(R.string.LocationDetailsLoadingProgressTitle));

                                    progressDialog.show();

                                    LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                                    String accessToken = null;
                                    if (credential != null)
                                        accessToken = credential.accessToken;
                                    // Sends the stored access token, or null when there is no
                                    // credential.
                                    LPSharedManager.sharedManager().chargeFunctions.setDefaultWallet(wallet.id, accessToken, new LanlaVio_2.CFWalletListener() {
                                        @Override
                                        public void successful(CFWallet defaultWallet) {

                                            // Fetches the list again so the status circles show
                                            // the new default; that rebuild also closes the open
                                            // group.
                                            refreshWallets();
                                            progressDialog.dismiss();
                                            swipeRefreshLayout.setRefreshing(false);

                                        }

                                        @Override
                                        public void failure(Throwable error) {
                                            progressDialog.dismiss();
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });

                                } break;
                                default:
                                    break;
                            }

                            return true;

                        }
                    });

                } break;

                default:
                    break;
            }

            // Returns null for any child position other than 0 or 1, which getChildrenCount never
            // asks for.
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, so the child click listener receives taps on the wallet
            // row.
            return true;
        }
    }


}
