/*
 * Drives a first launch under Robolectric with the real application. It resolves the launcher
 * activity from the package manager and builds it from the launch intent, then follows each
 * started intent by building the next screen from it. The test checks that the launcher hands off
 * to the welcome screen, and that finishing the welcome sets the welcome flag and opens the PIN
 * screen with its keypad shown. Along the way it prints the visible texts of each screen it
 * reaches. The reset runs before the test so statics left by other tests in the same JVM do not
 * leak in.
 */
package quasanix.security;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quasanix.security.TestSupport.assertStarted;
import static quasanix.security.TestSupport.reset;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quasanix.security.application.AppSetting;
import quasanix.security.application.SApplication;
import quasanix.security.views.activity.Welcome.WelcomeActivity;
import quasanix.security.views.activity.lock.LockActivity;

/**
 * The app's start in its host: `mvn -B test -Dtest=StartAppTest` resolves the launcher from the manifest,
 * starts it with the real SApplication and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Before
    public void fresh() throws Exception {
        reset();
    }

    @Test
    public void firstRunShowsWelcomeThenPin() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        assertTrue(context instanceof SApplication);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityInfo info = context.getPackageManager().getActivityInfo(launch.getComponent(), 0);
        // A manifest activity-alias has no class of its own and names the real one in
        // targetActivity, so that class is taken; otherwise name is already the activity class.
        String target = info.targetActivity != null ? info.targetActivity : info.name;
        System.out.println("launcher: " + launch.getComponent().getClassName() + " -> " + target);

        // asSubclass throws ClassCastException if the resolved class is not an Activity. setup()
        // runs the lifecycle through resume, so whatever the launcher starts in onCreate is
        // already recorded when assertStarted reads it.
        Activity lock = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), launch).setup().get();
        Intent next = assertStarted(lock, WelcomeActivity.class);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        print(welcome);

        // Calls the welcome's finish handler directly instead of swiping through its pages.
        welcome.onFinishButtonPressed();
        assertTrue(AppSetting.hasShowWelcome(context));
        // Reads what the welcome screen itself started, which must be the PIN screen's intent.
        next = shadowOf(welcome).getNextStartedActivity();
        Activity pin = Robolectric.buildActivity(LockActivity.class, next).setup().get();
        // isShown is true only if the keypad and every ancestor are visible and attached to the
        // window.
        assertTrue(pin.findViewById(R.id.pin_lock_view).isShown());
        print(pin);
    }

    /**
     * Prints one line per screen, for example "screen WelcomeActivity:" followed by each visible
     * text in brackets.
     */
    private static void print(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        System.out.println("screen " + activity.getClass().getSimpleName() + ":" + text);
    }

    /**
     * Walks the tree depth first in child order. Buttons are TextViews too, so their labels
     * appear; hidden or empty texts are skipped.
     */
    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
