/*
 * Runs the change-password screen. It reads the old, new and confirm fields when the submit button
 * is released and checks them locally, with the old password tested by
 * LPSharedManager.isUserPassword. Only when every check passes does it call changePassword on the
 * shared manager's chargeFunctions with the stored access token. On success it saves the new
 * password locally and shows a green dialog that closes itself after 1500 ms and finishes the
 * activity. On failure it shows a red dialog for up to 3500 ms and the screen stays open. A field
 * that fails a check is flagged with an error icon, an orange row and a shake, and typing in that
 * field clears the flag.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

/**
 * The views are public fields, not locals, because the anonymous listeners created in onCreate
 * read them later, when their callbacks run.
 */
public class LPChangePasswordActivity extends Activity {
    /**
     * These three inputs are read only when the submit button is released, never while the user is
     * typing.
     */
    public EditText editTextOldPassword;
    public EditText editTextNewPassword;
    public EditText editTextConfirmPassword;

    public ImageButton imageButtonClose;
    /**
     * Error icons start hidden. Each becomes visible when its check fails on submit and is hidden
     * again by that field's text watcher.
     */
    public ImageView imageViewErrorOldPassword;
    public ImageView imageViewErrorNewPassword;
    public ImageView imageViewErrorConfirmPassword;

    /**
     * These row containers turn orange and shake on an error and go back to white on typing. They
     * are assigned at the very end of onCreate, after the listeners that use them are attached.
     */
    public RelativeLayout relativeLayoutOldPassword;
    public RelativeLayout relativeLayoutNewPassword;
    public RelativeLayout relativeLayoutConfirmPassword;

    public Button buttonUpdateSubmit;

