/*
 * Shows a list of charge transactions fetched through a shared manager and adds them to the list
 * ten at a time. A fetch runs on every resume and on swipe-to-refresh, and a successful result
 * replaces a static list that the inner adapter reads directly. The adapter shows the first
 * listLoadedRows entries plus one trailing "load more" row, and tapping that row raises
 * listLoadedRows and notifies the adapter. The row count depends on both listLoadedRows and the
 * static list, so both must be updated before notifyDataSetChanged is called.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFTransaction;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class LPTransactionsFragment extends Fragment
{
    /**
     * Page size: the number of rows shown after each fetch and the number each "load more" tap
     * adds.
     */
    private static final int LIST_ROWS_FOR_LOAD = 10;

    public SwipeRefreshLayout swipeRefreshLayout = null;
    private LayoutInflater inflater;
    /**
     * Number of entries drawn as transaction rows; getView draws any position at or past it as the
     * "load more" row.
     */
    private int listLoadedRows;
    public ListView listView;
    public LPTransactionsListViewAdapter listViewAdapter;
    private View rootView;

    /**
     * Static, so every instance of the fragment shares it and it survives recreation of the
     * fragment; the adapter reads this field rather than holding its own copy.
     */
    static ArrayList<CFTransaction> transactions = new ArrayList<CFTransaction>();

    public class LPTransactionsListViewAdapter extends BaseAdapter
    {
        public LPTransactionsListViewAdapter()
        {
        }

        public int getCount()
        {
            // A non-empty list shorter than ten shows every entry and no footer. Otherwise the
            // count is the loaded rows plus one footer until every entry is loaded. Example with
            // 25 entries: 11 rows at listLoadedRows 10, 21 rows at 20, and 25 rows once
            // listLoadedRows reaches 25.
            return transactions.size() > 0 ?
                    transactions.size() < LIST_ROWS_FOR_LOAD ? transactions.size() : listLoadedRows < transactions.size() ? listLoadedRows + 1 : transactions.size() :
                    0;
        }

        public  Object getItem( int position ) {
            return transactions.get(position);
        }
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView;
            // With 25 entries and listLoadedRows at 10, positions 0 to 9 are transactions and
            // position 10 is the footer, which reads "10 / 25".
            if ( position < listLoadedRows ) {
                CFTransaction transaction = (CFTransaction) getItem( position );
                rowView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.transaction_cell, parent, false);
                TextView textViewTop = (TextView) rowView.findViewById( R.id.textViewTop );
                textViewTop.setText( transaction.domesticAmount + " " + transaction.domesticCurrency );
                TextView textViewMiddle = (TextView) rowView.findViewById( R.id.textViewMiddle );
                textViewMiddle.setText( transaction.reference );
                TextView textViewBottom = (TextView) rowView.findViewById( R.id.textViewBottom );
                textViewBottom.setText( transaction.created );
            }
            else {
                rowView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.load_more_cell, null);
                TextView topTextView = (TextView) rowView.findViewById(R.id.textViewTop);
                topTextView.setText(R.string.TransactionsViewLoadMoreText);
                TextView bottomTextView = (TextView) rowView.findViewById(R.id.textViewBottom);
                bottomTextView.setText(String.valueOf(listLoadedRows) + " / " + String.valueOf(transactions.size()));
            }
            return rowView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate( R.layout.lptransactions_activity, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors (
                getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshTransactions();
            }
        });

        listView = (ListView) rootView.findViewById( R.id.listView );
        listViewAdapter = new LPTransactionsListViewAdapter();
        listView.setAdapter(listViewAdapter);
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Only a tap on the footer is handled, and the footer sits exactly at position
                // listLoadedRows.
                if (transactions.size() > 0 && position == listLoadedRows ) {
                    // With 25 entries and 20 loaded, adding ten would give 30, so the else branch
                    // caps listLoadedRows at 25, and getCount then drops the footer.
                    if ( listLoadedRows+LIST_ROWS_FOR_LOAD <= transactions.size() ) {
                        // Still rows for load
                        listLoadedRows += LIST_ROWS_FOR_LOAD;
                        listViewAdapter.notifyDataSetChanged();
                    }
                    else {
                        // All rows loaded
                        listLoadedRows = transactions.size();
                        listViewAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        return rootView;
    }

    public static LPTransactionsFragment newInstance() {
        return new LPTransactionsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches each time the fragment returns to the foreground, not only when it is first
        // created.
        refreshTransactions();
    }

    private void refreshTransactions()
    {
        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
        // When no credential is stored, the request still goes out, with a null token.
        String accessToken = null;
        if ( credential != null ) {
            accessToken = credential.accessToken;
        }
        LPSharedManager.sharedManager().chargeFunctions.getTransactions( null, null, null, null, accessToken, new LanlaVio_2.CFTransactionsListener()
        {
            public void successful( ArrayList<CFTransaction> transactionList )
            {
                // Each new list starts at its first page. The page size and the list are both set
                // before the notify, so the adapter recounts from matching values.
                listLoadedRows = LIST_ROWS_FOR_LOAD;
                transactions = transactionList;
                listViewAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
                // The empty view is shown only when the fetch returned no entries.
                if ( transactionList.size() > 0 )
                    rootView.findViewById(R.id.emptyView).setVisibility( View.GONE );
                else
                    rootView.findViewById(R.id.emptyView).setVisibility( View.VISIBLE );
            }

            public void failure( Throwable error )
            {
                // On failure the previous list stays, but the display falls back to the first ten
                // rows and the refresh spinner stops.
                listLoadedRows = LIST_ROWS_FOR_LOAD;
                listViewAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // Redraws from the current state right after the request is issued, whenever the listener
        // is later called.
        listViewAdapter.notifyDataSetChanged();
    }
}
