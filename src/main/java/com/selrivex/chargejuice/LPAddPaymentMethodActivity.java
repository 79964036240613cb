/*
 * Runs a screen where the user types a card number, expiration date and security code, and then
 * registers that card as a payment method. Two text watchers reformat the fields while the user
 * types. Releasing the submit button fetches a payments token through LPSharedManager, builds a
 * BraintreeFragment from it and tokenizes the card. The resulting nonce is passed to
 * addPaymentMethod. Each outcome closes the spinner and shows a short dialog. The listeners are
 * kept in fields so that onDestroy can detach them from the fragment.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFPaymentMethod;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import java.util.regex.Pattern;

public class LPAddPaymentMethodActivity extends Activity {
    /**
     * Text that matches this pattern is left alone by the card watcher: 0–4 digits, groups of four
     * digits each followed by a hyphen, or four digits, a hyphen and up to four more digits. For
     * example, "1234" matches, while "12345" does not and is reformatted.
     */
    static final Pattern CODE_PATTERN_CARD = Pattern.compile("([0-9]{0,4})|([0-9]{4}-)+|([0-9]{4}-[0-9]{0,4})+");
    /**
     * This is the same idea as the card pattern, using groups of two digits. For example, "12"
     * matches and is left alone, while "123" does not and is reformatted.
     */
    static final Pattern CODE_PATTERN_EXPIRATION_DATE = Pattern.compile("([0-9]{0,2})|([0-9]{2}-)+|([0-9]{2}-[0-9]{0,2})+");
    /**
     * Holds the activity so that the anonymous listeners below can reach it, since inside them
     * `this` is the listener.
     */
    private LPAddPaymentMethodActivity     self;
    /**
     * Stays null until the first payments token arrives. Each submission replaces it with a new
     * fragment.
     */
    private BraintreeFragment              mBraintreeFragment;
    /**
     * These are fields so that onDestroy can detach them from mBraintreeFragment. Each stays null
     * until a payments token has been received.
     */
    private PaymentMethodNonceCreatedListener paymentMethodNonceCreatedListener;
    private BraintreeCancelListener           braintreeCancelListener;
    private BraintreeErrorListener            braintreeErrorListener;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is set before any listener is attached, so every callback below sees a non-null
        // activity.
        self = this;
        setContentView(R.layout.lpadd_payment_method_activity);
        initActionBar();
        //credit card number
        final EditText editTextCardNumber = (EditText) findViewById(R.id.editTextCardNumber);
        editTextCardNumber.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // The card image is chosen from the digits alone, so spaces inserted by the
                // formatter don't change the prefix. For example, "5512 3" gives "55123", which
                // shows the Mastercard image. "51" matches no prefix and shows the generic
                // highlighted card.
                ImageView imageViewCard = (ImageView)findViewById(R.id.imageViewCard);
                if (s.length()>0) {
                    String numbersOnly = keepNumbersOnly(s.toString());
                    if (numbersOnly.startsWith("4")) {
                        imageViewCard.setImageResource(R.mipmap.bt_visa);
                    } else
                    if (numbersOnly.startsWith("55")) {
                        imageViewCard.setImageResource(R.mipmap.bt_mastercard);
                    } else
                    if (numbersOnly.startsWith("6304")) {
                        imageViewCard.setImageResource(R.mipmap.bt_maestro);
                    } else
                    if (numbersOnly.startsWith("6011")) {
                        imageViewCard.setImageResource(R.mipmap.bt_discover);
                    } else
                    if (numbersOnly.startsWith("37")) {
                        imageViewCard.setImageResource(R.mipmap.bt_amex);
                    } else
                    if (numbersOnly.startsWith("35")) {
                        imageViewCard.setImageResource(R.mipmap.bt_jcb);
                    } else {
                        imageViewCard.setImageResource(R.mipmap.bt_card_highlighted);
                    }
                } else {
                    imageViewCard.setImageResource(R.mipmap.bt_card_highlighted);
                }

                // The length check counts the inserted spaces. "1234 5678 9012 3" is already 16
                // characters, so later keystrokes are not reformatted. For example, typing "12345"
                // fails the pattern and becomes "1234 5".
                if (s.length() > 0 && s.length() <= 16 && !CODE_PATTERN_CARD.matcher(s).matches()) {
                    String input = s.toString();
                    String numbersOnly = keepNumbersOnly(input);
                    String code = formatNumbersAsCode(numbersOnly);
                    // The watcher detaches itself so that setText does not call afterTextChanged
                    // again. It reattaches after moving the cursor to the end of the new text.
                    editTextCardNumber.removeTextChangedListener(this);
                    editTextCardNumber.setText(code);
                    editTextCardNumber.setSelection(code.length());
                    editTextCardNumber.addTextChangedListener(this);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            private String keepNumbersOnly(CharSequence s) {
                return s.toString().replaceAll("[^0-9]", "");
            }

            // Appends a space after every fourth digit, including after the last full group. For
            // example, "12345678" becomes "1234 5678 " and "12345" becomes "1234 5".
            private String formatNumbersAsCode(CharSequence s) {
                int groupDigits = 0;
                String tmp = "";
                for (int i = 0; i < s.length(); ++i) {
                    tmp += s.charAt(i);
                    ++groupDigits;
                    if (groupDigits == 4) {
                        tmp += " ";
                        groupDigits = 0;
                    }
                }
                return tmp;
            }
        });
        //expiration date
        final EditText editTextExpirationDate = (EditText) findViewById(R.id.editTextExpirationDate);
        editTextExpirationDate.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                Log.w("","s.length()" + s.length());
                // The check allows 1 to 4 characters, counting the slash. Typing "12" matches and
                // stays as is. Adding "3" gives "123", which fails the pattern and becomes "12/3".
                // A fifth character makes the text too long to be reformatted.
                if (s.length() > 0 && s.length() <= 4 && !CODE_PATTERN_EXPIRATION_DATE.matcher(s).matches()) {
                    String input = s.toString();
                    String numbersOnly = keepNumbersOnly(input);
                    String code = formatNumbersAsCode(numbersOnly);
                    editTextExpirationDate.removeTextChangedListener(this);
                    editTextExpirationDate.setText(code);
                    editTextExpirationDate.setSelection(code.length());
                    editTextExpirationDate.addTextChangedListener(this);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            private String keepNumbersOnly(CharSequence s) {
                return s.toString().replaceAll("[^0-9]", "");
            }

            // Appends "/" after every second digit. For example, "123" becomes "12/3" and "1234"
            // becomes "12/34/".
            private String formatNumbersAsCode(CharSequence s) {
                int groupDigits = 0;
                String tmp = "";
                for (int i = 0; i < s.length(); ++i) {
                    tmp += s.charAt(i);
                    ++groupDigits;
                    if (groupDigits == 2) {
                        tmp += "/";
                        groupDigits = 0;
                    }
                }
                return tmp;
            }
        });
        // These are the button's resting and pressed background colors. Each outcome path below
        // resets the button to the resting color.
        final int finalDefaultColor   = Color.argb(255,74,175,205);
        final int finalHighlightColor = Color.argb(255,39,93,109);
        final Button buttonSubmit     = (Button) findViewById(R.id.buttonSubmit);
        buttonSubmit.setBackgroundColor(finalDefaultColor);
        // ACTION_DOWN only darkens the button. The submission starts on any ACTION_UP, including
        // when the finger lifts outside the button. Other actions, such as a cancel, are ignored
        // and leave the pressed color.
        buttonSubmit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonSubmit.setBackgroundColor(finalHighlightColor);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The spinner cannot be cancelled by the user. It closes only from the
                        // callbacks below, either directly or when an error dialog is dismissed.
                        final ProgressDialog progressDialog = new ProgressDialog(self);
                        progressDialog.setIndeterminate(false);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(self.getResources().getString(R.string.LocationDetailsLoadingProgressTitle));
                        progressDialog.show();
                        // While the button is disabled, Android stops delivering touches to this
                        // listener. This blocks a second submission until an outcome path
                        // re-enables the button.
                        buttonSubmit.setEnabled(false);
                        // Without a stored credential, a null access token is passed on to the
                        // call below.
                        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                        String accessToken = null;
                        if (credential != null) {
                            accessToken = credential.accessToken;
                        }
                        // A token failure goes to the failure method at the end, which closes the
                        // spinner and leaves the screen. A token success builds the card and the
                        // fragment.
                        LPSharedManager.sharedManager().chargeFunctions.getPaymentsToken("braintree", accessToken, new LanlaVio_2.CFPaymentsTokenListener() {
                            @Override
                            public void successful(String token) {
                                try {
                                    // newInstance throws InvalidArgumentException when it rejects
                                    // the token. The catch below closes the spinner and restores the button.
                                    mBraintreeFragment = BraintreeFragment.newInstance(self, token);
                                    // The fields are read as displayed, so the card number and
                                    // date still include the spaces and slashes inserted by the
                                    // watchers.
                                    EditText editTextCardNumber     = (EditText)findViewById(R.id.editTextCardNumber);
                                    EditText editTextExpirationDate = (EditText)findViewById(R.id.editTextExpirationDate);
                                    EditText editTextCSCCode        = (EditText)findViewById(R.id.editTextCSCCode);
                                    CardBuilder cardBuilder         = new CardBuilder()
                                            .cardNumber(editTextCardNumber.getText().toString())
                                            .expirationDate(editTextExpirationDate.getText().toString())
                                            .cvv(editTextCSCCode.getText().toString());
                                    // The result arrives through the listeners registered on
                                    // mBraintreeFragment below: a nonce, a cancel or an error.
                                    Card.tokenize(mBraintreeFragment, cardBuilder);

                                    paymentMethodNonceCreatedListener = new PaymentMethodNonceCreatedListener() {
                                        @Override
                                        public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
                                            // The stored credential is looked up again here rather
                                            // than reusing the earlier one. A null credential
                                            // again gives a null access token.
                                            String nonce = paymentMethodNonce.getNonce();
                                            LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                                            String accessToken = null;
                                            if (credential != null) {
                                                accessToken = credential.accessToken;
                                            }
                                            LPSharedManager.sharedManager().chargeFunctions.addPaymentMethod("braintree", nonce, accessToken, new LanlaVio_2.CFPaymentMethodListener() {
                                                @Override
                                                public void successful(CFPaymentMethod paymentMethod) {
                                                    // After success, a green dialog closes itself after
                                                    // 1500 ms, and its dismiss listener finishes the
                                                    // activity. Closing the dialog by any other route
                                                    // also leaves the screen.
                                                    progressDialog.dismiss();
                                                    final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(self);
                                                    dialogBuilder
                                                            .withTitle(getResources().getString(R.string.AddPaymentMethodSuccessTitle))
                                                            .withTitleColor("#FFFFFF")
                                                            .withDividerColor("#55000000")
                                                            .withMessage(getResources().getString(R.string.AddPaymentMethodSuccessDescription))
                                                            .withMessageColor("#FFFFFFFF")
                                                            .withDialogColor(Color.argb(255,162,185,58))
                                                            .withEffect(Effectstype.Fadein)
                                                            .isCancelableOnTouchOutside(false)
                                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                @Override
                                                                public void onDismiss(DialogInterface dialog) {
                                                                    finish();
                                                                }
                                                            });
                                                    dialogBuilder.show();
                                                    // `new Handler()` binds to the looper of the thread
                                                    // running this callback, and the delayed dismiss is
                                                    // posted there.
                                                    Handler handler = new Handler();
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dialogBuilder.dismiss();
                                                        }
                                                    }, 1500);

                                                    // The button is reset even though the activity
                                                    // finishes once the dialog closes.
                                                    buttonSubmit.setBackgroundColor(finalDefaultColor);
                                                    buttonSubmit.setEnabled(true);
                                                }

                                                @Override
                                                public void failure(Throwable error) {
                                                    // On failure, the activity stays open. A red dialog
                                                    // closes after 1500 ms and the button is re-enabled,
                                                    // so the user can correct the fields and submit
                                                    // again. The dismiss listener's second call to
                                                    // progressDialog.dismiss() comes after the spinner
                                                    // has already been closed on the line above.
                                                    progressDialog.dismiss();
                                                    final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(self);
                                                    dialogBuilder
                                                            .withTitle(getResources().getString(R.string.AddPaymentMethodFailureTitle))
                                                            .withTitleColor("#FFFFFF")
                                                            .withDividerColor("#55000000")
                                                            .withMessage(getResources().getString(R.string.AddPaymentMethodFailureDescription))
                                                            .withMessageColor("#FFFFFFFF")
                                                            .withDialogColor(Color.argb(255,230,80,80))
                                                            .withEffect(Effectstype.Fadein)
                                                            .isCancelableOnTouchOutside(false)
                                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                                @Override
                                                                public void onDismiss(DialogInterface dialog) {
                                                                    progressDialog.dismiss();
                                                                }
                                                            });
                                                    dialogBuilder.show();
                                                    Handler handler = new Handler();
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dialogBuilder.dismiss();
                                                        }
                                                    }, 1500);

                                                    buttonSubmit.setBackgroundColor(finalDefaultColor);
                                                    buttonSubmit.setEnabled(true);
                                                }
                                            });
                                        }
                                    };
                                    // Every submission creates a new fragment and new listeners.
                                    // These fields are overwritten, so onDestroy only removes the
                                    // most recent ones.
                                    mBraintreeFragment.addListener(paymentMethodNonceCreatedListener);

                                    // A cancel closes the spinner and restores the button.
                                    braintreeCancelListener = new BraintreeCancelListener() {
                                        @Override
                                        public void onCancel(int requestCode) {
                                            progressDialog.dismiss();
                                            buttonSubmit.setBackgroundColor(finalDefaultColor);
                                            buttonSubmit.setEnabled(true);
                                        }
                                    };
                                    mBraintreeFragment.addListener(braintreeCancelListener);

                                    // This path shows the exception's own message in the red
                                    // dialog. Unlike the other paths, the spinner is not closed
                                    // here directly. It closes only when the dialog is dismissed,
                                    // which is after 1500 ms at the latest, while the button is
                                    // re-enabled at once.
                                    braintreeErrorListener = new BraintreeErrorListener() {
                                        @Override
                                        public void onError(Exception error) {
                                            final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(self);
                                            dialogBuilder
                                                    .withTitle(getResources().getString(R.string.AddPaymentMethodFailureTitle))
                                                    .withTitleColor("#FFFFFF")
                                                    .withDividerColor("#55000000")
                                                    .withMessage(error.getMessage())
                                                    .withMessageColor("#FFFFFFFF")
                                                    .withDialogColor(Color.argb(255,230,80,80))
                                                    .withEffect(Effectstype.Fadein)
                                                    .isCancelableOnTouchOutside(false)
                                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            progressDialog.dismiss();
                                                        }
                                                    });
                                            dialogBuilder.show();
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialogBuilder.dismiss();
                                                }
                                            }, 1500);

                                            buttonSubmit.setBackgroundColor(finalDefaultColor);
                                            buttonSubmit.setEnabled(true);
                                        }
                                    };
                                    mBraintreeFragment.addListener(braintreeErrorListener);
                                } catch (InvalidArgumentException e) {
                                    e.printStackTrace();
                                    progressDialog.dismiss();
                                    buttonSubmit.setBackgroundColor(finalDefaultColor);
                                    buttonSubmit.setEnabled(true);
                                }
                            }

                            @Override
                            public void failure(Throwable error) {
                                // When no token can be fetched, the screen is closed without any
                                // message.
                                progressDialog.dismiss();
                                finish();
                            }
                        });
                        break;
                }
                // Every touch event is consumed, so no click listener set on this button would
                // run.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each listener field is assigned only after mBraintreeFragment has been set. A non-null
        // listener therefore means there is a fragment to remove it from.
        if (paymentMethodNonceCreatedListener != null) {
            mBraintreeFragment.removeListener(paymentMethodNonceCreatedListener);
        }
        if (braintreeCancelListener != null) {
            mBraintreeFragment.removeListener(braintreeCancelListener);
        }
        if (braintreeErrorListener != null) {
            mBraintreeFragment.removeListener(braintreeErrorListener);
        }
    }

    /**
     * Replaces the action bar with a custom title view and hides its left button. The right button
     * becomes a close button, which finishes the activity. Calling overridePendingTransition right
     * after finish makes the screen slide down as it leaves.
     */
    private void initActionBar()
    {
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setCustomView(R.layout.action_bar_text);
        ((TextView) getActionBar().getCustomView().findViewById(R.id.textView)).setText(R.string.PaymentMethodAddButton);

        ((ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonLeft)).setVisibility(View.INVISIBLE);
        ImageButton rightButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonRight);
        rightButton.setImageResource(R.drawable.close_button);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.none, R.anim.slide_outanddown);
            }
        });
    }
}