    /**
     * Being static, this field belongs to the class rather than to one screen instance, so its
     * value outlives any single activity.
     */
    public static LPChangePasswordListener listener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lpchange_password_activity);

        // Inside the anonymous listeners below, this refers to the listener, so this local is
        // captured to give the progress and result dialogs an Activity context.
        Activity activity = this;
        imageViewErrorOldPassword = (ImageView) this.findViewById(R.id.imageViewErrorOldPassword);
        imageViewErrorNewPassword = (ImageView) this.findViewById(R.id.imageViewErrorNewPassword);
        imageViewErrorConfirmPassword = (ImageView) this.findViewById(R.id.imageViewErrorConfirmPassword);

        imageViewErrorOldPassword.setVisibility(View.INVISIBLE);
        imageViewErrorNewPassword.setVisibility(View.INVISIBLE);
        imageViewErrorConfirmPassword.setVisibility(View.INVISIBLE);

        imageButtonClose = (ImageButton)findViewById(R.id.imageButtonClose);
        // The close button leaves without submitting anything. Calling overridePendingTransition
        // right after finish makes the exit slide down instead of using the default transition.
        imageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                LPChangePasswordActivity.this.overridePendingTransition(R.anim.none, R.anim.slide_outanddown);
            }
        });

        editTextOldPassword = (EditText)this.findViewById(R.id.editTextOldPassword);
        editTextOldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Any edit clears only this field's error state. relativeLayoutOldPassword is set
                // by the end of onCreate, before the user can type.
                imageViewErrorOldPassword.setVisibility(View.INVISIBLE);
                relativeLayoutOldPassword.setBackgroundColor(Color.WHITE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        // SHOW_IMPLICIT is only a request, so the system may leave the keyboard hidden. Focus is
        // still moved to the old-password field either way.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editTextOldPassword, InputMethodManager.SHOW_IMPLICIT);
        editTextOldPassword.requestFocus();


        editTextNewPassword = (EditText)this.findViewById(R.id.editTextNewPassword);
        editTextNewPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                imageViewErrorNewPassword.setVisibility(View.INVISIBLE);
                relativeLayoutNewPassword.setBackgroundColor(Color.WHITE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });


        editTextConfirmPassword = (EditText)this.findViewById(R.id.editTextConfirmPassword);
        editTextConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                imageViewErrorConfirmPassword.setVisibility(View.INVISIBLE);
                relativeLayoutConfirmPassword.setBackgroundColor(Color.WHITE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // These are the resting and pressed colours for the submit button. The touch handler swaps
        // between them because it draws its own pressed state.
        final int finalDefaultColor = Color.argb( 255, 74, 175, 205 );
        final int finalHighlightColor = Color.argb( 255,  39,  93, 109 );
        buttonUpdateSubmit = (Button)this.findViewById(R.id.buttonUpdateSubmit);
        buttonUpdateSubmit.setBackgroundColor(finalDefaultColor);
        // A touch listener is used instead of a click listener so that press, release and cancel
        // can each be handled. Returning true consumes every event, so the release is what
        // triggers submission.
        buttonUpdateSubmit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonUpdateSubmit.setBackgroundColor(finalHighlightColor);
                        break;
                    case MotionEvent.ACTION_UP:
                        // The keyboard is dismissed before the fields are read, so any dialog that
                        // follows is not covered by it.
                        hideKeyboard();
                        String oldPasswordString = editTextOldPassword.getText().toString();
                        String newPasswordString = editTextNewPassword.getText().toString();
                        String confirmPasswordString = editTextConfirmPassword.getText().toString();

                        // True when the typed old password matches the stored hash.
                        boolean oldPasswordMatches = LPSharedManager.sharedManager().isUserPassword(oldPasswordString);
                        // True when the new password and its confirmation match.
                        boolean confirmPasswordMatches = (newPasswordString.equals(confirmPasswordString));

                        // All three checks must pass. For example, a matching old password with
                        // new "abc" and confirm "abc" submits. Empty new and confirm values are
                        // equal, but the length test rejects them.
                        if ((oldPasswordMatches == true) && (confirmPasswordMatches == true)
                                && ( newPasswordString.length() > 0)) {
                            // The spinner cannot be closed by touching outside it. Both the
                            // success and failure callbacks dismiss it before showing their result
                            // dialog.
                            final ProgressDialog progressDialog = new ProgressDialog(activity);
                            progressDialog.setIndeterminate(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setMessage(getResources().getString(R.string.UpdateUserLoadingProgressTitle));
                            progressDialog.show();

                            // accessToken is read straight from the returned object, so a stored
                            // credential must exist whenever the checks pass.
                            LPOAuthCredential oAuthCredential = LPSharedManager.sharedManager().getStoredCredential();
                            // The typed old password is sent. The check above guarantees it
                            // matches the stored hash.
                            LPSharedManager.sharedManager().chargeFunctions.changePassword(oldPasswordString, newPasswordString, oAuthCredential.accessToken, new LanlaVio_2.CFChangePasswordListener() {
                                @Override
                                public void successful() {
                                    progressDialog.dismiss();
                                    // The local copy is replaced only after the server reports
                                    // success, so the next local old-password check compares
                                    // against the new value.
                                    LPSharedManager.sharedManager().saveUserPassword(newPasswordString);

                                    // The dismiss listener finishes the activity. This happens
                                    // whether the user closes the dialog or the timer below does.
                                    final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                                    dialogBuilder.withTitle(getResources().getString(R.string.ChangePasswordSuccessTitle))
                                            .withTitleColor("#FFFFFF")
                                            .withDividerColor("#55000000")
                                            .withMessage(getResources().getString(R.string.ChangePasswordSuccessDescription))
                                            .withMessageColor("#FFFFFFFF")
                                            .withDialogColor(Color.argb(255,  162, 185,  58))
                                            .withEffect(Effectstype.Fadein)
                                            .isCancelableOnTouchOutside(false)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                    LPChangePasswordActivity.this.finish();
                                                }
                                            });

                                    dialogBuilder.show();

                                    // Created on the UI thread, this Handler runs the dismissal on
                                    // that same thread 1500 ms after the dialog is shown.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            dialogBuilder.dismiss();
                                        }
                                    }, 1500);
                                }

                                @Override
                                public void failure(String errorDescription) {
                                    progressDialog.dismiss();
                                    String description;
                                    // A null or empty server message falls back to a generic error
                                    // string, so the dialog never shows a blank body.
                                    if ((errorDescription != null) && ( errorDescription.length() > 0 )) {
                                        description = errorDescription;
                                    } else {
                                        description = getResources().getString(R.string.RegistrationUnknownErrorDescription);
                                    }

                                    final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                                    dialogBuilder.withTitle(getResources().getString(R.string.RegistrationErrorTitle))
                                            .withTitleColor("#FFFFFF")
                                            .withDividerColor("#55000000")
                                            .withMessage(description)
                                            .withMessageColor("#FFFFFFFF")
                                            .withDialogColor(Color.argb(255, 230,  80,  80))
                                            .withEffect(Effectstype.Fadein)
                                            .isCancelableOnTouchOutside(false)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                // Dismissing the error dialog does nothing further,
                                                // which keeps the screen and its typed values open
                                                // for another try.
                                                @Override
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                }
                                            });

                                    dialogBuilder.show();

                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            // The user may already have closed the dialog within
                                            // the 3500 ms, so it is dismissed only if it is still
                                            // showing.
                                            if (dialogBuilder.isShowing() == true) {
                                                dialogBuilder.dismiss();
                                            }
                                        }
                                    }, 3500);
                                }
                            });
                        } else {
                            // Each failed check is flagged independently, so several rows can
                            // shake together. For example, a wrong old password plus a mismatched
                            // confirmation flags both the old row and the confirm row.
                            if (oldPasswordMatches == false) {
                                imageViewErrorOldPassword.setVisibility(View.VISIBLE);
                                relativeLayoutOldPassword.setBackgroundColor(Color.argb(255,225,82,7));
                                Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                                relativeLayoutOldPassword.startAnimation(shake);
                            }

                            if (confirmPasswordMatches == false) {
                                imageViewErrorConfirmPassword.setVisibility(View.VISIBLE);
                                relativeLayoutConfirmPassword.setBackgroundColor(Color.argb(255,225,82,7));
                                Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                                relativeLayoutConfirmPassword.startAnimation(shake);
                            }

                            // If new and confirm are both empty they count as matching, so only
                            // the new-password row is flagged in that case.
                            if (newPasswordString.length() == 0) {
                                imageViewErrorNewPassword.setVisibility(View.VISIBLE);
                                relativeLayoutNewPassword.setBackgroundColor(Color.argb(255,225,82,7));
                                Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                                relativeLayoutNewPassword.startAnimation(shake);
                            }
                        }
                    /* fall through */
                    case MotionEvent.ACTION_CANCEL:
                        // A release reaches here after handling the submit, which restores the
                        // resting colour. A cancelled gesture also restores it without submitting.
                        buttonUpdateSubmit.setBackgroundColor(finalDefaultColor);
                        break;
                }
                // The handler always returns true, including for move events, so the button never
                // receives the events itself.
                return true;
            }
        });

        // These rows are assigned last. The text watchers and the touch handler only use them
        // inside callbacks, which run after onCreate has returned.
        relativeLayoutOldPassword = (RelativeLayout) this.findViewById(R.id.relativeLayoutOldPasswordBox);
        relativeLayoutNewPassword = (RelativeLayout) this.findViewById(R.id.relativeLayoutNewPasswordBox);
        relativeLayoutConfirmPassword = (RelativeLayout) this.findViewById(R.id.relativeLayoutConfirmPasswordBox);
    }

    /**
     * The keyboard is hidden using the window token of the focused view. If no view has focus, the
     * method returns without doing anything.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v == null) {
            return;
        }
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * This callback contract reports a CFUser on success or a Throwable on failure. It is the type
     * of the static listener field.
     */
    public interface LPChangePasswordListener {
        public void successful( CFUser user );
        public void failure( Throwable caught );
    }
}
