/*
 * Stand-in for Braintree's PaymentMethodNonce, written from the app's callers: the one-time
 * nonce that stands for a tokenized card.
 */
package com.braintreepayments.api.models;

public class PaymentMethodNonce {
    private final String nonce;

    public PaymentMethodNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getNonce() {
        return nonce;
    }
}
