/*
 * The start on this host: what Android would do to launch the app, with Robolectric as the
 * phone. It creates ChargeJuiceApp and the launcher activity named in AndroidManifest.xml,
 * lets them load from the stand-in server, and leaves target/start/screenshot.png and
 * target/start/screen.txt (the texts on the screen). Run it with the README's start command.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {
    @BeforeClass
    public static void startServer() throws IOException {
        Host.server();
    }

    @Test
    public void start() throws Exception {
        // Screen frames come with the clock, as on a phone, rather than moving the clock on.
        ShadowChoreographer.setPaused(true);
        Host.appInForeground();
        Host.placeDevice(Host.DEVICE_LATITUDE, Host.DEVICE_LONGITUDE);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        String launcher = launchers.get(0).activityInfo.name;
        launch.setClassName(RuntimeEnvironment.getApplication(), launcher);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launch).setup().visible();
        Activity activity = controller.get();
        Host.deliverFix(Host.DEVICE_LATITUDE, Host.DEVICE_LONGITUDE);
        // Loaded when the app's drop-down banner reports the stations found (it has no spinner).
        final View decor = activity.getWindow().getDecorView();
        Host.waitFor("the stations to load", Long.getLong("start.wait", 30000), new Callable<Boolean>() {
            public Boolean call() {
                View banner = decor.findViewWithTag("LPDropDownAlertView");
                return banner != null && ((ViewGroup) banner).getChildCount() == 1;
            }
        });
        Host.settle(400);

        File folder = new File("target/start");
        Host.screenshot(activity, new File(folder, "screenshot.png"));
        List<String> texts = Host.onScreenTexts(activity.getWindow().getDecorView());
        write(new File(folder, "screen.txt"), texts);
        System.out.println("Started " + launcher + " against " + Host.server().baseUrl());
        System.out.println("Screenshot: " + new File(folder, "screenshot.png").getAbsolutePath());
        System.out.println("Texts on the screen:");
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }

    private static void write(File file, List<String> lines) throws IOException {
        FileWriter writer = new FileWriter(file);
        try {
            for (String line : lines) {
                writer.write(line + "\n");
            }
        } finally {
            writer.close();
        }
    }
}
