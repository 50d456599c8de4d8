/*
 * A Robolectric shadow of BillingClient.Builder that keeps the purchase listener and makes build()
 * return a Client that behaves like a store with a working connection. Tests turn it on with
 * @Config(shadows = PaidBillingClient.class). They steer it through the static fields
 * purchaseResponse and offered and read connectionsEnded. These statics outlive a single test, so
 * the test class has to reset them. Nearly every answer is posted to the main looper, so callbacks
 * arrive only when the test runs that looper, for example through StandInHost.waitFor.
 */
package com.zendaza.argo.Utils.Billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test-only: a Play Store that sells. The billing library's client builder gives this client, so a
 * test can take the paid path; nothing outside the tests uses it.
 */
@Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
public class PaidBillingClient {
    /**
     * The real builder, returned from the shadowed setters so that call chains on it keep working.
     */
    @RealObject
    private BillingClient.Builder builder;
    /**
     * Set by setListener and handed to each Client in build(); if build() comes before
     * setListener, the client gets null.
     */
    private PurchasesUpdatedListener listener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        this.listener = listener;
        return builder;
    }

    @Implementation
    protected BillingClient.Builder enablePendingPurchases() {
        return builder;
    }

    /**
     * Each build makes a new Client; no other builder setting reaches it.
     */
    @Implementation
    protected BillingClient build() {
        return new Client(listener);
    }

    /** What launchBillingFlow answers the purchase listener with. */
    static int purchaseResponse = BillingClient.BillingResponseCode.OK;
    /** The SKUs the store offers. */
    static List<String> offered = new ArrayList<>();
    /**
     * Counts endConnection calls on every Client since a test last set it to zero.
     */
    static int connectionsEnded;

    /**
     * Every result made here carries only a response code.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static class Client extends BillingClient {
    /**
     * Answers are posted to this main-looper Handler, so listeners run on the main thread after
     * the calling method has returned.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    Client(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    @Override
    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK)));
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        // Only requested SKUs that appear in offered get details; any others are left out of the
        // list without an error.
        for (String sku : params.getSkusList()) {
            if (offered.contains(sku)) {
                // The coin count is the SKU's digits: "coin1200" gives 1200, a price of "$12.00"
                // (1200 / 100 = 12) and 12000000 micros (1200 × 10000). Integer division drops any
                // remainder, and a SKU with no digits makes parseInt throw.
                int coins = Integer.parseInt(sku.replaceAll("[^0-9]", ""));
                try {
                    details.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"$" + coins / 100
                            + ".00\",\"price_amount_micros\":" + coins * 10000L + ",\"price_currency_code\":\"USD\"}"));
                } catch (Exception e) {
                    // Wraps the checked exception the SkuDetails constructor can throw, so a
                    // malformed JSON string fails the test.
                    throw new AssertionError(e);
                }
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(result(BillingClient.BillingResponseCode.OK), details));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the SKU of the first entry that zzj() returns is bought.
        String sku = params.zzj().get(0).getSku();
        main.post(() -> {
            // Any code other than OK is passed on with a null purchase list.
            if (purchaseResponse != BillingClient.BillingResponseCode.OK) {
                listener.onPurchasesUpdated(result(purchaseResponse), null);
                return;
            }
            try {
                // The purchase token is "token-" followed by the SKU, for example
                // "token-coin1200", which PurchaseTest then looks for among the server's requests.
                Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"" + sku
                        + "\",\"purchaseState\":0,\"purchaseToken\":\"token-" + sku + "\"}", "signature");
                listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The launch itself always reports OK; the outcome reaches the app only through the
        // purchase listener.
        return result(BillingClient.BillingResponseCode.OK);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        // Consuming always succeeds and returns the same purchase token it was given.
        main.post(() -> consumeListener.onConsumeResponse(result(BillingClient.BillingResponseCode.OK), params.getPurchaseToken()));
    }

    @Override
    public void endConnection() {
        // Only counts the call: the client stays ready and connected afterwards.
        connectionsEnded++;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported as unsupported.
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // There are never any owned purchases: both this synchronous query and the async ones
        // answer with empty lists.
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), Collections.emptyList());
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        main.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.emptyList()));
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        main.post(() -> historyListener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), Collections.emptyList()));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        main.post(() -> ackListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener priceListener) {
        main.post(() -> priceListener.onPriceChangeConfirmationResult(result(BillingResponseCode.OK)));
    }
    }
}
