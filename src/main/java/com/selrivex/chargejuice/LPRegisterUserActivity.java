/*
 * Runs the sign-up screen: it collects name, surname, email, password, an optional mobile number
 * with a country and a public-profile choice, then sends them to the shared charge functions to
 * register a user. A single touch handler on the submit button does the work: it checks that the
 * terms box is ticked, validates the fields, marks any bad ones, and otherwise builds a CFUser.
 * With a mobile number, a verification code is requested first and typed into a dialog before
 * registerNewUser runs; without one, registerNewUser runs at once. On success, the static listener
 * receives the created user and the activity closes; failures show a timed error dialog and keep
 * the form open.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import java.util.ArrayList;

public class LPRegisterUserActivity extends Activity {

    /**
     * Set to this activity in onCreate; the terms checkbox handler uses it as the Context for the
     * intent that opens the terms screen.
     */
    private LPRegisterUserActivity self;
    /**
     * Static, so whoever opens this screen sets it beforehand. Only its successful callback is
     * reached here, after the success dialog closes; a null value just skips the notification.
     */
    public static LPRegisterUserListener listener = null;

    /**
     * Form inputs read on submit. Each has a TextWatcher that clears its field's error look as
     * soon as the text changes.
     */
    public EditText editTextName;
    public EditText editTextSurName;
    public EditText editTextEmail;
    public EditText editTextPassword;
    public EditText editTextPhone;

    /**
     * Read on submit: the public-profile flag goes into the new user, and an unticked terms box
     * blocks submission.
     */
    public CheckBox checkBoxPublicProfile;
    public CheckBox checkBoxAcceptTerms;

    /**
     * The close button ends the activity; the submit button drives all validation and the network
     * requests.
     */
    public ImageButton imageButtonClose;
    public Button buttonRegisterSubmit;

    /**
     * Error icons, hidden in onCreate and shown by the submit handler only for fields that fail
     * validation.
     */
    public ImageView imageViewErrorName;
    public ImageView imageViewErrorSurName;
    public ImageView imageViewErrorEmail;
    public ImageView imageViewErrorPassword;
    public ImageView imageViewErrorPhone;

    /**
     * Containers that are tinted and shaken when their field is invalid and turned white again by
     * the TextWatchers. They are looked up at the very end of onCreate, so the watchers and the
     * touch handler rely on onCreate having finished before they run.
     */
    public RelativeLayout relativeLayoutNameBox;
    public RelativeLayout relativeLayoutSurNameBox;
    public RelativeLayout relativeLayoutEmailBox;
    public RelativeLayout relativeLayoutPasswordBox;
    public RelativeLayout relativeLayoutPhoneBox;

    /**
     * Called when the activity is first created.
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before any listener fires, because the terms checkbox handler reads this
        // field.
        self = this;

        setContentView(R.layout.lpregister_user_activity);

        imageViewErrorName = (ImageView)findViewById(R.id.imageViewErrorName);
        imageViewErrorSurName = (ImageView)findViewById(R.id.imageViewErrorSurName);
        imageViewErrorEmail = (ImageView)findViewById(R.id.imageViewErrorEmail);
        imageViewErrorPassword = (ImageView)findViewById(R.id.imageViewErrorPassword);
        imageViewErrorPhone = (ImageView) findViewById(R.id.imageViewErrorPhone);

        // Starting with every error icon hidden means an icon becomes visible only after a submit
        // that fails on that field.
        imageViewErrorName.setVisibility(View.INVISIBLE);
        imageViewErrorSurName.setVisibility(View.INVISIBLE);
        imageViewErrorEmail.setVisibility(View.INVISIBLE);
        imageViewErrorPassword.setVisibility(View.INVISIBLE);
        imageViewErrorPhone.setVisibility(View.INVISIBLE);

        imageButtonClose = (ImageButton)findViewById(R.id.imageButtonClose);
        // Closes without registering and without calling the listener, using a slide-down exit
        // animation in place of the default transition.
        imageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LPRegisterUserActivity.this.finish();
                LPRegisterUserActivity.this.overridePendingTransition(R.anim.none, R.anim.slide_outanddown);
            }
        });

        editTextName = (EditText)findViewById(R.id.editTextName);
        // Any edit clears the name error icon and turns the box white again. The other four fields
        // use the same pattern, so a user fixing a field sees its error vanish on the first
        // keystroke.
        editTextName.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                imageViewErrorName.setVisibility(View.INVISIBLE);
                relativeLayoutNameBox.setBackgroundColor(Color.WHITE);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Focuses the name field and asks for the soft keyboard right away, so typing can start as
        // soon as the screen opens.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        editTextName.requestFocus();
        imm.showSoftInput(editTextName, InputMethodManager.SHOW_IMPLICIT);

        editTextSurName = (EditText)findViewById(R.id.editTextSurName);
        editTextSurName.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                imageViewErrorSurName.setVisibility(View.INVISIBLE);
                relativeLayoutSurNameBox.setBackgroundColor(Color.WHITE);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        editTextEmail = (EditText)findViewById(R.id.editTextEmail);
        editTextEmail.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                imageViewErrorEmail.setVisibility(View.INVISIBLE);
                relativeLayoutEmailBox.setBackgroundColor(Color.WHITE);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        editTextPassword = (EditText)findViewById(R.id.editTextPassword);
        editTextPassword.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                imageViewErrorPassword.setVisibility(View.INVISIBLE);
                relativeLayoutPasswordBox.setBackgroundColor(Color.WHITE);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });
        
        editTextPhone = (EditText)findViewById(R.id.editTextPhone);
        editTextPhone.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                imageViewErrorPhone.setVisibility(View.INVISIBLE);
                relativeLayoutPhoneBox.setBackgroundColor(Color.WHITE);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Chooses the spinner's starting country. It uses CountryMaster's default ISO unless the
        // telephony network reports a non-empty country code, which is upper-cased to match the
        // table. For example, a network ISO of "es" becomes "ES" and replaces the default.
        CountryMaster cm = CountryMaster.getInstance(LPRegisterUserActivity.this);
        ArrayList<Country> countries = cm.getCountries();
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        String countryIsoCode = cm.getDefaultCountryIso();
        if (telephonyManager.getNetworkCountryIso() != null && telephonyManager.getNetworkCountryIso().length() > 0) {
            countryIsoCode = telephonyManager.getNetworkCountryIso().toUpperCase();
        }
        Country country = cm.getCountryByIso(countryIsoCode);
        Spinner spinner = (Spinner)findViewById(R.id.spinnerCountry);
        CountrySpinnerAdapter adapter = new CountrySpinnerAdapter(LPRegisterUserActivity.this, countries);
        spinner.setAdapter(adapter);
        // The spinner shows the same list that was given to the adapter, so the list index of the
        // chosen Country is its row. The submit path later maps that row back with
        // getCountryByPosition.
        spinner.setSelection(countries.indexOf(country));

        // Public profile
        checkBoxPublicProfile = (CheckBox)findViewById(R.id.checkBoxPublicProfile);
        
        // Accept terms
        checkBoxAcceptTerms = (CheckBox)findViewById(R.id.checkBoxAcceptTerms);
        // Only ticking the box opens the terms screen; unticking does nothing. The box state is
        // read again on submit.
        checkBoxAcceptTerms.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Show Terms
                if (isChecked) {
                    Intent intent = new Intent(self, LPTermsActivity.class);
                    self.startActivity(intent);
                }
            }
        });

        // The normal and the darker pressed background of the submit button. The touch handler
        // switches between them by hand because it consumes the touch events itself.
        final int finalDefaultColor = Color.argb(255, 74, 175, 205);
        final int finalHighlightColor = Color.argb(255, 39, 93, 109);

        final LPRegisterUserActivity activity = this;

        buttonRegisterSubmit = (Button)findViewById(R.id.buttonRegisterSubmit);
        buttonRegisterSubmit.setBackgroundColor(finalDefaultColor);
        // Returning true consumes every touch event, so the button acts only through this handler.
        // ACTION_DOWN darkens it, CANCEL restores it, and UP restores it and then submits.
        buttonRegisterSubmit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int eventAction = event.getAction();
                // Events other than DOWN, CANCEL and UP, such as moves, fall through without any
                // action but are still consumed.
                switch (eventAction) {
                    case MotionEvent.ACTION_DOWN:
                        // Change color
                        buttonRegisterSubmit.setBackgroundColor(finalHighlightColor);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // Back to default color
                        buttonRegisterSubmit.setBackgroundColor(finalDefaultColor);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Back to defalt color
                        buttonRegisterSubmit.setBackgroundColor(finalDefaultColor);

                        // Without accepted terms, a red error dialog is shown and closes itself
                        // after 1500 ms. The break leaves the switch before any field is read, so
                        // the form errors are not shown.
                        if (checkBoxAcceptTerms.isChecked() == false) {
                            final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                            dialogBuilder
                                    .withTitle(getResources().getString(R.string.RegistrationErrorTitle))
                                    .withTitleColor("#FFFFFF")
                                    .withDividerColor("#55000000")
                                    .withMessage(getResources().getString(R.string.CheckBoxAcceptTermsError))
                                    .withMessageColor("#FFFFFFFF")
                                    .withDialogColor(Color.argb(255, 230, 80, 80))
                                    .withEffect(Effectstype.Fadein)
                                    .isCancelableOnTouchOutside(false);
                            dialogBuilder.show();
                            // The dialog cannot be dismissed by an outside tap, so this delayed
                            // dismiss is what closes it.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    dialogBuilder.dismiss();
                                }
                            }, 1500);

                            break;
                        }

                        // Hide keyboard
                        hideKeyboard();

                        // Get parameters
                        String nameString = editTextName.getText().toString();
                        // The raw text is read as it stands, with no trimming, so a field holding
                        // only spaces counts as filled.
                        String surNameString = editTextSurName.getText().toString();
                        String emailString = editTextEmail.getText().toString();
                        String passwordString = editTextPassword.getText().toString();
                        String phoneString = editTextPhone.getText().toString();

                        // Read here so the value at the moment of the tap goes into the new user.
                        boolean publicProfile = checkBoxPublicProfile.isChecked();

                        // Check errors
                        boolean emailValid = LPSharedManager.sharedManager().isEmailValid(emailString);

                        // Stays null when no phone is given. In that case the country is neither
                        // sent nor needed, and mobile verification is skipped.
                        String countryIso = null;
                        // Check mobile
                        if (phoneString.length() > 0) {
                            // Rebuilds the full number from the country currently selected in the
                            // spinner. For example, a dial prefix of 34 and typed digits 600111222
                            // give "+34600111222". That changes phoneString's length, but it stays
                            // non-empty, so the later verify check still matches.
                            CountryMaster cm = CountryMaster.getInstance(LPRegisterUserActivity.this);
                            Spinner spinner = (Spinner)findViewById(R.id.spinnerCountry);
                            // Get country
                            Country country = cm.getCountryByPosition(spinner.getSelectedItemPosition());
                            // Get final phone number
                            phoneString = "+" + country.mDialPrefix + phoneString;
                            // Country iso is only sent when we need to verify mobile
                            countryIso = country.mCountryIso;
                        }

                        // All required fields valid
                        if ((emailValid == true) && (nameString.length() > 0) && (surNameString.length() > 0) &&
                            (passwordString.length() > 0)) {

                            // Shown before either request is sent. The callbacks and the code
                            // dialog path dismiss it.
                            final ProgressDialog progressDialog = new ProgressDialog(activity);
                            // Shown before either request and shared by both paths. The callbacks
                            // dismiss it, and the code dialog shows it again before registering.
                            progressDialog.setIndeterminate(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setMessage(getResources().getString(R.string.RegistrationLoadingProgressTitle));
                            progressDialog.show();

                            // Collects the form values into the object sent to the server. Its
                            // code field is filled later, only on the mobile path, once the user
                            // enters the verification code.
                            final CFUser newUser = new CFUser();
                            newUser.firstName = nameString;
                            newUser.lastName = surNameString;
                            newUser.email = emailString;
                            newUser.password = passwordString;
                            newUser.mobile = phoneString;
                            newUser.publicProfile = publicProfile;
                            // The country is set only when a phone number was given, so a user
                            // without a mobile keeps whatever country CFUser has by default.
                            if (countryIso != null) {
                                newUser.country = countryIso;
                            }

                            // Should verify mobile ?
                            if (phoneString.length() > 0) {
                                // Send request to verify mobile
                                LPSharedManager.sharedManager().chargeFunctions.verifyMobileSendCode(newUser, null, new LanlaVio_2.CFVerifyListener() {
                                    @Override
                                    public void successful() {
                                        progressDialog.dismiss();

                                        // Builds a dialog with a numeric-only input where the user
                                        // types the code they received.
                                        AlertDialog.Builder alert = new AlertDialog.Builder(LPRegisterUserActivity.this);
                                        final EditText edittext = new EditText(LPRegisterUserActivity.this);
                                        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);

                                        alert.setTitle(getResources().getString(R.string.VerifyCodeTitle));
                                        alert.setMessage(getResources().getString(R.string.VerifyCodeMessage));
                                        alert.setView(edittext);


                                        // The positive button gets a null listener here and its
                                        // real listener after show() further down. Listeners set
                                        // through the builder close the dialog on click, and
                                        // replacing the button's listener keeps it open, so a
                                        // wrong code can be corrected without asking for a new
                                        // one.
                                        alert.setPositiveButton(getResources().getString(R.string.VerifyCodeConfirmButton), null);
                                        // The empty handler still closes the dialog by default,
                                        // which drops this attempt. The user stays on the form and
                                        // can submit again.
                                        alert.setNegativeButton(getResources().getString(R.string.VerifyCodeCloseButton), new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        });

                                        // getButton returns the positive button only after show(),
                                        // so creating and showing the dialog must happen before
                                        // the listener is replaced.
                                        final AlertDialog alertDialog = alert.create();
                                        alertDialog.show();

                                        // Each tap reads the current code into newUser and
                                        // registers. The code dialog is passed along, so it closes
                                        // only on success; on failure it stays open for another
                                        // try.
                                        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        positiveButton.setOnClickListener(new View.OnClickListener() {

                                            @Override
                                            public void onClick(View view) {
                                                // Set code
                                                newUser.code = edittext.getText().toString();
                                                // The same progress dialog, dismissed by the verify
                                                // callback, is reused to cover the registration
                                                // request.
                                                progressDialog.show();
                                                // Register user
                                                registerNewUser(progressDialog, newUser, activity, alertDialog);
                                            }
                                        });
                                    }

                                    @Override
                                    public void failure(String error) {
                                        // On a failed code request no dialog for entering a code
                                        // is shown, and the form stays open for a new submit.
                                        progressDialog.dismiss();

                                        // Show message
                                        String message;
                                        // A null or empty server error falls back to the generic
                                        // localized message.
                                        if ((error != null) && (error.length() > 0)) {
                                            message = error;
                                        }
                                        else {
                                            message = getResources().getString(R.string.RegistrationUnknownErrorDescription);
                                        }

                                        // Red error dialog that stays up for 3500 ms. Its dismiss
                                        // listener does nothing, so the user just lands back on
                                        // the form.
                                        final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                                        dialogBuilder
                                                .withTitle(getResources().getString(R.string.RegistrationErrorTitle))
                                                .withTitleColor("#FFFFFF")
                                                .withDividerColor("#55000000")
                                                .withMessage(message)
                                                .withMessageColor("#FFFFFFFF")
                                                .withDialogColor(Color.argb(255, 230, 80, 80))
                                                .withEffect(Effectstype.Fadein)
                                                .isCancelableOnTouchOutside(false)
                                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {}
                                                });
                                        dialogBuilder.show();
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            public void run() {
                                                dialogBuilder.dismiss();
                                            }
                                        }, 3500);
                                        return;
                                    }
                                });
                            }
                            // Register user
                            else {
                                // With no phone number, registration runs at once and no code is
                                // attached. There is no code dialog to close, hence null.
                                registerNewUser(progressDialog, newUser, activity, null);
                            }
                        }
                        else {
                            // Email
                            if (emailValid == false) {
                                // Show errors
                                imageViewErrorEmail.setVisibility(View.VISIBLE);
                                // Each failed check is handled independently, so several fields
                                // can be marked at once. A field is marked with its icon, the
                                // orange-red box tint and a shake, and the TextWatcher undoes the
                                // icon and tint on the next edit.
                                relativeLayoutEmailBox.setBackgroundColor(Color.argb(255, 225, 82, 7));

                                // Loaded again for each field so every box gets its own animation
                                // instance.
                                Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                                relativeLayoutEmailBox.startAnimation(shake);
                            }

                            // Password
                            if (passwordString.length() == 0) {
                                // Show errors
                                imageViewErrorPassword.setVisibility(View.VISIBLE);
                                relativeLayoutPasswordBox.setBackgroundColor(Color.argb(255, 225, 82, 7));

                                Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                                relativeLayoutPasswordBox.startAnimation(shake);
                            }

                            // Name
                            if (nameString.length() == 0) {
                                // Show errors
                                imageViewErrorName.setVisibility(View.VISIBLE);
                                relativeLayoutNameBox.setBackgroundColor(Color.argb(255, 225, 82, 7));

                                Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                                relativeLayoutNameBox.startAnimation(shake);
                            }

                            // Surname
                            if (surNameString.length() == 0) {
                                // Show errors
                                imageViewErrorSurName.setVisibility(View.VISIBLE);
                                relativeLayoutSurNameBox.setBackgroundColor(Color.argb(255, 225, 82, 7));

                                Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                                relativeLayoutSurNameBox.startAnimation(shake);
                            }
                        }
                        break;
                }
                return true;
            }
        });

        // These boxes are assigned last, after every listener that uses them is registered. The
        // listeners only run after onCreate returns, so the boxes are set by the time they are
        // needed.
        relativeLayoutNameBox = (RelativeLayout)findViewById(R.id.relativeLayoutNameBox);
        relativeLayoutSurNameBox = (RelativeLayout)findViewById(R.id.relativeLayoutSurNameBox);
        relativeLayoutEmailBox = (RelativeLayout)findViewById(R.id.relativeLayoutEmailBox);
        relativeLayoutPasswordBox = (RelativeLayout)findViewById(R.id.relativeLayoutPasswordBox);
        relativeLayoutPhoneBox = (RelativeLayout)findViewById(R.id.relativeLayoutPhoneBox);
    }

    /**
     * Sends the prepared user to the server and reports the outcome in a timed dialog. The self
     * parameter hides the field of the same name and serves as the dialog's context. alertDialog
     * is the code-entry dialog, or null when none was shown; it is closed only on success.
     */
    private void registerNewUser(final ProgressDialog progressDialog, final CFUser newUser, final LPRegisterUserActivity self, final AlertDialog alertDialog) {
        // Register user
        LPSharedManager.sharedManager().chargeFunctions.registerNewUser(newUser, new LanlaVio_2.CFRegisterUserListener() {
            @Override
            public void successful(final CFUser user) {
                // On success both the spinner and the code dialog close. On failure below, only
                // the spinner closes, so the code dialog stays open for another try.
                progressDialog.dismiss();
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                // Set previous password
                user.password = newUser.password;

                // First we show registration successful message
                final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(self);
                // Green success dialog closed after 2500 ms. The listener is notified and the
                // activity finished only from its dismiss callback, so the user sees the message
                // before the screen closes.
                dialogBuilder
                        .withTitle(getResources().getString(R.string.RegistrationSuccessTitle))
                        .withTitleColor("#FFFFFF")
                        .withDividerColor("#55000000")
                        .withMessage(getResources().getString(R.string.RegistrationSuccessDescription))
                        .withMessageColor("#FFFFFFFF")
                        .withDialogColor(Color.argb(255, 162, 185, 58))
                        .withEffect(Effectstype.Fadein)
                        .isCancelableOnTouchOutside(false)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Notify the listener
                                if (listener != null) {
                                    // Receives the server's user with its password field
                                    // overwritten by the password typed into the form.
                                    listener.successful(user);
                                }
                                // Close activity
                                finish();
                            }
                        });
                dialogBuilder.show();
                // Dismissing after the delay triggers the dismiss listener above, so this delay
                // decides when finish() runs.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        dialogBuilder.dismiss();
                    }
                }, 2500);
            }

            @Override
            public void failure(String error) {
                // The form and any code dialog stay open, so the user can change the input and
                // submit again.
                progressDialog.dismiss();

                String message;
                // A null or empty server error falls back to the generic localized description.
                if ((error != null) && (error.length() > 0)) {
                    message = error;
                }
                else {
                    message = getResources().getString(R.string.RegistrationUnknownErrorDescription);
                }

                // Red error dialog closed after 1500 ms. Its empty dismiss listener means nothing
                // else happens afterwards.
                final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(self);
                dialogBuilder
                        .withTitle(getResources().getString(R.string.RegistrationErrorTitle))
                        .withTitleColor("#FFFFFF")
                        .withDividerColor("#55000000")
                        .withMessage(message)
                        .withMessageColor("#FFFFFFFF")
                        .withDialogColor(Color.argb(255, 230, 80, 80))
                        .withEffect(Effectstype.Fadein)
                        .isCancelableOnTouchOutside(false)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {}
                        });
                dialogBuilder.show();
                // Needed because an outside tap cannot cancel the dialog.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        dialogBuilder.dismiss();
                    }
                }, 1500);
            }
        });
    }

    /**
     * Hide keyboard
     */
    public void hideKeyboard() {
        // The keyboard is hidden through the focused view's window token. Called on submit after
        // the terms check passes, so it is not hidden when the terms error is shown.
        InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = getCurrentFocus();
        // With no focused view there is no window token to use, so the call is skipped and the
        // keyboard is left as it is.
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /*
     * Registration result listener
     */
    public interface LPRegisterUserListener {
        /**
         * Successful registration, return user
         * @param user
         */
        void successful(CFUser user);

        /**
         * On registration error return throwable
         * @param throwable
         */
        void failure(Throwable throwable);
    }
}
