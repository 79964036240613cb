/*
 * Lets the user search contacts by a typed term and send friend invitations. Typing three or more
 * characters calls getContacts, which empties the two shared lists and chains four server
 * searches; addContacts merges their results, skipping repeated IDs. The inner adapter reads
 * contactsListAll directly, so each list change must be followed by notifyDataSetChanged. Each row
 * shows name, mobile, email and an avatar fetched by getImage, plus an invite button or a status
 * text chosen by friendStatus. A successful invite reruns the search and shows a dialog that
 * closes itself after 1.5 seconds.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2.CFFriendsListener;
import LanlaVio.LanlaVio_2.CFInviteUserListener;

import SolroVan.LPOAuthCredential;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

public class AddFriendsActivity extends Activity {
    private static final String TAG = AddFriendsActivity.class.getSimpleName();

    /**
     * Backing data for the adapter, in the order contacts were first merged across the four
     * searches.
     */
    private ArrayList<CFUser> contactsListAll = new ArrayList<CFUser>();
    /**
     * Parallel list of the IDs in contactsListAll, used only to skip duplicates; contains is a
     * linear scan per contact.
     */
    private ArrayList<String> contactsIdListAll = new ArrayList<String>();

    public LPContactsListViewAdapter contactsListAdapter;
    public ListView contactsListView;
    private EditText editTextSearchContacts;

    /**
     * Set in onCreate; used inside the last search callback to find the empty view.
     */
    private  AddFriendsActivity self = null;
    // Counts the searches started; a search's callbacks stop once a newer search has started.
    private int searchNumber = 0;

    /**
     * Has no list of its own: getCount, getItem and getView all read the outer contactsListAll, so
     * the ListView sees changes only after notifyDataSetChanged.
     */
    public class LPContactsListViewAdapter extends BaseAdapter {
        private AddFriendsActivity activity = null;

        public LPContactsListViewAdapter(AddFriendsActivity addFriendsActivity) {
            this.activity = addFriendsActivity;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final CFUser contact = contactsListAll.get(position);
            // A new row is inflated on every call and convertView is ignored, so each call also
            // starts a fresh avatar download for that row.
            View v = LayoutInflater.from(this.activity.getApplicationContext()).inflate(R.layout.contact_cell, null);
            TextView textViewName = ((TextView) v.findViewById(R.id.textViewName));
            textViewName.setText(contact.firstName + " " + contact.lastName);

            TextView textViewMobile = ((TextView) v.findViewById(R.id.textViewMobile));
            textViewMobile.setText(contact.mobile);

            TextView textViewEmail = ((TextView) v.findViewById(R.id.textViewEmail));
            textViewEmail.setText(contact.email);

            ImageView imageViewAvatar = ((ImageView) v.findViewById(R.id.imageViewAvatar));
            if (contact.avatar != null) {
                // The resize query is appended to the stored value, so an avatar value X is
                // requested as X + "?resize=100x100".
                getImage(imageViewAvatar, contact.avatar + "?resize=100x100");
            }

            v.setClickable(false);
            // All optional controls are hidden first, then at most one is shown by friendStatus; a
            // status other than null, "10", "20" or "30" shows neither a button nor a status text.
            v.findViewById(R.id.buttonAcceptSubmit).setVisibility(View.GONE);

            v.findViewById(R.id.buttonUpdateSubmit).setVisibility(View.GONE);
            v.findViewById(R.id.textViewStatus).setVisibility(View.GONE);
            v.findViewById(R.id.checkBoxInvite).setVisibility(View.GONE);

            // A null status gets the invite button; "10", "20" and "30" show the sent, accepted
            // and rejected strings.
            if (contact.friendStatus == null) {
                v.findViewById(R.id.buttonUpdateSubmit).setVisibility(View.VISIBLE);
                v.findViewById(R.id.buttonUpdateSubmit).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Uses the final contact captured for this row, so each button invites its
                        // own row's user.
                        inviteUser(contact.ID, activity);
                    }
                });

            } else if (contact.friendStatus.equals("10")) {
                v.findViewById(R.id.textViewStatus).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.textViewStatus)).setText(R.string.FriendStatusSend);

            } else if (contact.friendStatus.equals("20")) {
                v.findViewById(R.id.textViewStatus).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.textViewStatus)).setText(R.string.FriendStatusAccepted);

            } else if (contact.friendStatus.equals("30")) {
                v.findViewById(R.id.textViewStatus).setVisibility(View.VISIBLE);
                ((TextView) v.findViewById(R.id.textViewStatus)).setText(R.string.FriendStatusRejected);
            }

            return v;
        }

        @Override
        public int getCount() {
            return contactsListAll.size();
        }

        @Override
        public Object getItem(int position) {
            return contactsListAll.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is the ID, so IDs change whenever a new search reorders the list.
            return position;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.add_friends_activity);

        self = this;

        editTextSearchContacts = (EditText) findViewById(R.id.search_contacts_edit_text);

        editTextSearchContacts.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Every edit that leaves three or more characters starts a new search; typing
                // "abcd" starts one for "abc" and one for "abcd", and searchNumber drops the
                // first. Shortening below three starts nothing and leaves the old results shown.
                if (editTextSearchContacts.getText().toString().length() >= 3) {
                    //do search
                    getContacts();

                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });

        // Created in onCreate, before the user can type, so the adapter exists before the watcher
        // can call getContacts.
        contactsListAdapter = new LPContactsListViewAdapter(this);
        contactsListView = (ListView) findViewById(R.id.listViewContacts);
        contactsListView.setAdapter(contactsListAdapter);
    }

    private void getContacts() {
        // Both lists are emptied before every search so results are rebuilt from scratch. They
        // must be cleared together to keep them parallel, and the adapter told at once.
        contactsListAll.clear();
        contactsIdListAll.clear();
        contactsListAdapter.notifyDataSetChanged();
        // Captured as final so every callback in this chain can compare it with the current
        // searchNumber.
        final int search = ++searchNumber;

        // Fetched once and its access token reused by all four requests.
        final LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
        // Four searches run one after another, each started from the previous one's success: first
        // name, last name, email, then mobile. The adapter is notified again only after the last one, so
        // the list fills in a single refresh. If any search fails, the later ones are skipped and
        // the view is not refreshed. A search that a newer one has replaced adds nothing.
        LPSharedManager.sharedManager().chargeFunctions.contactsSearch("first_name", editTextSearchContacts.getText().toString(), credential.accessToken, new CFFriendsListener() {
            @Override
            public void successful(ArrayList<CFUser> contactsList) {
                if (search != searchNumber) return;
                addContacts(contactsList);

                // The term is read from the field again at each step, not captured once, so later
                // steps use the field's text at that moment; if that edit started a newer search,
                // the guard in the next callback drops this chain.
                LPSharedManager.sharedManager().chargeFunctions.contactsSearch("last_name", editTextSearchContacts.getText().toString(), credential.accessToken, new CFFriendsListener() {
                    @Override
                    public void successful(ArrayList<CFUser> contactsList) {
                        if (search != searchNumber) return;
                        addContacts(contactsList);

                        LPSharedManager.sharedManager().chargeFunctions.contactsSearch("email", editTextSearchContacts.getText().toString(), credential.accessToken, new CFFriendsListener() {
                            @Override
                            public void successful(ArrayList<CFUser> contactsList) {
                                if (search != searchNumber) return;
                                addContacts(contactsList);

                                LPSharedManager.sharedManager().chargeFunctions.contactsSearch("mobile", editTextSearchContacts.getText().toString(), credential.accessToken, new CFFriendsListener() {
                                    @Override
                                    public void successful(ArrayList<CFUser> contactsList) {
                                        if (search != searchNumber) return;
                                        addContacts(contactsList);

                                        contactsListAdapter.notifyDataSetChanged();

                                        // The empty view is updated only here, after all four
                                        // steps succeed; a failed step leaves it as it was.
                                        if (contactsListAll.size() > 0) {
                                            self.findViewById(R.id.emptyView).setVisibility(View.GONE);

                                        } else {
                                            self.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void failure(Throwable error) {
                                    }
                                });
                            }

                            @Override
                            public void failure(Throwable error) {
                            }
                        });
                    }

                    @Override
                    public void failure(Throwable error) {
                    }
                });
            }

            @Override
            public void failure(Throwable error) {
            }
        });
    }

    /**
     * Keeps the first occurrence of each ID. A user matched by both first name and email appears
     * once, at the place given by the first-name search. Does not notify the adapter; the caller
     * does that after the last step.
     */
    private void addContacts(ArrayList<CFUser> contactsList) {
        for (CFUser contact : contactsList) {
            if (!contactsIdListAll.contains(contact.ID)) {
                contactsIdListAll.add(contact.ID);
                contactsListAll.add(contact);
            }
        }
    }

    /**
     * The self parameter hides the field of the same name; callers pass this activity.
     */
    private void inviteUser(final String userId, final AddFriendsActivity self) {
        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();

        LPSharedManager.sharedManager().chargeFunctions.inviteUser(userId, credential.accessToken, new CFInviteUserListener() {
            @Override
            public void successful() {
                // Reruns the search with the field's current text so rows are rebuilt with fresh
                // friendStatus values; it also increments searchNumber, so any search still
                // running stops adding results.
                getContacts();

                final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(self);
                dialogBuilder
                        .withTitle(getResources().getString(R.string.UpdateUserSuccessTitle))
                        .withTitleColor("#FFFFFF")
                        .withDividerColor("#55000000")
                        .withMessage(getResources().getString(R.string.InviteUserSuccessDescription))
                        .withMessageColor("#FFFFFFFF")
                        .withDialogColor(Color.argb(255, 162, 185, 58))
                        .withEffect(Effectstype.Fadein)
                        .isCancelableOnTouchOutside(false)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                            }
                        });

                dialogBuilder.show();

                // The no-argument Handler binds to the Looper of the thread running this callback
                // and dismisses the dialog 1500 ms after it is shown.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        dialogBuilder.dismiss();
                    }
                }, 1500);
            }

            @Override
            public void failure(Throwable error) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Run on every resume, so title, back icon and click listener are set again each time the
        // activity returns to the foreground.
        prepareActionBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Will initialize the global action bar
     */
    private void prepareActionBar() {
        TextView actionBarTitle = (TextView) findViewById(R.id.actionbar_title_text);
        actionBarTitle.setText(R.string.MenuViewAddFriendsButton);
        ImageView menuBtn = (ImageView) findViewById(R.id.actionbar_left_btn);
        menuBtn.setImageResource(R.drawable.atlas_ctl_btn_back);
        menuBtn.setVisibility(View.VISIBLE);

        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button ends this activity and returns to the previous screen.
                finish();
            }
        });
    }

    /**
     * A new client is made for each call and the image is set asynchronously; because rows are
     * never recycled, the bitmap lands in the row that asked for it.
     */
    public void getImage(final ImageView imageViewAvatar, String imageURL) {
        AsyncHttpClient client = new AsyncHttpClient();

        if (imageURL != null) {
            client.get(imageURL, new BinaryHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    try {
                        imageViewAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // decodeByteArray returns null for bytes it cannot decode, leaving the
                        // view without an image; other exceptions from decoding or setting the
                        // bitmap are caught and printed.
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
    }
}
