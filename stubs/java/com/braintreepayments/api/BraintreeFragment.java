/*
 * Stand-in for Braintree's BraintreeFragment, written from the app's callers: a plain object
 * made for an activity and a non-empty client token, holding the listeners that Card.tokenize reports to
 * on the main looper.
 */
package com.braintreepayments.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.ArrayList;
import java.util.List;

public class BraintreeFragment {
    private final List<BraintreeListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static BraintreeFragment newInstance(Activity activity, String clientToken) throws InvalidArgumentException {
        if (activity == null) {
            throw new InvalidArgumentException("Activity is null");
        }
        if (clientToken == null || clientToken.trim().length() == 0) {
            throw new InvalidArgumentException("Client token is empty");
        }
        return new BraintreeFragment();
    }

    public void addListener(BraintreeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(BraintreeListener listener) {
        listeners.remove(listener);
    }

    /** Hands the nonce to the nonce listeners, on the main looper. */
    void postNonce(final PaymentMethodNonce nonce) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener listener : new ArrayList<>(listeners)) {
                    if (listener instanceof PaymentMethodNonceCreatedListener) {
                        ((PaymentMethodNonceCreatedListener) listener).onPaymentMethodNonceCreated(nonce);
                    }
                }
            }
        });
    }

    /** Hands the error to the error listeners, on the main looper. */
    void postError(final Exception error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener listener : new ArrayList<>(listeners)) {
                    if (listener instanceof BraintreeErrorListener) {
                        ((BraintreeErrorListener) listener).onError(error);
                    }
                }
            }
        });
    }
}
