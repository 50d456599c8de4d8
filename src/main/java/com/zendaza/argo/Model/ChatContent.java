package com.zendaza.argo.Model;

/**
 * One chat line: whether the signed-in user wrote it, its message type and its text.
 */
public class ChatContent {
    public final boolean isMine;
    public final int type;
    public final String message;
    public final long date;

    public ChatContent(boolean isMine, int type, String message) {
        this.isMine = isMine;
        this.type = type;
        this.message = message;
        this.date = System.currentTimeMillis();
    }
}
