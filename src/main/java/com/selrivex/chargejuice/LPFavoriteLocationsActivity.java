/*
 * Shows the user's favorite charging locations as an expandable list, where the user can refresh,
 * open on the map, delete, and start or stop charging at each location's sockets. The rows read
 * the shared manager's favoriteLocations and sessions lists directly, and the activity refetches
 * both from the charge service on resume and on swipe-to-refresh. The list view's own expansion is
 * not used: every group is forced open, and the adapter's two flag arrays decide how many child
 * rows each group reports, so a tap flips a flag and calls notifyDataSetChanged. Paid sockets
 * slide in a start-charging panel, while free sockets and running sessions go straight to the
 * service, and each result appears in a dialog that closes itself after 1500 ms.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFEquipment;
import LanlaVio.CFFilterSockets;
import LanlaVio.CFLocation;
import LanlaVio.CFPriceList;
import LanlaVio.CFSession;
import LanlaVio.CFSocket;
import LanlaVio.CFStatus;
import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import java.util.ArrayList;
import java.util.Locale;

public class LPFavoriteLocationsActivity extends Activity {

    /**
     * Same object as this; kept so anonymous listeners can reach the activity, and the result
     * dialogs use it as their context.
     */
    private LPFavoriteLocationsActivity activity;
    public ExpandableListView expandableListView;
    /**
     * Replaced on every reloadListView, so any expansion flags held in it are reset whenever the
     * favorites are rebuilt.
     */
    public LPFavoriteLocationsListViewAdapter listViewAdapter;
    /**
     * Panel that collects charging options for a paid socket; it sits over this screen and is
     * moved in by animateStartChargingView.
     */
    public LPStartChargingView startChargingView;
    /**
     * Assigned in initExpandableListView; the favorites callbacks call setRefreshing(false) on it,
     * so it must be set before refreshFavorites can complete.
     */
    public SwipeRefreshLayout swipeRefreshLayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.lpfavorite_locations_activity);

        // Setting ActionBar
        initActionBar();

        this.initExpandableListView();

        // Created after the list, so onResume, which runs after onCreate, finds both
        // startChargingView and swipeRefreshLayout assigned.
        startChargingView = new LPStartChargingView(this);
        RelativeLayout mainView = (RelativeLayout) findViewById(R.id.includeStartCharging);
        // The panel wraps the included layout; later code changes its size and y position rather
        // than adding a new view.
        startChargingView.mainLayout = mainView;
    }


    /**
     * Asks the shared manager to load favorites before any adapter is built, because the adapter
     * counts its groups straight from favoriteLocations.
     */
    public void initExpandableListView() {
        LPSharedManager.sharedManager().loadFavoriteLocations();
        this.expandableListView = (ExpandableListView) this.findViewById(R.id.expandableListView);
        // This adapter is replaced at the end of the method by reloadListView, which is what
        // creates expandedList; until then that array is null.
        this.listViewAdapter = new LPFavoriteLocationsListViewAdapter(this);
        this.expandableListView.setAdapter(this.listViewAdapter);

        this.expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, int childPosition, long id) {
                // Read once per tap; a missing credential sends a null token rather than failing
                // here.
                final LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                switch (childPosition){
                    // Child 0 is the location row: it refetches the location by ID and toggles the
                    // group only after the fetch succeeds, so a failed fetch leaves the list
                    // unchanged.
                    case 0:
                        // Refresh location
                        LPSharedManager.sharedManager().chargeFunctions.getLocationWithLocationID(LPSharedManager.sharedManager().favoriteLocations.get(groupPosition).ID, credential != null ? credential.accessToken : null, new LanlaVio_2.CFLocationListener() {
                            @Override
                            public void successful(final CFLocation location) {
                                // The fresh copy replaces the cached entry at the same index, so
                                // later row building shows its current status, equipment and
                                // sockets.
                                LPSharedManager.sharedManager().favoriteLocations.set(groupPosition, location);

                                // Read before clearing: all groups are collapsed, then only this
                                // one gets the opposite of its old state, so at most one location
                                // is open. Example: group 2 open, tap group 0 gives only group 0
                                // open; tap group 0 again gives none open.
                                boolean expanded = LPFavoriteLocationsActivity.this.listViewAdapter.expandedList[groupPosition];
                                for (int i=0; i<LPFavoriteLocationsActivity.this.listViewAdapter.expandedList.length; i++) {
                                    LPFavoriteLocationsActivity.this.listViewAdapter.expandedList[i] = false;
                                }
                                LPFavoriteLocationsActivity.this.listViewAdapter.expandedList[groupPosition] = !expanded;

                                // expandedListEquipment is one array shared by all groups and
                                // sized for the open location's equipment, which is why only one
                                // group may be open at a time.
                                if (LPFavoriteLocationsActivity.this.listViewAdapter.expandedList[groupPosition]) {
                                    if (location.equipment != null) {
                                        // The first equipment starts open and the rest closed, so
                                        // opening a location shows the sockets of its first
                                        // equipment straight away.
                                        LPFavoriteLocationsActivity.this.listViewAdapter.expandedListEquipment = new boolean[location.equipment.size()];
                                        for (int i=0; i<location.equipment.size(); i++) {
                                            if (i == 0) {
                                                LPFavoriteLocationsActivity.this.listViewAdapter.expandedListEquipment[i] = true;
                                            } else {
                                                LPFavoriteLocationsActivity.this.listViewAdapter.expandedListEquipment[i] = false;
                                            }
                                        }
                                    }
                                } else {
                                    // Cleared when the group closes; getChildrenCount then reports
                                    // 1 for every group and never reads it.
                                    LPFavoriteLocationsActivity.this.listViewAdapter.expandedListEquipment = null;
                                }
                                // Makes the list call getChildrenCount and getChildView again with
                                // the new flags.
                                LPFavoriteLocationsActivity.this.listViewAdapter.notifyDataSetChanged();
                            }

                            // A failed refresh changes nothing: the row keeps its old data and no
                            // message is shown.
                            @Override
                            public void failure(Throwable error) {
                            }
                        });

                        break;

                    // Child 1 is the buttons row; a tap on it or on a socket row runs the loop
                    // without a match and does nothing here, because the buttons handle their own
                    // touches.
                    default:
                        // A tap on an equipment row opens or closes its sockets
                        CFLocation location = LPSharedManager.sharedManager().favoriteLocations.get(groupPosition);
                        // Rows 0 and 1 are the location and buttons rows, so the first equipment
                        // row is at index 2.
                        int placeEquipment = 2;
                        for (int i=0; location.equipment != null && i<location.equipment.size(); i++) {
                            if (childPosition == placeEquipment) {
                                LPFavoriteLocationsActivity.this.listViewAdapter.expandedListEquipment[i] = !LPFavoriteLocationsActivity.this.listViewAdapter.expandedListEquipment[i];
                                LPFavoriteLocationsActivity.this.listViewAdapter.notifyDataSetChanged();
                                break;
                            }
                            // Advances past this equipment row and, if it is open, its socket
                            // rows. Example: equipment 0 open with 3 sockets is row 2 and its
                            // sockets rows 3 to 5, so equipment 1 is row 6, and tapping row 6
                            // flips equipment 1.
                            placeEquipment += 1 + (LPFavoriteLocationsActivity.this.listViewAdapter.expandedListEquipment[i] ? location.equipment.get(i).sockets.size() : 0);
                        }
                        break;
                }

                // Returning false leaves the click unconsumed; all state changes have already been
                // made above.
                return false;
            }
        });

        this.swipeRefreshLayout =  (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // The pull-to-refresh spinner cycles through these four system colors while a refresh
        // runs.
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        // Pulling down refetches both favorites and sessions; only the favorites callback stops
        // the spinner, so the sessions call has no effect on it.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LPFavoriteLocationsActivity.this.refreshFavorites();
                LPFavoriteLocationsActivity.this.refreshSessions();
            }
        });

        // Builds a fresh adapter with all groups collapsed, replacing the one created above.
        this.reloadListView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces shown to true before the unanimated hide call, whatever state the panel was left
        // in when the screen was last left.
        this.startChargingView.shown = true;
        this.startChargingView.hideStartChargingAnimated(false);
        // Each return to the screen refetches favorites and sessions; the favorites result also
        // resets every expansion flag through reloadListView.
        this.refreshFavorites();
        this.refreshSessions();
    }

    /**
     * Replaces the standard action bar with a custom layout holding a title and two image buttons;
     * the left one is hidden and the right one closes the screen.
     */
    private void initActionBar() {
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);

        getActionBar().setCustomView(R.layout.action_bar_text);

        TextView textViewTitle = (TextView) getActionBar().getCustomView().findViewById(R.id.textView);
        textViewTitle.setText(R.string.FavoriteLocationsViewControllerTitle);

        ImageButton imageButtonLeft = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonLeft);
        imageButtonLeft.setVisibility(View.INVISIBLE);

        ImageButton imageButtonRight = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonRight);
        imageButtonRight.setImageResource(R.drawable.close_button);
        imageButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes with no enter animation and a slide-down exit; the same pair is used
                // wherever this screen closes.
                finish();
                overridePendingTransition(R.anim.none, R.anim.slide_outanddown);
            }
        });
    }

    // Methods
    public void reloadListView() {

        // A new adapter is built instead of resetting the old one, which also leaves
        // expandedListEquipment null.
        this.listViewAdapter = new LPFavoriteLocationsListViewAdapter(this);
        this.expandableListView.setAdapter(listViewAdapter);

        // The group count comes from the current size of favoriteLocations, so this must run after
        // that list is updated.
        int groupCount = this.listViewAdapter.getGroupCount();

        // One flag per favorite, all false: each location shows only its location row until it is
        // tapped.
        listViewAdapter.expandedList = new boolean[groupCount];
        for (int i=0; i<groupCount; i++) {
            listViewAdapter.expandedList[i] = false;
        }

        this.listViewAdapter.notifyDataSetChanged();
    }

    /**
     * Called after a delete; once the last favorite is gone the screen has nothing to show, so it
     * closes itself with the usual slide-down.
     */
    public void checkAndClose() {
        if (LPSharedManager.sharedManager().favoriteLocations.size() == 0) {
            // Close Activity
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_outanddown);
        }
    }

    /**
     * Used for sockets that are not free: instead of creating a session here, it passes the
     * equipment and socket IDs to the start-charging panel, which reloads its data and slides in
     * over the list.
     */
    private void startCharging(CFEquipment equipment, CFSocket socket, ProgressDialog progressDialog) {
        progressDialog.dismiss();
        this.startChargingView.equipmentId = equipment.ID;
        this.startChargingView.socketId = socket.ID;
        this.startChargingView.reloadData();

        this.animateStartChargingView(true);
    }

    /**
     * Moves the panel to y 0 only while it is marked hidden, so repeated calls do nothing once it
     * is shown; animated true runs a 300 ms animation, false places it at once.
     */
    public void animateStartChargingView(boolean animated) {
        if (!this.startChargingView.shown) {
            RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.favoriteLocatzionsViewLayout);

            // The panel takes the main layout's current pixel size so it covers the whole screen;
            // the sizes are read when the method is called, so layout must already have run.
            this.startChargingView.mainLayout.getLayoutParams().width = mainLayout.getWidth();
            this.startChargingView.mainLayout.getLayoutParams().height = mainLayout.getHeight();

            if (animated) {
                // Only the y property is animated, from wherever the panel sits now to 0, the top
                // of its parent.
                ObjectAnimator animatorYStartView = ObjectAnimator.ofFloat(this.startChargingView.mainLayout, "y", 0);
                ObjectAnimator[] animatorArray = new ObjectAnimator[]{animatorYStartView};
                AnimatorSet animatorSetON = new AnimatorSet();
                animatorSetON.playTogether(animatorArray);
                animatorSetON.setDuration(300);
                animatorSetON.start();
            } else {
                this.startChargingView.mainLayout.setY(0);
            }

            this.startChargingView.shown = true;
        }
    }

    /**
     * Creates a charging session directly for a free socket, with null as the first argument of
     * createSession. A stored credential must exist, because its accessToken is read without a
     * null check; the only caller is the charge button, and it reaches here only for a logged-in
     * user.
     */
    private void startFreeCharging(CFEquipment equipment, CFSocket socket, ProgressDialog progressDialog) {
        final LPFavoriteLocationsActivity selfActivity = this.activity;
        final ProgressDialog finalProgressDialog = progressDialog;
        LPSharedManager.sharedManager().chargeFunctions.createSession(null, equipment.ID, socket.ID, LPSharedManager.sharedManager().getStoredCredential().accessToken, new LanlaVio_2.CFSessionCreateListener() {
            @Override
            public void successful(final CFSession sessionNew) {
                // Sessions are refetched so the charge button can switch to its stop state, and
                // the main locations screen is told that sessions changed.
                selfActivity.refreshSessions();
                if (LPSharedManager.sharedManager().locationsActivity != null) {
                    LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                }
                // Redraws the rows now; they are redrawn again when the refetched sessions arrive
                // and refreshSessions notifies the adapter.
                selfActivity.listViewAdapter.notifyDataSetChanged();
                // The progress dialog opened by the tap is closed before the result dialog opens.
                finalProgressDialog.dismiss();

                // Green result dialog that an outside tap cannot close; a Handler dismisses it
                // after 1500 ms.
                final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                dialogBuilder
                        .withTitle(selfActivity.getResources().getString(R.string.LocationDetailsChargingSuccessfulTitle))
                        .withTitleColor("#FFFFFF")
                        .withDividerColor("#55000000")
                        .withMessageColor("#FFFFFFFF")
                        .withDialogColor(Color.argb(255, 162, 185, 58))
                        .withEffect(Effectstype.Fadein)
                        .isCancelableOnTouchOutside(false);
                dialogBuilder.withMessage(selfActivity.getResources().getString(R.string.LocationDetailsChargingSuccessfulDescription));
                dialogBuilder.show();
                // new Handler() uses the looper of the calling thread, so this callback must run
                // on a thread that has one, such as the main thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialogBuilder.dismiss();
                    }
                }, 1500);
            }

            @Override
            public void failure(String error) {
                finalProgressDialog.dismiss();
                String errorDescription = null;
                // A null or empty error message falls back to the generic unknown-error text, so
                // the dialog never shows a blank message.
                if (error != null && error.length() > 0) {
                    errorDescription = error;
                } else {
                    errorDescription = selfActivity.getResources().getString(R.string.LocationDetailsChargingUnknownErrorDescription);
                }
                final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                // Same dialog as on success but red, with the error text set inside the builder
                // chain.
                dialogBuilder
                        .withTitle(selfActivity.getResources().getString(R.string.LocationDetailsChargingErrorTitle))
                        .withTitleColor("#FFFFFF")
                        .withDividerColor("#55000000")
                        .withMessage(errorDescription)
                        .withMessageColor("#FFFFFFFF")
                        .withDialogColor(Color.argb(255, 230, 80, 80))
                        .withEffect(Effectstype.Fadein)
                        .isCancelableOnTouchOutside(false);

                dialogBuilder.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialogBuilder.dismiss();
                    }
                }, 1500);
            }
        });
    }

    /**
     * Ends the session with the given ID, following the same flow as startFreeCharging: the stored
     * credential must exist, success refetches sessions and shows a green dialog, and failure
     * shows the service's text or a generic message in red. The locations screen is not notified
     * directly here, but refreshSessions notifies it when its fetch succeeds.
     */
    private void stopCharging(String sessionID, ProgressDialog progressDialog) {
        final LPFavoriteLocationsActivity selfActivity = this.activity;
        final ProgressDialog finalProgressDialog = progressDialog;

        LPSharedManager.sharedManager().chargeFunctions.stopSession(sessionID, LPSharedManager.sharedManager().getStoredCredential().accessToken, new LanlaVio_2.CFSessionCreateListener() {
            @Override
            public void successful(final CFSession sessionNew) {

                selfActivity.refreshSessions();
                selfActivity.listViewAdapter.notifyDataSetChanged();
                finalProgressDialog.dismiss();

                final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                dialogBuilder
                        .withTitle(selfActivity.getResources().getString(R.string.LocationDetailsChargingSuccessfulTitle))
                        .withTitleColor("#FFFFFF")
                        .withDividerColor("#55000000")
                        .withMessageColor("#FFFFFFFF")
                        .withDialogColor(Color.argb(255, 162, 185, 58))
                        .withEffect(Effectstype.Fadein)
                        .isCancelableOnTouchOutside(false);
                // Only the message differs from the start path: it uses the stopped-successfully
                // text.
                dialogBuilder.withMessage(selfActivity.getResources().getString(R.string.LocationDetailsChargingStopedSuccessfulDescription));
                dialogBuilder.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialogBuilder.dismiss();
                    }
                }, 1500);
            }

            @Override
            public void failure(String error) {
                // Same fallback as when starting: null or empty error text becomes the generic
                // message.
                finalProgressDialog.dismiss();
                String errorDescription = null;
                if (error != null && error.length() > 0) {
                    errorDescription = error;
                } else {
                    errorDescription = selfActivity.getResources().getString(R.string.LocationDetailsChargingUnknownErrorDescription);
                }
                final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                dialogBuilder
                        .withTitle(selfActivity.getResources().getString(R.string.LocationDetailsChargingErrorTitle))
                        .withTitleColor("#FFFFFF")
                        .withDividerColor("#55000000")
                        .withMessage(errorDescription)
                        .withMessageColor("#FFFFFFFF")
                        .withDialogColor(Color.argb(255, 230, 80, 80))
                        .withEffect(Effectstype.Fadein)
                        .isCancelableOnTouchOutside(false);

                dialogBuilder.show();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialogBuilder.dismiss();
                    }
                }, 1500);
            }
        });
    }

    private void refreshFavorites() {
        System.out.println("refreshFavorites");
        // Fetches favorites from the charge service, using a null token when no credential is
        // stored.
        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
        String accessToken = null;
        if (credential != null) {
            accessToken = credential.accessToken;
        }

        LPSharedManager.sharedManager().chargeFunctions.getFavoriteLocations(accessToken, new LanlaVio_2.CFLocationsListener() {
            @Override
            public void successful(ArrayList<CFLocation> locations) {
                // The shared list object is cleared and refilled in place rather than replaced, so
                // any other holder of the same list sees the new contents.
                LPSharedManager.sharedManager().favoriteLocations.clear();
                for (CFLocation location : locations) {
                    LPSharedManager.sharedManager().favoriteLocations.add(location);
                }
                // Saving comes before the list rebuild; an empty result from the service is saved
                // too, and the screen then stays open with no rows, since checkAndClose is not
                // called here.
                LPSharedManager.sharedManager().saveFavoriteLocations();
                LPFavoriteLocationsActivity.this.swipeRefreshLayout.setRefreshing(false);
                // Rebuilding collapses every location, so a refresh closes whatever the user had
                // open.
                LPFavoriteLocationsActivity.this.reloadListView();
            }

            @Override
            public void failure(Throwable error) {
                // On failure only the spinner stops; the favorites already on screen stay.
                LPFavoriteLocationsActivity.this.swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Refetches the user's sessions through the shared manager; a failure is ignored and the rows
     * stay as they were.
     */
    public void refreshSessions() {
        LPSharedManager.sharedManager().refreshSessions(new LPSharedManager.RefreshSessionsListener() {
            @Override
            public void successful(ArrayList<CFSession> sessionsList) {
                // The locations screen reloads the shared sessions, which the charge buttons read
                // when their rows are built.
                if (LPSharedManager.sharedManager().locationsActivity != null) {
                    LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                }
                // Redrawing makes each visible socket row ask for its price again and choose ON or
                // OFF from the refreshed sessions.
                LPFavoriteLocationsActivity.this.listViewAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(Throwable error) {

            }
        });
    }

    /**
     * Builds every row without view recycling: each call inflates a new view and ignores
     * convertView. Groups are favorites, by index into favoriteLocations, and an open group's
     * children are a location row, a buttons row, then equipment rows, each followed by its
     * sockets when that equipment is open.
     */
    public class LPFavoriteLocationsListViewAdapter extends BaseExpandableListAdapter {

        public LPFavoriteLocationsActivity activity;
        /**
         * One flag per favorite, created by reloadListView; the tap handler leaves at most one of
         * them true.
         */
        boolean[] expandedList;
        /**
         * Open or closed state for each equipment of the single open location, by equipment index;
         * null while no location is open.
         */
        boolean[] expandedListEquipment;

        public LPFavoriteLocationsListViewAdapter(LPFavoriteLocationsActivity activity){
            super();
            this.activity = activity;
        }

        @Override
        public int getGroupCount() {
            // A null list counts as no groups, so the list can be drawn before any favorites
            // exist.
            return LPSharedManager.sharedManager().favoriteLocations != null ? LPSharedManager.sharedManager().favoriteLocations.size() : 0;
        }

        /**
         * A closed group has 1 row, and an open group without equipment has 2. Otherwise the count
         * is 2, plus one row per equipment, plus the sockets of each open equipment; example: 2
         * equipment with the first open and holding 3 sockets gives 2 + 2 + 3 = 7.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            // expandedList must already have been created by reloadListView, and for an open group
            // expandedListEquipment must have one entry per equipment of that location.
            boolean expanded = this.expandedList[groupPosition];
            int counter = 0;
            if (expanded) {
                CFLocation location = LPSharedManager.sharedManager().favoriteLocations.get(groupPosition);
                if (location.equipment != null) {
                    for (int i = 0; i<location.equipment.size(); i++) {
                        boolean equipmentExpanded = this.expandedListEquipment[i];
                        if (equipmentExpanded) {
                            CFEquipment equipment = location.equipment.get(i);
                            counter += equipment.sockets.size();
                        }
                    }
                    counter += location.equipment.size();
                    counter += 2;
                } else {
                    counter = 2;
                }
            } else {
                counter = 1;
            }
            return counter;
        }

        /**
         * Row data is read from the shared manager by position, so the item and ID methods return
         * null and 0.
         */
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

        /**
         * All IDs are 0, so stable IDs are reported as false and the list tracks rows only by
         * position.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * A new header cell is inflated for each group; it carries no data from the location.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = LayoutInflater.from(activity.getApplicationContext());
            View view = layoutInflater.inflate(R.layout.favorite_locations_header_cell, null);

            // Keep every group expanded
            ExpandableListView eLV = (ExpandableListView) parent;
            // Because each group is expanded as it is drawn, opening and closing a location is
            // done by tapping its location row, not the group header.
            eLV.expandGroup(groupPosition);

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Every child is selectable, so taps on location and equipment rows reach the child
            // click listener.
            return true;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = null;
            // Each branch reads the location for this group first; childPosition decides which
            // kind of row is built.
            CFLocation location = LPSharedManager.sharedManager().favoriteLocations.get(groupPosition);
            switch (childPosition) {
                // Location row showing the title, the address and a status dot.
                case 0:{
                    LayoutInflater layoutInflater = LayoutInflater.from(activity.getApplicationContext());
                    view = layoutInflater.inflate(R.layout.favorite_location_cell, null);

                    TextView textViewTop = (TextView) view.findViewById(R.id.textViewTop);
                    textViewTop.setText(location.title);

                    TextView textViewBottom = (TextView) view.findViewById(R.id.textViewBottom);
                    textViewBottom.setText(location.address);

                    RelativeLayout viewStatus = (RelativeLayout) view.findViewById(R.id.viewStatus);

                    // Draw Status
                    int diameter = viewStatus.getLayoutParams().width;
                    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                    // The bitmap's side is the status view's layout width in pixels, so that view
                    // needs a fixed positive width: createBitmap rejects zero or negative sizes,
                    // and the match_parent and wrap_content constants are negative.
                    Bitmap bmp = Bitmap.createBitmap(diameter, diameter, conf);
                    Canvas canvas = new Canvas(bmp);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    int color = CFStatus.colorForStatus(location.status.status);
                    paint.setColor(color);
                    paint.setStyle(Paint.Style.FILL);
                    // A filled circle centered in the bitmap, with a radius of half its width; a
                    // 20 px view gives center (10, 10) and radius 10, so the dot touches all four
                    // edges.
                    canvas.drawCircle(bmp.getWidth() / 2, bmp.getHeight() / 2, bmp.getWidth() / 2, paint);
                    Drawable dr = new BitmapDrawable(activity.getResources(), bmp);
                    viewStatus.setBackground(dr);

                } break;

                // Buttons row with map and delete actions; each button recolors itself by hand on
                // touch, because its touch listener takes every event.
                case 1:{
                    LayoutInflater layoutInflater = LayoutInflater.from(activity.getApplicationContext());
                    view = layoutInflater.inflate(R.layout.favorite_location_buttons_cell, null);

                    // Buttons MAP
                    final Button buttonMap = (Button) view.findViewById(R.id.buttonMap);
                    final int buttonMapDefault = Color.argb(255, 61, 175, 210);
                    final int buttonMapHighlight = Color.argb(255, 170, 170, 170);
                    buttonMap.setBackgroundColor(buttonMapDefault);
                    buttonMap.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            switch(event.getAction())
                            {
                                case MotionEvent.ACTION_DOWN:{
                                    buttonMap.setBackgroundColor(buttonMapHighlight);
                                } break;

                                // ACTION_UP has no break and falls through into ACTION_CANCEL, so
                                // the default color is restored after the action runs.
                                case MotionEvent.ACTION_UP:{
                                    // The locations screen must exist here, since it is used
                                    // without a null check: its sliding menu shows the content,
                                    // this screen closes, and the map moves to the location.
                                    LPSharedManager.sharedManager().locationsActivity.getSlidingMenu().showContent(false);
                                    LPFavoriteLocationsActivity.this.finish();
                                    LPFavoriteLocationsActivity.this.overridePendingTransition(R.anim.none, R.anim.slide_outanddown);
                                    LPSharedManager.sharedManager().locationsActivity.moveToLocation(location, true);
                                }
                                case MotionEvent.ACTION_CANCEL: {
                                    buttonMap.setBackgroundColor(buttonMapDefault);
                                } break;
                            }

                            // Returning true claims the whole gesture, so DOWN, UP and CANCEL all
                            // arrive at this listener.
                            return true;
                        }
                    });

                    // Buttons DELETE
                    final Button buttonDelete = (Button) view.findViewById(R.id.buttonDelete);
                    final int buttonDeleteDefault = Color.argb(255, 228, 81, 0);
                    final int buttonDeleteHighlight = Color.argb(255, 170, 170, 170);
                    buttonDelete.setBackgroundColor(buttonDeleteDefault);
                    buttonDelete.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN: {
                                    buttonDelete.setBackgroundColor(buttonDeleteHighlight);
                                }
                                break;

                                case MotionEvent.ACTION_UP: {
                                    // Removes the favorite, rebuilds the list with all groups
                                    // collapsed, then closes the screen if that was the last
                                    // favorite; UP falls through to CANCEL to restore the color.
                                    LPSharedManager.sharedManager().deleteLocationFromFavoriteLocations(location);
                                    LPFavoriteLocationsActivity.this.reloadListView();
                                    LPFavoriteLocationsActivity.this.checkAndClose();
                                }
                                case MotionEvent.ACTION_CANCEL: {
                                    buttonDelete.setBackgroundColor(buttonDeleteDefault);
                                }
                                break;
                            }

                            return true;
                        }
                    });

                } break;

                // Maps childPosition back to an equipment index and, for socket rows, to a socket
                // index within that equipment.
                default:{
                    // Rows after the two fixed ones: an equipment row each, followed by its sockets when expanded
                    int socketsBefore = 0;
                    // false means an equipment row and true means a socket row; it stays false if
                    // the loop ends without a match.
                    boolean updateSockets = false;
                    int equipmentNumber = 0;
                    int socketNumber = 0;
                    boolean equipmentExpanded = false;
                    for (int i=0; i<location.equipment.size(); i++) {
                        equipmentNumber = i;
                        equipmentExpanded = this.expandedListEquipment[i];

                        // Equipment
                        int placeEquipment = socketsBefore + i + 2;
                        // Row of equipment i: the two fixed rows, the i equipment rows before it,
                        // and the socket rows of earlier open equipment. Example: equipment 0 open
                        // with 2 sockets puts it at row 2, its sockets at rows 3 and 4, and
                        // equipment 1 at 2 + 1 + 2 = 5.
                        if (childPosition == placeEquipment) {
                            updateSockets = false;
                            break;
                        }

                        if (equipmentExpanded) {
                            // Socket
                            CFEquipment equipment = location.equipment.get(i);
                            int countSocOnEquipment = equipment.sockets.size();
                            if (childPosition > placeEquipment && childPosition <= placeEquipment + countSocOnEquipment) {
                                updateSockets = true;

                                // Sockets start one row below their equipment, so the offset minus
                                // one is a 0-based index; row 4 in the example above gives 4 - 2 -
                                // 1 = 1, the second socket.
                                socketNumber = childPosition - placeEquipment - 1;
                                break;
                            }
                            socketsBefore += countSocOnEquipment;
                        }
                    }

                    // equipmentNumber holds the index where the loop stopped; both kinds of row
                    // use it to pick their equipment.
                    final CFEquipment equipment = location.equipment.get(equipmentNumber);
                    if (!updateSockets) {
                        LayoutInflater layoutInflater = LayoutInflater.from(activity.getApplicationContext());
                        view = layoutInflater.inflate(R.layout.more_cell, null);
                        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                        // The arrow image turns 180 degrees while this equipment's sockets are
                        // shown.
                        if (equipmentExpanded) {
                            imageView.setRotation(180);
                        } else {
                            imageView.setRotation(0);
                        }
                        TextView textView = (TextView) view.findViewById(R.id.textView);
                        // Equipment numbers on screen start at 1, so index 0 is shown as 1.
                        textView.setText(activity.getResources().getString(R.string.LocationDetailsHeaderEquipmentTitle) + " " + String.valueOf(equipmentNumber + 1));


                    } else {
                        LayoutInflater layoutInflater = LayoutInflater.from(activity.getApplicationContext());
                        view = layoutInflater.inflate(R.layout.equipment_socket_cell, null);

                        final CFSocket socket = equipment.sockets.get(socketNumber);
                        final ImageButton imageButtonInfo = (ImageButton) view.findViewById(R.id.imageButtonInfo);
                        CFFilterSockets sockets = LPSharedManager.sharedManager().getFilterSockets();
                        // The socket type is looked up in the shared socket filter list, and that
                        // entry's format image URL is the logo source.
                        String logoURL = sockets.getSocketByType(socket.socketType).socketFormatImage;
                        // Appends a resize query for 44 dp converted to pixels, with nothing after
                        // the x.
                        logoURL += "?resize=" + String.valueOf(LPSharedManager.convertDpToPixel(44, activity)) + "x";
                        CFSocket.getImage(imageButtonInfo, logoURL);
                        // Medium grey tint at rest; it turns darker while pressed and is restored
                        // after UP or CANCEL.
                        imageButtonInfo.setColorFilter(Color.argb(255, 102, 102, 102));
                        imageButtonInfo.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN: {
                                        imageButtonInfo.setColorFilter(Color.argb(255, 54, 54, 54));
                                    }
                                    break;

                                    // UP opens the socket info dialog, then falls through to
                                    // CANCEL to restore the tint.
                                    case MotionEvent.ACTION_UP: {
                                        LPSocketInfoView dialogBuilder = new LPSocketInfoView(activity, socket);
                                        AlertDialog alertDialog = dialogBuilder.create();
                                        alertDialog.show();
                                    }
                                    case MotionEvent.ACTION_CANCEL: {
                                        imageButtonInfo.setColorFilter(Color.argb(255, 102, 102, 102));
                                    }
                                    break;
                                }

                                return true;
                            }
                        });

                        // Status
                        String status = socket.status.getStatusLabelFromStatus();
                        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
                        // The title is a prefix holding the socket's 1-based number, followed by
                        // the status label; the prefix is dark grey and the label takes its status
                        // color.
                        String socketString = activity.getResources().getString(R.string.LocationDetailsSocketTitle) + " " + String.valueOf(socketNumber+1) + " - ";
                        textViewTitle.setText(socketString + status, TextView.BufferType.SPANNABLE);
                        // setText with SPANNABLE makes getText return a Spannable, so colors can
                        // be set on ranges afterwards; the two spans cover the prefix and then the
                        // label, end to end.
                        Spannable span = (Spannable) textViewTitle.getText();
                        span.setSpan(new ForegroundColorSpan(Color.argb(255, 51, 51, 51)), 0, socketString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        span.setSpan(new ForegroundColorSpan(CFStatus.colorForStatus(socket.status.status)), socketString.length(), socketString.length() + status.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        // Type
                        String socketType = sockets.getSocketByType(socket.socketType).title;
                        TextView textViewSocketType = (TextView) view.findViewById(R.id.textViewSocketType);
                        textViewSocketType.setText(activity.getResources().getString(R.string.LocationDetailsSocketTitle) + ": " + socketType);

                        // Power
                        TextView textViewPower = (TextView) view.findViewById(R.id.textViewPower);
                        // Locale.ENGLISH fixes the decimal point whatever the device language, so
                        // a power of 22 is shown as 22.00 kW.
                        textViewPower.setText(String.format(Locale.ENGLISH, "%s: %.2f kW", activity.getResources().getString(R.string.LocationDetailsPowerTitle), socket.power));

                        final Button buttonCharge = (Button) view.findViewById(R.id.buttonCharge);
                        // The charge button starts GONE and becomes visible only if the price
                        // lookup below succeeds and the rules allow a start or a stop.
                        buttonCharge.setVisibility(View.GONE);

                        // Check prices to decide whether charging can be started; without a stored
                        // credential the token is null
                        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                        // The lookup runs every time the row is built, and its result updates this
                        // freshly inflated view.
                        LPSharedManager.sharedManager().chargeFunctions.getAssetsPrice(equipment.ID, socket.ID, credential != null ? credential.accessToken : null, new LanlaVio_2.CFAssetsPriceListener() {
                            @Override
                            public void successful(final CFPriceList priceList) {
                                // Both colors stay 0, fully transparent, when neither case below
                                // applies; the button then stays GONE.
                                int defaultColor = 0;
                                int highlightColor = 0;

                                // Nothing is shown for a user who is not logged in, although the
                                // lookup still ran.
                                if (LPSharedManager.sharedManager().getLoggedUser() != null) {
                                    // ON when the socket is available and is either free or has at
                                    // least one entry in its price list.
                                    if ((socket.status.status == CFStatus.CFStatusEnum.CFStatusAvailable && socket.free) || (socket.status.status == CFStatus.CFStatusEnum.CFStatusAvailable && priceList != null && priceList.priceList != null && priceList.priceList.size() > 0)) {
                                        buttonCharge.setVisibility(View.VISIBLE);
                                        buttonCharge.setEnabled(true);
                                        buttonCharge.setText(activity.getResources().getString(R.string.LocationDetailsONButtonTitle));
                                        defaultColor = Color.argb(255, 162, 185, 58);
                                        highlightColor = Color.argb(255, 86, 98, 30);
                                        buttonCharge.setBackgroundColor(defaultColor);
                                    }

                                    // OFF overrides ON when a session exists for this equipment
                                    // and socket, whatever the socket's status.
                                    if (LPSharedManager.sharedManager().sessions != null && LPSharedManager.sharedManager().sessions.size() > 0) {
                                        CFSession session = LPSharedManager.sharedManager().getSessionOfEquipment(equipment.ID, socket.ID);
                                        if (session != null) {
                                            buttonCharge.setVisibility(View.VISIBLE);
                                            buttonCharge.setEnabled(true);
                                            buttonCharge.setText(activity.getResources().getString(R.string.LocationDetailsOFFButtonTitle));
                                            defaultColor = Color.argb(255, 147, 142, 137);
                                            highlightColor = Color.argb(255, 78, 75, 73);
                                            buttonCharge.setBackgroundColor(defaultColor);
                                        }
                                    }

                                    final int finalDefaultColor = defaultColor;
                                    final int finalHighlightColor = highlightColor;
                                    // The listener is attached even when the button stays GONE; a
                                    // GONE view receives no touches.
                                    buttonCharge.setOnTouchListener(new View.OnTouchListener() {
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {

                                            switch (event.getAction()) {
                                                case MotionEvent.ACTION_DOWN: {
                                                    buttonCharge.setBackgroundColor(finalHighlightColor);
                                                    // DOWN and CANCEL return early, while UP falls
                                                    // through to CANCEL after its action to restore the
                                                    // color.
                                                    return true;
                                                }

                                                // On release a logged-in user gets a progress dialog
                                                // that cannot be cancelled; each path that follows
                                                // dismisses it.
                                                case MotionEvent.ACTION_UP: {
                                                    if (LPSharedManager.sharedManager().getLoggedUser() != null) {
                                                        ProgressDialog progressDialog = new ProgressDialog(activity);
                                                        progressDialog.setIndeterminate(false);
                                                        progressDialog.setCancelable(false);
                                                        progressDialog.setCanceledOnTouchOutside(false);
                                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                        progressDialog.setMessage(activity.getResources().getString(R.string.LocationDetailsLoadingProgressTitle));
                                                        progressDialog.show();

                                                        // Whether charging is running is read again at tap
                                                        // time from the current sessions, which may have
                                                        // changed since the row was drawn.
                                                        boolean charging = false;
                                                        if (LPSharedManager.sharedManager().sessions != null && LPSharedManager.sharedManager().sessions.size() > 0) {
                                                            CFSession session = LPSharedManager.sharedManager().getSessionOfEquipment(equipment.ID, socket.ID);
                                                            if (session != null) {
                                                                charging = true;
                                                            }
                                                        }
                                                        final boolean chargingFinal = charging;

                                                        // Check token
                                                        if (LPSharedManager.sharedManager().getStoredCredential().isExpired()) {
                                                            // An expired token is renewed by refreshing the
                                                            // logged user before starting or stopping; the
                                                            // stored credential must exist here, since isExpired
                                                            // is called on it without a check.
                                                            LPSharedManager.sharedManager().refreshLoggedUser(new LPSharedManager.RefreshLoggedUserListener() {
                                                                @Override
                                                                public void successful(CFUser user) {
                                                                    // Start / Stop charging
                                                                    if (!chargingFinal) {
                                                                        // Free sockets get a session at once; paid ones open
                                                                        // the start-charging panel.
                                                                        if (socket.free) {
                                                                            startFreeCharging(equipment, socket, progressDialog);
                                                                        } else {
                                                                            startCharging(equipment, socket, progressDialog);
                                                                        }
                                                                    } else {
                                                                        // chargingFinal true means a session was found at
                                                                        // tap time; it is looked up again here for its ID.
                                                                        CFSession session = LPSharedManager.sharedManager().getSessionOfEquipment(equipment.ID, socket.ID);
                                                                        stopCharging(session.id, progressDialog);
                                                                    }
                                                                }

                                                                @Override
                                                                public void failure(Throwable error) {
                                                                    // If renewal fails, the progress dialog closes and
                                                                    // the locations screen is told that sessions
                                                                    // changed; no message is shown.
                                                                    progressDialog.dismiss();
                                                                    if (LPSharedManager.sharedManager().locationsActivity != null) {
                                                                        LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                                                                    }
                                                                }
                                                            });

                                                        } else {
                                                            // Start / Stop charging
                                                            if (!chargingFinal) {
                                                                if (socket.free) {
                                                                    startFreeCharging(equipment, socket, progressDialog);
                                                                } else {
                                                                    startCharging(equipment, socket, progressDialog);
                                                                }
                                                            } else {
                                                                CFSession session = LPSharedManager.sharedManager().getSessionOfEquipment(equipment.ID, socket.ID);
                                                                stopCharging(session.id, progressDialog);
                                                            }
                                                        }

                                                    } else {
                                                        // A user who is not logged in is sent to the login
                                                        // screen, which slides up; the static listener set
                                                        // after starting it has empty callbacks, so nothing
                                                        // here continues after login.
                                                        Intent intent = new Intent(activity, LPLoginUserActivity.class);
                                                        activity.startActivity(intent);
                                                        activity.overridePendingTransition(R.anim.slide_inandup, R.anim.none);
                                                        LPLoginUserActivity.listener = new LPLoginUserActivity.LPLoginUserListener() {
                                                            @Override
                                                            public void successful(CFUser user) {

                                                            }

                                                            @Override
                                                            public void failure(Throwable error) {

                                                            }
                                                        };
                                                    }
                                                }
                                                // Also reached after UP, restoring the resting
                                                // color.
                                                case MotionEvent.ACTION_CANCEL: {
                                                    buttonCharge.setBackgroundColor(finalDefaultColor);
                                                    return true;
                                                }
                                            }

                                            return true;
                                        }
                                    });
                                }
                            }

                            @Override
                            public void failure(Throwable error) {

                            }
                        });
                    }

                } break;
            }

            // Each case inflates its own view, so a new view is returned for every row.
            return view;
        }
    }
}
