package com.zendaza.argo.Chat;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Utils.CustomLog;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chat connection: logs in to OPENFIRE_URL:OPENFIRE_PORT as the signed-in user (password
 * CHAT_PASSWORD) when a message is first sent, and sends on its own thread, off the UI thread.
 */
public class ChatXMPP {
    private static final String TAG = "ChatXMPP";
    /** Marks the app's own messages with their MessageType and sub type. */
    public static final String ARGO_ELEMENT = "argo";
    public static final String ARGO_NAMESPACE = "urn:zendaza:argo";

    private static ChatXMPP mInstance;
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();
    private XMPPTCPConnection mConnection;

    public static synchronized ChatXMPP getInstance() {
        if (mInstance == null) {
            mInstance = new ChatXMPP();
        }
        return mInstance;
    }

    private XMPPTCPConnection connection() throws Exception {
        if (mConnection == null || !mConnection.isAuthenticated()) {
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(ArgoConstants.OPENFIRE_URL)
                    .setHost(ArgoConstants.OPENFIRE_URL)
                    .setPort(Integer.parseInt(ArgoConstants.OPENFIRE_PORT))
                    .setUsernameAndPassword(ArgoConstants.MY_CALL_NUMBER, ArgoConstants.CHAT_PASSWORD)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .build();
            mConnection = new XMPPTCPConnection(config);
            mConnection.connect().login();
        }
        return mConnection;
    }

    /** Signs out of chat once the messages already queued are sent; the next one logs in again. */
    public void disconnect() {
        mSender.execute(() -> {
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        });
    }

    /**
     * A friend relation message (MESSAGE_TYPE_ADD_FRIEND with the FriendRequestSubType ordinal) to
     * the user with the call number.
     */
    public void sendFriendRelationMsg(String callNumber, String message, int subType) {
        mSender.execute(() -> {
            try {
                XMPPTCPConnection connection = connection();
                Message stanza = connection.getStanzaFactory().buildMessageStanza()
                        .to(JidCreate.entityBareFrom(callNumber + "@" + connection.getXMPPServiceDomain()))
                        .ofType(Message.Type.chat)
                        .setBody(message)
                        .addExtension(StandardExtensionElement.builder(ARGO_ELEMENT, ARGO_NAMESPACE)
                                .addAttribute("type", String.valueOf(ArgoConstants.MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal()))
                                .addAttribute("st", String.valueOf(subType))
                                .build())
                        .build();
                connection.sendStanza(stanza);
            } catch (Exception e) {
                CustomLog.e(TAG, "sendFriendRelationMsg failed: " + e);
            }
        });
    }
}
