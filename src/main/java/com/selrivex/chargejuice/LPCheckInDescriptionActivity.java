/*
 * Collects a star rating and a comment, plus a duration when the status is 10, then sends a
 * check-in for the location through the shared manager's chargeFunctions. onCreate reads the
 * location id and status from the intent and keeps submit disabled. Every text edit and every star
 * tap calls checkSubmitButton, which enables submit only when the comment is non-empty and a star
 * is chosen. checkInLocation turns the spinner choice into minutes and sends it with the stored
 * access token. Either callback shows a dialog that dismisses itself after 1500 ms, and that
 * dismissal finishes the activity.
 */
package com.selrivex.chargejuice;

import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

public class LPCheckInDescriptionActivity extends FragmentActivity {
    /**
     * Held so the anonymous callbacks can hand this Activity to NiftyDialogBuilder and read its
     * resources.
     */
    LPCheckInDescriptionActivity activity;

    /**
     * Zero means no star chosen yet, which keeps submit disabled. The star listeners set it to 1
     * through 5.
     */
    private int rate = 0;
    private int status = 0;
    /**
     * Set in checkInLocation; it stays 0 for every status except 10.
     */
    private int minutes = 0;
    private String locationId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.check_in_description_activity);

        activity = this;
        initActionBar();

        Bundle bundle = getIntent().getExtras();

        locationId = bundle.getString("LocationId");
        // getInt returns 0 when "status" is absent, which hides the duration section and sends
        // minutes as 0.
        status = bundle.getInt("status");

        LinearLayout layoutCharged = (LinearLayout) findViewById(R.id.layoutCharged);
        // The duration section shows only for status 10, matching checkInLocation, which reads the
        // spinner only in that case.
        if(status != 10) layoutCharged.setVisibility(View.GONE);

        final Button buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
        // Starts disabled because rate is 0 and the comment is empty; only checkSubmitButton turns
        // it on.
        buttonSubmit.setEnabled(false);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInLocation();
            }
        });

        final EditText editTextComment = (EditText) findViewById(R.id.editTextComment);
        editTextComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every edit, including deletions, so clearing the comment
                // disables submit again.
                checkSubmitButton();
            }
        });

        final ImageButton  buttonRate1 = (ImageButton)  findViewById(R.id.buttonRate1);
        final ImageButton  buttonRate2 = (ImageButton)  findViewById(R.id.buttonRate2);
        final ImageButton  buttonRate3 = (ImageButton)  findViewById(R.id.buttonRate3);
        final ImageButton  buttonRate4 = (ImageButton)  findViewById(R.id.buttonRate4);
        final ImageButton  buttonRate5 = (ImageButton)  findViewById(R.id.buttonRate5);

        // Each star listener sets rate to its own position and fills stars 1 to n with
        // favorite_locations_icon, the rest with favorite_star_highlight. Tapping star 3 after
        // star 5 therefore shrinks the display back to three filled stars.
        buttonRate1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rate = 1;
                buttonRate1.setImageResource(R.mipmap.favorite_locations_icon);
                buttonRate2.setImageResource(R.mipmap.favorite_star_highlight);
                buttonRate3.setImageResource(R.mipmap.favorite_star_highlight);
                buttonRate4.setImageResource(R.mipmap.favorite_star_highlight);
                buttonRate5.setImageResource(R.mipmap.favorite_star_highlight);

                // The rating is now at least 1, so only the comment length decides; the
                // background follows, as it does for the text.
                checkSubmitButton();
            }
        });

        buttonRate2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rate = 2;
                buttonRate1.setImageResource(R.mipmap.favorite_locations_icon);
                buttonRate2.setImageResource(R.mipmap.favorite_locations_icon);
                buttonRate3.setImageResource(R.mipmap.favorite_star_highlight);
                buttonRate4.setImageResource(R.mipmap.favorite_star_highlight);
                buttonRate5.setImageResource(R.mipmap.favorite_star_highlight);

                checkSubmitButton();
            }
        });

        buttonRate3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rate = 3;
                buttonRate1.setImageResource(R.mipmap.favorite_locations_icon);
                buttonRate2.setImageResource(R.mipmap.favorite_locations_icon);
                buttonRate3.setImageResource(R.mipmap.favorite_locations_icon);
                buttonRate4.setImageResource(R.mipmap.favorite_star_highlight);
                buttonRate5.setImageResource(R.mipmap.favorite_star_highlight);

                checkSubmitButton();
            }
        });

        buttonRate4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rate = 4;
                buttonRate1.setImageResource(R.mipmap.favorite_locations_icon);
                buttonRate2.setImageResource(R.mipmap.favorite_locations_icon);
                buttonRate3.setImageResource(R.mipmap.favorite_locations_icon);
                buttonRate4.setImageResource(R.mipmap.favorite_locations_icon);
                buttonRate5.setImageResource(R.mipmap.favorite_star_highlight);

                checkSubmitButton();
            }
        });

        buttonRate5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                rate = 5;
                buttonRate1.setImageResource(R.mipmap.favorite_locations_icon);
                buttonRate2.setImageResource(R.mipmap.favorite_locations_icon);
                buttonRate3.setImageResource(R.mipmap.favorite_locations_icon);
                buttonRate4.setImageResource(R.mipmap.favorite_locations_icon);
                buttonRate5.setImageResource(R.mipmap.favorite_locations_icon);

                checkSubmitButton();
            }
        });
    }

    /**
     * Both conditions must hold. For example, rate 4 with an empty comment leaves submit disabled
     * with the filter_button_default background, and typing one character then enables it in
     * light_blue_chargejuice.
     */
    private void checkSubmitButton() {
        EditText editTextComment = (EditText) findViewById(R.id.editTextComment);

        Button buttonSubmit = (Button) findViewById(R.id.buttonSubmit);

        if (editTextComment.length()>0 && rate > 0) {
            buttonSubmit.setEnabled(true);
            buttonSubmit.setBackgroundColor(getResources().getColor(R.color.light_blue_chargejuice));
        }
        else {
            buttonSubmit.setEnabled(false);
            buttonSubmit.setBackgroundColor(getResources().getColor(R.color.filter_button_default));
        }
    }

    private void checkInLocation() {
        EditText editTextComment = (EditText) findViewById(R.id.editTextComment);
        final Spinner spinnerHowLong = (Spinner) findViewById(R.id.spinnerHowLong);

        // The selected spinner item must be a String with its number before the first space. If
        // there is no space, indexOf gives -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        String sel = (String) spinnerHowLong.getSelectedItem();
        int pos = sel.indexOf(" ");

        sel = sel.substring(0, pos);

        // parseInt runs only for status 10 and throws NumberFormatException if the prefix is not a
        // whole number. A prefix of "2" gives 120 minutes; "30" stays 30.
        if (status!=10) minutes = 0;
        else {
            // values below 12 are hours and get converted to minutes
            minutes = Integer.parseInt(sel);
            if (minutes<12) minutes*=60;
        }

        // Assumes a stored credential exists, since its accessToken is read directly in the next
        // call.
        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
        // Sends the location id, status, rating, comment text, minutes and access token. The
        // listener gets exactly one of successful() or failure(error).
        LPSharedManager.sharedManager().chargeFunctions.checkInLocation(locationId, status, rate, editTextComment.getText().toString(), minutes, credential.accessToken, new LanlaVio_2.CFCheckInListener() {
            @Override
            public void successful() {
                // Green dialog that cannot be cancelled by touching outside it. Its dismiss
                // listener finishes the activity, whether the timer or the user closes it.
                final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                    dialogBuilder
                            .withTitle(activity.getResources().getString(R.string.LocationDetailsChargingSuccessfulTitle))
                            .withTitleColor("#FFFFFF")
                            .withDividerColor("#55000000")
                            .withMessageColor("#FFFFFFFF")
                            .withDialogColor(Color.argb(255, 162, 185, 58))
                            .withEffect(Effectstype.Fadein)
                            .isCancelableOnTouchOutside(false);
                dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                dialogBuilder.withMessage(activity.getResources().getString(R.string.LocationCheckInSuccessfulDescription));
                dialogBuilder.show();

                // new Handler() binds to the looper of the thread running this callback, so that
                // thread must have a Looper, as the main thread does. The dismiss then runs there
                // after 1500 ms.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        dialogBuilder.dismiss();
                    }
                }, 1500);
            }

            @Override
            public void failure(String error) {
                // Same flow as success, but with the server's error text as the message and a red
                // background. Dismissal still finishes the screen, so the entered rating and
                // comment are not kept for a retry.
                final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                    dialogBuilder
                            .withTitle(activity.getResources().getString(R.string.LocationDetailsChargingErrorTitle))
                            .withTitleColor("#FFFFFF")
                            .withDividerColor("#55000000")
                            .withMessage(error)
                            .withMessageColor("#FFFFFFFF")
                            .withDialogColor(Color.argb(255, 230, 80, 80))
                            .withEffect(Effectstype.Fadein)
                            .isCancelableOnTouchOutside(false);
                dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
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
        });

    }

    /**
     * Same custom action bar as the check-in choice screen, but titled with
     * LocationDetailsCheckInButtonTitle.
     */
    private void initActionBar() {
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setCustomView(R.layout.action_bar_text);

        ((TextView) getActionBar().getCustomView().findViewById(R.id.textView)).setText(R.string.LocationDetailsCheckInButtonTitle);

        ImageButton leftButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonLeft);
        leftButton.setVisibility(View.INVISIBLE);

        ImageButton rightButton = (ImageButton) getActionBar().getCustomView().findViewById(R.id.imageButtonRight);
        rightButton.setImageResource(R.drawable.close_button);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Slides this screen out and down as it closes, with no animation for the screen
                // beneath.
                overridePendingTransition(R.anim.none, R.anim.slide_outanddown);
            }
        });
    }
}
