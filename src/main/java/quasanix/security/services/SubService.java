/*
 * Reads the user's subscription purchases through the Play Billing library when the service is
 * bound, and stores an expiry time and an extra storage amount in AppSetting. onBind starts the
 * billing connection, and the query runs later in onBillingSetupFinished, which reads the context
 * field set in onBind. Two purchased SKUs are recognised, and each sets expiry to its purchase
 * time plus a fixed offset. With no purchase list, or no recognised purchased SKU, expiry becomes
 * the current time and extra storage becomes "0".
 */
package quasanix.security.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

import quasanix.security.application.AppSetting;
import quasanix.security.utils.DateUtils;
import quasanix.security.utils.NumUtils;

public class SubService extends Service {

    public static List<SkuDetails> skuDetailss;
    private String TAG = this.getClass().getName();
    private BillingClient billingClient;
    private Context context;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "启动订阅服务");
        try{
            // Only starts the connection; the results are written asynchronously by the setup
            // callback.
            getPurchase();
        }catch (Exception e){
            e.printStackTrace();
        }
        context = this;
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * 获得已订阅的服务信息
     */
    private void getPurchase() {
        // The listener for purchase updates does nothing; this class reads the state only through
        // queryPurchases.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener((billingResult, list) -> {

        }).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                List<Purchase> purchases = purchasesResult.getPurchasesList();
                // A null list is treated the same as having no subscription.
                if (null == purchases) {
                    AppSetting.setExpireTime(context, System.currentTimeMillis());
                    AppSetting.setExtraStorage(context, "0");
                    return;
                }
                boolean subed = false;
                for (Purchase purchase : purchases) {
                    // Purchases that are not in the PURCHASED state, such as pending ones, are
                    // skipped.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        Log.d(TAG, "以订阅 : " + purchase.getSku());
                        Log.d(TAG, "订阅时间 : " + DateUtils.long2String(purchase.getPurchaseTime()));
                        if (purchase.getSku().equals("pro_1_m")) {
                            // 2592000000 ms equals 30 × 86,400,000, so a purchase at time T sets
                            // the expiry to T + 2592000000.
                            AppSetting.setExpireTime(context, purchase.getPurchaseTime() + 2592000000L);
                            // 5000 × 1024 × 1024 = 5,242,880,000, written as a plain decimal
                            // string without exponent notation.
                            AppSetting.setExtraStorage(context, NumUtils.multiply(5000L, 1024L * 1024L).toPlainString());
                            subed = true;
                        } else if (purchase.getSku().equals("pro_3_m")){
                            // This offset is three times the pro_1_m one; both plans store the
                            // same extra storage.
                            AppSetting.setExpireTime(context, purchase.getPurchaseTime() + 7776000000L);
                            AppSetting.setExtraStorage(context, NumUtils.multiply(5000L, 1024L * 1024L).toPlainString());
                            subed = true;
                        }
                    }
                }
                // When several recognised purchases are present, the last one in the list decides
                // the stored values.
                if(!subed){
                    AppSetting.setExpireTime(context, System.currentTimeMillis());
                    AppSetting.setExtraStorage(context, "0");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }
}
