/*
 * Connects the web layer to Google Play Billing so it can list subscription plans, buy a plan or
 * change plans, read active subscriptions, open the store's subscription page, and learn which
 * store installed the app. Every billing request goes through whenReady, which runs it at once if
 * the client is connected and otherwise queues it, with its call, until one connection attempt
 * finishes. A purchase stores its call and product id in two fields, and the outcome arrives later
 * in onPurchasesUpdated, which clears them and passes each returned purchase to handlePurchase.
 * handlePurchase checks the signature, the state and acknowledgement before it answers, and
 * getActive also uses it to acknowledge purchases.
 */
package com.elvevik.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ElveVik — in-app subscriptions on Android, through Google Play Billing.
 */
@CapacitorPlugin(name = "TrikonBilling")
public class TrikonBillingPlugin extends Plugin implements PurchasesUpdatedListener {

    /**
     * Log tag, used only when a signature check throws.
     */
    private static final String TAG = "TrikonBilling";

    /**
     * Built once in load and shared by every method; because its listener is this plugin, the
     * results of launched payment sheets come back through onPurchasesUpdated.
     */
    private BillingClient client;

    // Anything called before the billing service has answered waits here,
    // together with its call so it can be rejected if billing is unavailable.
    private final List<Runnable> waiting = new ArrayList<>();
    /**
     * Kept in step with waiting: both lists are added to and cleared together under the lock on
     * waiting, so the n-th call belongs to the n-th piece of work.
     */
    private final List<PluginCall> waitingCalls = new ArrayList<>();

    /**
     * Non-null from just before a payment sheet is launched until onPurchasesUpdated or a failed
     * launch sets it back; while it is set, purchase refuses new calls with BUSY.
     */
    private PluginCall pendingPurchase;
    /**
     * Product the open sheet was launched for; onPurchasesUpdated uses it to pick which returned
     * purchase answers pendingPurchase.
     */
    private String pendingProductId;

