/*
 * Sets up application-wide state when the process starts: it forces the default locale to one of
 * three languages, registers a foreground listener that refreshes the logged-in user, creates the
 * shared manager, and builds the Layer messaging client. initLayerClient picks the staging or
 * production Layer app ID, gives its UUID to the identity provider, stores the ID and then starts
 * authentication or reconnection. authenticateLayerUser answers Layer's nonce challenge with an
 * identity token fetched using the stored OAuth access token. The class also offers a Bundle
 * printer and an in-memory map that lets components pass any object through an int stored in
 * Intent extras.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.layer.atlas.Atlas;
import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerException;
import com.layer.sdk.listeners.LayerAuthenticationListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

public class ChargeJuiceApp extends Application {
    public static final boolean SOCIAL_ENABLED = true;

    public static final String LAYER_APP_ID_STAGING = "layer:///apps/staging/00000000-0000-0000-0000-000000000001";

    public static final String LAYER_APP_ID = "layer:///apps/production/00000000-0000-0000-0000-000000000000";
    private static final String TAG = ChargeJuiceApp.class.getSimpleName();

    private static final String GCM_SENDER_ID = "0000";

    private static final boolean debug = false;
    private LayerClient layerClient;
    private AtlasIdentityProvider identityProvider;

    /**
     * Holds the Layer app ID in use; initLayerClient overwrites it on every call, and setAppId
     * also writes it to the "app" preferences file.
     */
    private String appId = LAYER_APP_ID;

    @Override
    public void onCreate() {
        super.onCreate();

        //set locale to device language
        String lang = Locale.getDefault().getLanguage();
        // Any language other than Slovenian or German falls back to US English; every value here
        // uses the language_COUNTRY form, so the fixed substrings below can split it.
        String setLang = "en_US";

        if(lang.equals("sl")) setLang = "sl_SI";
        else if(lang.equals("de")) setLang = "de_DE";

        // Splits at fixed positions: "de_DE" gives language "de" (chars 0-1) and country "DE"
        // (from index 3).
        Locale locale = new Locale(setLang.substring(0, 2), setLang.substring(3));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Pushes the chosen locale into the app resources so strings load in that language, not
        // only what Locale.getDefault() reports.
        getApplicationContext().getResources().updateConfiguration(config, null);

        //Set up app foreground detector
        Foreground foreground =  Foreground.init(this);
        Foreground.Listener foregroundListener = new Foreground.Listener(){
            public void onBecameForeground(){
                // Both callbacks are empty, so the refresh result is ignored here and the call
                // runs only for what LPSharedManager does with it.
                LPSharedManager.sharedManager().refreshLoggedUser(new LPSharedManager.RefreshLoggedUserListener() {
                    @Override
                    public void successful(CFUser user) {
                    }

                    @Override
                    public void failure(Throwable throwable) {
                    }
                });
            }

            public void onBecameBackground(){
            }
        };
        foreground.addListener(foregroundListener);

        LPSharedManager.sharedMyManager = new LPSharedManager(this);
        LPSharedManager.sharedManager().chargeFunctions.context = getApplicationContext();

        Log.d("LAYER", "Layer create");
        LayerClient.enableLogging(this);
        // Layer's applicationCreated hook runs before the client is built in initLayerClient.
        LayerClient.applicationCreated(this);
        if (appId == null) appId = loadAppId();

        // Must exist before initLayerClient runs, because that method calls setAppId on it.
        identityProvider = new AtlasIdentityProvider(this);
        initLayerClient();
    }

    public LayerClient getLayerClient() {
        return layerClient;
    }
    /**
     * Builds a new Layer client on each call and stores it, so the result replaces whatever
     * getLayerClient returned before.
     */
    public LayerClient initLayerClient() {
        //set appID
        if(LanlaVio_2.stagingEnabled) appId = LAYER_APP_ID_STAGING;
        else appId = LAYER_APP_ID;
        // Takes the text after the last slash of the app ID and parses it as a UUID; a suffix that
        // is not a UUID makes UUID.fromString throw IllegalArgumentException.
        identityProvider.setAppId(UUID.fromString(appId.substring(appId.lastIndexOf("/") + 1)).toString());

        //start connection
        LayerClient client = LayerClient.newInstance(this, appId, new LayerClient.Options().broadcastPushInForeground(false) .googleCloudMessagingSenderId(GCM_SENDER_ID));
        Log.d("LAYER", "onCreate() client created");

        //save and authenticate
        setAppId(appId);
        layerClient = client;

        // An unauthenticated client starts authentication, whose challenge is answered by the
        // listener from authenticateLayerUser when one is registered; an authenticated but
        // disconnected client only reconnects; a connected one is left as it is.
        if (!layerClient.isAuthenticated()) {
            layerClient.authenticate();
        } else if (!layerClient.isConnected()) {
            layerClient.connect();
        }
        Log.d("LAYER", "onCreate() Layer launched");

        identityProvider.requestRefresh();
        return layerClient;
    }

    public void authenticateLayerUser() {
        // Does nothing when no user is logged in, since answering the challenge needs the user's
        // ID.
        final CFUser user = LPSharedManager.sharedManager().getLoggedUser();
        if (user != null){
            //authenticate logged user
            // Set up authentication listener
            layerClient.registerAuthenticationListener(new LayerAuthenticationListener() {
                @Override
                public void onAuthenticationChallenge(LayerClient layerClient, String nonce) {
                    Log.d("LAYER", "*******onAuthenticationChallenge() nonce: " + nonce);
                    //obtain the layer access token
                    LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                    // Without an access token the challenge is left unanswered.
                    if(credential.accessToken != null) {
                        // Exchanges the Layer nonce, the user ID and the OAuth token for an
                        // identity token, which is handed back to the client to finish
                        // authentication.
                        LPSharedManager.sharedManager().chargeFunctions.getLayerToken(nonce, user.ID, credential.accessToken, new LanlaVio_2.CFLayerListener() {
                            @Override
                            public void successful(String identityToken) {
                                ChargeJuiceApp.this.layerClient.answerAuthenticationChallenge(identityToken);
                            }

                            @Override
                            public void failure(Throwable t) {
                                Log.e("LAYER", "Failure when fetching identity token");
                            }
                        });
                    }
                }

                @Override
                public void onAuthenticated(LayerClient layerClient, String userId) {
                    Log.d("LAYER", "onAuthenticated() userID: " + userId + ":" + ChargeJuiceApp.this.layerClient.getAuthenticatedUserId());
                    // The listener removes itself on success and on error, so each call to this
                    // method registers a fresh one; deauthentication leaves it registered.
                    layerClient.unregisterAuthenticationListener(this);
                }

                @Override
                public void onDeauthenticated(LayerClient layerClient) {
                    Log.d("LAYER", "onDeauthenticated() ");
                }

                @Override
                public void onAuthenticationError(LayerClient layerClient, LayerException e) {
                    Log.e("LAYER", "onAuthenticationError() ", e);
                    layerClient.unregisterAuthenticationListener(this);
                }
            });
            layerClient.authenticate();
        }
    }

    //remove layer authentication
    public void deAuthenticateLayerUser() {
        layerClient.deauthenticate();
    }

    public Atlas.ParticipantProvider getParticipantProvider() {
        return identityProvider;
    }

    public AtlasIdentityProvider getIdentityProvider() {
        return identityProvider;
    }

    public void setAppId(String appId) {
        this.appId = appId;
        // commit() writes synchronously on the calling thread, so the stored ID is on disk when
        // this returns.
        getSharedPreferences("app", MODE_PRIVATE).edit().putString("appId", appId).commit();
    }

    /**
     * Retrieves the stored Layer App ID.
     *
     * @return The stored Layer App ID.  May return null.
     */
    private String loadAppId() {
        // Returns null when setAppId has never run in this install.
        return getSharedPreferences("app", MODE_PRIVATE).getString("appId", null);
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Stringifies the given Bundle with a default element separator and an empty first separator.  See {@link #toString(Bundle, String, String)}.
     */
    public static String toString(Bundle bundle) {
        // Example: a Bundle holding a=1 and b=x prints as "[0: a : 1, 1: b : x]", with key order
        // following the Bundle's keySet iteration.
        return toString(bundle, ", ", "");
    }

    /**
     * Stringifies the given Bundle based on the key-value pairs
     *
     * @param bundle The Bundle to stringify
     * @param separator The separator between each element, with the exception of the first element, which uses firstSeparator instead
     * @param firstSeparator The separator placed before the first element
     * @return A readable String version of the given Bundle
     */
    public static String toString(Bundle bundle, String separator, String firstSeparator) {
        // A null Bundle yields the text "null"; an empty one yields "[]".
        if (bundle == null) return "null";
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        int count = 0;
        for (String key : bundle.keySet()) {
            sb.append(count == 0 ? firstSeparator : separator);
            sb.append(count).append(": ");
            sb.append(key).append(" : ").append(bundle.get(key));
            count++;
        }
        sb.append("]");
        return sb.toString();
    }

    public interface keys {
        String CONVERSATION_URI = "conversation.uri";
    }

    // Passes objects to other components through an id stored in the intent extras
    private static int nextParamId = 0;
    private final HashMap<Integer, Object> paramMap = new HashMap<Integer, Object>();

    private static final String EXTRA_PARAM_ID = "ChargeJuiceApp.param.id";


    public void setParam(Intent to, Object what) {
        // Locking the map keeps concurrent callers from getting the same ID or interleaving their
        // puts.
        synchronized (paramMap) {
            int paramId = nextParamId++;
            paramMap.put(paramId, what);
            to.putExtra(EXTRA_PARAM_ID, paramId);
        }
    }

    public Object getParam(Intent from) {
        synchronized (paramMap) {
            int paramId = from.getIntExtra(EXTRA_PARAM_ID, -1);
            // Returns null when the intent carries no ID (the default -1) or the ID is unknown;
            // this class has no removal, so reading the same intent again returns the same object.
            return (paramId != -1) ? paramMap.get(paramId) : null;
        }
    }
}
