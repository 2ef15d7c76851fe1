// Small replacement for Google Play Billing (com.android.billingclient), which is not served here: part of a plain billing stand-in that answers unpaid.
package com.android.billingclient.api;

import java.util.List;

/**
 * An owned purchase. Only a test makes one (see BillingClient.OWNED_PURCHASES).
 */
public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String sku;
    private final long purchaseTime;

    public Purchase(String sku, long purchaseTime) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
