// Small replacement for Google Play Billing (com.android.billingclient), which is not served here: part of a plain billing stand-in that answers unpaid.
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