    @Override
    public void load() {
        // Building the client does not connect it; whenReady opens the connection on first use.
        // Enabling pending one-time purchases lets Play return purchases that are not yet paid,
        // which handlePurchase reports as PENDING.
        client = BillingClient.newBuilder(getContext())
            .setListener(this)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build())
            .build();
    }

    // Run something once the phone will answer for billing. If it won't, the
    // caller is told.
    private void whenReady(PluginCall call, Runnable work) {
        // Already connected: the work runs on the calling thread with no queueing.
        if (client.isReady()) {
            work.run();
            return;
        }
        // Queue the call as well as the work, so it can be answered if the
        // connection fails.
        synchronized (waiting) {
            waiting.add(work);
            waitingCalls.add(call);
            // Only the first caller to queue starts a connection; later callers just add
            // themselves and are run or rejected by that same callback. Example: three calls
            // arriving while disconnected see sizes 1, 2 and 3, and only the first reaches
            // startConnection.
            if (waiting.size() > 1) return; // already connecting, line up
        }

        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // The lists are copied and cleared under the lock, then used outside it, so work
                // that calls whenReady again queues into fresh lists and can start a new
                // connection.
                List<Runnable> todo;
                List<PluginCall> calls;
                synchronized (waiting) {
                    todo = new ArrayList<>(waiting);
                    calls = new ArrayList<>(waitingCalls);
                    waiting.clear();
                    waitingCalls.clear();
                }
                // On success each queued item runs in arrival order; on failure none of the work
                // runs and every waiting call is rejected with a code from codeOf.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Runnable r : todo) r.run();
                } else {
                    for (PluginCall c : calls) {
                        c.reject(
                            "Google Play billing is not available on this phone (" + result.getDebugMessage() + ")",
                            codeOf(result));
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Left to the next call to re-open it.
            }
        });
    }

    /**
     * One query asking for every id as a subscription product, so one-time products are not
     * returned by it.
     */
    private QueryProductDetailsParams subsQuery(List<String> ids) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : ids) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.SUBS)
                .build());
        }
        return QueryProductDetailsParams.newBuilder().setProductList(products).build();
    }

    @PluginMethod
    public void getProducts(PluginCall call) {
        // A missing productIds makes ids null, and the call to toList then throws inside the try,
        // so it is rejected here like a malformed list.
        JSArray ids = call.getArray("productIds");
        List<String> productIds = new ArrayList<>();
        try {
            // Each element is turned to text with String.valueOf, so a number is accepted as an
            // id.
            for (Object o : ids.toList()) productIds.add(String.valueOf(o));
        } catch (Exception e) {
            call.reject("productIds must be a list of product ids");
            return;
        }

        // The call is passed along so it can be rejected if billing cannot connect.
        whenReady(call, () -> {
            client.queryProductDetailsAsync(subsQuery(productIds), (result, res) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    call.reject(result.getDebugMessage(), codeOf(result));
                    return;
                }
                JSArray out = new JSArray();
                for (ProductDetails pd : res.getProductDetailsList()) {
                    List<ProductDetails.SubscriptionOfferDetails> offers = pd.getSubscriptionOfferDetails();
                    // Products with no subscription offers add nothing to the list.
                    if (offers == null) continue;
                    for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                        // Only the plain base plan, not the promo offers.
                        if (offer.getOfferId() != null) continue;
                        List<ProductDetails.PricingPhase> phases =
                            offer.getPricingPhases().getPricingPhaseList();
                        if (phases.isEmpty()) continue;
                        // The last phase is the recurring price; earlier ones
                        // can be a free trial at 0.
                        ProductDetails.PricingPhase chargePhase = phases.get(phases.size() - 1);
                        // Example: phases of a free week at 0 and then a monthly charge of 4990000
                        // micros give priceMicros 4990000, which is 4.99 in the currency, and the
                        // monthly period.
                        JSObject p = new JSObject();
                        p.put("productId", pd.getProductId());
                        p.put("basePlanId", offer.getBasePlanId());
                        p.put("price", chargePhase.getFormattedPrice());   // formatted by Google
                        p.put("priceMicros", chargePhase.getPriceAmountMicros());
                        p.put("currency", chargePhase.getPriceCurrencyCode());
                        p.put("period", chargePhase.getBillingPeriod());
                        // One entry per product and base plan, so a product with two base plans
                        // gives two entries.
                        out.put(p);
                    }
                }
                JSObject ret = new JSObject();
                ret.put("plans", out);
                call.resolve(ret);
            });
        });
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        String productId = call.getString("productId");
        String basePlanId = call.getString("basePlanId");
        // Set when the person is moving up or down a plan, so Google adjusts
        // the same subscription instead of opening a second one.
        String oldPurchaseToken = call.getString("oldPurchaseToken");
        String accountId = call.getString("accountId");

        if (productId == null || basePlanId == null) {
            call.reject("productId and basePlanId are needed");
            return;
        }
        if (pendingPurchase != null) {
            // One payment sheet at a time.
            call.reject("A payment is already open", "BUSY");
            return;
        }

        whenReady(call, () -> {
            // Details are fetched again for this single product, because launching the sheet needs
            // the ProductDetails object and an offer token, not just the ids.
            client.queryProductDetailsAsync(subsQuery(Collections.singletonList(productId)), (result, res) -> {
                ProductDetails details = null;
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && !res.getProductDetailsList().isEmpty()) {
                    details = res.getProductDetailsList().get(0);
                }
                // A failed query and an unknown product both end here as NOT_FOUND, whatever
                // response code the query gave.
                if (details == null || details.getSubscriptionOfferDetails() == null) {
                    call.reject("This plan is not on Google Play yet (" + productId + ")", "NOT_FOUND");
                    return;
                }

                String offerToken = null;
                // The same filter as getProducts, base plan id plus no offer id, so any plan
                // listed there can be bought here; the loop does not stop early, so the last
                // matching offer wins.
                for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
                    if (basePlanId.equals(offer.getBasePlanId()) && offer.getOfferId() == null) {
                        offerToken = offer.getOfferToken();
                    }
                }
                if (offerToken == null) {
                    call.reject("The " + basePlanId + " option of this plan is not on Google Play yet", "NOT_FOUND");
                    return;
                }

                BillingFlowParams.ProductDetailsParams line = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                    .setOfferToken(offerToken)
                    .build();

                BillingFlowParams.Builder flow = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(line));

                // A missing or empty old token makes this a fresh subscription rather than a plan
                // change.
                if (oldPurchaseToken != null && !oldPurchaseToken.isEmpty()) {
                    flow.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldPurchaseToken(oldPurchaseToken)
                        // WITH_TIME_PRORATION: the new plan starts now and the
                        // time left on the old one is credited toward it.
                        .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                        .build());
                }
                // Play keeps this value on the resulting purchase, so the purchase can be matched
                // to an app account later.
                if (accountId != null && !accountId.isEmpty()) {
                    flow.setObfuscatedAccountId(accountId);
                }

                final BillingFlowParams params = flow.build();
                // Set before the sheet opens so that onPurchasesUpdated, which runs once the sheet
                // closes, finds this call and product.
                pendingPurchase = call;
                pendingProductId = productId;

                // The payment sheet opens on top of the screen, not in the
                // background thread we ended up on.
                getActivity().runOnUiThread(() -> {
                    // An OK result only means the sheet opened; the outcome comes later through
                    // onPurchasesUpdated.
                    BillingResult r = client.launchBillingFlow(getActivity(), params);
                    if (r.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        // It never opened, so nothing will come back through
                        // onPurchasesUpdated — let go of the call now or it
                        // blocks every payment until the app restarts.
                        PluginCall c = pendingPurchase;
                        pendingPurchase = null;
                        if (c != null) c.reject(r.getDebugMessage(), codeOf(r));
                    }
                });
            });
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The fields are cleared before anything else, whatever the result, so a new purchase can
        // start; the local copies keep the call for answering below.
        PluginCall call = pendingPurchase;
        String productId = pendingProductId;
        pendingPurchase = null;
        pendingProductId = null;

        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Handle every purchase that came back, not just the one we were
            // waiting on. The one we launched for owns the call; the rest are
            // handled on their own.
            boolean matched = false;
            for (Purchase p : purchases) {
                // Example: waiting on product B, purchases for A and B come back; A is handled
                // with no call, B answers the call, and a second B purchase would get no call.
                boolean ours = call != null && !matched && productId != null
                    && p.getProducts().contains(productId);
                handlePurchase(p, ours ? call : null);
                if (ours) matched = true;
            }
            // The purchase that was launched is not in the result; answer the
            // call anyway so it is not left waiting.
            if (call != null && !matched) {
                call.reject("Google Play did not return the purchase", "ERROR");
            }
            return;
        }
        // Any other result, including OK with a null list, rejects the waiting call; a user cancel
        // becomes the message Cancelled with code cancelled.
        if (call != null) {
            String msg = (code == BillingClient.BillingResponseCode.USER_CANCELED)
                ? "Cancelled" : result.getDebugMessage();
            call.reject(msg, codeOf(result));
        }
    }

    /**
     * With a call, answers it exactly once: rejected for a bad signature or a pending payment,
     * otherwise resolved with the purchase, after acknowledgement if needed. With a null call it
     * only acknowledges.
     */
    private void handlePurchase(Purchase purchase, PluginCall call) {
        if (!signatureOk(purchase)) {
            if (call != null) call.reject("Google's signature on this purchase did not check out", "BAD_SIGNATURE");
            return;
        }
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            // Some payment methods settle later; the plan is not granted yet.
            if (call != null) call.reject("The payment is still pending. The plan turns on as soon as Google confirms it.", "PENDING");
            return;
        }
        if (!purchase.isAcknowledged()) {
            // Purchases must be acknowledged, or Google refunds them.
            AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
            // Acknowledgement is sent even when nobody waits, so purchases found by getActive or
            // returned without being asked for are acknowledged too.
            client.acknowledgePurchase(ack, result -> {
                if (call == null) return; // nobody is waiting on this purchase
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    call.resolve(toJs(purchase));
                } else {
                    call.reject("Could not confirm the purchase with Google: " + result.getDebugMessage(), codeOf(result));
                }
            });
            return;
        }
        // An already acknowledged purchase resolves without another request to Google.
        if (call != null) call.resolve(toJs(purchase));
    }

    @PluginMethod
    public void getActive(PluginCall call) {
        // Built outside whenReady because it needs no connection.
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build();
        whenReady(call, () -> {
            client.queryPurchasesAsync(params, (result, purchases) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    call.reject(result.getDebugMessage(), codeOf(result));
                    return;
                }
                JSArray out = new JSArray();
                // Only purchased subscriptions with a good signature are listed; unacknowledged
                // ones are acknowledged in the background but still listed at once with
                // acknowledged false, read from the purchase as returned.
                for (Purchase p : purchases) {
                    if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
                    if (!signatureOk(p)) continue;
                    if (!p.isAcknowledged()) handlePurchase(p, null);
                    out.put(toJs(p));
                }
                JSObject ret = new JSObject();
                ret.put("purchases", out);
                call.resolve(ret);
            });
        });
    }

    @PluginMethod
    public void manage(PluginCall call) {
        // A missing productId becomes empty, which leaves out the sku part; otherwise Uri.encode
        // escapes it, so productId pro adds &sku=pro to the address.
        String productId = call.getString("productId", "");
        String url = "https://play.google.com/store/account/subscriptions?package="
            + getContext().getPackageName()
            + (productId.isEmpty() ? "" : "&sku=" + Uri.encode(productId));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The new-task flag lets the page open from a plain Context; the call resolves as soon as
        // the page is started, not when it closes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    // Reports which store installed this copy of the app.
    @PluginMethod
    public void installer(PluginCall call) {
        JSObject ret = new JSObject();
        try {
            PackageManager pm = getContext().getPackageManager();
            String pkg = getContext().getPackageName();
            String from;
            // getInstallSourceInfo exists from Android 11 onward; earlier versions use the older
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                from = pm.getInstallSourceInfo(pkg).getInstallingPackageName();
            } else {
                from = pm.getInstallerPackageName(pkg);
            }
            ret.put("known", true);
            // An installer with no recorded name is reported as empty text, and fromPlay is then
            // false.
            ret.put("installer", from == null ? "" : from);
            ret.put("fromPlay",
                "com.android.vending".equals(from) || "com.google.android.feedback".equals(from));
        } catch (Exception e) {
            // Could not tell; report it as from Play so no warning is shown.
            ret.put("known", false);
            ret.put("installer", "");
            ret.put("fromPlay", true);
        }
        call.resolve(ret);
    }

    /**
     * Turns a purchase into the object the web layer receives; purchaseTime is in milliseconds
     * since the epoch.
     */
    private JSObject toJs(Purchase p) {
        JSObject o = new JSObject();
        // Only the first product is reported; a purchase with no products
        // gives an empty id.
        o.put("productId", p.getProducts().isEmpty() ? "" : p.getProducts().get(0));
        o.put("purchaseToken", p.getPurchaseToken());
        o.put("orderId", p.getOrderId());
        o.put("purchaseTime", p.getPurchaseTime());
        o.put("autoRenewing", p.isAutoRenewing());
        o.put("acknowledged", p.isAcknowledged());
        return o;
    }

    // Checks Google's signature on the purchase against the configured Play
    // public key.
    private boolean signatureOk(Purchase p) {
        // The key comes from this plugin's config; trimming lets a key pasted with surrounding
        // spaces or newlines still parse.
        String key = getConfig().getString("publicKey", "");
        if (key == null || key.trim().isEmpty()) {
            // Not configured: accept the purchase so billing still works.
            return true;
        }
        try {
            // The key must be a base64 X.509 RSA public key; a key that does not decode or parse
            // throws, so every check then returns false.
            byte[] decoded = Base64.decode(key.trim(), Base64.DEFAULT);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pub = kf.generatePublic(
                new X509EncodedKeySpec(decoded));
            // The signature covers the exact original JSON text as UTF-8 bytes, and the signature
            // itself arrives as base64.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(pub);
            sig.update(p.getOriginalJson().getBytes("UTF-8"));
            return sig.verify(Base64.decode(p.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature check failed", e);
            return false;
        }
    }

    /**
     * Maps Play response codes to the short codes the web layer checks; cancel gives lowercase
     * cancelled, the same code the sign-in plugin uses.
     */
    private static String codeOf(BillingResult result) {
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.USER_CANCELED: return "cancelled";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "ALREADY_OWNED";
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return "UNAVAILABLE";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "OFFLINE";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return "NOT_FOUND";
            // Any unmapped response keeps its number, so the general error response, 6, becomes
            // ERROR_6.
            default: return "ERROR_" + result.getResponseCode();
        }
    }
}
