/*
 * Shows a form for reporting a location's status. It has a spinner of statuses from the shared
 * manager, a description field and, only for signed-out users, an email field. On submit it checks
 * that a status is chosen and a description is typed, then sends the report through
 * chargeFunctions.sendReport. The result dialog closes itself after 1.5 seconds, and on success
 * the screen closes with it. A field that fails the check turns orange and shakes, and goes back
 * to blue once the user edits it.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendReportActivity extends Activity {

    private static final String TAG = SendReportActivity.class.getSimpleName();
    /**
     * Kept as a field so the touch listener can recolor the same button it is attached to.
     */
    private Button buttonUpdateSubmit;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_report_activity);

        // Button background at rest and, darker, while a finger is held on it.
        final int finalDefaultColor = Color.argb(255, 74, 175, 205);
        final int finalHighlightColor = Color.argb(255, 39, 93, 109);
        // A logged-in user's own email is sent with the report, so the email entry row is hidden
        // for them.
        final CFUser user = LPSharedManager.sharedManager().getLoggedUser();
        if(user != null) {
            findViewById(R.id.report_email_layout).setVisibility(View.GONE);
        }

        final RelativeLayout layoutReportStatus = (RelativeLayout) findViewById(R.id.report_statuses_layout);
        final Spinner spinnerReportStatus = (Spinner) findViewById(R.id.report_statuses_spinner);
        // A new selection restores the blue background that a failed submit replaced with orange.
        spinnerReportStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                layoutReportStatus.setBackgroundColor(getResources().getColor(R.color.atlas_background_blue));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        final RelativeLayout layoutReportDesc = (RelativeLayout) findViewById(R.id.report_desc_layout);
        final EditText editTextReportDesc = (EditText) findViewById(R.id.report_desc_edit_text);
        // Every edit restores the blue background that a failed submit replaced with orange.
        editTextReportDesc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                layoutReportDesc.setBackgroundColor(getResources().getColor(R.color.atlas_background_blue));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Each status is a JSON object. Its label is shown in the spinner, and its value at the
        // same index is what gets sent.
        final JSONArray reportStatuses = LPSharedManager.sharedManager().getReportStatuses();
        String[] reportStatusesList = new String[reportStatuses.length()];
        for(int i = 0; i < reportStatuses.length(); i++) {
            try {
                reportStatusesList[i] = ((JSONObject) reportStatuses.get(i)).getString("label");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // The adapter holds every status label plus a trailing hint string, and getCount hides
        // that last entry from the list. With three statuses it stores four items, getCount
        // returns 3, and index 3 is the hint.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                // Only the hint can be at position getCount(), so its text is cleared and shown as
                // grey hint text instead.
                if (position == getCount()) {
                    ((TextView)v.findViewById(android.R.id.text1)).setText("");
                    ((TextView)v.findViewById(android.R.id.text1)).setHint(getItem(getCount())); // show the last item as a hint
                }

                return v;
            }

            @Override
            public int getCount() {
                return super.getCount()-1; // don't display last item. It is used as hint.
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapter.addAll(reportStatusesList);
        // The hint must be added last so it sits at index reportStatuses.length(), which the
        // submit check treats as no choice.
        adapter.add(getResources().getString(R.string.ReportStatusHint));
        spinnerReportStatus.setAdapter(adapter);
        // Selecting index getCount() shows the hint, so the spinner starts with no real status
        // chosen.
        spinnerReportStatus.setSelection(adapter.getCount());
        // Moving focus to the spinner keeps the description field from taking focus when the
        // screen opens.
        spinnerReportStatus.setFocusable(true);
        spinnerReportStatus.setFocusableInTouchMode(true);
        spinnerReportStatus.requestFocus();

        // The launching intent must carry extras with a LocationId string, which is passed
        // unchanged to sendReport.
        Bundle extras = getIntent().getExtras();
        final String locationId = extras.getString("LocationId");
        buttonUpdateSubmit = (Button) findViewById(R.id.buttonUpdateSubmit);
        buttonUpdateSubmit.setBackgroundColor(finalDefaultColor);
        final Activity activity = this;
        // Every branch returns true, so this listener takes all touches on the button. It does its
        // own pressed coloring and the submit in place of a click listener.
        buttonUpdateSubmit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonUpdateSubmit.setBackgroundColor(finalHighlightColor);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        buttonUpdateSubmit.setBackgroundColor(finalDefaultColor);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // The submit runs when the finger is lifted.
                        hideKeyboard();
                        String status = null;
                        try {
                            // A selection at index reportStatuses.length() is the hint and leaves
                            // status null. Any other index picks the value at that same index.
                            if(spinnerReportStatus.getSelectedItemPosition() != reportStatuses.length()) {
                                status = ((JSONObject) reportStatuses.get(spinnerReportStatus.getSelectedItemPosition())).getString("value");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        EditText editTextEmail = (EditText) findViewById(R.id.report_email_edit_text);
                        String email =  editTextEmail.getText().toString();
                        // For a logged-in user the hidden email field is ignored.
                        if(user != null) {
                            email = user.email;
                        }
                        String desc = editTextReportDesc.getText().toString();
                        // The report is sent only when a status is chosen and the description is
                        // non-empty. The email is not checked.
                        if(status != null && desc.length() != 0) {
                            LPSharedManager.sharedManager().chargeFunctions.sendReport(locationId, status, desc, email, new LanlaVio_2.CFReportStatusesListener() {
                                @Override
                                public void successful() {
                                    // When the timer below dismisses this dialog, the dismiss
                                    // listener finishes the activity.
                                    final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                                    dialogBuilder
                                            .withTitle(getResources().getString(R.string.UpdateUserSuccessTitle))
                                            .withTitleColor("#FFFFFF")
                                            .withDividerColor("#55000000")
                                            .withMessage(getResources().getString(R.string.ReportSendSuccessDescription))
                                            .withMessageColor("#FFFFFFFF")
                                            .withDialogColor(Color.argb(255, 162, 185, 58))
                                            .withEffect(Effectstype.Fadein)
                                            .isCancelableOnTouchOutside(false)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                    finish();
                                                }
                                            });
                                    dialogBuilder.show();
                                    // new Handler() binds to the current thread's looper, so the
                                    // dialog closes 1500 ms later on that same thread.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            dialogBuilder.dismiss();
                                        }
                                    }, 1500);
                                }

                                @Override
                                public void failure(Throwable error) {
                                    // The screen stays open with what was typed, so the user can
                                    // send it again.
                                    final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                                    dialogBuilder
                                            .withTitle(getResources().getString(R.string.SendErrorTitle))
                                            .withTitleColor("#FFFFFF")
                                            .withDividerColor("#55000000")
                                            .withMessage(getResources().getString(R.string.LocationDetailsChargingUnknownErrorDescription))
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
                        } else if(status == null || desc.length() == 0) {
                            if(status == null) {
                                layoutReportStatus.setBackgroundColor(Color.argb(255, 225, 82, 7));
                                Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                                layoutReportStatus.startAnimation(shake);
                            }
                            if(desc.length() == 0) {
                                layoutReportDesc.setBackgroundColor(Color.argb(255, 225, 82, 7));
                                Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                                layoutReportDesc.startAnimation(shake);
                            }
                        }
                        // Restores the resting color whether or not the report was sent.
                        buttonUpdateSubmit.setBackgroundColor(finalDefaultColor);
                        return true;
                    // Moves are taken too, so the pressed color stays while the finger slides
                    // until it is lifted or cancelled.
                    default:
                        return true;
                }
            }
        });
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again on every resume. It sets the title and turns the left action bar button into
        // a back button.
        prepareActionBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void prepareActionBar() {
        TextView actionBarTitle = ((TextView) findViewById(R.id.actionbar_title_text));
        actionBarTitle.setText(R.string.ReportTitle);

        final ImageView menuBtn = (ImageView) findViewById(R.id.actionbar_left_btn);
        menuBtn.setImageResource(R.drawable.atlas_ctl_btn_back);
        menuBtn.setVisibility(View.VISIBLE);
        // The back button just finishes the activity, dropping anything typed.
        menuBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Hides the soft keyboard using the focused view's window token. When nothing has focus it
     * does nothing.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
