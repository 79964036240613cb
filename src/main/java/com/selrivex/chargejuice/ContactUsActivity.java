/*
 * Lets a user send a subject and a message, plus an email address, through LPSharedManager's
 * chargeFunctions.contactUs call. onCreate wires everything up. When a logged user exists, the
 * email row is hidden and that user's email is used instead. The two text fields get watchers that
 * clear a red warning background. A touch listener on the submit button validates and sends when
 * the finger lifts. A successful send shows a green dialog that dismisses itself after 1500 ms and
 * closes the screen, while a failed send shows a red dialog that also dismisses itself but leaves
 * the screen open.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2;

import android.annotation.SuppressLint;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

@SuppressLint("DefaultLocale")
public class ContactUsActivity extends Activity {

	@SuppressWarnings("unused")
	private static final String TAG = ContactUsActivity.class.getSimpleName();
	
	private Button buttonUpdateSubmit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_us_activity);
		
		final ContactUsActivity activity = this;

		// Submit button colors: the default shows at rest and is restored on lift or cancel, and
		// the darker highlight shows only while a finger is down.
		final int finalDefaultColor = Color.argb(255, 74, 175, 205);
		final int finalHighlightColor = Color.argb(255, 39, 93, 109);

		// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Check to see if the user is already logged in
		// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		final RelativeLayout layoutContactUsEmail = (RelativeLayout) findViewById(R.id.contact_us_email_layout);
		// The logged user is read once here and captured by the touch listener, so a login or
		// logout after creation is not seen when submitting.
		final CFUser user = LPSharedManager.sharedManager().getLoggedUser();

		if (user != null) {

			// email 
			layoutContactUsEmail.setVisibility(View.GONE);
		}

		// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// When any edit flds change we reset the background colour from red
		// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		
		// layout
		final RelativeLayout layoutContactUsSubject = (RelativeLayout) findViewById(R.id.contact_us_subject_layout);
		// edit text
		final EditText editTextContactUsSubject = (EditText) findViewById(R.id.contact_us_subject_edit_text);
		editTextContactUsSubject.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Any edit, including deleting text, restores the normal background and so clears
				// the red warning set when submit found this field empty.
				layoutContactUsSubject.setBackgroundColor(getResources().getColor(R.color.atlas_background_blue));
			}
		});

		// layout
		final RelativeLayout layoutContactUsMessage = (RelativeLayout) findViewById(R.id.contact_us_desc_layout);
		// edit text
		final EditText editTextContactUsMessage = (EditText) findViewById(R.id.contact_us_desc_edit_text);
		editTextContactUsMessage.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {

				layoutContactUsMessage.setBackgroundColor(getResources().getColor(R.color.atlas_background_blue));
			}
		});

		// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		// Update submit button
		// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

		this.buttonUpdateSubmit = (Button) findViewById(R.id.buttonUpdateSubmit);
		this.buttonUpdateSubmit.setBackgroundColor(finalDefaultColor);
		// Raw touches are handled instead of clicks so the color can change on press; returning
		// true for ACTION_DOWN claims the gesture, so the later UP and CANCEL events reach this
		// listener.
		this.buttonUpdateSubmit.setOnTouchListener(new View.OnTouchListener() {
		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					{
						buttonUpdateSubmit.setBackgroundColor(finalHighlightColor);
						return true;
					}
					case MotionEvent.ACTION_UP:
					{
						// Submission runs on every ACTION_UP, including a finger lifted outside
						// the button's bounds, and the keyboard is hidden before the fields are
						// read.
						hideKeyboard();

						final EditText editTextEmail = (EditText) findViewById(R.id.contact_us_email_edit_text);

						String email = editTextEmail.getText().toString();

						// With a logged user, the hidden email field is ignored and the account
						// email replaces whatever it held.
						if (user != null) {
							email = user.email;
						}

						String subject = editTextContactUsSubject.getText().toString();
						String message = editTextContactUsMessage.getText().toString();
						
						// All three values must be non-empty; only the length is checked, so a
						// single space counts as filled in.
						if(subject.length() != 0 && message.length() != 0 && email.length() != 0)
						{
							// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
							// send
							// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
			
							LPSharedManager.sharedManager().chargeFunctions.contactUs(subject,
																					  message,
																					  email,
																					  new LanlaVio_2.CFContactUsListener()
							{
									@Override
									public void successful() {

										// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
										// Show an alert that the update was successful
										// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

										final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);

										// Outside touches cannot dismiss this dialog, and
										// dismissing it by any means runs the listener below,
										// which calls finish().
										dialogBuilder.withTitle(getResources().getString(R.string.UpdateUserSuccessTitle))
														.withTitleColor("#FFFFFF")
														.withDividerColor("#55000000")
														.withMessage(getResources().getString(R.string.ContactUsSendSuccessDescription))
														.withMessageColor("#FFFFFFFF")
														.withDialogColor(Color.argb(255, 162, 185, 58))
														.withEffect(Effectstype.Fadein)
														.isCancelableOnTouchOutside(false)
														.setOnDismissListener(new DialogInterface.OnDismissListener()
														{
																@Override
																public void onDismiss(DialogInterface dialog) {

																	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////
																	// Close this screen
																	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////

																	finish();
																}
														});

										dialogBuilder.show();

										Handler handler = new Handler();
										// After 1500 ms the dialog is dismissed, which fires the
										// dismiss listener above and closes the screen without any
										// user input.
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
										// Built like the success dialog but red and with no
										// dismiss listener, so the 1500 ms timer below only closes
										// the dialog.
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
						}
						else
						{
							

							// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
							// Warn the user that the fields are empty
							// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

							if(subject.length() == 0)
							{
								// Each empty field is marked on its own, so two or three rows can
								// turn red and shake at once; the watchers above clear the subject
								// and message rows on their next edit.
								layoutContactUsSubject.setBackgroundColor(Color.argb(255, 225, 82, 7));
	
								Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
								layoutContactUsSubject.startAnimation(shake);
							}
	
							// desc
							if(message.length() == 0)
							{
								// background
								layoutContactUsMessage.setBackgroundColor(Color.argb(255, 225, 82, 7));
		
								// animate
								Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
								layoutContactUsMessage.startAnimation(shake);
							}
							
							// email
							if(email.length() == 0)
							{
								// When a user is logged in this row is hidden, so this warning is
								// only visible to a guest.
								layoutContactUsEmail.setBackgroundColor(Color.argb(255, 225, 82, 7));
	
								Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
								layoutContactUsEmail.startAnimation(shake);
							}
						}
					}
					// ACTION_UP has no return, so it falls through to here: after every submit
					// attempt the button goes back to its default color and the touch is consumed.
					case MotionEvent.ACTION_CANCEL:
					{
						buttonUpdateSubmit.setBackgroundColor(finalDefaultColor);
						return true;
					}
				}
					
				// Move and other actions are consumed too, without any color change.
				return true;
			}
		});
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onResume()
	{
		super.onResume();
		
		this.prepareActionBar();
	}

	@Override
	protected void onPause()
	{
		super.onPause();   
	}
	
	/**
	 * Fills the action bar views from the layout: the title text, and a visible back arrow whose
	 * tap finishes this activity.
	 */
	private void prepareActionBar() {

		// title
		TextView titleText = (TextView) findViewById(R.id.actionbar_title_text);
		titleText.setText(R.string.ContactUsTitle);
		
		// return
		ImageView menuBtn = (ImageView) findViewById(R.id.actionbar_left_btn);
		menuBtn.setImageResource(R.drawable.atlas_ctl_btn_back);
		menuBtn.setVisibility(View.VISIBLE);
		menuBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();
			}
		});
	}

	public void hideKeyboard()
	{
		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

		// check if no view has focus:
		View view = getCurrentFocus();
		// getCurrentFocus returns null when nothing in the window has focus; then there is no
		// window token to hide the keyboard from, so nothing is done.
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
