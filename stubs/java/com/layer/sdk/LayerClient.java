// Stand-in for the Layer messaging SDK, written from the app's callers (ChargeJuiceApp,
// LPMenuActivity, AtlasConversationsScreen): a messaging and sign-in client kept in memory.
// authenticate() issues a nonce through onAuthenticationChallenge; the identity token given to
// answerAuthenticationChallenge is Base64 of {"nonce":..,"user_id":..}, and its nonce must be one
// this client issued. Listeners are called on the main looper. Conversations and messages live
// in memory; newConversation and Conversation.send add them.
package com.layer.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.layer.sdk.exceptions.LayerException;
import com.layer.sdk.listeners.LayerAuthenticationListener;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.query.Predicate;
import com.layer.sdk.query.Query;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LayerClient {

    private static final String TAG = "LayerClient";
    private static boolean loggingEnabled = false;

    public static class Options {
        boolean broadcastPushInForeground = true;
        /**
         * Stored but never read in this stub, so no push messages are registered or shown, unlike
         * the Layer SDK, which registers for Google Cloud Messaging with the sender id.
         */
        String googleCloudMessagingSenderId;

        public Options broadcastPushInForeground(boolean broadcast) {
            broadcastPushInForeground = broadcast;
            return this;
        }

        public Options googleCloudMessagingSenderId(String senderId) {
            googleCloudMessagingSenderId = senderId;
            return this;
        }
    }

    private final Context context;
    private final String appId;
    private final Options options;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<LayerAuthenticationListener> authenticationListeners = new ArrayList<LayerAuthenticationListener>();
    private final Set<String> issuedNonces = new HashSet<String>();
    private final List<Conversation> conversations = new ArrayList<Conversation>();
    private String authenticatedUserId;
    private boolean connected;

    private LayerClient(Context context, String appId, Options options) {
        this.context = context;
        this.appId = appId;
        this.options = options;
    }

    public static LayerClient newInstance(Context context, String appId, Options options) {
        return new LayerClient(context.getApplicationContext(), appId, options != null ? options : new Options());
    }

    public static void enableLogging(Context context) {
        loggingEnabled = true;
    }

    public static void applicationCreated(Application application) {
        log("applicationCreated " + application.getPackageName());
    }

    private static void log(String text) {
        if (loggingEnabled) Log.d(TAG, text);
    }

    public synchronized void registerAuthenticationListener(LayerAuthenticationListener listener) {
        if (!authenticationListeners.contains(listener)) authenticationListeners.add(listener);
    }

    public synchronized void unregisterAuthenticationListener(LayerAuthenticationListener listener) {
        authenticationListeners.remove(listener);
    }

    public synchronized boolean isAuthenticated() {
        return authenticatedUserId != null;
    }

    public synchronized String getAuthenticatedUserId() {
        return authenticatedUserId;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Only sets a flag in this stub; the Layer SDK opens a network connection to its service and
     * reports it to connection listeners.
     */
    public synchronized void connect() {
        connected = true;
    }

    /**
     * Unauthenticated: issues a new nonce to the listeners registered now. Already authenticated:
     * tells them so through onAuthenticated.
     */
    public synchronized void authenticate() {
        connected = true;
        final List<LayerAuthenticationListener> listeners = new ArrayList<LayerAuthenticationListener>(authenticationListeners);
        if (authenticatedUserId != null) {
            final String userId = authenticatedUserId;
            post(new Runnable() {
                @Override
                public void run() {
                    for (LayerAuthenticationListener listener : listeners) listener.onAuthenticated(LayerClient.this, userId);
                }
            });
            return;
        }
        final String nonce = UUID.randomUUID().toString();
        issuedNonces.add(nonce);
        log("authenticate nonce " + nonce);
        post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : listeners) listener.onAuthenticationChallenge(LayerClient.this, nonce);
            }
        });
    }

    /** Checks the identity token's nonce and signs in its user id. */
    public synchronized void answerAuthenticationChallenge(String identityToken) {
        final List<LayerAuthenticationListener> listeners = new ArrayList<LayerAuthenticationListener>(authenticationListeners);
        String error = null;
        String userId = null;
        try {
            // This stub takes Base64 of plain JSON and checks only that its nonce was issued here
            // and not used before; the Layer service expects a JSON Web Token signed with the
            // provider's key and verifies that signature.
            JSONObject token = new JSONObject(new String(Base64.decode(identityToken, Base64.DEFAULT), "UTF-8"));
            String nonce = token.optString("nonce", null);
            userId = token.optString("user_id", null);
            if (nonce == null || !issuedNonces.remove(nonce)) {
                error = "Identity token nonce does not match an issued nonce";
            } else if (userId == null || userId.length() == 0) {
                error = "Identity token has no user_id";
            }
        } catch (Exception e) {
            error = "Invalid identity token: " + e.getMessage();
        }

        if (error != null) {
            final LayerException exception = new LayerException(error);
            post(new Runnable() {
                @Override
                public void run() {
                    for (LayerAuthenticationListener listener : listeners) listener.onAuthenticationError(LayerClient.this, exception);
                }
            });
            return;
        }

        authenticatedUserId = userId;
        connected = true;
        log("authenticated " + userId);
        final String authenticated = userId;
        post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : listeners) listener.onAuthenticated(LayerClient.this, authenticated);
            }
        });
    }

    public synchronized void deauthenticate() {
        authenticatedUserId = null;
        issuedNonces.clear();
        final List<LayerAuthenticationListener> listeners = new ArrayList<LayerAuthenticationListener>(authenticationListeners);
        post(new Runnable() {
            @Override
            public void run() {
                for (LayerAuthenticationListener listener : listeners) listener.onDeauthenticated(LayerClient.this);
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Starts a conversation between exactly the given user ids and keeps it. */
    public synchronized Conversation newConversation(String... participantIds) {
        Conversation conversation = new Conversation(this, participantIds);
        conversations.add(conversation);
        return conversation;
    }

    /**
     * The authenticated user's conversations, the one with the latest message first and those
     * without messages last. Empty when nobody is authenticated.
     */
    public List<Conversation> getConversations() {
        String userId;
        List<Conversation> all;
        // Copied under the lock and read outside it, so this lock is never held while a
        // conversation's is taken.
        synchronized (this) {
            userId = authenticatedUserId;
            all = new ArrayList<Conversation>(conversations);
        }
        List<Conversation> result = new ArrayList<Conversation>();
        if (userId == null) return result;
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getParticipants().contains(userId)) result.add(all.get(i));
        }
        Collections.sort(result, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                return Long.compare(lastSentAt(b), lastSentAt(a));
            }
        });
        return result;
    }

    private static long lastSentAt(Conversation conversation) {
        Message last = conversation.getLastMessage();
        return last == null ? Long.MIN_VALUE : last.getSentAt().getTime();
    }

    /**
     * Counts the messages in the authenticated user's conversations that match the query's
     * predicate (the query's class is Message). 0 when nobody is authenticated.
     */
    public Long executeQueryForCount(Query query) {
        // The query's class is never read in this stub, so every query counts messages; the Layer
        // SDK counts objects of the class the query was built for.
        Predicate predicate = query.getPredicate();
        long count = 0;
        for (Conversation conversation : getConversations()) {
            for (Message message : conversation.getMessages()) {
                if (predicate == null || predicate.matches(message)) count++;
            }
        }
        return count;
    }
}
