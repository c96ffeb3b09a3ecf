// Play Billing stand-in: the client, answering from PlayStore as the library would.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
    private PurchasesUpdatedListener listener;
    private boolean ready;

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int NETWORK_ERROR = 12;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
    }

    public interface ProductDetailsResponseListener {
        void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult details);
    }

    public interface AcknowledgePurchaseResponseListener {
        void onAcknowledgePurchaseResponse(BillingResult result);
    }

    public interface PurchasesResponseListener {
        void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
    }

    public record QueryProductDetailsResult(List<ProductDetails> found) {

        public List<ProductDetails> getProductDetailsList() {
            return found;
        }
    }

    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases(PendingPurchasesParams params) {
        return this;
    }

    /**
     * Unlike the library's build, this one does not throw when enablePendingPurchases was never
     * called.
     */
    public BillingClient build() {
        return this;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This answers at once on the caller's thread, where the library reports setup later.
     * onBillingServiceDisconnected is never called here.
     */
    public void startConnection(BillingClientStateListener setup) {
        ready = PlayStore.connection == BillingResponseCode.OK;
        setup.onBillingSetupFinished(new BillingResult(PlayStore.connection, ready ? "" : "Play answered " + PlayStore.connection));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener answer) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            ProductDetails details = PlayStore.subscriptions.get(p.productId);
            if (details != null && ProductType.SUBS.equals(p.productType)) found.add(details);
        }
        answer.onProductDetailsResponse(OK, new QueryProductDetailsResult(found));
    }

    // The payment sheet: how it ends reaches the listener on the main looper.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No sheet is shown and the activity is unused. The outcome comes from PlayStore.payNext,
        // not from a person.
        Purchase bought = PlayStore.pay(params.lines.get(0).productDetails.getProductId(), params.oldPurchaseToken);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bought == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "Closed unpaid"), null);
            } else {
                listener.onPurchasesUpdated(OK, Collections.singletonList(bought));
            }
        });
        return OK;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener answer) {
        for (Purchase p : PlayStore.purchases) {
            if (p.getPurchaseToken().equals(params.purchaseToken)) p.acknowledged = true;
        }
        answer.onAcknowledgePurchaseResponse(OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        boolean subs = ProductType.SUBS.equals(params.productType);
        answer.onQueryPurchasesResponse(OK, subs ? new ArrayList<>(PlayStore.purchases) : new ArrayList<>());
    }
}
