/*
 * Stand-in for Braintree's BraintreeCancelListener, written from the app's callers: told when
 * the user cancels a payment flow (card tokenizing has none, so the stand-in never calls it).
 */
package com.braintreepayments.api.interfaces;

public interface BraintreeCancelListener extends BraintreeListener {
    void onCancel(int requestCode);
}
