/*
 * Builds a signed Alipay order string from the order name, description and private key, then runs
 * the blocking Alipay payment on a new background thread. On success it sends an event and, for
 * plan types 1 and 2, extends the stored expiry time; other outcomes send a failure event.
 */
package quasanix.security.views.buy.ali;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import quasanix.security.application.AppSetting;
import quasanix.security.event.EventHelper;
import quasanix.security.views.CustomView.CustomToast;

public class AliPay {

    /**
     * 用于支付宝支付业务的入参 app_id。
     */
    private static final String APPID = "YOUR_ALIPAY_APP_ID";

    public static void pay(Activity context,
                           String orderName ,
                           String orderDesc ,
                           String rsa2PrivateKey,
                           int type) {
        // The key must be non-null; an empty key sets rsa2 to false, and that flag is passed to
        // both the order parameter builder and the signer.
        boolean rsa2 = (rsa2PrivateKey.length() > 0);
        Map<String, String> params = OrderInfoUtil2_0.buildOrderParamMap(APPID, rsa2, orderName, orderDesc);
        String orderParam = OrderInfoUtil2_0.buildOrderParam(params);

        String sign = OrderInfoUtil2_0.getSign(params, rsa2PrivateKey, rsa2);
        // The signature is appended after the order parameters, joined by "&".
        final String orderInfo = orderParam + "&" + sign;

        Runnable payRunnable = () -> {
            Log.d("AliPay", "开始支付宝支付");
            try {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(context);
                // 调用支付接口，获取支付结果
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Log.i("msp", result.toString());

                String resultStatus = result.get("resultStatus");
                // TextUtils.equals also accepts a null status, which falls through to the failure
                // branch.
                if (TextUtils.equals(resultStatus, "9000")) {
                    // 支付成功事件
                    EventHelper.sendEvent(42);

                    //开通天数
                    if (type == 1){
                        // The long literal keeps the sum from overflowing an int: 30 days is
                        // 2,592,000,000 ms, above Integer.MAX_VALUE. Type 2 adds 60 days, and any
                        // other type leaves the expiry unchanged.
                        AppSetting.setExpireTime(context ,
                                (System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000));
                    } else if (type == 2){
                        AppSetting.setExpireTime(context ,
                                (System.currentTimeMillis() + 2L * 30 * 24 * 60 * 60 * 1000));
                    }
                } else {
                    // 支付失败事件
                    EventHelper.sendEvent(43);
                }

            } catch (Exception e){
                // Any exception in building the PayTask or reading the result only shows this
                // warning, and no failure event is sent.
                CustomToast.showWarning(context , "请使用支付宝客户端支付");
            }
        };

        // 在子线程中调用支付
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }
}
