/*
 * The constructor starts the billing connection, and SKU details are queried only after a
 * successful setup. Until that answer fills mSkuDetails, IAB00_action_buy returns false. Play
 * delivers purchases to onPurchasesUpdated, which reports each purchased one through ApiHelper.
 * Only a successful report stores the balance and consumes the purchase. Subclasses get each
 * outcome through the six abstract hooks.
 */
package com.zendaza.argo.Utils.Billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.gson.JsonParser;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.BuildConfig;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The coin store's billing (Play Billing): connects, queries the six coin SKUs and caches their
 * details under CASH_KEY_TOKEN_PRICE for the store screens. A completed purchase is reported to
 * the server, which credits the coins; the new balance is stored and the purchase consumed.
 */
public abstract class MyBillingImpl implements PurchasesUpdatedListener {
    private static final String TAG = "MyBillingImpl";
    /**
     * SKUS and WHERE_USE_CODES pair by index, so both lists must keep the same order and length.
     */
    private static final List<String> SKUS = Arrays.asList(BuildConfig.SKU_TOKEN_1, BuildConfig.SKU_TOKEN_2,
            BuildConfig.SKU_TOKEN_3, BuildConfig.SKU_TOKEN_4, BuildConfig.SKU_TOKEN_5, BuildConfig.SKU_TOKEN_6);
    private static final List<String> WHERE_USE_CODES = Arrays.asList(BuildConfig.WHEREUSECODE_1, BuildConfig.WHEREUSECODE_2,
            BuildConfig.WHEREUSECODE_3, BuildConfig.WHEREUSECODE_4, BuildConfig.WHEREUSECODE_5, BuildConfig.WHEREUSECODE_6);

    private final Activity mActivity;
    private final BillingClient mBillingClient;
    private final HashMap<String, SkuDetails> mSkuDetails = new HashMap<>();

    public MyBillingImpl(Activity activity) {
        mActivity = activity;
        // Pending purchases also reach onPurchasesUpdated, but only the PURCHASED state is acted
        // on there.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails();
                } else {
                    onError(billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection is only logged, and no reconnect is started here.
                CustomLog.d(TAG, "billing service disconnected");
            }
        });
    }

    public abstract void onPurchaseSuccess();

    public abstract void onUpdateUI();

    public abstract void onError(BillingResult billingResult);

    public abstract void onConsumeError(BillingResult billingResult);

    public abstract void onConsumeDone();

    public abstract void onNoItem();

    private void querySkuDetails() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(SKUS).setType(BillingClient.SkuType.INAPP).build();
        mBillingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                onError(billingResult);
            } else if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                onNoItem();
            } else {
                for (SkuDetails details : skuDetailsList) {
                    mSkuDetails.put(details.getSku(), details);
                }
                // A copy is cached, so later puts into mSkuDetails don't change the map that the
                // store screens read.
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_PRICE, new HashMap<>(mSkuDetails));
                onUpdateUI();
            }
        });
    }

    /**
     * Starts the purchase flow of the SKU; false when the SKU is not known or the flow can't start.
     */
    public boolean IAB00_action_buy(String sku) {
        SkuDetails details = mSkuDetails.get(sku);
        if (details == null) {
            return false;
        }
        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
        // True only means the flow opened; the purchase result arrives later in
        // onPurchasesUpdated.
        return mBillingClient.launchBillingFlow(mActivity, params).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancelled flow has a non-OK code, so it also lands in onError, as does an OK result
        // with a null list.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            onError(billingResult);
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                // This fires before the server credits the coins; the stored balance changes only
                // in the report's success.
                onPurchaseSuccess();
                reportPurchase(purchase);
            }
        }
    }

    /** The server credits the coins of the purchase and answers the new balance. */
    private void reportPurchase(Purchase purchase) {
        String sku = purchase.getSkus().get(0);
        RequestParams params = new RequestParams();
        params.put("productId", sku);
        // Only the first SKU of the purchase is reported. SKU_TOKEN_3 sits at index 2, so
        // WHEREUSECODE_3 is sent. A SKU missing from SKUS gives indexOf -1, and get throws.
        params.put("whereUseCode", WHERE_USE_CODES.get(SKUS.indexOf(sku)));
        params.put("orderId", purchase.getOrderId());
        params.put("purchaseToken", purchase.getPurchaseToken());
        ApiHelper.getInstance().purchaseToken(params, new CallbackHandler(mActivity) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The answer must be a JSON object with an integer remainToken; for example,
                // {"remainToken": 120} stores 120.
                int remain = JsonParser.parseString(new String(responseBody)).getAsJsonObject().get("remainToken").getAsInt();
                Utils.putSharedPrefInt(mActivity.getString(R.string.pref_remain_token), remain);
                // Consuming only after the server accepted means a purchase whose report failed
                // stays owned and unconsumed.
                consume(purchase);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The super call logs the failure before the hook turns it into an ERROR
                // BillingResult.
                super.onFailure(statusCode, headers, responseBody, error);
                onError(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ERROR)
                        .setDebugMessage("purchase report failed: " + statusCode).build());
            }
        }, mActivity);
    }

    private void consume(Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                onConsumeDone();
            } else {
                onConsumeError(billingResult);
            }
        });
    }

    public void endConnection() {
        // After this, the client can't query, launch flows or consume, so it belongs at the end of
        // the owning activity's use.
        mBillingClient.endConnection();
    }
}
