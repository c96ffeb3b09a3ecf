// Play Billing stand-in: a subscription in the Play store's catalogue, its base plans and offers.
package com.android.billingclient.api;

import java.util.List;
import java.util.UUID;

public record ProductDetails(String productId, List<SubscriptionOfferDetails> offers) {

    public ProductDetails(String productId, SubscriptionOfferDetails... offers) {
        this(productId, List.of(offers));
    }

    public String getProductId() {
        return productId;
    }

    /**
     * The library gives null here for a product that is not a subscription; this stub returns
     * whatever list it was built with.
     */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    /** A base plan, or an offer on it (with an offer id). */
    public record SubscriptionOfferDetails(String basePlanId, String offerId, String offerToken, PricingPhases phases) {

        /**
         * Each offer gets a fresh random token here, where the library's offer tokens come from
         * Play.
         */
        public SubscriptionOfferDetails(String basePlanId, String offerId, PricingPhase... phases) {
            this(basePlanId, offerId, UUID.randomUUID().toString(), new PricingPhases(List.of(phases)));
        }

        public String getBasePlanId() {
            return basePlanId;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return phases;
        }
    }

    public record PricingPhases(List<PricingPhase> list) {

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public record PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode, String billingPeriod) {

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}
