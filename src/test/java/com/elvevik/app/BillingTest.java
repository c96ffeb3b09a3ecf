/*
 * Drives the TrikonBilling plugin against the in-memory Play store stub. PlayStore is static and
 * outlives a test, so each test first resets it. It then stocks one product, plus, whose monthly
 * base plan is free for a week and then 49 NOK a month, beside a 9 NOK promo offer. Only then does
 * it launch the app. Results are read as resolved data, a rejection message or a rejection code.
 */
package com.elvevik.app;

import static com.android.billingclient.api.Purchase.PurchaseState.PENDING;
import static com.android.billingclient.api.Purchase.PurchaseState.PURCHASED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;

import java.security.KeyPairGenerator;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Options for the monthly base plan of plus; tests build other options from it by text
     * replacement, such as yearly for a plan that Play lacks.
     */
    private static final String MONTHLY = "{\"productId\": \"plus\", \"basePlanId\": \"monthly\"}";
    private MainActivity app;

    @Before
    public void play() {
        PlayStore.reset();
        // Prices are in micros: 49_000_000 is 49 NOK, and 9_000_000 is 9 NOK.
        PlayStore.add(new ProductDetails("plus",
            new SubscriptionOfferDetails("monthly", null,
                new PricingPhase("Free", 0, "NOK", "P1W"), new PricingPhase("kr 49,00", 49_000_000, "NOK", "P1M")),
            new SubscriptionOfferDetails("monthly", "promo", new PricingPhase("kr 9,00", 9_000_000, "NOK", "P1M"))));
        app = WebPage.launch(null);
    }

    private WebPage.Answer call(String method, String options) throws Exception {
        return WebPage.call(app, false, "TrikonBilling", method, options);
    }

    @Test
    public void getProductsGivesBasePlansAtTheirLastPhasesPrice() throws Exception {
        // Only the base plan, the entry without an offer id, is listed. It is priced from its last
        // phase, the P1M kr 49,00 one, not the free week. The unknown id gone is left out rather
        // than failing the call.
        assertEquals("{\"plans\":[{\"productId\":\"plus\",\"basePlanId\":\"monthly\",\"price\":\"kr 49,00\","
            + "\"priceMicros\":49000000,\"currency\":\"NOK\",\"period\":\"P1M\"}]}",
            call("getProducts", "{\"productIds\": [\"plus\", \"gone\"]}").data().toString());
        assertEquals("productIds must be a list of product ids", call("getProducts", "{}").message());
    }

    @Test
    public void purchaseIsCancelledUnpaidAcknowledgedPaidAndPendingUnsettled() throws Exception {
        // With no payNext, the stub's sheet closes unpaid, so the plugin rejects with code
        // cancelled.
        assertEquals("cancelled", call("purchase", MONTHLY).code());
        Purchase old = PlayStore.own("plus", PURCHASED);
        PlayStore.payNext(PURCHASED);
        // Passing oldPurchaseToken makes PlayStore.pay remove the owned purchase. Just one
        // purchase remains, the new one, and it has been acknowledged.
        String token = call("purchase", MONTHLY.replace("}", ", \"oldPurchaseToken\": \"" + old.getPurchaseToken() + "\"}"))
            .data().getString("purchaseToken");
        assertEquals(token, PlayStore.purchases.get(0).getPurchaseToken());
        assertTrue(PlayStore.purchases.size() == 1 && PlayStore.purchases.get(0).isAcknowledged());
        PlayStore.payNext(PENDING);
        // A payment that stays pending rejects with code PENDING instead of resolving.
        assertEquals("PENDING", call("purchase", MONTHLY).code());
    }

    @Test
    public void purchaseIsBusyWhileASheetIsOpenAndNotFoundForPlansPlayLacks() throws Exception {
        // This is called directly with a no-op callback, so nothing idles the main looper. The
        // sheet's posted ending stays queued and the first purchase stays open.
        app.call("TrikonBilling", "purchase", new JSONObject(MONTHLY), (data, message, code) -> { });
        assertEquals("BUSY", call("purchase", MONTHLY).code());
        // Running the queued cancel ends the first purchase, so the following calls are no longer
        // BUSY.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NOT_FOUND", call("purchase", MONTHLY.replace("monthly", "yearly")).code());
        assertEquals("NOT_FOUND", call("purchase", MONTHLY.replace("plus", "gone")).code());
    }

    @Test
    public void getActiveListsPaidSubscriptionsAndAcknowledgesThem() throws Exception {
        Purchase paid = PlayStore.own("plus", PURCHASED);
        PlayStore.own("plus", PENDING);
        // Of one paid and one pending purchase, only the paid one is listed, and the listing
        // acknowledges it.
        String active = call("getActive", "{}").data().getJSONArray("purchases").toString();
        assertTrue(active.startsWith("[{\"productId\":\"plus\",\"purchaseToken\":\"" + paid.getPurchaseToken()));
        assertTrue(active.endsWith("}]") && paid.isAcknowledged());
    }

    @Test
    public void manageOpensPlaysSubscriptionsPage() throws Exception {
        call("manage", "{\"productId\": \"plus\"}");
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.elvevik.app&sku=plus", opened.getDataString());
    }

    @Test
    public void installerTellsPlayFromUnknown() throws Exception {
        // With no install source set, known is false and installer is empty, while fromPlay is
        // still true. Once the source is com.android.vending, known becomes true and installer
        // names it.
        assertEquals("{\"known\":false,\"installer\":\"\",\"fromPlay\":true}", call("installer", "{}").data().toString());
        shadowOf(app.getPackageManager()).setInstallSourceInfo("com.elvevik.app", null, "com.android.vending");
        assertEquals("{\"known\":true,\"installer\":\"com.android.vending\",\"fromPlay\":true}", call("installer", "{}").data().toString());
    }

    @Test
    public void billingRefusesWithoutPlayAndUnsignedPurchasesUnderAKey() throws Exception {
        PlayStore.connection = BillingResponseCode.BILLING_UNAVAILABLE;
        assertEquals("UNAVAILABLE", call("getActive", "{}").code());
        PlayStore.connection = BillingResponseCode.OK;
        byte[] key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded();
        // A freshly generated RSA public key, in base64 without line breaks, goes under
        // plugins.TrikonBilling.publicKey. Purchases from the stubbed store do not verify under
        // it, so purchase rejects with BAD_SIGNATURE and getActive lists nothing.
        app = WebPage.launch("{\"plugins\": {\"TrikonBilling\": {\"publicKey\": \"" + Base64.encodeToString(key, Base64.NO_WRAP) + "\"}}}");
        PlayStore.payNext(PURCHASED);
        assertEquals("BAD_SIGNATURE", call("purchase", MONTHLY).code());
        assertEquals("{\"purchases\":[]}", call("getActive", "{}").data().toString());
    }
}
