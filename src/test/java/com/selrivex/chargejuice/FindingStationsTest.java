/*
 * Drives the locations screen as a user would and checks what the activity holds against a seed
 * JSON resource. The checks cover the map camera and markers, the drop-down banners, list paging
 * and units, the search screen, the filter drawer, a link intent and a cluster icon's pixels. Map
 * checks compare the loaded station IDs with the seed entries inside the map's current visible
 * bounds. Each test starts a fresh activity and polls with waitFor until asynchronous loading has
 * landed. The helpers at the end build touch gestures on the map fragment's view, walk view trees
 * for texts or matching views, and read private fields through ReflectionHelpers.
 */
package com.selrivex.chargejuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.StaticCluster;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import LanlaVio.CFEquipment;
import LanlaVio.CFLocation;
import LanlaVio.CFSocket;
import LanlaVio.CFStatus;
import host.Host;

/** Jobs 1-4 and 8 of issue 8: the map, the list, the search, the filter drawer and a shared link. */
public class FindingStationsTest extends AppTestBase {

    @Test
    public void mapLoadsTheVisibleRegionClustersAndOpensAPinsDetails() throws Exception {
        final LPLocationsActivity activity = startApp();
        // The start screen centres on the device and the banner reports the count, then goes.
        assertEquals(13.3f, activity.locationsMapView.getCameraPosition().zoom, 0.01f);
        // The loaded IDs must equal the seed entries inside the visible bounds exactly, so a
        // missing station and one loaded from outside the view both fail.
        assertEquals(seedIn(visible(activity)), ids(activity.arrayLocationsMap));
        waitFor("no banner left", () -> banners(activity).isEmpty());

        // A cluster tap zooms in by 1.5.
        final ClusterManager<LocationMapItem> clusters = ReflectionHelpers.getField(activity, "clusterManager");
        // Cluster markers appear asynchronously; iterator().next() on the still-empty collection
        // would throw NoSuchElementException.
        waitFor("a cluster marker", () -> !clusters.getClusterMarkerCollection().getMarkers().isEmpty());
        tapMarker(activity, clusters.getClusterMarkerCollection().getMarkers().iterator().next());
        // 13.3 from the start plus the 1.5 step gives 14.8.
        assertEquals(14.8f, activity.locationsMapView.getCameraPosition().zoom, 0.01f);

        // A drag reloads what is in view; with clustering off every station is its own pin.
        dragMap(activity, -150, 120);
        final Set<String> seen = new HashSet<>();
        // `|` binds tighter than `&&` and does not short-circuit, so every poll first adds any
        // banner texts showing, including ones animating out, and then checks the rest of the
        // condition.
        waitFor("the stations of the dragged region, then no banner", () -> seen.addAll(banners(activity)) | true
                && ids(activity.arrayLocationsMap).equals(seedIn(visible(activity))) && banners(activity).isEmpty());
        // Apart from the loading text and the count text for the final number of stations, no
        // other banner may have shown during the reload.
        seen.remove(activity.getString(R.string.LoadingLocationsDropDownMessage));
        int n = activity.arrayLocationsMap.size();
        // n == 1 picks the singular message; any other count picks the plural one, with n
        // formatted in.
        seen.remove(String.format(activity.getString(n == 1 ? R.string.ShowingOneLocationDropDownMessage : R.string.ShowingMoreLocationsDropDownMessage), n));
        assertTrue(seen.toString(), seen.isEmpty());
        activity.findViewById(R.id.clusteringSwitch).performClick();
        assertFalse(((Switch) activity.findViewById(R.id.clusteringSwitch)).isChecked());
        // With clustering off there must be no cluster marker left and exactly one plain marker
        // per loaded station.
        waitFor("one pin a station", () -> clusters.getClusterMarkerCollection().getMarkers().isEmpty()
                && clusters.getMarkerCollection().getMarkers().size() == activity.arrayLocationsMap.size());

        // A pin opens its info window, the info window the details panel.
        Host.settle(600);
        Marker pin = clusters.getMarkerCollection().getMarkers().iterator().next();
        // Taken before the tap so the next assertion can show that tapping a pin does not reload
        // the stations.
        Set<String> beforeTap = ids(activity.arrayLocationsMap);
        tapMarker(activity, pin);
        assertTrue(pin.isInfoWindowShown());
        assertEquals(pin.getTitle(), activity.selectedLocation.title);
        Host.settle(100);
        assertEquals(beforeTap, ids(activity.arrayLocationsMap));
        android.graphics.Point at = activity.locationsMapView.getProjection().toScreenLocation(pin.getPosition());
        // Taps above the pin's icon by the icon's height plus 10 px, where the open info window
        // lies, rather than the pin itself.
        tapMap(activity, at.x, at.y - pin.iconRect(activity.getResources(), at).height() - 10);
        waitFor("the details of the pin", () -> activity.locationTableDetailsView.shown
                && Host.visibleTexts(activity.locationTableDetailsView.expandableListView).contains(pin.getTitle()));
    }

