/*
 * Drives the location detail panel of the locations screen. The panel is an expandable list: its
 * first group holds a photo slider, a status and address header and a row of action buttons. One
 * group per equipment follows, then optional groups for charging and checked-in users, then
 * optional partner groups. refreshLocation fetches the location, rebuilds the adapter through
 * reloadData, and then requests socket price lists and both user lists, each answer redrawing the
 * list. Photos load one after another through getImageSync into stationImages, which the pager
 * adapter reads, while the list adapter works out each group's role from its position and its
 * charge button starts a free session, opens the start-charging overlay, or stops a running
 * session.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFEquipment;
import LanlaVio.CFFilter;
import LanlaVio.CFFilterSockets;
import LanlaVio.CFLocation;
import LanlaVio.CFPartner;
import LanlaVio.CFPriceList;
import LanlaVio.CFSession;
import LanlaVio.CFSocket;
import LanlaVio.CFStatus;
import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.provider.Browser;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.viewpagerindicator.CirclePageIndicator;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Holds the panel's views and data. The adapters below are inner classes, so they read location,
 * the user lists, stationImages and socketPriceLists straight from this object at draw time.
 */
public class LPLocationTableDetailsView {

    /**
     * Screen that owns the panel's views; used for view lookups, resources, starting activities
     * and, through locationsListCoordinate, as the origin for the distance shown.
     */
    private LPLocationsActivity activity = null;

    public boolean shown = false;

    /**
     * Location on display. Adapter methods and click handlers read it when they run, not when they
     * were created, so replacing it in refreshLocation changes what later taps act on. Most code
     * below dereferences it without a null check once the list has groups.
     */
    public CFLocation location = null;

    public LinearLayout mainLayout = null;
    public RelativeLayout gestureLayout = null;
    public ImageButton imageButtonRight = null;
    public ImageView gestureLinesImage = null;

    /**
     * Decoded photos in the order of location.images, less the ones whose download failed; filled
     * by getImageSync and paged by PagerAdapterImages.
     */
    public ArrayList<Bitmap> stationImages = new ArrayList<>();

    public SwipeRefreshLayout swipeRefreshLayout = null;

    /**
     * Users charging at, and checked in to, this location from the last refresh. Both are cleared
     * at the start of refreshLocation and replaced by the server's lists; a non-empty list adds
     * one group to the adapter.
     */
    public ArrayList<CFUser> chargingUsers = new ArrayList<>();
    public ArrayList<CFUser> checkInUsers = new ArrayList<>();

    /**
     * Replaced by a new instance on every reloadData, so any reference taken to an older adapter
     * is no longer the one attached to expandableListView.
     */
    public LPLocationDetailsListViewAdapter listAdapter;
    public ExpandableListView expandableListView;
    /**
     * Overlay shown over this panel when a paid socket is chosen; created once per panel and
     * filled through startCharging.
     */
    public LPStartChargingView startChargingView;

    /**
     * Index into location.images of the next photo getImageSync handles; reset to 0 whenever
     * reloadData is asked to reload images.
     */
    private int imageId = 0;

    /**
     * Price lists keyed by socket ID as a string, filled only for sockets that are not free.
     * getChildView uses them to decide whether a paid socket offers the charge button. Entries are
     * overwritten but not removed here, so a socket keeps its last price list across refreshes.
     */
    private HashMap<String, CFPriceList> socketPriceLists = new HashMap<>();

