/*
 * Robolectric tests of the pro (paid) state. Each test sets owned purchases or an expiry, runs
 * TestSupport's checkPurchases, and then reads VersionUtils.checkPro, AppSetting values and what
 * ProActivity shows. The static BillingClient.OWNED_PURCHASES list is how purchases reach
 * checkPurchases. reset() runs before every test so that purchases and settings from one test do
 * not reach the next.
 */
package quasanix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quasanix.security.TestSupport.*;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import quasanix.security.application.AppSetting;
import quasanix.security.db.DBUtils;
import quasanix.security.utils.DateUtils;
import quasanix.security.utils.VersionUtils;
import quasanix.security.views.activity.main.ActivityMainNew2;
import quasanix.security.views.buy.ProActivity;
import quasanix.security.views.buy.ali.AliPay;

/** Pro is bought only through the billing stand-in and lasts until its expiry; Alipay answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class ProTest {

    /**
     * Milliseconds in a day. The 1000L makes the product long, which matters below: 80 * DAY =
     * 6,912,000,000 is past the int range.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final Context app = ApplicationProvider.getApplicationContext();

    @Before
    public void fresh() throws Exception {
        reset();
    }

    @Test
    public void unpaidUserStaysFreeThroughSettingsAndProDialog() throws Exception {
        // A future expiry with no owned purchase does not make the user pro once checkPurchases
        // has run.
        AppSetting.setExpireTime(app, System.currentTimeMillis() + DAY);
        checkPurchases();
        assertFalse(VersionUtils.checkPro(app));
        ProActivity pro = open(settings(), R.id.pro, ProActivity.class);
        idle();
        click(pro, app.getString(R.string.t153));
        click(pro, app.getString(R.string.t154));
        assertFalse(VersionUtils.checkPro(app));
        // The t158 text appears on ProActivity only for a pro user, as the second test shows.
        assertEquals(null, find(pro.getWindow().getDecorView(), app.getString(R.string.t158)));

        // a pro feature on the main screen (zip) offers the pro dialog, which leads to ProActivity
        DBUtils.setPass("1357");
        ActivityMainNew2 main = main();
        shadowOf(main).clearNextStartedActivities();
        // Item 4 of the main screen's floating menu is pro-only, so a free user gets a dialog
        // whose confirmation starts ProActivity.
        main.onRFACItemLabelClick(4, null);
        idle();
        okDialog();
        assertStarted(main, ProActivity.class);
        assertFalse(VersionUtils.checkPro(app));
    }

    @Test
    public void proOnlyWhileAnOwnedSubscriptionLasts() throws Exception {
        long now = System.currentTimeMillis();
        // Bought a day ago, a 30-day month leaves 29 days, so the expiry is now + 29 * DAY. Entry
        // 0 is replaced by the set(0, ...) calls below.
        BillingClient.OWNED_PURCHASES.add(new Purchase("pro_1_m", now - DAY));
        checkPurchases();
        assertTrue(VersionUtils.checkPro(app));
        assertEquals(now + 29 * DAY, AppSetting.getExpireTime(app));
        assertEquals("10611589120", AppSetting.getTotalStorageSize(app));
        ProActivity pro = Robolectric.buildActivity(ProActivity.class).setup().get();
        assertTrue(find(pro.getWindow().getDecorView(), app.getString(R.string.t158)) != null);
        assertTrue(find(pro.getWindow().getDecorView(), DateUtils.long2String(now + 29 * DAY)) != null);

        // three months last 90 days; an unknown product turns pro off, and so does the expiry itself
        BillingClient.OWNED_PURCHASES.set(0, new Purchase("pro_3_m", now - 80 * DAY));
        // Bought 80 days ago with a 90-day term, so 10 days are left: now + 10 * DAY.
        checkPurchases();
        assertEquals(now + 10 * DAY, AppSetting.getExpireTime(app));
        BillingClient.OWNED_PURCHASES.set(0, new Purchase("pro_forever", now));
        checkPurchases();
        assertFalse(VersionUtils.checkPro(app));
        // Losing pro also puts the storage total back to the lower value.
        assertEquals("5368709120", AppSetting.getTotalStorageSize(app));
        // Bought 30 days minus 3 seconds ago, so the purchase is still valid for about 3 s. After
        // the 3.1 s sleep checkPro reports free with no new checkPurchases, so it compares the
        // stored expiry with the clock on each call.
        BillingClient.OWNED_PURCHASES.set(0, new Purchase("pro_1_m", System.currentTimeMillis() - 30 * DAY + 3000));
        checkPurchases();
        assertTrue(VersionUtils.checkPro(app));
        Thread.sleep(3100);
        assertFalse(VersionUtils.checkPro(app));
    }

    @Test
    public void alipayUnpaidPostsFailure() throws Exception {
        ProActivity pro = Robolectric.buildActivity(ProActivity.class).setup().get();
        AliPay.pay(pro, "Pro", "One month", "", 1);
        String fail = app.getString(R.string.t157);
        // The payment result arrives off the test thread, so the test waits for the latest toast
        // to show the t157 failure text.
        waitFor(() -> fail.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(VersionUtils.checkPro(app));
    }

    /**
     * Finds the view showing the text, then climbs to the nearest clickable parent, because labels
     * sit inside clickable rows. The text must be on screen and must have a clickable ancestor.
     */
    private static void click(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }
}
