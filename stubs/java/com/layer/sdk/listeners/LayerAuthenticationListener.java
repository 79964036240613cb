// Stand-in for the Layer messaging SDK, written from the app's callers: the sign-in listener
// ChargeJuiceApp registers. LayerClient calls it on the main looper.
package com.layer.sdk.listeners;

import com.layer.sdk.LayerClient;
import com.layer.sdk.exceptions.LayerException;

public interface LayerAuthenticationListener {

    void onAuthenticationChallenge(LayerClient layerClient, String nonce);

    void onAuthenticated(LayerClient layerClient, String userId);

    void onDeauthenticated(LayerClient layerClient);

    void onAuthenticationError(LayerClient layerClient, LayerException e);
}
