// Stand-in for the Layer messaging SDK, written from the app's callers: a text message kept in
// memory by its Conversation, with its sender, text, sent time and which users have read it.
package com.layer.sdk.messaging;

import android.net.Uri;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Message {

    public enum Property {
        IS_UNREAD
    }

    // Sent times only go forward, so the latest message is always the last sent.
    private static long lastSentAt = 0;

    private final Uri id = Uri.parse("layer:///messages/" + UUID.randomUUID());
    private final Conversation conversation;
    private final String senderId;
    private final String text;
    private final Date sentAt;
    private final Set<String> readBy = new HashSet<String>();

    Message(Conversation conversation, String senderId, String text) {
        this.conversation = conversation;
        this.senderId = senderId;
        this.text = text;
        readBy.add(senderId);
        synchronized (Message.class) {
            lastSentAt = Math.max(System.currentTimeMillis(), lastSentAt + 1);
            sentAt = new Date(lastSentAt);
        }
    }

    public Uri getId() {
        return id;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getText() {
        return text;
    }

    public Date getSentAt() {
        return sentAt;
    }

    /** Unread for the client's authenticated user: a participant who has not read it yet. */
    public synchronized boolean isUnread() {
        String userId = conversation.getClient().getAuthenticatedUserId();
        return userId != null && conversation.getParticipants().contains(userId) && !readBy.contains(userId);
    }

    /** Marks the message read for the client's authenticated user. */
    public synchronized void markAsRead() {
        String userId = conversation.getClient().getAuthenticatedUserId();
        if (userId != null) readBy.add(userId);
    }

    public Object getProperty(Property property) {
        switch (property) {
            case IS_UNREAD:
                return isUnread();
        }
        return null;
    }
}
