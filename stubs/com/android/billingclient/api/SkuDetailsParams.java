// Stand-in for Play Billing's SkuDetailsParams: which product ids to look up.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    private final List<String> skusList;

    private SkuDetailsParams(List<String> skusList) {
        this.skusList = skusList;
    }

    List<String> getSkusList() {
        return skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final List<String> skusList = new ArrayList<>();

        private Builder() {
        }

        public Builder setSkusList(List<String> skus) {
            skusList.clear();
            if (skus != null) {
                skusList.addAll(skus);
            }
            return this;
        }

        /**
         * The type is dropped here; Play Billing keeps it, and its build() throws when none is
         * set.
         */
        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(new ArrayList<>(skusList));
        }
    }
}
