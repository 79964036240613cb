/*
 * Drives a slide-up panel inside a host activity where the user picks a payment source and starts
 * a charging session at one equipment socket. Callers set equipmentId and socketId, then
 * reloadData fetches the socket's prices and the user's wallets. Two adapters render those
 * results, and the payment adapter joins wallets with the shared manager's stored payment methods
 * into one list paged ten rows at a time. Tapping start builds a JSON payment object from the
 * selected row and creates a session; on success the host activity's session views are refreshed
 * and the panel slides off screen. The selection index, the loaded-row count and the cached total
 * are shared between the adapter and the click handlers.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFPaymentMethod;
import LanlaVio.CFPrice;
import LanlaVio.CFPriceList;
import LanlaVio.CFSession;
import LanlaVio.CFWallet;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although it extends Activity, every view it touches is looked up in the activity passed to the
 * constructor, so the panel's layout must already be part of that activity's content view.
 */
public class LPStartChargingView extends Activity
{
    /**
     * Both must be set before reloadData or startCharging runs, since both pass them unchanged to
     * the charge functions.
     */
    public String equipmentId;
    public int socketId;
    public RelativeLayout mainLayout = null;
    
    /**
     * Only when true does hideStartChargingAnimated move the panel; nothing in this class sets it
     * to true, so whoever shows the panel must set it.
     */
    public boolean shown = false;
    
    private Activity activity;
    
    /**
     * Page size of the payment list: how many more rows each tap on the load-more row reveals.
     */
    private static final int LIST_ROWS_FOR_LOAD = 10;
    
    private Button buttonStartCharging;
    private Button buttonCancelCharging;
    public LPPricingListViewAdapter priceListViewAdapter;
    public LPPaymenMethodsViewAdapter paymentMethodsViewAdapter;
    
    private CFPriceList priceList;
    /**
     * Index into the combined payment list, wallets first; it starts at 0, so the first row is
     * preselected.
     */
    private int selPaymentMethod = 0;
    /**
     * Number of payment rows rendered as items; the row at this position shows as the load-more
     * cell.
     */
    private int listLoadedRows;
    
    /**
     * Total count of wallets plus payment methods, recomputed on every getCount call of the
     * payment adapter and read by the item click handler and the load-more label.
     */
    int size = 0;
    
    private ArrayList<CFWallet> wallets = new ArrayList<CFWallet>();
    
