package com.selrivex.chargejuice;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.Callable;

import host.Host;

/**
 * Runs the app on its host with the stand-in server, fresh from its seed data for each test.
 * Seed users: jane@example.com / secret12 (friend john, wallets, a card), john@example.com /
 * secret34, maria@example.com / secret56.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    protected static final String JANE = "jane@example.com";
    protected static final String JANE_PASSWORD = "secret12";

    @BeforeClass
    public static void startServer() throws Exception {
        Host.server();
    }

    @Before
    public void freshServer() throws Exception {
        Host.freshServer();
        Host.placeDevice(Host.DEVICE_LATITUDE, Host.DEVICE_LONGITUDE);
        Host.appInForeground();
    }

    @After
    public void endProcess() {
        Host.endAppTimers();
    }

    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        Host.waitFor(what, 30000, condition);
    }

    protected static void tap(View view) {
        Host.tap(view);
    }

    protected static <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent());
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup().visible();
        return controller.get();
    }

    /** The launcher activity, loaded: its map has asked for the stations in view. */
    protected LPLocationsActivity startApp() throws Exception {
        final LPLocationsActivity activity = start(LPLocationsActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor("stations on the map", new Callable<Boolean>() {
            public Boolean call() {
                return activity.arrayLocationsMap.size() > 0;
            }
        });
        return activity;
    }

    /** Logs in through the login screen, as the menu's first row opens it. */
    protected static void logIn(String email, String password) throws Exception {
        final LPLoginUserActivity login = start(LPLoginUserActivity.class);
        ((EditText) login.findViewById(R.id.editTextLoginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextLoginPassword)).setText(password);
        tap(login.findViewById(R.id.buttonLoginSubmit));
        waitFor("the login screen to close", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }

    /** The activity that the given one started last, or null. */
    protected static Intent startedFrom(Activity activity) {
        return Shadows.shadowOf(activity).peekNextStartedActivity();
    }
}
