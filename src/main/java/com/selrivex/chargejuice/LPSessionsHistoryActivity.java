/*
 * Shows charging sessions fetched with the stored credential in a paged, searchable list.
 * onResume, pull-to-refresh and a search box debounced by 500 ms all call refreshSessionsHistory.
 * That method asks the shared manager's chargeFunctions for sessions, and a successful reply
 * replaces the static sessions list. The adapter draws only the first listLoadedRows sessions plus
 * a trailing "load more" row; tapping that row raises listLoadedRows by LIST_ROWS_FOR_LOAD and
 * redraws. A request counter ensures that only the reply to the newest call replaces the list.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFSession;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class LPSessionsHistoryActivity extends Activity {

    /**
     * Static, so the list is shared by every instance of this activity and outlives it. The
     * adapter and click listener read it directly, and each successful reply swaps the reference
     * rather than filling the existing list.
     */
    static ArrayList<CFSession> sessions = new ArrayList<>();
    public ListView listView;
    public LPTransactionsListViewAdapter listViewAdapter;
    public SwipeRefreshLayout swipeRefreshLayout = null;
    public Handler handlerSearch = new Handler();
    public Runnable runnableSearch = null;
    private LPSessionsHistoryActivity self;
    private static final int LIST_ROWS_FOR_LOAD = 10;
    /**
     * Number of sessions drawn as full cells; the row at this index is the "load more" cell. It
     * starts at 0 and is set to LIST_ROWS_FOR_LOAD on each reply.
     */
    private int listLoadedRows;
    // Counts refreshSessionsHistory calls, so that a reply to an earlier call is dropped.
    private int sessionsRequest = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.lpsessions_history_activity);
        initActionBar();

        this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        this.swipeRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reuses the current search text, so the refreshed list stays
                // filtered.
                EditText editText = (EditText) self.findViewById(R.id.editTextSearch);
                refreshSessionsHistory(editText.getText().toString());
            }
        });

        listView = (ListView) findViewById(R.id.listView);
        listViewAdapter = new LPTransactionsListViewAdapter();
        listView.setAdapter(listViewAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                if (sessions.size() > 0) {
                    // Only the trailing "load more" row reacts, since its position equals
                    // listLoadedRows. With 25 sessions, tapping row 10 makes it 20; tapping row 20
                    // finds 30 > 25 and clamps to 25, after which getCount drops the extra row.
                    if (position == listLoadedRows) {
                        if ((listLoadedRows + LIST_ROWS_FOR_LOAD) <= sessions.size()) {
                            listLoadedRows += LIST_ROWS_FOR_LOAD;
                            listViewAdapter.notifyDataSetChanged();
                        } else {
                            listLoadedRows = sessions.size();
                            listViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every return to the screen, with no search filter.
        refreshSessionsHistory(null);
    }

    private void initActionBar() {
        //ActionBar
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setCustomView(R.layout.action_bar_text);
        ((TextView) getActionBar().getCustomView().findViewById(R.id.textView)).setText(R.string.SessionsViewControllerTitle);
        ((ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonLeft)).setVisibility(View.INVISIBLE);
        ImageButton rightButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonRight);
        rightButton.setImageResource(R.drawable.close_button);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.none, R.anim.slide_outanddown);
            }
        });

        //Searching editText field
        final EditText editText = (EditText) findViewById(R.id.editTextSearch);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke cancels the pending search and schedules a new one 500 ms later.
                // A request is therefore sent only after a pause in typing, and it uses the box's
                // text at that moment.
                if (runnableSearch != null) handlerSearch.removeCallbacks(runnableSearch);

                handlerSearch.postDelayed(runnableSearch = new Runnable() {
                    @Override
                    public void run() {
                        refreshSessionsHistory(editText.getText().toString());
                    }
                }, 500);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //Reset editText button
        ImageButton imageButtonReset = (ImageButton) findViewById(R.id.imageButtonReset);
        imageButtonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged, so the reset also schedules an unfiltered
                // refresh.
                editText.setText("");
            }
        });
    }

    private void refreshSessionsHistory(String searchText) {
        // Each call takes a new number, and the success callback compares it with sessionsRequest,
        // so a slower earlier reply cannot overwrite a newer one.
        final int request = ++sessionsRequest;
        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
        String token = (credential == null) ? null : credential.accessToken;

        HashMap<String, String> hashMap = new HashMap<String, String>();
        // Null or empty text sends an empty map, meaning no filter; otherwise the same text is
        // sent under all four keys.
        if (searchText != null) {
            if (searchText.length() > 0) {
                hashMap.put("id", searchText);
                hashMap.put("modified", searchText);
                hashMap.put("created", searchText);
                hashMap.put("processor", searchText);
            }
        }

        LPSharedManager.sharedManager().chargeFunctions.getSessions(hashMap, null, null, null, token, new LanlaVio_2.CFSessionsListener() {
            @Override
            public void successful(ArrayList<CFSession> array) {
                // Stale reply: a later call has already been made.
                if (request != sessionsRequest) return;
                // The new result starts again at the first page.
                LPSessionsHistoryActivity.this.listLoadedRows = LPSessionsHistoryActivity.LIST_ROWS_FOR_LOAD;
                sessions = array;

                listViewAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
                // An empty result hides the list, and with it pull-to-refresh, and shows emptyView
                // instead; a non-empty result restores the list.
                if (sessions.size() > 0) {
                    self.findViewById(R.id.swipeRefreshLayout).setVisibility(View.VISIBLE);
                    self.findViewById(R.id.emptyView).setVisibility(View.GONE);
                } else {
                    self.findViewById(R.id.swipeRefreshLayout).setVisibility(View.GONE);
                    self.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void failure(Throwable error) {
                // On failure the previous sessions stay; only the page size resets and the spinner
                // stops. This path does not check the request number.
                LPSessionsHistoryActivity.this.listLoadedRows = LPSessionsHistoryActivity.LIST_ROWS_FOR_LOAD;
                listViewAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
            }
        });//End sessions query
        // Redraws with the current data right away, before the reply arrives.
        this.listViewAdapter.notifyDataSetChanged();
    }

    public class LPTransactionsListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // An empty list gives 0 rows. Fewer than LIST_ROWS_FOR_LOAD sessions gives all of them
            // with no "load more" row. Otherwise, while listLoadedRows < size, one extra row is
            // added for "load more" (25 sessions with 10 loaded gives 11 rows). Once all are
            // loaded it gives exactly size, so a list of exactly 10 gives 10 rows.
            return (sessions.size() > 0) ? (sessions.size() < LIST_ROWS_FOR_LOAD) ? sessions.size() :
                    (listLoadedRows < sessions.size()) ? listLoadedRows + 1 : // +1 for "load more" cell
                            sessions.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // getView calls this only for rows below listLoadedRows.
            return sessions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View v;
            // Rows below listLoadedRows are session cells, and the one row past them is the "load
            // more" cell. A fresh view is inflated for every row and convertView is ignored.
            if (position < listLoadedRows) {
                final CFSession session = (CFSession) getItem(position);
                v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.session_history_cell, parent, false);

                TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
                textViewTitle.setText(session.title);

                TextView textViewEnergy = (TextView) v.findViewById(R.id.textViewEnergy);
                textViewEnergy.setText(getResources().getString(R.string.SessionTotalEnergyText) + " " + session.kwh + " kWh");

                TextView textViewCost = (TextView) v.findViewById(R.id.textViewCost);
                textViewCost.setText(getResources().getString(R.string.SessionTotalCostText) + " " + session.totalCost + " " + session.currency);

                TextView textViewStart = (TextView) v.findViewById(R.id.textViewStart);
                // A missing start or stop time shows only the label.
                textViewStart.setText(getResources().getString(R.string.SessionStartText) + " " + ((session.startDatetime == null) ? "" : session.startDatetime));

                TextView textViewStop = (TextView) v.findViewById(R.id.textViewStop);
                textViewStop.setText(getResources().getString(R.string.SessionStopText) + " " + ((session.stopDatetime == null) ? "" : session.stopDatetime));
            } else {
                //Load more cell
                v = LayoutInflater.from(self.getApplicationContext()).inflate(R.layout.load_more_cell, null);
                ((TextView) v.findViewById(R.id.textViewTop)).setText(R.string.SessionsViewLoadMoreText);

                // Progress is shown as loaded over total, e.g. "10 / 25".
                String countText = String.valueOf(listLoadedRows) + " / " + String.valueOf(sessions.size());
                TextView bottomTextView = (TextView) v.findViewById(R.id.textViewBottom);
                bottomTextView.setText(countText);
            }

            return v;
        }
    }
}
