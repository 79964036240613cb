/*
 * Robolectric tests that drive the app's account screens through its side menu against the server
 * that Host runs: logging in and out, registering, changing the profile and password, resetting a
 * password, taking an avatar from the camera, the settings rows and the refresh on coming back to
 * the foreground. Each test launches the locations activity, opens the menu with the action bar's
 * left button and taps a menu row. It then builds the activity the row asked for from the intent
 * on the menu activity's shadow. Server replies arrive asynchronously, so results are awaited with
 * the inherited waitFor, and dialogs are found by their text among all dialogs shown so far. The
 * shared manager singleton carries the logged user and the stored credential from screen to
 * screen.
 */
package com.selrivex.chargejuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2;
import SolroVan.LPOAuthCredential;
import host.Host;
import standin.StandInServer;

public class AccountsTest extends AppTestBase {
    /**
     * Controller of the launched locations activity, set by launch; the foreground test pauses and
     * resumes it directly.
     */
    private ActivityController<LPLocationsActivity> app;
    /**
     * Controllers of every activity built by open, kept so a test can pause each of them before
     * pausing the app.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Earlier tests' refresh timers still post here; the host lists no process until an ActivityManager exists. */
    @Before
    public void noLeftoversOfEarlierTests() {
        // Clears static listeners, so that a listener set in an earlier test does not carry over
        // into this one.
        LPLoginUserActivity.listener = null;
        LPRegisterUserActivity.listener = null;
        // Called only for its side effect; the returned manager is not kept.
        RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Test
    public void logInFromTheMenu() throws Exception {
        LPMenuActivity menu = openMenu(launch());
        // Row (1, 0) reads "Log in" while logged out and the user's name once logged in, so the
        // same row is checked before and after.
        assertEquals("Log in", text(row(menu, 1, 0)));
        LPLoginUserActivity login = open(menu, 1, 0, LPLoginUserActivity.class);

        // A wrong password must show the failure and store no credential; the test waits for that
        // dialog to close before submitting again on the same screen.
        submitLogin(login, JANE, "wrong-password");
        waitFor("the failure dialog", () -> shown("Login failed") != null);
        assertNotNull(shown("The e-mail address or the password is wrong"));
        assertNull(shared().getStoredCredential());
        waitFor("the failure to close", () -> !shown("Login failed").isShowing());

        submitLogin(login, JANE, JANE_PASSWORD);
        waitFor("the login screen to close", login::isFinishing);
        // The password is kept in the LPSharedManager preferences, but the check passes only if
        // the stored value is non-empty and does not contain the plain text.
        String kept = login.getSharedPreferences("LPSharedManager", Context.MODE_PRIVATE).getString("UserPassword", "");
        assertTrue(kept.length() > 0 && !kept.contains(JANE_PASSWORD));
        assertNotNull(shared().getStoredCredential().refreshToken);
        assertFalse(shared().getStoredCredential().isExpired());
        assertEquals("Logged in as Jane Doe", text(row(menu, 1, 0)));
        assertEquals("Log out", text(row(menu, 1, 3)));
        // The server's avatar image is 64 pixels wide; avatarWidth gives 0 until a bitmap is
        // shown, so this waits for the fetched image.
        waitFor("the avatar from the server", () -> avatarWidth(menu) == 64);
        // The messaging token is looked up among the devices the server holds, which must come to
        // include it after login.
        final String token = GoogleCloudMessaging.getInstance(menu.getActivity()).register("YOUR_GCM_SENDER_ID");
        waitFor("the device token on the server", () -> serverDevice(token) != null);
        // The application's layer client must end up authenticated as the user id the server
        // gives.
        waitFor("the messaging sign-in", () -> "U1".equals(((ChargeJuiceApp) menu.getActivity().getApplication()).getLayerClient().getAuthenticatedUserId()));
    }

    @Test
    public void registerFromTheMenu() throws Exception {
        LPMenuActivity menu = openMenu(launch());
        LPRegisterUserActivity register = open(menu, 1, 1, LPRegisterUserActivity.class);
        // The password holds a non-ASCII character; logging in with it later checks that it
        // survives registration.
        fillRegistration(register, "Anna", "Gruber", "anna@example.com", "annapass€");
        Spinner spinner = (Spinner) register.findViewById(R.id.spinnerCountry);
        CountryMaster countries = CountryMaster.getInstance(register);
        // The spinner is set to the index of the "AT" entry in the country list, so the spinner
        // must list countries in that same order.
        spinner.setSelection(countries.getCountries().indexOf(countries.getCountryByIso("AT")));
        register.editTextPhone.setText("6761234567");
        register.checkBoxPublicProfile.performClick();
        register.checkBoxAcceptTerms.performClick();
        // Ticking the terms box opens the terms screen, read from the next activity started from
        // the register screen.
        assertEquals(LPTermsActivity.class.getName(), startedFrom(register).getComponent().getClassName());

        tap(register.buttonRegisterSubmit);
        // The verification code is read from the server's record for the e-mail and the full
        // number: the local "6761234567" with the selected country's +43 becomes "+436761234567".
        enterCode(StandInServer.verificationCode("anna@example.com", "+436761234567"));
        waitFor("the register screen to close", register::isFinishing);
        // Once registration ends, the code dialog and every progress dialog must be closed.
        assertFalse(shown("Verify phone number").isShowing());
        assertNoProgressShowing();

        logInThroughMenu(menu, "anna@example.com", "annapass€");
        assertEquals("Logged in as Anna Gruber", text(row(menu, 1, 0)));
        CFUser user = serverUser();
        // The server's copy must hold the number in international form and the public profile flag
        // set.
        assertEquals("+436761234567", user.mobile);
        assertTrue(user.publicProfile);

        // A second registration leaves the phone empty, so the screen must close with no code
        // step.
        LPRegisterUserActivity withoutPhone = start(LPRegisterUserActivity.class);
        fillRegistration(withoutPhone, "Ben", "Huber", "ben@example.com", "benpass1");
        withoutPhone.checkBoxAcceptTerms.performClick();
        tap(withoutPhone.buttonRegisterSubmit);
        waitFor("the second register screen to close", withoutPhone::isFinishing);
        assertNoProgressShowing();
    }

    @Test
    public void callsWithoutTheServerReportFailureOnce() throws Exception {
        LPLoginUserActivity login = open(openMenu(launch()), 1, 0, LPLoginUserActivity.class);
        StandInServer server = Host.server();
        // With the server stopped, every call fails at the network.
        server.stop();
        try {
            submitLogin(login, JANE, JANE_PASSWORD);
            waitFor("the failure dialog", () -> shown("Login failed") != null);
            final List<Object> failures = new ArrayList<>();
            // Two client calls with different listener types, each of which must report its
            // failure exactly once.
            shared().chargeFunctions.getLayerToken("nonce", "U1", null, new LanlaVio_2.CFLayerListener() {
                public void successful(String token) { }
                public void failure(Throwable error) { failures.add(error); }
            });
            shared().chargeFunctions.addFavoriteLocation("L1", "token", new LanlaVio_2.CFAddFavoriteLocationListener() {
                public void successful() { }
                public void failure(String error) { failures.add(error); }
            });
            waitFor("both failures", () -> failures.size() == 2);
            // Counting again after settling for a further 500 ms shows that neither listener is
            // called a second time.
            Host.settle(500);
            assertEquals(2, failures.size());
        } finally {
            // A new server on the old port replaces the stopped one in Host's static field, so
            // later tests reach it at the same base URL.
            ReflectionHelpers.setStaticField(Host.class, "server", StandInServer.start(new URL(server.baseUrl()).getPort()));
        }
    }

    @Test
    public void forgotPasswordSendsTheReset() throws Exception {
        LPLoginUserActivity login = open(openMenu(launch()), 1, 0, LPLoginUserActivity.class);
        // Lets layout run so the views have sizes.
        idle(50);
        assertTrue(login.scrollView.getHeight() > 0);
        // The reset form starts just below the scroll view: its y equals the scroll view's height,
        // which must be above zero for this check to mean anything.
        assertEquals(login.scrollView.getHeight(), login.mainLayoutForgotPassword.getY(), 0);
        login.buttonForgotPassword.performClick();
        // An unknown address must fail first; the known address then shows the success dialog and
        // closes the screen.
        login.editTextForgotPasswordEmail.setText("nobody@example.com");
        tap(login.buttonForgotPasswordSubmit);
        waitFor("the failure", () -> shown("Password reset failed") != null);
        waitFor("the failure to close", () -> !shown("Password reset failed").isShowing());

        login.editTextForgotPasswordEmail.setText(JANE);
        tap(login.buttonForgotPasswordSubmit);
        waitFor("the success", () -> shown("Email sent") != null);
        waitFor("the login screen to close", login::isFinishing);
    }

    @Test
    public void updateProfileFromTheMenu() throws Exception {
        LPMenuActivity menu = openMenu(launch());
        logInThroughMenu(menu, JANE, JANE_PASSWORD);
        LPUpdateUserActivity update = open(menu, 1, 1, LPUpdateUserActivity.class);
        // The form is filled from the logged user: the phone shows only the local part and the
        // country spinner is set to "AT".
        assertEquals("Jane", update.editTextName.getText().toString());
        assertEquals("6641234567", update.editTextPhone.getText().toString());
        Spinner spinner = (Spinner) update.findViewById(R.id.spinnerCountry);
        assertEquals("AT", CountryMaster.getInstance(update).getCountryByPosition(spinner.getSelectedItemPosition()).mCountryIso);

        update.editTextName.setText("Janet");
        update.editTextPhone.setText("6649876543");
        tap(update.buttonUpdateSubmit);
        // A changed phone needs a new code, read from the server's record for the e-mail and the
        // new full number.
        enterCode(StandInServer.verificationCode(JANE, "+436649876543"));
        waitFor("the update screen to close", update::isFinishing);

        // The change must show in the menu row, in the locally saved user and in the server's
        // copy.
        assertEquals("Logged in as Janet Doe", text(row(menu, 1, 0)));
        assertEquals("+436649876543", shared().getLoggedUser().mobile);
        CFUser user = serverUser();
        assertEquals("Janet", user.firstName);
        assertEquals("+436649876543", user.mobile);
    }

    @Test
    public void changePasswordFromTheMenu() throws Exception {
        LPMenuActivity menu = openMenu(launch());
        logInThroughMenu(menu, JANE, JANE_PASSWORD);
        LPChangePasswordActivity change = open(menu, 1, 2, LPChangePasswordActivity.class);
        change.editTextOldPassword.setText(JANE_PASSWORD);
        change.editTextNewPassword.setText("newpass1");
        change.editTextConfirmPassword.setText("newpass1");
        tap(change.buttonUpdateSubmit);
        waitFor("the password screen to close", change::isFinishing);

        // A fresh login screen must refuse the old password and accept the new one.
        LPLoginUserActivity login = start(LPLoginUserActivity.class);
        submitLogin(login, JANE, JANE_PASSWORD);
        waitFor("the old password refused", () -> shown("Login failed") != null);
        waitFor("the failure to close", () -> !shown("Login failed").isShowing());
        submitLogin(login, JANE, "newpass1");
        waitFor("the login with the new password", login::isFinishing);
    }

    @Test
    public void avatarFromTheCamera() throws Exception {
        // Registers MediaStandIn under the media store authority, so the app's scan of the capture
        // file returns a URI that openFile can open.
        Robolectric.buildContentProvider(MediaStandIn.class).create(MediaStore.AUTHORITY);
        LPMenuActivity menu = openMenu(launch());
        logInThroughMenu(menu, JANE, JANE_PASSWORD);
        waitFor("the avatar from the server", () -> avatarWidth(menu) == 64);
        menu.imageViewAvatar.performClick();
        // The avatar tap shows a chooser; item 0 must start the camera capture, as the next
        // assertion checks.
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent capture = Shadows.shadowOf(menu.getActivity()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // Plays the camera: a 32 by 32 red PNG is written to the output URI the app put in the
        // intent, then the result is delivered as RESULT_OK.
        Bitmap photo = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        OutputStream out = menu.getActivity().getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.flush(); // left open: closing its descriptor needs a JDK field this host may not open
        Shadows.shadowOf(menu.getActivity()).receiveResult(capture, Activity.RESULT_OK, new Intent());

        // The upload is done once the logged user's avatar points into /avatars/; the image shown
        // is then the 32-wide photo, not the 64-wide one from the server.
        waitFor("the uploaded avatar", () -> shared().getLoggedUser().avatar.contains("/avatars/"));
        assertEquals(32, avatarWidth(menu));
        String avatar = serverUser().avatar;
        assertEquals(shared().getLoggedUser().avatar, avatar);
        // The file the server holds is fetched by its URL, and its middle pixel must still be red.
        Bitmap held = BitmapFactory.decodeStream(new URL(avatar).openStream());
        assertEquals(Color.RED, held.getPixel(16, 16));
    }

    @Test
    public void logoutFromTheMenu() throws Exception {
        LPMenuActivity menu = openMenu(launch());
        logInThroughMenu(menu, JANE, JANE_PASSWORD);
        final String token = GoogleCloudMessaging.getInstance(menu.getActivity()).register("YOUR_GCM_SENDER_ID");
        waitFor("the device token on the server", () -> serverDevice(token) != null);

        // tapRow is used directly, as this row starts no activity for open to check.
        tapRow(menu, 1, 3);
        assertNotNull(shown("Logged out"));
        // Logging out must remove the device from the server, drop the user and the credential,
        // leave the menu with 7 groups and "Log in", and sign messaging out.
        waitFor("the device token gone from the server", () -> serverDevice(token) == null);
        assertNull(shared().getLoggedUser());
        assertNull(shared().getStoredCredential());
        assertEquals(7, menu.expandableListView.getExpandableListAdapter().getGroupCount());
        assertEquals("Log in", text(row(menu, 1, 0)));
        assertNull(((ChargeJuiceApp) menu.getActivity().getApplication()).getLayerClient().getAuthenticatedUserId());
    }

    @Test
    public void settingsRowsChangeMapTypeAndUnits() throws Exception {
        LPLocationsActivity activity = launch();
        LPMenuActivity menu = openMenu(activity);
        // button2 in the first two rows of group 4 changes the map type, read back as 2, and the
        // distance unit.
        row(menu, 4, 0).findViewById(R.id.button2).performClick();
        assertEquals(2, activity.locationsMapView.getMapType());
        row(menu, 4, 1).findViewById(R.id.button2).performClick();

        // The menu is closed and the list tab shown; the wait lasts until the list holds more than
        // three rows.
        activity.getSlidingMenu().showContent();
        activity.findViewById(R.id.tabBarNavigationButtonList).performClick();
        waitFor("the list", () -> activity.locationsListView.getChildCount() > 3);
        // the nearest station is 81 m away, the third 1242 m
        assertEquals(String.format("%d yd", (int) (activity.arrayLocationsList.get(0).distance / 0.9144)), distanceShown(activity, 0));
        assertEquals(String.format("%.1f mi", activity.arrayLocationsList.get(2).distance / 1609.344), distanceShown(activity, 2));

        // The in-memory values are overwritten, then loaded back, which shows the choices were
        // saved and not only held in memory.
        shared().locationsMapType = 1;
        shared().distanceUnit = false;
        shared().loadLocationsMapType();
        shared().loadDistanceUnit();
        assertEquals(2, shared().locationsMapType);
        assertTrue(shared().distanceUnit);
    }

    @Test
    public void comingBackToTheForegroundRefreshesTheUser() throws Exception {
        LPMenuActivity menu = openMenu(launch());
        logInThroughMenu(menu, JANE, JANE_PASSWORD);
        LPOAuthCredential expired = shared().getStoredCredential();
        // The expiration is in seconds, so ten seconds in the past makes the stored credential
        // expired.
        expired.expiration = System.currentTimeMillis() / 1000 - 10;
        shared().storeCredential(expired);
        CFUser stale = shared().getLoggedUser();
        // A stale first name is saved locally, so the refresh can be seen replacing it.
        stale.firstName = "Stale";
        shared().saveLoggedUser(stale);

        // Every opened screen and then the app are paused, the clock runs past
        // Foreground.CHECK_DELAY, and resuming must bring back a new access token and the server's
        // name.
        for (ActivityController<?> controller : opened) controller.pause();
        app.pause();
        idle(Foreground.CHECK_DELAY + 100);
        app.resume();
        waitFor("the refreshed user", () -> "Jane".equals(shared().getLoggedUser().firstName));
        LPOAuthCredential fresh = shared().getStoredCredential();
        assertNotEquals(expired.accessToken, fresh.accessToken);
        assertFalse(fresh.isExpired());
    }

    @Test
    public void formChecksOfLoginAndRegisterSendNothing() throws Exception {
        LPMenuActivity menu = openMenu(launch());
        LPLoginUserActivity login = open(menu, 1, 0, LPLoginUserActivity.class);
        // An address without a dot and an empty password must each show their error icon.
        submitLogin(login, "jane@example", "");
        assertVisible(login.imageViewLoginErrorEmail, login.imageViewLoginErrorPassword);
        login.buttonForgotPassword.performClick();
        login.editTextForgotPasswordEmail.setText("jane.example.com");
        tap(login.buttonForgotPasswordSubmit);
        assertVisible(login.imageViewForgotPasswordErrorEmail);

        LPRegisterUserActivity register = open(menu, 1, 1, LPRegisterUserActivity.class);
        fillRegistration(register, "Anna", "Gruber", "anna@example.com", "annapass");
        tap(register.buttonRegisterSubmit);
        // Without the terms accepted only a message is shown; after ticking the box, the empty
        // names, the incomplete address and the empty password each flag their own field.
        assertNotNull(shown("Please accept the terms of use."));
        register.checkBoxAcceptTerms.performClick();
        fillRegistration(register, "", "", "anna@example", "");
        tap(register.buttonRegisterSubmit);
        assertVisible(register.imageViewErrorName, register.imageViewErrorSurName, register.imageViewErrorEmail, register.imageViewErrorPassword);
        // No progress dialog was ever shown, which here stands for nothing having been sent.
        assertEquals(0, progressDialogs());
    }

    @Test
    public void formChecksOfProfileAndPasswordSendNothing() throws Exception {
        LPMenuActivity menu = openMenu(launch());
        logInThroughMenu(menu, JANE, JANE_PASSWORD);
        // Logging in shows progress dialogs of its own, so the count is taken afterwards and must
        // not grow.
        int progress = progressDialogs();
        LPUpdateUserActivity update = open(menu, 1, 1, LPUpdateUserActivity.class);
        update.editTextName.setText("");
        update.editTextSurName.setText("");
        update.editTextEmail.setText("jane@");
        tap(update.buttonUpdateSubmit);
        assertVisible(update.imageViewErrorName, update.imageViewErrorSurName, update.imageViewErrorEmail);

        LPChangePasswordActivity change = open(menu, 1, 2, LPChangePasswordActivity.class);
        // A wrong old password and a mismatched confirmation flag only those two fields; then the
        // right old password with an empty new one flags only the new password.
        change.editTextOldPassword.setText("secret13");
        change.editTextNewPassword.setText("newpass1");
        change.editTextConfirmPassword.setText("newpass2");
        tap(change.buttonUpdateSubmit);
        assertVisible(change.imageViewErrorOldPassword, change.imageViewErrorConfirmPassword);
        assertEquals(View.INVISIBLE, change.imageViewErrorNewPassword.getVisibility());
        change.editTextOldPassword.setText(JANE_PASSWORD);
        change.editTextNewPassword.setText("");
        change.editTextConfirmPassword.setText("");
        tap(change.buttonUpdateSubmit);
        assertVisible(change.imageViewErrorNewPassword);
        assertEquals(View.INVISIBLE, change.imageViewErrorOldPassword.getVisibility());
        assertEquals(progress, progressDialogs());
    }

    /*** helpers ***/

    /** The phone's media store, as far as a capture intent needs it: a scanned file gets a content URI that opens it. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Files in the order they were scanned; a file's index is the id of its content URI.
         */
        private final List<File> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // The path argument is the file to register; the method name and extras are not read.
            files.add(new File(path));
            Bundle out = new Bundle();
            // The id is files.size() - 1, the index just added, so the first scan gets id 0 and
            // openFile can read it back.
            out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, files.size() - 1));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file at the index parsed from the URI, with the mode string turned into
            // flags; an id never handed out throws IndexOutOfBoundsException.
            return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        // Nothing else is asked of it here.
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private LPLocationsActivity launch() throws Exception {
        // The controller is kept in app; the wait for stations on the map means later steps start
        // from a loaded screen.
        app = Robolectric.buildActivity(LPLocationsActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible();
        final LPLocationsActivity activity = app.get();
        waitFor("stations on the map", () -> activity.arrayLocationsMap.size() > 0);
        return activity;
    }

    private static LPSharedManager shared() {
        return LPSharedManager.sharedManager();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis, running each task that falls due in that
        // time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static LPMenuActivity openMenu(LPLocationsActivity activity) {
        // The action bar's left button slides the menu open; after 50 ms the menu is read from
        // leftFrag.
        activity.getActionBar().getCustomView().findViewById(R.id.imageButtonLeft).performClick();
        idle(50);
        return (LPMenuActivity) activity.leftFrag;
    }

    /** The menu's row at the group and child, scrolled into view. */
    private static View row(LPMenuActivity menu, int group, int child) {
        ExpandableListView list = menu.expandableListView;
        // The packed group and child become a flat position, the list scrolls there, and the view
        // is found by subtracting the first visible position, as getChildAt counts only views on
        // screen: flat 12 with first visible 9 gives child 3.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.setSelection(flat);
        idle(50);
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    /** A finger's tap on the menu's row, through the list as the touch arrives. */
    private static void tapRow(LPMenuActivity menu, int group, int child) {
        View row = row(menu, group, child);
        ExpandableListView list = menu.expandableListView;
        // A down and an up at the row's centre, 50 ms apart, go through the list's own touch
        // handling; the row's left and top are already relative to the list. The 500 ms idle lets
        // the resulting work run.
        long now = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(500);
    }

    /** Taps the row and starts the activity it asked for. */
    private <T extends Activity> T open(LPMenuActivity menu, int group, int child, Class<T> cls) {
        tapRow(menu, group, child);
        // The row must have started an activity of cls; it is built from that same intent so its
        // extras pass through, then recorded in opened.
        Intent intent = Shadows.shadowOf(menu.getActivity()).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup().visible();
        opened.add(controller);
        return controller.get();
    }

    private void logInThroughMenu(LPMenuActivity menu, String email, String password) throws Exception {
        LPLoginUserActivity login = open(menu, 1, 0, LPLoginUserActivity.class);
        submitLogin(login, email, password);
        // Returns once the login screen finishes.
        waitFor("the login screen to close", login::isFinishing);
    }

    private static void fillRegistration(LPRegisterUserActivity register, String name, String surname, String email, String password) {
        register.editTextName.setText(name);
        register.editTextSurName.setText(surname);
        register.editTextEmail.setText(email);
        register.editTextPassword.setText(password);
    }

    /** Types the code from the "SMS" into the code dialog and confirms it. */
    private static void enterCode(String code) throws Exception {
        // The first EditText in the dialog's view tree takes the code, then the positive button
        // confirms it.
        waitFor("the code dialog", () -> shown("Verify phone number") != null);
        AlertDialog dialog = (AlertDialog) shown("Verify phone number");
        List<View> fields = new ArrayList<>();
        views(dialog.getWindow().getDecorView(), EditText.class, fields);
        ((EditText) fields.get(0)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void assertVisible(View... views) {
        for (View view : views) assertEquals(View.VISIBLE, view.getVisibility());
    }

    private static void assertNoProgressShowing() {
        // Fails if any progress dialog shown so far is still open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
    }

    private static int progressDialogs() {
        int n = 0;
        // Counts every progress dialog shown so far, open or closed, so a count that does not rise
        // means none was shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog instanceof ProgressDialog) n++;
        return n;
    }

    /** The logged user as the server holds it, asked through the app's client. */
    private static CFUser serverUser() throws Exception {
        // A one-element array lets the anonymous listener set the result; a failure leaves it
        // null, so waitFor keeps waiting.
        final CFUser[] user = new CFUser[1];
        shared().chargeFunctions.getUserWithAccessToken(shared().getStoredCredential().accessToken, new LanlaVio_2.CFUserListener() {
            public void successful(CFUser u) { user[0] = u; }
            public void failure(Throwable error) { }
        });
        waitFor("the user from the server", () -> user[0] != null);
        return user[0];
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.textView)).getText().toString();
    }

    private static void submitLogin(LPLoginUserActivity login, String email, String password) {
        login.editTextLoginEmail.setText(email);
        login.editTextLoginPassword.setText(password);
        tap(login.buttonLoginSubmit);
    }

    /**
     * A dialog shown in this test that holds the text, or null; it may have closed already, for the
     * host's clock can leap (async-http's retries sleep on it).
     */
    private static Dialog shown(String text) {
        // Searches each shown dialog's whole view tree for a TextView with exactly this text; the
        // first match wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            List<View> views = new ArrayList<>();
            views(dialog.getWindow().getDecorView(), TextView.class, views);
            for (View view : views) if (((TextView) view).getText().toString().equals(text)) return dialog;
        }
        return null;
    }

    private static void views(View view, Class<?> cls, List<View> found) {
        // Collects depth-first, parent before its children, every view that is an instance of cls.
        if (cls.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), cls, found);
        }
    }

    private static String distanceShown(LPLocationsActivity activity, int child) {
        ExpandableListView list = activity.locationsListView;
        // The same flat-position arithmetic as row, for group 0 of the locations list but with no
        // scrolling, so the row must already be on screen; value and unit are joined by a space.
        View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child)) - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.textViewDistanceValue)).getText() + " " + ((TextView) row.findViewById(R.id.textViewDistanceUnit)).getText();
    }

    private static int avatarWidth(LPMenuActivity menu) {
        Object shown = menu.imageViewAvatar.getDrawable();
        // 0 when no bitmap is shown, so a wait for a given width keeps going.
        return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null ? ((BitmapDrawable) shown).getBitmap().getWidth() : 0;
    }

    /** The device the stand-in server holds for the token, or null. */
    private static JSONObject serverDevice(String token) throws Exception {
        // Reads the server's private devices list by reflection; a copy is iterated, so changes to
        // the list during the loop do not disturb it.
        List<JSONObject> devices = ReflectionHelpers.getField(Host.server(), "devices");
        for (JSONObject device : new ArrayList<>(devices)) if (device.getString("token").equals(token)) return device;
        return null;
    }
}
