/*
 * Turns system broadcasts that mean the user is leaving the screen into a QUIT event on the event
 * bus. It covers the close-system-dialogs broadcast with reason homekey, recentapps, lock or
 * assist, and the screen-off broadcast.
 */
package quasanix.security.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import quasanix.security.event.EventHelper;

import static quasanix.security.event.Actions.QUIT;

public class HomeKeyReceiver extends BroadcastReceiver {

    private String TAG = getClass().getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "onReceive: action: " + action);
        //监听系统action
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            // The system puts the reason in the "reason" extra. Other reasons, or a missing one,
            // are logged and then ignored.
            String systemDialogReason = intent.getStringExtra("reason");
            Log.i(TAG, "reason: " + systemDialogReason);
            if ("homekey".equals(systemDialogReason)) { // 短按Home键
                Log.i(TAG, "短按Home键");
                EventHelper.sendEvent(QUIT);
            } else if ("recentapps".equals(systemDialogReason)) { // 长按Home键或者activity切换键
                Log.i(TAG, "长按home键");
                EventHelper.sendEvent(QUIT);
            } else if ("lock".equals(systemDialogReason)) { // 锁屏
                Log.i(TAG, "lock");
                EventHelper.sendEvent(QUIT);
            } else if ("assist".equals(systemDialogReason)) {
                Log.i(TAG, "assist");
                EventHelper.sendEvent(QUIT);
            }
        }
        // This is a separate if, not an else, so screen-off is checked on its own. Android
        // delivers ACTION_SCREEN_OFF only to receivers registered at runtime, not to those
        // declared in the manifest.
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            Log.i(TAG, "lock");
            EventHelper.sendEvent(QUIT);
        }
    }
}
