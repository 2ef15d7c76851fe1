/*
 * Sets up a PinLockView either to check the PIN or to set one, chosen by model when with() runs.
 * In CHECK_PASS mode with a stored PIN, each entry is hashed with MD5 and compared with the stored
 * hash, then the success or failure callback is called. In CHECK_PASS mode with no stored PIN, and
 * in any other mode, the user enters a PIN twice. Matching entries are saved through
 * DBUtils.setPass, and a mismatch restarts at the first entry. setContext, setInfoTextView and
 * setModel must be called before with(), which uses them at once.
 */
package quasanix.security.views.activity.lock;

import android.app.Activity;
import android.util.Log;
import android.widget.TextView;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;

import java.security.NoSuchAlgorithmException;

import quasanix.security.R;
import quasanix.security.core.MD5;
import quasanix.security.db.DBUtils;
import quasanix.security.views.CustomView.CustomToast;

public class CustomPinLockView {

    private String TAG = "CustomPinLockView";

    private Activity context;
    private PinLockView pinLockView;
    private IndicatorDots indicatorDots;
    private SuccessCallBack successCallBack;
    private FailCallBack failCallBack;
    private TextView pinMsg;

    // 1 = first entry of a new pin, 2 = confirmation entry
    private int setPassStep = 0;
    // pin from the first entry, compared with the confirmation
    private String passTemp;

    // 0 : verify the pin, or set one if none is stored
    // otherwise : set a new pin
    private int model;

    /**
     * Chooses one of three listeners from model and whether a PIN is stored; the no-PIN branch
     * returns early.
     */
    public CustomPinLockView with(PinLockView pinLockView) {
        this.pinLockView = pinLockView;
        if (model == LockActivity.CHECK_PASS) {
            // Checked only once, here. A PIN saved later does not switch this view to the checking
            // listener.
            if (DBUtils.getPass() == null) {
                // no pin stored yet
                pinMsg.setText(context.getText(R.string.t87));
                setPassStep = 1;
                pinLockView.setPinLockListener(new PinLockListener() {
                    @Override
                    public void onComplete(String pin) {
                        Log.i(TAG, "pin 输入完毕");
                        // Example: "1234" then "1234" saves the PIN. "1234" then "1243" shows
                        // prompt t87 again, goes back to step 1 and warns that the PINs differ.
                        if (setPassStep == 1) {
                            setPassStep = 2;
                            passTemp = pin;
                            pinMsg.setText(context.getText(R.string.t88));
                            pinLockView.resetPinLockView();
                            // Resets and returns itself, so the reset below runs only after a
                            // confirmation entry.
                            return;
                        } else if (setPassStep == 2) {
                            if (passTemp.equals(pin)) {
                                Log.i(TAG, "保存pin到数据库");
                                try {
                                    DBUtils.setPass(pin);
                                } catch (NoSuchAlgorithmException e) {
                                    e.printStackTrace();
                                }
                                // In this flow the success callback follows the save, so the
                                // caller treats a newly set PIN as unlocked.
                                successCallBack.onSuccess();
                            } else {
                                pinMsg.setText(context.getText(R.string.t87));
                                setPassStep = 1;
                                CustomToast.showWarning(context, "Pin not same.");
                            }
                        }
                        pinLockView.resetPinLockView();

                    }

                    @Override
                    public void onEmpty() {
                        Log.d(TAG, "Pin empty");
                    }

                    @Override
                    public void onPinChange(int pinLength, String intermediatePin) {
                    }
                });
                return this;
            }
            pinLockView.setPinLockListener(new PinLockListener() {
                @Override
                public void onComplete(String pin) {
                    Log.i(TAG, "pin 输入完毕");
                    String md5Pass = "";
                    try {
                        // Only hashes are compared: the typed PIN is hashed with MD5.encryptStr
                        // and matched against the stored record's getMD5 value.
                        md5Pass = MD5.encryptStr(pin);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    if (md5Pass.equals(DBUtils.getPass().getMD5())) {
                        successCallBack.onSuccess();
                    } else {
                        failCallBack.onFail();
                    }
                    // Reset after every check, pass or fail, so the next attempt starts empty.
                    pinLockView.resetPinLockView();
                }

                @Override
                public void onEmpty() {
                    Log.d(TAG, "Pin empty");
                }

                @Override
                public void onPinChange(int pinLength, String intermediatePin) {
                }
            });
        } else {

            // This mode always asks twice and overwrites whatever PIN is stored.
            Log.i(TAG, "重新设置密码");

            pinMsg.setText(context.getText(R.string.t87));
            setPassStep = 1;
            pinLockView.setPinLockListener(new PinLockListener() {
                @Override
                public void onComplete(String pin) {
                    Log.i(TAG, "pin 输入完毕");
                    if (setPassStep == 1) {
                        setPassStep = 2;
                        passTemp = pin;
                        pinMsg.setText(context.getText(R.string.t88));
                        pinLockView.resetPinLockView();
                        return;
                    } else if (setPassStep == 2) {
                        if (passTemp.equals(pin)) {
                            Log.i(TAG, "保存pin到数据库");
                            try {
                                DBUtils.setPass(pin);
                                // Finishes the hosting activity instead of calling
                                // successCallBack; the success callback is only used in CHECK_PASS
                                // mode.
                                context.finish();

                            } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                            }
                        } else {
                            pinMsg.setText(context.getText(R.string.t87));
                            setPassStep = 1;
                            CustomToast.showWarning(context, "Pin not same.");
                        }
                    }
                    pinLockView.resetPinLockView();

                }

                @Override
                public void onEmpty() {
                    Log.d(TAG, "Pin empty");
                }

                @Override
                public void onPinChange(int pinLength, String intermediatePin) {
                }
            });
        }

        return this;
    }

    /**
     * Returns void, unlike the other setters, so it must be called as a separate statement.
     */
    public void setOnSuccess(SuccessCallBack successCallBack) {
        this.successCallBack = successCallBack;
    }

    public CustomPinLockView setOnFail(FailCallBack failCallBack) {
        this.failCallBack = failCallBack;
        return this;
    }

    public CustomPinLockView setInfoTextView(TextView pinMsg) {
        this.pinMsg = pinMsg;
        return this;
    }

    public CustomPinLockView setIndicatorDots(IndicatorDots indicatorDots) {
        this.indicatorDots = indicatorDots;
        return this;
    }

    public CustomPinLockView setContext(Activity context) {
        this.context = context;
        return this;
    }

    public CustomPinLockView setModel(int model) {
        this.model = model;
        return this;
    }



    /**
     * Package-private, so only classes in the lock package can supply these callbacks.
     */
    interface SuccessCallBack{
        void onSuccess();
    }

    interface FailCallBack {
        void onFail();
    }
}
