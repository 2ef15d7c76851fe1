/*
 * Shows a subscription page and runs subscription purchases through the Play Billing library.
 * onCreate builds the page items, registers with EventBus and connects a BillingClient; its SKU
 * query fills skuDetailss with the one- and three-month subscriptions. Tapping an item reconnects
 * and launches the billing flow for the SKU whose description matches that plan. Purchase results
 * come back to onPurchasesUpdated through the listener given to the builder. Payment success and
 * failure events, with action codes 42 and 43, arrive on the main thread through onMessageEvent.
 */
package quasanix.security.views.buy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.andexert.library.RippleView;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mehdi.sakout.aboutpage.AboutPage;
import mehdi.sakout.aboutpage.Element;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import quasanix.security.R;
import quasanix.security.application.AppSetting;
import quasanix.security.event.BaseEvent;
import quasanix.security.utils.DateUtils;
import quasanix.security.utils.VersionUtils;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.BaseActivity;
import quasanix.security.views.activity.widget.CustomRippleView;

public class ProActivity extends BaseActivity implements PurchasesUpdatedListener {

    private BillingClient billingClient;

    private int sub_type;
    private final int TYPE1 = 1;
    private final int TYPE2 = 2;

    private Context context;
    private final String TAG = getClass().getName();
    /**
     * Null until the asynchronous SKU query answers; startGooglePay checks for null and empty, so
     * a tap before then launches nothing.
     */
    public List<SkuDetails> skuDetailss;
    private String payload = UUID.randomUUID().toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        // Each Element is one row of the page; its listener chooses the plan passed to
        // startGooglePay.
        Element payOneMonth = new Element();
        payOneMonth.setTitle(getString(R.string.t153));
        payOneMonth.setIconDrawable(R.drawable.ic_bug_icon);
        payOneMonth.setOnClickListener(view -> {
            Log.d(TAG, "订阅1个月");
            startGooglePay(TYPE1);
        });

        Element payThreeMonths = new Element();
        payThreeMonths.setTitle(getString(R.string.t154));
        payThreeMonths.setIconDrawable(R.drawable.ic_bug_icon);
        payThreeMonths.setOnClickListener(view -> {
            Log.d(TAG, "订阅2个月");
            startGooglePay(TYPE2);
        });

        AboutPage aboutPage = new AboutPage(this)
                .isRTL(false)
                .setDescription(getString(R.string.t151))
                .setImage(R.drawable.icon_no_bg_64)
                .addGroup(getString(R.string.t152))
                .addItem(payOneMonth)
                .addItem(payThreeMonths);

        // The expiry group appears only while the stored expiry is still in the future, and shows
        // it as full date and time.
        if (VersionUtils.checkPro(context)) {
            Element proTimeExpire = new Element();
            long expireTime = AppSetting.getExpireTime(context);
            proTimeExpire.setTitle(DateUtils.long2String(expireTime));

            aboutPage.addGroup(getString(R.string.t158))
                    .addItem(proTimeExpire);
        }

        // The layout is set after the page is built, and the page's view is then added into that
        // layout's R.id.root container.
        setContentView(R.layout.activity_pro);
        ((LinearLayout) findViewById(R.id.root)).addView(aboutPage.create());

        RippleView back = findViewById(R.id.back);
        CustomRippleView.getInstance().setOnclick(back, v -> finish());

        //注册事件总线
        EventBus.getDefault().register(this);

        // setListener(this) routes every purchase update from this client to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "Google billing 正常");
                    List<String> skuList = new ArrayList<>();
                    // These are the product IDs queried as subscriptions; the purchase path later
                    // matches on description text, not on these IDs.
                    skuList.add("pro_3_m");
                    skuList.add("pro_1_m");

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setType(BillingClient.SkuType.SUBS);
                    params.setSkusList(skuList);
                    // Runs asynchronously after setup; the list it receives replaces skuDetailss,
                    // so later taps see the newest details.
                    billingClient.querySkuDetailsAsync(params.build(), (BillingResult billingResult1, List<SkuDetails> skuDetailsList) -> {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            Log.d(TAG, skuDetails.getDescription());
                        }

                        skuDetailss = skuDetailsList;
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //反注册事件总线
        EventBus.getDefault().unregister(this);
    }

    //接收支付结果事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BaseEvent event) {
        // Runs on the main thread because of ThreadMode.MAIN, so toasts can show; actions other
        // than 42 and 43 are ignored.
        switch (event.getAction()) {
            case 42:
                //支付成功
                CustomToast.showSuccess(context, getString(R.string.t156));
                break;
            case 43:
                //支付失败
                CustomToast.showWarning(context, getString(R.string.t157));
                break;
        }
    }

    /**
     * Each tap opens a fresh connection and waits for setup before launching. Any type other than
     * TYPE1 takes the three-month branch.
     */
    private void startGooglePay(int type) {
        sub_type = type;
        if (type == TYPE1) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (skuDetailss != null && skuDetailss.size() > 0) {
                            for (SkuDetails skuDetails : skuDetailss) {
                                // The match is on the store description, so it must equal "One
                                // month subscription" exactly; every matching entry launches a
                                // flow.
                                if (skuDetails.getDescription().equals("One month subscription")) {
                                    //找到对应描述的商品，执行支付
                                    billingClient.launchBillingFlow((Activity) context,
                                            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
                                }
                            }
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (skuDetailss != null && skuDetailss.size() > 0) {
                            for (SkuDetails skuDetails : skuDetailss) {
                                // Same matching as the one-month branch, on the text "Three months
                                // subscription".
                                if (skuDetails.getDescription().equals("Three months subscription")) {
                                    //找到对应描述的商品，执行支付
                                    billingClient.launchBillingFlow((Activity) context,
                                            BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
                                }
                            }
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {

                }
            });
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A purchase list counts only with an OK code; an OK code with a null list shows nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                CustomToast.showSuccess(context.getApplicationContext(), "You have subscribed " + purchase.getSku() + " , please restart app.");
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Reached only for USER_CANCELED; any other failure code shows no toast.
            CustomToast.showWarning(context.getApplicationContext(), "Some errors happened.");
        }
    }
}
