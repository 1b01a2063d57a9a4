// Stand-in for the Play Billing Library (not served on Maven Central): which pending purchases the
// app accepts.
package com.android.billingclient.api;

public class PendingPurchasesParams {
    final boolean oneTimeProducts;

    PendingPurchasesParams(boolean oneTimeProducts) {
        this.oneTimeProducts = oneTimeProducts;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private boolean oneTimeProducts = false;

        public Builder enableOneTimeProducts() {
            oneTimeProducts = true;
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams(oneTimeProducts);
        }
    }
}
