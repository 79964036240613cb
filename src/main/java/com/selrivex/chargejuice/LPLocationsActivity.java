/*
 * Runs the main charging-location screen: a Google map with clustered location markers, an
 * expandable list of nearby locations sorted by distance, and two slide-up panels, one for a
 * location's details and one for active charging sessions. Every camera change calls
 * loadLocationsMap, which fetches the locations in the visible region and rebuilds the cluster
 * items. loadLocationsList fetches locations around locationsListCoordinate, or around the visible
 * map region, and sorts them by distance for the inner list adapter. The shared manager singleton
 * supplies credentials, filters and sessions. A timer refreshes the logged user every minute while
 * the app is in the foreground, and that refresh drives sessionsChanged and the charging view.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFBounds;
import LanlaVio.CFCoordinate;
import LanlaVio.CFEquipment;
import LanlaVio.CFLocation;
import LanlaVio.CFPaymentMethod;
import LanlaVio.CFSession;
import LanlaVio.CFUser;
import LanlaVio.CFWallet;
import LanlaVio.LanlaVio_2;

import LPDropDownAlertView.LPDropDownAlertView_2;

import LPGoogleFunctions.LPBounds;
import LPGoogleFunctions.LPPlaceDetails;

import SolroVan.LPOAuthCredential;

import MelbeTix.MelbeTix_2;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own GPS listener, first-layout listener and cluster click listener, so callbacks
 * from the location service, the view tree and the cluster manager all land on this one instance
 * and share its fields.
 */
