/*
 * Stand-in for Braintree's BraintreeErrorListener, written from the app's callers: told why a
 * card was not tokenized.
 */
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener extends BraintreeListener {
    void onError(Exception error);
}
