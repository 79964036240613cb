/*
 * Drives the app's charging flows through its real screens on Robolectric's paused main looper,
 * polling with waitFor until the server's answers have reached the views. Helpers find rows by
 * their visible texts, scroll lists so a wanted row is attached before reading it, and tap or
 * touch buttons inside them, while session() goes straight through the app's client to set up or
 * end sessions the screens have not yet seen. Two pieces of state outlive a single call:
 * StandInServer's static paid flag, reset after every test, and the LPSharedManager singleton,
 * whose stored credential and sessions each later step reads. Whether a test logs in before or
 * after starting the launcher matters, because a socket offers ON only once a user is logged in.
 */
package com.selrivex.chargejuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import LanlaVio.CFSession;
import LanlaVio.LanlaVio_2;
import SolroVan.LPOAuthCredential;
import host.Host;
import standin.StandInServer;

/** Charging: free and paid starts, the charging bar and its list, stopping, the sessions history. */
public class ChargingTest extends AppTestBase {

    /**
     * The activity manager holds the running processes only once one is made for the app; a
     * launcher's timer left from an earlier test may ask before this test's app has made it.
     */
    @Before
    public void runningProcess() {
        // The returned manager is not kept; only the call's effect of creating it is needed.
        org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ACTIVITY_SERVICE);
    }

    @After
    public void unpaid() {
        // The flag is static, so without this reset a test that set it true would leave billing
        // answering paid for every later test.
        ReflectionHelpers.setStaticField(StandInServer.class, "paid", false);
    }

    private static void idle() {
        // With the looper paused, posted work runs only when drained here, so every helper that
        // scrolls or taps idles before it reads a view.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View view) {
        // getChildAt gives null for a row that is scrolled off or not yet laid out; an empty list
        // then makes the callers' contains checks fail, so a waitFor polls again instead of
        // throwing.
        return view == null ? new ArrayList<String>() : Host.visibleTexts(view);
    }

    /** A finger's tap delivered through the window, as the screen hands it to the view under it. */
    private static void touch(Activity activity, View target) {
        // Window coordinates, so the point lands where the screen shows the view, whatever its
        // parents.
        int[] at = new int[2];
        target.getLocationInWindow(at);
        // The centre of the view: one at (100, 400) sized 200 by 60 is touched at (200, 430).
        float x = at[0] + target.getWidth() / 2f, y = at[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one event time and carry no meta state, which makes them read as a
            // quick tap rather than a long press.
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            // The decor view routes the event by hit testing, so the view that lies on top at that
            // point is the one that receives it.
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            // Dispatch is synchronous, so the event can go back to the pool straight after it.
            event.recycle();
        }
        idle();
    }

    /** The row of the expandable list whose texts hold the given one, or null. */
    private static View rowWithText(ExpandableListView list, String text) {
        // Only attached children are searched; a row outside the visible range is not found, and
        // callers retry through waitFor.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens a station's details panel as a user does: the list tab, then the station's row. */
    private static ExpandableListView openStation(final LPLocationsActivity activity, final String title) throws Exception {
        // The list tab has to be showing before locationsListView is filled and searched.
        tap(activity.findViewById(R.id.tabBarNavigationButtonList));
        final ExpandableListView list = activity.locationsListView;
        waitFor(title + " in the list", new Callable<Boolean>() {
            public Boolean call() {
                return rowWithText(list, title) != null;
            }
        });
        View row = rowWithText(list, title);
        // The click goes through the list with the row's flat position, as a user's tap on the row
        // would, which opens the details panel.
        list.performItemClick(row, list.getPositionForView(row), 0);
        final LPLocationTableDetailsView details = activity.locationTableDetailsView;
        waitFor("the details of " + title, new Callable<Boolean>() {
            public Boolean call() {
                // shown alone can hold before the new station arrives, so the title, the loaded
                // equipment and at least one drawn row are all required before sockets are looked
                // up.
                return details.shown && title.equals(details.location.title) && details.location.equipment != null
                        && details.expandableListView.getChildCount() > 0;
            }
        });
        return details.expandableListView;
    }

    /** The row of a socket of an equipment group (both 1-based) in the details panel, scrolled into view. */
    private static View socketRow(ExpandableListView list, int equipment, int socket) {
        // Being 1-based, the numbers go in unchanged as group and child positions, so group 0 and
        // child 0 are the rows that come before the first equipment and its first socket.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(equipment, socket));
        // Scrolling to the row makes it an attached child; the idle runs the layout that attaches
        // it.
        list.setSelection(flat);
        idle();
        // Attached children are indexed from the first visible position; if layout has not caught
        // up this may be null, which texts() turns into an empty list.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static void waitForSocket(final ExpandableListView list, final int equipment, final int socket, final String text) throws Exception {
        waitFor("socket " + socket + " showing " + text, new Callable<Boolean>() {
            public Boolean call() {
                // socketRow scrolls again on every poll, so the row stays attached while the
                // server's answer is on its way.
                return texts(socketRow(list, equipment, socket)).contains(text);
            }
        });
    }

    private static void waitForDialog(final String text) throws Exception {
        waitFor("a dialog saying " + text, new Callable<Boolean>() {
            public Boolean call() {
                // Only the latest dialog is checked; an earlier one with the same text fails once
                // it has been dismissed, because isShowing is then false.
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
            }
        });
    }

    private static void waitForBar(final LPLocationsActivity activity, final boolean shown) throws Exception {
        waitFor("the charging bar " + (shown ? "shown" : "hidden"), new Callable<Boolean>() {
            public Boolean call() {
                // isShown needs the view and all its ancestors visible, so a bar hidden through a
                // parent counts as hidden.
                return activity.findViewById(R.id.chargingViewBattery).isShown() == shown;
            }
        });
    }

    /**
     * Waits for the bar that the launcher's first refresh of the sessions shows. The app's requests
     * share one client's headers, which a request fired among others may lose; the launcher's timer
     * then repeats the refresh a minute later, and this repeats it sooner.
     */
    private static void waitForBarAtStart(final LPLocationsActivity activity) throws Exception {
        waitFor("the charging bar", new Callable<Boolean>() {
            // The counter lives in the callable, so it counts the polls of this one wait.
            int steps = 0;

            public Boolean call() {
                // The 80th, 160th and so on polls each fire an extra refresh; the time between
                // them depends on how often Host.waitFor polls.
                if (++steps % 80 == 0) {
                    LPSharedManager.sharedManager().refreshSessions(new LPSharedManager.RefreshSessionsListener() {
                        public void successful(ArrayList<CFSession> sessions) {
                            // A refresh only fetches; sessionsChanged is what hands the new list
                            // to the launcher, which draws the bar from it.
                            activity.sessionsChanged();
                        }

                        // A failed extra refresh is ignored: the next 80th poll tries again and
                        // the wait's own limit still applies.
                        public void failure(Throwable error) {
                        }
                    });
                }
                return activity.findViewById(R.id.chargingViewBattery).isShown();
            }
        });
    }

    /** The texts of a list's rows, one list per row. */
    private static List<List<String>> rows(ListView list) {
        // Only attached rows are read, so a long list gives just its visible part.
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    private static void choosePayment(LPLocationsActivity activity, String text) {
        ListView methods = (ListView) activity.findViewById(R.id.listViewPaymentMethods);
        // Rows are matched by any of their texts, so the label must equal one text of the row
        // exactly.
        for (int i = 0; i < methods.getChildCount(); i++) {
            if (texts(methods.getChildAt(i)).contains(text)) {
                // The tap goes to the row's layoutPaymentMethod view, not to the row itself.
                tap(methods.getChildAt(i).findViewById(R.id.layoutPaymentMethod));
                return;
            }
        }
        // The message lists every row that was seen, to show what the panel offered instead.
        throw new AssertionError("no payment method " + text + " in " + rows(methods));
    }

    /** Opens the paid panel from a socket's ON and waits for its prices and payment methods. */
    private static void openStartPanel(final LPLocationsActivity activity, ExpandableListView details, int equipment, int socket) throws Exception {
        // ON shows only for a logged-in user at a free socket, so this also waits for the login to
        // reach the panel.
        waitForSocket(details, equipment, socket, "ON");
        tap(socketRow(details, equipment, socket).findViewById(R.id.buttonCharge));
        waitFor("the start-charging panel with prices and payment methods", new Callable<Boolean>() {
            public Boolean call() {
                // The panel counts as ready once its prices have rows and more than two payment
                // rows have been drawn; before that, a tap on start may find no method to choose.
                return activity.locationTableDetailsView.startChargingView.shown
                        && ((ListView) activity.findViewById(R.id.listViewPricingList)).getChildCount() > 0
                        && ((ListView) activity.findViewById(R.id.listViewPaymentMethods)).getChildCount() > 2;
            }
        });
    }

    /** Starts a free session at socket 1 of the equipment, or stops the given one, through the app's client. */
    private static CFSession session(final String equipment, final String stop) throws Exception {
        // The listener appends to made, and the wait ends when exactly one answer has arrived.
        final List<CFSession> made = new ArrayList<>();
        LanlaVio_2.CFSessionCreateListener listener = new LanlaVio_2.CFSessionCreateListener() {
            public void successful(CFSession session) {
                made.add(session);
            }

            public void failure(String error) {
                // A failure throws inside the callback and leaves made empty, so unless the throw
                // reaches the test, the wait below runs out after its 30 seconds.
                throw new AssertionError(error);
            }
        };
        // The token comes from the stored credential, so a user must have logged in before this is
        // called.
        String token = LPSharedManager.sharedManager().getStoredCredential().accessToken;
        if (stop == null) {
            // Socket 1 is fixed here and the first argument is null; the session starts free, with
            // no payment chosen.
            LPSharedManager.sharedManager().chargeFunctions.createSession(null, equipment, 1, token, listener);
        } else {
            // Stopping takes the session's id and answers through the same listener with the
            // stopped session.
            LPSharedManager.sharedManager().chargeFunctions.stopSession(stop, token, listener);
        }
        waitFor("the server's answer", new Callable<Boolean>() {
            public Boolean call() {
                return made.size() == 1;
            }
        });
        // The first answer is the only one, since the wait demanded a size of exactly one.
        return made.get(0);
    }

    @Test
    public void freeChargingStartsASessionOnceLoggedIn() throws Exception {
        // Started before any login, so the panel first shows the sockets as a guest sees them.
        LPLocationsActivity activity = startApp();
        ExpandableListView details = openStation(activity, "Rathaus Parking");
        waitForSocket(details, 1, 1, "Socket 1 - Available");
        // A guest sees the socket as available but gets no ON button to start charging.
        assertFalse(texts(socketRow(details, 1, 1)).contains("ON"));

        logIn(JANE, JANE_PASSWORD);
        // The panel drawn before login is opened again so that it reflects the logged-in user.
        details = openStation(activity, "Rathaus Parking");
        waitForSocket(details, 1, 1, "ON");
        tap(socketRow(details, 1, 1).findViewById(R.id.buttonCharge));
        waitForDialog("Charging has started.");
        // OFF replacing ON shows that the socket now belongs to a running session of this user.
        waitForSocket(details, 1, 1, "OFF");
        assertTrue(texts(socketRow(details, 1, 1)).contains("Socket 1 - Occupied"));
        // The launcher's bar appears once it learns of the new session.
        waitForBar(activity, true);
    }

    @Test
    public void paidChargingUsesTheChosenCard() throws Exception {
        // Logging in first means the launcher's first load already carries the user.
        logIn(JANE, JANE_PASSWORD);
        LPLocationsActivity activity = startApp();
        ExpandableListView details = openStation(activity, "Stephansplatz Garage");
        openStartPanel(activity, details, 1, 1);
        // Each pricing row holds a single text, so the whole price list is compared row for row.
        assertEquals(Arrays.asList(Arrays.asList("Energy (per kWh):0.35 EUR"), Arrays.asList("Parking time (per minute):0.02 EUR")),
                rows((ListView) activity.findViewById(R.id.listViewPricingList)));

        // The seed user's card is chosen out of the payment rows.
        choosePayment(activity, "Visa: **** 1111");
        // Billing answers unpaid: the card is declined and the panel stays; the history below
        // shows that the server kept no session of it.
        tap(activity.findViewById(R.id.buttonStartCharging));
        waitForDialog("The card was declined.");
        // After the decline the panel stays open, so the user can try again or pick another
        // method.
        assertTrue(activity.locationTableDetailsView.startChargingView.shown);

        // Flipping the static flag makes billing answer paid from here on; unpaid() puts it back
        // after the test.
        ReflectionHelpers.setStaticField(StandInServer.class, "paid", true);
        tap(activity.findViewById(R.id.buttonStartCharging));
        waitForDialog("Charging has started.");
        waitForSocket(details, 1, 1, "OFF");
        // A successful start closes the panel, unlike the declined attempt.
        waitFor("the panel to close", new Callable<Boolean>() {
            public Boolean call() {
                return !activity.locationTableDetailsView.startChargingView.shown;
            }
        });
        // The history is started on its own, and its search narrows it to the payment kind used
        // here; exactly one row means the declined attempt left no session behind.
        final LPSessionsHistoryActivity history = start(LPSessionsHistoryActivity.class);
        ((EditText) history.findViewById(R.id.editTextSearch)).setText("braintree");
        waitFor("the card session in the history", new Callable<Boolean>() {
            public Boolean call() {
                List<List<String>> rows = rows(history.listView);
                return rows.size() == 1 && rows.get(0).contains("Stephansplatz Garage");
            }
        });
    }

    @Test
    public void paidChargingRules() throws Exception {
        logIn(JANE, JANE_PASSWORD);
        final LPLocationsActivity activity = startApp();
        ExpandableListView details = openStation(activity, "Stephansplatz Garage");
        // The holiday wallet (5.00 EUR) does not cover the DC charger's reservation: the server's
        // reason shows, the panel stays and the socket stays free.
        int group = details.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2));
        // Equipment group 2's header is scrolled into view and clicked, which opens the group so
        // its socket rows exist for openStartPanel.
        details.setSelection(group);
        idle();
        // The header's attached child is found from its flat position less the first visible
        // position.
        details.performItemClick(details.getChildAt(group - details.getFirstVisiblePosition()), group, 0);
        openStartPanel(activity, details, 2, 1);
        // The wallet row's text carries its balance, so the label has to match it exactly.
        choosePayment(activity, "Holiday wallet: 5.0 EUR");
        tap(activity.findViewById(R.id.buttonStartCharging));
        // The dialog shows the server's own reason, including the reservation sum it asked for.
        waitForDialog("The wallet balance does not cover the reservation of 30.00 EUR");
        assertTrue(activity.locationTableDetailsView.startChargingView.shown);
        tap(activity.findViewById(R.id.buttonCancelCharging));
        // Cancelling hides the panel straight away, with no server round trip, so no wait is
        // needed.
        assertFalse(activity.locationTableDetailsView.startChargingView.shown);
        // ON again shows that no session was started on the DC socket.
        waitForSocket(details, 2, 1, "ON");
    }

    @Test
    public void chargingBarListsActiveSessions() throws Exception {
        // This seed user already has a running session, so the bar shows as soon as the sessions
        // arrive.
        logIn("john@example.com", "secret34");
        final LPLocationsActivity activity = startApp();
        // The plain bar wait could miss it when the first refresh loses its headers; this one
        // keeps repeating the refresh.
        waitForBarAtStart(activity);
        // The bar is reached through the window, the way a finger reaches whatever lies on top.
        touch(activity, activity.findViewById(R.id.chargingViewBattery));
        final ExpandableListView list = activity.chargingLocationsView.expandableListView;
        waitFor("the charging list", new Callable<Boolean>() {
            public Boolean call() {
                // Two rows: the station's header and its socket row, whose OFF button is waited
                // for.
                return activity.chargingLocationsView.shown && list.getChildCount() == 2 && texts(list.getChildAt(1)).contains("OFF");
            }
        });
        // The header row holds nothing but the station's title.
        assertEquals(Arrays.asList("Stephansplatz Garage"), texts(list.getChildAt(0)));
        assertTrue(texts(list.getChildAt(1)).contains("Socket: Type 2 Mennekes"));

        // Clicking a session's socket row opens that station in the details panel.
        list.getChildAt(1).performClick();
        idle();
        assertEquals("Stephansplatz Garage", activity.locationTableDetailsView.location.title);
        assertTrue(activity.locationTableDetailsView.shown);

        // OFF in the charging list stops the session, and the bar hides once no session remains.
        tap(list.getChildAt(1).findViewById(R.id.buttonCharge));
        waitForDialog("Charging has stopped.");
        waitForBar(activity, false);
    }

    @Test
    public void chargingListFollowsTheSessionsOrder() throws Exception {
        logIn(JANE, JANE_PASSWORD);
        final LPLocationsActivity activity = startApp();
        // Three free sessions, newest last: the list shows them newest first, each with its station.
        for (String equipment : new String[] {"E3", "E9", "E16"}) {
            // Sessions made through the client are unknown to the screens until the refresh below.
            session(equipment, null);
        }
        LPSharedManager.sharedManager().locationsActivity.locationTableDetailsView.refreshSessions();
        waitForBar(activity, true);
        // Every kept session needs a location id, since the charging list groups its rows by
        // station.
        for (CFSession kept : LPSharedManager.sharedManager().getSessions()) {
            assertNotNull(kept.locationId);
        }
        touch(activity, activity.findViewById(R.id.chargingViewBattery));
        final ExpandableListView list = activity.chargingLocationsView.expandableListView;
        waitFor("the stations newest first, each with its socket", new Callable<Boolean>() {
            public Boolean call() {
                // Headers sit at rows 0, 2 and 4, each followed by its socket row; the newest
                // session (E16) comes first and the oldest (E3) last.
                return texts(rowAt(list, 0)).equals(Arrays.asList("Klosterneuburg Town Hall"))
                        && texts(rowAt(list, 2)).equals(Arrays.asList("Hotel Belvedere Garden"))
                        && texts(rowAt(list, 4)).equals(Arrays.asList("Rathaus Parking")) && texts(rowAt(list, 5)).contains("OFF");
            }
        });
    }

    @Test
    public void offStopsTheSessionInTheDetailsPanel() throws Exception {
        logIn("john@example.com", "secret34");
        LPLocationsActivity activity = startApp();
        // The details panel takes the running session from the sessions the launcher has loaded.
        waitForBarAtStart(activity);
        ExpandableListView details = openStation(activity, "Stephansplatz Garage");
        // Socket 2 of the first equipment carries the seed session, so it shows OFF rather than
        // ON.
        waitForSocket(details, 1, 2, "OFF");
        tap(socketRow(details, 1, 2).findViewById(R.id.buttonCharge));
        waitForDialog("Charging has stopped.");
        // Once stopped, the socket is free again and offers ON.
        waitForSocket(details, 1, 2, "Socket 2 - Available");
        assertTrue(texts(socketRow(details, 1, 2)).contains("ON"));
        waitForBar(activity, false);
    }

    @Test
    public void favouritesStartAndStopCharging() throws Exception {
        logIn(JANE, JANE_PASSWORD);
        LPLocationsActivity activity = startApp();
        // The favourites screen is started on top of the launcher, which still updates its bar
        // from the shared sessions.
        final LPFavoriteLocationsActivity favourites = start(LPFavoriteLocationsActivity.class);
        final ExpandableListView list = favourites.expandableListView;
        final int socket = openFavouriteSocket(list);
        // The socket row is read from its flat position without scrolling; it was attached by
        // openFavouriteSocket.
        tap(list.getChildAt(socket - list.getFirstVisiblePosition()).findViewById(R.id.buttonCharge));
        waitFor("the start-charging panel", new Callable<Boolean>() {
            public Boolean call() {
                // More than two payment rows tells that the payment methods have loaded.
                return favourites.startChargingView.shown && ((ListView) favourites.findViewById(R.id.listViewPaymentMethods)).getChildCount() > 2;
            }
        });
        tap(favourites.findViewById(R.id.buttonStartCharging));
        waitForDialog("Charging has started.");
        waitFor("OFF on the first socket", new Callable<Boolean>() {
            public Boolean call() {
                return texts(list.getChildAt(socket - list.getFirstVisiblePosition())).contains("OFF");
            }
        });
        waitForBar(activity, true);
        // The start dialog has to be gone before OFF is tapped, so the next dialog checked is the
        // stop one.
        waitFor("the dialog to close", new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });

        // The same row's button now reads OFF and stops the session.
        tap(list.getChildAt(socket - list.getFirstVisiblePosition()).findViewById(R.id.buttonCharge));
        waitForDialog("Charging has stopped.");
        waitFor("ON on the first socket again", new Callable<Boolean>() {
            public Boolean call() {
                return texts(list.getChildAt(socket - list.getFirstVisiblePosition())).contains("ON");
            }
        });
        waitForBar(activity, false);
    }

    /** Opens Stephansplatz Garage in the favourites, waits for ON on its first socket and returns that row's position. */
    private static int openFavouriteSocket(final ExpandableListView list) throws Exception {
        // The favourites arrive from the server, so the station's row may not be drawn yet.
        waitFor("the favourites", new Callable<Boolean>() {
            public Boolean call() {
                return rowWithText(list, "Stephansplatz Garage") != null;
            }
        });
        View row = rowWithText(list, "Stephansplatz Garage");
        // Clicking the station's header expands it in place.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Rows of the opened station: location, buttons, equipment 1, its two sockets.
        final int socket = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 3));
        waitFor("ON on the first socket", new Callable<Boolean>() {
            public Boolean call() {
                // The row is read without scrolling; a missing row gives no texts and the wait
                // polls again.
                return texts(list.getChildAt(socket - list.getFirstVisiblePosition())).contains("ON");
            }
        });
        // Callers index attached children with this flat position less the first visible position.
        return socket;
    }

    /** Taps the button; the spinner that it shows must close. */
    private static void tapAndWaitForSpinner(View button) throws Exception {
        // The spinner must already be up when the tap returns, before any answer comes.
        tap(button);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // It must close even when the request behind it fails.
        waitFor("the spinner to close", new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
    }

    @Test
    public void aFailedTokenRefreshEndsTheChargeSpinner() throws Exception {
        logIn(JANE, JANE_PASSWORD);
        LPLocationsActivity activity = startApp();
        ExpandableListView details = openStation(activity, "Stephansplatz Garage");
        waitForSocket(details, 1, 1, "ON");
        // The token has expired and the server turns its refresh down.
        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
        // The expiry is in epoch seconds and ten seconds in the past, so the next request first
        // has to refresh the token, which the server refuses.
        credential.setRefreshToken("revoked", System.currentTimeMillis() / 1000 - 10);
        // Storing the credential makes the app's client use the changed one from here on.
        LPSharedManager.sharedManager().storeCredential(credential);
        // The details panel's charge button must end its spinner after the refused refresh.
        tapAndWaitForSpinner(socketRow(details, 1, 1).findViewById(R.id.buttonCharge));

        // The favourites screen runs the same start through its own code path, and it must end its
        // spinner too.
        ExpandableListView list = start(LPFavoriteLocationsActivity.class).expandableListView;
        int socket = openFavouriteSocket(list);
        tapAndWaitForSpinner(list.getChildAt(socket - list.getFirstVisiblePosition()).findViewById(R.id.buttonCharge));
    }

    @Test
    public void startWithNothingToPayWithOrLoggedOutShowsAnError() throws Exception {
        // Maria has no wallet and no card.
        logIn("maria@example.com", "secret56");
        final LPLocationsActivity activity = startApp();
        ExpandableListView details = openStation(activity, "Stephansplatz Garage");
        waitForSocket(details, 1, 1, "ON");
        // The panel opens even though the user has nothing to pay with.
        tap(socketRow(details, 1, 1).findViewById(R.id.buttonCharge));
        waitFor("the start-charging panel", new Callable<Boolean>() {
            public Boolean call() {
                return activity.locationTableDetailsView.startChargingView.shown;
            }
        });
        tap(activity.findViewById(R.id.buttonStartCharging));
        // With no payment method to use, starting gives an error dialog and no session.
        waitForDialog("Charging error");
        // The first error must close before the second start, so the check below sees a new
        // dialog.
        waitFor("the error to close", new Callable<Boolean>() {
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        // Logged out from the menu while the panel stays.
        LPSharedManager.sharedManager().deleteLoggedUser();
        // Without a logged-in user, starting must end in the same error dialog.
        tap(activity.findViewById(R.id.buttonStartCharging));
        waitForDialog("Charging error");
    }

    @Test
    public void chargingListDrawsWhileStationsLoadAndEndsItsSpinners() throws Exception {
        logIn(JANE, JANE_PASSWORD);
        final LPLocationsActivity activity = startApp();
        // Sessions at two stations, kept so they can be stopped later by id.
        CFSession rathaus = session("E3", null);
        CFSession townHall = session("E16", null);
        // The screens learn of the sessions only through this refresh.
        activity.locationTableDetailsView.refreshSessions();
        waitForBar(activity, true);
        touch(activity, activity.findViewById(R.id.chargingViewBattery));
        final LPChargingLocationsView view = activity.chargingLocationsView;
        final ExpandableListView list = view.expandableListView;
        waitFor("both stations", new Callable<Boolean>() {
            public Boolean call() {
                // Two stations give four rows, a header and one socket row for each.
                return view.cfLocations.size() == 2 && list.getChildCount() == 4;
            }
        });

        // A pull, and the rows drawn again while the second station's answer is on its way.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(view.swipeRefreshLayout, "mListener")).onRefresh();
        // A pull empties cfLocations and fills it again as answers arrive; main-looper tasks run
        // one at a time so this check falls between them and stops at the first station.
        while (view.cfLocations.isEmpty()) {
            if (!Shadows.shadowOf(Looper.getMainLooper()).isIdle()) {
                Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                // When the looper has nothing to run, the short sleep lets the server's answer
                // come in on another thread.
                Thread.sleep(5);
            }
        }
        // The half-loaded state: one station's details are in while both stations' ids are listed.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(view.cfLocations.size(), view.locations.size()));
        for (int group = 0; group < 2; group++) {
            // Each group and its first child are drawn directly, with no recycled view, at that
            // moment; the test needs them to draw without throwing.
            view.listAdapter.getGroupView(group, true, null, list);
            view.listAdapter.getChildView(group, 0, true, null, list);
        }
        // Once the second answer arrives, both stations and the last socket's OFF come back.
        waitFor("both stations again", new Callable<Boolean>() {
            public Boolean call() {
                return view.cfLocations.size() == 2 && texts(rowAt(list, 3)).contains("OFF");
            }
        });

        // Rathaus' session ends elsewhere and the launcher's timed refresh learns it; its button
        // then closes the spinner it shows.
        session(null, rathaus.id);
        final List<CFSession> refreshed = new ArrayList<>();
        // Refreshing and then calling sessionsChanged does what the launcher's timed refresh does.
        LPSharedManager.sharedManager().refreshSessions(new LPSharedManager.RefreshSessionsListener() {
            public void successful(ArrayList<CFSession> sessions) {
                activity.sessionsChanged();
                refreshed.addAll(sessions);
            }

            public void failure(Throwable error) {
            }
        });
        waitFor("the sessions", new Callable<Boolean>() {
            public Boolean call() {
                return !refreshed.isEmpty();
            }
        });
        // The group is the station's index among the ids that the charging view lists.
        int group = view.locations.indexOf(rathaus.locationId);
        // The button of a session that has already ended shows a spinner, which must still close.
        tapAndWaitForSpinner(rowAt(list, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0))).findViewById(R.id.buttonCharge));

        // With no session left, a pull ends its spinner.
        session(null, townHall.id);
        // The spinner is set running first, as a pull would leave it, since onRefresh alone does
        // not start it.
        view.swipeRefreshLayout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(view.swipeRefreshLayout, "mListener")).onRefresh();
        waitFor("the refresh to end", new Callable<Boolean>() {
            public Boolean call() {
                // The refresh must stop the spinner even with no session left.
                return !view.swipeRefreshLayout.isRefreshing();
            }
        });
    }

    @Test
    public void theLaunchersTimersEndWithItsScreen() throws Exception {
        // Timer threads already running, from earlier tests or the app, are left out of the count.
        Set<Thread> before = timerThreads();
        ActivityController<LPLocationsActivity> launcher = Robolectric.buildActivity(LPLocationsActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible();
        // The launcher's user refresh and its charging bar each run a timer.
        final Set<Thread> timers = timerThreads();
        timers.removeAll(before);
        // Exactly the two new timers the comment above names, no more.
        assertEquals(2, timers.size());
        // Taking the launcher through the end of its lifecycle must stop both of its timers.
        launcher.pause().stop().destroy();
        waitFor("the user refresh's and the charging bar's timers to end", new Callable<Boolean>() {
            public Boolean call() {
                // Only live threads are collected, so disjoint means each of the two timers has
                // ended.
                return java.util.Collections.disjoint(timerThreads(), timers);
            }
        });
    }

    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The class is compared by name, since java.util's timer thread class is not public.
            if (thread.getClass().getName().equals("java.util.TimerThread") && thread.isAlive()) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void sessionsHistoryPagesRefreshesAndSearches() throws Exception {
        // The zone is fixed so that the session's start and stop times format as expected, and it
        // is restored in the finally block.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
        try {
            logIn(JANE, JANE_PASSWORD);
            LPLocationsActivity activity = startApp();
            for (int i = 0; i < 10; i++) {
                // Ten sessions are started and stopped one after another; with the seed user's
                // single past session that makes the eleven the history counts.
                session(null, session("E3", null).id);
            }
            // The action bar's left button opens the side menu.
            tap(activity.getActionBar().getCustomView().findViewById(R.id.imageButtonLeft));
            LPMenuActivity menu = (LPMenuActivity) activity.getSupportFragmentManager().findFragmentById(R.id.menu_left_frame);
            clickRow(menu.expandableListView, "Charging history");
            // The menu click starts the history through an intent, which is checked and then used
            // to start the screen.
            Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(LPSessionsHistoryActivity.class.getName(), intent.getComponent().getClassName());
            final LPSessionsHistoryActivity history = start(LPSessionsHistoryActivity.class, intent);
            final ListView list = history.listView;
            final List<String> past = Arrays.asList("Stephansplatz Garage", "Energy: 15 kWh", "Cost: 10 EUR",
                    "Start: 2024-3-2 18:10:00", "Stop: 2024-3-2 19:40:00");

            // Ten at a time, newest first, then the load-more row.
            waitForRow(list, 10, Arrays.asList("Load more sessions", "10 / 11"));
            // Ten session rows plus the load-more row.
            assertEquals(11, list.getAdapter().getCount());
            // The newest session comes first, and it is one of those just made at Rathaus Parking.
            assertTrue(texts(rowAt(list, 0)).contains("Rathaus Parking"));
            // Load more appends the next page, so row 10 then holds the seed's past session.
            list.performItemClick(rowAt(list, 10), 10, 0);
            waitForRow(list, 10, past);

            // The search box asks the server for the sessions that match; the reset button clears it.
            ((EditText) history.findViewById(R.id.editTextSearch)).setText("wallet");
            // A search that matches only the past session leaves it as the list's only row.
            waitForRow(list, -1, past);
            tap(history.findViewById(R.id.imageButtonReset));
            // The reset clears the search and brings back the first page.
            waitForRow(list, 10, Arrays.asList("Load more sessions", "10 / 11"));

            // Pulling the list down fetches it again.
            session(null, session("E3", null).id);
            // Scrolling back to the top, since the layout starts a pull only when its list is at
            // the top.
            rowAt(list, 0);
            pull((SwipeRefreshLayout) history.findViewById(R.id.swipeRefreshLayout));
            // One more session raises the count from 11 to 12.
            waitForRow(list, 10, Arrays.asList("Load more sessions", "10 / 12"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static View rowAt(ListView list, int position) {
        // Scrolling first makes the row an attached child, and the idle lays it out.
        list.setSelection(position);
        idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void clickRow(ListView list, String text) {
        // Every adapter position is scrolled into view in turn, so rows below the visible part are
        // found too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(rowAt(list, i)).contains(text)) {
                list.performItemClick(rowAt(list, i), i, 0);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Waits for the row at the position (-1: the only row) to show the texts. */
    private static void waitForRow(final ListView list, final int position, final List<String> expected) throws Exception {
        waitFor("row " + position + " showing " + expected, new Callable<Boolean>() {
            public Boolean call() {
                // -1 asks for a list with exactly one row, which must show the texts.
                if (position < 0) {
                    return list.getAdapter().getCount() == 1 && expected.equals(texts(rowAt(list, 0)));
                }
                // The adapter must have a row at that position before the row is scrolled to and
                // read.
                return list.getAdapter().getCount() > position && expected.equals(texts(rowAt(list, position)));
            }
        });
    }

    /** A finger pulling the list down from its top, then the refresh it starts. */
    private static void pull(final SwipeRefreshLayout layout) throws Exception {
        long now = SystemClock.uptimeMillis();
        // Midway across the layout, so the drag runs down its middle.
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Twenty moves of 30 pixels, each 10 ms apart, take the finger from y 10 to y 610, well
        // past the distance at which a release starts the refresh.
        for (int i = 1; i <= 20; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x, 10 + i * 30, 0));
        }
        // The finger lifts at the last move's point, 220 ms after it came down.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 220, MotionEvent.ACTION_UP, x, 610, 0));
        idle();
        // The spinner must be running once the drag has ended.
        assertTrue("the pull starts the spinner", layout.isRefreshing());
        // The spinner hands the pull to the listener when its view animation ends, in a frame that
        // Robolectric does not draw.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
        // The pull ends when the refresh stops the spinner.
        waitFor("the refresh to end", new Callable<Boolean>() {
            public Boolean call() {
                return !layout.isRefreshing();
            }
        });
    }
}
