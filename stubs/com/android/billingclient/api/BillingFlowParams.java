// Play Billing stand-in: what the payment sheet is opened for.
package com.android.billingclient.api;

import java.util.List;

public class BillingFlowParams {
    List<ProductDetailsParams> lines;
    String oldPurchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> lines) {
            params.lines = lines;
            return this;
        }

        public Builder setSubscriptionUpdateParams(SubscriptionUpdateParams update) {
            params.oldPurchaseToken = update.oldPurchaseToken;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    public static class ProductDetailsParams {
        ProductDetails productDetails;

        public static ProductDetailsParams newBuilder() {
            return new ProductDetailsParams();
        }

        public ProductDetailsParams setProductDetails(ProductDetails productDetails) {
            this.productDetails = productDetails;
            return this;
        }

        /**
         * The offer token is dropped here, while the library passes it to Play to pick the offer.
         */
        public ProductDetailsParams setOfferToken(String offerToken) {
            return this;
        }

        public ProductDetailsParams build() {
            return this;
        }
    }

    public static class SubscriptionUpdateParams {
        String oldPurchaseToken;

        public static final class ReplacementMode {
            public static final int WITH_TIME_PRORATION = 1;
        }

        public static SubscriptionUpdateParams newBuilder() {
            return new SubscriptionUpdateParams();
        }

        public SubscriptionUpdateParams setOldPurchaseToken(String oldPurchaseToken) {
            this.oldPurchaseToken = oldPurchaseToken;
            return this;
        }

        /**
         * The replacement mode is ignored here.
         */
        public SubscriptionUpdateParams setSubscriptionReplacementMode(int replacementMode) {
            return this;
        }

        public SubscriptionUpdateParams build() {
            return this;
        }
    }
}
