/*
 * Shows reservations fetched with the stored access token in a list that reveals them ten at a
 * time. onResume and the swipe-to-refresh gesture both call refreshReservations, which replaces
 * the list and resets the visible count to ten when a reply arrives. The adapter reads the static
 * reservations list and listLoadedRows. While more items remain, getCount adds one extra row at
 * the end, which getView draws as a load-more cell, and tapping that row raises listLoadedRows by
 * up to ten.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFReservation;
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

public class LPReservationsFragment extends Fragment {

    /**
     * Page size: the number of visible rows after each reply and the step added by each load-more
     * tap.
     */
    private final static int LIST_ROWS_FOR_LOAD = 10;
    public ListView listView = null;
    public LPReservationsListViewAdapter listViewAdapter = null;
    /**
     * Static, so the last fetched list is shared by every instance of this fragment and outlives
     * any one of them; a successful refresh replaces it wholesale.
     */
    static ArrayList<CFReservation> reservations = new ArrayList<>();
    public SwipeRefreshLayout swipeRefreshLayout = null;
    private View rootView = null;
    private LayoutInflater inflater = null;
    /**
     * Number of reservations drawn as real rows; the position equal to it is the load-more row. It
     * stays 0 until the first reply.
     */
    private int listLoadedRows = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.lpreservations_activity, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshReservations();
            }
        });

        listView = (ListView)rootView.findViewById(R.id.listView);

        listViewAdapter = new LPReservationsListViewAdapter();
        listView.setAdapter(listViewAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                if (reservations.size() > 0) {
                    // Only the load-more row at index listLoadedRows reacts; taps on reservation
                    // rows do nothing here.
                    if (position == listLoadedRows) {
                        // Grows by a full page when it fits, else clamps to the total. With 23
                        // reservations, tapping position 10 gives 20 and tapping position 20 gives
                        // 23, after which getCount drops the extra row.
                        if (listLoadedRows + LIST_ROWS_FOR_LOAD <= reservations.size()) {
                            listLoadedRows += LIST_ROWS_FOR_LOAD;
                            listViewAdapter.notifyDataSetChanged();
                        } else {
                            listLoadedRows = reservations.size();
                            listViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });

        return rootView;
    }

    public static LPReservationsFragment newInstance() {
        return new LPReservationsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshReservations();
    }

    /**
     * With no stored credential the request goes out with a null token; the other four arguments
     * are always null.
     */
    private void refreshReservations() {
        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
        String accessToken = null;
        if (credential != null) {
            accessToken = credential.accessToken;
        }
        LPSharedManager.sharedManager().chargeFunctions.getReservations(null, null, null, null, accessToken, new LanlaVio_2.CFReservationsListener() {
            @Override
            public void successful(ArrayList<CFReservation> reservationList) {

                // Every reply returns the view to the first page, even if more rows had been
                // loaded before.
                listLoadedRows = LIST_ROWS_FOR_LOAD;
                reservations = reservationList;
                listViewAdapter.notifyDataSetChanged();

                swipeRefreshLayout.setRefreshing(false);

                // The empty view is shown only when the reply holds no reservations.
                if (reservations.size() > 0) {
                    rootView.findViewById(R.id.emptyView).setVisibility(View.GONE);
                } else {
                    rootView.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void failure(Throwable error) {

                // On failure the previous list is kept; only the page count is reset and the
                // spinner stopped.
                listLoadedRows = LIST_ROWS_FOR_LOAD;
                listViewAdapter.notifyDataSetChanged();

                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Redraws immediately with the current state, separately from the callbacks above.
        listViewAdapter.notifyDataSetChanged();
    }

    public class LPReservationsListViewAdapter extends BaseAdapter {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = null;
            // Rows below listLoadedRows show amount with currency, reference and creation text;
            // the other row shows loaded / total, e.g. 10 / 23.
            if (position < listLoadedRows) {
                CFReservation reservation = (CFReservation) getItem(position);

                rowView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.reservation_cell, parent, false);

                TextView textViewTop = (TextView)rowView.findViewById(R.id.textViewTop);
                textViewTop.setText(reservation.foreignAmount + " " + reservation.foreignCurrency);

                TextView textViewMiddle = (TextView)rowView.findViewById(R.id.textViewMiddle);
                textViewMiddle.setText(reservation.reference);

                TextView textViewBottom = (TextView)rowView.findViewById(R.id.textViewBottom);
                textViewBottom.setText(reservation.created);

            } else {
                rowView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.load_more_cell, null);

                TextView textViewTop = (TextView)rowView.findViewById(R.id.textViewTop);
                textViewTop.setText(R.string.ReservationsViewLoadMoreText);

                TextView bottomTextView = (TextView)rowView.findViewById(R.id.textViewBottom);

                bottomTextView.setText(String.valueOf(listLoadedRows) + " / " + String.valueOf(reservations.size()));
            }

            return rowView;
        }

        @Override
        public int getCount() {
            // An empty list gives 0 rows; fewer than ten items show all of them with no extra row;
            // otherwise listLoadedRows plus a load-more row while items remain, or the full size
            // once all are loaded. For example, 23 items with 10 loaded give 11 rows.
            int rowsCount = 0;
            if (reservations.size() > 0) {
                rowsCount = reservations.size() < LIST_ROWS_FOR_LOAD ? reservations.size() : (listLoadedRows < reservations.size() ? listLoadedRows + 1 : reservations.size());
            }

            return rowsCount;
        }

        @Override
        public Object getItem(int position) {
            return reservations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
