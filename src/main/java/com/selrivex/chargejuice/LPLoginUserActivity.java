/*
 * Runs a sign-in screen with two panels: an email and password form, and a password-reset form.
 * Both sit inside a scroll view and are swapped by a slide animation that only goes one way. The
 * submit buttons check input locally first, marking a bad field with an icon, a tinted box and a
 * shake, and the text watchers clear those marks as soon as that field's text changes. Valid login
 * input goes through two remote steps, getting a credential and then the user for its access
 * token, after which the user and password are saved, sessions are refreshed and a timed success
 * dialog closes the screen. Results reach callers through the static listener only when a result
 * dialog is dismissed.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFSession;
import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.widget.ScrollView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import java.util.ArrayList;

/**
 * Only the success dialogs' dismiss handlers finish the activity. The error dialogs leave it open,
 * so the typed values stay in place for another attempt.
 */
public class LPLoginUserActivity extends Activity {

    /**
     * Receives the outcome of this screen. successful gets the fetched user after a login, but
     * null after a password reset, so implementations must accept a null user. failure gets the
     * error from whichever remote step failed.
     */
    public interface LPLoginUserListener {
        void successful(CFUser user);
        void failure(Throwable error);
    }

    /**
     * Static, so every instance of this activity shares it and it outlives them. Whatever is set
     * here when a result dialog is dismissed gets called. When it is null, results are not
     * reported at all.
     */
    public static LPLoginUserListener listener = null;

    /**
     * Error icons beside each input. They are hidden at start and whenever their field's text
     * changes, and they become visible only after a failed local check on submit.
     */
    public ImageView imageViewLoginErrorEmail;
    public ImageView imageViewLoginErrorPassword;
    public ImageView imageViewForgotPasswordErrorEmail;

    public EditText editTextLoginEmail;
    public EditText editTextLoginPassword;
    public EditText editTextForgotPasswordEmail;

    public RelativeLayout headerLayout;
    public ImageButton imageButtonClose;
    public Button buttonLoginSubmit;
    public Button buttonForgotPassword;
    public Button buttonForgotPasswordSubmit;

    public ScrollView scrollView;
    public RelativeLayout mainLayoutLogin;
    public RelativeLayout mainLayoutForgotPassword;
    /**
     * Background boxes behind the inputs, tinted on error and reset to white by the text watchers.
     * They are looked up near the end of onCreate, after the watchers that use them are
     * registered. This works because no text change is delivered before onCreate returns, so that
     * order must be kept if the lookups move.
     */
    public RelativeLayout relativeLayoutLoginEmailBox;
    public RelativeLayout relativeLayoutLoginPasswordBox;
    public RelativeLayout relativeLayoutForgotPasswordEmailBox;
    /**
     * Set once the reset panel has slid in. Nothing in this class clears it, so the slide runs at
     * most once per activity instance.
     */
    private boolean forgotPasswordShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout being set first. An id missing from it
        // would give null, and the first call on that field would throw.
        setContentView(R.layout.lplogin_user_activity);

        this.headerLayout = (RelativeLayout)this.findViewById(R.id.headerLayout);

        this.imageViewLoginErrorEmail = (ImageView)this.findViewById(R.id.imageViewLoginErrorEmail);
        this.imageViewLoginErrorPassword = (ImageView)this.findViewById(R.id.imageViewLoginErrorPassword);
        this.imageViewForgotPasswordErrorEmail = (ImageView)this.findViewById(R.id.imageViewForgotPasswordErrorEmail);
        // All three error icons start hidden so that a fresh screen shows no errors.
        this.imageViewLoginErrorEmail.setVisibility(View.INVISIBLE);
        this.imageViewLoginErrorPassword.setVisibility(View.INVISIBLE);
        this.imageViewForgotPasswordErrorEmail.setVisibility(View.INVISIBLE);