    /**
     * Looks up the panel's views, wires the favorite star and the list, and creates the
     * start-charging overlay. The activity's layout must already contain
     * locationTableDetailsViewLayout, since every other lookup goes through it.
     */
    public LPLocationTableDetailsView(LPLocationsActivity locationsActivity) {
        super();

        activity = locationsActivity;

        // All later lookups search inside mainLayout, so view ids are resolved within this panel
        // only.
        mainLayout = (LinearLayout)activity.findViewById(R.id.locationTableDetailsViewLayout);
        gestureLayout = (RelativeLayout)mainLayout.findViewById(R.id.gestureLayout);
        imageButtonRight = (ImageButton)mainLayout.findViewById(R.id.imageButtonRight);
        gestureLinesImage = (ImageView)mainLayout.findViewById(R.id.gestureLinesImage);

        imageButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favorites are reloaded from the shared manager's storage first, so the
                // membership check below works on the stored list.
                LPSharedManager.sharedManager().loadFavoriteLocations();

                // Toggles membership: a location already among favorites is removed; any other
                // location, including one with a null ID, is added.
                if (location.ID != null && LPSharedManager.sharedManager().checkFavoriteLocationID(location.ID)) {
                    LPSharedManager.sharedManager().deleteLocationFromFavoriteLocations(location);
                }
                else {
                    LPSharedManager.sharedManager().addLocationToFavoriteLocations(location);
                }

                // Redraws the star after the toggle, filled when the location is now a favorite
                // and empty otherwise; a logged-out user gets no star at all.
                if (LPSharedManager.sharedManager().getLoggedUser() != null) {
                    imageButtonRight.setVisibility(View.VISIBLE);

                    if (LPSharedManager.sharedManager().checkFavoriteLocationID(location.ID))
                        imageButtonRight.setImageResource(R.drawable.favorite_star_button);
                    else
                        imageButtonRight.setImageResource(R.drawable.favorite_star_empty_button);
                }
                else {
                    imageButtonRight.setVisibility(View.GONE);
                }
            }
        });

        expandableListView = (ExpandableListView)mainLayout.findViewById(R.id.expandableListView);

        listAdapter = new LPLocationDetailsListViewAdapter(this);
        expandableListView.setAdapter(listAdapter);
        // Returning true for group 0 consumes its click, so the header group cannot be collapsed
        // by a tap; every other group falls through to the default expand and collapse.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return groupPosition == 0;
            }
        });

        startChargingView = new LPStartChargingView(activity);

        // Pull-to-refresh is wired last, after the list and overlay exist, because its callback
        // redraws them.
        initSwipeRefreshLayout();
    }

    /**
     * Sets the pull-to-refresh spinner colors and makes a pull reload both the session list and
     * the location.
     */
    private void initSwipeRefreshLayout() {
        swipeRefreshLayout = (SwipeRefreshLayout)mainLayout.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeColors(activity.getResources().getColor(android.R.color.holo_blue_bright),
                activity.getResources().getColor(android.R.color.holo_green_light),
                activity.getResources().getColor(android.R.color.holo_orange_light),
                activity.getResources().getColor(android.R.color.holo_red_light));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshSessions();
                // False keeps the photos already loaded; only reloadData(true) fetches them again.
                refreshLocation(false);
            }
        });
    }

    /**
     * Asks the shared manager for fresh sessions. On success and on failure alike it redraws the
     * list and tells the locations screen, because each socket's ON or OFF button is computed from
     * the manager's sessions at draw time.
     */
    public void refreshSessions() {
        LPSharedManager.sharedManager().refreshSessions(new LPSharedManager.RefreshSessionsListener() {
            @Override
            public void successful(ArrayList<CFSession> sessionsList) {
                listAdapter.notifyDataSetChanged();
                if (LPSharedManager.sharedManager().locationsActivity != null) {
                    LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                }
            }

            @Override
            public void failure(Throwable error) {
                listAdapter.notifyDataSetChanged();
                if (LPSharedManager.sharedManager().locationsActivity != null) {
                    LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                }
            }
        });
    }

    /**
     * Reloads the location by its current ID, then, from the success callback, sends one
     * price-list request per non-free socket plus the charging-user and check-in-user requests.
     * Each answer redraws the list on its own, so groups and buttons appear as answers arrive, in
     * whatever order they come. refreshImages is passed on to reloadData.
     */
    public void refreshLocation(boolean refreshImages) {
        // Clearing first hides both user groups until the new lists arrive; if a user request
        // fails, its group stays hidden.
        chargingUsers.clear();
        checkInUsers.clear();

        // A logged-out user has no credential; the null access token is still passed to every
        // request below.
        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();

        String accessToken = null;
        if (credential != null) accessToken = credential.accessToken;

        // Copied into a final local so the nested callbacks can capture it.
        final String finalAccessToken = accessToken;

        // The request uses location.ID, so location must already be set before the first refresh.
        LPSharedManager.sharedManager().chargeFunctions.getLocationWithLocationID(location.ID, accessToken, new LanlaVio_2.CFLocationListener() {
            @Override
            public void successful(CFLocation loc) {
                // The fetched object replaces the displayed location before reloadData, which
                // builds the new adapter from it.
                location = loc;
                reloadData(refreshImages);

                // A null equipment list counts as zero equipment; each equipment's socket list is
                // read without a null check.
                for (int i = 0; i < (location.equipment != null ? location.equipment.size() : 0); i++) {
                    final CFEquipment equipment = location.equipment.get(i);

                    for (int ii = 0; ii < equipment.sockets.size(); ii++) {
                        final CFSocket socket = equipment.sockets.get(ii);
                        // Only sockets that are not free need a price list; a free socket's charge
                        // button depends on its free flag alone.
                        if (socket.free == false) {
                            LPSharedManager.sharedManager().chargeFunctions.getAssetsPrice(equipment.ID, socket.ID, finalAccessToken, new LanlaVio_2.CFAssetsPriceListener() {
                                @Override
                                public void successful(CFPriceList priceList) {
                                    // The key is the socket ID turned into a string, matching the
                                    // lookup in getChildView; a socket with ID 17 is stored under
                                    // "17". A failed price request leaves any earlier entry in
                                    // place.
                                    socketPriceLists.put(""+socket.ID, priceList);

                                    listAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void failure(Throwable error) {
                                    
                                }
                            });
                        }
                    }
                }

                // The refresh spinner stops when the first of the two user requests finishes,
                // whether it succeeded or failed.
                LPSharedManager.sharedManager().chargeFunctions.getCharging(location.ID, finalAccessToken, new LanlaVio_2.CFFriendsListener() {
                    @Override
                    public void successful(ArrayList<CFUser> users) {
                        // The list reference itself is swapped for the server's list, which the
                        // adapters then read.
                        chargingUsers = users;
                        swipeRefreshLayout.setRefreshing(false);
                        listAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failure(Throwable error) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });

                LPSharedManager.sharedManager().chargeFunctions.getCheckIn(location.ID, finalAccessToken, new LanlaVio_2.CFFriendsListener() {
                    @Override
                    public void successful(ArrayList<CFUser> users) {
                        checkInUsers = users;
                        swipeRefreshLayout.setRefreshing(false);
                        listAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void failure(Throwable error) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
            }

            // When the location request fails, the old location stays and neither price lists nor
            // user lists are requested; because the user lists were cleared, their groups vanish
            // on this redraw.
            @Override
            public void failure(Throwable error) {
                swipeRefreshLayout.setRefreshing(false);
                listAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Attaches a new adapter built from the current location, updates the favorite star and the
     * distance, optionally restarts photo loading, and opens the first equipment group. The new
     * adapter starts with its partner flags false and its own pager adapter.
     */
    public void reloadData(boolean refreshImages) {
        // Looking the list up again and setting a fresh adapter rebuilds every cell from the
        // current location.
        expandableListView = (ExpandableListView)mainLayout.findViewById(R.id.expandableListView);
        listAdapter = new LPLocationDetailsListViewAdapter(this);
        expandableListView.setAdapter(listAdapter);

        if (location != null) {
            if (LPSharedManager.sharedManager().getLoggedUser() != null) {
                imageButtonRight.setVisibility(View.VISIBLE);

                if (LPSharedManager.sharedManager().checkFavoriteLocationID(location.ID))
                    imageButtonRight.setImageResource(R.drawable.favorite_star_button);
                else
                    imageButtonRight.setImageResource(R.drawable.favorite_star_empty_button);

                // Distance is only computed for a logged-in user and when the activity has a
                // reference coordinate. distanceTo returns the approximate distance in meters,
                // which is stored on the location object itself.
                if (activity.locationsListCoordinate != null) {
                    Location locA = new Location("locationA");
                    locA.setLatitude(activity.locationsListCoordinate.latitude);
                    locA.setLongitude(activity.locationsListCoordinate.longitude);

                    Location locB = new Location("locationB");
                    locB.setLatitude(location.coordinate.latitude);
                    locB.setLongitude(location.coordinate.longitude);

                    location.distance = locA.distanceTo(locB);
                }
            }
            else {
                imageButtonRight.setVisibility(View.GONE);
            }

            // Photos reload only when asked and when the location has an image list; the cursor
            // and the bitmap list restart from empty before the chain begins.
            if (refreshImages && location.images != null) {
                imageId = 0;

                stationImages.clear();
                getImageSync();
            }

            // Redraws the list before the first photos arrive; getImageSync redraws again after
            // each download.
            listAdapter.notifyDataSetChanged();

            // Also updates the adapter's partner flags
            listAdapter.getGroupCount();

            // Group 1 is the first equipment group only when equipment exists; without equipment
            // that position belongs to a user or partner group or does not exist.
            if ((location.equipment != null ? location.equipment.size() : 0) > 0)
                expandableListView.expandGroup(1);
        }
    }

    private void getImageSync() {
        // Images load one at a time and in order. Each cache hit, finished or failed download
        // increments imageId and calls this method again, so stationImages keeps the order of
        // location.images, less the failed ones. The chain ends once imageId reaches the list size.
        if (imageId < location.images.size()) {
            String imageURL = location.images.get(imageId);
            // Asks the server for an image scaled to the screen width; with a displayWidth of 1080
            // the suffix is "?resize=1080x".
            imageURL += "?resize=" + LPSharedManager.sharedManager().displayWidth + "x";
            // The cache key is the file name between the last slash and the last ".jpeg", with
            // dots turned into underscores: ".../a.b.jpeg?resize=1080x" gives "a_b". The width
            // suffix is not part of the key, so one cached bitmap serves any width. The URL must
            // contain ".jpeg" after its last slash, or substring throws.
            final String cacheKey = imageURL.substring(    imageURL.lastIndexOf("/") + 1, imageURL.lastIndexOf(".jpeg")).replace(".", "_") ;

            // A cache hit recurses at once, so a run of cached images is consumed on the current
            // call stack without any network request.
            if (LPSharedManager.imageCache.containsKey(cacheKey)) {
                Bitmap bmp = LPSharedManager.imageCache.getBitmap(cacheKey);
                stationImages.add(bmp);

                imageId++;
                getImageSync();
            }
            else {
                AsyncHttpClient client = new AsyncHttpClient();
                // A new client is created for each download; its callbacks continue the chain.
                client.get(imageURL, new BinaryHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        try {
                            // The bitmap is added before the next fetch starts, which keeps
                            // stationImages in URL order.
                            Bitmap bmp = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                            stationImages.add(bmp);

                            // Cached under the key without the width suffix, so later panels
                            // showing the same photo skip the download.
                            LPSharedManager.imageCache.put(cacheKey, bmp);

                            imageId++;
                            getImageSync();

                            // The redraw follows the start of the next fetch, so the slider grows
                            // one photo at a time.
                            listAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // A failed download is skipped: the chain goes on with the next image.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        imageId++;
                        getImageSync();
                    }
                });
            }
        }
    }

    /**
     * Maps group and child positions to cells. Group 0 is the header with three children; groups 1
     * to N are the equipment, each with an info child plus one child per socket. Next come a
     * charging group and a check-in group when those lists are non-empty, then the partner groups
     * for cpo, maintainer and manufacturer in that order, each present when the location carries
     * it. Every cell is inflated anew and convertView is not reused.
     */
    public class LPLocationDetailsListViewAdapter extends BaseExpandableListAdapter {

        /**
         * One pager adapter per list adapter, shared by the slider cells this adapter inflates.
         */
        private PagerAdapterImages pagerAdapterImages = null;

        /**
         * The owning panel; startFreeCharging refreshes it through this reference.
         */
        private LPLocationTableDetailsView locationTableDetailsView;

        /**
         * Partner flags, set by getGroupCount when the location has that partner and read by the
         * view methods to place partner groups. They are only ever set to true here, so a new
         * adapter from reloadData is what clears them for a new location.
         */
        private boolean cpo = false;
        private boolean maintainer = false;
        private boolean manufacturer = false;

        public LPLocationDetailsListViewAdapter(LPLocationTableDetailsView lpLocationTableDetailsView)
        {
            this.locationTableDetailsView = lpLocationTableDetailsView;
            pagerAdapterImages = new PagerAdapterImages();
        }

        /**
         * Counts one header group, one per partner present, one per non-empty user list and one
         * per equipment. Example: two equipment, charging users but no check-ins, a cpo and a
         * manufacturer give 1 + 1 + 1 + 1 + 2 = 6. It also sets the partner flags, so it must run
         * before any partner cell is drawn.
         */
        @Override
        public int getGroupCount()
        {
            int cnt = 0;

            if (location != null) {
                cnt ++;

                if (location.isCpo != null) {
                    cpo = true;
                    cnt++;
                }
                if (location.isMaintainer != null) {
                    maintainer = true;
                    cnt++;
                }
                if (location.isManufacturer != null) {
                    manufacturer = true;
                    cnt++;
                }
                if (chargingUsers.size() > 0)
                    cnt++;
                if (checkInUsers.size() > 0)
                    cnt++;

                cnt += (location.equipment != null ? location.equipment.size() : 0);
            }

            return cnt;
        }

        /**
         * The header has 3 children, an equipment group has its socket count plus one info row,
         * and a user or partner group has one child. An equipment with 2 sockets therefore reports
         * 3 children. With no location every group reports none.
         */
        @Override
        public int getChildrenCount(int groupPosition)
        {
            int cnt = 0;

            if (location != null) {
                if (groupPosition == 0) cnt = 3;
                else if (groupPosition > 0 && groupPosition <= (location.equipment != null ? location.equipment.size() : 0)) cnt = (location.equipment != null ? location.equipment.get(groupPosition-1).sockets.size() + 1 : 0);
                else cnt = 1;
            }

            return cnt;
        }

        /**
         * No item objects or IDs are provided; every cell reads the panel's fields directly
         * instead of going through getGroup or getChild.
         */
        @Override
        public Object getGroup(int groupPosition)
        {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return 0;
        }

        /**
         * IDs are all 0, so they are declared unstable.
         */
        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        /**
         * Shows the start-charging overlay over this panel: it is sized to the panel and moved to
         * y = 0, slid there over 300 ms when animated or placed at once otherwise. The shown flag
         * makes later calls do nothing until the flag is cleared.
         */
        public void animateStartChargingView(boolean animated) {
            if (!startChargingView.shown) {
                // The overlay takes the panel's current pixel size; before the first layout pass
                // getWidth and getHeight return 0.
                startChargingView.mainLayout.getLayoutParams().width = mainLayout.getWidth();
                startChargingView.mainLayout.getLayoutParams().height = mainLayout.getHeight();

                if (animated) {
                    int yOffset = 0;

                    ObjectAnimator frame = ObjectAnimator.ofFloat(startChargingView.mainLayout, "y", yOffset);
                    ObjectAnimator[] objectAnimators = new ObjectAnimator[] { frame };

                    AnimatorSet animatorSet= new AnimatorSet();
                    animatorSet.playTogether(objectAnimators);
                    animatorSet.setDuration(300);
                    animatorSet.start();
                }
                else {
                    startChargingView.mainLayout.setY(0);
                }

                startChargingView.shown = true;
            }
        }

        /**
         * Builds the header row of a group. The header group inflates a refresh cell and opens
         * itself; equipment, user and partner groups share one cell whose arrow turns 180 degrees
         * when the group is open.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            View v;
            if (groupPosition == 0) {
                // The header group expands itself every time it is drawn, so its three children
                // always show.
                v = (LayoutInflater.from(activity.getApplicationContext())).inflate(R.layout.refresh_view_cell, null);
                ((ExpandableListView)parent).expandGroup(groupPosition);
            }
            else if (groupPosition > 0 && groupPosition <= (location.equipment != null ? location.equipment.size() : 0)) {
                v = (LayoutInflater.from(activity.getApplicationContext())).inflate(R.layout.more_cell, null);

                ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
                if (isExpanded) {
                    imageView.setRotation(180);
                }
                else {
                    imageView.setRotation(0);
                }

                TextView textView = (TextView)v.findViewById(R.id.textView);
                // Equipment groups are titled with their position, which equals the 1-based
                // equipment number: group 2 shows the second equipment.
                textView.setText(activity.getResources().getString(R.string.LocationDetailsHeaderEquipmentTitle) + " " + String.valueOf(groupPosition));
            }
            else {
                // groupState walks past the header and the equipment groups: with 2 equipment it
                // is 3, the charging group's position when that group exists.
                int groupState = 0;
                groupState ++;
                groupState += (location.equipment != null ? location.equipment.size() : 0);

                if (groupPosition == groupState && chargingUsers.size() > 0) {
                    v = (LayoutInflater.from(activity.getApplicationContext())).inflate(R.layout.more_cell, null);

                    ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
                    if (isExpanded) {
                        imageView.setRotation(180);
                    }
                    else {
                        imageView.setRotation(0);
                    }

                    TextView textView = (TextView)v.findViewById(R.id.textView);
                    textView.setText(activity.getResources().getString(R.string.LocationDetailsHeaderChargingTitle));
                }
                else {
                    // Steps past the charging group only when it exists: with 2 equipment the
                    // check-in group is at 4 when there are charging users and at 3 when there are
                    // none.
                    groupState += (chargingUsers.size() > 0 ? 1 : 0);

                    if (groupPosition == groupState && checkInUsers.size() > 0) {
                        v = (LayoutInflater.from(activity.getApplicationContext())).inflate(R.layout.more_cell, null);

                        ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
                        if (isExpanded) {
                            imageView.setRotation(180);
                        }
                        else {
                            imageView.setRotation(0);
                        }

                        TextView textView = (TextView)v.findViewById(R.id.textView);
                        textView.setText(activity.getResources().getString(R.string.LocationDetailsHeaderCheckInTitle));
                    }
                    else {
                        v = (LayoutInflater.from(activity.getApplicationContext())).inflate(R.layout.more_cell, null);

                        ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
                        if (isExpanded) {
                            imageView.setRotation(180);
                        }
                        else {
                            imageView.setRotation(0);
                        }

                        TextView textView = (TextView)v.findViewById(R.id.textView);

                        // Partner groups follow the equipment, charging and check-in groups
                        if (cpo) {
                            // The first partner slot is the equipment count + 1 + one for each
                            // non-empty user list; 2 equipment with only charging users put it at
                            // 4. The cpo, when present, always takes that slot.
                            if (groupPosition == (location.equipment != null ? location.equipment.size() : 0) + 1 + (chargingUsers.size() > 0 ? 1 : 0) + (checkInUsers.size() > 0 ? 1 : 0)) textView.setText(activity.getResources().getString(R.string.LocationDetailsHeaderOwnerTitle));
                        }
                        // The maintainer sits right after the cpo when there is one, otherwise in
                        // the first partner slot.
                        if (maintainer) {
                            if (cpo) {
                                if (groupPosition == (location.equipment != null ? location.equipment.size() : 0) + 2 + (chargingUsers.size() > 0 ? 1 : 0) + (checkInUsers.size() > 0 ? 1 : 0)) textView.setText(activity.getResources().getString(R.string.LocationDetailsHeaderMaintainerTitle));
                            }
                            else if (!cpo) {
                                if (groupPosition == (location.equipment != null ? location.equipment.size() : 0) + 1 + (chargingUsers.size() > 0 ? 1 : 0) + (checkInUsers.size() > 0 ? 1 : 0)) textView.setText(activity.getResources().getString(R.string.LocationDetailsHeaderMaintainerTitle));
                            }
                        }
                        // The manufacturer follows whichever of cpo and maintainer exist, from
                        // first slot + 0 with neither up to first slot + 2 with both.
                        if (manufacturer) {
                            if (cpo && maintainer) {
                                if (groupPosition == (location.equipment != null ? location.equipment.size() : 0) + 3 + (chargingUsers.size() > 0 ? 1 : 0) + (checkInUsers.size() > 0 ? 1 : 0)) textView.setText(activity.getResources().getString(R.string.LocationDetailsHeaderManufacturerTitle));
                            }
                            else if (!cpo && maintainer) {
                                if (groupPosition == (location.equipment != null ? location.equipment.size() : 0) + 2 + (chargingUsers.size() > 0 ? 1 : 0) + (checkInUsers.size() > 0 ? 1 : 0)) textView.setText(activity.getResources().getString(R.string.LocationDetailsHeaderManufacturerTitle));
                            }
                            else if (cpo && !maintainer) {
                                if (groupPosition == (location.equipment != null ? location.equipment.size() : 0) + 2 + (chargingUsers.size() > 0 ? 1 : 0) + (checkInUsers.size() > 0 ? 1 : 0)) textView.setText(activity.getResources().getString(R.string.LocationDetailsHeaderManufacturerTitle));
                            }
                            else if (!cpo && !maintainer) {
                                if (groupPosition == (location.equipment != null ? location.equipment.size() : 0) + 1 + (chargingUsers.size() > 0 ? 1 : 0) + (checkInUsers.size() > 0 ? 1 : 0)) textView.setText(activity.getResources().getString(R.string.LocationDetailsHeaderManufacturerTitle));
                            }
                        }
                    }
                }
            }

            return v;
        }

        /**
         * Builds each child cell, following the same group order as getGroupView. Listeners read
         * location through the panel, so a tap acts on whatever location is current at the time of
         * the tap.
         */
        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            View v = null;

            if (groupPosition == 0) {

                switch (childPosition)
                {
                    case 0:
                    {
                        // Header child 0 is the photo slider with its page-indicator dots.
                        v = (LayoutInflater.from(activity.getApplicationContext())).inflate(R.layout.image_slider_cell, null);

                        final ViewPager viewPager = (ViewPager)(v.findViewById(R.id.viewPager));
                        final RelativeLayout bottomLine = (RelativeLayout) (v.findViewById(R.id.bottomLine));

                        // The slider pages through the list adapter's pager adapter, which reads
                        // stationImages.
                        viewPager.setAdapter(pagerAdapterImages);

                        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) v.findViewById(R.id.circlePageIndicator);
                        circlePageIndicator.setViewPager(viewPager);
                        circlePageIndicator.setFillColor(Color.WHITE);
                        // Unselected dots are white at alpha 80 of 255 and the current one is
                        // solid white, with no outline.
                        circlePageIndicator.setPageColor(Color.argb(80, 255, 255, 255));
                        circlePageIndicator.setStrokeWidth(0);

                        pagerAdapterImages.notifyDataSetChanged();

                        // While a finger drags the pager, pull-to-refresh is disabled so a
                        // horizontal swipe is not taken as a pull; it is re-enabled on release or
                        // cancel. Returning false lets the pager still handle every event.
                        viewPager.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction())
                                {
                                    case MotionEvent.ACTION_UP:
                                    case MotionEvent.ACTION_CANCEL:
                                        swipeRefreshLayout.setEnabled(true);
                                        break;

                                    case MotionEvent.ACTION_MOVE:
                                        swipeRefreshLayout.setEnabled(false);
                                        break;
                                }
                                return false;
                            }
                        });

                        // Visibility depends on the image URLs, not on loaded bitmaps, so the
                        // slider shows with no pages while downloads are still running.
                        if (location.images != null && location.images.size() > 0) {
                            viewPager.setVisibility(View.VISIBLE);
                            circlePageIndicator.setVisibility(View.VISIBLE);
                            bottomLine.setVisibility(View.VISIBLE);
                        }
                        else {
                            viewPager.setVisibility(View.GONE);
                            circlePageIndicator.setVisibility(View.GONE);
                            bottomLine.setVisibility(View.GONE);
                        }
                        break;
                    }

                    case 1:
                    {
                        // Header child 1 shows the socket count, status icon, title, address,
                        // description and trust label.
                        v = (LayoutInflater.from(activity.getApplicationContext())).inflate(R.layout.location_details_header_cell, null);

                        // Counts every socket and the available ones across all equipment; three
                        // sockets with two available show "2 / 3".
                        int maxSoc = 0;
                        int avSoc = 0;
                        ArrayList<CFStatus> statusArray = new ArrayList<>();

                        if (location != null) {
                            for (int eq = 0; eq < (location.equipment != null ? location.equipment.size() : 0); eq++) {
                                CFEquipment equipment = location.equipment.get(eq);

                                for (int sc = 0; sc < equipment.sockets.size(); sc++) {
                                    CFSocket socket = equipment.sockets.get(sc);

                                    statusArray.add(socket.status);

                                    if (socket.status.status == CFStatus.CFStatusEnum.CFStatusAvailable) {
                                        avSoc++;
                                    }

                                    maxSoc++;
                                }
                            }
                        }

                        TextView textViewNumberStatus = (TextView) v.findViewById(R.id.textViewNumberStatus);
                        textViewNumberStatus.setText(String.valueOf(avSoc)+" / "+String.valueOf(maxSoc));

                        ImageView imageViewStatus = (ImageView) v.findViewById(R.id.imageViewStatus);
                        // A location with that flag set always gets its own icon regardless of
                        // status; otherwise the icon follows the location's overall status, and
                        // any status not listed gets the unknown icon.
                        if (location.tesla) {
                            imageViewStatus.setImageResource(R.mipmap.status_cell_details_tesla);
                        }
                        else {
                            switch (location.status.status) {
                                case CFStatusAvailable:
                                    imageViewStatus.setImageResource(R.mipmap.status_cell_details_available);
                                    break;

                                case CFStatusOccupied:
                                    imageViewStatus.setImageResource(R.mipmap.status_cell_details_occupied);
                                    break;

                                case CFStatusReserved:
                                    imageViewStatus.setImageResource(R.mipmap.status_cell_details_reserved);
                                    break;

                                case CFStatusUnavailable:
                                    imageViewStatus.setImageResource(R.mipmap.status_cell_details_unavailable);
                                    break;

                                case CFStatusFaulted:
                                    imageViewStatus.setImageResource(R.mipmap.status_cell_details_faulted);
                                    break;

                                default:
                                    imageViewStatus.setImageResource(R.mipmap.status_cell_details_unknown);
                                    break;
                            }
                        }

                        TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
                        // Each text is set only when present, so a missing value leaves the
                        // layout's default text.
                        if (location.title != null)
                            textViewTitle.setText(location.title);

                        TextView textViewAddress = (TextView) v.findViewById(R.id.textViewAddress);
                        if (location.address != null)
                            textViewAddress.setText(location.address);

                        TextView textViewDescription = (TextView) v.findViewById(R.id.textViewDescription);
                        if (location.description != null)
                            textViewDescription.setText(location.description);

                        TextView textViewTrust = (TextView) v.findViewById(R.id.textViewTrust);
                        if (location.trustLabel != null)
                            textViewTrust.setText(location.trustLabel);

                        // Draws a filled circle in the location's status color into a square
                        // bitmap as wide as viewStatus's layout width, and uses it as the
                        // background. The layout must give viewStatus a fixed positive pixel
                        // width, since createBitmap needs one; a 40 px width gives a circle of
                        // radius 20 centred at (20, 20).
                        RelativeLayout viewStatus = (RelativeLayout)v.findViewById(R.id.viewStatus);
                        int side = viewStatus.getLayoutParams().width;
                        Bitmap bmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setColor(CFStatus.colorForStatus(location.status.status));
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(bmp.getWidth() / 2, bmp.getHeight() / 2, bmp.getWidth() / 2, paint);

                        Drawable drawable = new BitmapDrawable(activity.getResources(), bmp);
                        viewStatus.setBackground(drawable);

                        break;
                    }

                    case 2:
                    {
                        // Header child 2 is the row of action buttons.
                        v = (LayoutInflater.from(activity.getApplicationContext())).inflate(R.layout.location_details_buttons_cell, null);

                        ImageButton imageButtonDirections = (ImageButton)v.findViewById(R.id.imageButtonDirections);
                        imageButtonDirections.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Locale.ENGLISH keeps a dot as the decimal separator whatever the
                                // device locale, so 45.5 is not written as 45,5 inside the URL; %f
                                // prints six decimals.
                                String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f", location.coordinate.latitude, location.coordinate.longitude);
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                                // The intent names the maps app's activity by class; if no such
                                // activity is installed, startActivity throws
                                // ActivityNotFoundException.
                                intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                                activity.startActivity(intent);
                            }
                        });

                        ImageButton imageButtonStreetView = (ImageButton)v.findViewById(R.id.imageButtonStreetView);
                        imageButtonStreetView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The street-view screen reads the location from this shared
                                // field, so it is set before the activity starts.
                                LPSharedManager.sharedManager().streetViewLocation = location;

                                activity.startActivity(new Intent(LPSharedManager.sharedManager().application, LPStreetViewActivity.class));
                                activity.overridePendingTransition(R.anim.push_left, R.anim.push_left_new);
                            }
                        });

                        ImageButton imageButtonReport = (ImageButton)v.findViewById(R.id.imageButtonReport);
                        imageButtonReport.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, SendReportActivity.class);
                                // The report, comments and check-in screens receive only the
                                // location ID, under the "LocationId" extra.
                                intent.putExtra("LocationId", location.ID);
                                activity.startActivity(intent);
                            }
                        });

                        RelativeLayout layoutButtonComments = (RelativeLayout)v.findViewById(R.id.layoutButtonComments);
                        // The comments and check-in buttons appear only for a logged-in user;
                        // directions, street view, report and share show for everyone.
                        if (LPSharedManager.sharedManager().getLoggedUser() != null)
                            layoutButtonComments.setVisibility(View.VISIBLE);
                        else
                            layoutButtonComments.setVisibility(View.GONE);

                        ImageButton imageButtonComments = (ImageButton)v.findViewById(R.id.imageButtonComments);
                        imageButtonComments.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, CommentsActivity.class);
                                intent.putExtra("LocationId", location.ID);
                                activity.startActivity(intent);
                            }
                        });

                        ImageButton imageButtonShare = (ImageButton)v.findViewById(R.id.imageButtonShare);
                        imageButtonShare.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The share title joins the non-null title, address and
                                // description with " - ", so a location with only a title and an
                                // address reads "Title - Address". The text carries the location's
                                // share URL.
                                ArrayList<String> arrayTitle = new ArrayList<>();

                                if (location.title != null)
                                    arrayTitle.add(location.title);
                                if (location.address != null)
                                    arrayTitle.add(location.address);
                                if (location.description != null)
                                    arrayTitle.add(location.description);

                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                // FLAG_ACTIVITY_NEW_DOCUMENT opens the share target as its own
                                // entry in the recent-tasks list.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                                intent.putExtra(Intent.EXTRA_TITLE, TextUtils.join(" - ", arrayTitle));
                                intent.putExtra(Intent.EXTRA_TEXT, LPSharedManager.sharedManager().getShareURLForLocationID(location.ID));
                                activity.startActivity(Intent.createChooser(intent, null));
                            }
                        });

                        ImageButton imageButtonCheckIn = (ImageButton)v.findViewById(R.id.imageButtonCheckIn);
                        imageButtonCheckIn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(activity, LPCheckInActivity.class);
                                intent.putExtra("LocationId", location.ID);
                                activity.startActivity(intent);
                            }
                        });

                        CFUser user = LPSharedManager.sharedManager().getLoggedUser();
                        RelativeLayout layoutCheckIn = (RelativeLayout)v.findViewById(R.id.layoutCheckIn);
                        if (user != null) {
                            layoutCheckIn.setVisibility(View.VISIBLE);
                        }
                        else {
                            layoutCheckIn.setVisibility(View.GONE);
                        }



                        break;
                    }
                }
            }
            else if (groupPosition > 0 && groupPosition <= (location.equipment != null ? location.equipment.size() : 0)) {
                // Equipment groups start at 1, so group g shows equipment g - 1.
                final CFEquipment equipment = location.equipment.get(groupPosition - 1);

                // Child 0 is the equipment's info cell; every other child shows socket
                // childPosition - 1.
                switch (childPosition) {
                    case 0: {
                        v = (LayoutInflater.from(activity.getApplicationContext())).inflate(R.layout.equipment_info_cell, null);

                        TextView textViewDescription = (TextView) v.findViewById(R.id.textViewDescription);
                        if (equipment.description != null)
                            textViewDescription.setText(equipment.description);

                        TextView textViewPayment = (TextView) v.findViewById(R.id.textViewPayment);
                        ArrayList<String> payments = new ArrayList<>();
                        if (equipment.pays != null && equipment.pays.size() > 0) {
                            // Each payment code is turned back into a display label by finding, in
                            // the "payments" filter's data map, the key whose value equals the
                            // code. A null or empty list shows the unknown-payments text instead.
                            CFFilter paymentsFilter = LPSharedManager.sharedManager().getFilter("payments");
                            for (String str : equipment.pays) {
                                payments.add(getKeyByValue(paymentsFilter.data, str));
                            }
                        }
                        else {
                            payments.add(activity.getResources().getString(R.string.PaymentsUnknown));
                        }
                        String joinedPayments = TextUtils.join(", ", payments);

                        String textPaymentTitle = activity.getResources().getString(R.string.LocationDetailsPaymentTitle) + ": ";

                        // The text is set as SPANNABLE so the stored text can be cast to Spannable
                        // and colored: title green, values dark grey. For a 9-character "Payment:
                        // " and a 9-character "Card, App" the spans are [0, 9) and [9, 18).
                        textViewPayment.setText(textPaymentTitle + joinedPayments, TextView.BufferType.SPANNABLE);
                        Spannable span = (Spannable)textViewPayment.getText();
                        span.setSpan(new ForegroundColorSpan(Color.argb(255, 162, 185, 58)), 0, textPaymentTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        span.setSpan(new ForegroundColorSpan(Color.argb(255, 51, 51, 51)), textPaymentTitle.length(), textPaymentTitle.length() + joinedPayments.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        TextView textViewActivation = (TextView) v.findViewById(R.id.textViewActivation);
                        ArrayList<String> activations = new ArrayList<>();
                        if (equipment.activations != null && equipment.activations.size() > 0) {
                            // Activations are labelled the same way through the "activation"
                            // filter, with their own unknown text.
                            CFFilter activationFilter = LPSharedManager.sharedManager().getFilter("activation");
                            for (String str : equipment.activations) {
                                activations.add(getKeyByValue(activationFilter.data, str));
                            }
                        }
                        else {
                            activations.add(activity.getResources().getString(R.string.ActivationsUnknown));
                        }

                        String joinedActivations = TextUtils.join(", ", activations);

                        String textActivationTitle = activity.getResources().getString(R.string.LocationDetailsActivationTitle) + ": ";

                        textViewActivation.setText(textActivationTitle + joinedActivations, TextView.BufferType.SPANNABLE);
                        Spannable activationSpan = (Spannable)textViewActivation.getText();
                        activationSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 162, 185, 58)), 0, textActivationTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        activationSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 51, 51, 51)), textActivationTitle.length(), textActivationTitle.length() + joinedActivations.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        TextView textViewParking = (TextView) v.findViewById(R.id.textViewParking);
                        String textParkingTitle = activity.getResources().getString(R.string.LocationDetailsParkingTitle) + ": ";
                        // parkingLen is the length of whichever value was written, so the grey
                        // span ends exactly at the end of the text.
                        int parkingLen;
                        if (equipment.parking != null) {
                            textViewParking.setText(textParkingTitle + equipment.parking, TextView.BufferType.SPANNABLE);
                            parkingLen = equipment.parking.length();
                        }
                        else {
                            textViewParking.setText(textParkingTitle + activity.getResources().getString(R.string.ParkingUnknown), TextView.BufferType.SPANNABLE);
                            parkingLen = activity.getResources().getString(R.string.ParkingUnknown).length();
                        }
                        Spannable parkingSpan = (Spannable)textViewParking.getText();
                        parkingSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 162, 185, 58)), 0, textParkingTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        parkingSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 51, 51, 51)), textParkingTitle.length(), textParkingTitle.length() + parkingLen, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        // The equipment state shows only when the location's trustValue is not 10
                        // and the equipment has a state label; otherwise the state view keeps its
                        // layout default.
                        if (location.trustValue != 10 && equipment.stateLabel != null) {
                            TextView textViewState = (TextView) v.findViewById(R.id.textViewState);

                            String textStateTitle = activity.getResources().getString(R.string.LocationDetailsStateTitle) + ": ";

                            textViewState.setText(textStateTitle + equipment.stateLabel, TextView.BufferType.SPANNABLE);
                            Spannable stateSpan = (Spannable)textViewState.getText();
                            stateSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 162, 185, 58)), 0, textStateTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            stateSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 51, 51, 51)), textStateTitle.length(), textStateTitle.length() + equipment.stateLabel.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }
                        break;
                    }

                    default: {
                        // Socket cell: type image, status title, state, type, power and the charge
                        // button.
                        v = (LayoutInflater.from(activity.getApplicationContext())).inflate(R.layout.equipment_socket_cell, null);

                        final CFSocket socket = equipment.sockets.get(childPosition - 1);

                        final ImageButton imageButtonInfo = (ImageButton) v.findViewById(R.id.imageButtonInfo);

                        CFFilterSockets sockets = LPSharedManager.sharedManager().getFilterSockets();
                        // The socket's type is looked up in the socket filter; without a match the
                        // cell gets no info image, no info touch handling and no socket-type line.
                        if (sockets.getSocketByType(socket.socketType) != null) {
                            String imageInfo = sockets.getSocketByType(socket.socketType).socketFormatImage;

                            // The image is requested at 44 dp converted to pixels, so a density of
                            // 2 asks for 88 pixels of width.
                            imageInfo += "?resize=" + LPSharedManager.convertDpToPixel(44, activity) + "x";

                            CFSocket.getImage(imageButtonInfo, imageInfo);
                            imageButtonInfo.setColorFilter(Color.argb(255, 102, 102, 102));

                            // Tinting stands in for a pressed state: darker on down, back to grey
                            // on cancel or up, and up also opens the socket info dialog. Returning
                            // true consumes the whole gesture, so no other click handling on this
                            // button runs.
                            imageButtonInfo.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN: {
                                            imageButtonInfo.setColorFilter(Color.argb(255, 54, 54, 54));
                                            break;
                                        }

                                        case MotionEvent.ACTION_CANCEL: {
                                            imageButtonInfo.setColorFilter(Color.argb(255, 102, 102, 102));
                                            break;
                                        }

                                        case MotionEvent.ACTION_UP: {
                                            LPSocketInfoView dialogBuilder = new LPSocketInfoView(activity, socket);
                                            AlertDialog alertDialog = dialogBuilder.create();
                                            alertDialog.show();

                                            imageButtonInfo.setColorFilter(Color.argb(255, 102, 102, 102));
                                            break;
                                        }
                                    }

                                    return true;
                                }
                            });
                        }

                        String textStatus = socket.status.getStatusLabelFromStatus();

                        TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
                        // The title reads "<socket label> n - <status>", n being the 1-based
                        // socket number, with the status part drawn in the status color.
                        String titleString = activity.getResources().getString(R.string.LocationDetailsSocketTitle) + " " + String.valueOf(childPosition) + " - ";
                        textViewTitle.setText(titleString + textStatus, TextView.BufferType.SPANNABLE);
                        Spannable span = (Spannable)textViewTitle.getText();
                        span.setSpan(new ForegroundColorSpan(Color.argb(255, 51, 51, 51)), 0, titleString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        span.setSpan(new ForegroundColorSpan(CFStatus.colorForStatus(socket.status.status)), titleString.length(), titleString.length() + textStatus.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                        CFSocket filterSocket = sockets.getSocketByType(socket.socketType);

                        // The same trustValue rule as for equipment; here the title part is grey
                        // and the value green.
                        if (location.trustValue != 10 && socket.stateLabel != null) {
                            TextView textViewState = (TextView) v.findViewById(R.id.textViewState);

                            String textStateTitle = activity.getResources().getString(R.string.LocationDetailsStateTitle) + ": ";

                            textViewState.setText(textStateTitle + socket.stateLabel, TextView.BufferType.SPANNABLE);
                            Spannable stateSpan = (Spannable)textViewState.getText();
                            stateSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 51, 51, 51)), 0, textStateTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                            stateSpan.setSpan(new ForegroundColorSpan(Color.argb(255, 162, 185, 58)), textStateTitle.length(), textStateTitle.length() + socket.stateLabel.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                        }

                        if (filterSocket != null) {
                            String socketTitle = filterSocket.title;
                            String socketString = filterSocket.socketFormatTitle;

                            TextView textViewSocketType = (TextView) v.findViewById(R.id.textViewSocketType);
                            textViewSocketType.setText(activity.getResources().getString(R.string.LocationDetailsSocketTitle) + ": " + socketTitle + " " + socketString);
                        }

                        TextView textViewPower = (TextView) v.findViewById(R.id.textViewPower);
                        // Power uses English formatting with two decimals, so 22.0 becomes "22.00
                        // kW".
                        textViewPower.setText(String.format(Locale.ENGLISH, "%s: %.2f kW", activity.getResources().getString(R.string.LocationDetailsPowerTitle), socket.power));

                        final Button buttonCharge = (Button) v.findViewById(R.id.buttonCharge);
                        // The charge button starts hidden and only appears for a logged-in user,
                        // in one of the two modes decided below.
                        buttonCharge.setVisibility(View.GONE);

                        int defaultColor = 0;
                        int highlightColor = 0;

                        if (LPSharedManager.sharedManager().getLoggedUser() != null) {
                            // Looked up with the same string key that refreshLocation stored; null
                            // until that socket's price request has answered.
                            CFPriceList priceList = socketPriceLists.get(""+socket.ID);

                            System.out.println("SOCKET="+priceList);

                            // ON mode: the socket is available and either free or has a non-empty
                            // price list. && binds tighter than ||, so both halves require
                            // availability, and a paid socket shows no button until its price list
                            // arrives.
                            if (socket.status.status == CFStatus.CFStatusEnum.CFStatusAvailable && socket.free == true || socket.status.status == CFStatus.CFStatusEnum.CFStatusAvailable && priceList != null && priceList.priceList != null && priceList.priceList.size() > 0) {
                                buttonCharge.setVisibility(View.VISIBLE);

                                buttonCharge.setEnabled(true);
                                buttonCharge.setText(activity.getResources().getString(R.string.LocationDetailsONButtonTitle));

                                defaultColor = Color.argb(255, 162, 185, 58);
                                highlightColor = Color.argb(255, 86, 98, 30);

                                buttonCharge.setBackgroundColor(defaultColor);
                            }

                            // OFF mode: the shared manager holds a session on this equipment and
                            // socket. It runs after the ON check and overrides its text and
                            // colors, so a socket with a session always offers to stop.
                            if (LPSharedManager.sharedManager().sessions != null && LPSharedManager.sharedManager().sessions.size() > 0 && LPSharedManager.sharedManager().getSessionOfEquipment(equipment.ID, socket.ID) != null) {
                                buttonCharge.setVisibility(View.VISIBLE);

                                buttonCharge.setEnabled(true);
                                buttonCharge.setText(activity.getResources().getString(R.string.LocationDetailsOFFButtonTitle));

                                defaultColor = Color.argb(255, 147, 142, 137);
                                highlightColor = Color.argb(255, 78, 75, 73);

                                buttonCharge.setBackgroundColor(defaultColor);
                            }

                            // Colors are copied into finals for the touch listener; they stay 0
                            // when neither mode applied, but then the button is hidden.
                            final int finalDefaultColor = defaultColor;
                            final int finalHighlightColor = highlightColor;

                            // The listener is attached to every logged-in socket cell, whether its
                            // button shows or not. It tints on down and cancel, acts on up, and
                            // consumes every event.
                            buttonCharge.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    switch (event.getAction()) {
                                        case MotionEvent.ACTION_DOWN: {
                                            buttonCharge.setBackgroundColor(finalHighlightColor);
                                            break;
                                        }

                                        case MotionEvent.ACTION_CANCEL: {
                                            buttonCharge.setBackgroundColor(finalDefaultColor);
                                            break;
                                        }

                                        case MotionEvent.ACTION_UP: {
                                            if (LPSharedManager.sharedManager().getLoggedUser() != null) {
                                                // A spinner that cannot be cancelled covers the
                                                // request; every path below dismisses it once its
                                                // work is done.
                                                final ProgressDialog progressDialog = new ProgressDialog(activity);
                                                progressDialog.setIndeterminate(false);
                                                progressDialog.setCancelable(false);
                                                progressDialog.setCanceledOnTouchOutside(false);
                                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                progressDialog.setMessage(activity.getResources().getString(R.string.LocationDetailsLoadingProgressTitle));
                                                progressDialog.show();

                                                // The mode is decided again at tap time from the
                                                // current sessions, not from the mode the cell was
                                                // drawn with.
                                                boolean charging = false;
                                                if (LPSharedManager.sharedManager().sessions != null && LPSharedManager.sharedManager().sessions.size() > 0 && LPSharedManager.sharedManager().getSessionOfEquipment(equipment.ID, socket.ID) != null) charging = true;

                                                final boolean chargingFinal = charging;

                                                // An expired credential is refreshed through the
                                                // logged user first, and the chosen action runs only
                                                // once that refresh succeeds.
                                                if (LPSharedManager.sharedManager().getStoredCredential().isExpired()){
                                                    LPSharedManager.sharedManager().refreshLoggedUser(new LPSharedManager.RefreshLoggedUserListener() {
                                                        @Override
                                                        public void successful(CFUser user) {
                                                            // Free sockets start a session at once, paid sockets
                                                            // open the start-charging overlay, and a socket with
                                                            // a session has that session stopped by its ID.
                                                            if (chargingFinal == false) {
                                                                if (socket.free) {
                                                                    startFreeCharging(equipment, socket, progressDialog);
                                                                } else {
                                                                    startCharging(equipment, socket, progressDialog);
                                                                }
                                                            }
                                                            else {
                                                                // The session is looked up again here, after the
                                                                // refresh, to get its ID.
                                                                CFSession session = LPSharedManager.sharedManager().getSessionOfEquipment(equipment.ID, socket.ID);
                                                                stopCharging(session.id, progressDialog);
                                                            }
                                                        }

                                                        // On failure the progress dialog closes and
                                                        // the locations screen is told.
                                                        @Override
                                                        public void failure(Throwable error) {
                                                            progressDialog.dismiss();
                                                            if (LPSharedManager.sharedManager().locationsActivity != null) {
                                                                LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                                                            }
                                                        }
                                                    });
                                                }
                                                else  {
                                                    // Same choice as after a credential refresh, taken
                                                    // at once because the stored credential is still
                                                    // valid.
                                                    if (charging == false) {
                                                        if (socket.free) {
                                                            startFreeCharging(equipment, socket, progressDialog);
                                                        } else {
                                                            startCharging(equipment, socket, progressDialog);
                                                        }
                                                    }
                                                    else {
                                                        CFSession session = LPSharedManager.sharedManager().getSessionOfEquipment(equipment.ID, socket.ID);
                                                        stopCharging(session.id, progressDialog);
                                                    }
                                                }
                                            } else {
                                                // Runs only if the user logged out after the cell
                                                // was drawn, since the listener is attached only for
                                                // a logged-in user; the login screen slides up from
                                                // the bottom.
                                                Intent intent = new Intent(activity, LPLoginUserActivity.class);
                                                activity.startActivity(intent);
                                                activity.overridePendingTransition(R.anim.slide_inandup, R.anim.none);

                                                // Both login callbacks are empty, so the charge
                                                // action is not resumed after logging in.
                                                LPLoginUserActivity.listener = new LPLoginUserActivity.LPLoginUserListener() {
                                                    @Override
                                                    public void successful(CFUser user) {

                                                    }

                                                    @Override
                                                    public void failure(Throwable error) {

                                                    }
                                                };
                                            }

                                            // The normal color is restored after every up event,
                                            // whichever path ran.
                                            buttonCharge.setBackgroundColor(finalDefaultColor);
                                            break;
                                        }
                                    }

                                    return true;
                                }
                            });
                        }

                        break;
                    }
                }
            }
            else {
                // Children of the user and partner groups; groupState locates the charging and
                // check-in groups as in getGroupView.
                int groupState = 0;
                groupState ++;
                groupState += (location.equipment != null ? location.equipment.size() : 0);

                if (groupPosition == groupState && chargingUsers.size() > 0) {
                    v = (LayoutInflater.from(activity.getApplicationContext())).inflate(R.layout.charging_user_list, null);

                    ListView listView = (ListView)v.findViewById(R.id.listview);
                    ChargingUsersArrayAdapter customAdapter = new ChargingUsersArrayAdapter();
                    listView.setAdapter(customAdapter);

                    // The nested ListView gets a fixed height equal to the sum of its rows'
                    // measured heights, so all rows (five at most) show inside the expandable list
                    // without scrolling of their own. Three rows of 48 px give 144. measure(0, 0)
                    // measures each row without constraints.
                    int totalHeight = 0;
                    for (int i = 0; i < customAdapter.getCount(); i++) {
                        View listItem = customAdapter.getView(i, null, listView);
                        listItem.measure(0, 0);
                        totalHeight += listItem.getMeasuredHeight();
                    }

                    ViewGroup.LayoutParams params = listView.getLayoutParams();
                    params.height = totalHeight;
                    listView.setLayoutParams(params);
                    listView.requestLayout();
                }
                else {
                    groupState += (chargingUsers.size() > 0 ? 1 : 0);

                    if (groupPosition == groupState && checkInUsers.size() > 0) {
                        // Check-in users reuse the same list layout and the same height
                        // calculation.
                        v = (LayoutInflater.from(activity.getApplicationContext())).inflate(R.layout.charging_user_list, null);

                        ListView listView = (ListView)v.findViewById(R.id.listview);
                        CheckInUsersArrayAdapter customAdapter = new CheckInUsersArrayAdapter();
                        listView.setAdapter(customAdapter);

                        int totalHeight = 0;
                        for (int i = 0; i < customAdapter.getCount(); i++) {
                            View listItem = customAdapter.getView(i, null, listView);
                            listItem.measure(0, 0);
                            totalHeight += listItem.getMeasuredHeight();
                        }

                        ViewGroup.LayoutParams params = listView.getLayoutParams();
                        params.height = totalHeight;
                        listView.setLayoutParams(params);
                        listView.requestLayout();
                    }
                    else {
                        // Any later group is a partner group, shown with up to five rows: title,
                        // phone, email, web page and hours.
                        v = (LayoutInflater.from(activity.getApplicationContext())).inflate(R.layout.partner_info_cell, null);

                        LinearLayout textViewTitleLayout = (LinearLayout) v.findViewById(R.id.textViewTitleLayout);
                        LinearLayout textViewPhoneLayout = (LinearLayout) v.findViewById(R.id.textViewPhoneLayout);
                        LinearLayout textViewEmailLayout = (LinearLayout) v.findViewById(R.id.textViewEmailLayout);
                        LinearLayout textViewWebPageLayout = (LinearLayout) v.findViewById(R.id.textViewWebPageLayout);
                        LinearLayout textViewHoursLayout = (LinearLayout) v.findViewById(R.id.textViewHoursLayout);

                        TextView textViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
                        TextView textViewPhone = (TextView) v.findViewById(R.id.textViewPhone);
                        TextView textViewEmail = (TextView) v.findViewById(R.id.textViewEmail);
                        TextView textViewWebPage = (TextView) v.findViewById(R.id.textViewWebPage);
                        TextView textViewHours = (TextView) v.findViewById(R.id.textViewHours);

                        RelativeLayout textViewTitleBottomLine = (RelativeLayout) v.findViewById(R.id.textViewTitleBottomLine);
                        RelativeLayout textViewPhoneBottomLine = (RelativeLayout) v.findViewById(R.id.textViewPhoneBottomLine);
                        RelativeLayout textViewEmailBottomLine = (RelativeLayout) v.findViewById(R.id.textViewEmailBottomLine);
                        RelativeLayout textViewWebPageBottomLine = (RelativeLayout) v.findViewById(R.id.textViewWebPageBottomLine);
                        RelativeLayout textViewHoursBottomLine = (RelativeLayout) v.findViewById(R.id.textViewHoursBottomLine);

                        // The partner is picked with the same positions as in getGroupView: cpo
                        // first, then maintainer, then manufacturer. When no position matches,
                        // partner stays null and the cell keeps its layout defaults with no
                        // listeners.
                        CFPartner partner = null;

                        if (cpo) {
                            if (groupPosition == (location.equipment != null ? location.equipment.size() : 0) + 1 + (chargingUsers.size() > 0 ? 1 : 0) + (checkInUsers.size() > 0 ? 1 : 0)) partner = location.cpo;
                        }
                        if (maintainer && cpo) {
                            if (groupPosition == (location.equipment != null ? location.equipment.size() : 0) + 2 + (chargingUsers.size() > 0 ? 1 : 0) + (checkInUsers.size() > 0 ? 1 : 0)) partner = location.maintainer;
                        }
                        else if (!cpo && maintainer) {
                            if (groupPosition == (location.equipment != null ? location.equipment.size() : 0) + 1 + (chargingUsers.size() > 0 ? 1 : 0) + (checkInUsers.size() > 0 ? 1 : 0)) partner = location.maintainer;
                        }
                        if (manufacturer && cpo && maintainer) {
                            if (groupPosition == (location.equipment != null ? location.equipment.size() : 0) + 3 + (chargingUsers.size() > 0 ? 1 : 0) + (checkInUsers.size() > 0 ? 1 : 0)) partner = location.manufacturer;
                        }
                        else if (!cpo && maintainer) {
                            if (groupPosition == (location.equipment != null ? location.equipment.size() : 0) + 2 + (chargingUsers.size() > 0 ? 1 : 0) + (checkInUsers.size() > 0 ? 1 : 0)) partner = location.manufacturer;
                        }
                        else if (cpo && !maintainer) {
                            if (groupPosition == (location.equipment != null ? location.equipment.size() : 0) + 2 + (chargingUsers.size() > 0 ? 1 : 0) + (checkInUsers.size() > 0 ? 1 : 0)) partner = location.manufacturer;
                        }
                        else if (!cpo && !maintainer) {
                            if (groupPosition == (location.equipment != null ? location.equipment.size() : 0) + 1 + (chargingUsers.size() > 0 ? 1 : 0) + (checkInUsers.size() > 0 ? 1 : 0)) partner = location.manufacturer;
                        }

                        final CFPartner partnerFinal = partner;

                        // Each row and its separator line show only when the partner has that
                        // field.
                        if (partner != null) {
                            if (partner.title != null) {
                                textViewTitleBottomLine.setVisibility(View.VISIBLE);
                                textViewTitleLayout.setVisibility(View.VISIBLE);
                                textViewTitle.setText(partner.title);
                            }
                            else {
                                textViewTitleBottomLine.setVisibility(View.GONE);
                                textViewTitleLayout.setVisibility(View.GONE);
                            }

                            if (partner.phone != null) {
                                textViewPhoneBottomLine.setVisibility(View.VISIBLE);
                                textViewPhoneLayout.setVisibility(View.VISIBLE);
                                textViewPhone.setText(partner.phone);
                            }
                            else {
                                textViewPhoneBottomLine.setVisibility(View.GONE);
                                textViewPhoneLayout.setVisibility(View.GONE);
                            }

                            // Tap listeners are set even on hidden rows, but a row that is gone
                            // cannot be tapped.
                            textViewPhoneLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // ACTION_CALL dials at once without a confirmation screen and
                                    // needs the CALL_PHONE permission.
                                    Uri uri = Uri.parse("tel:"+partnerFinal.phone);
                                    Intent intent = new Intent(Intent.ACTION_CALL);
                                    intent.setData(uri);
                                    activity.startActivity(intent);
                                }
                            });

                            if (partner.email != null) {
                                textViewEmailBottomLine.setVisibility(View.VISIBLE);
                                textViewEmailLayout.setVisibility(View.VISIBLE);
                                textViewEmail.setText(partner.email);
                            }
                            else {
                                textViewEmailBottomLine.setVisibility(View.GONE);
                                textViewEmailLayout.setVisibility(View.GONE);
                            }

                            textViewEmailLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The mailto intent carries the fixed subject "Subject" and
                                    // body "Body" and goes through a chooser.
                                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", partnerFinal.email, null));
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                                    emailIntent.putExtra(Intent.EXTRA_TEXT, "Body");
                                    activity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                                }
                            });

                            if (partner.webpage != null) {
                                textViewWebPageBottomLine.setVisibility(View.VISIBLE);
                                textViewWebPageLayout.setVisibility(View.VISIBLE);
                                textViewWebPage.setText(partner.webpage);
                            }
                            else {
                                textViewWebPageBottomLine.setVisibility(View.GONE);
                                textViewWebPageLayout.setVisibility(View.GONE);
                            }

                            textViewWebPageLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Uri uri = Uri.parse(partnerFinal.webpage);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    // EXTRA_APPLICATION_ID tags the request with this app's
                                    // package, which lets the browser reuse one window for links
                                    // from this app.
                                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
                                    activity.startActivity(intent);
                                }
                            });

                            if (partner.hours != null) {
                                textViewHoursBottomLine.setVisibility(View.VISIBLE);
                                textViewHoursLayout.setVisibility(View.VISIBLE);
                                textViewHours.setText(partner.hours);
                            }
                            else {
                                textViewHoursBottomLine.setVisibility(View.GONE);
                                textViewHoursLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }

            return v;
        }

        /**
         * Paid path: no server call here. It closes the spinner, hands the equipment and socket
         * IDs to the overlay, reloads the overlay and slides it in, leaving the rest of the flow
         * to the overlay.
         */
        private void startCharging(CFEquipment equipment, CFSocket socket, ProgressDialog progressDialog) {
            progressDialog.dismiss();

            startChargingView.equipmentId = equipment.ID;
            startChargingView.socketId = socket.ID;

            startChargingView.reloadData();

            animateStartChargingView(true);
        }

        /**
         * Free path: creates a session at once with the stored access token and a null first
         * argument. On success it refreshes sessions and the location, tells the locations screen
         * and shows a green confirmation. On failure it shows the server's message in red. Both
         * dialogs close themselves after 1500 ms.
         */
        private void startFreeCharging(CFEquipment equipment, CFSocket socket, final ProgressDialog progressDialog) {
            LPSharedManager.sharedManager().chargeFunctions.createSession(null, equipment.ID, socket.ID, LPSharedManager.sharedManager().getStoredCredential().accessToken, new LanlaVio_2.CFSessionCreateListener() {
                @Override
                public void successful(CFSession sessionNew) {
                    locationTableDetailsView.refreshSessions();
                    locationTableDetailsView.refreshLocation(false);
                    if (LPSharedManager.sharedManager().locationsActivity != null) {
                        LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                    }
                    locationTableDetailsView.listAdapter.notifyDataSetChanged();
                    progressDialog.dismiss();

                    final NiftyDialogBuilder dialogBuilder= NiftyDialogBuilder.getInstance(activity);
                    dialogBuilder.withTitle(activity.getResources().getString(R.string.LocationDetailsChargingSuccessfulTitle)).withTitleColor("#FFFFFF").withDividerColor("#55000000").withMessageColor("#FFFFFFFF").withDialogColor(Color.argb(255, 162, 185, 58)).withEffect(Effectstype.Fadein).isCancelableOnTouchOutside(false);
                    dialogBuilder.withMessage(activity.getResources().getString(R.string.LocationDetailsChargingSuccessfulDescription));
                    dialogBuilder.show();

                    // Handler() binds to the calling thread's looper, so the delayed dismissal
                    // runs on that thread 1.5 s later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            dialogBuilder.dismiss();
                        }
                    }, 1500);
                }

                @Override
                public void failure(String error) {
                    progressDialog.dismiss();

                    String message = null;
                    // A null or empty server message falls back to the generic charging-error
                    // text.
                    if (error != null && error.length() > 0) {
                        message = error;
                    }
                    else {
                        message = activity.getResources().getString(R.string.LocationDetailsChargingUnknownErrorDescription);
                    }

                    final NiftyDialogBuilder dialogBuilder= NiftyDialogBuilder.getInstance(activity);
                    dialogBuilder.withTitle(activity.getResources().getString(R.string.LocationDetailsChargingErrorTitle)).withTitleColor("#FFFFFF").withDividerColor("#55000000").withMessage(message).withMessageColor("#FFFFFFFF").withDialogColor(Color.argb(255,230,80,80)).withEffect(Effectstype.Fadein).isCancelableOnTouchOutside(false);
                    dialogBuilder.show();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            dialogBuilder.dismiss();
                        }
                    }, 1500);
                }
            });
        }

        /**
         * Stops the session with the given ID, following the same refresh, dialog and 1500 ms
         * dismissal pattern as startFreeCharging, with the stopped-charging message on success.
         */
        private void stopCharging(String sessionId, final ProgressDialog progressDialog) {
            LPSharedManager.sharedManager().chargeFunctions.stopSession(sessionId, LPSharedManager.sharedManager().getStoredCredential().accessToken, new LanlaVio_2.CFSessionCreateListener() {
                @Override
                public void successful(CFSession sessionNew) {
                    refreshSessions();
                    refreshLocation(false);
                    if (LPSharedManager.sharedManager().locationsActivity != null) {
                        LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                    }
                    listAdapter.notifyDataSetChanged();
                    progressDialog.dismiss();

                    final NiftyDialogBuilder dialogBuilder= NiftyDialogBuilder.getInstance(activity);
                    dialogBuilder.withTitle(activity.getResources().getString(R.string.LocationDetailsChargingSuccessfulTitle)).withTitleColor("#FFFFFF").withDividerColor("#55000000").withMessageColor("#FFFFFFFF").withDialogColor(Color.argb(255, 162, 185, 58)).withEffect(Effectstype.Fadein).isCancelableOnTouchOutside(false);
                    dialogBuilder.withMessage(activity.getResources().getString(R.string.LocationDetailsChargingStopedSuccessfulDescription));
                    dialogBuilder.show();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            dialogBuilder.dismiss();
                        }
                    }, 1500);
                }

                @Override
                public void failure(String error) {
                    progressDialog.dismiss();

                    String message = null;
                    if (error != null && error.length() > 0) {
                        message = error;
                    }
                    else {
                        message = activity.getResources().getString(R.string.LocationDetailsChargingUnknownErrorDescription);
                    }

                    final NiftyDialogBuilder dialogBuilder= NiftyDialogBuilder.getInstance(activity);
                    dialogBuilder.withTitle(activity.getResources().getString(R.string.LocationDetailsChargingErrorTitle)).withTitleColor("#FFFFFF").withDividerColor("#55000000").withMessage(message).withMessageColor("#FFFFFFFF").withDialogColor(Color.argb(255,230,80,80)).withEffect(Effectstype.Fadein).isCancelableOnTouchOutside(false);
                    dialogBuilder.show();

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            dialogBuilder.dismiss();
                        }
                    }, 1500);
                }
            });


        }

        /**
         * Child rows are never selectable; their buttons handle their own touches.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return false;
        }

        @Override
        public void notifyDataSetChanged()
        {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Feeds the charging-user list: at most the first five users, each row numbered from 1 and
     * showing first and last name.
     */
    public class ChargingUsersArrayAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
            View v = inflater.inflate(R.layout.charging_user_cell, parent, false);

            TextView textViewLeft = (TextView)v.findViewById(R.id.textViewLeft);
            textViewLeft.setText(String.valueOf(position+1) + ".");

            TextView textViewRight = (TextView)v.findViewById(R.id.textViewRight);
            textViewRight.setText((String) getItem(position));

            return v;
        }

        @Override
        public int getCount() {
            // Capped at five, so with eight users the rows show 1. to 5. and the rest are left
            // out.
            int length = chargingUsers.size();

            if (length > 5)
                length = 5;

            return length;
        }

        @Override
        public Object getItem(int position) {
            return chargingUsers.get(position).firstName + " " + chargingUsers.get(position).lastName;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Same as the charging adapter, over checkInUsers.
     */
    public class CheckInUsersArrayAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
            View v = inflater.inflate(R.layout.charging_user_cell, parent, false);

            TextView textViewLeft = (TextView)v.findViewById(R.id.textViewLeft);
            textViewLeft.setText(String.valueOf(position + 1) + ".");

            TextView textViewRight = (TextView)v.findViewById(R.id.textViewRight);
            textViewRight.setText((String) getItem(position));

            return v;
        }

        @Override
        public int getCount() {
            int length = checkInUsers.size();

            if (length > 5)
                length = 5;

            return length;
        }

        @Override
        public Object getItem(int position) {
            return checkInUsers.get(position).firstName + " " + checkInUsers.get(position).lastName;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Pages over stationImages, one center-cropped ImageView per photo. Because getCount reads the
     * live list, new photos appear after notifyDataSetChanged.
     */
    private class PagerAdapterImages extends PagerAdapter {

        @Override
        public int getCount() {
            return stationImages != null ? stationImages.size():0;
        }

        /**
         * instantiateItem returns the page view itself as its key, so identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Removes the page view that instantiateItem added to the pager.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // CENTER_CROP fills the page while keeping the aspect ratio, trimming whatever
            // overflows.
            ImageView imageView = new ImageView(activity);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(stationImages.get(position));
            // A tapped photo opens in the image viewer, which shows the shared manager's bitmap.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LPSharedManager.sharedManager().imageViewerBitmap = stationImages.get(position);
                    activity.startActivity(new Intent(activity, LPImageViewerActivity.class));
                }
            });
            ((ViewPager) container).addView(imageView);

            return imageView;
        }
    }

    /**
     * Height of the gesture strip in pixels; 0 before the first layout pass.
     */
    public int getGestureLayoutHeight() {
        return gestureLayout.getHeight();
    }

    /**
     * Reverse lookup by linear scan: returns the key of the first entry, in the map's iteration
     * order, whose value equals the given value, or null when none does. Objects.equals makes a
     * null value match a null entry. Example: {"Card" to "c"} with "c" gives "Card".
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
