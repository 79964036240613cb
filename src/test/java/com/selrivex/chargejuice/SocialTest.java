/*
 * Drives the app's social screens end to end under Robolectric. Each test logs a user in against
 * the host's server and opens a screen from the sliding menu's Social section. It then checks what
 * the screen's lists show once the asynchronous answers arrive. The helpers chain together:
 * loggedIn logs in and starts the launcher, and open finds a row through menuRow, clicks it,
 * checks the intent's target class and starts that activity. search types into the add-friends
 * field and waits for a row count, and row and status read a row's text views. Every check on
 * loaded data polls through waitFor, because server answers and images arrive later.
 */
package com.selrivex.chargejuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import host.ContactsProviderStandIn;
import host.Host;

public class SocialTest extends AppTestBase {

    @Before
    public void activityManager() {
        // the host lists the app's process once an ActivityManager exists; the launcher's timer
        // (also one left by an earlier test) asks for it
        RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Test
    public void friendsShowsTheUsersFriends() throws Exception {
        LPLocationsActivity app = loggedIn(JANE, JANE_PASSWORD);
        // Child 1 of the Social section opens the friends list, and open fails at once if the
        // click starts any other activity.
        FriendsActivity friends = open(app, 1, FriendsActivity.class);
        final ListView list = friends.contactsListView;
        waitFor("john's row with his avatar", new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the single row and its avatar drawable, because the image is set
                // after the row is drawn; a wait on the row count alone could read a row whose
                // avatar is still empty.
                return list.getChildCount() == 1 && ((ImageView) list.getChildAt(0).findViewById(R.id.imageViewAvatar)).getDrawable() != null;
            }
        });
        // row joins name, mobile and e-mail with "|", so one assertion checks all three text views
        // of the row.
        assertEquals("John Smith|+436601112223|john@example.com", row(list, 0));
        // With one friend listed, the empty-list view must stay hidden.
        assertEquals(View.GONE, friends.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void addFriendsSearchesOnceAndInvites() throws Exception {
        LPLocationsActivity app = loggedIn(JANE, JANE_PASSWORD);
        AddFriendsActivity add = open(app, 2, AddFriendsActivity.class);
        // first name and e-mail both match "mar": maria shows once, with an invite button
        final ListView list = search(add, "mar", 1);
        assertEquals("Maria Berger|+436509998887|maria@example.com", row(list, 0));
        // On add-friends rows this id is the invite button; answerMariasInvite uses the same id as
        // the decline button on invite rows.
        View invite = list.getChildAt(0).findViewById(R.id.buttonUpdateSubmit);
        assertEquals(View.VISIBLE, invite.getVisibility());
        invite.performClick();
        waitFor("maria's row to show the invite sent", new Callable<Boolean>() {
            public Boolean call() {
                // status returns null while the status view is hidden, so the wait keeps polling
                // until the text is both visible and reads "Invite sent".
                return "Invite sent".equals(status(list, 0));
            }
        });
        // Once the invite is sent, the row no longer offers the button.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.buttonUpdateSubmit).getVisibility());
    }

    @Test
    public void addFriendsShowsOnlyTheLatestSearch() throws Exception {
        LPLocationsActivity app = loggedIn(JANE, JANE_PASSWORD);
        AddFriendsActivity add = open(app, 2, AddFriendsActivity.class);
        final ListView list = search(add, "smith", 1);
        // A user who is already a friend shows the Accepted status instead of an invite button.
        assertEquals("Accepted", status(list, 0));
        // a new search empties the list: a tap on the row still shown, before the answers come, is fine
        EditText text = (EditText) add.findViewById(R.id.search_contacts_edit_text);
        // Changing the text starts a new search, and the list is cleared before its answer comes.
        text.setText("xyz");
        long now = SystemClock.uptimeMillis();
        // y is half the first row's height, so the down and up events at x 10 land inside the row
        // that is still on screen.
        float y = list.getChildAt(0).getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
        // The settle gives the tap time to run; the test fails if it throws on the stale row.
        Host.settle(50);
        // The "xyz" search clears the list, so no rows are drawn.
        assertEquals(0, list.getChildCount());
        // typed on before the first search is answered: only the last text's results show
        text.setText("mar");
        // The second setText comes before the "mar" search is answered, so both requests are in
        // flight at once.
        text.setText("smith");
        waitFor("the results", new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        // The extra 300 ms lets a late "mar" answer arrive; if it replaced the list, the count or
        // the row text below would change.
        Host.settle(300);
        assertEquals(1, list.getChildCount());
        assertEquals("John Smith|+436601112223|john@example.com", row(list, 0));
    }

    @Test
    public void inviteContactsSendsTheTickedOnes() throws Exception {
        // Registers ContactsProviderStandIn under the contacts authority, so addContact's batches
        // and the invite screen's queries both reach it.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        addContact("Anna Adams", "+436601111111", "anna@mail.example");
        addContact("Annette Berg", "+436602222222", null);
        addContact("Bob Brown", "+436603333333", "bob@mail.example");
        // This contact has no mobile number, so it is added without a phone row.
        addContact("Anne Mailonly", null, "anne@mail.example");
        LPLocationsActivity app = loggedIn(JANE, JANE_PASSWORD);
        final InviteFriendsActivity invite = open(app, 4, InviteFriendsActivity.class);
        final ListView list = invite.contactsListView;
        waitFor("the phone's contacts with a number", new Callable<Boolean>() {
            public Boolean call() {
                // Four contacts were added, but the one without a mobile number is not listed,
                // which leaves three.
                return list.getAdapter().getCount() == 3;
            }
        });
        ((EditText) invite.findViewById(R.id.search_contacts_edit_text)).setText("Ann");
        waitFor("the contacts named Ann", new Callable<Boolean>() {
            public Boolean call() {
                // "Ann" matches two of the three listed contacts, and the wait also needs both
                // rows drawn before getChildAt is used.
                return list.getAdapter().getCount() == 2 && list.getChildCount() == 2;
            }
        });
        assertEquals("Anna Adams|+436601111111|anna@mail.example", row(list, 0));
        CheckBox anna = (CheckBox) list.getChildAt(0).findViewById(R.id.checkBoxInvite);
        CheckBox annette = (CheckBox) list.getChildAt(1).findViewById(R.id.checkBoxInvite);
        // The second row is ticked, then the first, then the second is unticked again, so only the
        // first stays ticked.
        annette.performClick();
        anna.performClick();
        annette.performClick();
        assertFalse(annette.isChecked());
        ViewGroup screen = (ViewGroup) list.getParent(); // the rows hold hidden buttons with the same id
        Host.freshServer(); // the server no longer knows jane's token: it refuses the invite
        // The screen's last child is the send button; with the token refused, FeedbackTest.notSent
        // checks that the invite did not go out.
        tap(screen.getChildAt(screen.getChildCount() - 1));
        FeedbackTest.notSent(invite);
        // Logging in again gets a token the fresh server accepts, so the second tap sends the
        // invite and the screen finishes.
        logIn(JANE, JANE_PASSWORD);
        tap(screen.getChildAt(screen.getChildCount() - 1));
        waitFor("the invite screen to close", new Callable<Boolean>() {
            public Boolean call() {
                return invite.isFinishing();
            }
        });
        // Reads the server's recorded invite request bodies by reflection.
        List<JSONObject> sent = ReflectionHelpers.getField(Host.server(), "registrationInvites");
        // Exactly one request was recorded; the refused one is not counted.
        assertEquals(1, sent.size());
        assertEquals("[\"anna@mail.example\"]", sent.get(0).getJSONArray("emailList").toString());
        // The request holds only the ticked contact's e-mail and mobile; the contact that was
        // ticked and then unticked is left out.
        assertEquals("[\"+436601111111\"]", sent.get(0).getJSONArray("mobileList").toString());
    }

    @Test
    public void acceptingAnInviteMakesFriends() throws Exception {
        LPLocationsActivity app = loggedIn(JANE, JANE_PASSWORD);
        // Child 3 of the Social section is the received-invites row, whose label carries the count
        // of new invites.
        final TextView menuRow = (TextView) menuRow(app, 3).findViewById(R.id.textView);
        waitFor("the invite count on the menu", new Callable<Boolean>() {
            public Boolean call() {
                // The count arrives from the server after the menu is drawn, so the label is
                // polled until it shows one new invite.
                return menuRow.getText().toString().equals("Invites received (1 new)");
            }
        });
        answerMariasInvite(app, R.id.buttonAcceptSubmit);
        AddFriendsActivity add = open(app, 2, AddFriendsActivity.class);
        // After accepting, a search for the sender's surname shows the Accepted status.
        assertEquals("Accepted", status(search(add, "berger", 1), 0));
    }

    @Test
    public void decliningRemovesTheInviteAndItsSenderSeesItRejected() throws Exception {
        LPLocationsActivity app = loggedIn(JANE, JANE_PASSWORD);
        // buttonUpdateSubmit on an invite row declines the invite.
        answerMariasInvite(app, R.id.buttonUpdateSubmit);
        // maria, who sent it, still has no friends, and sees jane's answer
        logIn("maria@example.com", "secret56");
        waitFor("maria's friends", new Callable<Boolean>() {
            public Boolean call() {
                // LPSharedManager.friendsList is static and outlives the previous login, so the
                // wait lasts until the new login's list has loaded empty.
                return LPSharedManager.friendsList.isEmpty();
            }
        });
        // A fresh launcher is started so the screens opened next belong to the second login.
        app = startApp();
        FriendsActivity friends = open(app, 1, FriendsActivity.class);
        assertEquals(View.VISIBLE, friends.findViewById(R.id.emptyView).getVisibility());
        // The empty view shows and the adapter holds no friends.
        assertEquals(0, friends.contactsListView.getAdapter().getCount());
        ListView found = search(open(app, 2, AddFriendsActivity.class), "jane", 1);
        assertEquals("Jane Doe|+436641234567|jane@example.com", row(found, 0));
        assertEquals("Rejected", status(found, 0));
        // The sender sees the Rejected status, and no invite button is offered on the row.
        assertEquals(View.GONE, found.getChildAt(0).findViewById(R.id.buttonUpdateSubmit).getVisibility());
    }

    @Test
    public void messengerListsConversationsWithNamesAndUnreadCount() throws Exception {
        LPLocationsActivity app = loggedIn(JANE, JANE_PASSWORD);
        // The Layer client is owned by the application, not by the activity.
        final LayerClient layer = ((ChargeJuiceApp) app.getApplication()).getLayerClient();
        waitFor("the messaging sign-in", new Callable<Boolean>() {
            public Boolean call() {
                // The messaging sign-in finishes after the app login, so the test waits until the
                // client reports the id U1.
                return "U1".equals(layer.getAuthenticatedUserId());
            }
        });
        Conversation withJohn = layer.newConversation("U1", "U2");
        withJohn.send("U1", "Charging at L1?");
        // U1 sent one message and U2 sent two, so two of the conversation's messages are unread
        // for U1.
        withJohn.send("U2", "Yes");
        withJohn.send("U2", "Come over");
        // U1 is not in this conversation, so its message adds nothing to U1's unread count.
        layer.newConversation("U2", "U3").send("U2", "not for jane");
        // Menu child 0 shows the total unread count: the two messages from the first conversation.
        assertEquals("Messages (2 unread)", ((TextView) menuRow(app, 0).findViewById(R.id.textView)).getText().toString());
        AtlasConversationsScreen messenger = open(app, 0, AtlasConversationsScreen.class);
        final ListView list = messenger.conversationsListView;
        waitFor("the conversation", new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 1;
            }
        });
        // The row is titled with the other participant's name and the unread count, and its second
        // line shows the latest message.
        assertEquals("John Smith (2 unread)", ((TextView) list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Come over", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }

    // helpers

    private LPLocationsActivity loggedIn(String email, String password) throws Exception {
        logIn(email, password);
        return startApp();
    }

    /** The menu's Social row, shown: the menu opened from the action bar and scrolled to it. */
    private static View menuRow(LPLocationsActivity app, int child) throws Exception {
        // Clicks the action bar's left button only while the menu is hidden, so the menu ends up
        // showing.
        if (!app.getSlidingMenu().isMenuShowing()) {
            app.getActionBar().getCustomView().findViewById(R.id.imageButtonLeft).performClick();
        }
        final ExpandableListView menu = ((LPMenuActivity) app.getSupportFragmentManager().findFragmentById(R.id.menu_left_frame)).expandableListView;
        // Group 3 of the menu's expandable list is the Social section, and child selects a row
        // within it.
        final long packed = ExpandableListView.getPackedPositionForChild(3, child);
        // the menu expands each section as it draws its header: scroll to the header, then the row
        waitFor("the menu row", new Callable<Boolean>() {
            public Boolean call() {
                // While group 3 is collapsed, the child has no flat position yet, so the loop
                // targets the group header first and switches to the row once the group is
                // expanded.
                int flat = menu.getFlatListPosition(menu.isGroupExpanded(3) ? packed : ExpandableListView.getPackedPositionForGroup(3));
                // Done once the group is expanded and the row's flat position lies between the
                // first and last visible positions.
                if (menu.isGroupExpanded(3) && flat >= menu.getFirstVisiblePosition() && flat <= menu.getLastVisiblePosition()) return true;
                // setSelection scrolls toward the target, and the next poll checks again after the
                // list has redrawn.
                menu.setSelection(flat);
                return false;
            }
        });
        // getChildAt counts only the drawn rows, so the flat position is offset by the first
        // visible one; for example, flat 12 with 9 visible first gives child 3.
        return menu.getChildAt(menu.getFlatListPosition(packed) - menu.getFirstVisiblePosition());
    }

    /** Taps the menu's Social row and starts the screen it opens. */
    private static <T extends Activity> T open(LPLocationsActivity app, int child, Class<T> screen) throws Exception {
        View row = menuRow(app, child);
        ExpandableListView menu = (ExpandableListView) row.getParent();
        // performItemClick passes the row and its list position to the menu's click handling,
        // which starts the screen's activity.
        menu.performItemClick(row, menu.getPositionForView(row), 0);
        // Robolectric only records the started intent, and no activity exists until start builds
        // it from that intent.
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** Opens the invites received, taps the button on maria's invite and waits for the list to empty. */
    private static void answerMariasInvite(LPLocationsActivity app, int button) throws Exception {
        final InvitesReceivedActivity invites = open(app, 3, InvitesReceivedActivity.class);
        final ListView list = invites.contactsListView;
        waitFor("maria's invite", new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 1;
            }
        });
        assertEquals("Maria Berger|+436509998887|maria@example.com", row(list, 0));
        // The caller picks the button: the accept id or the decline id.
        list.getChildAt(0).findViewById(button).performClick();
        waitFor("the list to empty", new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the empty list and the visible empty view, so the answer has been
                // fully applied.
                return list.getChildCount() == 0 && invites.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Setting the text starts the search, and the wait counts drawn child views, so rows must be
     * on screen and not just in the adapter.
     */
    private static ListView search(AddFriendsActivity add, String text, final int rows) throws Exception {
        ((EditText) add.findViewById(R.id.search_contacts_edit_text)).setText(text);
        final ListView list = add.contactsListView;
        waitFor(rows + " search results", new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == rows;
            }
        });
        return list;
    }

    private static String row(ListView list, int i) {
        View v = list.getChildAt(i);
        return text(v, R.id.textViewName) + "|" + text(v, R.id.textViewMobile) + "|" + text(v, R.id.textViewEmail);
    }

    private static String status(ListView list, int i) {
        View v = list.getChildAt(i);
        // Returns null for a missing row or a hidden status view, so waits can poll status without
        // a null pointer exception.
        return v == null || v.findViewById(R.id.textViewStatus).getVisibility() != View.VISIBLE ? null : text(v, R.id.textViewStatus);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Adds a contact as the phone's contacts app would. */
    private static void addContact(String name, String mobile, String email) throws Exception {
        // One batch: the raw contact insert first, then its data rows, which refer back to it.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A null account type and name give a local contact with no sync account.
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, name).build());
        // Mobile and e-mail rows are added only when a value is given, so null leaves the contact
        // without that kind of data.
        if (mobile != null) ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, mobile).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        if (email != null) ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, email).build());
        // applyBatch runs the operations in order, which the back references in data depend on.
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static ContentProviderOperation.Builder data(String mimetype) {
        // The back reference to operation 0 fills RAW_CONTACT_ID with the id returned by the raw
        // contact insert.
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0).withValue(ContactsContract.Data.MIMETYPE, mimetype);
    }
}
