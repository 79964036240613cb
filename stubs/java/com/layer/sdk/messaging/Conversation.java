// Stand-in for the Layer messaging SDK, written from the app's callers: a conversation between
// participant user ids, holding its messages in memory. Made by LayerClient.newConversation.
package com.layer.sdk.messaging;

import android.net.Uri;

import com.layer.sdk.LayerClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Conversation {

    private final Uri id = Uri.parse("layer:///conversations/" + UUID.randomUUID());
    private final LayerClient client;
    private final List<String> participants;
    private final List<Message> messages = new ArrayList<Message>();

    /** Use LayerClient.newConversation, which also makes the client hold it. */
    public Conversation(LayerClient client, String... participantIds) {
        this.client = client;
        this.participants = Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(participantIds)));
    }

    LayerClient getClient() {
        return client;
    }

    public Uri getId() {
        return id;
    }

    public List<String> getParticipants() {
        return participants;
    }

    /** Adds a text message from the given participant, sent now; only the sender has read it. */
    public synchronized Message send(String senderId, String text) {
        Message message = new Message(this, senderId, text);
        messages.add(message);
        return message;
    }

    public synchronized List<Message> getMessages() {
        return new ArrayList<Message>(messages);
    }

    /** The latest message, or null when none was sent. */
    public synchronized Message getLastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Messages unread by the client's authenticated user. */
    public synchronized int getTotalUnreadMessageCount() {
        int count = 0;
        for (Message message : messages) {
            if (message.isUnread()) count++;
        }
        return count;
    }
}