    @Test
    public void listShowsNearestFirstTenAtATimeInKmOrMiles() throws Exception {
        final LPLocationsActivity activity = startApp();
        tap(activity.findViewById(R.id.tabBarNavigationButtonList));
        final ExpandableListView list = activity.locationsListView;
        // Group 0 holds the station rows and group 1 the single "load more" row.
        waitFor("the list", () -> list.getExpandableListAdapter().getGroupCount() == 2);
        List<CFLocation> rows = activity.arrayLocationsList;
        assertEquals(14, rows.size());
        // Distances must be non-decreasing, so equal distances are allowed.
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.get(i - 1).distance <= rows.get(i).distance);
        }
        assertEquals(10, list.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(texts(row(list, 0)).contains("Stephansplatz Garage"));
        assertTrue(texts(list.getExpandableListAdapter().getChildView(1, 0, true, null, list)).contains("10 / 14"));
        final CFLocation far = rows.get(9);
        // distance is in metres, shown with one decimal in km: 2340 m gives 2.34, shown as "2.3"
        // and "km".
        assertTrue(texts(row(list, 9)).containsAll(java.util.Arrays.asList(String.format("%.1f", far.distance / 1000), "km")));
        // Scrolling to the last flat position is what makes the list expand its load-more group.
        list.setSelection(list.getCount() - 1);
        waitFor("the load more row", () -> list.isGroupExpanded(1));
        clickChild(list, 1, 0);
        waitFor("the rest", () -> list.getExpandableListAdapter().getChildrenCount(0) == 14);

        // Miles: the menu's unit; a mile is 1760 yards.
        tap(activity.getActionBar().getCustomView().findViewById(R.id.imageButtonLeft));
        ExpandableListView menu = activity.findViewById(R.id.menuListView);
        // Scrolls group 4's second child into view; withText only matches shown views, so the row
        // must be on screen first.
        menu.setSelection(menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(4, 1)));
        waitFor("the menu", () -> withText(activity.getWindow().getDecorView(), "Miles") != null);
        withText(activity.getWindow().getDecorView(), "Miles").performClick();
        // Metres times 1.0936133 gives yards and dividing by 1760 gives miles: 1609.344 m is 1760
        // yards, shown as "1.0" and "mi".
        waitFor("miles", () -> texts(row(list, 9)).containsAll(java.util.Arrays.asList(String.format("%.1f", far.distance * 1.0936133 / 1760), "mi")));

        // A row opens the details panel.
        clickChild(list, 0, 2);
        // Read after the click, so the expected title is the one at index 2 once the click has
        // been handled.
        final String title = activity.arrayLocationsList.get(2).title;
        waitFor("the details", () -> Host.visibleTexts(activity.locationTableDetailsView.expandableListView).contains(title));

        // Two stations at one spot both stay in the list.
        rows.get(1).coordinate = rows.get(0).coordinate;
        // Recomputing distances must not drop a station because it shares a coordinate with
        // another.
        activity.loadLocationsListDistance();
        assertEquals(ids(rows), ids(activity.arrayLocationsList));
    }

    @Test
    public void searchFindsStationsAndPlacesAndAPickMovesTheMap() throws Exception {
        final LPLocationsActivity activity = startApp();
        final LPSearchLocationsActivity search = openSearch(activity);
        type(search, "bahnhof");
        // "bahnhof" must give two stations in group 0 and two places in group 1.
        waitFor("stations and places", () -> search.locationsList.size() == 2 && search.placesList.size() == 2);
        assertEquals(new HashSet<>(java.util.Arrays.asList("Westbahnhof Fast Charging", "Hauptbahnhof Garage")), titles(search.locationsList));
        // The order of the two places is not fixed, so the index of the one whose address starts
        // with "Europaplatz" is looked up.
        int west = search.placesList.get(0).formattedAddress.startsWith("Europaplatz") ? 0 : 1;
        final LPGoogleFunctions.LPPlaceDetails place = search.placesList.get(west);
        clickChild(search.expandableListView, 1, west);
        // Picking a place ends the search screen, puts a marker titled with the address and
        // centres the camera on the place.
        assertTrue(search.isFinishing());
        assertEquals(place.formattedAddress, activity.selectedPlaceDetailsMarker.getTitle());
        assertEquals(place.geometry.location.latitude, activity.locationsMapView.getCameraPosition().target.latitude, 1e-6);
        // After the camera move the map must match the new bounds, and the list must be re-sorted
        // around the place.
        waitFor("the map and list there", () -> ids(activity.arrayLocationsMap).equals(seedIn(visible(activity)))
                && activity.arrayLocationsList.get(0).title.equals("Westbahnhof Fast Charging"));

        final LPSearchLocationsActivity second = openSearch(activity);
        type(second, "prater");
        waitFor("Praterstern", () -> second.locationsList.size() == 1);
        final CFLocation picked = second.locationsList.get(0);
        clickChild(second.expandableListView, 0, 0);
        // A station pick centres the camera on that station's coordinate.
        assertEquals(picked.coordinate.longitude, activity.locationsMapView.getCameraPosition().target.longitude, 1e-6);
        waitFor("the map there", () -> ids(activity.arrayLocationsMap).contains(picked.ID)
                && ids(activity.arrayLocationsMap).equals(seedIn(visible(activity))));

        // Recent picks show while the field is empty, read back as they were saved.
        LPSearchLocationsActivity third = openSearch(activity);
        // With the field empty, the lists show recent picks, the most recent station first.
        assertEquals("Praterstern", third.locationsList.get(0).title);
        assertEquals(place.formattedAddress, third.placesList.get(0).formattedAddress);
        // The saved pick is read back with its status, role flags, equipment and sockets intact.
        assertSameLocation(picked, third.locationsList.get(0));
    }

    @Test
    public void filterDrawerNarrowsMapAndListAndCountsOnTheButton() throws Exception {
        final LPLocationsActivity activity = startApp();
        tap(activity.getActionBar().getCustomView().findViewById(R.id.imageButtonRight));
        // The right action-bar button opens the filter drawer held in rightFrag.
        final ListView filters = ((LPFilterActivity) activity.rightFrag).getListView();
        waitFor("the keytables", () -> withText(filters, "Occupied") != null);
        final int all = activity.arrayLocationsMap.size();
        tap(buttonBeside(withText(filters, "Occupied")));
        // The tap must leave exactly one status key in the shared filter set.
        assertEquals(new HashSet<>(java.util.Arrays.asList("1000")), LPSharedManager.filterStatus);
        final TextView badge = activity.getActionBar().getCustomView().findViewById(R.id.textViewRight);
        // The badge counts the active filters, so one here.
        assertEquals("1", badge.getText().toString());
        waitFor("occupied stations only", () -> activity.arrayLocationsMap.size() < all && activity.arrayLocationsList.size() < 14);
        List<CFLocation> shown = new ArrayList<>(activity.arrayLocationsMap);
        shown.addAll(activity.arrayLocationsList);
        // Both the map and the list must hold only stations with at least one occupied socket
        // whose power is between 0 and 135 inclusive.
        assertTrue(shown.stream().allMatch(l -> hasSocket(l, CFStatus.CFStatusEnum.CFStatusOccupied, 0, 135)));

        // The power range: dragging the upper thumb to the middle.
        filters.setSelection(filters.getCount() - 1);
        waitFor("the power slider", () -> find(filters, v -> v instanceof RangeSeekBar) != null);
        RangeSeekBar<?> bar = (RangeSeekBar<?>) find(filters, v -> v instanceof RangeSeekBar);
        // Starts 2 px inside the right padding, where the upper thumb sits at full range, and
        // drags it to the middle of the bar.
        float right = bar.getWidth() - bar.getPaddingRight() - 2;
        touch(bar, right, bar.getHeight() / 2f, bar.getWidth() / 2f, bar.getHeight() / 2f);
        final float max = LPSharedManager.sharedManager().filterPowerMaximumValue;
        // A thumb in the middle must give an upper bound strictly between 40 and 95.
        assertTrue(max > 40 && max < 95);
        // The badge goes to 2 once the power range also counts as a filter.
        waitFor("stations with a slower occupied socket", () -> "2".equals(badge.getText().toString())
                && activity.arrayLocationsList.stream().allMatch(l -> hasSocket(l, CFStatus.CFStatusEnum.CFStatusOccupied, 0, max)));
        // Guards the allMatch above, which would pass on an empty list.
        assertTrue(activity.arrayLocationsList.size() > 0);
    }

    @Test
    public void aSharedLinkOpensThatStationsDetails() throws Exception {
        // As from another app: the intent comes out of a parcel.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://evstation.example/?loc=L3"));
        // Writing the intent to a parcel and reading it back gives the activity an intent that has
        // been through marshalling.
        Parcel parcel = Parcel.obtain();
        link.writeToParcel(parcel, 0);
        // Rewinds to the start; without it createFromParcel would begin reading at the end of the
        // written data.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        final LPLocationsActivity activity = start(LPLocationsActivity.class, received);
        // The query parameter loc=L3 must open that station's details.
        waitFor("the details of L3", () -> activity.locationTableDetailsView.shown
                && Host.visibleTexts(activity.locationTableDetailsView.expandableListView).contains("Westbahnhof Fast Charging"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xxhdpi")
    public void aClusterOfAvailableStationsHasAClosedRing() throws Exception {
        final LPLocationsActivity activity = startApp();
        // Nineteen available stations at one point form the cluster whose icon is rendered.
        StaticCluster<LocationMapItem> cluster = new StaticCluster<>(new LatLng(48.2, 16.37));
        for (int i = 0; i < 19; i++) {
            CFLocation location = new CFLocation();
            location.coordinate = new LanlaVio.CFCoordinate(48.2, 16.37);
            location.status = new CFStatus();
            location.status.status = CFStatus.CFStatusEnum.CFStatusAvailable;
            cluster.add(new LocationMapItem(location));
        }
        MarkerOptions options = new MarkerOptions();
        ((LocationsClusterRenderer) ReflectionHelpers.getField(activity, "locationsClusterRenderer")).onBeforeClusterRendered(cluster, options);
        // Reads the icon's bitmap out of the private fields of the descriptor that options holds.
        Bitmap icon = ReflectionHelpers.getField(ReflectionHelpers.getField(options, "icon"), "bitmap");
        // Just before the top, where the arc of 19 available stations closes.
        double r = icon.getWidth() / 2.0 - (int) (6 * activity.getResources().getDisplayMetrics().density), angle = Math.toRadians(261);
        int pixel = icon.getPixel((int) (icon.getWidth() / 2.0 + r * Math.cos(angle)), (int) (icon.getHeight() / 2.0 + r * Math.sin(angle)));
        assertEquals(android.graphics.Color.rgb(162, 185, 58), pixel);
    }

    // ---- helpers ----

    static Set<String> ids(Collection<CFLocation> locations) {
        // Collecting into a set drops duplicates and ignores order, so callers compare membership
        // only.
        return locations.stream().map(l -> l.ID).collect(java.util.stream.Collectors.toSet());
    }

    static Set<String> titles(Collection<CFLocation> locations) {
        return locations.stream().map(l -> l.title).collect(java.util.stream.Collectors.toSet());
    }

    static LatLngBounds visible(LPLocationsActivity activity) {
        return activity.locationsMapView.getProjection().getVisibleRegion().latLngBounds;
    }

    Set<String> seedIn(LatLngBounds bounds) throws Exception {
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // resource. The file must be an object with a "locations" array of objects holding lat,
        // lng and id.
        JSONArray seed = new JSONObject(new Scanner(getClass().getResourceAsStream("/standin/seed.json"), "UTF-8").useDelimiter("\\A").next()).getJSONArray("locations");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < seed.length(); i++) {
            if (bounds.contains(new LatLng(seed.getJSONObject(i).getDouble("lat"), seed.getJSONObject(i).getDouble("lng")))) ids.add(seed.getJSONObject(i).getString("id"));
        }
        return ids;
    }

    /**
     * True when any socket of any equipment has the status and a power within min..max inclusive;
     * a station without equipment gives false.
     */
    static boolean hasSocket(CFLocation location, CFStatus.CFStatusEnum status, float min, float max) {
        for (CFEquipment equipment : location.equipment) {
            for (CFSocket socket : equipment.sockets) {
                if (socket.status.status == status && socket.power >= min && socket.power <= max) return true;
            }
        }
        return false;
    }

    static void assertSameLocation(CFLocation expected, CFLocation actual) throws Exception {
        assertEquals(expected.status.status, actual.status.status);
        assertEquals(expected.isCpo, actual.isCpo);
        assertEquals(expected.isManufacturer, actual.isManufacturer);
        assertEquals(expected.isMaintainer, actual.isMaintainer);
        assertEquals(expected.equipment.size(), actual.equipment.size());
        for (int e = 0; e < expected.equipment.size(); e++) {
            assertEquals(expected.equipment.get(e).access, actual.equipment.get(e).access);
            // Loops over the expected socket count, so the actual equipment must have at least as
            // many sockets.
            for (int s = 0; s < expected.equipment.get(e).sockets.size(); s++) {
                CFSocket a = expected.equipment.get(e).sockets.get(s), b = actual.equipment.get(e).sockets.get(s);
                assertEquals(a.status.status, b.status.status);
                assertEquals(a.free, b.free);
            }
        }
    }

    /**
     * Collects the text of each drop-down banner, found by its tag, on the map layout.
     */
    static List<String> banners(LPLocationsActivity activity) {
        List<String> texts = new ArrayList<>();
        ViewGroup map = activity.relativeLayoutLocationsMap;
        List<View> views = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) views.add(map.getChildAt(i));
        // Views removed while still animating out live in this private list, so a banner that is
        // leaving still counts as present.
        List<View> leaving = ReflectionHelpers.getField(map, "mDisappearingChildren");
        if (leaving != null) views.addAll(leaving);
        for (View view : views) {
            if ("LPDropDownAlertView".equals(view.getTag())) texts.add(((TextView) find(view, v -> v instanceof TextView)).getText().toString());
        }
        return texts;
    }

    /**
     * Depth-first, parent before children, with each text trimmed; hidden views are included.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /**
     * Depth-first, root first; returns the first view that passes the test, or null when none
     * does.
     */
    static View find(View root, java.util.function.Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView withText(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
    }

    static View buttonBeside(TextView label) {
        // A left label pairs with the left button and any other label with the right one. The loop
        // climbs the parents until one contains that button id.
        int id = label.getId() == R.id.textViewLeft ? R.id.buttonLeft : R.id.buttonRight;
        for (View v = label; v != null; v = (View) v.getParent()) {
            if (v.findViewById(id) != null) return v.findViewById(id);
        }
        return null;
    }

    static View row(ExpandableListView list, int child) {
        // Builds a fresh row of group 0 from the adapter rather than using the on-screen view.
        // Measuring with 0 (unspecified) and laying out gives it real sizes.
        View row = list.getExpandableListAdapter().getChildView(0, child, false, null, list);
        row.measure(0, 0);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        return row;
    }

    static void clickChild(ExpandableListView list, int group, int child) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // The index into the attached children is the flat position minus the first visible one,
        // so the row must be on screen. Idling the main looper then runs the work the click
        // posted.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static LPSearchLocationsActivity openSearch(LPLocationsActivity activity) {
        activity.findViewById(R.id.buttonSearchBar).performClick();
        // The click only records the intent; Robolectric does not start the activity, so it is
        // built from that intent here.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LPSearchLocationsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LPSearchLocationsActivity.class, intent).setup().visible().get();
    }

    static void type(LPSearchLocationsActivity search, String text) {
        ((EditText) search.getActionBar().getCustomView().findViewById(R.id.editTextSearch)).setText(text);
    }

    static View mapView(LPLocationsActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.locationsMapView).getView();
    }

    static void tapMarker(LPLocationsActivity activity, Marker marker) {
        android.graphics.Point at = activity.locationsMapView.getProjection().toScreenLocation(marker.getPosition());
        // The tap goes to the centre of the marker icon's rectangle around the marker's screen
        // point.
        android.graphics.Rect icon = marker.iconRect(activity.getResources(), at);
        tapMap(activity, icon.centerX(), icon.centerY());
    }

    static void tapMap(LPLocationsActivity activity, float x, float y) {
        touch(mapView(activity), x, y, x, y);
    }

    static void dragMap(LPLocationsActivity activity, float dx, float dy) {
        View map = mapView(activity);
        touch(map, map.getWidth() / 2f, map.getHeight() / 2f, map.getWidth() / 2f + dx, map.getHeight() / 2f + dy);
    }

    /**
     * Sends a down at the start point, two moves (halfway, then the end) and an up at the end, 20
     * ms apart. Equal start and end points make a tap.
     */
    static void touch(View view, float x0, float y0, float x1, float y1) {
        long now = SystemClock.uptimeMillis();
        MotionEvent[] events = {MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0),
                MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0),
                MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, x1, y1, 0),
                MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x1, y1, 0)};
        for (MotionEvent event : events) {
            view.dispatchTouchEvent(event);
            // Each event is recycled once dispatched, then the main looper is idled so posted
            // reactions run before the caller checks.
            event.recycle();
        }
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
