// Stand-in for the Layer Atlas UI kit, written from the app's callers: the participant interfaces
// that name messaging user ids (ChargeJuiceApp's AtlasIdentityProvider implements the provider).
package com.layer.atlas;

public class Atlas {

    /** Names the people behind messaging user ids. */
    public interface ParticipantProvider {
        /** The participant with that user id, or null when unknown. */
        Participant getParticipant(String userId);
    }

    public interface Participant {
        String getFirstName();

        String getLastName();
    }
}
