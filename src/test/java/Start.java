/*
 * Runs the app as a test: finds the launcher activity in the merged manifest, drives it through
 * create, start and resume under Robolectric with log output on standard output, and checks that
 * it reached the resumed stage.
 */
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start: launches the manifest's launcher activity under Robolectric (create, start,
 * resume) with the log on standard output. See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Robolectric's log output is otherwise not printed.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        // Built from the manifest's launcher entry, so this works whatever activity is declared
        // there.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws if the launcher class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).create().start().resume().get();
        // Read from the lifecycle monitor rather than the controller, so it reflects what the
        // activity actually reached.
        Stage stage = ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity);
        System.out.println(launcher.getName() + " is " + stage);
        assertEquals(Stage.RESUMED, stage);
    }
}
