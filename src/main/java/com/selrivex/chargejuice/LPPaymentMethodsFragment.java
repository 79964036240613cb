/*
 * Shows the signed-in user's stored payment cards in a paged, expandable list and lets them add,
 * delete or make a card the default. Each fetch from chargeFunctions replaces the shared list in
 * LPSharedManager, saves it, rebuilds the per-row expanded flags and shows the first ten rows. The
 * adapter reads that shared list, the fragment's listLoadedRows count and its own expandedList on
 * every draw. Delete and set-default calls show a blocking spinner and, on success, fetch the list
 * again, which redraws every row.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFPaymentMethod;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class LPPaymentMethodsFragment extends Fragment
{
    /**
     * Public so callers outside this class can reach the pull-to-refresh spinner; it is stopped
     * after every fetch, delete or set-default reply.
     */
    public SwipeRefreshLayout swipeRefreshLayout = null;

    public ListView listView;
    public LPPaymentMethodsListViewAdapter listViewAdapter;
    /**
     * Page size: rows shown at first and added per tap on the load-more row.
     */
    private static final int LIST_ROWS_FOR_LOAD = 10;
    /**
     * Card rows currently shown, before the load-more row; stays 0 until the first fetch reply
     * sets it to LIST_ROWS_FOR_LOAD, so with 12 stored cards the list first shows only the
     * load-more row.
     */
    private int listLoadedRows;

    private View rootView;
    private Button buttonAddMethod;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.lppayment_methods_activity, container, false);

        // Touch colours are set by hand because the listener below consumes every event, so no
        // pressed state from the view's own handling would apply.
        final int finalDefaultColor = Color.argb(255, 74, 175, 205);
        final int finalHighlightColor = Color.argb(255, 39, 93, 109);

        buttonAddMethod = (Button)rootView.findViewById(R.id.buttonAddMethod);
        buttonAddMethod.setBackgroundColor(finalDefaultColor);
        buttonAddMethod.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        buttonAddMethod.setBackgroundColor(finalHighlightColor);
                        break;
                    // No break: after starting the add-card screen the case falls into
                    // ACTION_CANCEL so the button returns to its normal colour.
                    case MotionEvent.ACTION_UP: {
                        Intent intent = new Intent(getActivity(), LPAddPaymentMethodActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_inandup, R.anim.none);
                    }
                    case MotionEvent.ACTION_CANCEL:
                        buttonAddMethod.setBackgroundColor(finalDefaultColor);
                        break;
                }
                // Returning true consumes the gesture so later MOVE and UP events keep coming to
                // this listener.
                return true;
            }
        });

        listView = (ListView)rootView.findViewById(R.id.listView);
        listViewAdapter = new LPPaymentMethodsListViewAdapter();
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id)
            {
                // Taps are ignored while the shared list is empty, since expandedList then has no
                // slots.
                if (LPSharedManager.sharedManager().paymentMethods.size() > 0)
                {
                    // The row at index listLoadedRows is the load-more row; getCount only adds it
                    // while fewer rows than cards are shown.
                    if (position == listLoadedRows)
                    {
                        // Adds one page, or just the remainder: with 25 cards, taps move 10 to 20,
                        // then 30 would pass 25, so the count becomes 25 and getCount drops the
                        // load-more row.
                        if (listLoadedRows + LIST_ROWS_FOR_LOAD <= LPSharedManager.sharedManager().paymentMethods.size())
                        {
                            listLoadedRows += LIST_ROWS_FOR_LOAD;
                            listViewAdapter.notifyDataSetChanged();
                        }
                        else
                        {
                            listLoadedRows = LPSharedManager.sharedManager().paymentMethods.size();
                            listViewAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        // Reads the tapped row's state before clearing all flags, so tapping an
                        // open row closes it and tapping another opens it alone; at most one row
                        // shows its buttons.
                        boolean expanded = listViewAdapter.expandedList[position];

                        for (int index = 0; index < listViewAdapter.expandedList.length; index ++)
                            listViewAdapter.expandedList[index] = false;

                        listViewAdapter.expandedList[position] = !expanded;

                        listViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        //set up swipe to refresh list
        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright), getResources().getColor(android.R.color.holo_green_light), getResources().getColor(android.R.color.holo_orange_light), getResources().getColor(android.R.color.holo_red_light));
        // A pull gesture triggers the same fetch that onResume runs.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
               refreshPaymentMethods();
            }
        });

        return rootView;
    }

    public static LPPaymentMethodsFragment newInstance()
    {
        return new LPPaymentMethodsFragment();
    }

    public LPPaymentMethodsFragment()
    {

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Fetches on every resume, so cards added in the add-card screen appear on return.
        refreshPaymentMethods();
    }

    /**
     * Resets every row to collapsed, sizing expandedList to the shared list so getView and
     * onItemClick can index it by position.
     */
    public void reloadListView()
    {
        int initialCount = LPSharedManager.sharedManager().paymentMethods.size();
        listViewAdapter.expandedList = new boolean[initialCount];
        for (int index = 0; index < initialCount; index ++)
            listViewAdapter.expandedList[index] = false;
        listViewAdapter.notifyDataSetChanged();
    }

    private void refreshPaymentMethods()
    {
        // With no stored credential the requests go out with a null token.
        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
        String token = null;
        if (credential != null)
            token = credential.accessToken;
        LPSharedManager.sharedManager().chargeFunctions.getPaymentMethods(token, new LanlaVio_2.CFPaymentMethodsListener() {
            @Override
            public void successful(ArrayList<CFPaymentMethod> newPaymentMethods) {
                // Replaces the shared list's contents in place rather than swapping the list
                // object, so code that holds a reference to it sees the new cards.
                LPSharedManager.sharedManager().paymentMethods.clear();
                for (CFPaymentMethod paymentMethod : newPaymentMethods)
                    LPSharedManager.sharedManager().paymentMethods.add(paymentMethod);
                LPSharedManager.sharedManager().savePaymentMethods(newPaymentMethods);

                reloadListView();

                // Each successful fetch goes back to the first page, even if more rows were loaded
                // before.
                listLoadedRows = LIST_ROWS_FOR_LOAD;
                listViewAdapter.notifyDataSetChanged();

                swipeRefreshLayout.setRefreshing(false);

                // The empty view shows only when the reply holds no cards.
                if (newPaymentMethods.size() > 0)
                    ((View)rootView.findViewById(R.id.emptyView)).setVisibility(View.GONE);
                else
                    ((View)rootView.findViewById(R.id.emptyView)).setVisibility(View.VISIBLE);
            }

            @Override
            public void failure(Throwable error) {
                // On failure the previous cards stay; only paging is reset and the spinner
                // stopped.
                listLoadedRows = LIST_ROWS_FOR_LOAD;
                listViewAdapter.notifyDataSetChanged();

                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Runs right after the request is issued, sizing expandedList to the shared list as it
        // stands then, so rows drawn before any reply can be indexed.
        int initialCount = LPSharedManager.sharedManager().paymentMethods.size();
        listViewAdapter.expandedList = new boolean[initialCount];
        for (int i = 0; i < initialCount; i ++)
            listViewAdapter.expandedList[i] = false;

        listViewAdapter.notifyDataSetChanged();
    }

    /**
     * Inner class so it can read listLoadedRows and the fragment's resources; it holds no card
     * data itself and draws rows from the shared list.
     */
    public class LPPaymentMethodsListViewAdapter extends BaseAdapter
    {
        /**
         * One flag per card, true where that row shows its delete and set-default buttons; its
         * length must match the shared list.
         */
        boolean expandedList[];

        public LPPaymentMethodsListViewAdapter()
        {

        }

        /**
         * Inflates a new row on every call, ignoring convertView, and chooses between a card row
         * and the load-more row by comparing position with listLoadedRows.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater;
            View rowView;

            if (position < listLoadedRows)
            {
                final CFPaymentMethod paymentMethod = LPSharedManager.sharedManager().paymentMethods.get(position);

                inflater = LayoutInflater.from(LPPaymentMethodsFragment.this.getActivity().getApplicationContext());
                rowView = inflater.inflate(R.layout.payment_method_cell, null);

                ImageView cardImage = (ImageView)rowView.findViewById(R.id.imageViewCard);
                // Looks up the card icon by name in mipmap resources: a cardType of "Visa" becomes
                // "bt_visa".
                cardImage.setImageResource(getResources().getIdentifier("bt_"+paymentMethod.cardType.toLowerCase(), "mipmap", getActivity().getPackageName()));

                TextView textViewTop = (TextView)rowView.findViewById(R.id.textViewTop);
                // The expiry and last-four values come from the card's meta map by key.
                textViewTop.setText("**** **** **** " + paymentMethod.meta.get("number_last4"));

                TextView textViewBottom = (TextView)rowView.findViewById(R.id.textViewBottom);
                textViewBottom.setText(paymentMethod.meta.get("expiration_month")+  "/" + paymentMethod.meta.get("expiration_year"));

                RelativeLayout viewStatus = (RelativeLayout)rowView.findViewById(R.id.viewStatus);

                // Draws a filled circle as wide as the status view's fixed layout width: green for
                // the default card, the default button colour otherwise.
                int width = viewStatus.getLayoutParams().width;
                Bitmap bmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                if (paymentMethod.defolt)
                {
                    paint.setColor(getResources().getColor(R.color.green_chargejuice));
                }
                else
                {
                    paint.setColor(getResources().getColor(R.color.filter_button_default));
                }
                paint.setStyle(Paint.Style.FILL);

                canvas.drawCircle(bmp.getWidth()/2, bmp.getHeight()/2, bmp.getWidth()/2, paint);
                Drawable drawable = new BitmapDrawable(getActivity().getResources(), bmp);
                viewStatus.setBackground(drawable);

                RelativeLayout paymentMethodButtons = (RelativeLayout)rowView.findViewById(R.id.payment_method_buttons);
                // Buttons are hidden first and shown only for the row marked in expandedList.
                paymentMethodButtons.setVisibility(View.GONE);
                if (expandedList[position])
                {
                    paymentMethodButtons.setVisibility(View.VISIBLE);

                    final Button buttonDeleteMethod = (Button)rowView.findViewById(R.id.buttonDeleteMethod);
                    final int buttonDeleteMethodDefault = Color.argb(255, 228, 81, 0);
                    final int buttonDeleteMethodHighlight = Color.argb(255, 170, 170, 170);
                    buttonDeleteMethod.setBackgroundColor(buttonDeleteMethodDefault);
                    buttonDeleteMethod.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            switch (event.getAction())
                            {
                                case MotionEvent.ACTION_DOWN:
                                    buttonDeleteMethod.setBackgroundColor(buttonDeleteMethodHighlight);
                                    break;
                                case MotionEvent.ACTION_UP:
                                {
                                    buttonDeleteMethod.setBackgroundColor(buttonDeleteMethodDefault);
                                    // A finger released off the button deletes nothing.
                                    if (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight()) {
                                        break;
                                    }
                                    final ProgressDialog progressDialog;
                                    // Spinner cannot be dismissed by the user; only the reply
                                    // callbacks close it.
                                    progressDialog = new ProgressDialog(LPPaymentMethodsFragment.this.getActivity());
                                    progressDialog.setIndeterminate(false);
                                    progressDialog.setCancelable(false);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.setMessage(LPPaymentMethodsFragment.this.getActivity().getResources().getString(R.string.LocationDetailsLoadingProgressTitle));
                                    progressDialog.show();

                                    LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                                    String token = null;
                                    if (credential != null)
                                        token = credential.accessToken;

                                    // The card is named by its processor and token; the token from
                                    // the stored credential goes along with them.
                                    LPSharedManager.sharedManager().chargeFunctions.deletePaymentMethod(paymentMethod.processor, paymentMethod.token, token, new LanlaVio_2.CFPaymentMethodListener() {
                                        @Override
                                        public void successful(CFPaymentMethod newPaymentMethod)
                                        {
                                            // A successful delete fetches the list again, which
                                            // rebuilds expandedList and returns to the first page.
                                            refreshPaymentMethods();
                                            progressDialog.dismiss();
                                            swipeRefreshLayout.setRefreshing(false);
                                        }

                                        @Override
                                        public void failure(Throwable error)
                                        {
                                            progressDialog.dismiss();
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });
                                    break;
                                }
                                case MotionEvent.ACTION_CANCEL:
                                    buttonDeleteMethod.setBackgroundColor(buttonDeleteMethodDefault);
                                    break;
                            }
                            return true;
                        }
                    });

                    final Button buttonSetDefault = (Button)rowView.findViewById(R.id.buttonSetDefault);
                    final int buttonSetDefaultDefault = Color.argb(255, 61, 175, 210);
                    final int buttonSetDefaultHighlight = Color.argb(255, 170, 170, 170);
                    buttonSetDefault.setBackgroundColor(buttonSetDefaultDefault);
                    buttonSetDefault.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            switch (event.getAction())
                            {
                                case MotionEvent.ACTION_DOWN:
                                    buttonSetDefault.setBackgroundColor(buttonSetDefaultHighlight);
                                    break;
                                // Any ACTION_UP here starts the set-default call; this case does
                                // not check where the finger was released.
                                case MotionEvent.ACTION_UP:
                                {
                                    buttonSetDefault.setBackgroundColor(buttonSetDefaultDefault);
                                    final ProgressDialog progressDialog;
                                    progressDialog = new ProgressDialog(LPPaymentMethodsFragment.this.getActivity());
                                    progressDialog.setIndeterminate(false);
                                    progressDialog.setCancelable(false);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.setMessage(LPPaymentMethodsFragment.this.getActivity().getResources().getString(R.string.LocationDetailsLoadingProgressTitle));
                                    progressDialog.show();

                                    LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                                    String token = null;
                                    if (credential != null)
                                        token = credential.accessToken;

                                    // Same request shape as delete: processor and card token, plus
                                    // the stored access token.
                                    LPSharedManager.sharedManager().chargeFunctions.setDefaultPaymentMethod(paymentMethod.processor, paymentMethod.token, token, new LanlaVio_2.CFPaymentMethodListener() {
                                        @Override
                                        public void successful(CFPaymentMethod newPaymentMethod)
                                        {
                                            // Fetching again redraws the status circles so the new
                                            // default card turns green.
                                            refreshPaymentMethods();
                                            progressDialog.dismiss();
                                            swipeRefreshLayout.setRefreshing(false);
                                        }

                                        @Override
                                        public void failure(Throwable error)
                                        {
                                            progressDialog.dismiss();
                                            swipeRefreshLayout.setRefreshing(false);
                                        }
                                    });
                                    break;
                                }
                                case MotionEvent.ACTION_CANCEL:
                                    buttonSetDefault.setBackgroundColor(buttonSetDefaultDefault);
                                    break;
                            }
                            return true;
                        }
                    });
                }
            }
            else
            {
                inflater = LayoutInflater.from(LPPaymentMethodsFragment.this.getActivity().getApplicationContext());
                // Load-more row, shown as the last row only while some cards are still hidden.
                rowView = inflater.inflate(R.layout.load_more_cell, null);

                TextView textViewTop = (TextView)rowView.findViewById(R.id.textViewTop);
                textViewTop.setText(R.string.MethodsViewLoadMoreText);

                TextView textViewBottom = (TextView)rowView.findViewById(R.id.textViewBottom);
                // Shows progress as shown over total, e.g. "10 / 25".
                textViewBottom.setText(String.valueOf(listLoadedRows) + " / " + String.valueOf(LPSharedManager.sharedManager().paymentMethods.size()));
            }
            return rowView;
        }

        @Override
        public int getCount()
        {
            // No cards gives 0; under LIST_ROWS_FOR_LOAD cards gives all of them; otherwise
            // listLoadedRows plus one load-more row while cards remain hidden, else the full
            // count. With 25 cards and 10 loaded it returns 11.
            return LPSharedManager.sharedManager().paymentMethods.size() > 0 ? LPSharedManager.sharedManager().paymentMethods.size() >= LIST_ROWS_FOR_LOAD ? (listLoadedRows < LPSharedManager.sharedManager().paymentMethods.size()) ? listLoadedRows + 1 : LPSharedManager.sharedManager().paymentMethods.size() : LPSharedManager.sharedManager().paymentMethods.size() : 0 ;
        }

        @Override
        public Object getItem(int position)
        {
            // For the load-more position this returns a card rather than that row.
            return LPSharedManager.sharedManager().paymentMethods.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Row position doubles as the id.
            return position;
        }
    }
}
