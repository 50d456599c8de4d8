/*
 * Tests the settings tab of MainActivity. settings() signs in through StandInHost, starts
 * MainActivity and taps the setting tab; each test then works the fragment's views. The switches
 * are checked against SharedPreferences read through Utils, and the menus against started
 * activities and the CallHistory table. Logout is checked against the Facebook access token, the
 * requests the ArgoStandIn server records, and the cleared preferences.
 */
package com.zendaza.argo.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.IntroduseActivity;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.StandInHost;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.stub.ArgoStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingFragmentTest {

    /**
     * Signs in before MainActivity starts. The activity is returned because the fragment's views
     * are found through it.
     */
    private static MainActivity settings() throws Exception {
        StandInHost.signIn();
        MainActivity main = StandInHost.startMain().get();
        main.findViewById(R.id.main_tab_setting).performClick();
        return main;
    }

    @Test
    public void alarmSwitchStoresTheInverseAndBlurOffAsksFirst() throws Exception {
        MainActivity main = settings();
        String ignoreAlarm = main.getString(R.string.pref_all_ignore_alarm);
        String blur = main.getString(R.string.pref_blurry_option_enable);
        Switch alarm = main.findViewById(R.id.setting_menu_switch_all_alarm);
        Switch blurSwitch = main.findViewById(R.id.setting_menu_blurry_option_switch);
        // The switch shows checked while the stored flag means "ignore alarm", so turning it off
        // stores true.
        assertTrue(alarm.isChecked());
        alarm.performClick();
        assertTrue(Utils.getSharedPrefBoolean(ignoreAlarm));

        assertTrue(blurSwitch.isChecked());
        // Turning blur off first opens a confirm dialog. Cancelling leaves the switch on, and
        // idleMainLooper runs the posted work before the checks.
        blurSwitch.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(blurSwitch.isChecked());
        // The default values are chosen so that a missing key fails the check: false here and true
        // below.
        assertTrue(Utils.getSharedPrefBoolean(blur, false));
        blurSwitch.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Utils.getSharedPrefBoolean(blur, true));

        // A preference changed outside the fragment shows up only after the UPDATE_BLUR_FLAG
        // message to fragment 0, or after leaving and re-entering the tab.
        Utils.putSharedPrefBoolean(blur, true);
        main.sendMessageToFragment(0, FragmentMessage.UPDATE_BLUR_FLAG, null);
        assertTrue(blurSwitch.isChecked());
        Utils.putSharedPrefBoolean(blur, false);
        main.findViewById(R.id.main_tab_friend).performClick();
        main.findViewById(R.id.main_tab_setting).performClick();
        assertFalse(blurSwitch.isChecked());
    }

    @Test
    public void contactReviewAndCallHistoryMenus() throws Exception {
        MainActivity main = settings();
        main.findViewById(R.id.setting_menu_contact).performClick();
        // StandInHost.open returns the activity that the click started.
        IntroduseActivity contact = StandInHost.open(IntroduseActivity.class);
        assertEquals("help@talkbrand.example", ((android.widget.TextView) contact.findViewById(R.id.introduse_email)).getText().toString());
        assertEquals("2.9.9aG", ((android.widget.TextView) contact.findViewById(R.id.introduse_version)).getText().toString());

        main.findViewById(R.id.setting_menu_review).performClick();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.colive.guroja", market.getDataString());
        // With checkActivities(true), starting an intent that nothing resolves fails. The second
        // tap on the market link must then start nothing and must not throw.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.findViewById(R.id.setting_menu_review).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Adds one row so that deleting the history empties a table that was not already empty.
        DBHelper.getInstance().getWritableDatabase().execSQL("INSERT INTO CallHistory (callNumber, date) VALUES (?, ?)", new Object[]{"1002", 1L});
        main.findViewById(R.id.setting_menu_delete_call_history).performClick();
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(DBHelper.getInstance().getReadableDatabase(), "CallHistory"));
    }

    @Test
    public void logoutEndsTheFacebookAndServerSessionAndCloses() throws Exception {
        MainActivity main = settings();
        // The server handle gives access to its request log and lets the test expire tokens.
        ArgoStandIn server = StandInHost.signIn();
        FacebookSdk.sdkInitialize(main.getApplicationContext());
        AccessToken.setCurrentAccessToken(new AccessToken("token", FacebookSdk.getApplicationId(), "42",
                Collections.emptyList(), null, null, null, new Date(System.currentTimeMillis() + 3600000), null, null));
        Utils.putSharedPrefString(main.getString(R.string.pref_login_type), "TYPE_FACEBOOK");

        // With tokens expired, the server side of logout fails: a retry toast appears and the
        // activity stays open. The Facebook token, however, is already cleared.
        server.expireTokens();
        main.findViewById(R.id.setting_menu_logout).performClick();
        StandInHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.LN_RETRY), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertNull(AccessToken.getCurrentAccessToken());

        // A new sign-in restores working tokens. This time logout sends an empty deviceToken to
        // the device path, turns off AutoLogin and removes the stored call number before the
        // activity finishes.
        main = settings();
        main.findViewById(R.id.setting_menu_logout).performClick();
        StandInHost.waitFor(main::isFinishing);
        assertTrue(server.requests.stream().anyMatch(r -> r.path.equals("/api/user/1000/device") && "".equals(r.params.get("deviceToken"))));
        assertFalse(Utils.getSharedPrefBoolean("AutoLogin", true));
        assertNull(Utils.getSharedPrefString(main.getString(R.string.pref_my_call_number)));
    }
}
