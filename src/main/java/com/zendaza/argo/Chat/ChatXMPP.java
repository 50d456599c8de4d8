package com.zendaza.argo.Chat;

/**
 * The chat connection. Completed by the settings issue.
 */
public class ChatXMPP {
    private static ChatXMPP mInstance;

    public static synchronized ChatXMPP getInstance() {
        if (mInstance == null) {
            mInstance = new ChatXMPP();
        }
        return mInstance;
    }

    public void sendFriendRelationMsg(String callNumber, String message, int subType) {
    }
}
