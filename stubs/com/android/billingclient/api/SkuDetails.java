// Small replacement for Google Play Billing (com.android.billingclient), which is not served here: part of a plain billing stand-in that answers unpaid.
package com.android.billingclient.api;

/**
 * A product the store offers; this stand-in's store offers none.
 */
public class SkuDetails {
    private final String description;

    public SkuDetails(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
