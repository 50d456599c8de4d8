/*
 * Robolectric tests for UserManageDialogActivity, the settings screen that lists hidden or cut-out
 * friends and changes their status. open() reaches the screen through the settings tab, rows()
 * reads the listed names, and manage() taps a row's manage button and then a control in the state
 * dialog it opens. Checks read the server's friend records, DBHelper's local copy and the main
 * screen's names. For restored cut-out friends, they also read chat messages captured by Smack
 * clients that chatAs() logs in as those friends. Tests that open chat connections shut them down
 * in finally, so a failed assertion does not leave them connected.
 */
package com.zendaza.argo.Activity.main;

import static com.zendaza.argo.StandInHost.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Model.UserListItem;
import com.zendaza.argo.R;
import com.zendaza.argo.StandInHost;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.stub.ArgoStandIn;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class UserManageDialogActivityTest {

    /** Opens the settings menu's hidden (or cut-out) friends screen. */
    private static UserManageDialogActivity open(MainActivity main, int menu) {
        main.findViewById(R.id.main_tab_setting).performClick();
        main.findViewById(menu).performClick();
        return StandInHost.open(UserManageDialogActivity.class);
    }

    private static List<String> rows(UserManageDialogActivity screen) {
        // Names come from the adapter's items rather than from rendered views, so rows that are
        // off screen count too.
        ListView list = screen.findViewById(R.id.user_container);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((UserListItem) list.getAdapter().getItem(i)).getUserName());
        }
        return names;
    }

    /** Taps the row's button and answers the state dialog with the control. */
    private static void manage(UserManageDialogActivity screen, int row, int control) {
        ListView list = screen.findViewById(R.id.user_container);
        // getView with a null convertView builds a fresh row bound to that item, so its button can
        // be clicked without waiting for the ListView's layout.
        list.getAdapter().getView(row, null, list).findViewById(R.id.user_manage_button).performClick();
        // The latest dialog is the state dialog that the manage button just opened.
        ShadowDialog.getLatestDialog().findViewById(control).performClick();
    }

    /**
     * The friend's chat client. On a busy machine the chat stand-in (Vysper) now and then leaves a
     * login unanswered, however long the client waits; a new connection gets through.
     */
    private static XMPPTCPConnection chatAs(ArgoStandIn server, String callNumber, List<Message> received) throws Exception {
        // Up to three attempts are made; the third failure is rethrown.
        for (int attempt = 1; ; attempt++) {
            XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain("127.0.0.1").setHost("127.0.0.1").setPort(server.chatPort())
                    .setUsernameAndPassword(callNumber, server.state.chatPassword)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required).build());
            try {
                connection.connect().login();
            } catch (Exception e) {
                // The failed connection is dropped before the next attempt.
                connection.instantShutdown();
                if (attempt == 3) {
                    throw e;
                }
                continue;
            }
            // The listener is added only after login succeeds. Smack runs async listeners off the
            // test thread, which is why callers pass a synchronized list.
            connection.addAsyncStanzaListener(stanza -> received.add((Message) stanza), StanzaTypeFilter.MESSAGE);
            return connection;
        }
    }

    @Test
    public void hiddenFriendIsRestoredOrCutOut() throws Exception {
        ArgoStandIn server = StandInHost.signIn();
        // Friend 1001 is set to HIDE before MainActivity starts, so it joins the hidden list
        // alongside the hidden friend already in the data.
        server.friend("1000", "1001").friendStatusCode = "HIDE";
        MainActivity main = StandInHost.startMain().get();
        UserManageDialogActivity hidden = open(main, R.id.setting_menu_hide_friends);
        assertEquals(main.getString(R.string.LN_SETTING_FRIEND_HIDDEN), ((TextView) hidden.findViewById(R.id.title_text)).getText().toString());
        assertEquals(List.of("Lan", "Mina"), rows(hidden));

        // Restoring row 0 needs no confirmation. It sets 1004 to NORMAL on the server and removes
        // that row from this list.
        manage(hidden, 0, R.id.dialog_text_back_to_friendlist);
        StandInHost.waitFor(() -> names(main, 2).contains("Lan"));
        assertEquals(List.of("Mina"), rows(hidden));
        assertEquals("NORMAL", server.friend("1000", "1004").friendStatusCode);

        // Cutting out asks for confirmation. The change is checked in DBHelper's record for 1001,
        // and the empty list then shows the no-friends text and image.
        manage(hidden, 0, R.id.dialog_text_cutout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInHost.waitFor(() -> rows(hidden).isEmpty());
        assertEquals("CUTOUT", DBHelper.getInstance().getFriendUser("1001").getFriendStatusCode());
        assertEquals(View.VISIBLE, hidden.findViewById(R.id.no_friends).getVisibility());
        assertEquals(main.getString(R.string.LN_SETTING_FRIEND_HIDDEN_NONE), ((TextView) hidden.findViewById(R.id.no_friends_text)).getText().toString());
        assertEquals(R.drawable.bfriends_no, shadowOf(((android.widget.ImageView) hidden.findViewById(R.id.no_friends_img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void restoringACutOutRequestAddsTheFriendAndTellsThemByChat() throws Exception {
        ArgoStandIn server = StandInHost.signIn();
        List<Message> toSam = Collections.synchronizedList(new ArrayList<>());
        List<Message> toHoa = Collections.synchronizedList(new ArrayList<>());
        // Both friends log in to chat before MainActivity starts, so any message sent on restore
        // is captured.
        XMPPTCPConnection sam = chatAs(server, "1005", toSam);
        XMPPTCPConnection hoa = chatAs(server, "1006", toHoa);
        try {
            MainActivity main = StandInHost.startMain().get();
            UserManageDialogActivity cutout = open(main, R.id.setting_menu_cutout_friends);
            // Row 0 is Hoa, so the first restore targets Hoa. Once the list is just Sam, row 0
            // restores Sam.
            assertEquals(List.of("Hoa", "Sam"), rows(cutout));

            // Hoa cut the user out too (BeCutoutTable), so Hoa gets no message.
            manage(cutout, 0, R.id.dialog_text_back_to_friendlist);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            StandInHost.waitFor(() -> rows(cutout).equals(List.of("Sam")));
            manage(cutout, 0, R.id.dialog_text_back_to_friendlist);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            StandInHost.waitFor(() -> !toSam.isEmpty() && names(main, 2).contains("Sam") && names(main, 2).contains("Hoa"));
            // The pause gives any late message to Hoa time to arrive before asserting that none
            // did.
            Thread.sleep(300);

            assertTrue(toHoa.isEmpty());
            Message message = toSam.get(0);
            assertEquals(main.getString(R.string.LN_FRIEND_RECV_ACCEPT, "Jin"), message.getBody());
            // The message comes from the signed-in user 1000. It carries the app's extension
            // element, whose st attribute is the ordinal of FriendRequestSubType.ACCEPT.
            assertEquals("1000@127.0.0.1", message.getFrom().asBareJid().toString());
            StandardExtensionElement argo = (StandardExtensionElement) message.getExtensionElement(ChatXMPP.ARGO_ELEMENT, ChatXMPP.ARGO_NAMESPACE);
            assertEquals(String.valueOf(ArgoConstants.FriendRequestSubType.ACCEPT.ordinal()), argo.getAttributeValue("st"));
            assertEquals("NORMAL", server.friend("1000", "1005").friendStatusCode);
            // The local relation status also becomes the ACCEPT ordinal.
            assertEquals(ArgoConstants.FriendRequestSubType.ACCEPT.ordinal(), DBHelper.getInstance().getFriendUser("1005").getRelationStatus());
            assertEquals(25535, DBHelper.getInstance().isInserted("LastChatHistory", "1005"));
        } finally {
            sam.instantShutdown();
            hoa.instantShutdown();
        }
    }

    @Test
    public void afterLogoutTheNextUserMessagesUnderTheirOwnNumber() throws Exception {
        ArgoStandIn server = StandInHost.signIn();
        // User 1001 is given a cut-out friend 1005 in RECV state, so the second account also has
        // Sam to restore.
        ArgoStandIn.Friend samForMina = new ArgoStandIn.Friend();
        samForMina.friendUserCallNumber = "1005";
        samForMina.friendStatusCode = "CUTOUT";
        samForMina.relationStatus = ArgoConstants.FriendRequestSubType.RECV.ordinal();
        server.state.friends.put("1001", new ArrayList<>(List.of(samForMina)));
        List<Message> toSam = Collections.synchronizedList(new ArrayList<>());
        XMPPTCPConnection sam = chatAs(server, "1005", toSam);
        try {
            MainActivity main = StandInHost.startMain().get();
            UserManageDialogActivity cutout = open(main, R.id.setting_menu_cutout_friends);
            // For user 1000 the rows are Hoa then Sam, so row 1 is Sam.
            manage(cutout, 1, R.id.dialog_text_back_to_friendlist);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            StandInHost.waitFor(() -> toSam.size() == 1);
            assertEquals("1000@127.0.0.1", toSam.get(0).getFrom().asBareJid().toString());
            main.findViewById(R.id.setting_menu_logout).performClick();
            StandInHost.waitFor(main::isFinishing);

            // Storing 1001 as the call number makes the next MainActivity run as that user. The
            // second message must come from 1001 and name that user, not the account that logged
            // out.
            Utils.putSharedPrefString(main.getString(R.string.pref_my_call_number), "1001");
            MainActivity mina = StandInHost.startMain().get();
            cutout = open(mina, R.id.setting_menu_cutout_friends);
            assertEquals(List.of("Sam"), rows(cutout));
            manage(cutout, 0, R.id.dialog_text_back_to_friendlist);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            StandInHost.waitFor(() -> toSam.size() == 2);
            assertEquals("1001@127.0.0.1", toSam.get(1).getFrom().asBareJid().toString());
            assertEquals(mina.getString(R.string.LN_FRIEND_RECV_ACCEPT, "Mina"), toSam.get(1).getBody());
        } finally {
            sam.instantShutdown();
        }
    }

    @Test
    public void restoreGoesStraightToNormalForAnAcceptedFriendAndCancelSetsNone() throws Exception {
        ArgoStandIn server = StandInHost.signIn();
        // With relation ACCEPT already set for 1006, restoring goes straight to NORMAL without a
        // confirmation dialog.
        server.friend("1000", "1006").relationStatus = ArgoConstants.FriendRequestSubType.ACCEPT.ordinal();
        MainActivity main = StandInHost.startMain().get();
        UserManageDialogActivity cutout = open(main, R.id.setting_menu_cutout_friends);
        Dialog stateDialog;

        manage(cutout, 0, R.id.dialog_text_back_to_friendlist);
        // The state dialog is kept so its button label can be read afterwards. For an accepted
        // friend the label is LN_FRIEND_MANAGER_NO_CUTOUT.
        stateDialog = ShadowDialog.getLatestDialog();
        StandInHost.waitFor(() -> rows(cutout).equals(List.of("Sam")));
        assertEquals("NORMAL", server.friend("1000", "1006").friendStatusCode);
        assertEquals(main.getString(R.string.LN_FRIEND_MANAGER_NO_CUTOUT), ((Button) stateDialog.findViewById(R.id.dialog_text_back_to_friendlist)).getText().toString());

        // Sam is still in RECV, so a confirmation appears. Its negative button removes the row and
        // sets status NONE on the server, while the local relation stays RECV.
        manage(cutout, 0, R.id.dialog_text_back_to_friendlist);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StandInHost.waitFor(() -> rows(cutout).isEmpty());
        assertEquals("NONE", server.friend("1000", "1005").friendStatusCode);
        assertEquals(ArgoConstants.FriendRequestSubType.RECV.ordinal(), DBHelper.getInstance().getFriendUser("1005").getRelationStatus());
    }
}
