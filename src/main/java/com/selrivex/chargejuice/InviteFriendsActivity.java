/*
 * Lets the user pick phone contacts and send them invitations. onCreate starts readContacts, which
 * loads contacts that have a name and a phone number off the main thread into the shared
 * contactsPhonebook. getContacts then filters that list by the search text into contactsListAll,
 * which LPContactsListViewAdapter shows as rows. Ticking a row's checkbox adds that contact's
 * email and mobile to contactsEmails and contactsMobiles. Lifting a finger from the submit button
 * joins those lists and passes them, with the stored access token, to inviteFriends. A success
 * dialog closes itself after 1.5 seconds and then finishes the activity.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class InviteFriendsActivity extends Activity {

    private static final String TAG = InviteFriendsActivity.class.getSimpleName();
    /**
     * Static, so every instance of this activity shares one list. readContacts replaces it, on the
     * main thread, with the list it has read.
     */
    public static List<CFUser> contactsPhonebook = new ArrayList<CFUser>();
    /**
     * Contacts from contactsPhonebook that match the search text. The adapter reads its rows
     * straight from this list, so the list must be refilled before notifyDataSetChanged is called.
     */
    private ArrayList<CFUser> contactsListAll = new ArrayList<CFUser>();
    /**
     * Emails of ticked contacts. Each checkbox change adds or removes one entry, so the list holds
     * one entry per ticked contact that has an email.
     */
    private ArrayList<String> contactsEmails = new ArrayList<String>();
    /**
     * Mobile numbers of ticked contacts, kept the same way as contactsEmails.
     */
    private ArrayList<String> contactsMobiles = new ArrayList<String>();
    public ListView contactsListView;
    public LPContactsListViewAdapter contactsListAdapter;
    private Button buttonUpdateSubmit;
    private EditText editTextSearchContacts;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_friends_activity);
        // Starting the read before the adapter exists works because onPostExecute runs on the main
        // thread after onCreate returns. By then getContacts can use the search box and the
        // adapter.
        readContacts(this);
        editTextSearchContacts = (EditText)findViewById (R.id.search_contacts_edit_text);
        // Every edit runs the filter again against the current phonebook, so the rows follow the
        // text as it is typed.
        editTextSearchContacts.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) { getContacts(); }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        contactsListAdapter = new LPContactsListViewAdapter(this);
        contactsListView = (ListView)findViewById(R.id.listViewContacts);
        contactsListView.setAdapter(contactsListAdapter);
        // Resting and pressed background colours; the touch listener below swaps between them by
        // hand.
        final int finalDefaultColor = Color.argb(255,74,175,205);
        final int finalHighlightColor = Color.argb(255,39,93,109);
        buttonUpdateSubmit = (Button)findViewById(R.id.buttonUpdateSubmit);
        buttonUpdateSubmit.setBackgroundColor(finalDefaultColor);
        final InviteFriendsActivity activity = this;
        // Raw touches are handled instead of a click listener. Every case returns true, so the
        // button consumes the whole gesture, and the invite goes out on ACTION_UP.
        buttonUpdateSubmit.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction())
                {
                case MotionEvent.ACTION_DOWN:
                    buttonUpdateSubmit.setBackgroundColor(finalHighlightColor);
                    return true;
                case MotionEvent.ACTION_UP:
                    hideKeyboard();
                    // Each list is joined into one comma-terminated string and split again.
                    // Entries A and B give "A,B," and then the array {A, B}, because split drops
                    // trailing empty strings.
                    String friendsEmailAll = "";
                    for (String email : contactsEmails) {
                        friendsEmailAll = friendsEmailAll + email +",";
                    }
                    String friendsMobileAll = "";
                    for (String mobile : contactsMobiles) {
                        friendsMobileAll = friendsMobileAll + mobile +",";
                    }
                    String [] friendsEmail = friendsEmailAll.split(",");
                    String [] friendsMobile = friendsMobileAll.split(",");
                    // Nothing is sent, and no dialog is shown, when no contact is ticked; the
                    // button colour is still reset below.
                    if (!contactsEmails.isEmpty() || !contactsMobiles.isEmpty()) {
                        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                        // Both arrays go out with the stored credential's access token, and the
                        // listener decides what the user sees next.
                        LPSharedManager.sharedManager().chargeFunctions.inviteFriends(friendsEmail, friendsMobile ,credential.accessToken, new LanlaVio_2.CFInviteUserListener() {
                            @Override public void successful() {
                                // The dialog can't be closed by touching outside it. The handler
                                // below dismisses it 1500 ms later, which fires onDismiss and
                                // finishes the activity.
                                final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                                dialogBuilder
                                        .withTitle(getResources().getString(R.string.UpdateUserSuccessTitle))
                                        .withTitleColor("#FFFFFF")
                                        .withDividerColor("#55000000")
                                        .withMessage(getResources().getString(R.string.InviteFriendsSuccessDescription))
                                        .withMessageColor("#FFFFFFFF")
                                        .withDialogColor(Color.argb(255,162,185,58))
                                        .withEffect(Effectstype.Fadein)
                                        .isCancelableOnTouchOutside(false)
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override public void onDismiss(DialogInterface dialog) {
                                                finish();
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
                                // The screen stays open with the ticked contacts, so the user can
                                // send again.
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
                                    @Override public void run() {
                                        dialogBuilder.dismiss();
                                    }
                                }, 1500);
                            }
                        });
                    }
                    // This runs whether or not an invite was sent, so the button always leaves the
                    // pressed colour on release.
                    buttonUpdateSubmit.setBackgroundColor(finalDefaultColor);
                    return true;
                // A cancelled gesture only restores the colour and sends nothing.
                case MotionEvent.ACTION_CANCEL:
                    buttonUpdateSubmit.setBackgroundColor(finalDefaultColor);
                    return true;
                default:
                    return true;
                }
            }
        });
    }

    /**
     * The action bar is set up on every resume; prepareActionBar only sets the title, icon and
     * back listener, so repeating it just sets them again.
     */
    @Override protected void onResume() {
        super.onResume();
        prepareActionBar();
    }

    @Override protected void onPause() {
        super.onPause();
    }

    /**
     * Rebuilds contactsListAll from the shared phonebook. A contact matches when its name, mobile
     * or email contains the search text, compared case-sensitively. With "07" typed, a contact
     * whose mobile holds "0712" matches even if its name does not. The empty view shows only when
     * nothing matched.
     */
    private void getContacts() {
        String search = editTextSearchContacts.getText().toString();
        contactsListAll.clear();
        for (CFUser contact : contactsPhonebook) {
            if ((contact.name != null && contact.name.contains(search)) || (contact.mobile != null && contact.mobile.contains(search)) || (contact.email != null && contact.email.contains(search))) {
                contactsListAll.add(contact);
            }
        }
        contactsListAdapter.notifyDataSetChanged();
        if (contactsListAll.size() > 0) {
            findViewById(R.id.emptyView).setVisibility(View.GONE);
        } else {
            findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the device contacts on a background thread and hands the result to onPostExecute.
     * There the result replaces contactsPhonebook and the current search filter is applied again.
     */
    public void readContacts(final Context context) {
        new AsyncTask() {
            @Override protected Object doInBackground(Object... params) {
                ContentResolver cr = context.getContentResolver();
                // Rows are sorted by display name, so the list and every filtered subset stay in
                // alphabetical order.
                Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
                // A new list, so a second call replaces the list instead of appending duplicates,
                // and the search box never reads a list that this thread is filling.
                List<CFUser> phonebook = new ArrayList<CFUser>();
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        CFUser contact = new CFUser();
                        // The contact ID keys the per-contact phone and email queries below and
                        // later the photo lookup in openPhoto.
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        if (name != null) {
                            // HAS_PHONE_NUMBER is read as a string and parsed. Contacts without a
                            // phone are skipped even when they have an email.
                            if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                contact.ID = id;
                                contact.name = name;
                                // One extra query per kept contact fetches its phones. When a
                                // contact has several numbers, each overwrites the one before, so
                                // the last row read wins.
                                Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                                while (pCur.moveToNext()) {
                                    String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    if (phoneNo == null) {
                                        phoneNo = "";
                                    }
                                    contact.mobile = phoneNo;
                                }
                                pCur.close();
                                // Emails follow the same pattern: the last email row is kept, and
                                // a contact with no email row never has its email set here.
                                Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
                                while (emailCur.moveToNext()) {
                                    String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                    if (email == null) {
                                        email = "";
                                    }
                                    contact.email = email;
                                }
                                emailCur.close();
                                phonebook.add(contact);
                            }
                        }
                    }
                }
                cur.close();
                return phonebook;
            }
            // This runs on the main thread after doInBackground, so the adapter is notified from
            // the thread that owns the views.
            @Override protected void onPostExecute(Object o) {
                contactsPhonebook = (List<CFUser>) o;
                getContacts();
            }
        }.execute(null,null,null);
    }

    /**
     * Uses the shared action bar layout: sets this screen's title and turns the left button into a
     * back button that closes the activity.
     */
    private void prepareActionBar() {
        TextView textViewSubject = (TextView) findViewById(R.id.actionbar_title_text);
        textViewSubject.setText(R.string.MenuViewInviteFriendsButton);
        ImageView menuBtn = (ImageView) findViewById(R.id.actionbar_left_btn);
        menuBtn.setImageResource(R.drawable.atlas_ctl_btn_back);
        menuBtn.setVisibility(View.VISIBLE);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                InviteFriendsActivity.this.finish();
            }
        });
    }

    /**
     * hideSoftInputFromWindow needs a window token, which comes from the focused view, so nothing
     * is done when no view has focus.
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View cFocus = getCurrentFocus();
        if (cFocus !=null) {
            inputManager.hideSoftInputFromWindow(cFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows contactsListAll using the shared contact cell. Each row hides the cell's accept,
     * update and status views and shows the invite checkbox. The checkbox writes its state back
     * into the CFUser and the two selection lists.
     */
    public class LPContactsListViewAdapter extends BaseAdapter {
        private InviteFriendsActivity activity = null;
        public LPContactsListViewAdapter(InviteFriendsActivity aActivity) { this.activity = aActivity; }
        @Override public int getCount() { return contactsListAll.size(); }
        @Override public Object getItem(int i) { return contactsListAll.get(i); }
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(final int position, View view, ViewGroup viewGroup) {
            final CFUser user = contactsListAll.get(position);
            // The passed-in view is not reused, so every call inflates a fresh cell and attaches a
            // fresh listener.
            View v = LayoutInflater.from(activity.getApplicationContext()).inflate(R.layout.contact_cell,null);
            TextView textViewName = (TextView)v.findViewById(R.id.textViewName);
            textViewName.setText(user.name);
            TextView textViewMobile = (TextView)v.findViewById(R.id.textViewMobile);
            textViewMobile.setText(user.mobile);
            TextView textViewEmail = (TextView)v.findViewById(R.id.textViewEmail);
            textViewEmail.setText(user.email);
            Button buttonAcceptSubmit = (Button)v.findViewById(R.id.buttonAcceptSubmit);
            buttonAcceptSubmit.setVisibility(View.GONE);
            Button buttonUpdateSubmit = (Button)v.findViewById(R.id.buttonUpdateSubmit);
            buttonUpdateSubmit.setVisibility(View.GONE);
            TextView textViewStatus = (TextView)v.findViewById(R.id.textViewStatus);
            textViewStatus.setVisibility(View.GONE);
            ImageView imageViewAvatar = (ImageView)v.findViewById(R.id.imageViewAvatar);
            imageViewAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
            try {
                // The avatar is read on this thread from the contacts provider using the contact's
                // ID. A parse or decode exception is caught and logged, leaving the image view as
                // inflated.
                InputStream is = openPhoto(Long.parseLong(user.ID));
                if (is != null) {
                    Bitmap avatar = BitmapFactory.decodeStream(is);
                    imageViewAvatar.setImageBitmap(avatar);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            CheckBox checkBoxInvite = (CheckBox)v.findViewById(R.id.checkBoxInvite);
            checkBoxInvite.setVisibility(View.VISIBLE);
            // setChecked runs before the listener is attached, so restoring a row's saved state
            // does not add its email and mobile to the lists a second time.
            checkBoxInvite.setChecked(user.isChecked);
            checkBoxInvite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    user.isChecked = isChecked;
                    // isChecked lives on the CFUser itself, so a tick survives scrolling and
                    // refiltering while the same objects stay in contactsPhonebook.
                    contactsListAll.set(position,user);
                    if (isChecked) {
                        if (user.email != null) {
                            contactsEmails.add(user.email);
                        }
                        if (user.mobile != null) {
                            contactsMobiles.add(user.mobile);
                        }
                    } else {
                        if (user.email != null) {
                            // remove drops only the first equal string, so when two ticked
                            // contacts share an email, unticking one leaves one entry.
                            contactsEmails.remove(user.email);
                        }
                        if (user.mobile != null) {
                            contactsMobiles.remove(user.mobile);
                        }
                    }
                }
            });
            return v;
        }
    }

    /**
     * Returns the contact's photo as an in-memory stream, or null when there is no photo row or
     * its blob is null. The stream wraps the blob's byte array, so it stays readable after the
     * cursor is closed in finally.
     */
    public InputStream openPhoto(long contactId) {
        InputStream photoDataStream = null;
        Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoContactUri = Uri.withAppendedPath(photoUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = this.getContentResolver().query(photoContactUri,
                new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        photoDataStream = new ByteArrayInputStream(data);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return  photoDataStream;
    }
}
