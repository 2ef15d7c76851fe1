// Small replacement for Google Play Billing (com.android.billingclient), which is not served here: part of a plain billing stand-in that answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
