/*
 * Lists the friends held in LPSharedManager's static friendsList, one contact cell per friend. The
 * inner adapter reads that shared list directly on every count, item and view request, so rows
 * reflect whatever the list holds when the ListView asks. onResume only toggles the empty view,
 * based on whether the list has entries. Each cell shows the friend's name, mobile and email,
 * hides the invite controls of the shared cell layout and starts an asynchronous avatar download
 * through getImage.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFUser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class FriendsActivity extends Activity {

	@SuppressWarnings("unused")
	private static final String TAG = FriendsActivity.class.getSimpleName();
	
	// Adapter for the Listview
	public LPContactsListViewAdapter contactsListAdapter;
	public ListView contactsListView;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invites_received_activity);

		contactsListAdapter = new LPContactsListViewAdapter(this);

		contactsListView = (ListView) findViewById(R.id.listViewInvitesReceived);
		contactsListView.setAdapter(contactsListAdapter);
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		this.prepareActionBar();
		
		// The empty view is decided only here, so it reflects the list size at resume time, not
		// later changes made while the screen is showing.
		if(LPSharedManager.friendsList.size() > 0)
		{
			findViewById(R.id.emptyView).setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		
		super.onPause();   
	}
	
	private void prepareActionBar() {

		// title
		TextView titleText = (TextView) findViewById(R.id.actionbar_title_text);
		titleText.setText(R.string.MenuViewFriendsButton);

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
	
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Listview
	// ////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// Adapter holds data information for listview
	public class LPContactsListViewAdapter extends BaseAdapter {

		private FriendsActivity activity = null;

		public LPContactsListViewAdapter(FriendsActivity act) {

			activity = act;
		}

		@Override
		public int getCount() {

			return LPSharedManager.friendsList.size();
		}

		@Override
		public Object getItem(int position) {

			return LPSharedManager.friendsList.get(position);
		}

		@Override
		public long getItemId(int position) {

			// Positions double as ids, because the items offer no other key here.
			return position;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			CFUser friend = LPSharedManager.friendsList.get(position);

			// A new cell is inflated on every call and convertView is not reused, so a late avatar
			// download can only land on the cell it was started for.
			View v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.contact_cell, null);

			TextView textViewName = (TextView) v.findViewById(R.id.textViewName);
			textViewName.setText(friend.firstName + " " + friend.lastName);

			TextView textViewMobile = (TextView) v.findViewById(R.id.textViewMobile);
			textViewMobile.setText(friend.mobile);

			TextView textViewEmail = (TextView) v.findViewById(R.id.textViewEmail);
			textViewEmail.setText(friend.email);

			ImageView imageViewAvatar = (ImageView) v.findViewById(R.id.imageViewAvatar);

			if (friend.avatar != null)
			{
				// The resize query is appended to the stored avatar URL; with no avatar, the
				// layout's default image stays.
				getImage(imageViewAvatar, friend.avatar + "?resize=100x100");
			}

			// hide the invite controls of the shared cell layout
			v.findViewById(R.id.buttonAcceptSubmit).setVisibility(View.GONE);
			v.findViewById(R.id.buttonUpdateSubmit).setVisibility(View.GONE);
			v.findViewById(R.id.textViewStatus).setVisibility(View.GONE);
			v.findViewById(R.id.checkBoxInvite).setVisibility(View.GONE);

			return v;
		}
	}
	
	
	/**
	 * Fetches imageURL with a fresh AsyncHttpClient and, on success, decodes the bytes into a
	 * center-cropped bitmap on the given view. A decode exception is caught and printed, and a
	 * failed request leaves the view unchanged.
	 */
	public void getImage(final ImageView imageViewAvatar, String imageURL) {

		AsyncHttpClient client = new AsyncHttpClient();
		if (imageURL != null) {
			client.get(imageURL, new BinaryHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

					try {
						imageViewAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imageViewAvatar.setImageBitmap(BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length));
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {

				}

			});
		}

	};
}