public class LPLocationsActivity extends LPBaseActivity implements LocationListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        ClusterManager.OnClusterClickListener<LocationMapItem>,
        ClusterManager.OnClusterItemClickListener<LocationMapItem>,
        ClusterManager.OnClusterInfoWindowClickListener<LocationMapItem>,
        ClusterManager.OnClusterItemInfoWindowClickListener<LocationMapItem> {

    private String TAG = "LPLocationsActivity";

    //Activity
    private LPLocationsActivity self;

    //tab bar navigation
    public RelativeLayout tabBarNavigation;
    /**
     * Its width minus twice the map button's width is the gap between the two tab buttons, which
     * both indicator-position formulas add once per tab index.
     */
    public LinearLayout tabBarNavigationLayoutButtons;
    /**
     * Thin indicator that slides horizontally under the selected tab. Its width is set to one
     * button's width on the first layout pass.
     */
    public View tabBarNavigationTopLine;
    private Button tabBarNavigationButtonMap;
    private Button tabBarNavigationButtonList;

    //Search Bar
    private Button buttonSearchBar;
    /**
     * Built once in initNetworkConnectivityListener with only the connectivity-change action.
     * onResume registers it and onPause unregisters it, so the receiver is live only while the
     * screen is in front.
     */
    private IntentFilter broadcastFilter;
    private BroadcastReceiver broadcastReceiver;

    //Locations Map
    public RelativeLayout relativeLayoutLocationsMap;
    /**
     * Stays null when the map fragment's getMap returns null. Most map code here checks for that
     * before touching the map.
     */
    public GoogleMap locationsMapView;
    /**
     * Owns every location marker. updateLocationsMapMarkers clears it and refills it from
     * arrayLocationsMap, so markers always mirror the last map load.
     */
    private ClusterManager<LocationMapItem> clusterManager;
    /**
     * Its shouldCluster flag is copied from clusteringSwitch before each cluster() call, which
     * decides whether nearby pins merge.
     */
    private LocationsClusterRenderer locationsClusterRenderer;
    /**
     * Checked means clustered pins. Search, deep links and list selections uncheck it so single
     * pins show, and updateLocationsMapMarkers checks it again at zoom 7 or below.
     */
    private Switch clusteringSwitch;
    private ImageButton buttonCurrentLocation;
    /**
     * Set by onClusterItemClick. The next call to loadLocationsMap, caused by the camera move a
     * pin tap triggers, clears the flag and skips one reload so the tapped pin is not rebuilt
     * away.
     */
    private boolean locationsMapPinSelect = false;

    //Locations List
    public RelativeLayout relativeLayoutLocationsList;
    public ExpandableListView locationsListView;
    public BaseExpandableListAdapter locationsListAdapter;
    public SwipeRefreshLayout swipeRefreshLayout;

    //Charging View
    public LPChargingView chargingView;
    /**
     * Panel listing active charging sessions. It slides up from below relativeLayoutElements and
     * is parked at y equal to that layout's height while hidden.
     */
    public LPChargingLocationsView chargingLocationsView;

    //Location Table Details
    public LPLocationTableDetailsView locationTableDetailsView;

    //Filter
    public NiftyDialogBuilder dialogBuilderFilterError;

    //General
    public boolean movingFlag = false;
    /**
     * Guards onGlobalLayout so the sizing and positioning there run only on the first layout pass,
     * not on every later layout change.
     */
    private boolean activityLoaded = false;
    /**
     * Used as the Intent context inside the anonymous click listener in initSearchView, where a
     * bare this would name the listener.
     */
    private LPLocationsActivity activityContext = this;
    /**
     * Its height is the y at which both panels sit when hidden, and the base for the lowest y a
     * dragged panel may reach.
     */
    public RelativeLayout relativeLayoutElements;
    /**
     * Root layout: it is the view-tree observer target that triggers onGlobalLayout, and its
     * height enters the drag offset formula for both panels.
     */
    private LinearLayout mainLayout;
    /**
     * Last drag direction of the details panel. On release, Up reopens the panel fully and any
     * other value closes it.
     */
    private MovingPosition movingPositionLocationDetails;
    /**
     * Same role as movingPositionLocationDetails, but for the charging-sessions panel's drag
     * gesture.
     */
    private MovingPosition movingPositionChargingLocations;

    //Location Manager
    private LocationManager locationManager = null;
    /**
     * Chosen by getBestProvider in initLocationManager. It is null until then, or when the service
     * offers no provider.
     */
    private String locationProvider = null;
    /**
     * True until the first fix arrives in onLocationChanged, which centers the map and loads the
     * list once and then clears it.
     */
    private boolean zoomToCurrentLocation = true;
    /**
     * Location update throttles: at least 5000 ms and 5 m between updates. REFRESH_LOGGED_USER is
     * the timer period, 60000 ms, one minute.
     */
    private static final long MIN_TIME_BW_UPDATES = 5000;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 5;
    private static final long REFRESH_LOGGED_USER = 60000;

    //Locations
    private static final int LOCATIONS_LIST_ROWS_FOR_LOAD = 10;
    /**
     * Number of location rows group 0 of the list shows. Each completed load resets it to 10, and
     * the load-more cell raises it by 10 or to the full size.
     */
    private int locationsListLoadedRows;
    /**
     * Reference point for list requests and distance values. Null means loadLocationsList uses the
     * visible map region, and loadLocationsListDistance then neither measures nor sorts.
     */
    public LatLng locationsListCoordinate;
    /**
     * Result of the last successful map-region load. Each load replaces it with a new list, and
     * marker rebuilds and filterErrorCheck read it.
     */
    ArrayList<CFLocation> arrayLocationsMap = new ArrayList<>();
    /**
     * Result of the last successful list load, replaced after distance sorting by a new sorted
     * list. The adapter reads it by position.
     */
    ArrayList<CFLocation> arrayLocationsList = new ArrayList<>();
    /**
     * At this zoom or below, updateLocationsMapMarkers turns clustering back on even if the user
     * switched it off.
     */
    private static final int MIN_CLUSTER_ZOOM = 7;
    /**
     * 0 is the map tab and 1 the list tab. It decides the search screen's current-location row and
     * the filter error check.
     */
    private Integer selectedTabBarIndex = 0;

    //Route Details
    public LPPlaceDetails selectedPlaceDetails;
    /**
     * At most one place marker is on the map. It is removed before a new one is added, and removed
     * when its info window is tapped.
     */
    public Marker selectedPlaceDetailsMarker;
    /**
     * Location most recently chosen from a pin, search or deep link. A tap on empty map sets it
     * back to null.
     */
    public CFLocation selectedLocation = null;

    //logged user refresh
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Activity
        self = this;
        // Registers this activity in the shared manager, which the current-location alert below
        // uses as its context.
        LPSharedManager.sharedManager().locationsActivity = this;

        //setup view
        setContentView(R.layout.lplocations_activity);

        //setup action bar
        setSlidingActionBarEnabled(true);
        // Builds the custom action bar and its filter badge before any content view is wired.
        initActionBar();

        //Tab Bar Navigation
        initTabBarNavigation();

        //relative layout
        relativeLayoutElements = (RelativeLayout) this.findViewById(R.id.relativeLayoutElements);

        //Locations Map
        initLocationsMap();

        //location manager
        initLocationManager();

        //Locations List
        initLocationsList();

        //Search View
        initSearchView();

        //Location Table Details
        initLocationDetailsView();

        //Charging Locations
        initChargingLocationsView();
        // A tap on a location in the charging panel opens it on the map with details and shrinks
        // the charging view to its closed state rather than hiding it.
        chargingLocationsView.listener = new LPChargingLocationsView.LPChargingLocationsListener() {

            //location button
            public void didClickButtonLocation(CFLocation location) {
                moveToLocation(location, true);
                changeChargingViewStatus(LPChargingView.ChargingViewStatus.ChargingViewStatusClosed);
            }
        };

        //network connectivity listener
        initNetworkConnectivityListener();

        //report statuses
        initReportStatuses();

        // Wallets and payment methods are refreshed at start. Both callback pairs are empty, so
        // nothing on this screen reacts to their outcome.
        LPSharedManager.sharedManager().refreshWallets(new LPSharedManager.RefreshWalletsListener() {
            @Override
            public void successful(ArrayList<CFWallet> walletsList) {

            }

            @Override
            public void failure(Throwable error) {

            }
        });

        LPSharedManager.sharedManager().refreshPaymentMethods(new LPSharedManager.RefreshPaymentMethodsListener() {
            @Override
            public void successful(ArrayList<CFPaymentMethod> paymentMethodList) {
            }

            @Override
            public void failure(Throwable error) {
            }
        });

        //main layout
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        // Views have no size during onCreate. The global layout listener waits for the first
        // layout pass before sizing the panels and tab indicator.
        ViewTreeObserver vto = mainLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(this);

        //layer
        ((ChargeJuiceApp) getApplication()).authenticateLayerUser();

        // Fetches the user once now. The timer below also fires at once and then every minute.
        refreshUser();

        //logged user refresh
        timer = new Timer();
        // TimerTask runs on the timer's own thread, so the work is posted to the UI thread because
        // refreshUser ends up touching views.
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Skips the refresh while the app is in the background, so the timer keeps
                        // ticking without making requests.
                        if (!LPSharedManager.sharedManager().isAppIsInBackground(self)) {
                            refreshUser();
                        }
                    }
                });
            }
        };
        // No initial delay, then repeats every REFRESH_LOGGED_USER ms until onDestroy cancels the
        // timer.
        timer.schedule(doAsynchronousTask, 0, REFRESH_LOGGED_USER);
    }

    /**
     * Back closes the top layer first, in this order: details panel, charging panel, list tab
     * (back to the map). Only when none of these applies does the activity go back.
     */
    @Override
    public void onBackPressed() {
        if ((locationTableDetailsView != null) && (locationTableDetailsView.shown)) {
            hideLocationTableDetailsAnimated(true);
        } else if ((chargingLocationsView != null) && (chargingLocationsView.shown)) {
            hideChargingLocationsAnimated(true);
        } else if ((relativeLayoutLocationsList != null) && (relativeLayoutLocationsList.getVisibility() == View.VISIBLE)) {
            relativeLayoutLocationsMap.setVisibility(View.VISIBLE);
            relativeLayoutLocationsList.setVisibility(View.INVISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onGlobalLayout() {
        // Calls the base activity's own layout handling first.
        super.onGlobalLayout();

        // Only the first pass does this work, because the later setY calls and animations cause
        // more layout passes.
        if (!activityLoaded) {
            activityLoaded = true;

            //Tab Bar Navigation
            tabBarNavigationTopLine.getLayoutParams().width = tabBarNavigationButtonMap.getWidth();
            // Example: container 720 px, each button 340 px, so separator 40. Index 1 gives
            // 720/2*1 + 1*40 = 400, with 720/2 done in integers.
            float separatorWidth = tabBarNavigationLayoutButtons.getWidth() - tabBarNavigationButtonMap.getWidth() * 2;
            float x = tabBarNavigationLayoutButtons.getWidth() / 2 * selectedTabBarIndex + selectedTabBarIndex * separatorWidth;
            tabBarNavigationTopLine.setX(x);
            tabBarNavigationTopLine.setY(0);

            //Location Table Details
            if (locationTableDetailsView != null) {
                // The details panel fills relativeLayoutElements. It sits at y 0 when shown and
                // one full height down, off screen, when hidden.
                locationTableDetailsView.mainLayout.getLayoutParams().width = relativeLayoutElements.getWidth();
                locationTableDetailsView.mainLayout.getLayoutParams().height = relativeLayoutElements.getHeight();
                if (locationTableDetailsView.shown) {
                    locationTableDetailsView.mainLayout.setY(0);
                }
                else {
                    locationTableDetailsView.mainLayout.setY(relativeLayoutElements.getHeight());
                }
            }

            //Charging Locations
            if (chargingLocationsView != null) {
                // Same sizing and parking for the charging-sessions panel.
                chargingLocationsView.mainLayout.getLayoutParams().width = relativeLayoutElements.getWidth();
                chargingLocationsView.mainLayout.getLayoutParams().height = relativeLayoutElements.getHeight();
                if (chargingLocationsView.shown) {
                    chargingLocationsView.mainLayout.setY(0);
                }
                else {
                    chargingLocationsView.mainLayout.setY(relativeLayoutElements.getHeight());
                }
            }

            //Charging View
            if (chargingView != null) {
                // Reapplies the status chosen before layout, so the charging view's visibility
                // matches it.
                changeChargingViewStatus(chargingView.status);
            }

            //Location detail view
            hideLocationTableDetailsAnimated(false);

            //Charging locations view
            hideChargingLocationsAnimated(false);
        }
    }

    @Override
    public void onPause() {
        // Stops location updates and the receiver while paused. onResume restarts both, so the two
        // methods must stay paired.
        super.onPause();

        //location manager
        if (locationManager != null) {
            // Without this the location service would keep calling onLocationChanged on a paused
            // activity.
            locationManager.removeUpdates(LPLocationsActivity.this);
        }

        //unregister broadcast receiver
        if (broadcastReceiver != null) {
            // Must match the registerReceiver in onResume, otherwise the next pause would
            // unregister a receiver that is not registered.
            this.unregisterReceiver(broadcastReceiver);
        }

        if (locationsMapView != null) {
            // Turns off the map's own location layer while paused. initLocationsMap leaves it off,
            // and only onResume turns it on.
            locationsMapView.setMyLocationEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //location manager
        if (locationManager != null) {
            // Resumes the 5 s / 5 m updates that onPause removed.
            locationManager.requestLocationUpdates(locationProvider, MIN_TIME_BW_UPDATES,MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
        }

        //register broadcast receiver
        if (broadcastReceiver != null) {
            // Network loss is reported only while the screen is in front.
            this.registerReceiver(broadcastReceiver, broadcastFilter);
        }

        if (locationsMapView != null) {
            // The current-location button reads getMyLocation from this layer, so it has no
            // position until this has run.
            locationsMapView.setMyLocationEnabled(true);
        }

        //Shortcut - URL Parsing
        if(getIntent().getAction() == Intent.ACTION_VIEW ){ // If you're coming from the browser
            // Clearing the action makes the deep link run once. onResume runs again on every
            // return to this screen, and the intent would otherwise still say view.
            getIntent().setAction("");
            // Parses the intent's data string and reads its "loc" value as a location ID. A
            // missing or empty value leaves the map as it is.
            MelbeTix_2 urlParser = new MelbeTix_2(getIntent().getData().toString());
            String locationID = urlParser.getValueForName("loc");
            if ((locationID != null) && (locationID.length() > 0)) {

                // The credential is optional: without a stored one the lookup goes out with a null
                // token.
                LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                LPSharedManager.sharedManager().chargeFunctions.getLocationWithLocationID(locationID, (credential != null) ? credential.accessToken : null, new LanlaVio_2.CFLocationListener() {
                    @Override
                    public void successful(CFLocation location) {
                        // Opens the fetched location on the map tab with its details panel. A
                        // failed lookup does nothing.
                        moveToLocation(location, true);
                    }

                    @Override
                    public void failure(Throwable error) {

                    }
                });
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The logged user refresh timer started in onCreate ends with this activity.
        timer.cancel();
    }

    /**
     * Chains the refreshes: the logged user first. On success the sessions are refreshed, which
     * feeds sessionsChanged, and an open details panel reloads its location and charging users.
     * Every failure is ignored.
     */
    private void refreshUser() {
        LPSharedManager.sharedManager().refreshLoggedUser(new LPSharedManager.RefreshLoggedUserListener() {
            @Override
            public void successful(CFUser user) {
                LPSharedManager.sharedManager().refreshSessions(new LPSharedManager.RefreshSessionsListener() {
                    @Override
                    public void successful(final ArrayList<CFSession> sessionsList) {
                        sessionsChanged();
                    }

                    @Override
                    public void failure(Throwable error) {

                    }
                });

                // Reloads only when the details panel is open on a location that has an ID.
                if ((locationTableDetailsView != null) && (locationTableDetailsView.shown) && (locationTableDetailsView.location != null) && (locationTableDetailsView.location.ID != null)) {
                    LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                    // Kept in a final local so the nested getCharging callback can reuse the same
                    // token.
                    final String accessToken = credential.accessToken;
                    LPSharedManager.sharedManager().chargeFunctions.getLocationWithLocationID(locationTableDetailsView.location.ID, credential.accessToken, new LanlaVio_2.CFLocationListener() {
                        @Override
                        public void successful(CFLocation location) {
                            // Replaces the panel's location object with the fresh copy before its
                            // charging users are fetched.
                            locationTableDetailsView.location = location;
                            // Clears the old users first, so a failed getCharging leaves the list
                            // empty rather than stale.
                            locationTableDetailsView.chargingUsers.clear();
                            LPSharedManager.sharedManager().chargeFunctions.getCharging(location.ID, accessToken, new LanlaVio_2.CFFriendsListener() {
                                @Override
                                public void successful(ArrayList<CFUser> users) {
                                    locationTableDetailsView.chargingUsers = users;
                                    // The details list is notified on both outcomes so it reflects
                                    // the cleared or refreshed list.
                                    locationTableDetailsView.listAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void failure(Throwable error) {

                                    locationTableDetailsView.listAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                        @Override
                        public void failure(Throwable error) {

                        }
                    });
                }
            }

            @Override
            public void failure(Throwable error) {

            }
        });
    }

    /**
     * Counts sessions whose status is exactly "ACTIVE". With any, a hidden charging view is set to
     * Closed, and Open or Closed views are left alone. With none, or with a null sessions list, a
     * visible charging view is hidden and the sessions panel slides away. Example: statuses ACTIVE
     * and FINISHED give cnt 1, so the view shows.
     */
    public void sessionsChanged() {
        int cnt = 0;
        if (LPSharedManager.sharedManager().getSessions() != null) {
            for (CFSession session : LPSharedManager.sharedManager().getSessions()) {
                if (session.status.equals("ACTIVE")) {
                    cnt += 1;
                }
            }
        }
        if ((LPSharedManager.sharedManager().getSessions() != null) && (cnt > 0)) {
            if (chargingView.status == LPChargingView.ChargingViewStatus.ChargingViewStatusHidden) {
                changeChargingViewStatus(LPChargingView.ChargingViewStatus.ChargingViewStatusClosed);
            }
        } else if ((chargingView != null) && (chargingView.status != LPChargingView.ChargingViewStatus.ChargingViewStatusHidden)) {
            changeChargingViewStatus(LPChargingView.ChargingViewStatus.ChargingViewStatusHidden);
            hideChargingLocationsAnimated(true);
        }
    }

    /**
     * Hidden maps to GONE and every other status to VISIBLE. The status is stored only when the
     * view and its layout exist, so a call made before initLocationsMap creates chargingView
     * changes nothing.
     */
    public void changeChargingViewStatus(LPChargingView.ChargingViewStatus status) {
        if ((chargingView != null) && (chargingView.mainLayout != null)) {
            if (status != LPChargingView.ChargingViewStatus.ChargingViewStatusHidden) {
                chargingView.mainLayout.setVisibility(View.VISIBLE);
            } else {
                chargingView.mainLayout.setVisibility(View.GONE);
            }
            chargingView.status = status;
        }
    }

    //region Action Bar

    private void initActionBar() {
        //hide title
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        // With only the custom display option set, the bar shows nothing but the custom layout
        // inflated below: no title, home icon or up arrow.
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);

        //custom view
        getActionBar().setCustomView(R.layout.action_bar_image);

        //center image
        ImageView imageViewCenter = (ImageView) getActionBar().getCustomView().findViewById(R.id.imageViewCenter);
        imageViewCenter.setImageResource(R.mipmap.navigation_bar_logo);

        //left button
        ImageButton leftButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonLeft);
        leftButton.setImageResource(R.drawable.menu_button);
        // Left button: when the right-hand menu is open it returns to the content, otherwise it
        // toggles the left menu. This way one menu never opens over the other.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getSlidingMenu().isSecondaryMenuShowing()){
                    getSlidingMenu().showContent(true);
                }
                else{
                    getSlidingMenu().toggle(true);
                }
            }
        });

        //right button
        ImageButton rightButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonRight);
        // Right button: closes the right-hand menu if it is open, otherwise opens it.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getSlidingMenu().isSecondaryMenuShowing()){
                    getSlidingMenu().showContent(true);
                }
                else{
                    getSlidingMenu().showSecondaryMenu(true);
                }
            }
        });

        //refresh filter button
        refreshFilterButton();
    }

    /**
     * Sets the right button's filter icon and a badge counting active filters: every selected
     * value in the six filter sets, plus one when the power range differs from 0 to 135. Example:
     * 2 statuses, 1 socket type and a minimum of 22 give 4. A count of 0 hides the badge.
     */
    public void refreshFilterButton() {
        //right button
        ImageButton rightButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonRight);
        rightButton.setImageResource(R.drawable.filter_button);

        //button right text
        TextView textViewRight = (TextView) getActionBar().getCustomView().findViewById(R.id.textViewRight);
        int cnt = 0;
        cnt += LPSharedManager.sharedManager().filterStatus.size();
        cnt += LPSharedManager.sharedManager().filterSocket.size();
        cnt += LPSharedManager.sharedManager().filterPayment.size();
        cnt += LPSharedManager.sharedManager().filterActivation.size();
        cnt += LPSharedManager.sharedManager().filterCurrentType.size();
        cnt += LPSharedManager.sharedManager().filterAccess.size();
        // 0 to 135 is the untouched power range, so any other minimum or maximum counts as one
        // filter.
        if ((LPSharedManager.sharedManager().filterPowerMinimumValue != 0) || (LPSharedManager.sharedManager().filterPowerMaximumValue != 135)) {
            cnt += 1;
        }
        if (cnt > 0) {
            textViewRight.setVisibility(View.VISIBLE);
            textViewRight.setText("" + cnt);
        } else {
            textViewRight.setVisibility(View.GONE);
        }
    }

    //endregion

    //region Tab Bar Navigation Actions

    private void initTabBarNavigation() {
        // Looks up the tab bar views and wires the two buttons to indices 0 and 1.
        tabBarNavigation = (RelativeLayout) findViewById(R.id.tabBarNavigation);
        tabBarNavigationLayoutButtons = (LinearLayout) findViewById(R.id.tabBarNavigationLayoutButtons);
        tabBarNavigationTopLine = (View) findViewById(R.id.tabBarNavigationTopLine);
        tabBarNavigationButtonMap = (Button) findViewById(R.id.tabBarNavigationButtonMap);
        tabBarNavigationButtonMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTabBarNavigationIndex(0);
            }
        });
        tabBarNavigationButtonList = (Button) findViewById(R.id.tabBarNavigationButtonList);
        tabBarNavigationButtonList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTabBarNavigationIndex(1);
            }
        });
        // Runs before initLocationsMap and initLocationsList have assigned their layouts, which is
        // why selectTabBarNavigationIndex checks both for null. Widths are still 0 here, so the
        // indicator goes to x 0.
        selectTabBarNavigationIndex(0);
    }

    /**
     * Moves the indicator and swaps the map and list layouts. Example: buttons 340 px with
     * separator 40 put index 1 at 340 + 40 = 380. Either tab closes an open details or charging
     * panel.
     */
    private void selectTabBarNavigationIndex(int index) {
        //animate
        selectedTabBarIndex = index;
        float separatorWidth = tabBarNavigationLayoutButtons.getWidth() - tabBarNavigationButtonMap.getWidth() * 2;
        float x = tabBarNavigationButtonMap.getWidth() * selectedTabBarIndex + selectedTabBarIndex * separatorWidth;
        // Animates the view's "X" property over 140 ms. The layout's own positioning is not
        // changed.
        ObjectAnimator lineAnimator = ObjectAnimator.ofFloat(tabBarNavigationTopLine, "X", x);
        ObjectAnimator[] objectAnimators = new ObjectAnimator[]{lineAnimator};
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(objectAnimators);
        animatorSet.setDuration(140);
        animatorSet.start();

        //manage view
        if (index == 0) {
            if (relativeLayoutLocationsMap != null) {
                // INVISIBLE rather than GONE keeps the hidden layout's size, so the map and list
                // keep their measurements while switched away.
                relativeLayoutLocationsMap.setVisibility(View.VISIBLE);
            }
            if (relativeLayoutLocationsList != null) {
                relativeLayoutLocationsList.setVisibility(View.INVISIBLE);
            }
            if ((locationTableDetailsView != null) && (locationTableDetailsView.shown)) {
                hideLocationTableDetailsAnimated(true);
            }
            if ((chargingLocationsView != null) && (chargingLocationsView.shown)) {
                hideChargingLocationsAnimated(true);
            }
        } else if (index == 1) {
            if (relativeLayoutLocationsMap != null) {
                relativeLayoutLocationsMap.setVisibility(View.INVISIBLE);
            }
            if (relativeLayoutLocationsList != null) {
                relativeLayoutLocationsList.setVisibility(View.VISIBLE);
            }
            if ((locationTableDetailsView != null) && (locationTableDetailsView.shown)) {
                hideLocationTableDetailsAnimated(true);
            }
            if ((chargingLocationsView != null) && (chargingLocationsView.shown)) {
                hideChargingLocationsAnimated(true);
            }
        }
    }

    //endregion

    //region Search View

    private void initSearchView() {
        //button search bar
        buttonSearchBar = (Button) findViewById(R.id.buttonSearchBar);
        // Closes the details panel and opens the search screen with a flag that says whether it
        // should offer a current-location row. The choice comes back through the static
        // LPSearchLocationsActivity.listener, replaced here on every tap.
        buttonSearchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLocationTableDetailsAnimated(true);

                //show search view
                Intent intent = new Intent(activityContext, LPSearchLocationsActivity.class);
                Bundle bundle = new Bundle();
                // The current-location row is offered only on the list tab, and only when a
                // GPS-based last known coordinate exists.
                if ((getCurrentLocationCoordinate() == null) || (selectedTabBarIndex != 1)) {
                    bundle.putBoolean("showCurrentLocationButton", false);
                } else {
                    bundle.putBoolean("showCurrentLocationButton", true);
                }
                intent.putExtras(bundle);
                // Request code 0. The selection arrives through the static listener assigned
                // below.
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                //event
                LPSearchLocationsActivity.listener = new LPSearchLocationsActivity.LPSearchLocationsListener() {
                    @Override
                    public void didSelectCell(int groupPosition, int childPosition, LPSearchLocationsActivity activity) {
                        //check for mylocation cell clicked
                        if ((activity.showCurrentLocationButton) && (groupPosition == 0)) {
                            // Unchecking triggers the switch listener, which rebuilds markers as
                            // single pins around the new point.
                            clusteringSwitch.setChecked(false);

                            LatLng coordinate = null;
                            if (coordinate == null) {
                                coordinate = getCurrentLocationCoordinate();
                            }

                            //animate google maps
                            if (coordinate != null) {
                                // Zoom 13.3 with a 400 ms animated move. The list is then reloaded
                                // around the same point so map and list agree.
                                setCameraPositionLocation(coordinate, 13.3f, true, 0, 0);
                                locationsListCoordinate = coordinate;
                                loadLocationsList(locationsListCoordinate);
                            }

                            // The search activity is closed from here, and the fade pair reverses
                            // the transition used to open it.
                            activity.finish();
                            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                        }//check for location cell clicked
                        else if ((activity.showCurrentLocationButton) && (groupPosition == 1) || (!activity.showCurrentLocationButton) && (groupPosition == 0)) {
                            // childPosition indexes the search screen's own locationsList, not
                            // this activity's arrays.
                            CFLocation location = activity.locationsList.get(childPosition);

                            //save to last results
                            LPSharedManager.sharedManager().addLocationOnLastResultsList(location);

                            clusteringSwitch.setChecked(false);
                            selectedLocation = location;
                            LatLng coordinate = new LatLng(location.coordinate.latitude, location.coordinate.longitude);

                            //animate google maps
                            setCameraPositionLocation(coordinate, 13.3f, true, 0, 0);
                            locationsListCoordinate = coordinate;
                            loadLocationsList(locationsListCoordinate);

                            activity.finish();
                            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                        }
                        //check for place cell clicked
                        else {
                            // Out-of-range positions are ignored, and the search screen then stays
                            // open.
                            if (childPosition < activity.placesList.size()) {
                                LPPlaceDetails placeDetails = activity.placesList.get(childPosition);

                                //save to last results
                                LPSharedManager.sharedManager().addPlaceOnLastResultsList(placeDetails);

                                clusteringSwitch.setChecked(false);

                                //remove old marker
                                if (selectedPlaceDetailsMarker != null) {
                                    selectedPlaceDetailsMarker.remove();
                                    selectedPlaceDetailsMarker = null;
                                }

                                //add new marker
                                selectedPlaceDetails = placeDetails;
                                MarkerOptions options = new MarkerOptions();
                                options.position(new LatLng(placeDetails.geometry.location.latitude, placeDetails.geometry.location.longitude));
                                options.title(placeDetails.formattedAddress);
                                options.icon(BitmapDescriptorFactory.fromResource(R.mipmap.place_pin));

                                //add the marker to Map
                                selectedPlaceDetailsMarker = locationsMapView.addMarker(options);
                                // Opens the info window at once. Tapping that window removes the
                                // marker, through the info-window listener in initLocationsMap.
                                selectedPlaceDetailsMarker.showInfoWindow();

                                //animate google maps
                                LatLng coordinate = new LatLng(placeDetails.geometry.location.latitude, placeDetails.geometry.location.longitude);
                                setCameraPositionLocation(coordinate, 13.3f, true, 0, 0);
                                locationsListCoordinate = coordinate;
                                loadLocationsList(locationsListCoordinate);

                                activity.finish();
                                overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
                            }
                        }
                    }
                };
            }
        });
    }

    //endregion

    //region Locations Map

    private void initLocationsMap() {

        //Relative Layout View
        relativeLayoutLocationsMap = (RelativeLayout) findViewById(R.id.relativeLayoutLocationsMap);

        //Maps View
        locationsMapView = ((MapFragment) getFragmentManager().findFragmentById(R.id.locationsMapView)).getMap();
        // When getMap returns null, none of the clustering, map settings, switch, current-location
        // button or chargingView are set up, and chargingView stays null.
        if (locationsMapView != null) {
            //markers clustering
            clusterManager = new ClusterManager<LocationMapItem>(this, locationsMapView);
            locationsClusterRenderer = new LocationsClusterRenderer(this, locationsMapView, clusterManager);
            clusterManager.setRenderer(locationsClusterRenderer);

            locationsMapView.getUiSettings().setZoomControlsEnabled(false);
            // Map type comes from the shared manager, so a choice made elsewhere applies here.
            locationsMapView.setMapType(LPSharedManager.sharedManager().locationsMapType);
            // Off until onResume, which turns it on. onPause turns it off again.
            locationsMapView.setMyLocationEnabled(false);
            locationsMapView.setTrafficEnabled(true);
            locationsMapView.getUiSettings().setZoomGesturesEnabled(true);
            locationsMapView.getUiSettings().setTiltGesturesEnabled(true);
            locationsMapView.getUiSettings().setRotateGesturesEnabled(true);
            locationsMapView.getUiSettings().setMyLocationButtonEnabled(false);
            locationsMapView.getUiSettings().setCompassEnabled(true);
            locationsMapView.getUiSettings().setMapToolbarEnabled(false);

            //Markers Clustering
            MultiCameraChangedListener multi = new MultiCameraChangedListener();
            multi.add(clusterManager);
            multi.add(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    loadLocationsMap();
                }
            });

            // Same fan-out for info-window taps: the cluster manager routes taps on cluster items,
            // and the second listener removes the searched place marker when its window is tapped.
            MultiInfoWindowClickListener multiInfo = new MultiInfoWindowClickListener();
            multiInfo.add(clusterManager);
            multiInfo.add(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {

                    if ((selectedPlaceDetailsMarker != null) && (marker.equals(selectedPlaceDetailsMarker))) {

                        //remove old marker
                        selectedPlaceDetailsMarker.remove();
                        selectedPlaceDetailsMarker = null;
                    }
                }
            });


            locationsMapView.setOnCameraChangeListener(multi);

            locationsMapView.setOnInfoWindowClickListener(multiInfo);
            // Marker taps go to the cluster manager, which dispatches them to onClusterClick or
            // onClusterItemClick below.
            locationsMapView.setOnMarkerClickListener(clusterManager);

            //listeners
            clusterManager.setOnClusterClickListener(this);
            clusterManager.setOnClusterInfoWindowClickListener(this);
            clusterManager.setOnClusterItemClickListener(this);
            clusterManager.setOnClusterItemInfoWindowClickListener(this);

            //Switch
            clusteringSwitch = (Switch) findViewById(R.id.clusteringSwitch);
            // Checked before the listener is attached, so this first setChecked does not trigger a
            // marker rebuild.
            clusteringSwitch.setChecked(true);
            clusteringSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Any toggle, by the user or by code, rebuilds all markers from
                    // arrayLocationsMap.
                    updateLocationsMapMarkers();
                }
            });

            //Current Location Button
            buttonCurrentLocation = (ImageButton) findViewById(R.id.buttonCurrentLocation);
            // Reads the map's own location layer, not the location manager. With no fix yet it
            // shows an alert instead of moving.
            buttonCurrentLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (locationsMapView != null) {
                        if (locationsMapView.getMyLocation() != null) {
                            // Centers at zoom 13.3 and reloads the list around the same point.
                            setCameraPositionLocation(new LatLng(locationsMapView.getMyLocation().getLatitude(), locationsMapView.getMyLocation().getLongitude()), 13.3f, true, 0, 0);
                            LatLng coordinate = new LatLng(locationsMapView.getMyLocation().getLatitude(), locationsMapView.getMyLocation().getLongitude());
                            locationsListCoordinate = coordinate;
                            loadLocationsList(locationsListCoordinate);
                        }
                        else {
                            // Uses the activity registered in the shared manager as the dialog's
                            // context.
                            AlertDialog.Builder alertView = new AlertDialog.Builder(LPSharedManager.sharedManager().locationsActivity);
                            alertView.setTitle(R.string.CurrentLocationMoveErrorAlertViewTitle);
                            alertView.setMessage(R.string.CurrentLocationMoveErrorAlertViewDescription);
                            alertView.setNegativeButton(R.string.CurrentLocationMoveErrorAlertViewCancelButton,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    }
                            );
                            alertView.show();
                        }
                    }
                }
            });

            //Map Click
            locationsMapView.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // A tap on empty map drops the selected location. Marker taps do not reach
                    // this listener.
                    selectedLocation = null;
                }
            });

            //Charging View
            chargingView = new LPChargingView(this);
            if ((chargingView != null) && (chargingView.imageViewBattery != null)) {
                chargingView.imageViewBattery.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Fires on every touch event, not just taps. After the first,
                        // animateChargingLocationsView does nothing because shown is already true.
                        // Returning false leaves the event unconsumed.
                        showChargingLocations(LPSharedManager.sharedManager().sessions, true);
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Rebuilds all markers from arrayLocationsMap and applies the clustering switch. Called after
     * each map load and on every switch change.
     */
    public void updateLocationsMapMarkers() {
        if (locationsMapView != null) {
            //set cluster in case zoom < 7
            if ((!clusteringSwitch.isChecked()) && (locationsMapView.getCameraPosition().zoom <= MIN_CLUSTER_ZOOM)) {
                // setChecked fires the switch listener, which calls this method again. The nested
                // call rebuilds the markers, and this call then rebuilds them once more.
                clusteringSwitch.setChecked(true);
            }

            //Markers Clustering
            clusterManager.clearItems();

            if (arrayLocationsMap != null) {
                for (CFLocation location : arrayLocationsMap) {
                    LocationMapItem item = new LocationMapItem(location);
                    clusterManager.addItem(item);
                }
            }

            // The renderer flag follows the switch, and cluster() then redraws with it.
            locationsClusterRenderer.shouldCluster = (clusteringSwitch.isChecked()) ? true : false;
            clusterManager.cluster();
        }
    }

    /**
     * Shows the location on the map tab with clustering off and marks it selected. A null location
     * does nothing, and showMapDetails decides whether the details panel opens.
     */
    public void moveToLocation(CFLocation location, boolean showMapDetails) {
        if (location != null) {
            selectTabBarNavigationIndex(0);
            clusteringSwitch.setChecked(false);
            selectedLocation = location;
            if (showMapDetails) {
                showLocationTableDetails(location, true);
            }
        }
    }


    //endregion

    //region Locations List

    private void initLocationsList() {
        //subviews
        relativeLayoutLocationsList = (RelativeLayout) findViewById(R.id.relativeLayoutLocationsList);
        // Looks up the list views, then wires pull-to-refresh, the adapter and click handling, and
        // finally starts the first list load.
        locationsListView = (ExpandableListView) findViewById(R.id.locationsListView);

        //Swipe to refresh
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // The four colors cycle in the pull-to-refresh spinner.
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

        // Pull-to-refresh reloads around the current list coordinate. When it is null, the visible
        // map region is used.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadLocationsList(locationsListCoordinate);
            }
        });

        //adapter
        locationsListAdapter = new LPLocationsListViewAdapter(this);
        locationsListView.setAdapter(locationsListAdapter);
        // Group 0 rows open that location's details. Group 1 is the load-more cell: it adds 10
        // rows, or all remaining ones when fewer than 10 are left. Example: 25 results go from 10
        // to 20 rows, then to 25.
        locationsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // An empty list shows only the error cell, so clicks do nothing.
                if (arrayLocationsList.size() > 0) {
                    if (groupPosition == 0) {
                        CFLocation location = arrayLocationsList.get(childPosition);
                        showLocationTableDetails(location, true);
                    } else {
                        //arrow
                        if (locationsListLoadedRows + LOCATIONS_LIST_ROWS_FOR_LOAD <= arrayLocationsList.size()) {
                            locationsListLoadedRows += LOCATIONS_LIST_ROWS_FOR_LOAD;
                            locationsListAdapter.notifyDataSetChanged();
                        }
                        //text
                        else {
                            locationsListLoadedRows = arrayLocationsList.size();
                            locationsListAdapter.notifyDataSetChanged();
                        }

                    }
                }

                return false;
            }
        });

        // Consuming every group click keeps groups from collapsing, and getGroupView expands them
        // anyway.
        locationsListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView listView, View view,
                                        int groupPosition, long id) {
                return true;
            }
        });

        locationsListAdapter.notifyDataSetChanged();

        // Starts with the GPS-based last known fix if there is one, or null, which makes the first
        // load use the visible map region. This overwrites the value initLocationManager stored.
        locationsListCoordinate = getCurrentLocationCoordinate();
        loadLocationsList(locationsListCoordinate);
    }

    /**
     * Multiplies by 180/π: π radians gives 180 degrees. DEGREES_TO_RADIANS below is the inverse,
     * 180 giving π.
     */
    public static double RADIANS_TO_DEGREES(double radians) {
        return radians * (180 / Math.PI);
    }

    public static double DEGREES_TO_RADIANS(double degrees) {
        return degrees / 180.0 * Math.PI;
    }

    /**
     * Requests up to 100 locations. With a coordinate, only a "near" string goes out. Without one,
     * the visible region's far-left and near-right corners become northwest and southeast bounds,
     * and "near" is their midpoint. Success replaces and sorts the list. Failure keeps the
     * previous list but still resets the row count.
     */
    public void loadLocationsList(LatLng coordinate) {
        CFBounds bounds = null;
        String near = null;

        if (coordinate != null) {
            // Longitude comes first: (lat 52.5, lng 13.4) becomes "13.4,52.5,0,100".
            near = coordinate.longitude + "," + coordinate.latitude + "," + 0 + "," + 100;
        } else {
            if (locationsMapView != null) {
                // farLeft is the top-left and nearRight the bottom-right of the visible region,
                // matching northwest and southeast.
                CFCoordinate northwest = new CFCoordinate(locationsMapView.getProjection().getVisibleRegion().farLeft.latitude,locationsMapView.getProjection().getVisibleRegion().farLeft.longitude);
                CFCoordinate southeast = new CFCoordinate(locationsMapView.getProjection().getVisibleRegion().nearRight.latitude,locationsMapView.getProjection().getVisibleRegion().nearRight.longitude);
                bounds = new CFBounds(northwest,southeast);

                near = (locationsMapView.getProjection().getVisibleRegion().farLeft.longitude + locationsMapView.getProjection().getVisibleRegion().nearRight.longitude) / 2 + "," + (locationsMapView.getProjection().getVisibleRegion().farLeft.latitude + locationsMapView.getProjection().getVisibleRegion().nearRight.latitude) / 2 + "," + 0 + "," + 100;
            }
        }
        String accessToken = null;
        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
        if (credential != null) {
            accessToken = credential.accessToken;
        }
        // The bounds and "near" values built above go out here, with no access filter, 100 as the
        // count and the token when logged in.
        LPSharedManager.sharedManager().chargeFunctions.loadLocationsForBounds(bounds, near, CFEquipment.CFAccess.CFAccessNone, null, 100, accessToken, new LanlaVio_2.CFLocationsListener() {
            @Override
            public void successful(final ArrayList<CFLocation> locationsList) {
                // A copy, so later sorting and replacement never touch the list the callback
                // received.
                arrayLocationsList = new ArrayList<>(locationsList);

                // Distances must be filled in and the list sorted before the adapter is notified,
                // or rows would show stale order and distances.
                loadLocationsListDistance();

                // Every new result starts again at the first 10 rows.
                locationsListLoadedRows = LOCATIONS_LIST_ROWS_FOR_LOAD;
                if (locationsListAdapter != null) {
                    locationsListAdapter.notifyDataSetChanged();
                }
                if ((arrayLocationsList != null) && (arrayLocationsList.size() > 0) && (locationsListView != null)) {
                    // Scrolls back to the top so the nearest location is in view after a reload.
                    locationsListView.smoothScrollToPosition(0);
                }

                if (swipeRefreshLayout != null) {
                    // Stops the pull-to-refresh spinner whether the load was started by a pull or
                    // not.
                    swipeRefreshLayout.setRefreshing(false);
                }

                // Checks the new list against the map's locations to decide whether to flash the
                // filter error.
                filterErrorCheck();
            }

            @Override
            public void failure(Throwable error) {
                // arrayLocationsList is left as it was, so the previous results stay on screen
                // with their row count reset.
                locationsListLoadedRows = LOCATIONS_LIST_ROWS_FOR_LOAD;
                if (locationsListAdapter != null) {
                    locationsListAdapter.notifyDataSetChanged();
                }
                if ((arrayLocationsList != null) && (arrayLocationsList.size() > 0)) {
                    locationsListView.setSelectionFromTop(0, 0);
                }

                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }

            }
        });
    }

    /**
     * Stores each location's straight-line distance in meters from locationsListCoordinate, then
     * replaces the list with a copy sorted nearest first. With a null coordinate nothing is
     * measured or sorted, and the server's order stays.
     */
    public void loadLocationsListDistance() {
        if (locationsListCoordinate != null) {
            Location locA = new Location("locationA");
            locA.setLatitude(locationsListCoordinate.latitude);
            locA.setLongitude(locationsListCoordinate.longitude);

            for (CFLocation location : arrayLocationsList) {
                Location locB = new Location("locationB");
                locB.setLatitude(location.coordinate.latitude);
                locB.setLongitude(location.coordinate.longitude);
                // distanceTo gives meters, which the adapter turns into kilometers or miles for
                // display.
                location.distance = locA.distanceTo(locB);
            }

            //sort by distance, nearest first
            ArrayList<CFLocation> sortedArray = new ArrayList<>();
            // Selection sort by distance, nearest first. Each outer pass picks the smallest
            // distance after the one picked last time, an equal distance counting as after it
            // when its index is higher; minDis starts at -1 so the first pass accepts 0 m.
            // Distances 300, 100, 200 come out as 100, 200, 300, and two at 100 m both stay. This
            // costs n² comparisons, which stays small because the list request asks for 100
            // locations.
            double minDis = -1;
            int lastIndex = -1;
            double curDis = Double.MAX_VALUE;
            int minIndex = 0;
            for (int i = 0; i < arrayLocationsList.size(); i++) {
                for (int j = 0; j < arrayLocationsList.size(); j++) {
                    double distance = arrayLocationsList.get(j).distance;
                    if (curDis > distance && (distance > minDis || (distance == minDis && j > lastIndex))) {
                        curDis = distance;
                        minIndex = j;
                    }
                }
                sortedArray.add(arrayLocationsList.get(minIndex));

                minDis = curDis;
                lastIndex = minIndex;
                curDis = Double.MAX_VALUE;
            }
            // Replaces the field with the sorted list, and the adapter reads it from then on.
            arrayLocationsList = sortedArray;
        }
    }

    /**
     * Reads the activity's list fields directly. Every row is inflated anew, with convertView
     * ignored, and groups are kept expanded.
     */
    public class LPLocationsListViewAdapter extends BaseExpandableListAdapter {
        private LPLocationsActivity activity = null;

        public LPLocationsListViewAdapter(LPLocationsActivity activity) {
            // Holds the activity so the adapter can read its arrays and row counter and inflate
            // views from it.
            this.activity = activity;
        }

        @Override
        public int getGroupCount() {
            // Group 0 holds the location rows. A second group for the "load more" cell exists only
            // when there are more than LOCATIONS_LIST_ROWS_FOR_LOAD results, so 25 results give 2
            // groups and 8 give 1. An empty list still reports one group so the error cell has
            // somewhere to appear.
            return (activity.arrayLocationsList.size() > 0) ? (activity.arrayLocationsList.size() > LOCATIONS_LIST_ROWS_FOR_LOAD) ? 2 : 1 : 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // With results: group 0 has the smaller of loaded rows and list size, and group 1 has
            // one load-more cell until all rows are shown, then none. Example: 25 results with 10
            // loaded give 10 and 1, and with 25 loaded give 25 and 0. An empty list reports one
            // child, the error cell.
            return (activity.arrayLocationsList.size() > 0) ? (groupPosition == 0) ? (activity.locationsListLoadedRows > activity.arrayLocationsList.size()) ? activity.arrayLocationsList.size() : activity.locationsListLoadedRows : (activity.locationsListLoadedRows >= activity.arrayLocationsList.size()) ? 0 : 1 : 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // The list hands out no data objects or IDs. Every click handler indexes
            // arrayLocationsList directly.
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
            // Rows are rebuilt from positions on each notify, so no stable IDs are offered.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View cellView;
            // Group 0 gets the refresh header cell and group 1 an empty-looking cell. Both groups
            // are expanded on every draw, so their children always show.
            if (groupPosition == 0) {
                LayoutInflater li = LayoutInflater.from(activity.getApplicationContext());
                cellView = li.inflate(R.layout.refresh_view_cell, null);
                ExpandableListView eLV = (ExpandableListView) parent;
                eLV.expandGroup(groupPosition);
            } else {
                LayoutInflater li = LayoutInflater.from(activity.getApplicationContext());
                cellView = li.inflate(R.layout.group_hidden_cell, null);
                ExpandableListView eLV = (ExpandableListView) parent;
                eLV.expandGroup(groupPosition);
            }

            return cellView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View cellView;

            if (activity.arrayLocationsList.size() > 0) {
                //locations
                if (groupPosition == 0) {
                    LayoutInflater li = LayoutInflater.from(activity.getApplicationContext());
                    cellView = li.inflate(R.layout.location_cell, null);

                    //Object
                    CFLocation location = arrayLocationsList.get(childPosition);

                    //Title
                    TextView textViewTitle = (TextView) cellView.findViewById(R.id.textViewTitle);
                    textViewTitle.setText(location.title);

                    //Address
                    TextView textViewAddress = (TextView) cellView.findViewById(R.id.textViewAddress);
                    textViewAddress.setText(location.address);

                    //Description
                    TextView textViewDescription = (TextView) cellView.findViewById(R.id.textViewDescription);
                    textViewDescription.setText(location.description);

                    //Distance
                    double distance = location.distance;
                    // A false distanceUnit means metric: 1530 m shows "1.5" km and 850 m shows
                    // "850" m. String.format uses the default locale, so the decimal separator
                    // follows the device.
                    if (!LPSharedManager.sharedManager().distanceUnit) { //Kilometers
                        if (distance >= 1000) {
                            TextView textViewDistanceValue = (TextView) cellView.findViewById(R.id.textViewDistanceValue);
                            textViewDistanceValue.setText(String.format("%.1f", distance / 1000));

                            TextView textViewDistanceUnit = (TextView) cellView.findViewById(R.id.textViewDistanceUnit);
                            textViewDistanceUnit.setText(activity.getResources().getString(R.string.DistanceUnitsKm));
                        }
                        else {
                            TextView textViewDistanceValue = (TextView) cellView.findViewById(R.id.textViewDistanceValue);
                            textViewDistanceValue.setText(String.format("%d", (int)distance));

                            TextView textViewDistanceUnit = (TextView) cellView.findViewById(R.id.textViewDistanceUnit);
                            textViewDistanceUnit.setText(activity.getResources().getString(R.string.DistanceUnitsMeter));
                        }
                    }
                    else { //Miles
                        // Meters times 1.0936133 gives yards. From 1000 yards up, yards/1760 gives
                        // miles: 2000 m is about 2187 yd, shown as "1.2" miles, and 500 m shows
                        // "546" yd.
                        distance = distance*1.0936133;
                        if (distance >= 1000) {
                            TextView textViewDistanceValue = (TextView) cellView.findViewById(R.id.textViewDistanceValue);
                            textViewDistanceValue.setText(String.format("%.1f", (distance / 1760)));

                            TextView textViewDistanceUnit = (TextView) cellView.findViewById(R.id.textViewDistanceUnit);
                            textViewDistanceUnit.setText(activity.getResources().getString(R.string.DistanceUnitsMiles));
                        }
                        else {
                            TextView textViewDistanceValue = (TextView) cellView.findViewById(R.id.textViewDistanceValue);
                            textViewDistanceValue.setText(String.format("%d", (int) distance));

                            TextView textViewDistanceUnit = (TextView) cellView.findViewById(R.id.textViewDistanceUnit);
                            textViewDistanceUnit.setText(activity.getResources().getString(R.string.DistanceUnitsYard));
                        }
                    }

                    //Power
                    double maxPower = location.power;
                    TextView textViewPowerValue = (TextView) cellView.findViewById(R.id.textViewPowerValue);
                    // Power is shown with one decimal and a fixed "kW" unit.
                    textViewPowerValue.setText(String.format("%.1f" ,maxPower));

                    TextView textViewPowerUnit = (TextView) cellView.findViewById(R.id.textViewPowerUnit);
                    textViewPowerUnit.setText("kW");

                    //Status
                    ImageView imageViewStatus = (ImageView) cellView.findViewById(R.id.imageViewStatus);
                    // The tesla flag overrides the status icon, and status is read only for other
                    // locations.
                    if (location.tesla) {
                        imageViewStatus.setImageResource(R.mipmap.status_cell_tesla);
                    } else {
                        // Each known status has its own icon. Any other value falls to the unknown
                        // icon.
                        switch (location.status.status) {
                            case CFStatusAvailable:
                                imageViewStatus.setImageResource(R.mipmap.status_cell_available);
                                break;
                            case CFStatusOccupied:
                                imageViewStatus.setImageResource(R.mipmap.status_cell_occupied);
                                break;
                            case CFStatusReserved:
                                imageViewStatus.setImageResource(R.mipmap.status_cell_reserved);
                                break;
                            case CFStatusUnavailable:
                                imageViewStatus.setImageResource(R.mipmap.status_cell_unavailable);
                                break;
                            case CFStatusFaulted:
                                imageViewStatus.setImageResource(R.mipmap.status_cell_faulted);
                                break;
                            default:
                                imageViewStatus.setImageResource(R.mipmap.status_cell_unknown);
                                break;
                        }
                    }
                }
                //load more
                else {
                    LayoutInflater li = LayoutInflater.from(activity.getApplicationContext());
                    cellView = li.inflate(R.layout.load_more_cell, null);
                    //top textview
                    TextView textViewTop = (TextView) cellView.findViewById(R.id.textViewTop);
                    // Load-more cell: a fixed prompt and "loaded / total", for example "10 / 25".
                    textViewTop.setText(R.string.LocationsTableViewLoadMoreText);

                    //bottom textview
                    TextView textViewBottom = (TextView) cellView.findViewById(R.id.textViewBottom);
                    textViewBottom.setText(String.valueOf(locationsListLoadedRows) + " / " + String.valueOf(arrayLocationsList.size()));
                }
            }
            else {
                LayoutInflater li = LayoutInflater.from(activity.getApplicationContext());
                cellView = li.inflate(R.layout.locations_list_error_cell, null);
                // The error cell takes the list's full height, so the empty-state message fills
                // the list area.
                ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        parent.getHeight()
                );
                RelativeLayout relativeLayoutMain = (RelativeLayout) cellView.findViewById(R.id.relativeLayoutMain);
                relativeLayoutMain.setLayoutParams(params);
            }

            return cellView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, so both location rows and the load-more cell reach the
            // child click handler.
            return true;
        }
    }

    /**
     * On the map tab, a brief error dialog appears when the list came back empty while the map
     * still holds locations. At most one dialog exists at a time.
     */
    public void filterErrorCheck() {
        boolean showError = false;
        if (selectedTabBarIndex == 0) {
            if ((arrayLocationsList.size() == 0) && (arrayLocationsMap.size() > 0)) {
                showError = true;
            }
        } else {
            if ((arrayLocationsList.size() == 0) && (arrayLocationsList.size() > 0)) {
                showError = true;
            }
        }

        if ((showError) && (dialogBuilderFilterError == null)) {
            // Built only when none is showing, and the shared instance is taken for this activity.
            dialogBuilderFilterError = NiftyDialogBuilder.getInstance(this);
            dialogBuilderFilterError
                    .withTitle(getResources().getString(R.string.FilterErrorTitle))
                    .withTitleColor("#FFFFFF")
                    .withDividerColor("#55000000")
                    .withMessage(getResources().getString(R.string.FilterErrorDescription))
                    .withMessageColor("#FFFFFFFF")
                    .withDialogColor(Color.argb(255, 230, 80, 80))
                    .withEffect(Effectstype.Fadein)
                    .isCancelableOnTouchOutside(false);
            dialogBuilderFilterError.show();

            //dismiss
            Handler handler = new Handler();
            // Dismisses after 1000 ms and clears the field, which lets a later check show the
            // dialog again.
            handler.postDelayed(new Runnable() {
                public void run() {
                    dialogBuilderFilterError.dismiss();
                    dialogBuilderFilterError = null;
                }
            }, 1000);
        }
    }

    /**
     * Reloads map and list together. The list centers on the map's location layer when it has a
     * fix, otherwise on the visible region. The filter check here sees the arrays as they are now,
     * and the list's success path checks again once new results arrive.
     */
    public void refreshLocations() {
        loadLocationsMap();
        if (locationsMapView.getMyLocation() != null) {
            LatLng coordinate = new LatLng(locationsMapView.getMyLocation().getLatitude(), locationsMapView.getMyLocation().getLongitude());
            loadLocationsList(coordinate);
        } else {
            loadLocationsList(null);
        }

        filterErrorCheck();
    }

    //endregion

    //region Locations Map from Backend

    public void loadLocationsMap() {
        if (locationsMapView != null) {
            // The flag swallows exactly one call, the one caused by the camera move after a pin
            // tap, and is cleared on the way.
            if (locationsMapPinSelect) {
                locationsMapPinSelect = false;
            } else {
                // Offline, nothing is requested and no message shows. The connectivity receiver
                // reports the lost network separately.
                if (LPSharedManager.sharedManager().isNetworkEnabled()) {
                    // Shows the loading message over the map until a result message replaces it.
                    LPDropDownAlertView_2.showInView(relativeLayoutLocationsMap, true, 0, getResources().getString(R.string.LoadingLocationsDropDownMessage), true);

                    CFBounds bounds = new CFBounds();
                    bounds.northwest = new CFCoordinate(locationsMapView.getProjection().getVisibleRegion().farLeft.latitude,locationsMapView.getProjection().getVisibleRegion().farLeft.longitude);
                    bounds.southeast = new CFCoordinate(locationsMapView.getProjection().getVisibleRegion().nearRight.latitude,locationsMapView.getProjection().getVisibleRegion().nearRight.longitude);

                    String accessToken = null;
                    LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                    if (credential != null) {
                        accessToken = credential.accessToken;
                    }
                    // Region-only request: null "near", no access filter and -1 in the count
                    // position, unlike the list's 100.
                    LPSharedManager.sharedManager().chargeFunctions.loadLocationsForBounds(bounds, null, CFEquipment.CFAccess.CFAccessNone, null, -1, accessToken, new LanlaVio_2.CFLocationsListener() {
                        @Override
                        public void successful(final ArrayList<CFLocation> locationsList) {
                            // A copy replaces the old map array, and the markers are rebuilt from
                            // it.
                            arrayLocationsMap = new ArrayList<>(locationsList);
                            updateLocationsMapMarkers();

                            // The message depends on the count: none, exactly one, or many, with
                            // the count formatted in the English locale. For example, 12 uses the
                            // plural string with 12 filled in.
                            if ((arrayLocationsMap == null) || (arrayLocationsMap.size() == 0)) {
                                LPDropDownAlertView_2.showInView(relativeLayoutLocationsMap, true, 1000, getResources().getString(R.string.NoLocationsFoundDropDownMessage), false);
                            }
                            else if (arrayLocationsMap.size() == 1) {
                                LPDropDownAlertView_2.showInView(relativeLayoutLocationsMap, true, 1000, String.format(Locale.ENGLISH, getResources().getString(R.string.ShowingOneLocationDropDownMessage), arrayLocationsMap.size()), false);
                            }
                            else {
                                LPDropDownAlertView_2.showInView(relativeLayoutLocationsMap, true, 1000, String.format(Locale.ENGLISH, getResources().getString(R.string.ShowingMoreLocationsDropDownMessage), arrayLocationsMap.size()), false);
                            }
                        }

                        @Override
                        public void failure(Throwable error) {
                            // On failure the markers are rebuilt from the previous array, so the
                            // old pins stay, and an error message shows.
                            updateLocationsMapMarkers();
                            LPDropDownAlertView_2.showInView(relativeLayoutLocationsMap, true, 1000, getResources().getString(R.string.ErrorLoadingLocationsDropDownMessage), false);
                        }
                    });
                }
            }
        }
    }

    //endregion

    //region Network Connectivity

    private void initNetworkConnectivityListener() {
        // Built only once, because registration and unregistration happen in onResume and onPause.
        if (broadcastReceiver == null) {
            broadcastFilter = new IntentFilter();
            broadcastFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Reacts only to losing the network. Regaining it shows nothing.
                    if (!LPSharedManager.sharedManager().isNetworkEnabled()) {
                        LPSharedManager.sharedManager().showNoInternetConnectionError();
                    }
                }
            };
        }
    }

    //endregion

    //region Location Manager

    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix acts: it centers the map at zoom 13.3 and reloads the list around it.
        // Later fixes just keep the location service running.
        LatLng coordinate = new LatLng(location.getLatitude(), location.getLongitude());
        if (zoomToCurrentLocation) {
            zoomToCurrentLocation = false;
            setCameraPositionLocation(coordinate, 13.3f, true, 0, 0);
            locationsListCoordinate = coordinate;
            loadLocationsList(locationsListCoordinate);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Picks a provider and moves the camera at once to the last known fix, without animation. It
     * also asks for one fresh fix, which lands in onLocationChanged, and starts continuous
     * updates.
     */
    private void initLocationManager() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            Criteria criteria = new Criteria();
            if (criteria != null) {
                // With false as the second argument, a provider is returned even when it is
                // disabled.
                locationProvider = locationManager.getBestProvider(criteria, false);
            }
            if (criteria != null) {
                // With a null looper, the single update is delivered on the calling thread's
                // looper, here the main thread.
                locationManager.requestSingleUpdate(criteria, this, null);
            }
            Location location = locationManager.getLastKnownLocation(locationProvider);
            if (location != null) {
                setCameraPositionLocation(new LatLng(location.getLatitude(), location.getLongitude()), 13.3f, false, 0, 0);
            }
            if (locationProvider != null) {
                // Continuous updates, at least 5000 ms and 5 m apart. onPause removes them and
                // onResume requests them again.
                locationManager.requestLocationUpdates(locationProvider, MIN_TIME_BW_UPDATES,MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
            }
            if ((locationProvider != null) && (locationManager.getLastKnownLocation(locationProvider) != null)) {
                // initLocationsList, which runs after this in onCreate, overwrites this value with
                // getCurrentLocationCoordinate.
                locationsListCoordinate = new LatLng(locationManager.getLastKnownLocation(locationProvider).getLatitude(),locationManager.getLastKnownLocation(locationProvider).getLongitude());
            }
        }
    }

    public boolean isGPSEnabled() {
        if (locationManager == null) {
            // Fetches the service itself when initLocationManager has not run, so the check works
            // at any time.
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    /**
     * The angle parameter becomes the camera tilt. Animated moves take 400 ms, others jump at
     * once, and a null map does nothing.
     */
    public void setCameraPositionLocation(LatLng coordinate, float zoom, boolean animate, float angle, float bearing) {
        if (locationsMapView != null) {
            CameraPosition cameraPosition = new CameraPosition(coordinate, zoom, angle, bearing);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
            if (animate) {
                locationsMapView.animateCamera(cameraUpdate, 400, null);
            } else {
                locationsMapView.moveCamera(cameraUpdate);
            }
        }
    }

    public void setCameraForRouteBounds(LPBounds bounds) {
        // Bounds with any coordinate exactly 0 are taken as not set and ignored.
        if ((locationsMapView != null) && (bounds != null) && (bounds.northeast.latitude != 0) && (bounds.northeast.longitude != 0) && (bounds.southwest.latitude != 0) && (bounds.southwest.longitude != 0)) {
            LatLng northeast = new LatLng(bounds.northeast.latitude, bounds.northeast.longitude);
            LatLng southwest = new LatLng(bounds.southwest.latitude, bounds.southwest.longitude);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(northeast);
            builder.include(southwest);

            // The camera fits both corners with 200 px padding, animated over 400 ms.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 200);
            locationsMapView.animateCamera(cameraUpdate, 400, null);
        }
    }

    /**
     * Returns the last known fix of the chosen provider, but only while the GPS provider is
     * enabled, whichever provider was chosen. Otherwise it returns null, and callers then fall
     * back to the map region or hide the current-location row.
     */
    public LatLng getCurrentLocationCoordinate() {
        if ((locationManager != null) && (locationProvider != null)) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (locationManager.getLastKnownLocation(locationProvider) != null) {
                    return new LatLng(locationManager.getLastKnownLocation(locationProvider).getLatitude(), locationManager.getLastKnownLocation(locationProvider).getLongitude());
                }
            }
        }
        return null;
    }

    //region Marker Actions

    @Override
    public boolean onClusterClick(Cluster<LocationMapItem> cluster) {
        // Zooms 1.5 steps toward the tapped cluster, clamped to the map's limits: 20.5 with a
        // maximum of 21 gives 21.
        float newZoom = locationsMapView.getCameraPosition().zoom + 1.5f;
        if (newZoom < locationsMapView.getMinZoomLevel()) {
            newZoom = locationsMapView.getMinZoomLevel();
        }
        if (newZoom > locationsMapView.getMaxZoomLevel()) {
            newZoom = locationsMapView.getMaxZoomLevel();
        }
        setCameraPositionLocation(cluster.getPosition(), newZoom, true, 0, 0);
        // True consumes the tap, so the map does not apply its default marker handling to the
        // cluster.
        return true;
    }

    @Override
    public boolean onClusterItemClick(LocationMapItem locationItem) {
        // Marks the coming camera move as caused by a pin tap, so loadLocationsMap skips that
        // reload.
        locationsMapPinSelect = true;
        if (locationItem.getLocationObject() != null) {
            selectedLocation = locationItem.getLocationObject();
        }
        // False lets the default marker handling run: the map centers on the pin and opens its
        // info window.
        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<LocationMapItem> cluster) {
    }

    @Override
    public void onClusterItemInfoWindowClick(LocationMapItem locationItem) {
        // Tapping an item's info window opens its details panel. Items without a location object
        // are ignored.
        if (locationItem.getLocationObject() != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            showLocationTableDetails(locationItem.getLocationObject(), true);
        }
    }


    //endregion

    //endregion

    //region Location Detail Details

    private void initLocationDetailsView() {
        // Creates the details panel and turns its handle into a drag control. Touch down starts a
        // gesture, move makes the panel follow the finger, and release snaps it open or closed.
        locationTableDetailsView = new LPLocationTableDetailsView(this);
        locationTableDetailsView.gestureLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int touchY = (int) motionEvent.getRawY();

                boolean eventConsumed = true;
                final int action = motionEvent.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Each new touch starts as a tap until a move sets the flag. Both panels
                        // share this flag.
                        movingFlag = false;
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL: {
                        // A release with no movement counts as a tap on the handle and closes the
                        // panel.
                        if (!movingFlag) {
                            hideLocationTableDetailsAnimated(true);
                        } else {
                            // Lowest allowed position, where only the handle stays visible.
                            // Released there, the panel closes. After an upward last move it
                            // reopens fully, and otherwise it closes.
                            int max_Y = 0 + relativeLayoutElements.getHeight() - locationTableDetailsView.getGestureLayoutHeight();
                            if (locationTableDetailsView.mainLayout.getY() == max_Y) {
                                hideLocationTableDetailsAnimated(true);
                            } else if (movingPositionLocationDetails == MovingPosition.MovingPositionUp) {
                                // Cleared so that animateLocationTableDetailsView, which only acts
                                // when not shown, runs the slide back to y 0.
                                locationTableDetailsView.shown = false;
                                showLocationTableDetails(null, true);
                            } else {
                                hideLocationTableDetailsAnimated(true);
                            }
                        }
                        // Release and cancel are left unconsumed, while down and move are
                        // consumed.
                        eventConsumed = false;
                        break;
                    }

                    case MotionEvent.ACTION_MOVE:
                        int min_Y = 0;
                        int max_Y = 0 + relativeLayoutElements.getHeight() - locationTableDetailsView.getGestureLayoutHeight();
                        // Raw screen y minus the panel's offset from the root layout's top and the
                        // handle height, clamped to the allowed range. Example: root 1800, panel
                        // 1600, handle 100, so the offset is 300, and a touch at 800 puts the
                        // panel at 500.
                        int newY = touchY - (mainLayout.getHeight() - locationTableDetailsView.mainLayout.getHeight() + locationTableDetailsView.getGestureLayoutHeight());
                        newY += (min_Y);
                        if (newY < min_Y) {
                            newY = min_Y;
                        } else if (newY > max_Y) {
                            newY = max_Y;
                        }
                        //animation direction
                        if (newY > locationTableDetailsView.mainLayout.getY()) {
                            movingPositionLocationDetails = MovingPosition.MovingPositionDown;
                        } else {
                            movingPositionLocationDetails = MovingPosition.MovingPositionUp;
                        }
                        //animation status
                        if ((!movingFlag) && (newY != 0)) {
                            movingFlag = true;
                        }

                        locationTableDetailsView.mainLayout.setY(newY);
                        break;

                    default:
                        eventConsumed = false;
                        break;
                }

                return eventConsumed;
            }
        });
    }

    /**
     * With a location, the panel's content is replaced and refreshed before it opens. With null it
     * reopens on whatever it last showed.
     */
    public void showLocationTableDetails(CFLocation location, boolean animated) {
        if (location != null) {
            locationTableDetailsView.location = location;
            locationTableDetailsView.refreshLocation(true);
            animateLocationTableDetailsView(animated);
        } else {
            animateLocationTableDetailsView(animated);
        }
    }

    public void animateLocationTableDetailsView(boolean animated) {
        // Acts only when hidden. It resizes the panel to the elements area, collapses the
        // start-charging subview, then slides the panel to y 0 over 300 ms or places it there
        // directly.
        if (!locationTableDetailsView.shown) {
            //update size
            locationTableDetailsView.mainLayout.getLayoutParams().width = relativeLayoutElements.getWidth();
            locationTableDetailsView.mainLayout.getLayoutParams().height = relativeLayoutElements.getHeight();

            //hide charging view
            if (locationTableDetailsView.startChargingView != null) {
                locationTableDetailsView.startChargingView.hideStartChargingAnimated(false);
            }

            //animate
            if (animated) {
                ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(locationTableDetailsView.mainLayout, "y", 0);
                ObjectAnimator[] objectAnimators = new ObjectAnimator[]{slideAnimator};
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(objectAnimators);
                animatorSet.setDuration(300);
                animatorSet.start();
            } else {
                locationTableDetailsView.mainLayout.setY(0);
            }
            // Marked shown immediately, before the 300 ms animation ends, so back presses during
            // the slide already close it.
            locationTableDetailsView.shown = true;
        }
    }

    /**
     * Always collapses the start-charging subview, even when the panel is already hidden. The
     * slide down to one full height off screen happens only when it is shown.
     */
    public void hideLocationTableDetailsAnimated(boolean animated) {
        if (locationTableDetailsView != null) {
            //hide start charging view
            if (locationTableDetailsView.startChargingView != null) {
                locationTableDetailsView.startChargingView.hideStartChargingAnimated(false);
            }

            //animate
            if (locationTableDetailsView.shown) {
                if (animated) {
                    ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(locationTableDetailsView.mainLayout, "y", relativeLayoutElements.getHeight());
                    ObjectAnimator[] objectAnimators = new ObjectAnimator[]{slideAnimator};
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(objectAnimators);
                    animatorSet.setDuration(300);
                    animatorSet.start();
                } else {
                    locationTableDetailsView.mainLayout.setY(relativeLayoutElements.getHeight());
                }
                locationTableDetailsView.shown = false;
            }
        }
    }

    //endregion

    //region Charging Locations

    private void initChargingLocationsView() {
        // Creates the charging-sessions panel with the same drag handling as the details panel,
        // reopening with the shared manager's sessions.
        chargingLocationsView = new LPChargingLocationsView(this);
        chargingLocationsView.gestureLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                int touchY = (int) motionEvent.getRawY();

                boolean eventConsumed = true;
                final int action = motionEvent.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        movingFlag = false;
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (!movingFlag) {
                            // A tap on the handle closes the panel.
                            hideChargingLocationsAnimated(true);
                        } else {
                            int max_Y = relativeLayoutElements.getHeight() - chargingLocationsView.getGestureLayoutHeight();
                            if (chargingLocationsView.mainLayout.getY() == max_Y) {
                                hideChargingLocationsAnimated(true);
                            } else if (movingPositionChargingLocations == MovingPosition.MovingPositionUp) {
                                // Cleared so animateChargingLocationsView does its work,
                                // recounting active sessions to size the reopened panel.
                                chargingLocationsView.shown = false;
                                showChargingLocations(LPSharedManager.sharedManager().sessions, true);
                            } else {
                                hideChargingLocationsAnimated(true);
                            }
                        }
                        eventConsumed = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int min_Y = 0;
                        int max_Y = relativeLayoutElements.getHeight() - chargingLocationsView.getGestureLayoutHeight();
                        // Same offset formula as the details panel, using this panel's heights.
                        int newY = touchY - (mainLayout.getHeight() - chargingLocationsView.mainLayout.getHeight() + chargingLocationsView.getGestureLayoutHeight());
                        newY += (min_Y);
                        if (newY < min_Y) {
                            newY = min_Y;
                        } else if (newY > max_Y) {
                            newY = max_Y;
                        }

                        //animation direction
                        if (newY > chargingLocationsView.mainLayout.getY()) {
                            movingPositionChargingLocations = MovingPosition.MovingPositionDown;
                        } else {
                            movingPositionChargingLocations = MovingPosition.MovingPositionUp;
                        }
                        //animation status
                        if ((!movingFlag) && (newY != 0)) {
                            movingFlag = true;
                        }

                        chargingLocationsView.mainLayout.setY(newY);
                        break;
                    default:
                        eventConsumed = false;
                        break;
                }

                return eventConsumed;
            }
        });
    }

    /**
     * Counts sessions whose status is exactly "ACTIVE". The panel reloads only when there are
     * some, and the count is passed on to set how far it rises. A null or inactive list opens it
     * with count 0, at full height.
     */
    public void showChargingLocations(ArrayList<CFSession> chargingLocations, boolean animated) {
        int cnt = 0;
        if (chargingLocations != null) {
            for (CFSession session : chargingLocations) {
                if (session.status.equals("ACTIVE")) {
                    cnt += 1;
                }
            }
        }
        if ((chargingLocations != null) && (cnt > 0)) {
            chargingLocationsView.reloadData();
            animateChargingLocationsView(animated, cnt);
        } else {
            animateChargingLocationsView(animated, 0);
        }
    }

    /**
     * Acts only when hidden: sizes the panel to the elements area and slides it up. Without
     * animation it goes straight to y 0, whatever the count.
     */
    public void animateChargingLocationsView(boolean animated, int cnt) {
        if (!chargingLocationsView.shown) {
            //update size
            chargingLocationsView.mainLayout.getLayoutParams().width = relativeLayoutElements.getWidth();
            chargingLocationsView.mainLayout.getLayoutParams().height = relativeLayoutElements.getHeight();

            //animate
            if (animated) {
                int yOffset = 0;
                // Example: 2 sessions give 2*104 + 60 + 10 = 278 passed to convertDpToPixel, and
                // the panel top sits that many converted pixels above its bottom. With 0 sessions
                // the panel rises to y 0.
                if (cnt > 0) {
                    //show only as much as the active sessions need
                    yOffset = chargingLocationsView.mainLayout.getHeight() - Math.round(LPSharedManager.convertDpToPixel(cnt * 104 + 60 + 10, this));
                }
                ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(chargingLocationsView.mainLayout, "y", yOffset);
                ObjectAnimator[] objectAnimators = new ObjectAnimator[]{slideAnimator};
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(objectAnimators);
                animatorSet.setDuration(300);
                animatorSet.start();
            } else {
                chargingLocationsView.mainLayout.setY(0);
            }
            // Marked shown immediately, so the battery icon's repeated touch events do not restart
            // the slide.
            chargingLocationsView.shown = true;
        }
    }

    /**
     * Acts only when shown, sliding the panel down by the elements area's height, or moving it
     * there directly, and marking it hidden.
     */
    public void hideChargingLocationsAnimated(boolean animated) {
        if ((chargingLocationsView != null) && (chargingLocationsView.shown)) {
            if (animated) {
                ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(chargingLocationsView.mainLayout, "y", relativeLayoutElements.getHeight());
                ObjectAnimator[] objectAnimators = new ObjectAnimator[]{slideAnimator};
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(objectAnimators);
                animatorSet.setDuration(300);
                animatorSet.start();
            } else {
                chargingLocationsView.mainLayout.setY(relativeLayoutElements.getHeight());
            }
            chargingLocationsView.shown = false;
        }
    }

    //endregion

    //region Moving Position

    public enum MovingPosition {
        /**
         * Drag directions. This class only ever sets Up and Down.
         */
        MovingPositionUp,
        MovingPositionDown,
        MovingPositionRight,
        MovingPositionLeft,
    }

    //endregion

    private void initReportStatuses() {
        // Starts the report-status setup once per creation. Both callbacks are empty, so its
        // result does not affect this screen.
        LPSharedManager.sharedManager().chargeFunctions.initReportStatuses(new LanlaVio_2.CFReportStatusesListener() {
            @Override
            public void successful() {
            }

            @Override
            public void failure(Throwable error) {
            }
        });
    }
}
