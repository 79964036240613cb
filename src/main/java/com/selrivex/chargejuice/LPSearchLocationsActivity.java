/*
 * Lets the user search charging stations and geographic places and pick one from a sectioned list.
 * Typing in the action-bar field is debounced by 500 ms before loadLocations runs. A non-empty
 * query fires a place autocomplete request and a station request in parallel, each keeping at most
 * five results, while an empty query shows the shared manager's last results. Every call bumps
 * searchRequest, and replies that carry an older number are ignored. The inner adapter reads
 * placesList, locationsList and showCurrentLocationButton and keeps every group expanded, and a
 * child tap goes with its positions to the static listener.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFEquipment;
import LanlaVio.CFLocation;
import LanlaVio.LanlaVio_2;

import LPGoogleFunctions.LPGoogleFunctions_2;
import LPGoogleFunctions.LPPlaceDetails;
import LPGoogleFunctions.LPPrediction;

import SolroVan.LPOAuthCredential;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class LPSearchLocationsActivity extends Activity {

    public ExpandableListView expandableListView = null;
    private LPSearchLocationsListViewAdapter adapter = null;

    /**
     * Replaced or cleared by the loadLocations callbacks and read by position in the adapter; the
     * places section shows one extra attribution row after these entries.
     */
    public ArrayList<LPPlaceDetails> placesList = new ArrayList<LPPlaceDetails>();
    public ArrayList<CFLocation> locationsList = new ArrayList<CFLocation>();

    public Handler handlerSearch = new Handler();
    public Runnable runnableSearch = null;
    // Counts loadLocations calls, so that replies to an earlier call are dropped.
    private int searchRequest = 0;

    /**
     * When true, an extra first section holding a single current-location row shifts stations to
     * group 1 and places to group 2.
     */
    public boolean showCurrentLocationButton = false;
    /**
     * Static, so it is shared by every instance, and the caller must assign it before a row is
     * tapped.
     */
    public static LPSearchLocationsListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lpsearch_locations_activity);

        // Missing extras or a missing key leave the default of false.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("showCurrentLocationButton")) {
                showCurrentLocationButton = bundle.getBoolean("showCurrentLocationButton");
            }
        }

        initActionBar();
        initListView();
    }

    // init ListView
    private void initListView() {

        expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);

        adapter = new LPSearchLocationsListViewAdapter(this);
        expandableListView.setAdapter(adapter);

        final LPSearchLocationsActivity activity = this;

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Positions are passed unchanged, so the listener must map them itself: with the
                // current-location section on, group 1 is stations and group 2 is places.
                listener.didSelectCell(groupPosition, childPosition, activity);

                // Returning false leaves the click unconsumed, so the list's default child-click
                // handling still runs.
                return false;
            }
        });

        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consuming group clicks keeps the user from collapsing sections, which
                // notifyDataSetChanged keeps expanded.
                return true;
            }
        });
        // A null query takes the empty branch of loadLocations, so the list opens on the stored
        // last results.
        loadLocations(null);
    }

    // initActionBar
    private void initActionBar() {

        // Replaces the standard title and home items with the custom search layout that holds the
        // close button and the query field.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);

        getActionBar().setCustomView(R.layout.action_bar_search);

        // set Close Button action
        Button closeButton = (Button)getActionBar().getCustomView().findViewById(R.id.buttonClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final EditText editText = (EditText) getActionBar().getCustomView().findViewById(R.id.editTextSearch);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // debounce: search only after typing pauses
                if (runnableSearch != null) {
                    // Each keystroke cancels the pending search and schedules a new one 500 ms
                    // later, so only a pause in typing triggers loadLocations, which reads the
                    // field's text at that moment rather than s.
                    handlerSearch.removeCallbacks(runnableSearch);
                }
                handlerSearch.postDelayed(runnableSearch = new Runnable() {
                    @Override
                    public void run() {
                        loadLocations(editText.getText().toString());
                    }
                }, 500);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Asks for the soft keyboard and focuses the field so typing can start at once.
        InputMethodManager imgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        editText.requestFocus();
    }

    // loadLocations
    public void loadLocations(final String searchStr) {
        // Incremented on every call, including empty and offline ones, so replies to any earlier
        // request fail the request != searchRequest checks and leave the lists untouched.
        final int request = ++searchRequest;
        if (searchStr != null && searchStr.length() > 0) {

            // Without a network both sections are emptied and no request is made.
            if (!LPSharedManager.sharedManager().isNetworkEnabled()) {
                locationsList.clear();
                placesList.clear();
                adapter.notifyDataSetChanged();

                return;
            }

            // Places and stations are requested separately. Each callback updates only its own
            // list, in whatever order the responses arrive, unless a later call has been made.
            LPSharedManager.sharedManager().googleFunctions.loadPlacesAutocompleteWithDetailsForInput(searchStr, searchStr.length(), 0, null, LPPrediction.LPGooglePlaceType.LPGooglePlaceTypeGeocode,
                    null, new LPGoogleFunctions_2.PlacesAutocompleteWithDetailsListener() {
                @Override
                public void willLoadPlacesAutocompleteWithDetails() {

                }

                @Override
                public void didLoadPlacesAutocompleteWithDetails(ArrayList<LPPlaceDetails> placesWithDetails) {
                    if (request != searchRequest) return;

                    ArrayList<LPPlaceDetails> newArray = new ArrayList<>();

                    // Copies at most five results because the loop stops after index 4, so 8
                    // predictions yield entries 0 to 4.
                    for (int i = 0; i < placesWithDetails.size(); i++) {
                        newArray.add(placesWithDetails.get(i));
                        if (i == 4) {
                            break;
                        }
                    }

                    placesList = newArray;
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void errorLoadingPlacesAutocompleteWithDetails(LPGoogleFunctions_2.LPGoogleStatus googleStatus) {
                    if (request != searchRequest) return;

                    // An error empties only the places section; stations from the parallel request
                    // stay.
                    placesList.clear();
                    adapter.notifyDataSetChanged();
                }
            });

            // The station request uses the stored credential's access token, or null when none is
            // stored, and passes searchStr along.
            LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
            String accessToken = null;
            if (credential != null) {
                accessToken = credential.accessToken;
            }
            LPSharedManager.sharedManager().chargeFunctions.loadLocationsForBounds(null, null, CFEquipment.CFAccess.CFAccessNone, searchStr, -1, accessToken, new LanlaVio_2.CFLocationsListener() {
                @Override
                public void successful(ArrayList<CFLocation> locations) {
                    if (request != searchRequest) return;

                    ArrayList<CFLocation> newArray = new ArrayList<>();

                    // Uses the same five-item cap as the places list.
                    for (int i = 0; i < locations.size(); i++) {
                        newArray.add(locations.get(i));
                        if (i == 4) {
                            break;
                        }
                    }

                    locationsList = newArray;

                    adapter.notifyDataSetChanged();
                }

                @Override
                public void failure(Throwable error) {
                    if (request != searchRequest) return;
                    // Failure empties only the stations section.
                    locationsList.clear();
                    adapter.notifyDataSetChanged();

                }
            });

        } else {
            // With no query both sections show whatever the shared manager returns as its last
            // results.
            locationsList = LPSharedManager.sharedManager().getLastResultsLocations();
            placesList = LPSharedManager.sharedManager().getLastResultsPlaces();

            adapter.notifyDataSetChanged();
        }
    }

    // setImageForImageView
    public void setImageForImageView(final ImageView imageView, String url, final int color) {

        // Downloads the image asynchronously; a failed download leaves the image view unchanged,
        // and exceptions thrown while starting the request are only printed.
        try {
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(url, new BinaryHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] imageData) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

                    Display display = getWindowManager().getDefaultDisplay();
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    display.getMetrics(outMetrics);

                    // Scales to a 24 dp square using the display density, e.g. 48 by 48 pixels at
                    // density 2.0, then tints it with color.
                    imageView.setImageBitmap(Bitmap.createScaledBitmap(bitmap, (int) (24 * outMetrics.density), (int) (24 * outMetrics.density), false));
                    imageView.setColorFilter(color);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // LPSearchLocationsListener
    public interface LPSearchLocationsListener {
        /**
         * section and row are the raw group and child positions of the tapped row.
         */
        void didSelectCell(int section, int row, LPSearchLocationsActivity activity);
    }

    // 	LPSearchLocationsListViewAdapter
    public class LPSearchLocationsListViewAdapter extends BaseExpandableListAdapter {

        /**
         * Supplies the context for inflating rows and the list view that notifyDataSetChanged
         * expands.
         */
        private LPSearchLocationsActivity activity = null;

        public LPSearchLocationsListViewAdapter(LPSearchLocationsActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getGroupCount() {
            // Two sections, stations and places, plus the current-location section at index 0 when
            // it is enabled.
            return 2 + (showCurrentLocationButton ? 1 : 0);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The current-location section has one row, the stations section has one per location,
            // and the places section has one per place plus an attribution row, or none when there
            // are no places. With the button shown and 3 places, group 2 has 4 children, and the
            // last is the attribution image.
            return (showCurrentLocationButton && groupPosition == 0) ? 1 : ((showCurrentLocationButton && groupPosition == 1) || (!showCurrentLocationButton && groupPosition == 0)) ? locationsList.size() :
                    (placesList.size() > 0 ? placesList.size() + 1 : 0);
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Rows are built directly from the lists by position, so no group or child objects or
            // ids are supplied.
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

            View v = null;
            // With the button shown, group 0 uses group_hidden_cell instead of a titled header,
            // and the titles move to groups 1 and 2.
            if (showCurrentLocationButton) {
                if (groupPosition == 0) {
                    v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.group_hidden_cell, null);
                } else {
                    v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.search_locations_section_view_cell, null);
                    TextView textView = (TextView) v.findViewById(R.id.textView);

                    switch (groupPosition) {
                        case 1: {
                            textView.setText(R.string.LocationsListViewSectionHeaderStationsTitle);
                            break;
                        }
                        case 2: {
                            textView.setText(R.string.LocationsListViewSectionHeaderPlacesTitle);
                            break;
                        }
                    }
                }
            } else {

                v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.search_locations_section_view_cell, null);
                TextView textView = (TextView) v.findViewById(R.id.textView);

                switch (groupPosition) {
                    case 0: {
                        textView.setText(R.string.LocationsListViewSectionHeaderStationsTitle);
                        break;
                    }
                    case 1: {
                        textView.setText(R.string.LocationsListViewSectionHeaderPlacesTitle);
                        break;
                    }
                }
            }

            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            View v = null;
            // Branch order matters. The later tests assume the earlier ones have already claimed
            // the current-location and stations groups, so isLastChild there means the trailing
            // attribution row of the places section.
            if (showCurrentLocationButton && groupPosition == 0) {
                v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.search_locations_current_location_cell, null);

                TextView textView = (TextView) v.findViewById(R.id.textView);
                textView.setText(R.string.CurrentLocationSearchTitle);
                ((ImageView) v.findViewById(R.id.imageView)).setImageResource(R.mipmap.current_location_cell);

            } else if ((showCurrentLocationButton && groupPosition == 1) || (!showCurrentLocationButton && groupPosition == 0)) {
                v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.search_locations_station_cell, null);

                CFLocation location = locationsList.get(childPosition);
                TextView topTextView = (TextView) v.findViewById(R.id.topTextView);
                // Title and address are set only when present; otherwise the layout's own text
                // stays.
                if (location != null) {

                    if (location.title != null) {
                        topTextView.setText(location.title);
                    }
                }

                TextView bottomTextView = (TextView) v.findViewById(R.id.bottomTextView);
                if (location != null) {

                    if (location.address != null) {
                        bottomTextView.setText(location.address);
                    }
                }

            } else if (!isLastChild) {
                v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.search_locations_place_cell, null);

                LPPlaceDetails placeDetails = placesList.get(childPosition);
                TextView textView = (TextView) v.findViewById(R.id.textView);
                if (placeDetails != null) {

                    if (placeDetails.formattedAddress != null) {
                        textView.setText(placeDetails.formattedAddress);
                    }
                }

                ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
                // An icon is fetched only for the first place and for a place whose icon URL
                // differs from the one above it, so consecutive places sharing an icon show it
                // once.
                if (childPosition >= 1) {// Not First Item
                    LPPlaceDetails previousPlaceDetails = placesList.get(childPosition - 1);
                    if (placeDetails != null && placeDetails.icon != null) {
                        if (!placeDetails.icon.equals(previousPlaceDetails.icon)) {
                            setImageForImageView(imageView, placeDetails.icon, getResources().getColor(R.color.green_chargejuice));
                        }
                    }

                } else {
                    if (placeDetails != null && placeDetails.icon != null) {
                        setImageForImageView(imageView, placeDetails.icon, getResources().getColor(R.color.green_chargejuice));
                    }

                }

            } else if (isLastChild) {
                // The last child of the places section shows the powered_by_google image instead
                // of a place.
                v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.search_locations_center_image_cell, null);

                ((ImageView) v.findViewById(R.id.imageView)).setImageResource(R.mipmap.powered_by_google);
            }

            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void notifyDataSetChanged() {

            // Re-expands every group after each data change so all rows stay visible; index 2
            // exists only when the current-location section is shown.
            super.notifyDataSetChanged();

            ExpandableListView expandableListView = activity.expandableListView;

            expandableListView.expandGroup(0);
            expandableListView.expandGroup(1);
            if (showCurrentLocationButton) {
                expandableListView.expandGroup(2);
            }
        }
    }
}
