/*
 * Sells coin packs through in-app billing. onCreate shows a loading dialog and builds a
 * MyBillingImpl subclass. The layout is set and bound by initComponent only when that object calls
 * onUpdateUI, which also dismisses the dialog. Each pack button passes a product id to buyItem;
 * onPurchaseSuccess shows the loading dialog again, and onConsumeDone refreshes the balance, sets
 * the result and hides the dialog. Billing and consume errors lead to showHelpDialog, whose only
 * button finishes the activity.
 */
package com.zendaza.argo.Activity.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Billing.MyBillingImpl;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;

public class PurchaseActivity extends BaseActivity {

    private final String TAG = PurchaseActivity.class.getSimpleName();

    private MyBillingImpl mMyBillingImpl;
    private LoadingDialog mLoadingDialog;

    private TextView mTokenView;

    /**
     * Message 101 shows the loading dialog and 102 dismisses it; the isShowing checks make
     * repeated messages harmless, and nothing is done once the activity is finishing.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) return;
            super.handleMessage(msg);
            switch (msg.what) {
                case 101:
                    if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                        mLoadingDialog.show();
                    }
                    break;
                case 102:
                    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        isMainSubActivity = true;


        super.onCreate(savedInstanceState);
        setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));

        // Shown at once and kept up until onUpdateUI replaces the blank window with the purchase
        // layout.
        mLoadingDialog = new LoadingDialog(this);
        mLoadingDialog.show();

        // Dialog and view work in these callbacks goes through runOnUiThread or mHandler so it
        // runs on the main thread.
        mMyBillingImpl = new MyBillingImpl(this) {
            @Override
            public void onPurchaseSuccess() {
                // Consume 성공 후 콜백에서 처리
                mHandler.sendEmptyMessage(101);
            }

            @Override
            public void onUpdateUI() {
                runOnUiThread(() -> {
                    // The content view is set only here, so findViewById in initComponent finds
                    // nothing before this point; the isDestroyed check skips binding if the
                    // activity was torn down while billing was connecting.
                    setContentView(R.layout.activity_purchase);
                    CustomLog.d(TAG, "update Ui , is Destroyed : " + isDestroyed());

                    if (! isDestroyed()) {
                        initComponent();

                        if (mLoadingDialog.isShowing()) {
                            mLoadingDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onError(BillingResult billingResult) {
                if(isFinishing()){
                    return;
                }

                // Response code 3 shows the low-version toast and closes the screen, code 1 is
                // ignored without any dialog, and every other code shows the help dialog.
                if( billingResult.getResponseCode() == 3) {
                    Utils.showSimpleToast(PurchaseActivity.this, getString(R.string.LN_LOGIN_LOWVERSION));

                    finish();

                } else if( billingResult.getResponseCode() != 1 ) {
                    runOnUiThread(() -> {
                        showHelpDialog();
                    });
                }
            }

            @Override
            public void onConsumeError(BillingResult billingResult) {
                runOnUiThread(() -> {
                    showHelpDialog();
                });
            }

            @Override
            public void onConsumeDone() {
                // Rereads the balance from shared preferences and shows it.
                updateTokenView();

                // result code reported back for a completed token purchase
                setResult(2031);
                // Hides the loading dialog that onPurchaseSuccess showed with message 101.
                mHandler.sendEmptyMessage(102);
            }

            @Override
            public void onNoItem() {

            }
        };
    }

    private void initComponent() {

        // When isGuroja is set, the title is rewritten to name coins and the animated pack images
        // below are not loaded.
        if(ArgoConstants.isGuroja)
        {
            TextView title = findViewById(R.id.purchase_title_text);
            title.setText(getString(R.string.LN_CASH_PURCHASE_OTHER, getString(R.string.LN_COIN)));
        }

        TextView myCash_text = findViewById(R.id.purchase_my_cash_text);
        myCash_text.setText(getString(R.string.LN_CASH_MY_CASH_OTHER, getString(R.string.LN_COIN)));

        TextView balloon_text = findViewById(R.id.purchase_comment_text);
        balloon_text.setText(getString(R.string.LN_CASH_PURCHASE_COMMET_OTHER, getString(R.string.LN_COIN)));

        findViewById(R.id.token_purchase_btn1).setOnClickListener(v -> buyItem("coin500"));
        findViewById(R.id.token_purchase_btn2).setOnClickListener(v -> buyItem("coin1200"));
        findViewById(R.id.token_purchase_btn3).setOnClickListener(v -> buyItem("coin2500"));
        findViewById(R.id.token_purchase_btn4).setOnClickListener(v -> buyItem("coin4500"));
        findViewById(R.id.token_purchase_btn5).setOnClickListener(v -> buyItem("coin6000"));
        findViewById(R.id.token_purchase_btn6).setOnClickListener(v -> buyItem("coin10000"));

        findViewById(R.id.purchase_title_back).setOnClickListener(v -> finish());

        mTokenView = findViewById(R.id.menu_token_count);

        ImageView image1= findViewById(R.id.token_image1);
        ImageView image2= findViewById(R.id.token_image2);
        ImageView image3= findViewById(R.id.token_image3);
        ImageView image4= findViewById(R.id.token_image4);
        ImageView image5= findViewById(R.id.token_image5);
        ImageView image6= findViewById(R.id.token_image6);

        if(!ArgoConstants.isGuroja)
        {
            Glide.with(this).load(R.drawable.coin_01_006).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image1);
            Glide.with(this).load(R.drawable.coin_02_006).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image2);
            Glide.with(this).load(R.drawable.coin_03_006).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image3);
            Glide.with(this).load(R.drawable.coin_04_006).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image4);
            Glide.with(this).load(R.drawable.coin_05_006).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image5);
            Glide.with(this).load(R.drawable.coin_06_006).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image6);
        }

        // 토큰별 가격
        if (DataCash.getInstance().isDataInserted(DataCashKeys.CASH_KEY_TOKEN_PRICE)) {
            // Prices come from a map cached under CASH_KEY_TOKEN_PRICE and keyed by product id; a
            // pack with no entry leaves its price view untouched.
            HashMap<String, SkuDetails> map = (HashMap<String, SkuDetails>)DataCash.getInstance().getAndRemove(DataCashKeys.CASH_KEY_TOKEN_PRICE);
            if (map.get("coin500") != null) {
                ((TextView) findViewById(R.id.token_count1)).setText(map.get("coin500").getPrice());
            }
            if (map.get("coin1200") != null) {
                ((TextView) findViewById(R.id.token_count2)).setText(map.get("coin1200").getPrice());
            }
            if (map.get("coin2500") != null) {
                ((TextView) findViewById(R.id.token_count3)).setText(map.get("coin2500").getPrice());
            }
            if (map.get("coin4500") != null) {
                ((TextView) findViewById(R.id.token_count4)).setText(map.get("coin4500").getPrice());
            }
            if (map.get("coin6000") != null) {
                ((TextView) findViewById(R.id.token_count5)).setText(map.get("coin6000").getPrice());
            }
            if (map.get("coin10000") != null) {
                ((TextView) findViewById(R.id.token_count6)).setText(map.get("coin10000").getPrice());
            }

            // 토큰 갯수
            try {
                DecimalFormat df = new DecimalFormat("###,###");
                // Pack sizes come from the digits in each product id: "coin2500" gives 2500, which
                // the ###,### pattern shows as "2,500". These labels are filled only when the
                // price map was cached.
                int count1 = Integer.parseInt("coin500".replaceAll("[^0-9]",""));
                int count2 = Integer.parseInt("coin1200".replaceAll("[^0-9]",""));
                int count3 = Integer.parseInt("coin2500".replaceAll("[^0-9]",""));
                int count4 = Integer.parseInt("coin4500".replaceAll("[^0-9]",""));
                int count5 = Integer.parseInt("coin6000".replaceAll("[^0-9]",""));
                int count6 = Integer.parseInt("coin10000".replaceAll("[^0-9]",""));
                ((TextView) findViewById(R.id.token_desc1)).setText(df.format(count1));
                ((TextView) findViewById(R.id.token_desc2)).setText(df.format(count2));
                ((TextView) findViewById(R.id.token_desc3)).setText(df.format(count3));
                ((TextView) findViewById(R.id.token_desc4)).setText(df.format(count4));
                ((TextView) findViewById(R.id.token_desc5)).setText(df.format(count5));
                ((TextView) findViewById(R.id.token_desc6)).setText(df.format(count6));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        // Called last so mTokenView is already bound when the balance is written.
        updateTokenView();
    }

    @Override
    protected void onDestroy() {

        // The loading dialog is dismissed before teardown so its window is not left attached, and
        // the billing connection is then closed.
        if (mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }

        if (mMyBillingImpl != null) {
            mMyBillingImpl.endConnection();
        }

        super.onDestroy();
    }

    private void buyItem(String purchaseItem) {
        // A false return from IAB00_action_buy goes straight to the help dialog, which closes this
        // screen when confirmed.
        if (! mMyBillingImpl.IAB00_action_buy(purchaseItem)) {
            showHelpDialog();
        }
    }

    private void updateTokenView() {
        runOnUiThread(() -> {
            // A stored value of -1 is shown as 0; the null check covers calls from onConsumeDone
            // that arrive before initComponent has bound mTokenView.
            int cash = Utils.getSharedPrefInt(getString(R.string.pref_remain_token));
            if (cash == -1) {
                cash = 0;
            }
            if (mTokenView != null) {
                mTokenView.setText(Utils.numberToDecimalFormat(cash));
            }
        });
    }

    private void showHelpDialog() {
        if (!isFinishing()) {
            // The loading dialog is hidden first so it does not cover the alert. The alert cannot
            // be cancelled, so its confirm button, which finishes the activity, is the only way to
            // close it.
            mHandler.sendEmptyMessage(102);

            String email = getString(R.string.LN_CASH_ISSUE) + "\n" + getString(R.string.help_email);

            AlertDialog.Builder builder = new AlertDialog.Builder(PurchaseActivity.this);
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> finish());
            builder.setMessage(email);
            builder.create().show();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

}
