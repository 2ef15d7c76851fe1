/*
 * Checks patterns drawn on a PatternLockView against the stored one. setPatternLockView attaches a
 * listener that, on each finished drawing, hashes the dots with PatternLockUtils.patternToMD5 and
 * compares the result with AppSetting.getPattern. It then calls the success or failure callback
 * and clears the grid. The context and both callbacks are read only when a drawing completes, so
 * they may be set after the view but must be in place before the user finishes a pattern.
 */
package quasanix.security.views.activity.lock;

import android.app.Activity;
import android.util.Log;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;

import java.util.List;

import quasanix.security.application.AppSetting;

public class CustomPatternView {

    private String TAG = "CustomPatternView";

    private PatternLockView patternLockView;
    private Activity context;
    private SuccessCallBack successCallBack;
    private FailCallBack failCallBack;


    /**
     * Binds the PatternLockView and checks each drawn pattern against the stored one
     */
    public CustomPatternView setPatternLockView(PatternLockView lockView) {
        patternLockView = lockView;
        patternLockView.addPatternLockListener(new PatternLockViewListener() {
            @Override
            public void onStarted() {
                // Inside the anonymous listener, getClass() is the listener class, so these logs
                // use a different tag than TAG.
                Log.d(getClass().getName(), "Pattern drawing started");
            }

            @Override
            public void onProgress(List<PatternLockView.Dot> progressPattern) {
            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                Log.d(getClass().getName(), "Pattern complete: " +
                        PatternLockUtils.patternToString(patternLockView, pattern));

                // The stored value must be in the same MD5 string form that patternToMD5 produces
                // for this view, or no drawing will ever match.
                if (AppSetting.getPattern(context).equals(PatternLockUtils.patternToMD5(patternLockView, pattern))) {
                    Log.d(TAG, "pattern collect");
                    successCallBack.onSuccess();
                } else {
                    failCallBack.onFail();
                }
                // Cleared after either outcome, so each attempt starts on an empty grid.
                patternLockView.clearPattern();
            }

            @Override
            public void onCleared() {

            }
        });
        return this;
    }

    public CustomPatternView setOnSuccess(SuccessCallBack successCallBack) {
        this.successCallBack = successCallBack;
        return this;
    }

    public CustomPatternView setOnFail(FailCallBack failCallBack) {
        this.failCallBack = failCallBack;
        return this;
    }

    public CustomPatternView setContext(Activity context) {
        this.context = context;
        return this;
    }



    interface SuccessCallBack{
        void onSuccess();
    }

    interface FailCallBack {
        void onFail();
    }

}
