/*
 * A full-screen, non-cancelable dialog that lists six coin packages with their store prices and
 * the user's token balance, and starts purchases through an anonymous MyBillingImpl subclass.
 * onCreate shows a LoadingDialog and creates the billing object; after that, the billing callbacks
 * drive the screen. onUpdateUI fills the views through initComponent and hides the loader,
 * onPurchaseSuccess shows the loader again, onConsumeDone refreshes the balance and hides it, and
 * errors raise a help alert. Loader changes requested from callbacks go through mHandler on the
 * main looper, and dismiss ends the billing connection.
 */
package com.zendaza.argo.Dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Billing.MyBillingImpl;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import java.text.DecimalFormat;
import java.util.HashMap;

public class PurchaseDialog extends BaseDialog {

    private final String TAG = "PurchaseDialog";
    /**
     * Must be an Activity: it is cast for the billing object, runOnUiThread, setResult and
     * isFinishing.
     */
    private Context mContext;
    private MyBillingImpl mMyBillingImpl;
    private TextView mTokenView;
    /**
     * Created in onCreate; it is null until then.
     */
    private LoadingDialog mLoadingDialog;
    /**
     * Message codes handled by mHandler to show or hide the loader.
     */
    private final int START_LOADING_DIALOG = 101, STOP_LOADING_DIALOG = 102;
    /**
     * Bound to the main looper, so billing callbacks on any thread can toggle the loader safely.
     * The isShowing checks make repeated show or stop messages harmless.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case START_LOADING_DIALOG:
                    if (mLoadingDialog != null && !mLoadingDialog.isShowing())
                        mLoadingDialog.show();
                    break;
                case STOP_LOADING_DIALOG:
                    if (mLoadingDialog != null && mLoadingDialog.isShowing())
                        mLoadingDialog.dismiss();
                    break;
            }
        }
    };

    /**
     * The content view is set here, before onCreate. The transparent background and MATCH_PARENT
     * layout make the dialog fill the screen, and back presses go to onBackPressed.
     */
    public PurchaseDialog(Context context) {
        super(context);
        mContext = context;
        setContentView(R.layout.dialog_purchase);
        setCancelable(false);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The loader stays up until onUpdateUI, onConsumeDone or showHelpDialog hides it.
        mLoadingDialog = new LoadingDialog(mContext);
        mLoadingDialog.show();

        mMyBillingImpl = new MyBillingImpl((Activity) mContext) {
            @Override
            public void onPurchaseSuccess() {
                // The loader covers the time from purchase success until consumption finishes;
                // STOP_LOADING_DIALOG from onConsumeDone or showHelpDialog hides it.
                mHandler.sendEmptyMessage(START_LOADING_DIALOG);
            }

            @Override
            public void onUpdateUI() {
                CustomLog.d(TAG, "update Ui , isShowing : " + isShowing());
                // If the dialog has already closed, the views are left alone and the loader is not
                // touched.
                if (isShowing()) {
                    initComponent();
                    if (mLoadingDialog.isShowing())
                        mLoadingDialog.dismiss();
                }
            }

            @Override
            public void onError(final BillingResult billingResult) {
                // A user cancel is ignored; any other failing response code shows the help alert
                // on the UI thread.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                    ((Activity) mContext).runOnUiThread(PurchaseDialog.this::showHelpDialog);
                }
            }

            @Override
            public void onConsumeError(final BillingResult billingResult) {
                ((Activity) mContext).runOnUiThread(PurchaseDialog.this::showHelpDialog);
            }

            @Override
            public void onConsumeDone() {
                // Reloads the balance, then reports a result code to the host activity and hides
                // the loader.
                updateTokenView();
                ((Activity) mContext).setResult(2031);
                mHandler.sendEmptyMessage(STOP_LOADING_DIALOG);
            }

            @Override
            public void onNoItem() {

            }
        };
    }

    /**
     * Ends the billing connection before closing. The null check covers a dismiss that happens
     * before onCreate has run.
     */
    @Override
    public void dismiss() {

        if (mMyBillingImpl != null)
            mMyBillingImpl.endConnection();

        super.dismiss();
    }

    /**
     * Runs from onUpdateUI. It wires the buttons, loads the coin images, fills prices and counts
     * from the cached product details, and then shows the balance.
     */
    private void initComponent() {

        //guroja message
        if (ArgoConstants.isGuroja)
            ((TextView) findViewById(R.id.purchase_title_text)).setText(mContext.getString(R.string.LN_CASH_PURCHASE_OTHER, mContext.getString(R.string.LN_COIN)));

        ((TextView) findViewById(R.id.purchase_my_cash_text)).setText(mContext.getString(R.string.LN_CASH_MY_CASH_OTHER, mContext.getString(R.string.LN_COIN)));

        findViewById(R.id.purchase_bottom_line).setVisibility(View.GONE);

        //set click listener
        findViewById(R.id.token_purchase_btn1).setOnClickListener(view -> buyItem("coin500"));
        // Each button passes a fixed product id; the same ids are keys into the price map below.
        findViewById(R.id.token_purchase_btn2).setOnClickListener(view -> buyItem("coin1200"));
        findViewById(R.id.token_purchase_btn3).setOnClickListener(view -> buyItem("coin2500"));
        findViewById(R.id.token_purchase_btn4).setOnClickListener(view -> buyItem("coin4500"));
        findViewById(R.id.token_purchase_btn5).setOnClickListener(view -> buyItem("coin6000"));
        findViewById(R.id.token_purchase_btn6).setOnClickListener(view -> buyItem("coin10000"));

        // The back control hides the loader and the dialog, and dismiss also ends billing.
        findViewById(R.id.purchase_title_back).setOnClickListener(view -> {
            mLoadingDialog.dismiss();
            dismiss();
        });

        // Bound only here, so updateTokenView does nothing until initComponent has run.
        mTokenView = findViewById(R.id.menu_token_count);

        //token image
        ImageView imageView1 = findViewById(R.id.token_image1);
        ImageView imageView2 = findViewById(R.id.token_image2);
        ImageView imageView3 = findViewById(R.id.token_image3);
        ImageView imageView4 = findViewById(R.id.token_image4);
        ImageView imageView5 = findViewById(R.id.token_image5);
        ImageView imageView6 = findViewById(R.id.token_image6);

        // The animated GIFs load only when isGuroja is false; otherwise the image views keep their
        // layout defaults.
        if (!ArgoConstants.isGuroja) {
            Glide.with(mContext)
                    .load(R.drawable.coin_01_006)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView1);
            Glide.with(mContext)
                    .load(R.drawable.coin_02_006)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView2);
            Glide.with(mContext)
                    .load(R.drawable.coin_03_006)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView3);
            Glide.with(mContext)
                    .load(R.drawable.coin_04_006)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView4);
            Glide.with(mContext)
                    .load(R.drawable.coin_05_006)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView5);
            Glide.with(mContext)
                    .load(R.drawable.coin_06_006)
                    .asGif()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView6);
        }

        // Prices appear only if the map was cached under CASH_KEY_TOKEN_PRICE. getAndRemove takes
        // it out, so a later onUpdateUI leaves the price text as already set. All six ids must be
        // present, or get returns null and getPrice throws.
        if (DataCash.getInstance().isDataInserted(DataCashKeys.CASH_KEY_TOKEN_PRICE)) {

            HashMap<String, SkuDetails> skuDetailsHashMap = (HashMap<String, SkuDetails>) DataCash.getInstance().getAndRemove(DataCashKeys.CASH_KEY_TOKEN_PRICE);

            ((TextView) findViewById(R.id.token_count1)).setText(skuDetailsHashMap.get("coin500").getPrice());
            ((TextView) findViewById(R.id.token_count2)).setText(skuDetailsHashMap.get("coin1200").getPrice());
            ((TextView) findViewById(R.id.token_count3)).setText(skuDetailsHashMap.get("coin2500").getPrice());
            ((TextView) findViewById(R.id.token_count4)).setText(skuDetailsHashMap.get("coin4500").getPrice());
            ((TextView) findViewById(R.id.token_count5)).setText(skuDetailsHashMap.get("coin6000").getPrice());
            ((TextView) findViewById(R.id.token_count6)).setText(skuDetailsHashMap.get("coin10000").getPrice());

            // Coin counts come from the digits in each product id: "coin10000" strips to "10000",
            // which parses to 10000 and formats with "###,###" as "10,000", while "coin500"
            // becomes "500".
            try {
                DecimalFormat mNumberFormat = new DecimalFormat("###,###");
                int item1Number = Integer.parseInt("coin500".replaceAll("[^0-9]", ""));
                int item2Number = Integer.parseInt("coin1200".replaceAll("[^0-9]", ""));
                int item3Number = Integer.parseInt("coin2500".replaceAll("[^0-9]", ""));
                int item4Number = Integer.parseInt("coin4500".replaceAll("[^0-9]", ""));
                int item5Number = Integer.parseInt("coin6000".replaceAll("[^0-9]", ""));
                int item6Number = Integer.parseInt("coin10000".replaceAll("[^0-9]", ""));

                ((TextView) findViewById(R.id.token_desc1)).setText(mNumberFormat.format(item1Number));
                ((TextView) findViewById(R.id.token_desc2)).setText(mNumberFormat.format(item2Number));
                ((TextView) findViewById(R.id.token_desc3)).setText(mNumberFormat.format(item3Number));
                ((TextView) findViewById(R.id.token_desc4)).setText(mNumberFormat.format(item4Number));
                ((TextView) findViewById(R.id.token_desc5)).setText(mNumberFormat.format(item5Number));
                ((TextView) findViewById(R.id.token_desc6)).setText(mNumberFormat.format(item6Number));

            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        updateTokenView();
    }

    /**
     * A false return from IAB00_action_buy means the purchase could not be started, so the help
     * alert appears.
     */
    private void buyItem(String id) {
        if (!mMyBillingImpl.IAB00_action_buy(id)) {
            showHelpDialog();
        }
    }

    /**
     * Posts to the UI thread because it can be called from billing callbacks. A stored value of -1
     * is shown as 0.
     */
    private void updateTokenView() {
        ((Activity)mContext).runOnUiThread(() -> {
            int tokenCount = Utils.getSharedPrefInt(mContext.getString(R.string.pref_remain_token));
            if (tokenCount == -1)
                tokenCount = 0;

            if (mTokenView != null) {
                mTokenView.setText(Utils.numberToDecimalFormat(tokenCount));
            }
        });

    }

    private void showHelpDialog() {

        // Skips showing a window on an activity that is finishing.
        if (((Activity) mContext).isFinishing()) return;

        // The loader is hidden first, so the alert is not left behind it.
        mHandler.sendEmptyMessage(STOP_LOADING_DIALOG);

        // The text is the issue message, a newline, then the help address string. The confirm
        // button only closes the alert.
        String message = mContext.getString(R.string.LN_CASH_ISSUE) + "\n" + mContext.getString(R.string.help_email);
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setCancelable(false);
        alert.setPositiveButton(mContext.getString(R.string.LN_CONFIRM), (dialogInterface, i) -> {

        });
        alert.setMessage(message);
        alert.create().show();
    }

    /**
     * Since the dialog is non-cancelable, back is handled here: hide the loader, then dismiss,
     * which ends billing.
     */
    @Override
    public void onBackPressed() {
        mLoadingDialog.dismiss();
        dismiss();
    }
}