        this.imageButtonClose = (ImageButton)this.findViewById(R.id.imageButtonClose);
        this.imageButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LPLoginUserActivity.this.finish();
                // Called right after finish so that the closing screen slides down instead of
                // using the default exit transition.
                LPLoginUserActivity.this.overridePendingTransition(R.anim.none, R.anim.slide_outanddown);
            }
        });

        this.editTextLoginEmail = (EditText)this.findViewById(R.id.editTextLoginEmail);
        this.editTextLoginEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears the email error state at once, so the marks only reflect the
                // most recent submit attempt.
                imageViewLoginErrorEmail.setVisibility(View.INVISIBLE);
                relativeLayoutLoginEmailBox.setBackgroundColor(Color.WHITE);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        // Asks for the soft keyboard on the email field so the user can start typing straight
        // away.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.editTextLoginEmail, InputMethodManager.SHOW_IMPLICIT);
        this.editTextLoginEmail.requestFocus();

        this.editTextLoginPassword = (EditText)this.findViewById(R.id.editTextLoginPassword);
        this.editTextLoginPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same reset as the email watcher, for the password box.
                imageViewLoginErrorPassword.setVisibility(View.INVISIBLE);
                relativeLayoutLoginPasswordBox.setBackgroundColor(Color.WHITE);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        this.editTextForgotPasswordEmail = (EditText)this.findViewById(R.id.editTextForgotPasswordEmail);
        this.editTextForgotPasswordEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same reset again, for the reset-panel email box.
                imageViewForgotPasswordErrorEmail.setVisibility(View.INVISIBLE);
                relativeLayoutForgotPasswordEmailBox.setBackgroundColor(Color.WHITE);
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Both submit buttons use the first color at rest and the darker second color while
        // pressed. Their touch listeners switch between the two by hand on down, up and cancel.
        final int finalDefaultColor = Color.argb(0xff, 0x4a, 0xaf, 0xcd);
        final int finalHighlightColor = Color.argb(0xff, 0x27, 0x5d, 0x6d);

        this.buttonLoginSubmit = (Button)this.findViewById(R.id.buttonLoginSubmit);
        this.buttonLoginSubmit.setBackgroundColor(finalDefaultColor);

        // Captured so that the nested anonymous callbacks can pass the activity as the Context for
        // the progress and result dialogs.
        final LPLoginUserActivity activity = this;
        // Returns true for every event, so this listener consumes the whole gesture and the button
        // gets no click callback. Submission is driven from ACTION_UP instead, and it runs on
        // every ACTION_UP this view receives.
        this.buttonLoginSubmit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        buttonLoginSubmit.setBackgroundColor(finalHighlightColor);
                        return true;
                    case MotionEvent.ACTION_UP: {

                        // The keyboard is hidden first so it does not cover the error marks or
                        // dialogs that follow.
                        hideKeyboard();
                        // Both values are read raw, without trimming, so surrounding spaces reach
                        // the validator and the server.
                        String emailString = editTextLoginEmail.getText().toString();
                        String passwordString = editTextLoginPassword.getText().toString();

                        // emailValid is true when isEmailValid accepts the address. The error
                        // branch below runs on false.
                        boolean emailValid = LPSharedManager.sharedManager().isEmailValid(emailString);

                        // The two checks are independent. With an invalid email and an empty
                        // password, both boxes turn red and shake together. A password made of one
                        // space passes, because only a length of zero is rejected.
                        if (!emailValid || passwordString.length() == 0) {

                            if (!emailValid) {
                                imageViewLoginErrorEmail.setVisibility(View.VISIBLE);
                                // The orange-red error tint. The matching text watcher turns it
                                // back to white on the next edit.
                                relativeLayoutLoginEmailBox.setBackgroundColor(Color.argb(0xff, 225, 82, 7));
                                Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                                relativeLayoutLoginEmailBox.startAnimation(shake);
                            }
                            if (passwordString.length() == 0) {
                                imageViewLoginErrorPassword.setVisibility(View.VISIBLE);
                                relativeLayoutLoginPasswordBox.setBackgroundColor(Color.argb(0xff, 225, 82, 7));
                                Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                                relativeLayoutLoginPasswordBox.startAnimation(shake);
                            }
                        } else {
                            // A spinner that a touch outside does not cancel. Every callback path
                            // below dismisses it before showing its own result dialog, so it never
                            // stays up over a result.
                            final ProgressDialog progressDialog = new ProgressDialog(activity);
                            progressDialog.setIndeterminate(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setMessage(getResources().getString(R.string.LoginLoadingProgressTitle));
                            progressDialog.show();

                            // Carries the typed email and password into the first remote step,
                            // which asks for a credential.
                            final CFUser user = new CFUser();
                            user.email = emailString;
                            user.password = passwordString;

                            LPSharedManager.sharedManager().chargeFunctions.loadCredentialWithUser(user, new LanlaVio_2.CFCredentialListener() {

                                @Override
                                public void successful(LPOAuthCredential credential) {
                                    // The credential is stored before the user lookup, and the
                                    // lookup's failure branch below does not undo that.
                                    LPSharedManager.sharedManager().storeCredential(credential);

                                    // Second step: the user record is fetched with the fresh
                                    // access token. The password and user are saved only if this
                                    // step succeeds.
                                    LPSharedManager.sharedManager().chargeFunctions.getUserWithAccessToken(credential.accessToken, new LanlaVio_2.CFUserListener() {
                                        @Override
                                        public void successful(final CFUser user) {
                                            progressDialog.dismiss();

                                            // Saves the password string captured at submit time,
                                            // not a value returned by the server.
                                            LPSharedManager.sharedManager().saveUserPassword(passwordString);
                                            LPSharedManager.sharedManager().saveLoggedUser(user);
                                            ((ChargeJuiceApp)getApplication()).authenticateLayerUser();

                                            final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                                            dialogBuilder
                                                    .withTitle(getResources().getString(R.string.LoginSuccessTitle))
                                                    .withTitleColor("#FFFFFF")
                                                    .withDividerColor("#55000000")
                                                    .withMessage(getResources().getString(R.string.LoginSuccessDescription))
                                                    .withMessageColor("#FFFFFFFF")
                                                    .withDialogColor(Color.argb(0xff, 162, 185, 58))
                                                    .withEffect(Effectstype.Fadein)
                                                    .isCancelableOnTouchOutside(false)
                                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        // Notifies the listener with the fetched user, then
                                                        // closes the screen. This runs for the timed
                                                        // dismissal below and for any other dismissal of
                                                        // this dialog.
                                                        @Override
                                                        public void onDismiss(DialogInterface dialogInterface) {

                                                            if (listener != null) {
                                                                listener.successful(user);
                                                            }

                                                            LPLoginUserActivity.this.finish();
                                                        }
                                                    });
                                            dialogBuilder.show();

                                            // Closes the success dialog automatically after 1500
                                            // ms, and the dismiss handler above then reports and
                                            // finishes. The no-argument Handler posts to the
                                            // looper of the thread that runs this callback.
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    dialogBuilder.dismiss();
                                                }
                                            }, 1500);

                                            // Runs while the success dialog is showing. Both
                                            // outcomes tell the locations screen, if one is
                                            // registered, that sessions changed, so it updates
                                            // even after a failed refresh.
                                            LPSharedManager.sharedManager().refreshSessions(new LPSharedManager.RefreshSessionsListener() {
                                                @Override
                                                public void successful(ArrayList<CFSession> sessionsList) {
                                                    if (LPSharedManager.sharedManager().locationsActivity != null)
                                                        LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                                                }

                                                @Override
                                                public void failure(Throwable error) {
                                                    if (LPSharedManager.sharedManager().locationsActivity != null)
                                                        LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                                                }
                                            });

                                            LPSharedManager.sharedManager().chargeFunctions.getFriendsForAccessToken(credential.accessToken, new LanlaVio_2.CFFriendsListener() {
                                                @Override
                                                public void successful(ArrayList<CFUser> friendsList) {

                                                }

                                                @Override
                                                public void failure(Throwable error) {

                                                }
                                            });
                                        }

                                        @Override
                                        public void failure(final Throwable error) {
                                            // A failed lookup dismisses the spinner, although the
                                            // credential from the first step has already been
                                            // stored.
                                            progressDialog.dismiss();

                                            String message = null;
                                            // Uses the error's own message when it has one. For
                                            // example, an exception whose message is null or ""
                                            // shows the LoginUnknownErrorDescription string
                                            // instead.
                                            if (error.getMessage() != null && error.getMessage().length() > 0) {
                                                message = error.getMessage();
                                            } else {
                                                message = getResources().getString(R.string.LoginUnknownErrorDescription);
                                            }

                                            final NiftyDialogBuilder dialogBuilder=NiftyDialogBuilder.getInstance(activity);
                                            dialogBuilder
                                                    .withTitle(getResources().getString(R.string.LoginErrorTitle))
                                                    .withTitleColor("#FFFFFF")
                                                    .withDividerColor("#55000000")
                                                    .withMessage(message)
                                                    .withMessageColor("#FFFFFFFF")
                                                    .withDialogColor(Color.argb(0xff, 230, 80, 80))
                                                    .withEffect(Effectstype.Fadein)
                                                    .isCancelableOnTouchOutside(false)
                                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        @Override
                                                        public void onDismiss(DialogInterface dialogInterface) {
                                                            // Only reports the failure. Unlike the success path
                                                            // it does not finish the activity, so the screen
                                                            // stays open with the fields still filled in.
                                                            if (listener != null) {
                                                                listener.failure(error);
                                                            }
                                                        }
                                                    });
                                            dialogBuilder.show();

                                            // Same 1500 ms auto-close as on success. The report is
                                            // sent from the dismiss handler, so the listener hears
                                            // about the error only after the dialog closes.
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    dialogBuilder.dismiss();
                                                }
                                            }, 1500);
                                        }
                                    });
                                }

                                @Override
                                public void failure(final Throwable error) {
                                    // The first step failed, so nothing has been stored yet. The
                                    // same message fallback, red dialog and delayed report follow
                                    // as for a failed lookup.
                                    progressDialog.dismiss();

                                    String message = null;
                                    if (error.getMessage() != null && error.getMessage().length() > 0) {
                                        message = error.getMessage();
                                    } else {
                                        message = getResources().getString(R.string.LoginUnknownErrorDescription);
                                    }

                                    final NiftyDialogBuilder dialogBuilder=NiftyDialogBuilder.getInstance(activity);
                                    dialogBuilder
                                            .withTitle(getResources().getString(R.string.LoginErrorTitle))
                                            .withTitleColor("#FFFFFF")
                                            .withDividerColor("#55000000")
                                            .withMessage(message)
                                            .withMessageColor("#FFFFFFFF")
                                            .withDialogColor(Color.argb(0xff, 230, 80, 80))
                                            .withEffect(Effectstype.Fadein)
                                            .isCancelableOnTouchOutside(false)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                    if (listener != null) {
                                                        listener.failure(error);
                                                    }
                                                }
                                            });
                                    // Red error dialog. It shares the title, colors and effect of
                                    // the lookup-failure dialog above, so a change to one usually
                                    // belongs in both.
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
                    }
                    // ACTION_UP has no return, so after starting its work it falls through into
                    // this case and shares the reset to the default color. A gesture cancelled by
                    // the system only resets the color.
                    case MotionEvent.ACTION_CANCEL: {
                        buttonLoginSubmit.setBackgroundColor(finalDefaultColor);
                        return true;
                    }
                    default:
                        // Other actions, such as moves, are consumed without any effect, so
                        // dragging off the button leaves the pressed color until up or cancel.
                        return true;
                }
            }
        });

        this.buttonForgotPasswordSubmit = (Button)this.findViewById(R.id.buttonForgotPasswordSubmit);
        this.buttonForgotPasswordSubmit.setBackgroundColor(finalDefaultColor);
        // Same press, validate and submit pattern as the login button, with one field and a single
        // remote call.
        this.buttonForgotPasswordSubmit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        buttonForgotPasswordSubmit.setBackgroundColor(finalHighlightColor);
                        return true;
                    case MotionEvent.ACTION_UP: {

                        hideKeyboard();

                        String emailString = editTextForgotPasswordEmail.getText().toString();

                        boolean emailValid = LPSharedManager.sharedManager().isEmailValid(emailString);

                        // Only the email is checked. An invalid address gets the error icon, tint
                        // and shake, and no request is sent.
                        if (!emailValid) {
                            imageViewForgotPasswordErrorEmail.setVisibility(View.VISIBLE);
                            relativeLayoutForgotPasswordEmailBox.setBackgroundColor(Color.argb(0xff, 225, 82, 7));
                            Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                            relativeLayoutForgotPasswordEmailBox.startAnimation(shake);
                        } else {
                            final ProgressDialog progressDialog = new ProgressDialog(activity);
                            progressDialog.setIndeterminate(false);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.setMessage(getResources().getString(R.string.ForgotPasswordLoadingProgressTitle));
                            progressDialog.show();

                            // The address goes out as typed, without trimming. The success and
                            // failure callbacks each dismiss the spinner before showing their
                            // dialog.
                            LPSharedManager.sharedManager().chargeFunctions.resetPasswordForEmail(emailString, new LanlaVio_2.CFResetPasswordListener() {

                                @Override
                                public void successful() {
                                    progressDialog.dismiss();

                                    final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                                    dialogBuilder
                                            .withTitle(getResources().getString(R.string.ForgotPasswordSuccessTitle))
                                            .withTitleColor("#FFFFFF")
                                            .withDividerColor("#55000000")
                                            .withMessage(getResources().getString(R.string.ForgotPasswordSuccessDescription))
                                            .withMessageColor("#FFFFFFFF")
                                            .withDialogColor(Color.argb(0xff, 162, 185, 58))
                                            .withEffect(Effectstype.Fadein)
                                            .isCancelableOnTouchOutside(false)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                    if (listener != null) {
                                                        // Reports success with a null user, then closes the
                                                        // screen as a completed login does. Listeners
                                                        // therefore cannot tell a reset from a login by the
                                                        // call alone.
                                                        listener.successful(null);
                                                    }
                                                    LPLoginUserActivity.this.finish();
                                                }
                                            });
                                    dialogBuilder.show();

                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            dialogBuilder.dismiss();
                                        }
                                    }, 1500);
                                }

                                @Override
                                public void failure(final Throwable error) {
                                    progressDialog.dismiss();

                                    String message = null;
                                    // Falls back to ForgotPasswordUnknownErrorDescription when the
                                    // error carries no usable message, and the screen stays open
                                    // for another attempt.
                                    if (error.getMessage() != null && error.getMessage().length() > 0) {
                                        message = error.getMessage();
                                    } else {
                                        message = getResources().getString(R.string.ForgotPasswordUnknownErrorDescription);
                                    }

                                    final NiftyDialogBuilder dialogBuilder=NiftyDialogBuilder.getInstance(activity);
                                    dialogBuilder
                                            .withTitle(getResources().getString(R.string.ForgotPasswordErrorTitle))
                                            .withTitleColor("#FFFFFF")
                                            .withDividerColor("#55000000")
                                            .withMessage(message)
                                            .withMessageColor("#FFFFFFFF")
                                            .withDialogColor(Color.argb(0xff, 230, 80, 80))
                                            .withEffect(Effectstype.Fadein)
                                            .isCancelableOnTouchOutside(false)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                    if (listener != null) {
                                                        listener.failure(error);
                                                    }
                                                }
                                            });
                                    dialogBuilder.show();

                                    // The auto-close after 1500 ms triggers the dismiss handler
                                    // above, which passes the original error to the listener.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            dialogBuilder.dismiss();
                                        }
                                    }, 1500);
                                }
                            });
                        }
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        buttonForgotPasswordSubmit.setBackgroundColor(finalDefaultColor);
                        return true;
                    }
                    default:
                        return true;
                }
            }
        });

        this.relativeLayoutLoginEmailBox = (RelativeLayout)this.findViewById(R.id.relativeLayoutLoginEmailBox);
        this.relativeLayoutLoginPasswordBox = (RelativeLayout)this.findViewById(R.id.relativeLayoutLoginPasswordBox);
        this.relativeLayoutForgotPasswordEmailBox = (RelativeLayout)this.findViewById(R.id.relativeLayoutForgotPasswordEmailBox);

        this.mainLayoutLogin = (RelativeLayout)this.findViewById(R.id.mainLayoutLogin);
        this.mainLayoutForgotPassword = (RelativeLayout)this.findViewById(R.id.mainLayoutForgotPassword);
        this.scrollView = (ScrollView)this.findViewById(R.id.scrollView);
        this.buttonForgotPassword = (Button)this.findViewById(R.id.buttonForgotPassword);
        // A plain click listener works here because, unlike the submit buttons, this button has no
        // touch listener consuming its events.
        this.buttonForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps do nothing once the reset panel has been shown.
                if (!forgotPasswordShown) {
                    forgotPasswordShown = true;

                    // Starting positions are set again with the current measured heights.
                    mainLayoutLogin.setY(headerLayout.getHeight());
                    mainLayoutForgotPassword.setY(scrollView.getHeight());

                    // The login panel moves up until its bottom edge meets the header's bottom
                    // edge, while the reset panel rises to sit right below the header. For
                    // example, with a header height of 100, a login panel height of 600 and a
                    // scroll view height of 1200, the login panel goes from y 100 to -500 and the
                    // reset panel from 1200 to 100, both over 700 ms.
                    ObjectAnimator loginPanelAnimator = ObjectAnimator.ofFloat(mainLayoutLogin, "y", headerLayout.getHeight()-mainLayoutLogin.getHeight());
                    ObjectAnimator forgotPasswordPanelAnimator = ObjectAnimator.ofFloat(mainLayoutForgotPassword, "y", headerLayout.getHeight());
                    ObjectAnimator[] objectAnimators = {loginPanelAnimator,forgotPasswordPanelAnimator};

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playTogether(objectAnimators);
                    animatorSet.setDuration(700);
                    animatorSet.start();

                    // Focus and the keyboard move to the reset email field as soon as the panels
                    // start moving, not when the animation ends.
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    LPLoginUserActivity.this.editTextForgotPasswordEmail.requestFocus();
                    imm.showSoftInput(LPLoginUserActivity.this.editTextForgotPasswordEmail, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        // Posted so that it runs after the first layout pass, when getHeight() reports the
        // measured heights.
        this.scrollView.post(new Runnable() {
            public void run() {
                // First placement: the login panel sits directly below the header, and the reset
                // panel starts at a y equal to the scroll view's height, the same point the
                // slide-in animation starts from.
                mainLayoutLogin.setY(headerLayout.getHeight());
                mainLayoutForgotPassword.setY(scrollView.getHeight());
            }
        });
    }

    /**
     * Hides the soft keyboard using the window token of whichever view has focus. With no focused
     * view it does nothing. HIDE_NOT_ALWAYS leaves open a keyboard that was shown with
     * SHOW_FORCED.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
