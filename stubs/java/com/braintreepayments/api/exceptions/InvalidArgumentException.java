/*
 * Stand-in for Braintree's InvalidArgumentException, written from the app's callers: thrown by
 * BraintreeFragment.newInstance when it is given no client token.
 */
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
