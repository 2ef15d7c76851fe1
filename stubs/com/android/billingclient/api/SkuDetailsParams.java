// Small replacement for Google Play Billing (com.android.billingclient), which is not served here: part of a plain billing stand-in that answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    private final String type;
    private final List<String> skusList;

    private SkuDetailsParams(String type, List<String> skusList) {
        this.type = type;
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String type;
        private List<String> skusList;

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = skusList;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(type, skusList);
        }
    }
}
