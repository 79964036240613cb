/*
 * Stand-in for Braintree's PaymentMethodNonceCreatedListener, written from the app's callers:
 * told the nonce of a tokenized card.
 */
package com.braintreepayments.api.interfaces;

import com.braintreepayments.api.models.PaymentMethodNonce;

public interface PaymentMethodNonceCreatedListener extends BraintreeListener {
    void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce);
}
