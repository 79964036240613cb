/*
 * Builds a list screen of toggles and a range slider that edit the charging-location search
 * filters held in the shared `LPSharedManager` instance. After the keytables load, seven filter
 * definitions are fetched into fields. The inner adapter turns each definition into a title row
 * followed by rows of two choices. Every toggle writes the choice into one of the manager's
 * selection sets, saves it, and calls `filterChanged()` so the locations screen refreshes its
 * filter button and its results. Socket buttons also download an image, tint it white and scale it
 * to 70 dp high, using the two static bitmap helpers at the end.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFFilter;
import LanlaVio.CFFilterSockets;
import LanlaVio.CFSocket;
import LanlaVio.LanlaVio_2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

/**
 * The fragment keeps no selections of its own: every toggle reads and writes the sets on
 * `LPSharedManager.sharedManager()`, so these views always reflect the shared state.
 */
public class LPFilterActivity extends ListFragment {
	

	// Variables
	private LPFilterListViewAdapter adapter = null;
	/**
	 * Posts the delayed search that the power slider schedules, so a drag of the thumbs triggers
	 * one refresh instead of one per movement.
	 */
	public Handler handlerSearch = new Handler();
	/**
	 * Holds the pending search task so the next slider change can cancel it before posting a new
	 * one; it is null until the slider first moves.
	 */
	public Runnable runnableSearch = null;
	/**
	 * These filter definitions stay null until the keytables have loaded, and the adapter treats a
	 * null filter as a section with no rows.
	 */
	private CFFilter currentType = null;
	private CFFilter status = null;
	/**
	 * Socket choices come as a list of `CFSocket` objects rather than the title-to-key map the
	 * other filters use.
	 */
	private CFFilterSockets sockets = null;
	private CFFilter activation = null;
	private CFFilter power = null;
	private CFFilter payments = null;
	private CFFilter access = null;
	
	
	// Load the View
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the Layout and Setup the view items
		return inflater.inflate(R.layout.lpfilter_activity, null);
	}
	
	
	// Setup the View once all the views have loaded and setup the adapter
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
	{
		// Must run first so the activity exists and the list view from `onCreateView` is in place
		// before `getListView()` is called.
		super.onActivityCreated(savedInstanceState);
		
		// Initiate the ListView adapter
		adapter = new LPFilterListViewAdapter(getActivity());
		// The adapter is attached before the filters exist, so the first layout pass shows an
		// empty list until `successful()` fills the fields and notifies it.
		getListView().setAdapter(adapter);
		
		// Load the keytables
		LPSharedManager.sharedManager().chargeFunctions.loadKeytables(new LanlaVio_2.CFKeytablesListener()
		{
			// Fetches each filter only if its field is still null, so a repeated load keeps the
			// definitions already held. It then notifies the adapter so the row counts are
			// recomputed from the new data.
			@Override
			public void successful()
			{
				if (status == null) status = LPSharedManager.sharedManager().getFilter("status");
				if (sockets == null) sockets = LPSharedManager.sharedManager().getFilterSockets();
				if (activation == null) activation = LPSharedManager.sharedManager().getFilter("activation");
				if (power == null) power = LPSharedManager.sharedManager().getFilter("power");
				if (currentType == null) currentType = LPSharedManager.sharedManager().getFilter("currentType");
				if (payments == null) payments = LPSharedManager.sharedManager().getFilter("payments");
				if (access == null) access = LPSharedManager.sharedManager().getFilter("access");
				adapter.notifyDataSetChanged();
			}

			// Errors are ignored, so the filter fields stay null and any section without a
			// definition contributes no rows.
			@Override
			public void failure(Throwable error)
			{
				
			}
		});
	}
	
	// Setup on resume
	public void onResume()
	{
		// The adapter was created in `onActivityCreated`, which runs before `onResume`, so it is
		// not null here.
		super.onResume();
		// Reloads the stored selections first, so the redraw below shows them and the filter
		// button reflects them.
		LPSharedManager.sharedManager().loadFilterData();
		LPSharedManager.sharedManager().locationsActivity.refreshFilterButton();
		// Rebuilds the visible rows so each button's YES/NO state matches the reloaded selection
		// sets.
		adapter.notifyDataSetChanged();
	}
	
	
	// List view adapter Class
	public class LPFilterListViewAdapter extends BaseAdapter
	{
		/**
		 * Keeps the host activity so rows can be inflated through its application context.
		 */
		public LPFilterListViewAdapter(FragmentActivity activity)
		{
			this.activity = activity;
		}
		private FragmentActivity activity = null;
		/**
		 * Rows per section, cached by `getCount()` and read by `getView()` to map a position to
		 * its section. A section whose filter is null keeps its previous count, which starts at 0.
		 */
		private int statuses;
		private int socketss;
		private int activations;
		private int powers;
		private int currentTypes;
		private int paymentss;
		private int accesss;
		
		// Setup the List size
		public int getCount()
		{
			// Each row shows two choices, so the count is half the entries rounded up by
			// `Math.round`. For example, 5 entries give 2.5, which rounds to 3 rows, the last
			// holding one choice; 4 entries give 2 rows; 0 entries give 0 rows.
			if (status != null) statuses = Math.round((float) status.data.size() / 2);
			if (sockets != null) socketss = Math.round((float) sockets.sockets.size() / 2);
			if (activation != null) activations = Math.round((float) activation.data.size() / 2);
			if (power != null) powers = Math.round((float) power.data.size() / 2);
			if (currentType != null) currentTypes = Math.round((float) currentType.data.size() / 2);
			if (payments != null) paymentss = Math.round((float) payments.data.size() / 2);
			if (access != null) accesss = Math.round((float) access.data.size() / 2);
			
			// Only sections with at least one row get a title row, so an empty or missing filter
			// adds neither a title nor rows.
			int sections = 0;
			if (statuses > 0) 		sections += 1;
			if (socketss > 0) 		sections += 1;
			if (activations > 0) 	sections += 1;
			if (powers > 0) 		sections += 1;
			if (currentTypes > 0) 	sections += 1;
			if (paymentss > 0) 		sections += 1;
			if (accesss > 0) 		sections += 1;
			
			// Total list length is every title row plus every choice row. For example, status 3,
			// sockets 2 and nothing else gives 2 + 3 + 2 = 7 positions.
			return sections + statuses + socketss + activations + powers + currentTypes + paymentss + accesss;
		}
		public Object getItem(int position)
		{
			// Rows are built straight from the filter fields in `getView`, so there is no item
			// object to return.
			return null;
		}
		public long getItemId(int position)
		{
			// Every row reports id 0, because rows are identified only by their position.
			return 0;
		}
		
		// Rows are not selectable
		@Override
		public boolean isEnabled(int position)
		{
			// Taps reach only the buttons inside each row, never the row itself.
			return false;
		}
		
		
		// Setup the List items
		public View getView(final int position, View convertView, ViewGroup parent)
		{
            // Create variables for use in the List view
			View view = null;
			
            // Load the Views
            if (position == 0) // Status Title
            {
        		// Each call inflates a fresh row and ignores `convertView`, because the row type
        		// changes with position.
        		view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_section_cell, null);
        		
        		// Init view items
        		TextView textView = (TextView) view.findViewById(R.id.textView);
        		textView.setText(status.title);
            }
            else if (position > 0 && position <= statuses) // Status
            {
        		// The left choice of row p is key 2p-2 and the right is key 2p-1, so positions
        		// depend on `keySet()` returning keys in the same order on every call.
        		Object[] keys = status.data.keySet().toArray();
        		view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_cell_two_button, null);

        		// Init view items
        		final String titleLeft = "" + keys[(position*2)-2];
        		// The map goes from the shown title to the key stored in the selection set. The
        		// button state is tested against that key, not the title.
        		final String keyLeft = status.data.get(titleLeft);
        		TextView textViewLeft = (TextView) view.findViewById(R.id.textViewLeft);
        		textViewLeft.setText(titleLeft);
        		final Button buttonLeft = (Button) view.findViewById(R.id.buttonLeft);
        		
        		// A choice counts as on when its key is in `filterStatus`. YES text and the
        		// selected state are kept together so the click handler can read the state back
        		// from the view.
        		if (LPSharedManager.sharedManager().filterStatus.contains(keyLeft))
        		{
        			buttonLeft.setText(R.string.FilterViewButtonYES);
        			buttonLeft.setSelected(true);
        		}
        		else
        		{
        			buttonLeft.setText(R.string.FilterViewButtonNO);
        			buttonLeft.setSelected(false);
        		}
            	
        		buttonLeft.setOnClickListener(new View.OnClickListener()
        		{
            		@Override
            		public void onClick(View v)
            		{
            			// The button's own selected flag decides whether this click turns the
            			// choice off or on, so the set and the view stay in step as long as only
            			// these handlers change them.
            			if (v.isSelected())
            			{
            				LPSharedManager.sharedManager().filterStatus.remove(keyLeft);
            				buttonLeft.setText(R.string.FilterViewButtonNO);
            				buttonLeft.setSelected(false);
            			}
            			else
            			{
            				LPSharedManager.sharedManager().filterStatus.add(keyLeft);
            				buttonLeft.setText(R.string.FilterViewButtonYES);
            				buttonLeft.setSelected(true);
            			}
            			// Saves before notifying, so the locations screen refreshes with the
            			// stored filter. Toggles refresh at once, unlike the slider, which waits.
            			LPSharedManager.sharedManager().saveFilterData();
                		filterChanged();
            		}
            	});
            	
                // Load the Right Item
        		if ((position*2)-1 < keys.length)
        		{
        			// Reached only when index 2p-1 exists. With 5 keys, row 3 uses index 4 on the
        			// left, and index 5 fails the check above, so that row has no right choice.
        			final String titleRight = "" + keys[(position*2)-1];
        			final String keyRight = status.data.get(titleRight);
            		TextView textViewRight = (TextView) view.findViewById(R.id.textViewRight);
            		textViewRight.setText(titleRight);
        			final Button buttonRight = (Button) view.findViewById(R.id.buttonRight);
            		
                	if (LPSharedManager.sharedManager().filterStatus.contains(keyRight))
                	{
                		buttonRight.setText(R.string.FilterViewButtonYES);
                		buttonRight.setSelected(true);
            		}
            		else
            		{
            			buttonRight.setText(R.string.FilterViewButtonNO);
            			buttonRight.setSelected(false);
            		}
                	
            		buttonRight.setOnClickListener(new View.OnClickListener()
            		{
                		@Override
                		public void onClick(View v)
                		{
                			if (v.isSelected())
                			{
                				LPSharedManager.sharedManager().filterStatus.remove(keyRight);
                				buttonRight.setText(R.string.FilterViewButtonNO);
                				buttonRight.setSelected(false);
                			}
                			else
                			{
                				LPSharedManager.sharedManager().filterStatus.add(keyRight);
                				buttonRight.setText(R.string.FilterViewButtonYES);
                				buttonRight.setSelected(true);
                			}
                			LPSharedManager.sharedManager().saveFilterData();
                    		filterChanged();
                		}
                	});
        		}
        		else // Hide the View
        		{
        			// The right half is made invisible rather than gone, so the left choice keeps
        			// the same width and position as in full rows.
        			LinearLayout linearLayoutRight = (LinearLayout) view.findViewById(R.id.linearLayoutRight);
        			linearLayoutRight.setVisibility(View.INVISIBLE);
        		}
            }
            else if (position == (statuses+1))  // Sockets Title
            {
        		// Sockets start right after the status rows, for example at position 4 when the
        		// status section has 3 rows.
        		view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_section_cell, null);
        		
        		// Init view items
        		TextView textView = (TextView) view.findViewById(R.id.textView);
        		textView.setText(sockets.title);
            }
            else if(position > (statuses+1) && position <= (statuses+socketss+1))  // Add Sockets
            {
        		// `sCell` is the 1-based row within the socket section. With statuses at 3,
        		// position 5 gives `sCell` 1 and uses socket indexes 0 and 1.
        		int sCell = (position-statuses-1);
        		view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_cell_socket, null);

        		// Init view items
        		CFSocket socketLeft = sockets.sockets.get((sCell*2)-2);
        		
        		final Button buttonLeft = (Button) view.findViewById(R.id.buttonLeft);
        		// Socket buttons show the socket title and its format title as text, with the
        		// image drawn above them once the download finishes.
        		buttonLeft.setText(socketLeft.title + " " + socketLeft.socketFormatTitle);
            	String imageInfo = socketLeft.socketFormatImage;
            	// A resize query is added to the image address before download. The left button
            	// asks for 200x and the right one, below, for 300x. `getImage` then scales the
            	// result to 70 dp high in either case.
            	imageInfo = imageInfo + "?resize=200x";
                getImage(buttonLeft, imageInfo);
        		
        		// Socket selections are stored by `socketFormatKey` in `filterSocket`. Here the
        		// selected state alone marks a choice, with no YES/NO text.
        		if (LPSharedManager.sharedManager().filterSocket.contains(socketLeft.socketFormatKey))
        		{
        			buttonLeft.setSelected(true);
        		}
        		else
        		{
        			buttonLeft.setSelected(false);
        		}

        		// Same toggle rule as the other sections: read the button's selected flag, update
        		// `filterSocket`, save, then refresh the locations screen.
        		buttonLeft.setOnClickListener(new View.OnClickListener()
        		{
            		@Override
            		public void onClick(View v)
            		{
            			if (v.isSelected())
            			{
            				LPSharedManager.sharedManager().filterSocket.remove(socketLeft.socketFormatKey);
            				buttonLeft.setSelected(false);
            			}
            			else
            			{
            				LPSharedManager.sharedManager().filterSocket.add(socketLeft.socketFormatKey);
            				buttonLeft.setSelected(true);
            			}
            			LPSharedManager.sharedManager().saveFilterData();
                		filterChanged();
            		}
            	});
            	
                // Load the Right Item
        		final Button buttonRight = (Button) view.findViewById(R.id.buttonRight);
        		// An odd number of sockets leaves the last row with only a left button.
        		if ((sCell*2)-1 < sockets.sockets.size())
        		{
        		CFSocket socketRight = sockets.sockets.get((sCell*2)-1);
        		
        		buttonRight.setText(socketRight.title + " " + socketRight.socketFormatTitle);
        		imageInfo = socketRight.socketFormatImage;
            	imageInfo = imageInfo + "?resize=300x";
                getImage(buttonRight, imageInfo);
            		
            	if (LPSharedManager.sharedManager().filterSocket.contains(socketRight.socketFormatKey))
            	{
            		buttonRight.setSelected(true);
            	}
            	else
            	{
            		buttonRight.setSelected(false);
            	}
                	
            	buttonRight.setOnClickListener(new View.OnClickListener()
            	{
            		@Override
            		public void onClick(View v)
            		{
            			if (v.isSelected())
            			{
            				LPSharedManager.sharedManager().filterSocket.remove(socketRight.socketFormatKey);
            				buttonRight.setSelected(false);
            			}
            			else
            			{
            				LPSharedManager.sharedManager().filterSocket.add(socketRight.socketFormatKey);
            				buttonRight.setSelected(true);
            			}
            			LPSharedManager.sharedManager().saveFilterData();
                		filterChanged();
            		}
            	});
        		}
        		else // Hide the View
        		{
        			// Only the right button is hidden here, since the socket row layout has no
        			// separate right container.
        			buttonRight.setVisibility(View.INVISIBLE);
        		}
            }
            else if (position == (statuses+socketss+2)) // Activation Title
            {
        		// Activation title: two earlier title rows plus the status and socket rows come
        		// before it.
        		view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_section_cell, null);
        		
        		// Init view items
        		TextView textView = (TextView) view.findViewById(R.id.textView);
        		textView.setText(activation.title);
            }
            else if (position > (statuses+socketss+2) && position <= (statuses+socketss+activations+2)) // Activation
            {
        		Object[] keys = activation.data.keySet().toArray();
        		// Subtracting the earlier rows and the two earlier titles gives the 1-based row
        		// within activation, mapped to keys 2n-2 and 2n-1 as for status.
        		int aCell = (position-statuses-socketss-2);
        		view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_cell_two_button, null);

        		// Init view items
        		final String titleLeft = "" + keys[(aCell*2)-2];
        		final String keyLeft = activation.data.get(titleLeft);
        		TextView textViewLeft = (TextView) view.findViewById(R.id.textViewLeft);
        		textViewLeft.setText(titleLeft);
        		final Button buttonLeft = (Button) view.findViewById(R.id.buttonLeft);
        		
        		// Activation choices are stored in `filterActivation`, with the same YES/NO and
        		// selected-state pairing as status.
        		if (LPSharedManager.sharedManager().filterActivation.contains(keyLeft))
        		{
        			buttonLeft.setText(R.string.FilterViewButtonYES);
        			buttonLeft.setSelected(true);
        		}
        		else
        		{
        			buttonLeft.setText(R.string.FilterViewButtonNO);
        			buttonLeft.setSelected(false);
        		}
            	
        		buttonLeft.setOnClickListener(new View.OnClickListener()
        		{
            		@Override
            		public void onClick(View v)
            		{
            			if (v.isSelected())
            			{
            				LPSharedManager.sharedManager().filterActivation.remove(keyLeft);
            				buttonLeft.setText(R.string.FilterViewButtonNO);
            				buttonLeft.setSelected(false);
            			}
            			else
            			{
            				LPSharedManager.sharedManager().filterActivation.add(keyLeft);
            				buttonLeft.setText(R.string.FilterViewButtonYES);
            				buttonLeft.setSelected(true);
            			}
            			LPSharedManager.sharedManager().saveFilterData();
                		filterChanged();
            		}
            	});
            	
                // Load the Right Item
        		if ((aCell*2)-1 < keys.length)
        		{
        			final String titleRight = "" + keys[(aCell*2)-1];
        			final String keyRight = activation.data.get(titleRight);
            		TextView textViewRight = (TextView) view.findViewById(R.id.textViewRight);
            		textViewRight.setText(titleRight);
        			final Button buttonRight = (Button) view.findViewById(R.id.buttonRight);
            		
                	if (LPSharedManager.sharedManager().filterActivation.contains(keyRight))
                	{
                		buttonRight.setText(R.string.FilterViewButtonYES);
                		buttonRight.setSelected(true);
            		}
            		else
            		{
            			buttonRight.setText(R.string.FilterViewButtonNO);
            			buttonRight.setSelected(false);
            		}
                	
            		buttonRight.setOnClickListener(new View.OnClickListener()
            		{
                		@Override
                		public void onClick(View v)
                		{
                			if (v.isSelected())
                			{
                				LPSharedManager.sharedManager().filterActivation.remove(keyRight);
                				buttonRight.setText(R.string.FilterViewButtonNO);
                				buttonRight.setSelected(false);
                			}
                			else
                			{
                				LPSharedManager.sharedManager().filterActivation.add(keyRight);
                				buttonRight.setText(R.string.FilterViewButtonYES);
                				buttonRight.setSelected(true);
                			}
                			LPSharedManager.sharedManager().saveFilterData();
                    		filterChanged();
                		}
                	});
        		}
        		else // Hide the View
        		{
        			LinearLayout linearLayoutRight = (LinearLayout) view.findViewById(R.id.linearLayoutRight);
        			linearLayoutRight.setVisibility(View.INVISIBLE);
        		}
            }
            else if (position == (statuses+socketss+activations+3)) // Payments Title
            {
        		// Payments come after activation in this list, with a third title row counted in
        		// the offset.
        		view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_section_cell, null);
        		
        		// Init view items
        		TextView textView = (TextView) view.findViewById(R.id.textView);
        		textView.setText(payments.title);
            }
            else if (position > (statuses+socketss+activations+3) && position <= (statuses+socketss+activations+paymentss+3)) // Payments
            {
        		Object[] keys = payments.data.keySet().toArray();
        		// `pCell` is the 1-based payments row, found by removing all earlier rows and the
        		// three earlier titles.
        		int pCell = (position-statuses-socketss-activations-3);
        		view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_cell_two_button, null);

        		// Init view items
        		final String titleLeft = "" + keys[(pCell*2)-2];
        		// Payment choices are stored in `filterPayment`.
        		final String keyLeft = payments.data.get(titleLeft);
        		TextView textViewLeft = (TextView) view.findViewById(R.id.textViewLeft);
        		textViewLeft.setText(titleLeft);
        		final Button buttonLeft = (Button) view.findViewById(R.id.buttonLeft);
        		
        		if (LPSharedManager.sharedManager().filterPayment.contains(keyLeft))
        		{
        			buttonLeft.setText(R.string.FilterViewButtonYES);
        			buttonLeft.setSelected(true);
        		}
        		else
        		{
        			buttonLeft.setText(R.string.FilterViewButtonNO);
        			buttonLeft.setSelected(false);
        		}
            	
        		buttonLeft.setOnClickListener(new View.OnClickListener()
        		{
            		@Override
            		public void onClick(View v)
            		{
            			if (v.isSelected())
            			{
            				LPSharedManager.sharedManager().filterPayment.remove(keyLeft);
            				buttonLeft.setText(R.string.FilterViewButtonNO);
            				buttonLeft.setSelected(false);
            			}
            			else
            			{
            				LPSharedManager.sharedManager().filterPayment.add(keyLeft);
            				buttonLeft.setText(R.string.FilterViewButtonYES);
            				buttonLeft.setSelected(true);
            			}
            			
            			LPSharedManager.sharedManager().saveFilterData();
                		filterChanged();
            		}
            	});
            	
                // Load the Right Item
        		if ((pCell*2)-1 < keys.length)
        		{
        			final String titleRight = "" + keys[(pCell*2)-1];
        			final String keyRight = payments.data.get(titleRight);
            		TextView textViewRight = (TextView) view.findViewById(R.id.textViewRight);
            		textViewRight.setText(titleRight);
        			final Button buttonRight = (Button) view.findViewById(R.id.buttonRight);
            		
                	if (LPSharedManager.sharedManager().filterPayment.contains(keyRight))
                	{
                		buttonRight.setText(R.string.FilterViewButtonYES);
                		buttonRight.setSelected(true);
            		}
            		else
            		{
            			buttonRight.setText(R.string.FilterViewButtonNO);
            			buttonRight.setSelected(false);
            		}
                	
            		buttonRight.setOnClickListener(new View.OnClickListener()
            		{
                		@Override
                		public void onClick(View v)
                		{
                			if (v.isSelected())
                			{
                				LPSharedManager.sharedManager().filterPayment.remove(keyRight);
                				buttonRight.setText(R.string.FilterViewButtonNO);
                				buttonRight.setSelected(false);
                			}
                			else
                			{
                				LPSharedManager.sharedManager().filterPayment.add(keyRight);
                				buttonRight.setText(R.string.FilterViewButtonYES);
                				buttonRight.setSelected(true);
                			}
                			LPSharedManager.sharedManager().saveFilterData();
                    		filterChanged();
                		}
                	});
        		}
        		else // Hide the View
        		{
        			LinearLayout linearLayoutRight = (LinearLayout) view.findViewById(R.id.linearLayoutRight);
        			linearLayoutRight.setVisibility(View.INVISIBLE);
        		}
            }
            else if (position == (statuses+socketss+activations+paymentss+4)) // Power Title
            {
        		// The power section has a title and then one slider row, at the next position.
        		view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_section_cell, null);
        		
        		// Init view items
        		TextView textView = (TextView) view.findViewById(R.id.textView);
        		textView.setText(power.title);
            }
            else if (position == (statuses+socketss+activations+paymentss+5)) // Power Maximum and minimum
            {
        		// A fresh slider is built whenever this row is created, because the row view is
        		// inflated anew each time.
        		view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_cell_range_slider, null);
        		
        		// Init view items
        		final TextView textViewLeft = (TextView) view.findViewById(R.id.textViewLeft);
        		// The labels show the stored selection, as the slider thumbs below do.
        		textViewLeft.setText(String.format(Locale.ENGLISH, "%.1f", LPSharedManager.sharedManager().filterPowerMinimumValue) + " kW");
        		
        		// The maximum label formats the stored value with one decimal and an English
        		// locale, so the decimal separator is always a dot, for example `22.0 kW`.
        		final TextView textViewRight = (TextView) view.findViewById(R.id.textViewRight);
        		textViewRight.setText(String.format(Locale.ENGLISH, "%.1f", LPSharedManager.sharedManager().filterPowerMaximumValue) + " kW");
        		
        		LinearLayout linearLayoutRangeSeekBar = (LinearLayout) view.findViewById(R.id.linearLayoutRangeSeekBar);
        		// Slider bounds come from the static limits on `LPSharedManager`. The thumbs start
        		// at the stored minimum and maximum.
        		final RangeSeekBar<Float> seekBar = new RangeSeekBar<Float>(LPSharedManager.minimumPowerSelect, LPSharedManager.maximumPowerSelect, activity.getApplicationContext());
        		seekBar.setSelectedMinValue(LPSharedManager.sharedManager().filterPowerMinimumValue);
		 		seekBar.setSelectedMaxValue(LPSharedManager.sharedManager().filterPowerMaximumValue);

		 		// Set the selected listener for the slider
		 		seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Float>()
		 		{
		 			@Override
		 			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Float minValue, Float maxValue)
		 			{
		 				// Only one thumb is handled per call, and the minimum is checked first. A
		 				// change is taken as a minimum move whenever it differs from the stored
		 				// minimum.
		 				if (minValue.floatValue() != LPSharedManager.sharedManager().filterPowerMinimumValue)
			 	           	{
			 				// Keeps the minimum from going below 0.
			 				if (minValue < 0)
			 					minValue = 0f;
			 					
			 				else if (minValue > (maxValue-10))
			 				{
			 					// Keeps the thumbs at least 10 apart. With the maximum at 50 and
			 					// the minimum dragged to 45, the minimum becomes 40 and the thumb
			 					// is moved back to match.
			 					minValue = maxValue-10;
			 					seekBar.setSelectedMinValue(minValue);
			 				}
			 				textViewLeft.setText(String.format(Locale.ENGLISH, "%.1f", minValue) + " kW");
			 				LPSharedManager.sharedManager().filterPowerMinimumValue = minValue;
			 				LPSharedManager.sharedManager().saveFilterData();
			 			}
		 				else if (maxValue.floatValue() != LPSharedManager.sharedManager().filterPowerMaximumValue)
			 			{
		 					// Keeps the maximum within the slider's upper limit from
		 					// `maximumPowerSelect`.
		 					if (maxValue > LPSharedManager.maximumPowerSelect) maxValue = LPSharedManager.maximumPowerSelect;
		 					else if (maxValue < minValue+10) 
		 					{
		 						// Same 10 gap from the other side. With the minimum at 20 and the
		 						// maximum dragged to 25, the maximum becomes 30 and the thumb is
		 						// moved to it.
		 						maxValue = minValue+10;
		 						seekBar.setSelectedMaxValue(maxValue);
		 					}
		 					textViewRight.setText(String.format(Locale.ENGLISH, "%.1f", maxValue) + " kW");
		 					// The value is stored and saved at once, while the list refresh is
		 					// left to the delayed task below.
		 					LPSharedManager.sharedManager().filterPowerMaximumValue = maxValue;
		 					LPSharedManager.sharedManager().saveFilterData();
			 			}

		 				// Start a search in a second unless the user slides again
		 				if (runnableSearch != null)
		 				{
		 					// Cancels the search scheduled by the previous slider change, so only
		 					// the last change in a drag runs it.
		 					handlerSearch.removeCallbacks(runnableSearch);
		 				}
		 				// Assigns and posts in one step, so `runnableSearch` always points at the
		 				// task currently waiting. The search runs 1000 ms after the last change.
		 				handlerSearch.postDelayed(runnableSearch = new Runnable()
		 				{
		 					public void run()
		 					{
		 						filterChanged();
		 					}
		 				}, 1000);
		 			}
		 		});
		 		// Add view to layout
		 		linearLayoutRangeSeekBar.addView(seekBar);
            }
            else if (position == (statuses+socketss+activations+paymentss+powers+5))  // Current Type Title
            {
        		// Current-type title: it comes after the power section, with `powers` counted as
        		// that section's rows.
        		view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_section_cell, null);
        		
        		// Init view items
        		TextView textView = (TextView) view.findViewById(R.id.textView);
        		textView.setText(currentType.title);
            }
            else if (position > (statuses+socketss+activations+paymentss+powers+5) && position <= (statuses+socketss+activations+paymentss+powers+currentTypes+5)) // Current Types
            {
        		Object[] keys = currentType.data.keySet().toArray();
        		// `cTCell` is the 1-based row within the current-type section, mapped to keys 2n-2
        		// and 2n-1.
        		int cTCell = (position-statuses-socketss-activations-paymentss-powers-5);
        		view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_cell_two_button, null);

        		// Init view items
        		final String titleLeft = "" + keys[(cTCell*2)-2];
        		// Current-type choices are stored in `filterCurrentType`.
        		final String keyLeft = currentType.data.get(titleLeft);
        		TextView textViewLeft = (TextView) view.findViewById(R.id.textViewLeft);
        		textViewLeft.setText(titleLeft);
        		final Button buttonLeft = (Button) view.findViewById(R.id.buttonLeft);
        		
        		if (LPSharedManager.sharedManager().filterCurrentType.contains(keyLeft))
        		{
        			buttonLeft.setText(R.string.FilterViewButtonYES);
        			buttonLeft.setSelected(true);
        		}
        		else
        		{
        			buttonLeft.setText(R.string.FilterViewButtonNO);
        			buttonLeft.setSelected(false);
        		}
            	
        		buttonLeft.setOnClickListener(new View.OnClickListener()
        		{
            		@Override
            		public void onClick(View v)
            		{
            			if (v.isSelected())
            			{
            				LPSharedManager.sharedManager().filterCurrentType.remove(keyLeft);
            				buttonLeft.setText(R.string.FilterViewButtonNO);
            				buttonLeft.setSelected(false);
            			}
            			else
            			{
            				LPSharedManager.sharedManager().filterCurrentType.add(keyLeft);
            				buttonLeft.setText(R.string.FilterViewButtonYES);
            				buttonLeft.setSelected(true);
            			}
            			
            			LPSharedManager.sharedManager().saveFilterData();
                		filterChanged();
            		}
            	});
            	
                // Load the Right Item
        		if ((cTCell*2)-1 < keys.length)
        		{
        			final String titleRight = "" + keys[(cTCell*2)-1];
        			final String keyRight = currentType.data.get(titleRight);
            		TextView textViewRight = (TextView) view.findViewById(R.id.textViewRight);
            		textViewRight.setText(titleRight);
        			final Button buttonRight = (Button) view.findViewById(R.id.buttonRight);
            		
                	if (LPSharedManager.sharedManager().filterCurrentType.contains(keyRight))
                	{
                		buttonRight.setText(R.string.FilterViewButtonYES);
                		buttonRight.setSelected(true);
            		}
            		else
            		{
            			buttonRight.setText(R.string.FilterViewButtonNO);
            			buttonRight.setSelected(false);
            		}
                	
            		buttonRight.setOnClickListener(new View.OnClickListener()
            		{
                		@Override
                		public void onClick(View v)
                		{
                			if (v.isSelected())
                			{
                				LPSharedManager.sharedManager().filterCurrentType.remove(keyRight);
                				buttonRight.setText(R.string.FilterViewButtonNO);
                				buttonRight.setSelected(false);
                			}
                			else
                			{
                				LPSharedManager.sharedManager().filterCurrentType.add(keyRight);
                				buttonRight.setText(R.string.FilterViewButtonYES);
                				buttonRight.setSelected(true);
                			}
                			
                			LPSharedManager.sharedManager().saveFilterData();
                    		filterChanged();
                		}
                	});
        		}
        		else // Hide the View
        		{
        			LinearLayout linearLayoutRight = (LinearLayout) view.findViewById(R.id.linearLayoutRight);
        			linearLayoutRight.setVisibility(View.INVISIBLE);
        		}
            }
            else if (position == (statuses+socketss+activations+paymentss+powers+currentTypes+6)) // Access Title
            {
        		// Access is the last section. Its title offset adds every earlier section's rows
        		// plus six.
        		view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_section_cell, null);
        		
        		// Init view items
        		TextView textView = (TextView) view.findViewById(R.id.textView);
        		textView.setText(access.title);
            }
            else if (position > (statuses+socketss+activations+paymentss+powers+currentTypes+6) && position <= (statuses+socketss+activations+paymentss+powers+currentTypes+accesss+6)) // Access
            {
        		Object[] keys = access.data.keySet().toArray();
        		// `aCell` is the 1-based access row after all earlier rows and titles are removed.
        		int aCell = (position-statuses-socketss-activations-paymentss-powers-currentTypes-6);
        		view = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.filter_cell_two_button, null);

        		// Init view items
        		final String titleLeft = "" + keys[(aCell*2)-2];
        		// Access choices are stored in `filterAccess`, with the same toggle, save and
        		// refresh steps as the other sections.
        		final String keyLeft = access.data.get(titleLeft);
        		TextView textViewLeft = (TextView) view.findViewById(R.id.textViewLeft);
        		textViewLeft.setText(titleLeft);
        		final Button buttonLeft = (Button) view.findViewById(R.id.buttonLeft);
        		
        		if (LPSharedManager.sharedManager().filterAccess.contains(keyLeft))
        		{
        			buttonLeft.setText(R.string.FilterViewButtonYES);
        			buttonLeft.setSelected(true);
        		}
        		else
        		{
        			buttonLeft.setText(R.string.FilterViewButtonNO);
        			buttonLeft.setSelected(false);
        		}
            	
        		buttonLeft.setOnClickListener(new View.OnClickListener()
        		{
            		@Override
            		public void onClick(View v)
            		{
            			if (v.isSelected())
            			{
            				LPSharedManager.sharedManager().filterAccess.remove(keyLeft);
            				buttonLeft.setText(R.string.FilterViewButtonNO);
            				buttonLeft.setSelected(false);
            			}
            			else
            			{
            				LPSharedManager.sharedManager().filterAccess.add(keyLeft);
            				buttonLeft.setText(R.string.FilterViewButtonYES);
            				buttonLeft.setSelected(true);
            			}
            			LPSharedManager.sharedManager().saveFilterData();
                		filterChanged();
            		}
            	});
            	
                // Load the Right Item
        		if ((aCell*2)-1 < keys.length)
        		{
        			final String titleRight = "" + keys[(aCell*2)-1];
        			final String keyRight = access.data.get(titleRight);
            		TextView textViewRight = (TextView) view.findViewById(R.id.textViewRight);
            		textViewRight.setText(titleRight);
        			final Button buttonRight = (Button) view.findViewById(R.id.buttonRight);
            		
                	if (LPSharedManager.sharedManager().filterAccess.contains(keyRight))
                	{
                		buttonRight.setText(R.string.FilterViewButtonYES);
                		buttonRight.setSelected(true);
            		}
            		else
            		{
            			buttonRight.setText(R.string.FilterViewButtonNO);
            			buttonRight.setSelected(false);
            		}
                	
            		buttonRight.setOnClickListener(new View.OnClickListener()
            		{
                		@Override
                		public void onClick(View v)
                		{
                			if (v.isSelected())
                			{
                				LPSharedManager.sharedManager().filterAccess.remove(keyRight);
                				buttonRight.setText(R.string.FilterViewButtonNO);
                				buttonRight.setSelected(false);
                			}
                			else
                			{
                				LPSharedManager.sharedManager().filterAccess.add(keyRight);
                				buttonRight.setText(R.string.FilterViewButtonYES);
                				buttonRight.setSelected(true);
                			}
                			LPSharedManager.sharedManager().saveFilterData();
                    		filterChanged();
                		}
                	});
        		}
        		else // Hide the View
        		{
        			LinearLayout linearLayoutRight = (LinearLayout) view.findViewById(R.id.linearLayoutRight);
        			linearLayoutRight.setVisibility(View.INVISIBLE);
        		}
            }
            
			// Returns whichever row the matching branch built. Each branch inflates its own
			// layout, so rows are not reused.
			return view;
		}
	}
	
	
	//#pragma mark Filter Change
	private void filterChanged()
	{
		// Updates the filter button first, then reloads the locations, both on the locations
		// screen reached through the shared manager.
		LPSharedManager.sharedManager().locationsActivity.refreshFilterButton();
		LPSharedManager.sharedManager().locationsActivity.refreshLocations();
	}
	
	//#pragma mark Helper Methods
	private void getImage(final Button button, String imageURL)
	{
		// A new client is created per image, so each socket button downloads on its own.
		AsyncHttpClient client = new AsyncHttpClient();
		// A null address skips the download, and the button keeps only its text.
		if (imageURL != null)
		{
			client.get(imageURL, new BinaryHttpResponseHandler()
			{
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] binaryData)
				{
					try
					{
						// The bytes are decoded in the success callback. Any failure in decoding,
						// tinting or scaling is caught below, and the button is left without an
						// image.
						Bitmap bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
						bitmap = changeImageColor(bitmap, Color.WHITE);
						// Keeps the aspect ratio at a target height of 70 dp. For example, a
						// 200x100 image at 480 dpi has a target of 210 px, giving a width of 200 /
						// (100 / 210) = 420.
						int newWidth = (int) (bitmap.getWidth() / ((float) bitmap.getHeight() / convertDpToPixel(70, getActivity())));
						// Scales without filtering to the 70 dp height computed from the current
						// activity's screen density.
						bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, convertDpToPixel(70, getActivity()), false);
						BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
						// Places the image above the button text at its natural size.
						button.setCompoundDrawablesWithIntrinsicBounds(null, background, null, null);
						
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				// Download failures are ignored, and the button shows its text alone.
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error)
				{
				}
			});
		}
	}
	
    //#pragma mark - Bitmap Change
    public static Bitmap changeImageColor(Bitmap sourceBitmap, int color)
    {
        // Copies the bitmap, one pixel short in width and height, then draws that copy onto its
        // own canvas through a colour filter.
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
        Paint p = new Paint();
        // With `SRC_IN`, each pixel keeps its alpha and takes its colour from `color`, so opaque
        // parts become a solid silhouette (white here) and transparent parts stay clear.
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);

        p.setColorFilter(filter);

        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(resultBitmap, 0, 0, p);
        return resultBitmap;
    }
    
    /**
     * Scales by density relative to the 160 dpi baseline. For example, 70 dp at 480 dpi is 70 × 3
     * = 210 px.
     */
    public static int convertDpToPixel(float dp, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The cast truncates, so fractional pixel results are rounded down.
        return (int) (dp * (metrics.densityDpi / 160f));
    }
}
