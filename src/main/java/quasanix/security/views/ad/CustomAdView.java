// Plain stand-in for the ad service (interstitial ads), which is not rebuilt here: it shows no ad.
package quasanix.security.views.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.greenrobot.eventbus.EventBus;

import quasanix.security.event.Actions;
import quasanix.security.event.LockActivityEvent;

public class CustomAdView {

    private CustomAdView() {
    }

    public static CustomAdView with(Context context) {
        return new CustomAdView();
    }

    public void loadAdmobAd() {
        showInterstitialAd();
    }

    /**
     * There is no ad to show, so it ends at once: the event is posted after the caller's current
     * work (LockActivity starts the main screen first), then LockActivity finishes.
     */
    public static void showInterstitialAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            LockActivityEvent event = new LockActivityEvent();
            event.setAction(Actions.END_LOCK_ACTIVITY);
            EventBus.getDefault().post(event);
        });
    }
}
