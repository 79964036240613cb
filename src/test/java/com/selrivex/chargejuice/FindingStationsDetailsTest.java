/*
 * Tests a station's details panel opened from the launcher list, the favourites screen and the
 * image viewer. open finds a station by title in arrayLocationsList, clicks its row in group 0
 * with FindingStationsTest.clickChild, and waits until the panel is shown with that title. all
 * builds every group and child view through the adapter, whether on screen or not, while shown
 * reads only the rendered rows. openFavourites reaches the favourites screen through side-menu
 * group 0, child 1. indexOf turns a station ID into its position in the shared manager's
 * favoriteLocations, which the tests use as the group index in the favourites list.
 */
package com.selrivex.chargejuice;

import static com.selrivex.chargejuice.FindingStationsTest.clickChild;
import static com.selrivex.chargejuice.FindingStationsTest.find;
import static com.selrivex.chargejuice.FindingStationsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import LanlaVio.CFEquipment;
import LanlaVio.CFLocation;
import LanlaVio.CFSocket;
import LanlaVio.CFStatus;
import host.Host;

/** Jobs 5-7 and 9 of issue 8: the details panel, favourites, its buttons and the image viewer. */
public class FindingStationsDetailsTest extends AppTestBase {

    @Test
    public void detailsShowTheStationAndItsButtonsWork() throws Exception {
        logIn(JANE, JANE_PASSWORD);
        final LPLocationsActivity activity = startApp();
        final LPLocationTableDetailsView details = openNearest(activity);
        // Partners, both photos and the check-in header load separately; counting starts only once
        // all of them are in.
        waitFor("the details with partners", () -> details.location.cpo != null && details.location.maintainer != null && details.location.manufacturer != null
                && details.stationImages.size() == 2 && all(details).contains(activity.getString(R.string.LocationDetailsHeaderCheckInTitle)));
        // Counts every socket and the available ones to build the expected "available / all" text;
        // for example, one free out of three gives "1 / 3".
        int available = 0, all = 0;
        for (CFEquipment equipment : details.location.equipment) {
            for (CFSocket socket : equipment.sockets) {
                all++;
                if (socket.status.status == CFStatus.CFStatusEnum.CFStatusAvailable) available++;
            }
        }
        List<String> texts = all(details);
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Stephansplatz Garage", "Stephansplatz 1, 1010 Wien", available + " / " + all,
                "Equipment 1", "Socket 1 - Available", "Charging now", "Owner", "Maintainer", "Manufacturer")));
        ExpandableListView list = details.expandableListView;
        int groups = list.getExpandableListAdapter().getGroupCount();
        // The owner's name is expected in the first child of the third group from the end.
        assertTrue(texts(list.getExpandableListAdapter().getChildView(groups - 3, 0, true, null, list)).contains("Donau Charge GmbH"));

        // Pull to refresh reloads the station.
        details.swipeRefreshLayout.setRefreshing(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(details.swipeRefreshLayout, "mListener")).onRefresh();
        // setRefreshing(true) and then the listener, taken from the layout's mListener field, act
        // like a pull; the panel clears the spinner when the reload ends.
        waitFor("the refresh", () -> !details.swipeRefreshLayout.isRefreshing());

        // A photo opens in the image viewer.
        ViewPager pager = (ViewPager) find(list, v -> v instanceof ViewPager);
        waitFor("the photos in the pager", () -> pager.getAdapter().getCount() == 2 && pager.getChildCount() > 0);
        pager.getChildAt(0).performClick();
        Intent viewer = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LPImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        LPImageViewerActivity image = Robolectric.buildActivity(LPImageViewerActivity.class, viewer).setup().get();
        // assertSame requires the viewer to show the very Bitmap object the panel holds, not a
        // copy.
        assertSame(details.stationImages.get(0), ((BitmapDrawable) image.touchImageView.getDrawable()).getBitmap());

        // Directions, Street View, Share and the socket info.
        list.setSelectedChild(0, 2, true);
        waitFor("the buttons", () -> list.findViewById(R.id.imageButtonDirections) != null);
        list.findViewById(R.id.imageButtonDirections).performClick();
        Intent directions = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The maps URL carries latitude and longitude, each with six decimals.
        assertEquals("http://maps.google.com/maps?daddr=48.208700,16.373000", directions.getDataString());
        list.findViewById(R.id.imageButtonStreetView).performClick();
        Intent street = Shadows.shadowOf(activity).getNextStartedActivity();
        // visible() lays out the decor view so its texts can be read; recreate() below rebuilds
        // the activity as a rotation does.
        org.robolectric.android.controller.ActivityController<LPStreetViewActivity> streetView = Robolectric.buildActivity(LPStreetViewActivity.class, street).setup().visible();
        assertTrue(Host.visibleTexts(streetView.get().getWindow().getDecorView()).contains("Street View\n48.208700, 16.373000"));
        // Turned, it stays at the station.
        assertTrue(Host.visibleTexts(streetView.recreate().get().getWindow().getDecorView()).contains("Street View\n48.208700, 16.373000"));
        list.findViewById(R.id.imageButtonShare).performClick();
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text sits in the Intent wrapped inside the chooser's EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://frontend.example/location/L1", share.getStringExtra(Intent.EXTRA_TEXT));
        list.setSelectedChild(1, 1, true);
        waitFor("the first socket", () -> list.findViewById(R.id.imageButtonInfo) != null);
        tap(list.findViewById(R.id.imageButtonInfo));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The pause lets the dialog's content lay out before its texts are read.
        Host.settle(100);
        List<String> infoTexts = Host.visibleTexts(info.getWindow().getDecorView());
        // The info dialog lists the socket number, plug type and power.
        assertTrue(infoTexts.toString(), infoTexts.containsAll(java.util.Arrays.asList("1", "Type 2", "22.0 kW")));
    }

    @Test
    public void starAddsAFavouriteThatTheFavouritesScreenShowsMapsAndDeletes() throws Exception {
        logIn(JANE, JANE_PASSWORD);
        final LPLocationsActivity activity = startApp();
        final LPLocationTableDetailsView details = open(activity, "Rathaus Parking");
        // imageButtonRight is the star; it is tapped only once the station's partners have loaded
        // and the button is shown.
        waitFor("the station's partners", () -> details.location.cpo != null && details.imageButtonRight.isShown());
        details.imageButtonRight.performClick();
        // Saved and read back from the preferences as it was.
        LPSharedManager.sharedManager().loadFavoriteLocations();
        assertEquals(1, LPSharedManager.sharedManager().favoriteLocations.size());
        FindingStationsTest.assertSameLocation(details.location, LPSharedManager.sharedManager().favoriteLocations.get(0));

        // The favourites screen lists what the server holds; MAP shows it, DELETE removes it.
        final LPFavoriteLocationsActivity favourites = openFavourites(activity);
        // Three groups means the account's two favourites plus the new one.
        waitFor("the new favourite from the server", () -> favourites.listViewAdapter.getGroupCount() == 3);
        final int group = indexOf("L2");
        assertTrue(texts(favourites.listViewAdapter.getChildView(group, 0, false, null, favourites.expandableListView)).contains("Rathaus Parking"));
        clickChild(favourites.expandableListView, group, 0);
        waitFor("the station opened", () -> favourites.expandableListView.findViewById(R.id.buttonMap) != null);
        // The details panel is hidden first, so the wait after MAP proves that MAP opened it
        // again.
        activity.hideLocationTableDetailsAnimated(false);
        tap(favourites.expandableListView.findViewById(R.id.buttonMap));
        // MAP closes the favourites screen, selects L2 on the launcher and turns clustering off.
        assertTrue(favourites.isFinishing());
        assertEquals("L2", activity.selectedLocation.ID);
        assertFalse(((android.widget.Switch) activity.findViewById(R.id.clusteringSwitch)).isChecked());
        waitFor("its details", () -> activity.locationTableDetailsView.shown && shown(activity.locationTableDetailsView).contains("Rathaus Parking"));

        final LPFavoriteLocationsActivity again = openFavourites(activity);
        waitFor("the favourites", () -> again.listViewAdapter.getGroupCount() == 3);
        clickChild(again.expandableListView, indexOf("L2"), 0);
        waitFor("the buttons", () -> again.expandableListView.findViewById(R.id.buttonDelete) != null);
        tap(again.expandableListView.findViewById(R.id.buttonDelete));
        // DELETE removes the row at once; the reopened screen then confirms the server no longer
        // holds it.
        assertEquals(2, again.listViewAdapter.getGroupCount());
        final LPFavoriteLocationsActivity empty = openFavourites(activity);
        waitFor("the server's list without it", () -> empty.listViewAdapter.getGroupCount() == 2 && indexOf("L2") < 0);
    }

    @Test
    public void loggedOutFavouritesOpenEachEquipmentsSockets() throws Exception {
        logIn(JANE, JANE_PASSWORD);
        final LPLocationsActivity activity = startApp();
        final LPFavoriteLocationsActivity favourites = openFavourites(activity);
        // This account starts with two favourites.
        waitFor("the favourites kept", () -> favourites.listViewAdapter.getGroupCount() == 2);
        // Logged out as the menu does; the kept favourites still show.
        LPSharedManager.sharedManager().deleteLoggedUser();
        final LPFavoriteLocationsActivity loggedOut = openFavourites(activity);
        final ExpandableListView list = loggedOut.expandableListView;
        final int group = indexOf("L1");
        clickChild(list, group, 0);
        // Rows: location, buttons, equipment 1, its two sockets, equipment 2.
        waitFor("equipment 1's sockets", () -> list.getExpandableListAdapter().getChildrenCount(group) == 6);
        assertEquals("Socket 2 - Occupied", texts(list.getExpandableListAdapter().getChildView(group, 4, false, null, list)).get(0));
        // Child 5 is equipment 2; tapping it adds its two sockets, giving 8 children, and child 7
        // is its second socket.
        clickChild(list, group, 5);
        assertEquals(8, list.getExpandableListAdapter().getChildrenCount(group));
        assertEquals("Socket 2 - Available", texts(list.getExpandableListAdapter().getChildView(group, 7, true, null, list)).get(0));
    }

    @Test
    public void aTimedRefreshShowsWhoIsChargingInTheOpenDetails() throws Exception {
        final LPLocationsActivity activity = startApp();
        final LPLocationTableDetailsView details = openNearest(activity);
        Host.settle(300);
        // Nobody is logged in yet, so the panel has no charging section.
        assertFalse(shown(details).contains(activity.getString(R.string.LocationDetailsHeaderChargingTitle)));
        logIn(JANE, JANE_PASSWORD);
        // What the one-minute timer runs.
        ReflectionHelpers.callInstanceMethod(activity, "refreshUser");
        final ExpandableListView list = details.expandableListView;
        waitFor("who is charging", () -> all(details).contains(activity.getString(R.string.LocationDetailsHeaderChargingTitle))
                && list.getCount() == list.getAdapter().getCount());
        // The charging group follows one group per equipment plus one more, hence 1 + equipment
        // count.
        list.setSelectedGroup(1 + details.location.equipment.size());
        waitFor("the charging group in view", () -> shown(details).contains(activity.getString(R.string.LocationDetailsHeaderChargingTitle)));
    }

    // ---- helpers ----

    static List<String> all(LPLocationTableDetailsView details) {
        ExpandableListView list = details.expandableListView;
        android.widget.ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> texts = new java.util.ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            texts.addAll(texts(adapter.getGroupView(g, false, null, list)));
            // Child views are built with no view to reuse, so hidden and collapsed rows are read
            // too.
            for (int c = 0; c < adapter.getChildrenCount(g); c++) texts.addAll(texts(adapter.getChildView(g, c, false, null, list)));
        }
        return texts;
    }

    static List<String> shown(LPLocationTableDetailsView details) {
        return Host.visibleTexts(details.expandableListView);
    }

    LPLocationTableDetailsView openNearest(final LPLocationsActivity activity) throws Exception {
        return open(activity, "Stephansplatz Garage");
    }

    LPLocationTableDetailsView open(final LPLocationsActivity activity, final String title) throws Exception {
        tap(activity.findViewById(R.id.tabBarNavigationButtonList));
        waitFor("the list", () -> activity.arrayLocationsList.size() > 0);
        int row = 0;
        while (!activity.arrayLocationsList.get(row).title.equals(title)) row++;
        clickChild(activity.locationsListView, 0, row);
        final LPLocationTableDetailsView details = activity.locationTableDetailsView;
        waitFor("the details", () -> details.shown && shown(details).contains(title));
        return details;
    }

    static int indexOf(String id) {
        List<CFLocation> favourites = LPSharedManager.sharedManager().favoriteLocations;
        // Returns -1 when the ID is not among the stored favourites.
        for (int i = 0; i < favourites.size(); i++) if (favourites.get(i).ID.equals(id)) return i;
        return -1;
    }

    LPFavoriteLocationsActivity openFavourites(LPLocationsActivity activity) throws Exception {
        tap(activity.getActionBar().getCustomView().findViewById(R.id.imageButtonLeft));
        // The menu's group 0, child 1 opens favourites; the fired Intent is then built into a
        // visible activity.
        ExpandableListView menu = activity.findViewById(R.id.menuListView);
        clickChild(menu, 0, 1);
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return Robolectric.buildActivity(LPFavoriteLocationsActivity.class, intent).setup().visible().get();
    }
}
