/*
 * Builds its list view in code, fills it with the LayerClient's conversations on every resume and
 * replaces the action bar with a custom title bar whose right button closes the screen. Rows are
 * drawn by ConversationsAdapter, which asks getConversationTitle for the names of each
 * conversation, so the participant names must be refreshed before the adapter is refilled. The
 * logged user's own id is left out of each title.
 */
package com.selrivex.chargejuice;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.layer.atlas.Atlas;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;

import java.util.ArrayList;

/**
 * Lists the logged user's conversations from the app's LayerClient, latest first. Each row shows
 * the other participants' names and the last message; rows with unread messages are bold and
 * carry the unread count.
 */
public class AtlasConversationsScreen extends Activity {

    public ListView conversationsListView;
    public ConversationsAdapter conversationsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter starts empty; onResume, which runs after onCreate, fills it.
        conversationsListView = new ListView(this);
        conversationsAdapter = new ConversationsAdapter(new ArrayList<Conversation>());
        conversationsListView.setAdapter(conversationsAdapter);
        setContentView(conversationsListView);

        initActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Names and conversations are reloaded on every resume, so friends loaded meanwhile are
        // named.
        ChargeJuiceApp app = (ChargeJuiceApp) getApplication();
        // The refresh comes before the adapter is refilled, so the rows drawn below already find
        // the new names.
        app.getIdentityProvider().requestRefresh();

        // Clearing first keeps a conversation from being listed twice after several resumes.
        conversationsAdapter.clear();
        LayerClient layerClient = app.getLayerClient();
        // Without a client the list stays empty.
        if (layerClient != null) {
            conversationsAdapter.addAll(layerClient.getConversations());
        }
        conversationsAdapter.notifyDataSetChanged();
    }

    private void initActionBar() {
        // A window without an action bar gets no title bar and no close button.
        if (getActionBar() == null) return;

        // With DISPLAY_SHOW_CUSTOM as the only option, the custom view takes the place of the
        // title and home icon.
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setCustomView(R.layout.action_bar_text);

        TextView textViewTitle = (TextView) getActionBar().getCustomView().findViewById(R.id.textView);
        textViewTitle.setText(R.string.MenuViewMessengerButton);

        ImageButton imageButtonLeft = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonLeft);
        // INVISIBLE keeps the left button's space in the layout.
        imageButtonLeft.setVisibility(View.INVISIBLE);

        ImageButton imageButtonRight = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonRight);
        imageButtonRight.setImageResource(R.drawable.close_button);
        imageButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish, so this screen slides out and down while the one
                // beneath shows no animation.
                overridePendingTransition(R.anim.none, R.anim.slide_outanddown);
            }
        });
    }

    /**
     * The other participants' names joined by ", "; an id the provider does not know is shown
     * as is.
     */
    public String getConversationTitle(Conversation conversation) {
        ChargeJuiceApp app = (ChargeJuiceApp) getApplication();
        Atlas.ParticipantProvider provider = app.getParticipantProvider();
        // The logged user's id is excluded below, so only the other participants are named.
        String userId = app.getLayerClient().getAuthenticatedUserId();

        StringBuilder title = new StringBuilder();
        for (String participantId : conversation.getParticipants()) {
            // Example: participants u1, u2 and u3 with logged user u1, where u2 is known as Ann
            // Lee and u3 is unknown, give "Ann Lee, u3".
            if (participantId.equals(userId)) continue;

            String name = participantId;
            Atlas.Participant participant = provider.getParticipant(participantId);
            if (participant != null) {
                String first = participant.getFirstName() != null ? participant.getFirstName() : "";
                String last = participant.getLastName() != null ? participant.getLastName() : "";
                // Missing parts become empty and trim drops the extra space, so a user with only a
                // first name reads "Ann" and not "Ann ". When both parts are empty, the raw id is
                // kept.
                String full = (first + " " + last).trim();
                if (full.length() > 0) name = full;
            }

            // The separator goes only between names, never before the first.
            if (title.length() > 0) title.append(", ");
            title.append(name);
        }
        return title.toString();
    }

    // Rows use android.R.layout.simple_list_item_2: text1 names, text2 last message.
    public class ConversationsAdapter extends ArrayAdapter<Conversation> {

        public ConversationsAdapter(ArrayList<Conversation> conversations) {
            // Passing text1 makes the base class fill text1 with the item's toString, which
            // getView then overwrites.
            super(AtlasConversationsScreen.this, android.R.layout.simple_list_item_2, android.R.id.text1, conversations);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base class inflates or reuses the row; its text in text1 is replaced below.
            View v = super.getView(position, convertView, parent);
            Conversation conversation = getItem(position);

            TextView text1 = (TextView) v.findViewById(android.R.id.text1);
            TextView text2 = (TextView) v.findViewById(android.R.id.text2);

            String title = getConversationTitle(conversation);
            int unread = conversation.getTotalUnreadMessageCount();
            if (unread > 0) {
                // Example: a title of Ann Lee with 3 unread messages becomes "Ann Lee (3 " plus
                // the UnreadCountDescription string plus ")".
                title += " (" + unread + " " + getResources().getString(R.string.UnreadCountDescription) + ")";
            }
            text1.setText(title);

            Message lastMessage = conversation.getLastMessage();
            // An empty string is set when there is no text, so a reused row does not keep the
            // previous conversation's message.
            text2.setText(lastMessage != null && lastMessage.getText() != null ? lastMessage.getText() : "");

            // Views are reused, so the typeface is set either way.
            int style = unread > 0 ? Typeface.BOLD : Typeface.NORMAL;
            text1.setTypeface(null, style);
            text2.setTypeface(null, style);

            return v;
        }
    }
}
