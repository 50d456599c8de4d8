package com.zendaza.argo.Utils.Billing;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;

/**
 * The coin store's billing. Completed by the coin store issue.
 */
public abstract class MyBillingImpl {

    public MyBillingImpl(Activity activity) {
    }

    public abstract void onPurchaseSuccess();

    public abstract void onUpdateUI();

    public abstract void onError(BillingResult billingResult);

    public abstract void onConsumeError(BillingResult billingResult);

    public abstract void onConsumeDone();

    public abstract void onNoItem();

    public boolean IAB00_action_buy(String sku) {
        return false;
    }

    public void endConnection() {
    }
}
