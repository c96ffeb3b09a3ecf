// Play Billing stand-in: a subscription the Play store's account owns. The store does not sign.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

public class Purchase {
    private final String productId;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final String orderId = "GPA." + purchaseToken.substring(0, 8);
    private final long purchaseTime = System.currentTimeMillis();
    private final int purchaseState;
    boolean acknowledged;

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    Purchase(String productId, int purchaseState) {
        this.productId = productId;
        this.purchaseState = purchaseState;
    }

    /**
     * Play's own purchase JSON carries more fields, such as packageName, acknowledged and
     * autoRenewing, which this stub leaves out.
     */
    public String getOriginalJson() {
        return new JSONObject(Map.of("orderId", orderId, "productId", productId, "purchaseTime", purchaseTime,
            "purchaseState", purchaseState, "purchaseToken", purchaseToken)).toString();
    }

    public String getSignature() {
        return "";
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * This is always true here, whereas the real Purchase reads the auto-renew flag from its JSON.
     */
    public boolean isAutoRenewing() {
        return true;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
