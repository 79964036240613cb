/*
 * Drives the charging-station app under Robolectric through its feedback screens: station
 * comments, check-ins, problem reports, the contact form and the terms pages. Most tests start the
 * launcher, sometimes log in, then open a station's details panel with openStation and reach its
 * button row with panelView. started follows the Intent the previous screen fired, checks its
 * target class and builds that activity from it. Each send is then checked against the lists that
 * the server object from Host.server() holds, which held reads by reflection. Loading is
 * asynchronous, so every step that waits on data polls with waitFor, and the @Before hook reports
 * the process as foreground before each test.
 */
package com.selrivex.chargejuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import host.Host;

public class FeedbackTest extends AppTestBase {
    /**
     * Background colour the screens give an input row that failed its check; assertions compare
     * each row's ColorDrawable colour with it.
     */
    private static final int RED = Color.argb(255, 225, 82, 7);

    @Test
    public void commentsAreListedAndASentOneIsStored() throws Exception {
        // The default zone is saved and forced to UTC so the listed dates such as "3/2/24" format
        // the same on any machine; the finally block puts the old zone back so later tests are not
        // affected.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            LPLocationsActivity app = startApp();
            logIn(JANE, JANE_PASSWORD);
            openStation(app, "L1");
            tap(panelView(app, R.id.imageButtonComments));
            CommentsActivity comments = started(app, CommentsActivity.class);
            // listed returns only once two rows are both in the adapter and rendered, so
            // getChildAt(0) and getChildAt(1) are not null here.
            final ListView list = listed(comments, 2);
            // A row's visible texts come in the order author, date, comment text.
            assertEquals("[Jane Doe, 3/2/24, The DC charger is quick, about 40 minutes to 80 percent.]", Host.visibleTexts(list.getChildAt(0)).toString());
            assertEquals("[John Smith, 2/20/24, Both sockets worked fine, the garage is well lit.]", Host.visibleTexts(list.getChildAt(1)).toString());
            // Avatars load after the rows appear, so this polls until both ImageViews hold a
            // drawable.
            waitFor("the avatars", new Callable<Boolean>() {
                public Boolean call() {
                    return avatar(list, 0) && avatar(list, 1);
                }
            });

            // send waits for the screen to finish; tapping the panel button again fires a new
            // CommentsActivity, which must now list three rows with the new comment on top.
            send(comments, "Quiet spot, both plugs free");
            tap(panelView(app, R.id.imageButtonComments));
            List<String> row = Host.visibleTexts(listed(started(app, CommentsActivity.class), 3).getChildAt(0));
            assertEquals("Jane Doe", row.get(0));
            // A comment from today shows only a clock time, so the pattern accepts both 12-hour
            // ("9:05 AM") and 24-hour ("14:05") formats.
            assertTrue(row.get(1), row.get(1).matches("\\d{1,2}:\\d\\d( [AP]M)?"));
            assertEquals("Quiet spot, both plugs free", row.get(2));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void commentRulesTooShortAndRelativeTimes() throws Exception {
        LPLocationsActivity app = startApp();
        logIn(JANE, JANE_PASSWORD);
        openStation(app, "L1");
        tap(panelView(app, R.id.imageButtonComments));
        CommentsActivity comments = started(app, CommentsActivity.class);
        listed(comments, 2);

        // five characters are too few: the field turns red and nothing is sent; typing clears it
        View layout = comments.findViewById(R.id.comment_layout);
        EditText edit = (EditText) comments.findViewById(R.id.comment_edit_text);
        edit.setText("Short");
        tap(comments.findViewById(R.id.buttonUpdateSubmit));
        assertEquals(RED, ((ColorDrawable) layout.getBackground()).getColor());
        // The pause gives a send time to reach the server, so an unchanged count of 2 shows the
        // short text was never sent and the screen stayed open.
        Host.settle(300);
        assertFalse(comments.isFinishing());
        assertEquals(2, held("comments").size());
        // "Short!" now has six characters; the row goes back to the layout's normal colour.
        edit.append("!");
        assertEquals(comments.getResources().getColor(R.color.atlas_background_blue), ((ColorDrawable) layout.getBackground()).getColor());
        // logged out meanwhile (the menu's log out drops the stored credential): sending does not crash
        LPSharedManager.sharedManager().deleteLoggedUser();
        // The six-character text is long enough, but no user is stored any more, so the screen
        // must handle the missing account and the server still holds two comments.
        tap(comments.findViewById(R.id.buttonUpdateSubmit));
        Host.settle(300);
        assertEquals(2, held("comments").size());

        // today shows the time, the day before "Yesterday", the last week a weekday, older the date
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // m is today's local midnight. From it, m + 1 min is 00:01 today (time only), m - 1 h is
        // 23:00 yesterday, m - 70 h is 02:00 three days back (weekday) and m - 8 days is outside
        // the week (date). Milliseconds are not zeroed, but these offsets are far larger than one
        // second.
        long m = midnight.getTimeInMillis();
        long hour = 3600000L;
        java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(comments);
        java.text.DateFormat date = android.text.format.DateFormat.getDateFormat(comments);
        assertEquals(time.format(new java.util.Date(m + 60000)), comments.formatTimeShort(new java.util.Date(m + 60000), time, date));
        assertEquals(comments.getString(R.string.CommentTimeYesterdayDescription), comments.formatTimeShort(new java.util.Date(m - hour), time, date));
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.setTimeInMillis(m - 70 * hour);
        // Calendar.SUNDAY is 1, hence the index DAY_OF_WEEK - 1; the expected weekday names are
        // English.
        String[] days = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        assertEquals(days[threeDaysAgo.get(Calendar.DAY_OF_WEEK) - 1], comments.formatTimeShort(threeDaysAgo.getTime(), time, date));
        java.util.Date old = new java.util.Date(m - 8 * 24 * hour);
        assertEquals(date.format(old), comments.formatTimeShort(old, time, date));
    }

    @Test
    public void checkInIsKeptAndListedOnTheDetailsPanel() throws Exception {
        LPLocationsActivity app = startApp();
        logIn(JANE, JANE_PASSWORD);
        openStation(app, "L2");
        // L2 starts with no check-ins, so the single entry awaited later must be the one sent
        // here.
        assertTrue(app.locationTableDetailsView.checkInUsers.isEmpty());
        tap(panelView(app, R.id.imageButtonCheckIn));
        LPCheckInActivity chooser = started(app, LPCheckInActivity.class);
        // Choosing the charging status leads on to the description screen.
        chooser.findViewById(R.id.layoutCharging).performClick();
        final LPCheckInDescriptionActivity description = started(chooser, LPCheckInDescriptionActivity.class);
        View submit = description.findViewById(R.id.buttonSubmit);
        description.findViewById(R.id.buttonRate4).performClick();
        // A rating alone does not enable submit; it turns on only after a comment and a duration
        // are also given.
        assertFalse(submit.isEnabled());
        ((EditText) description.findViewById(R.id.editTextComment)).setText("Charging now – 2 h");
        ((Spinner) description.findViewById(R.id.spinnerHowLong)).setSelection(4); // "2 hours"
        assertTrue(submit.isEnabled());
        submit.performClick();
        finished(description);

        List<JSONObject> checkins = held("checkins");
        JSONObject kept = checkins.get(checkins.size() - 1);
        // The stored fields are joined into one string: status 10 comes from the charging choice,
        // and minutes 120 from the "2 hours" spinner entry.
        assertEquals("L2 U1 10 4 120 Charging now – 2 h", kept.get("location") + " " + kept.get("user") + " " + kept.get("status") + " "
                + kept.get("rate") + " " + kept.get("minutes") + " " + kept.get("comment"));

        // Reopening the station reloads the panel, which then fetches the new check-in.
        openStation(app, "L2");
        final LPLocationTableDetailsView details = app.locationTableDetailsView;
        waitFor("the check-ins", new Callable<Boolean>() {
            public Boolean call() {
                return details.checkInUsers.size() == 1;
            }
        });
        // the check-in section follows the equipment and the charging section; a tap opens it
        final ExpandableListView panel = details.expandableListView;
        // Group index = equipment count + 1, plus 1 more if anyone is charging. For example, two
        // equipment entries and one charging user give group 4.
        int group = details.location.equipment.size() + 1 + (details.chargingUsers.size() > 0 ? 1 : 0);
        // A click on the group's flat position expands it, as a tap on its header does.
        panel.performItemClick(null, panel.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
        final int child = panel.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        waitFor("the check-in on the panel", new Callable<Boolean>() {
            public Boolean call() {
                // Selecting the row just above the first child scrolls that child into the
                // rendered window; this is retried on every poll until the row is drawn.
                panel.setSelection(child - 1);
                return Host.visibleTexts(panel).contains("Jane Doe");
            }
        });
        assertTrue(Host.visibleTexts(panel).contains(app.getString(R.string.LocationDetailsHeaderCheckInTitle)));
    }

    @Test
    public void reportWithAStatusIsKept() throws Exception {
        // No login here, so the report screen asks for an email address.
        LPLocationsActivity app = startApp();
        openStation(app, "L1");
        tap(panelView(app, R.id.imageButtonReport));
        SendReportActivity report = started(app, SendReportActivity.class);
        Spinner statuses = (Spinner) report.findViewById(R.id.report_statuses_spinner);
        // The spinner holds five statuses, and the one at position 2 is the blocked bay.
        assertEquals(5, statuses.getCount());
        statuses.setSelection(2);
        assertEquals("The charging bay is blocked", statuses.getSelectedItem());
        EditText desc = (EditText) report.findViewById(R.id.report_desc_edit_text);
        desc.setText("   "); // blanks pass the screen's check; the server refuses them
        tap(report.findViewById(R.id.buttonUpdateSubmit));
        // notSent waits for the failure dialog and checks that the screen stayed open.
        notSent(report);
        desc.setText("A van parks in the bay");
        ((EditText) report.findViewById(R.id.report_email_edit_text)).setText("driver@example.com");
        tap(report.findViewById(R.id.buttonUpdateSubmit));
        finished(report);
        JSONObject kept = held("reports").get(0);
        // The server stores the status as a key ("blocked"), not the spinner's display text.
        assertEquals("L1 blocked A van parks in the bay driver@example.com",
                kept.get("location") + " " + kept.get("status") + " " + kept.get("message") + " " + kept.get("email"));
    }

    @Test
    public void reportNeedsAStatusAndADescription() throws Exception {
        LPLocationsActivity app = startApp();
        logIn(JANE, JANE_PASSWORD);
        openStation(app, "L1");
        tap(panelView(app, R.id.imageButtonReport));
        SendReportActivity report = started(app, SendReportActivity.class);
        // When logged in, the email row is hidden; the kept report still carries the account's
        // address, as the final assertion shows.
        assertEquals(View.GONE, report.findViewById(R.id.report_email_layout).getVisibility());
        View statusRow = report.findViewById(R.id.report_statuses_layout);
        View descRow = report.findViewById(R.id.report_desc_layout);
        View submit = report.findViewById(R.id.buttonUpdateSubmit);

        // Submitting with nothing filled in marks both the status row and the description row.
        tap(submit);
        assertEquals(RED, ((ColorDrawable) statusRow.getBackground()).getColor());
        assertEquals(RED, ((ColorDrawable) descRow.getBackground()).getColor());

        ((EditText) report.findViewById(R.id.report_desc_edit_text)).setText("Out of order since Monday");
        // With a description but no status chosen, only the status row stays marked and nothing
        // reaches the server. The spinner's initial state does not count as a status, while an
        // explicit setSelection(0) does.
        tap(submit);
        assertEquals(RED, ((ColorDrawable) statusRow.getBackground()).getColor());
        Host.settle(300);
        assertTrue(held("reports").isEmpty());

        ((Spinner) report.findViewById(R.id.report_statuses_spinner)).setSelection(0);
        tap(submit);
        finished(report);
        JSONObject kept = held("reports").get(0);
        assertEquals("out_of_order jane@example.com", kept.get("status") + " " + kept.get("email"));
    }

    @Test
    public void contactUsFromTheMenuSendsTheMessage() throws Exception {
        LPLocationsActivity app = startApp();
        // Group 5, child 0 of the side menu opens the contact form; the indices depend on the
        // menu's layout.
        menuRow(app, 5, 0);
        ContactUsActivity contact = started(app, ContactUsActivity.class);
        ((EditText) contact.findViewById(R.id.contact_us_subject_edit_text)).setText("Missing station");
        ((EditText) contact.findViewById(R.id.contact_us_desc_edit_text)).setText("Please add the garage at Karlsplatz.");
        View submit = contact.findViewById(R.id.buttonUpdateSubmit);
        tap(submit);
        // Subject and description are filled in but the email is empty, so only the email row is
        // marked.
        assertEquals(RED, ((ColorDrawable) contact.findViewById(R.id.contact_us_email_layout).getBackground()).getColor());
        EditText email = (EditText) contact.findViewById(R.id.contact_us_email_edit_text);
        email.setText("driver.example.com"); // the server refuses an address without @
        tap(submit);
        notSent(contact);
        // The screen's own check passed, but the server refused the address, so no message was
        // stored.
        assertTrue(held("messages").isEmpty());
        email.setText("driver@example.com");
        tap(submit);
        finished(contact);
        JSONObject kept = held("messages").get(0);
        assertEquals("Missing station|Please add the garage at Karlsplatz.|driver@example.com",
                kept.get("subject") + "|" + kept.get("message") + "|" + kept.get("email"));
    }

    @Test
    public void termsFromTheMenuAndTheRegisterScreenShowTheServersPages() throws Exception {
        LPLocationsActivity app = startApp();
        // Group 5, child 1 of the same menu section opens the terms.
        menuRow(app, 5, 1);
        final LPTermsActivity terms = started(app, LPTermsActivity.class);
        final ExpandableListView list = terms.expandableListView;
        waitFor("the terms", new Callable<Boolean>() {
            public Boolean call() {
                // The wait requires three groups in the adapter and three rendered rows before the
                // titles are read.
                return list.getExpandableListAdapter().getGroupCount() == 3 && list.getChildCount() == 3;
            }
        });
        assertEquals("[Terms of use, Privacy policy, Prices and payments]", Host.visibleTexts(list).toString());
        // All groups are collapsed, so flat position 1 is the second group; the click expands it.
        list.performItemClick(null, 1, 0);
        waitFor("the page", new Callable<Boolean>() {
            public Boolean call() {
                return list.findViewById(R.id.webViewInfo) != null;
            }
        });
        assertTrue(list.isGroupExpanded(1));
        WebView page = (WebView) list.findViewById(R.id.webViewInfo);
        // The page URL is built from the server's base URL plus the privacy page's path.
        assertEquals(Host.server().baseUrl() + "info/terms/privacy.html", shadowOf(page).getLastLoadedUrl());

        // The register screen is built directly; ticking the accept-terms box must fire the terms
        // screen, which started checks.
        LPRegisterUserActivity register = start(LPRegisterUserActivity.class);
        ((CheckBox) register.findViewById(R.id.checkBoxAcceptTerms)).setChecked(true);
        started(register, LPTermsActivity.class);
    }

    /** The phone runs the app in the foreground, as the launcher's refresh timer asks. */
    @Before
    public void appInForeground() {
        // A single process entry for this package, with foreground importance, is set on the
        // shadow ActivityManager, so getRunningAppProcesses reports the app as in front.
        String app = RuntimeEnvironment.getApplication().getPackageName();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app, android.os.Process.myPid(), new String[]{app});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    // --- helpers ---

    /** Opens the station's details panel from the launcher's list tab, as a tap on its row does. */
    private void openStation(final LPLocationsActivity app, final String id) throws Exception {
        // Switches to the list tab, then waits until the station is in arrayLocationsList and rows
        // are rendered.
        app.findViewById(R.id.tabBarNavigationButtonList).performClick();
        waitFor("the list", new Callable<Boolean>() {
            public Boolean call() {
                return index(app, id) >= 0 && app.locationsListView.getChildCount() > 0;
            }
        });
        ExpandableListView list = app.locationsListView;
        // Stations are children of group 0, and their child index is the station's position in
        // arrayLocationsList.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, index(app, id))), 0);
        waitFor("the details panel", new Callable<Boolean>() {
            public Boolean call() {
                // The panel may still show an earlier station, so the wait requires both loaded
                // equipment and the matching ID.
                return app.locationTableDetailsView.location.equipment != null && id.equals(app.locationTableDetailsView.location.ID);
            }
        });
    }

    /**
     * Linear search that returns -1 when the station is absent; the caller's wait treats -1 as
     * "not loaded yet".
     */
    private static int index(LPLocationsActivity app, String id) {
        for (int i = 0; i < app.arrayLocationsList.size(); i++) {
            if (app.arrayLocationsList.get(i).ID.equals(id)) return i;
        }
        return -1;
    }

    /** A view of the details panel's button row, scrolled into sight. */
    private View panelView(final LPLocationsActivity app, final int viewId) throws Exception {
        final ExpandableListView list = app.locationTableDetailsView.expandableListView;
        // A one-element array is used because the anonymous Callable cannot assign to a local
        // variable.
        final View[] found = new View[1];
        waitFor("the panel's buttons", new Callable<Boolean>() {
            public Boolean call() {
                // Selecting row 3 scrolls the button row into the rendered range; the view must
                // also be shown, not just found.
                list.setSelection(3);
                found[0] = list.findViewById(viewId);
                return found[0] != null && found[0].isShown();
            }
        });
        return found[0];
    }

    /** Opens the side menu with the action bar's menu button and taps a row. */
    private static void menuRow(LPLocationsActivity app, final int group, int child) throws Exception {
        // The action bar's left button opens the side menu, whose list lives in the leftFrag
        // fragment.
        app.getActionBar().getCustomView().findViewById(R.id.imageButtonLeft).performClick();
        final ExpandableListView menu = ((LPMenuActivity) app.leftFrag).expandableListView;
        waitFor("the menu's section", new Callable<Boolean>() {
            public Boolean call() {
                // Each poll scrolls to the group until it reports expanded, so its children are
                // laid out before the click.
                menu.setSelectedGroup(group);
                return menu.isGroupExpanded(group);
            }
        });
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    /** Starts the screen that the given one asked for, which must be of that class. */
    private static <T extends Activity> T started(Activity from, Class<T> screen) {
        // This takes the oldest Intent recorded for that activity; if none was fired it is null
        // and the test fails. The activity is then built with that Intent, so its extras arrive.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    private static ListView listed(Activity comments, final int count) throws Exception {
        final ListView list = (ListView) comments.findViewById(R.id.listViewComments);
        waitFor(count + " comments", new Callable<Boolean>() {
            public Boolean call() {
                // Both the adapter's count and the rendered children must match, so rows can be
                // read right away.
                return list.getAdapter().getCount() == count && list.getChildCount() == count;
            }
        });
        return list;
    }

    private static boolean avatar(ListView list, int row) {
        // A non-null drawable means the avatar image has been loaded into the row.
        return ((ImageView) list.getChildAt(row).findViewById(R.id.imageViewAvatar)).getDrawable() != null;
    }

    private static void send(CommentsActivity comments, String text) throws Exception {
        ((EditText) comments.findViewById(R.id.comment_edit_text)).setText(text);
        tap(comments.findViewById(R.id.buttonUpdateSubmit));
        finished(comments);
    }

    /** Waits for the success dialog to close the screen. */
    private static void finished(final Activity activity) throws Exception {
        waitFor("the screen to close", new Callable<Boolean>() {
            public Boolean call() {
                // The activity reports finishing once the success dialog has closed it.
                return activity.isFinishing();
            }
        });
    }

    /** Waits for the dialog that tells the send failed; the screen stays open. */
    static void notSent(final Activity activity) throws Exception {
        waitFor("the failure dialog", new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The latest dialog may be an older one, so it must be showing and contain both
                // the send-error title and the unknown-error description.
                return dialog != null && dialog.isShowing() && Host.visibleTexts(dialog.getWindow().getDecorView())
                        .containsAll(Arrays.asList(activity.getString(R.string.SendErrorTitle), activity.getString(R.string.LocationDetailsChargingUnknownErrorDescription)));
            }
        });
        assertFalse(activity.isFinishing());
    }

    /** What the stand-in server now keeps under that name. */
    private static List<JSONObject> held(String name) throws Exception {
        // Reads the field with this name from the server object by reflection; the name must match
        // a field holding a list of JSON objects.
        return ReflectionHelpers.getField(Host.server(), name);
    }
}
