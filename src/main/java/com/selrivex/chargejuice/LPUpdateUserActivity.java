/*
 * Shows a form for editing the signed-in user's profile (first name, last name, email, phone with
 * country, public-profile flag) and sends the changes to the server. onCreate fills the form from
 * the stored user and wires a touch handler on the submit button. That handler validates the input
 * and builds a CFUser, then either calls updateUser directly or first asks the server to text a
 * code when the phone number differs from the stored one. updateUser saves the returned user,
 * reports it through the static listener and closes the screen. All views are held in fields
 * because the anonymous callbacks read them long after onCreate returns.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;

public class LPUpdateUserActivity extends Activity {
    /**
     * Static, so it is shared by every instance and read only when the success dialog is
     * dismissed; whoever opens this screen sets it beforehand, and if it is null nobody is told
     * about the saved user.
     */
    public static LPUpdateUserListener listener = null;
    /**
     * Each error icon starts hidden in onCreate, is shown by the submit handler when its field
     * fails validation, and is hidden again by that field's text watcher on the next edit.
     */
    public ImageView imageViewErrorName;
    public ImageView imageViewErrorSurName;
    public ImageView imageViewErrorEmail;
    public ImageView imageViewErrorPhone;
    public CheckBox checkBoxPublicProfile;

    public EditText editTextName;
    public EditText editTextSurName;
    public EditText editTextEmail;
    public EditText editTextPhone;

    public Button buttonUpdateSubmit;

    /**
     * Background boxes around the inputs; validation paints them orange-red and the text watchers
     * repaint them white. They are looked up near the end of onCreate, after the watchers that use
     * them are attached.
     */
    public RelativeLayout relativeLayoutNameBox;
    public RelativeLayout relativeLayoutSurNameBox;
    public RelativeLayout relativeLayoutEmailBox;
    public RelativeLayout relativeLayoutPhoneBox;

    public ImageButton imageButtonClose;

    /**
     * Callback for the code that opened this screen.
     */
    public interface LPUpdateUserListener {
        void successful(CFUser user);
        void failure(Throwable error);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lpupdate_user_activity);

        // Error icons start invisible so the form opens with no validation marks.
        imageViewErrorName = (ImageView)findViewById(R.id.imageViewErrorName);
        imageViewErrorSurName = (ImageView)findViewById(R.id.imageViewErrorSurName);
        imageViewErrorEmail = (ImageView)findViewById(R.id.imageViewErrorEmail);
        imageViewErrorPhone = (ImageView)findViewById(R.id.imageViewErrorPhone);
        imageViewErrorName.setVisibility(View.INVISIBLE);
        imageViewErrorSurName.setVisibility(View.INVISIBLE);
        imageViewErrorEmail.setVisibility(View.INVISIBLE);
        imageViewErrorPhone.setVisibility(View.INVISIBLE);

        imageButtonClose = (ImageButton)findViewById(R.id.imageButtonClose);
        // Closing discards any edits; nothing is sent, and the listener is not called.
        imageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.none, R.anim.slide_outanddown);
            }
        });

        editTextName = (EditText)findViewById(R.id.editTextName);
        // Typing in a field clears that field's error marks at once, so the user does not see a
        // stale error while fixing it.
        editTextName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { imageViewErrorName.setVisibility(View.INVISIBLE); relativeLayoutNameBox.setBackgroundColor(Color.WHITE); }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Asks for the soft keyboard without forcing it and focuses the first name, so typing can
        // start right away.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editTextName, InputMethodManager.SHOW_IMPLICIT);
        editTextName.requestFocus();

        editTextSurName = (EditText)findViewById(R.id.editTextSurName);
        editTextSurName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { imageViewErrorSurName.setVisibility(View.INVISIBLE); relativeLayoutSurNameBox.setBackgroundColor(Color.WHITE); }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        editTextEmail = (EditText)findViewById(R.id.editTextEmail);
        editTextEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { imageViewErrorEmail.setVisibility(View.INVISIBLE); relativeLayoutEmailBox.setBackgroundColor(Color.WHITE); }

            @Override
            public void afterTextChanged(Editable s) {}
        });


        editTextPhone = (EditText)findViewById(R.id.editTextPhone);
        editTextPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { imageViewErrorPhone.setVisibility(View.INVISIBLE); relativeLayoutPhoneBox.setBackgroundColor(Color.WHITE); }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Picks the spinner's initial country. The default ISO from CountryMaster is used unless
        // the phone network reports a non-empty ISO, which is upper-cased first, e.g. "de" becomes
        // "DE", so that it matches the ISO codes CountryMaster looks up. A stored phone number
        // parsed later in onCreate can override this choice.
        CountryMaster cm = CountryMaster.getInstance(this);
        final ArrayList<Country> countries = cm.getCountries();
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryIsoCode = cm.getDefaultCountryIso();
        if (telephonyManager.getNetworkCountryIso() != null) {
            if (telephonyManager.getNetworkCountryIso().length() > 0) {
                countryIsoCode = telephonyManager.getNetworkCountryIso().toUpperCase();
            }
        }

        Country country = cm.getCountryByIso(countryIsoCode);

        Spinner spinner = (Spinner) findViewById(R.id.spinnerCountry);
        CountrySpinnerAdapter adapter = new CountrySpinnerAdapter(LPUpdateUserActivity.this, countries);
        spinner.setAdapter(adapter);
        spinner.setSelection(countries.indexOf(country));

        checkBoxPublicProfile = (CheckBox)findViewById(R.id.checkBoxPublicProfile);

        // Normal and pressed colours for the submit button; the touch handler switches between
        // them because it replaces the usual click handling.
        final int finalDefaultColor = Color.argb(255, 74, 175, 205);
        final int finalHighlightColor = Color.argb(255, 39, 93, 109);

        buttonUpdateSubmit = (Button)findViewById(R.id.buttonUpdateSubmit);
        buttonUpdateSubmit.setBackgroundColor(finalDefaultColor);
        final LPUpdateUserActivity activity = this;
        // Submission runs on ACTION_UP in this touch listener, not in a click listener. Every
        // branch returns true, so every touch event is consumed. ACTION_DOWN only highlights,
        // ACTION_CANCEL restores the colour without submitting, and other actions such as moves
        // fall through to the final return.
        buttonUpdateSubmit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        buttonUpdateSubmit.setBackgroundColor(finalHighlightColor);
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        buttonUpdateSubmit.setBackgroundColor(finalDefaultColor);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        buttonUpdateSubmit.setBackgroundColor(finalDefaultColor);

                        // The keyboard is hidden before any dialog appears, so it does not cover
                        // the progress or code prompts.
                        hideKeyboard();

                        String nameString = editTextName.getText().toString();
                        String surNameString = editTextSurName.getText().toString();
                        String emailString = editTextEmail.getText().toString();
                        String phoneString = editTextPhone.getText().toString();

                        boolean publicProfile = checkBoxPublicProfile.isChecked();

                        final LPSharedManager sharedManager = LPSharedManager.sharedManager();
                        boolean emailValid = sharedManager.isEmailValid(emailString);

                        // The country is read back from the spinner position through
                        // CountryMaster, which assumes the adapter lists countries in the same
                        // order as getCountries.
                        Spinner spinner = (Spinner) findViewById(R.id.spinnerCountry);
                        CountryMaster cm = CountryMaster.getInstance(LPUpdateUserActivity.this);
                        Country country = cm.getCountryByPosition(spinner.getSelectedItemPosition());
                        String countryIso = country.mCountryIso;

                        // A non-empty number gets a plus sign and the selected country's dial
                        // prefix. For example, prefix 49 and input 1701234567 become
                        // "+491701234567". An empty field becomes null, which counts as "no
                        // number" in the check below.
                        if (phoneString.length() > 0) {
                            phoneString = "+"+country.mDialPrefix+phoneString;
                        } else {
                            phoneString = null;
                        }

                        // Only the email format and the presence of both names are required; the
                        // phone is optional and not checked here. On failure every invalid field
                        // is marked at once, not just the first one.
                        if (emailValid && nameString.length() > 0 && surNameString.length() > 0) {
                            // The progress dialog stays up across the network call and is reused
                            // later for the code submission, so it is created once and captured by
                            // the callbacks.
                            final ProgressDialog progressDialog = new ProgressDialog(LPUpdateUserActivity.this);
                            progressDialog.setIndeterminate(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setMessage(getResources().getString(R.string.UpdateUserLoadingProgressTitle));
                            progressDialog.show();

                            final CFUser user = new CFUser();
                            user.firstName = nameString;
                            user.lastName = surNameString;
                            user.email = emailString;
                            user.mobile = phoneString;
                            user.publicProfile = publicProfile;

                            // The user's country is set only when the selected country has an ISO
                            // code; otherwise the new CFUser keeps its own default.
                            if (countryIso != null) {
                                user.country = countryIso;
                            }

                            // Sends the update directly when there is no phone or the phone equals
                            // the stored mobile. Because prefill splits the stored number back
                            // into country and national digits, resubmitting without edits usually
                            // rebuilds the same string and skips verification. A null fourth
                            // argument tells updateUser there is no code dialog to close.
                            if (phoneString == null || phoneString.length() == 0 || phoneString.equals(LPSharedManager.sharedManager().getLoggedUser().mobile)) {
                                updateUser(progressDialog, user, activity, null);
                            } else {
                                // a changed mobile number must be verified with a code first
                                final LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                                // The server is asked to send a code to the number in user.mobile;
                                // the dialog asking for that code opens only after it reports
                                // success.
                                LPSharedManager.sharedManager().chargeFunctions.verifyMobileSendCode(user, credential.accessToken, new LanlaVio_2.CFVerifyListener() {
                                    @Override
                                    public void successful() {
                                        progressDialog.dismiss();
                                        AlertDialog.Builder alert = new AlertDialog.Builder(LPUpdateUserActivity.this);

                                        final EditText edittext = new EditText(LPUpdateUserActivity.this);
                                        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
                                        alert.setTitle(getResources().getString(R.string.VerifyCodeTitle));
                                        alert.setMessage(getResources().getString(R.string.VerifyCodeMessage));
                                        alert.setView(edittext);
                                        // The positive button is given a null listener here and a
                                        // real one after show(), because getButton only returns a
                                        // button once the dialog is shown. Overriding it this way
                                        // keeps the dialog open after a tap, so the user can retry
                                        // a wrong code; updateUser closes it on success.
                                        alert.setPositiveButton(getResources().getString(R.string.VerifyCodeConfirmButton), null);
                                        alert.setNegativeButton(getResources().getString(R.string.VerifyCodeCloseButton), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        });
                                        final AlertDialog alertDialog = alert.create();
                                        alertDialog.show();

                                        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        positiveButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The typed code travels with the same CFUser built
                                                // above, so the server receives the profile changes
                                                // and the code in one update call.
                                                user.code = edittext.getText().toString();
                                                progressDialog.show();
                                                updateUser(progressDialog, user, activity, alertDialog);
                                            }
                                        });
                                    }

                                    @Override
                                    public void failure(String error) {
                                        progressDialog.dismiss();

                                        String message = null;
                                        if (error != null && error.length() > 0) {
                                            message = error;
                                        } else {
                                            message = getResources().getString(R.string.RegistrationUnknownErrorDescription);
                                        }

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
                                                    public void onDismiss(DialogInterface dialog) {

                                                    }
                                                });
                                        dialogBuilder.show();

                                        final Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogBuilder.dismiss();
                                            }
                                        }, 3500);
                                    }
                                });
                            }
                            return true;
                        } else {
                            // These checks repeat the conditions above field by field so that each
                            // failing input gets its own icon, colour and shake animation.
                            if (!emailValid) {
                                imageViewErrorEmail.setVisibility(View.VISIBLE);
                                relativeLayoutEmailBox.setBackgroundColor(Color.argb(255, 225, 82, 7));

                                Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                                relativeLayoutEmailBox.startAnimation(shake);
                            }

                            if (nameString.length() == 0) {
                                imageViewErrorName.setVisibility(View.VISIBLE);
                                relativeLayoutNameBox.setBackgroundColor(Color.argb(255, 225, 82, 7));

                                Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                                relativeLayoutNameBox.startAnimation(shake);
                            }
                            if (surNameString.length() == 0) {
                                imageViewErrorSurName.setVisibility(View.VISIBLE);
                                relativeLayoutSurNameBox.setBackgroundColor(Color.argb(255, 225, 82, 7));

                                Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                                relativeLayoutSurNameBox.startAnimation(shake);
                            }
                            return true;
                        }
                    }
                }
                return true;
            }
        });

        // These lookups must run before the setText calls below, because those calls fire the text
        // watchers, which repaint these boxes.
        relativeLayoutNameBox = (RelativeLayout)findViewById(R.id.relativeLayoutNameBox);
        relativeLayoutSurNameBox = (RelativeLayout)findViewById(R.id.relativeLayoutSurNameBox);
        relativeLayoutEmailBox = (RelativeLayout)findViewById(R.id.relativeLayoutEmailBox);
        relativeLayoutPhoneBox = (RelativeLayout)findViewById(R.id.relativeLayoutPhoneBox);

        // The stored user prefills the form. The setText calls below trigger the watchers, which
        // clear any error styling.
        CFUser user = LPSharedManager.sharedManager().getLoggedUser();
        editTextName.setText(user.firstName);
        editTextSurName.setText(user.lastName);
        editTextEmail.setText(user.email);
        checkBoxPublicProfile.setChecked(user.publicProfile);

        // The stored mobile is split with libphonenumber: the national digits go into the phone
        // field, and the number's region code reselects the matching country in the spinner. The
        // submit handler can then rebuild the same international string by adding the plus sign
        // and that country's dial prefix.
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber numberProto = phoneUtil.parse(user.mobile, "");
            editTextPhone.setText(""+numberProto.getNationalNumber());

            country = cm.getCountryByIso(PhoneNumberUtil.getInstance().getRegionCodeForNumber(numberProto));
            spinner.setSelection(countries.indexOf(country));
        } catch (NumberParseException e) {
            // no usable stored number: leave the phone field empty
        }
    }

    /**
     * Sends updateUser as the changes for the signed-in account, identified by the stored user's
     * ID and the stored access token. alertDialog is the code prompt, or null when no verification
     * was needed.
     */
    private void updateUser(final ProgressDialog progressDialog, final CFUser updateUser, final LPUpdateUserActivity self, final AlertDialog alertDialog) {
        CFUser currentUser = LPSharedManager.sharedManager().getLoggedUser();
        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();

        LPSharedManager.sharedManager().chargeFunctions.updateUser(updateUser, currentUser.ID, credential.accessToken, new LanlaVio_2.CFRegisterUserListener() {
            @Override
            public void successful(final CFUser user) {
                // The server's copy of the user replaces the stored one before anything else, so
                // the listener and the next prefill see the saved values.
                LPSharedManager.sharedManager().saveLoggedUser(user);
                progressDialog.dismiss();

                // The code prompt is closed only on success; on failure it stays open so another
                // code can be entered.
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }

                final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(self);
                dialogBuilder
                        .withTitle(getResources().getString(R.string.UpdateUserSuccessTitle))
                        .withTitleColor("#FFFFFF")
                        .withDividerColor("#55000000")
                        .withMessage(getResources().getString(R.string.UpdateUserSuccessDescription))
                        .withMessageColor("#FFFFFFFF")
                        .withDialogColor(Color.argb(255, 162, 185, 58))
                        .withEffect(Effectstype.Fadein)
                        .isCancelableOnTouchOutside(false)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // The listener call and finish() live in the dismiss handler, so
                                // they run only after the success dialog closes. That happens 1500
                                // ms after it appears, through the Handler below.
                                if (listener != null) {
                                    listener.successful(user);
                                }

                                finish();
                            }
                        });
                dialogBuilder.show();

                final Handler handler = new Handler();
                // Auto-dismisses the success dialog, which in turn triggers the listener and
                // closes the activity.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialogBuilder.dismiss();
                    }
                }, 1500);
            }

            @Override
            public void failure(String error) {
                // On failure the screen and any code prompt stay open. A non-empty server message
                // is shown, or a generic one, and the error dialog closes itself after 1500 ms.
                progressDialog.dismiss();

                String message = null;
                if (error != null && error.length() > 0) {
                    message = error;
                } else {
                    message = getResources().getString(R.string.RegistrationUnknownErrorDescription);
                }

                final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(self);
                dialogBuilder
                        .withTitle(getResources().getString(R.string.UpdateUserErrorTitle))
                        .withTitleColor("#FFFFFF")
                        .withDividerColor("#55000000")
                        .withMessage(message)
                        .withMessageColor("#FFFFFFFF")
                        .withDialogColor(Color.argb(255, 230, 80, 80))
                        .withEffect(Effectstype.Fadein)
                        .isCancelableOnTouchOutside(false)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                            }
                        });
                dialogBuilder.show();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialogBuilder.dismiss();
                    }
                }, 1500);
            }
        });
    }

    /**
     * Hides the soft keyboard using the window token of the view that has focus, and does nothing
     * when no view has focus.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus()!=null) {
            inputManager.hideSoftInputFromWindow((null == getCurrentFocus()) ? null : getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
