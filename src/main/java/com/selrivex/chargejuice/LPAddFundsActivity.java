/*
 * Lets the user top up an existing wallet, named by the "walletId" intent extra, from one of the
 * payment methods held in the shared manager. onCreate sets up the action bar and attaches a touch
 * listener to the submit button. onResume rebuilds the payment-method spinner from the shared list
 * each time the screen returns to the foreground. On release, the listener checks the selection
 * and amount, calls addWalletFunds with the chosen method's processor and token, and reports the
 * outcome in a dialog that dismisses itself after 1500 ms. The spinner's positions and the shared
 * payment-method list must stay in the same order, because the selected position is used directly
 * as the list index.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFPaymentMethod;
import LanlaVio.CFWallet;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * User is able to charge a selected and existing wallet with funds from another source (payment method)
 */
public class LPAddFundsActivity extends Activity {
    /**
     * Wallet to credit, read once in onCreate and passed unchanged to addWalletFunds; it is null
     * if the extra is absent.
     */
    private String walletId;

    /**
     * Assigned by refreshPaymentMethodsSpinner; the submit handler looks the same view up again by
     * id instead of reading this field.
     */
    private Spinner spinnerPaymentMethods;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lpadd_funds_activity);

        // Get wallet id
        walletId = getIntent().getStringExtra("walletId");

        initActionBar();

        // Resting and pressed backgrounds for the submit button; the pressed one is darker and is
        // painted by hand in the touch listener.
        final int finalDefaultColor = Color.argb(255, 74, 175, 205);
        final int finalHighlightColor = Color.argb(255, 39, 93, 109);

        Button buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
        buttonSubmit.setBackgroundColor(finalDefaultColor);

        final LPAddFundsActivity activity = this;

        // A touch listener is used rather than a click listener so the pressed color can be set
        // manually. Returning true consumes every event, and actions other than down, up and
        // cancel (such as ACTION_MOVE) match no case.
        buttonSubmit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Button is pressed -- highlight it!
                        buttonSubmit.setBackgroundColor(finalHighlightColor);
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        // OAuth2 Credential is not required; the access token is sent only when one is stored
                        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                        // Stays null when no credential is stored, and is passed to addWalletFunds
                        // as null.
                        String oauth2Token = null;

                        if (credential != null) {
                            oauth2Token = credential.accessToken;
                        }

                        // Get selected view controls contents
                        Spinner spinnerPaymentMethod = (Spinner) findViewById(R.id.spinnerPaymentMethods);
                        EditText editTextAmount = (EditText) findViewById(R.id.editTextAmount);
                        Spinner spinnerCurrency = (Spinner) findViewById(R.id.spinnerCurrency);

                        // Without a chosen payment method or a whole amount nothing is sent
                        if (spinnerPaymentMethod.getSelectedItemPosition() < 0 || !String.valueOf(editTextAmount.getText()).matches("\\d{1,18}")) {
                            // Each check is needed before the amount is parsed. For example, "250"
                            // passes, while "", "2.50" and "-5" fail. The 18-digit cap keeps
                            // parseLong within long's 19-digit range, so it cannot overflow. The
                            // color is reset here because break leaves the switch before the
                            // ACTION_CANCEL case could reset it.
                            buttonSubmit.setBackgroundColor(finalDefaultColor);
                            break;
                        }

                        // Get selected payment method
                        CFPaymentMethod paymentMethod = LPSharedManager.sharedManager().paymentMethods.get(spinnerPaymentMethod.getSelectedItemPosition());

                        // The spinner position indexes paymentMethods directly, which works
                        // because refreshPaymentMethodsSpinner builds the labels in list order.
                        // The currency is the currency spinner's selected item as text.
                        LPSharedManager.sharedManager().chargeFunctions.addWalletFunds(walletId, paymentMethod.processor, paymentMethod.token,
                                Long.parseLong(String.valueOf(editTextAmount.getText())), String.valueOf(spinnerCurrency.getSelectedItem()),
                                oauth2Token, new LanlaVio_2.CFWalletListener() {
                            @Override
                            public void successful(CFWallet wallet) {
                                // The success dialog cannot be closed by touching outside it, and
                                // its dismiss listener calls finish, so a successful top-up closes
                                // this screen.
                                final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                                dialogBuilder
                                        .withTitle(getResources().getString(R.string.AddFundsSuccessTitle))
                                        .withTitleColor("#FFFFFF")
                                        .withDividerColor("#55000000")
                                        .withMessage(getResources().getString(R.string.AddFundsSuccessDescription))
                                        .withMessageColor("#FFFFFFFF")
                                        .withDialogColor(Color.argb(255, 162, 185, 58))
                                        .withEffect(Effectstype.Fadein)
                                        .isCancelableOnTouchOutside(false)
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        })
                                ;

                                dialogBuilder.show();

                                // Dismisses the dialog 1500 ms after it is shown, which through
                                // the dismiss listener above also finishes the activity.
                                Handler handler = new Handler();

                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        dialogBuilder.dismiss();
                                    }
                                }, 1500);
                            }

                            @Override
                            public void failure(Throwable throwable) {
                                // The failure dialog has no dismiss listener, so the screen stays
                                // open with its inputs and the user can submit again.
                                final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                                dialogBuilder
                                        .withTitle(getResources().getString(R.string.AddFundsFailureTitle))
                                        .withTitleColor("#FFFFFF")
                                        .withDividerColor("#55000000")
                                        .withMessage(getResources().getString(R.string.AddFundsFailureDescription))
                                        .withMessageColor("#FFFFFFFF")
                                        .withDialogColor(Color.argb(255, 230, 80, 80))
                                        .withEffect(Effectstype.Fadein)
                                        .isCancelableOnTouchOutside(false);

                                dialogBuilder.show();

                                Handler handler = new Handler();

                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        dialogBuilder.dismiss();
                                    }
                                }, 1500);
                            }
                        });
                    }

                    // ACTION_UP has no break, so after submitting it falls through to this case
                    // and the button returns to its resting color.
                    case MotionEvent.ACTION_CANCEL: {
                        // Button is unpressed -- return to default
                        buttonSubmit.setBackgroundColor(finalDefaultColor);
                        break;
                    }
                }

                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshing here rather than in onCreate lets payment methods that changed while this
        // screen was in the background show up. It also runs on first launch, since onResume
        // follows onCreate.
        refreshPaymentMethodsSpinner();
    }

    /**
     * Replaces the standard title with the action_bar_text layout. That layout supplies the title
     * text and two image buttons.
     */
    private void initActionBar() {
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setCustomView(R.layout.action_bar_text);

        TextView textViewTitle = ((TextView) getActionBar().getCustomView().findViewById(R.id.textView));
        textViewTitle.setText(R.string.AddFundsViewControllerTitle);

        ImageButton imageButtonLeft = ((ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonLeft));
        // INVISIBLE hides the left button but keeps its layout space, unlike GONE.
        imageButtonLeft.setVisibility(View.INVISIBLE);

        ImageButton imageButtonRight = ((ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonRight));
        imageButtonRight.setImageResource(R.drawable.close_button);
        imageButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling overridePendingTransition right after finish replaces the default exit
                // animation with a slide-down.
                finish();
                // Override pending transition
                overridePendingTransition(R.anim.none, R.anim.slide_outanddown);
            }
        });
    }

    /**
     * Rebuilds the adapter from scratch each time, so the labels always mirror the current
     * contents of the shared list.
     */
    private void refreshPaymentMethodsSpinner() {
        spinnerPaymentMethods = (Spinner) findViewById(R.id.spinnerPaymentMethods);

        // Spinner Drop down elements
        List<String> labels = new ArrayList<String>();

        // Loading spinner data from payment methods
        for (CFPaymentMethod paymentMethod : LPSharedManager.sharedManager().paymentMethods) {
            // Each label reads "<cardType> <last4 label>: <last4>, <expiry label>:
            // <month>/<year>". A meta key with no value prints as "null" through string
            // concatenation.
            String label = paymentMethod.cardType + " " + getResources().getString(R.string.PaymentMethodNumberLast4Meta) + ": " + paymentMethod.meta.get("number_last4") + ", ";
            label += getResources().getString(R.string.PaymentMethodExpirationMeta) + ": " + paymentMethod.meta.get("expiration_month") + "/" + paymentMethod.meta.get("expiration_year");

            labels.add(label);
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinnerPaymentMethods.setAdapter(dataAdapter);
    }
}