    public LPStartChargingView(Activity activity)
    {
        this.activity = activity;
        
        mainLayout = (RelativeLayout) this.activity.findViewById(R.id.startChargingViewLayout);
        
        final int defaultColor = Color.argb(255, 74, 175, 205);
        final int highlightColor = Color.argb(255, 39, 93, 109);
        
        buttonStartCharging = (Button) activity.findViewById(R.id.buttonStartCharging);
        buttonStartCharging.setBackgroundColor(defaultColor);
        buttonStartCharging.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Acts as a press effect: down darkens the button, up starts charging, and cancel
                // restores the color.
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        buttonStartCharging.setBackgroundColor(highlightColor);
                        break;
                        
                    case MotionEvent.ACTION_UP:
                        // No break here: after startCharging returns, execution falls into
                        // ACTION_CANCEL, so the default color comes back.
                        startCharging();
                        
                    case MotionEvent.ACTION_CANCEL:
                        buttonStartCharging.setBackgroundColor(defaultColor);
                        break;
                }
                // Returning true consumes the whole gesture, so ACTION_UP reaches this listener
                // and no separate click listener is needed.
                return true;
            }
        });
        
        final int buttonCancelDefault = Color.argb(255, 147, 142, 137);
        final int buttonCancelHighlight = Color.argb(255, 236, 236, 14);
        
        buttonCancelCharging = (Button) activity.findViewById(R.id.buttonCancelCharging);
        buttonCancelCharging.setBackgroundColor(buttonCancelDefault);
        buttonCancelCharging.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        buttonCancelCharging.setBackgroundColor(buttonCancelHighlight);
                        break;
                        
                    case MotionEvent.ACTION_UP:
                        // Also falls through, so the gray color is restored after hiding.
                        hideStartChargingAnimated(true);
                        
                    case MotionEvent.ACTION_CANCEL:
                        buttonCancelCharging.setBackgroundColor(buttonCancelDefault);
                        break;
                }
                return true;
            }
        });
        
        priceListViewAdapter = new LPPricingListViewAdapter();
        final ListView listViewPricingList = (ListView) activity.findViewById(R.id.listViewPricingList);
        listViewPricingList.setAdapter(priceListViewAdapter);
        
        paymentMethodsViewAdapter = new LPPaymenMethodsViewAdapter();
        final ListView listViewPaymentMethods = (ListView) activity.findViewById(R.id.listViewPaymentMethods);
        listViewPaymentMethods.setAdapter(paymentMethodsViewAdapter);
        listViewPaymentMethods.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id)
            {
                // size holds the count from the adapter's last getCount, so the tap is checked
                // against what was last laid out.
                if (LPStartChargingView.this.size > 0)
                {
                    // Only the load-more row sits at position listLoadedRows; item rows are
                    // handled by their own click listeners in getView.
                    if (position == listLoadedRows)
                    {
                        // Example with 23 items: the first tap on row 10 gives 20, since 20 <= 23.
                        // The next tap on row 20 would give 30, so it clamps to 23, and getCount
                        // then drops the load-more row.
                        if (listLoadedRows + LIST_ROWS_FOR_LOAD <= LPStartChargingView.this.size)
                        {
                            listLoadedRows += LIST_ROWS_FOR_LOAD;
                            paymentMethodsViewAdapter.notifyDataSetChanged();
                        }
                        else
                        {
                            listLoadedRows = LPStartChargingView.this.size;
                            paymentMethodsViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        
        // The first page is ten rows; getCount shows every row when there are fewer than ten.
        listLoadedRows = LIST_ROWS_FOR_LOAD;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        reloadData();
    }
    
    /**
     * Starts two independent requests whose results can arrive in either order, and each refreshes
     * only its own adapter. Without a stored credential the token is null and both requests still
     * go out.
     */
    public void reloadData()
    {
        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
        
        String token = null;
        if (credential != null)
        {
            token = credential.accessToken;
        }
        // priceList is replaced on success; on failure the previous list stays on screen.
        LPSharedManager.sharedManager().chargeFunctions.getAssetsPrice(equipmentId, socketId, token, new LanlaVio_2.CFAssetsPriceListener()
        {
            @Override
            public void successful(CFPriceList response)
            {
                priceList = response;
                
                priceListViewAdapter.notifyDataSetChanged();
            }
            
            @Override
            public void failure(Throwable error)
            {
            }
        });
        
        LPSharedManager.sharedManager().chargeFunctions.getWallets(null, null, null, null, token, new LanlaVio_2.CFWalletsListener()
        {
            @Override
            public void successful(ArrayList<CFWallet> walletsList)
            {
                // The new list replaces wallets; the payment adapter's next getCount recomputes
                // size from it.
                wallets = walletsList;
                
                paymentMethodsViewAdapter.notifyDataSetChanged();
            }
            
            @Override
            public void failure(Throwable error)
            {
            
            }
        });
    }
    
    /**
     * Shows a blocking spinner, builds the payment JSON from the selected row, and creates the
     * session. The success callback, the failure callback and the JSON error branch each dismiss
     * the spinner.
     */
    private void startCharging()
    {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(false);
        // The spinner can't be cancelled, so the user can't back out while the request is pending.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(activity.getResources().getString(R.string.LocationDetailsLoadingProgressTitle));
        progressDialog.show();
        
        // These defaults are sent when the selection points past both lists.
        String dataName = "token";
        String selectedPaymentMethodDataId = "";
        String selectedPaymentMethodProcessor = "wallet";
        // Selection indexes wallets first, then shared payment methods. Example: with 2 wallets,
        // selPaymentMethod 3 picks paymentMethods.get(1). With neither, the defaults above are
        // sent and the server's answer shows as an error.
        if (selPaymentMethod < wallets.size())
        {
            CFWallet wallet = wallets.get(selPaymentMethod);
            
            selectedPaymentMethodDataId = wallet.id;
            selectedPaymentMethodProcessor = "wallet";
            
            // Wallets are keyed by id, while stored payment methods keep the default key token.
            dataName = "id";
        }
        else if (selPaymentMethod - wallets.size() < LPSharedManager.sharedManager().paymentMethods.size())
        {
            CFPaymentMethod paymentMethod = LPSharedManager.sharedManager().paymentMethods.get(selPaymentMethod - wallets.size());
            
            selectedPaymentMethodDataId = paymentMethod.token;
            selectedPaymentMethodProcessor = paymentMethod.processor;
        }
        
        // For a wallet the body becomes {"data":{"wallet":{"id":<wallet
        // id>}},"processor":"wallet"}; for a stored method the inner key is its processor and the
        // field name is token.
        JSONObject jsonPayment = new JSONObject();
        JSONObject jsonData = new JSONObject();
        try
        {
            jsonData.put(dataName, selectedPaymentMethodDataId);
            JSONObject jsonDataProcessor = new JSONObject();
            jsonDataProcessor.put(selectedPaymentMethodProcessor, jsonData);
            jsonPayment.put("data", jsonDataProcessor);
            jsonPayment.put("processor", selectedPaymentMethodProcessor);
            
            // The credential is read again here instead of reusing reloadData's token, so a login
            // made after the panel loaded is used.
            LPSharedManager.sharedManager().chargeFunctions.createSession(jsonPayment,
                    equipmentId,
                    socketId,
                    LPSharedManager.sharedManager().getStoredCredential() != null ? LPSharedManager.sharedManager().getStoredCredential().accessToken : null,
                    new LanlaVio_2.CFSessionCreateListener()
                    {
                        @Override
                        public void successful(CFSession session)
                        {
                            // Only these two host types get their session views refreshed; any
                            // other host only sees the dialog.
                            if (activity instanceof LPLocationsActivity)
                            {
                                ((LPLocationsActivity) activity).locationTableDetailsView.refreshSessions();
                                ((LPLocationsActivity) activity).locationTableDetailsView.refreshLocation(false);
                                
                                // The shared locations activity is notified too, so its session
                                // state updates even when another screen is the host.
                                if (LPSharedManager.sharedManager().locationsActivity != null)
                                {
                                    LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                                }
                                
                                ((LPLocationsActivity) activity).locationTableDetailsView.listAdapter.notifyDataSetChanged();
                            }
                            else if (activity instanceof LPFavoriteLocationsActivity)
                            {
                                ((LPFavoriteLocationsActivity) activity).refreshSessions();
                                if (LPSharedManager.sharedManager().locationsActivity != null)
                                {
                                    LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                                }
                                
                                ((LPFavoriteLocationsActivity) activity).listViewAdapter.notifyDataSetChanged();
                            }
                            
                            // The spinner is closed before the success dialog opens, so the two
                            // don't overlap.
                            progressDialog.dismiss();
    
                            final NiftyDialogBuilder dialogBuilder=NiftyDialogBuilder.getInstance(activity);
                            dialogBuilder.withTitle(activity.getResources().getString(R.string.LocationDetailsChargingSuccessfulTitle))
                                    .withTitleColor("#FFFFFF")
                                    .withDividerColor("#55000000")
                                    .withMessageColor("#FFFFFFFF")
                                    .withDialogColor(Color.argb(255, 162, 185, 58))
                                    .withEffect(Effectstype.Fadein)
                                    .isCancelableOnTouchOutside(false)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener()
                                    {
                                        @Override
                                        public void onDismiss(DialogInterface dialog)
                                        {
                                            // Hiding runs when the dialog closes, whether through
                                            // the timer below or otherwise, so the panel stays
                                            // visible while the message shows.
                                            hideStartChargingAnimated(true);
                                        }
                                    });
                            dialogBuilder.withMessage(activity.getResources().getString(R.string.LocationDetailsChargingSuccessfulDescription));
    
                            dialogBuilder.show();
    
                            // Handler() binds to the looper of the thread running this callback;
                            // 1500 ms later it closes the dialog, which triggers the hide above.
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    dialogBuilder.dismiss();
                                }
                            }, 1500);
                        }
                        
                        @Override
                        public void failure(String description)
                        {
                            progressDialog.dismiss();
    
                            String errorText;
                            // A null or empty description falls back to the generic error text.
                            if (description != null && description.length() > 0)
                            {
                                errorText = description;
                            }
                            else
                            {
                                errorText = activity.getResources().getString(R.string.LocationDetailsChargingUnknownErrorDescription);
                            }
    
                            final NiftyDialogBuilder dialogBuilder=NiftyDialogBuilder.getInstance(activity);
                            dialogBuilder.withTitle(activity.getResources().getString(R.string.LocationDetailsChargingErrorTitle))
                                    .withTitleColor("#FFFFFF")
                                    .withDividerColor("#55000000")
                                    .withMessage(errorText)
                                    .withMessageColor("#FFFFFFFF")
                                    .withDialogColor(Color.argb(255, 230, 80, 80))
                                    .withEffect(Effectstype.Fadein)
                                    .isCancelableOnTouchOutside(false);
    
                            // This dialog has no dismiss listener, so after a failure the panel
                            // stays open for another attempt.
                            dialogBuilder.show();
    
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    dialogBuilder.dismiss();
                                }
                            }, 1500);
                        }
                    });
        } catch (JSONException e)
        {
            // Closes the spinner so the screen doesn't stay blocked; no dialog is shown.
            progressDialog.dismiss();
            
            e.printStackTrace();
        }
    }
    
    /**
     * Moves the panel's top edge to the display height, placing it just below the visible screen.
     * When shown is already false the call has no effect, so repeated calls don't restart the
     * animation.
     */
    public void hideStartChargingAnimated(boolean animated)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        
        if (shown)
        {
            if(animated)
            {
                // Animates the y property over 300 ms; shown becomes false right away, before the
                // animation ends.
                ObjectAnimator translateDown = ObjectAnimator.ofFloat(mainLayout, "y", height);
                ObjectAnimator[] animList = { translateDown };
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(animList);
                animatorSet.setDuration(300);
                animatorSet.start();
            }
            else
            {
                mainLayout.setY(height);
            }
            
            shown = false;
        }
    }
    
    /**
     * Rows come straight from priceList; getCount returns 0 until the first successful load, so
     * getItem and getView are only asked for loaded positions.
     */
    public class LPPricingListViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return priceList != null && priceList.priceList != null ? priceList.priceList.size() : 0;
        }
        
        @Override
        public Object getItem(int position)
        {
            return priceList.priceList.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            return 0;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // A new cell is inflated for every row, and convertView is not reused.
            View layout = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.price_list_cell, parent, false);
            
            CFPrice price = (CFPrice) getItem(position);
            
            TextView textViewPrice = (TextView)layout.findViewById(R.id.textViewPrice);
            // Example: title Energy, price 0.3 and currency EUR display as Energy:0.3 EUR.
            textViewPrice.setText(price.title + ":" + price.price + " " + priceList.currency);
            
            return layout;
        }
    }
    
    /**
     * Presents wallets followed by stored payment methods as one list, paged ten rows at a time
     * with a trailing load-more row.
     */
    public class LPPaymenMethodsViewAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // Side effect: it refreshes the outer size field, which the click handler and the
            // load-more label read.
            size = 0;
            if (LPSharedManager.sharedManager().paymentMethods != null)
            {
                size += LPSharedManager.sharedManager().paymentMethods.size();
            }
            if (wallets != null)
            {
                size += wallets.size();
            }
            
            if (size > 0)
            {
                // Below ten items no paging applies: listLoadedRows is at least ten, so every row
                // renders as an item.
                if (size < LIST_ROWS_FOR_LOAD)
                {
                    return size;
                }
                else if (listLoadedRows < size)
                {
                    // One extra position is added for the load-more cell. Example: 23 items with
                    // 10 loaded gives 11 rows.
                    return listLoadedRows + 1;
                }
                else
                {
                    return size;
                }
            }
            else
            {
                return 0;
            }
        }
        
        @Override
        public Object getItem(int position)
        {
            // Positions below wallets.size() are wallets; later positions are offset into the
            // shared payment methods.
            return position < wallets.size() ? wallets.get(position) : LPSharedManager.sharedManager().paymentMethods.get(position - wallets.size());
        }
        
        @Override
        public long getItemId(int position)
        {
            return 0;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View layout = null;
            
            // Positions from listLoadedRows onward are the load-more cell, and getCount puts at
            // most one row there.
            if (position < listLoadedRows)
            {
                layout = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.payment_method_select_cell, parent, false);
    
                if (position < wallets.size())
                {
                    CFWallet wallet = (CFWallet) getItem(position);
                    TextView textViewPaymentMethod = (TextView) layout.findViewById(R.id.textViewPaymentMethod);
                    textViewPaymentMethod.setText(wallet.label + ": " + wallet.amount + " " + wallet.currency);
                }
                else
                {
                    CFPaymentMethod paymentMethod = (CFPaymentMethod) getItem(position);
                    TextView textViewPaymentMethod = (TextView) layout.findViewById(R.id.textViewPaymentMethod);
                    // Shows only the card type and the last four digits taken from meta.
                    textViewPaymentMethod.setText(paymentMethod.cardType + ": **** " + paymentMethod.meta.get("number_last4"));
                }
    
                CheckBox checkBoxPaymentMethod = (CheckBox) layout.findViewById(R.id.checkBoxPaymentMethod);
                // Both the checkbox and the whole row select this position. Refreshing the list
                // re-checks only the selected row, so the checkboxes behave like radio buttons.
                checkBoxPaymentMethod.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        selPaymentMethod = position;
                        paymentMethodsViewAdapter.notifyDataSetChanged();
                    }
                });
                if (position == selPaymentMethod)
                {
                    checkBoxPaymentMethod.setChecked(true);
                }
                else
                {
                    checkBoxPaymentMethod.setChecked(false);
                }
    
                RelativeLayout layoutPaymentMethod = (RelativeLayout) layout.findViewById(R.id.layoutPaymentMethod);
                // Same selection handler for taps outside the checkbox.
                layoutPaymentMethod.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        selPaymentMethod = position;
                        paymentMethodsViewAdapter.notifyDataSetChanged();
                    }
                });
            }
            else
            {
                layout = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.load_more_cell, null);
                
                TextView textViewTop = (TextView)layout.findViewById(R.id.textViewTop);
                textViewTop.setText(R.string.MethodsViewLoadMoreText);
                TextView textViewBottom = (TextView)layout.findViewById(R.id.textViewBottom);
                // Example: 10 / 23 means ten of twenty-three rows are shown.
                textViewBottom.setText(String.valueOf(listLoadedRows) + " / " + String.valueOf(size));
            }
            
            return layout;
        }
    }
}
