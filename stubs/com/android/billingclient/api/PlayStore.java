// Play Billing stand-in: the Play store in memory, its subscriptions and the account's purchases. A payment
// sheet closes unpaid unless a test's own call to payNext says otherwise.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayStore {
    public static final Map<String, ProductDetails> subscriptions = new LinkedHashMap<>();
    public static final List<Purchase> purchases = new ArrayList<>();
    /** The response code a connection gets. */
    public static int connection = BillingClient.BillingResponseCode.OK;
    private static int nextPayment;

    private PlayStore() {}

    public static void add(ProductDetails product) {
        subscriptions.put(product.getProductId(), product);
    }

    /** How the next payment sheet ends: a Purchase.PurchaseState. */
    public static void payNext(int purchaseState) {
        nextPayment = purchaseState;
    }

    public static void reset() {
        subscriptions.clear();
        purchases.clear();
        connection = BillingClient.BillingResponseCode.OK;
        nextPayment = 0;
    }

    /** The account owns a new, unacknowledged purchase. */
    public static Purchase own(String productId, int purchaseState) {
        Purchase bought = new Purchase(productId, purchaseState);
        purchases.add(bought);
        return bought;
    }

    // The sheet ends unpaid, or in a new purchase in place of oldPurchaseToken's.
    static Purchase pay(String productId, String oldPurchaseToken) {
        int state = nextPayment;
        nextPayment = 0;
        if (state == 0) return null;
        purchases.removeIf(p -> p.getPurchaseToken().equals(oldPurchaseToken));
        return own(productId, state);
    }
}
