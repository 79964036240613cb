// Stand-in for the Layer messaging SDK, written from the app's callers: the error handed to
// LayerAuthenticationListener.onAuthenticationError.
package com.layer.sdk.exceptions;

public class LayerException extends Exception {

    public LayerException(String message) {
        super(message);
    }
}
