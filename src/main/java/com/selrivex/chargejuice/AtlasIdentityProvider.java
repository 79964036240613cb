package com.selrivex.chargejuice;

import LanlaVio.CFUser;

import android.content.Context;

import com.layer.atlas.Atlas;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Names the messaging service's user ids, which are the app's user ids, from the logged user and
 * the friends list kept by LPSharedManager. The map is only rebuilt by requestRefresh.
 */
public class AtlasIdentityProvider implements Atlas.ParticipantProvider {

    private final Context context;
    private String appId;
    private final HashMap<String, Participant> participants = new HashMap<>();

    public AtlasIdentityProvider(Context context) {
        this.context = context;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Reloads the participants from the logged user and LPSharedManager.friendsList. Users
     * without an ID are skipped.
     */
    public void requestRefresh() {
        HashMap<String, Participant> map = new HashMap<>();

        LPSharedManager manager = LPSharedManager.sharedManager();
        CFUser loggedUser = manager != null ? manager.getLoggedUser() : null;
        ArrayList<CFUser> users = new ArrayList<>(LPSharedManager.friendsList);
        if (loggedUser != null) {
            users.add(loggedUser);
        }

        for (CFUser user : users) {
            if (user != null && user.ID != null) {
                map.put(user.ID, new Participant(user));
            }
        }

        synchronized (participants) {
            participants.clear();
            participants.putAll(map);
        }
    }

    @Override
    public Atlas.Participant getParticipant(String userId) {
        synchronized (participants) {
            return participants.get(userId);
        }
    }

    // A user's names; one with only a full name gets it as the first name.
    public static class Participant implements Atlas.Participant {
        private final String firstName;
        private final String lastName;

        public Participant(CFUser user) {
            if (user.firstName == null && user.lastName == null) {
                firstName = user.name;
                lastName = null;
            } else {
                firstName = user.firstName;
                lastName = user.lastName;
            }
        }

        @Override
        public String getFirstName() {
            return firstName;
        }

        @Override
        public String getLastName() {
            return lastName;
        }
    }
}
