/*
 * Stand-in for Braintree's listener base, written from the app's callers: what
 * BraintreeFragment.addListener and removeListener take.
 */
package com.braintreepayments.api.interfaces;

public interface BraintreeListener {
}
