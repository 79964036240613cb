/*
 * Lists the invitations the user has received and lets them accept or decline each one. On every
 * resume, refreshInvites fetches the list with the stored access token and swaps it into invites.
 * LPContactsListViewAdapter renders that list with the shared contact cell. Each row's two buttons
 * call inviteAccept or inviteDecline with the invite's token. On success a dialog shows for 1.5
 * seconds, and its dismissal calls refreshInvites, so the list is reloaded after every handled
 * invite. Avatars load over HTTP through getImage.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFInvite;
import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class InvitesReceivedActivity extends Activity {

    private static final String TAG = InvitesReceivedActivity.class.getSimpleName();
    /**
     * Current invites. refreshInvites replaces this list as a whole, and the adapter reads the
     * field on every call, so it sees the new list after notifyDataSetChanged.
     */
    private ArrayList<CFInvite> invites = new ArrayList<CFInvite>();
    public ListView contactsListView;
    public LPContactsListViewAdapter contactsListAdapter;
    /**
     * Set in onCreate; the adapter and the network callbacks use it to reach this activity's views
     * and context.
     */
    private InvitesReceivedActivity self = null;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invites_received_activity);
        self = this;
        contactsListAdapter = new LPContactsListViewAdapter(this);
        contactsListView = (ListView)findViewById(R.id.listViewInvitesReceived);
        contactsListView.setAdapter(contactsListAdapter);
    }

    /**
     * Reloading here fetches the list again whenever the screen returns to the front, not only
     * when it is first created.
     */
    @Override protected void onResume() {
        super.onResume();
        refreshInvites();
        prepareActionBar();
    }

    @Override protected void onPause() {
        super.onPause();
    }

    /**
     * Sets this screen's title in the shared action bar and makes the left button a back button
     * that finishes the activity.
     */
    private void prepareActionBar() {
        TextView textViewSubject = (TextView) findViewById(R.id.actionbar_title_text);
        textViewSubject.setText(R.string.MenuViewInvitesReceivedButton);
        ImageView menuBtn = (ImageView) findViewById(R.id.actionbar_left_btn);
        menuBtn.setImageResource(R.drawable.atlas_ctl_btn_back);
        menuBtn.setVisibility(View.VISIBLE);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                InvitesReceivedActivity.this.finish();
            }
        });
    }

    /**
     * Shows each invite with the inviting user's name, mobile, email and avatar. The cell's accept
     * and update buttons become narrow icon buttons used for accept and decline, and the status
     * text and checkbox are hidden.
     */
    public class LPContactsListViewAdapter extends BaseAdapter {
        private InvitesReceivedActivity activity = null;
        public LPContactsListViewAdapter(InvitesReceivedActivity aActivity) { this.activity = aActivity; }
        @Override public int getCount() { return invites.size(); }
        @Override public Object getItem(int i) { return invites.get(i); }
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(final int position, View view, ViewGroup viewGroup) {
            final CFInvite invite = invites.get(position);
            final CFUser user = invite.user;
            View v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.contact_cell,null);
            TextView textViewName = (TextView)v.findViewById(R.id.textViewName);
            textViewName.setText(user.firstName+" "+user.lastName);
            TextView textViewMobile = (TextView)v.findViewById(R.id.textViewMobile);
            textViewMobile.setText(user.mobile);
            TextView textViewEmail = (TextView)v.findViewById(R.id.textViewEmail);
            textViewEmail.setText(user.email);
            ImageView imageViewAvatar = (ImageView)v.findViewById(R.id.imageViewAvatar);
            // "?resize=100x100" is appended to the avatar URL. Rows without an avatar keep the
            // image view as inflated.
            if (user.avatar != null) {
                getImage(imageViewAvatar, user.avatar + "?resize=100x100");
            }
            Button buttonAcceptSubmit = (Button)v.findViewById(R.id.buttonAcceptSubmit);
            ViewGroup.LayoutParams params = buttonAcceptSubmit.getLayoutParams();
            // The width comes from LPSharedManager.convertDpToPixel(30, self); the decline button
            // below gets the same width.
            params.width = (int) LPSharedManager.convertDpToPixel(30, self);
            buttonAcceptSubmit.setLayoutParams(params);
            buttonAcceptSubmit.setBackground(getResources().getDrawable(R.mipmap.back_button_default));
            buttonAcceptSubmit.setText("");
            buttonAcceptSubmit.setVisibility(View.VISIBLE);
            buttonAcceptSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                    // Accept sends the invite's token with the stored access token. Only success
                    // is handled: on failure nothing is shown and the list stays as it was.
                    LPSharedManager.sharedManager().chargeFunctions.inviteAccept(invite.token, credential.accessToken, new LanlaVio_2.CFInviteUserListener() {
                        @Override public void successful() {
                            final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(LPContactsListViewAdapter.this.activity);
                            dialogBuilder
                                    .withTitle(getResources().getString(R.string.UpdateUserSuccessTitle))
                                    .withTitleColor("#FFFFFF")
                                    .withDividerColor("#55000000")
                                    .withMessage(getResources().getString(R.string.InviteAcceptSuccessDescription))
                                    .withMessageColor("#FFFFFFFF")
                                    .withDialogColor(Color.argb(255, 162, 185, 58))
                                    .withEffect(Effectstype.Fadein)
                                    .isCancelableOnTouchOutside(false)
                                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        // The reload waits for the dialog to close, which the
                                        // handler forces 1500 ms after show, so the list changes
                                        // only after the message is gone.
                                        @Override public void onDismiss(DialogInterface dialog) {
                                            refreshInvites();
                                        }
                                    });
                            dialogBuilder.show();
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override public void run() {
                                    dialogBuilder.dismiss();
                                }
                            }, 1500);
                        }
                        @Override public void failure(Throwable error) {
                        }
                    });
                }
            });
            Button buttonUpdateSubmit = (Button)v.findViewById(R.id.buttonUpdateSubmit);
            params = buttonUpdateSubmit.getLayoutParams();
            params.width = (int) LPSharedManager.convertDpToPixel(30, self);
            buttonUpdateSubmit.setLayoutParams(params);
            buttonUpdateSubmit.setVisibility(View.VISIBLE);
            buttonUpdateSubmit.setBackground(getResources().getDrawable(R.mipmap.close_button_highlight));
            buttonUpdateSubmit.setText("");
            buttonUpdateSubmit.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                    // Decline follows the same flow as accept, with its own success message, and
                    // its failures are likewise ignored.
                    LPSharedManager.sharedManager().chargeFunctions.inviteDecline(invite.token, credential.accessToken, new LanlaVio_2.CFInviteUserListener() {
                        @Override public void successful() {
                            final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(LPContactsListViewAdapter.this.activity);
                            dialogBuilder
                                .withTitle(getResources().getString(R.string.UpdateUserSuccessTitle))
                                .withTitleColor("#FFFFFF")
                                .withDividerColor("#55000000")
                                .withMessage(getResources().getString(R.string.InviteDeclineSuccessDescription))
                                .withMessageColor("#FFFFFFFF")
                                .withDialogColor(Color.argb(255, 162, 185, 58))
                                .withEffect(Effectstype.Fadein)
                                .isCancelableOnTouchOutside(false)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override public void onDismiss(DialogInterface dialog) {
                                        refreshInvites();
                                    }
                                });
                            dialogBuilder.show();
                            final Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override public void run() {
                                    dialogBuilder.dismiss();
                                }
                            }, 1500);
                        }
                        @Override public void failure(Throwable error) {
                        }
                    });
                }
            });
            TextView textViewStatus = (TextView)v.findViewById(R.id.textViewStatus);
            textViewStatus.setVisibility(View.GONE);
            CheckBox checkBoxInvite = (CheckBox)v.findViewById(R.id.checkBoxInvite);
            checkBoxInvite.setVisibility(View.GONE);
            return v;
        }
    }

    /**
     * Downloads an image with a new AsyncHttpClient and decodes the bytes into the given view.
     * Decode errors are caught and logged, HTTP failures leave the view untouched, and a null URL
     * sends no request.
     */
    public void getImage(final ImageView imageViewAvatar, String imageURL) {
        AsyncHttpClient client = new AsyncHttpClient();
        if (imageURL != null) {
            client.get(imageURL, new BinaryHttpResponseHandler() {
                @Override public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    try {
                        imageViewAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageViewAvatar.setImageBitmap(BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                }
            });
        }
    }

    /**
     * Fetches the invites for the stored access token. On success it replaces invites, refreshes
     * the adapter and shows the empty view only when the list is empty. A failed fetch changes
     * nothing, so the previous list stays on screen.
     */
    private void refreshInvites() {
        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
        LPSharedManager.sharedManager().chargeFunctions.getInvites(credential.accessToken, new LanlaVio_2.CFGetInviteListener() {
            @Override public void successful(ArrayList<CFInvite> invitesList) {
                invites = invitesList;
                contactsListAdapter.notifyDataSetChanged();
                if (invitesList.size() > 0) {
                    self.findViewById(R.id.emptyView).setVisibility(View.GONE);
                } else {
                    self.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                }
            }
            @Override public void failure(Throwable error) {
            }
        });
    }
}
