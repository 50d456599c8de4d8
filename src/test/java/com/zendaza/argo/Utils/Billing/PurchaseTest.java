/*
 * Exercises the coin store, PurchaseActivity and PurchaseDialog, both with and without the
 * PaidBillingClient shadow. Without it, the tests expect the update toast or the help dialog. With
 * it, they read the prices built from the offered SKUs, press buy buttons and wait through
 * StandInHost.waitFor for the posted billing answers and server replies. store() runs before each
 * test and resets the shadow's static fields, so changes one test makes do not reach the next.
 */
package com.zendaza.argo.Utils.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.PurchaseActivity;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Dialog.PurchaseDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.StandInHost;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.stub.ArgoStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PurchaseTest {
    /**
     * Six SKUs, whose digits PaidBillingClient turns into coin counts and prices, for example
     * coin500 gives "$5.00".
     */
    private static final List<String> ALL = List.of("coin500", "coin1200", "coin2500", "coin4500", "coin6000", "coin10000");

    @Before
    public void store() {
        PaidBillingClient.purchaseResponse = BillingClient.BillingResponseCode.OK;
        // The field is replaced, never changed in place: List.of gives an immutable list, and a
        // test narrows the offer with its own list.
        PaidBillingClient.offered = ALL;
        PaidBillingClient.connectionsEnded = 0;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutAPlayStoreTheStoreClosesWithTheUpdateToast() {
        // Without the billing shadow, the store shows a LoadingDialog at once and then finishes
        // itself with the LN_LOGIN_LOWVERSION toast.
        PurchaseActivity store = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        StandInHost.waitFor(store::isFinishing);
        assertEquals(store.getString(R.string.LN_LOGIN_LOWVERSION), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAPlayStoreTheDialogShowsHelpAndBackClosesIt() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseDialog dialog = new PurchaseDialog(host);
        dialog.show();
        // The help is an AlertDialog whose message starts with LN_CASH_ISSUE. It is dismissed
        // first so that the back press goes to the purchase dialog.
        StandInHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) help.findViewById(android.R.id.message)).getText().toString().startsWith(host.getString(R.string.LN_CASH_ISSUE)));
        help.dismiss();
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    @Test
    @Config(shadows = PaidBillingClient.class)
    public void paidStoreShowsPricesAndABuyCreditsTheCoins() throws Exception {
        ArgoStandIn server = StandInHost.signIn();
        MainActivity main = StandInHost.startMain().get();
        // The store opens only after sign-in has put the balance, 1200, into pref_remain_token,
        // because the store shows that balance.
        StandInHost.waitFor(() -> Utils.getSharedPrefInt(main.getString(R.string.pref_remain_token)) == 1200);

        PurchaseActivity store = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        StandInHost.waitFor(() -> store.findViewById(R.id.token_count2) != null);
        // coin1200 gives "$12.00", and counts are shown with grouping separators: 10000 as
        // "10,000" and the balance 1200 as "1,200".
        assertEquals("$12.00", text(store, R.id.token_count2));
        assertEquals("10,000", text(store, R.id.token_desc6));
        assertEquals("1,200", text(store, R.id.menu_token_count));

        // Buying coin1200 adds 1200 coins: the balance goes from 1200 to 2400 both on screen and
        // in the server's state for user 1000.
        store.findViewById(R.id.token_purchase_btn2).performClick();
        StandInHost.waitFor(() -> text(store, R.id.menu_token_count).equals("2,400"));
        assertEquals(2400, (int) server.state.balances.get("1000"));
        // The server must have received the purchase token in the form PaidBillingClient builds
        // for that SKU.
        assertTrue(server.requests.stream().anyMatch(r -> "C1001200".equals(r.params.get("whereUseCode")) && "token-coin1200".equals(r.params.get("purchaseToken"))));
        // After the buy, the activity has set result code 2031 and closed its dialog.
        assertEquals(2031, shadowOf(store).getResultCode());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(shadows = PaidBillingClient.class)
    public void pricesComeOnlyFromTheStoreAndANegativeBalanceShowsZero() {
        // Only the first five SKUs are offered, so coin10000 gets no details and its price view
        // keeps "Buy".
        PaidBillingClient.offered = ALL.subList(0, 5);
        // A stored balance of -1 is shown as "0".
        Utils.putSharedPrefInt("pref_remain_token", -1);
        PurchaseActivity store = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        StandInHost.waitFor(() -> store.findViewById(R.id.token_count6) != null);
        assertEquals("$5.00", text(store, R.id.token_count1));
        assertEquals("Buy", text(store, R.id.token_count6));
        assertEquals("0", text(store, R.id.menu_token_count));
    }

    @Test
    @Config(shadows = PaidBillingClient.class)
    public void aCancelledPurchaseIsQuietAndOtherErrorsShowHelp() {
        PaidBillingClient.purchaseResponse = BillingClient.BillingResponseCode.USER_CANCELED;
        PurchaseActivity store = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        StandInHost.waitFor(() -> store.findViewById(R.id.token_purchase_btn1) != null);
        store.findViewById(R.id.token_purchase_btn1).performClick();
        // The condition is already true, so waitFor only runs its final idle() and delivers the
        // posted cancel answer.
        StandInHost.waitFor(() -> true);
        // After a cancel, only the loading dialog is there and the store stays open.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertFalse(store.isFinishing());

        // Any other error shows an AlertDialog, and its positive button finishes the store.
        PaidBillingClient.purchaseResponse = BillingClient.BillingResponseCode.ERROR;
        store.findViewById(R.id.token_purchase_btn1).performClick();
        StandInHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInHost.waitFor(store::isFinishing);
    }

    @Test
    @Config(shadows = PaidBillingClient.class)
    public void dialogTitleBackClosesAndEndsTheConnection() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseDialog dialog = new PurchaseDialog(host);
        dialog.show();
        // The dialog loads prices the same way as the activity; its title back button closes it
        // and ends exactly one billing connection.
        StandInHost.waitFor(() -> ((TextView) dialog.findViewById(R.id.token_count1)).getText().toString().equals("$5.00"));
        dialog.findViewById(R.id.purchase_title_back).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, PaidBillingClient.connectionsEnded);
    }
}
