/*
 * Shows the user's active charging sessions as an expandable list, with one group per session's
 * location and a single child row for that session's socket. A swipe to refresh clears four
 * parallel lists and asks the shared manager for sessions. The ACTIVE ones are kept as aligned
 * entries in locations, equipments and sockets. Then each location is requested, and the results
 * are sorted back into the order of locations before the list is redrawn. The nested adapter reads
 * those lists directly, so a group title or child row only fills in once cfLocations has an entry
 * at its index. A row's button stops that socket's session, which refreshes the lists again, or
 * opens the login screen when no user is logged in.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFEquipment;
import LanlaVio.CFFilterSockets;
import LanlaVio.CFLocation;
import LanlaVio.CFSession;
import LanlaVio.CFSocket;
import LanlaVio.CFStatus;
import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class LPChargingLocationsView {
    private LPLocationsActivity activity = null;
    public boolean shown = false;
    /**
     * Location IDs of the active sessions, index-aligned with equipments and sockets; its size is
     * the group count and the number of location responses a refresh waits for.
     */
    public ArrayList<String> locations = new ArrayList<String>();
    /**
     * Filled asynchronously, one entry per location response, and put back in the order of
     * locations once every response has arrived.
     */
    public ArrayList<CFLocation> cfLocations = new ArrayList<CFLocation>();
    /**
     * Equipment ID of each active session, at the same index as its location; the adapter finds a
     * session's connector by this list's index of an equipment ID.
     */
    public ArrayList<String> equipments = new ArrayList<String>();
    /**
     * Connector ID of each active session, parsed with Integer.valueOf, at the same index as its
     * equipment.
     */
    public ArrayList<Integer> sockets = new ArrayList<Integer>();
    /**
     * Called with the row's location when a child row is clicked; it is used without a null check,
     * so it must be set before rows are shown.
     */
    public LPChargingLocationsListener listener;
    public LinearLayout mainLayout = null;
    public RelativeLayout gestureLayout = null;
    public ImageView gestureLinesImage = null;
    public SwipeRefreshLayout swipeRefreshLayout = null;
    public ExpandableListView expandableListView;
    /**
     * Replaced by reloadData, so keep no other reference to an earlier adapter.
     */
    public LPChargingLocationsListViewAdapter listAdapter;

    /**
     * Looks its views up through the activity, so the activity's content view must already contain
     * chargingLocationsViewLayout.
     */
    public LPChargingLocationsView(LPLocationsActivity activity) {
        this.activity = activity;

        // Init main layout
        mainLayout = (LinearLayout)this.activity.findViewById(R.id.chargingLocationsViewLayout);

        // init gesture image
        gestureLayout = (RelativeLayout)mainLayout.findViewById(R.id.gestureLayout);
        gestureLinesImage = (ImageView)mainLayout.findViewById(R.id.gestureLinesImage);

        // Init main list
        expandableListView = (ExpandableListView)mainLayout.findViewById(R.id.expandableListView);
        // The adapter gets this view so it can expand groups on expandableListView while drawing
        // them.
        listAdapter = new LPChargingLocationsListViewAdapter(this);
        expandableListView.setAdapter(listAdapter);
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning false leaves the click unconsumed, so the list's own expand and
                // collapse handling still runs.
                return false;
            }
        });

        // Must run after mainLayout is set, since the refresh layout is looked up inside it.
        initSwipeRefreshLayout();
    }

    private void initSwipeRefreshLayout() {
        swipeRefreshLayout = (SwipeRefreshLayout)mainLayout.findViewById(R.id.swipeRefreshLayout);

        // The four colours are cycled by the refresh spinner.
        swipeRefreshLayout.setColorSchemeColors(this.activity.getResources().getColor(android.R.color.holo_blue_bright),
                this.activity.getResources().getColor(android.R.color.holo_green_light),
                this.activity.getResources().getColor(android.R.color.holo_orange_light),
                this.activity.getResources().getColor(android.R.color.holo_red_light));

        //Hook up the onRefresh method
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull-down starts the full sessions-then-locations reload.
                refreshSessions();
            }
        });

    }

    /**
     * Clears all four lists before the request, so any redraw before the response shows no groups;
     * every outcome of the refresh ends by stopping the spinner.
     */
    private void refreshSessions() {
        // clear sources
        locations.clear();
        equipments.clear();
        sockets.clear();
        cfLocations.clear();

        LPSharedManager.sharedManager().refreshSessions(new LPSharedManager.RefreshSessionsListener() {

            @Override
            public void successful(ArrayList<CFSession> sessions) {
                // Only ACTIVE sessions are kept, and each adds its three IDs together so the lists
                // stay aligned. For example, sessions [ACTIVE at L1/E1/2, ENDED at L2/E2/1] leave
                // locations [L1], equipments [E1] and sockets [2].
                for (CFSession session : sessions) {
                    if (session.status.equals("ACTIVE")) {
                        // Add
                        locations.add(session.locationId);
                        equipments.add(session.equipmentId);
                        sockets.add(Integer.valueOf(session.connectorId));
                    }
                }

                // Refresh locations
                refreshLocations();

                // The activity is told about changed sessions on both success and failure, and
                // only if it is registered with the shared manager.
                if (LPSharedManager.sharedManager().locationsActivity != null) {
                    LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                }
            }

            @Override
            public void failure(Throwable error) {
                // On failure the lists stay cleared and the adapter is not notified here.
                swipeRefreshLayout.setRefreshing(false);
                if (LPSharedManager.sharedManager().locationsActivity != null) {
                    LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                }
            }
        });
    }

    /**
     * Sends one location request per entry of locations. When no credential is stored, the access
     * token passed is null.
     */
    private void refreshLocations() {
        // With no active sessions, no location requests are made, cfLocations stays empty and the
        // spinner stops at once.
        if (locations != null && locations.size() > 0) {
            LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
            String accessToken = null;
            if (credential != null) {
                accessToken = credential.accessToken;
            }

            for (String location : locations) {
                // Responses can arrive in any order; each is appended to cfLocations, and only the
                // one that makes the counts equal triggers the sort and redraw.
                LPSharedManager.sharedManager().chargeFunctions.getLocationWithLocationID(location, accessToken, new LanlaVio_2.CFLocationListener() {
                    @Override
                    public void successful(CFLocation cfLocation) {
                        // Add location
                        cfLocations.add(cfLocation);

                        // Completion is detected by count. With locations [L1, L2, L3], the third
                        // successful response makes both sizes 3. If a request fails, fewer
                        // responses succeed, so this block does not run for that refresh.
                        if (cfLocations.size() == locations.size()) {
                            Collections.sort(cfLocations, new Comparator<CFLocation>() {
                                @Override
                                public int compare(CFLocation a, CFLocation b) {
                                    // Orders by position in locations. Responses L3, L1, L2 with
                                    // locations [L1, L2, L3] give indexes 2, 0, 1 and sort to L1,
                                    // L2, L3, so group i shows session i's location.
                                    return locations.indexOf(a.ID) - locations.indexOf(b.ID);
                                }
                            });
                            swipeRefreshLayout.setRefreshing(false);
                            listAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void failure(Throwable error) {
                        // Redraws with whatever has arrived; rows past the end of cfLocations stay
                        // blank.
                        swipeRefreshLayout.setRefreshing(false);
                        listAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else {
            // With no active sessions, the list redraws with zero groups.
            swipeRefreshLayout.setRefreshing(false);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Swaps in a fresh adapter, then starts a reload. refreshSessions returns before any data
     * arrives, so later groups are expanded by getGroupView as they are drawn.
     */
    public void reloadData() {
        // Reload
        expandableListView = (ExpandableListView)mainLayout.findViewById(R.id.expandableListView);
        listAdapter = new LPChargingLocationsListViewAdapter(this);
        expandableListView.setAdapter(listAdapter);
        refreshSessions();
        expandableListView.expandGroup(0);
    }

    public int getGestureLayoutHeight() {
        // Returns 0 until the layout has been measured and laid out.
        return gestureLayout.getHeight();
    }

    public interface LPChargingLocationsListener {
        void didClickButtonLocation(CFLocation location);
    }

    /**
     * Adapter over the outer view's lists, with one group per entry of locations and exactly one
     * child per group, the session's socket row.
     */
    public class LPChargingLocationsListViewAdapter extends BaseExpandableListAdapter
    {
        private LPChargingLocationsView chargingLocationsView;

        public LPChargingLocationsListViewAdapter(LPChargingLocationsView chargingLocationsView)
        {
            this.chargingLocationsView = chargingLocationsView;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            // Items and IDs are not used by the list here; every ID is 0, which is why
            // hasStableIds is false.
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return 0;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return false;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused.
            View view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.equipment_socket_cell,null);

            // The row stays blank and inert until its location has loaded.
            if (cfLocations.size() > groupPosition) {
                // On click
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the location at click time, by the group's index.
                        listener.didClickButtonLocation(cfLocations.get(groupPosition));
                    }
                });

                // find equipment and socket
                CFEquipment cfEquipment = null;
                CFSocket cfSocket = null;

                // Finds the location's equipment listed in equipments, takes the connector at the
                // same index in sockets, then the socket with that ID. With equipments [E1, E7]
                // and sockets [2, 4], a location holding E7 gives connectorId 4. The outer loop
                // does not stop at a match, so the last matching equipment wins.
                for (CFEquipment equipment : cfLocations.get(groupPosition).equipment) {
                    if (equipments.indexOf(equipment.ID) != -1) {
                        cfEquipment = equipment;
                        // indexOf returns the first occurrence, so a repeated equipment ID always
                        // maps to its first session's connector.
                        int connectorId = sockets.get(equipments.indexOf(equipment.ID));

                        for (CFSocket socket : equipment.sockets) {
                            if (socket.ID == connectorId) {
                                cfSocket = socket;
                                break;
                            }
                        }
                    }
                }

                // image
                final ImageButton imageButtonInfo = (ImageButton)view.findViewById(R.id.imageButtonInfo);
                // Final copies let the touch listeners capture the found socket and equipment.
                final CFSocket socketFinal = cfSocket;
                final CFEquipment equipmentFinal = cfEquipment;
                CFFilterSockets socketFilter = LPSharedManager.sharedManager().getFilterSockets();
                // The image and its touch handling are only set when the socket type is in the
                // filter catalogue; otherwise the button keeps its layout defaults.
                if (socketFilter.getSocketByType(cfSocket.socketType) != null) {
                    String imageUrl = socketFilter.getSocketByType(cfSocket.socketType).socketFormatImage;
                    // Appends a resize query whose width is convertDpToPixel's result for 44 and
                    // this activity, followed by "x".
                    imageUrl = imageUrl + "?resize=" + LPSharedManager.convertDpToPixel(44, activity) + "x";
                    CFSocket.getImage(imageButtonInfo, imageUrl);
                    imageButtonInfo.setColorFilter(Color.argb(255, 102, 102, 102)); // Siva

                    imageButtonInfo.setOnTouchListener(new View.OnTouchListener(){
                        @Override
                        public boolean onTouch(View v, MotionEvent event){
                            // Down darkens the tint. Up opens the socket info dialog and then
                            // falls through to the cancel case, which restores the idle tint.
                            // Returning true consumes every event.
                            switch(event.getAction()){
                                case MotionEvent.ACTION_DOWN:
                                    imageButtonInfo.setColorFilter(Color.argb(255, 54, 54, 54)); // Temna siva

                                    break;
                                case MotionEvent.ACTION_UP:
                                    // Show
                                    LPSocketInfoView socketInfoView = new LPSocketInfoView(activity, socketFinal);
                                    AlertDialog dialog = socketInfoView.create();
                                    dialog.show();
                                case MotionEvent.ACTION_CANCEL:
                                    imageButtonInfo.setColorFilter(Color.argb(255, 102, 102, 102)); // Siva
                                    break;
                            }
                            return true;
                        }
                    });
                }

                // Socket title
                TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
                String socketTitleText = activity.getResources().getString(R.string.LocationDetailsSocketTitle);
                // SPANNABLE makes getText return a Spannable, which the cast on the next line
                // needs.
                textViewTitle.setText(socketTitleText, TextView.BufferType.SPANNABLE);
                Spannable spannable = (Spannable) textViewTitle.getText();
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.argb(255, 51, 51, 51));
                // The span covers the whole title string.
                spannable.setSpan(foregroundColorSpan, 0, socketTitleText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // Socket Title
                CFSocket socket = socketFilter.getSocketByType(cfSocket.socketType);
                // For an unknown socket type the type line keeps its layout text.
                if (socket != null) {
                    String title = socket.title;
                    String socketFormatTitle = socket.socketFormatTitle;

                    TextView textViewSocketType = (TextView) view.findViewById(R.id.textViewSocketType);
                    // With title "T" and format title "F", the line reads the socket label, then
                    // ": T F".
                    textViewSocketType.setText(activity.getResources().getString(R.string.LocationDetailsSocketTitle) + ": " + title + " " + socketFormatTitle);
                }

                // Power
                TextView textViewPower = (TextView) view.findViewById(R.id.textViewPower);
                // Locale.ENGLISH fixes a dot as the decimal separator, so a power of 22 shows as
                // "22.00 kW".
                textViewPower.setText(String.format(Locale.ENGLISH, "%s: %.2f kW", activity.getResources().getString(R.string.LocationDetailsPowerTitle), cfSocket.power));

                // Button
                final Button buttonCharge = (Button) view.findViewById(R.id.buttonCharge);
                final int finalDefaultColor;
                final int finalHighlightColor;
                // If neither branch below applies, both colours stay 0, which is fully
                // transparent, and the touch handler sets that as the background.
                int defaultColor = 0;
                int highlightColor = 0;
                // Without a logged user the button keeps its layout's text, state and colour.
                if (LPSharedManager.sharedManager().getLoggedUser() != null) {
                    // ON Button
                    if (cfSocket.status.status == CFStatus.CFStatusEnum.CFStatusAvailable && cfSocket.canCharge >= 0) {
                        buttonCharge.setEnabled(true);
                        buttonCharge.setText(activity.getResources().getString(R.string.LocationDetailsONButtonTitle));
                        defaultColor = Color.argb(255, 162, 185, 58); // Zelena
                        highlightColor = Color.argb(255, 86, 98, 30); // Temno zelena
                        buttonCharge.setBackgroundColor(defaultColor);
                    }

                    // OFF Button
                    if (LPSharedManager.sharedManager().sessions != null && LPSharedManager.sharedManager().sessions.size() > 0 && LPSharedManager.sharedManager().getSessionOfEquipment(cfEquipment.ID, cfSocket.ID) != null) {
                        buttonCharge.setEnabled(true);
                        buttonCharge.setText(activity.getResources().getString(R.string.LocationDetailsOFFButtonTitle));
                        defaultColor = Color.argb(255, 147, 142, 137); // Siva
                        highlightColor = Color.argb(255, 78, 75, 73); // Temno siva
                        buttonCharge.setBackgroundColor(defaultColor);
                    }
                }
                // Final copies of the chosen colours for the touch listener.
                finalDefaultColor = defaultColor;
                finalHighlightColor = highlightColor;

                buttonCharge.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Down shows the highlight colour and cancel restores the default. Up
                        // performs the action and then restores the default; no case falls through
                        // here.
                        switch(event.getAction()){
                            case MotionEvent.ACTION_DOWN:
                                buttonCharge.setBackgroundColor(finalHighlightColor);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                buttonCharge.setBackgroundColor(finalDefaultColor);
                                break;
                            case MotionEvent.ACTION_UP:
                                // Login
                                if (LPSharedManager.sharedManager().getLoggedUser() == null) {
                                    // Login
                                    Intent loginUserActivity = new Intent(activity, LPLoginUserActivity.class);
                                    activity.startActivity(loginUserActivity);
                                    activity.overridePendingTransition(R.anim.slide_inandup, R.anim.none);

                                    // Listener
                                    LPLoginUserActivity.listener = new LPLoginUserActivity.LPLoginUserListener() {
                                        @Override
                                        public void successful(CFUser user) {

                                        }

                                        @Override
                                        public void failure(Throwable error) {

                                        }
                                    };
                                } else {
                                    // Progress dialog
                                    final ProgressDialog progressDialog = new ProgressDialog(activity);
                                    progressDialog.setIndeterminate(false);
                                    progressDialog.setCancelable(false);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.setMessage(activity.getResources().getString(R.string.LocationDetailsLoadingProgressTitle));
                                    // The spinner is shown before any request. Only stopCharging,
                                    // a failed user refresh, or having no session to stop
                                    // dismisses it.
                                    progressDialog.show();

                                    // Check for an active session on this socket
                                    boolean charging = false;
                                    // Same test as the OFF state, recomputed at tap time against
                                    // the current sessions.
                                    if (LPSharedManager.sharedManager().sessions != null && LPSharedManager.sharedManager().sessions.size() > 0 && LPSharedManager.sharedManager().getSessionOfEquipment(equipmentFinal.ID, socketFinal.ID) != null) {
                                        charging = true;
                                    }
                                    final boolean sessionFinal = charging;
                                    // Without a session on this socket there is nothing to stop,
                                    // so the spinner closes at once.
                                    if (!sessionFinal) {
                                        progressDialog.dismiss();
                                    }

                                    // An expired credential is renewed through refreshLoggedUser
                                    // before the stop request reads the stored token; the renewal
                                    // also runs when there is no session to stop.
                                    if (LPSharedManager.sharedManager().getStoredCredential().isExpired()) {
                                        LPSharedManager.sharedManager().refreshLoggedUser(new LPSharedManager.RefreshLoggedUserListener() {
                                            @Override
                                            public void successful(CFUser user) {
                                                if (sessionFinal) {
                                                    // The session is looked up again after the refresh
                                                    // instead of being kept from before it.
                                                    CFSession session = LPSharedManager.sharedManager().getSessionOfEquipment(equipmentFinal.ID, socketFinal.ID);
                                                    stopCharging(session.id, progressDialog);
                                                }
                                            }

                                            @Override
                                            public void failure(Throwable error) {
                                                progressDialog.dismiss();
                                                if (LPSharedManager.sharedManager().locationsActivity != null) {
                                                    LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                                                }
                                            }
                                        });
                                    } else {
                                        if (sessionFinal) {
                                            CFSession session = LPSharedManager.sharedManager().getSessionOfEquipment(equipmentFinal.ID, socketFinal.ID);
                                            stopCharging(session.id, progressDialog);
                                        }
                                    }
                                }
                                buttonCharge.setBackgroundColor(finalDefaultColor);
                        }
                        return true;
                    }
                });
            }

            return view;
        }

        /**
         * Sends the stop request with the stored access token. Both outcomes dismiss the given
         * progress dialog and show a dialog that closes itself after 1500 ms.
         */
        private void stopCharging(String sessionId, final ProgressDialog progressDialog) {
            // Stop session
            LPSharedManager.sharedManager().chargeFunctions.stopSession(sessionId, LPSharedManager.sharedManager().getStoredCredential().accessToken, new LanlaVio_2.CFSessionCreateListener() {
                @Override
                public void successful(final CFSession session) {
                    // Refresh data
                    refreshSessions();

                    // Notify
                    if (LPSharedManager.sharedManager().locationsActivity != null) {
                        LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                    }

                    // Refresh list
                    listAdapter.notifyDataSetChanged();

                    // Stop spinner
                    progressDialog.dismiss();

                    // Success dialog
                    final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                    dialogBuilder.withTitle(activity.getResources().getString(R.string.LocationDetailsChargingSuccessfulTitle))
                            .withTitleColor("#FFFFFF")
                            .withDividerColor("#55000000")
                            .withMessageColor("#FFFFFFFF")
                            .withDialogColor(Color.argb(255, 162, 185, 58)) // Zelena
                            .withEffect(Effectstype.Fadein)
                            .isCancelableOnTouchOutside(false);

                    dialogBuilder.withMessage(activity.getResources().getString(R.string.LocationDetailsChargingStopedSuccessfulDescription));
                    dialogBuilder.show();
                    // The Handler uses the looper of the calling thread, so that thread must have
                    // one.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialogBuilder.dismiss();
                        }
                    }, 1500);
                }

                @Override
                public void failure(String error) {
                    // Spinner stop
                    progressDialog.dismiss();

                    // Error dialog
                    String errorMessage = error;
                    // A null or empty error falls back to the generic unknown-error text.
                    if (error == null || error.length() == 0) {
                        errorMessage = activity.getResources().getString(R.string.LocationDetailsChargingUnknownErrorDescription);
                    }

                    final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                    dialogBuilder.withTitle(activity.getResources().getString(R.string.LocationDetailsChargingErrorTitle))
                            .withTitleColor("#FFFFFF")
                            .withDividerColor("#55000000")
                            .withMessage(errorMessage)
                            .withMessageColor("#FFFFFFFF")
                            .withDialogColor(Color.argb(255, 230, 80, 80)) // Rdeca
                            .withEffect(Effectstype.Fadein)
                            .isCancelableOnTouchOutside(false);

                    dialogBuilder.show();
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialogBuilder.dismiss();
                        }
                    }, 1500);
                }
            });
        }

        @Override
        public int getGroupCount()
        {
            // The count follows locations, not cfLocations, so groups whose location has not
            // loaded yet are drawn blank.
            if (locations != null && locations.size() > 0)  {
                return locations.size();
            } else {
                return 0;
            }
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            // Each group has exactly one child, its session's socket row.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.more_cell,null);

            // Hide relative
            RelativeLayout relativeLayout = (RelativeLayout)view.findViewById(R.id.relativeLayout);
            relativeLayout.setVisibility(View.GONE);

            // Expand
            chargingLocationsView.expandableListView.expandGroup(groupPosition);

            // Use location as title
            if (cfLocations.size() > groupPosition) {
                TextView textView = (TextView)view.findViewById(R.id.textView);
                textView.setText(cfLocations.get(groupPosition).title);
            }

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Scans the entries in the map's iteration order and returns the first key whose value matches
     * by Objects.equals, so null values match null. It returns null when nothing matches. For
     * {a=1, b=2} and value 2 it returns b.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (Objects.equals(value, entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }
}
