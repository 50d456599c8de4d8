/*
 * Drives GcmIntentService the way a push would, with intents whose extras carry the message type,
 * text, sender and custom payload, and reads what the notification manager shadow holds under the
 * service's NOTIFICATION_ID. The tests check the posted title, text, count and tap target, and the
 * launcher badge broadcasts. They also check how a sender missing from the local database is
 * fetched from the server before the notification shows, and the cases where nothing is posted.
 * Message types are sent as the ordinal of the ArgoConstants enum, so the values sent follow that
 * enum's order.
 */
package com.zendaza.argo.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.R;
import com.zendaza.argo.StandInHost;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private Application app;
    /**
     * Shadow of the current application's NotificationManager, taken in setUp so each test reads
     * the notifications of its own application.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
    }

    /**
     * All four extras are always put, null included, so a push without a sender or custom payload
     * reaches the service as null extras.
     */
    private static Intent intent(String msgType, String msg, String sender, String custom) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GcmIntentService.class);
        intent.putExtra("msg_type", msgType);
        intent.putExtra("msg", msg);
        intent.putExtra("sender", sender);
        intent.putExtra("custom", custom);
        return intent;
    }

    /** The push system's part: starts the service with the message's extras. */
    private static void push(String msgType, String msg, String sender, String custom) {
        // create() and then handleIntent() run the service's handling on the test thread with the
        // intent given at build time, so anything it does synchronously is visible right after
        // this returns.
        Robolectric.buildIntentService(GcmIntentService.class, intent(msgType, msg, sender, custom)).create().handleIntent();
    }

    private Intent tapped() {
        // Returns the Intent saved in the PendingIntent that a tap on the posted notification
        // would send; it throws if nothing is posted under NOTIFICATION_ID.
        return shadowOf(notifications.getNotification(GcmIntentService.NOTIFICATION_ID).contentIntent).getSavedIntent();
    }

    private static String type(ArgoConstants.MessageType type) {
        // Turns the enum constant into its ordinal as decimal text, for example ordinal 2 becomes
        // "2", which is the form the msg_type extra takes.
        return String.valueOf(type.ordinal());
    }

    /**
     * Puts user 1001, Mina, into the local database, so the third test has a known sender without
     * signing in.
     */
    private static void storeSender() {
        com.zendaza.argo.Model.UserInfo mina = new com.zendaza.argo.Model.UserInfo();
        mina.setUserCallNumber("1001");
        mina.setUserName("Mina");
        mina.setGenderCode("F");
        DBHelper.getInstance().insertUser(mina);
    }

    @Test
    public void chatAndMarketingPushesPostTheNotificationAndCountFromTheOpenedApp() throws Exception {
        StandInHost.signIn();
        // With MainActivity running, a chat push gets a count of 1, a large icon and a tap target
        // of MainActivity marked "normal".
        StandInHost.startMain();

        push(type(ArgoConstants.MessageType.MESSAGE_TYPE_CHAT), "See you\u11A0tr:ko", "1001", null);
        Notification chat = notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Mina", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See you", chat.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, chat.number);
        assertNotNull(chat.getLargeIcon());
        assertEquals(1, Utils.getSharedPrefInt(app.getString(R.string.pref_launcher_bagde_counter)));
        Intent open = tapped();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("normal", open.getStringExtra("notiType"));

        // A marketing push has no sender, takes the fixed marketing title and raises the number
        // from 1 to 2.
        push(type(ArgoConstants.MessageType.MESSAGE_TYPE_MARKETING), "Sale today", null, null);
        Notification marketing = notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Guroja", marketing.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, marketing.number);
        // Both pushes use the same id, so the second replaces the first and only one notification
        // exists.
        assertEquals(1, notifications.size());
        // Three badge broadcasts so far, in the order 0, 1, 2; a -1 in the list would mean a
        // broadcast without the badge_count extra.
        assertEquals(List.of(0, 1, 2), shadowOf(app).getBroadcastIntents().stream().filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
                .map(i -> i.getIntExtra("badge_count", -1)).collect(Collectors.toList()));

        // A direct push whose custom payload parses as JSON makes the tap target carry
        // "directCall". The chat push after it sets "normal" again, so the extra is not carried
        // over from the notification before.
        push(type(ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT), "Call me", "1001", "{\"st\":0}");
        assertEquals("directCall", tapped().getStringExtra("notiType"));
        push(type(ArgoConstants.MessageType.MESSAGE_TYPE_CHAT), "Bye", "1001", null);
        assertEquals("normal", tapped().getStringExtra("notiType"));
    }

    @Test
    public void unknownSenderIsFetchedStoredAndThenNotified() throws Exception {
        StandInHost.signIn();
        // With the token cleared, the assertion after the push shows that handling sender 1002
        // fetched a new token.
        ArgoConstants.ACCESS_TOKEN = null;

        push(type(ArgoConstants.MessageType.MESSAGE_TYPE_CHAT), "Hi there", "1002", null);
        // Sender 1002 is not stored locally, so the notification only appears after a server
        // lookup; waitFor runs the main looper until it is posted instead of reading it right
        // after the push.
        StandInHost.waitFor(() -> notifications.getNotification(GcmIntentService.NOTIFICATION_ID) != null);
        Notification notification = notifications.getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Tom", notification.extras.getString(Notification.EXTRA_TITLE));
        // In this test, where no MainActivity is started, the posted number is -1.
        assertEquals(-1, notification.number);
        assertNotNull(ArgoConstants.ACCESS_TOKEN);
        FriendItem tom = DBHelper.getInstance().getJoinedFriendUser("1002");
        // The fetched sender is stored as a joined friend with status "NONE" and a
        // received-request relation.
        assertEquals("NONE", tom.getFriendStatusCode());
        assertEquals(ArgoConstants.FriendRequestSubType.RECV.ordinal(), tom.getRelationStatus());
        // Tom has no picture on the server: the default one is shown and none is stored.
        assertEquals(-25535, DBHelper.getInstance().isInserted("UserImgTable", "1002"));

        push(type(ArgoConstants.MessageType.MESSAGE_TYPE_CHAT), "Hello", "1001", null);
        // Handling for 1001 here also finishes asynchronously, so the test waits first for its
        // image row and then for the title to change to Mina.
        StandInHost.waitFor(() -> DBHelper.getInstance().isInserted("UserImgTable", "1001") == 25535);
        StandInHost.waitFor(() -> "Mina".equals(notifications.getNotification(GcmIntentService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE)));

        // A known sender's push comes in on the same service while Yui is still looked up.
        GcmIntentService service = Robolectric.buildIntentService(GcmIntentService.class).create().get();
        // Both intents go to one service instance: 1003 is unknown and needs a lookup, while 1001
        // is known by now. The final title Yui, with 1003's text, shows that the looked-up
        // notification is posted after the one for 1001 and replaces it.
        service.onHandleIntent(intent(type(ArgoConstants.MessageType.MESSAGE_TYPE_CHAT), "Are you there?", "1003", null));
        service.onHandleIntent(intent(type(ArgoConstants.MessageType.MESSAGE_TYPE_CHAT), "Hello again", "1001", null));
        StandInHost.waitFor(() -> "Yui".equals(notifications.getNotification(GcmIntentService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TITLE)));
        assertEquals("Are you there?", notifications.getNotification(GcmIntentService.NOTIFICATION_ID).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void ignoredAlarmsAndABadDirectCallPostNothing() {
        storeSender();
        // The custom payload is not JSON, so the direct-call push posts nothing.
        push(type(ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT), "Call me", "1001", "not json");
        assertNull(notifications.getNotification(GcmIntentService.NOTIFICATION_ID));

        // With the ignore-all-alarms preference set, even a chat from a stored sender posts
        // nothing.
        Utils.putSharedPrefBoolean(app.getString(R.string.pref_all_ignore_alarm), true);
        push(type(ArgoConstants.MessageType.MESSAGE_TYPE_CHAT), "Hi", "1001", null);
        assertNull(notifications.getNotification(GcmIntentService.NOTIFICATION_ID));
    }
}
