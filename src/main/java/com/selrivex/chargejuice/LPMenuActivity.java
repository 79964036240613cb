/*
 * Builds the side menu as a fragment: an expandable list with sections for the map, account
 * options, payments, social features, settings and info, plus a version header. Which rows appear
 * depends on whether a user is logged in. Every adapter method re-reads the logged user from
 * LPSharedManager, so calling notifyDataSetChanged after login, registration, profile update or
 * logout is what redraws the menu in its new state. Child clicks open other screens or run the
 * logout. The settings rows write the map type and distance unit back to the shared manager and to
 * the locations screen. Tapping the avatar lets a logged-in user take or pick a photo, which
 * onActivityResult displays, writes to a file and uploads, then stores the returned URL on the
 * logged user.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFInvite;
import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Message;
import com.layer.sdk.query.Predicate;
import com.layer.sdk.query.Query;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Sits inside the sliding menu of the locations screen, which it reaches through
 * LPSharedManager.locationsActivity to show the map, change its type, reload location views and
 * redraw the locations list.
 */
public class LPMenuActivity extends Fragment {

    /**
     * Variables
     */
    // views
    public static  LPMenuListViewAdapter listViewAdapter;
    /**
     * The list whose group and child positions are decoded by both the click listeners in
     * onCreateView and the adapter below; the two must stay in step.
     */
    public ExpandableListView expandableListView;
    /**
     * The avatar image is set from several places: the download in getImage, the camera or gallery
     * result in onActivityResult, and the app icon that replaces it on logout.
     */
    public ImageView imageViewAvatar;

    // Strings
    private String		selectedImagePath;
    /**
     * Created lazily on the background thread of getDeviceToken the first time a token is
     * requested, then reused by later requests from this fragment.
     */
    private GoogleCloudMessaging gcm = null;
    // request codes
    private final int RESULT_LOAD_IMAGE = 1;
    /**
     * Together with RESULT_LOAD_IMAGE above, this request code tells onActivityResult whether a
     * result came from the gallery picker (1) or the camera (2). The two values only need to
     * differ from each other within this fragment.
     */
    private final int RESULT_LOAD_PHOTO = 2;

    /**
     * The longest gap, in SystemClock.uptimeMillis milliseconds, between taps on the version
     * header that still counts toward the three-tap toggle. A gap of exactly 1000 ms already
     * resets the count.
     */
    private final long m_nMaxClickInterval = 1000;
    /**
     * Time of the previous tap on the version header. Zero means no tap has happened yet, which
     * lets the very first tap count without the interval check.
     */
    private long m_nPreviousClickTimestamp = 0;

    /**
     * View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflated without a parent view; the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.lpmenu_activity, null);


        // Loads the saved map type and distance unit into the shared manager before the adapter is
        // built, because the settings rows read both values as soon as they are drawn.
        LPSharedManager.sharedManager().loadLocationsMapType();
        LPSharedManager.sharedManager().loadDistanceUnit();
        // views
        imageViewAvatar = (ImageView) view.findViewById(R.id.imageViewAvatar);
        imageViewAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Changing the avatar requires a logged user, since onActivityResult uploads with
                // the stored credential and writes the new URL onto that user. When logged out,
                // the tap does nothing.
                if (LPSharedManager.sharedManager().getLoggedUser() != null) {

                    // The handler below switches on these positions: index 0 takes a photo, 1
                    // picks from the gallery, and 2 only dismisses. Reordering this array changes
                    // what each choice does.
                    final CharSequence[] options = {getResources().getString(R.string.UpdateUserAvatarTaekPhotoText),
                                                    getResources().getString(R.string.UpdateUserAvatarChooseText),
                                                    getResources().getString(R.string.UpdateUserAvatarCancelText)};

                    AlertDialog.Builder builder = new AlertDialog.Builder(LPMenuActivity.this.getActivity());
                    builder.setTitle(R.string.UpdateUserAvatarCancelText);
                    builder.setItems(options,
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int item) {
                                             if (item == 0) {
                                                 // The camera writes its full-size photo to a fixed
                                                 // file in the root of external storage.
                                                 // onActivityResult later looks the file up by this
                                                 // same name, so the two places must agree.
                                                 Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                                 File f = new File(Environment.getExternalStorageDirectory(), "chargejuice.jpg");
                                                 intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                                                 startActivityForResult(intent, RESULT_LOAD_PHOTO);
                                             }
                                             else if (item == 1) {
                                                 // The gallery result comes back as a content URI in
                                                 // the result intent, which onActivityResult resolves
                                                 // to a file path through the media store.
                                                 Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                 startActivityForResult(i, RESULT_LOAD_IMAGE);
                                             }
                                             else {
                                                 dialog.dismiss();
                                             }
                                         }
                                     });
                    builder.show();

                }

            }
        });

        // When a logged user already has an avatar URL, a resize query of 150x150 is appended
        // before downloading it. The login callback below appends the same suffix.
        CFUser user = LPSharedManager.sharedManager().getLoggedUser();
        if (user != null && user.avatar != null) {
            getImage(imageViewAvatar, user.avatar + "?resize=150x150");
        }

        expandableListView = (ExpandableListView) view.findViewById(R.id.menuListView);
        // The adapter is also stored in the static field so that the login, registration and
        // update callbacks set below, and onResume, can all refresh the menu.
        listViewAdapter = new LPMenuListViewAdapter(this);
        expandableListView.setAdapter(listViewAdapter);

        // Returning true for every group consumes all header clicks, so a tap never collapses or
        // expands a section. Instead, getGroupView calls expandGroup on every section header it
        // shows.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            // The counter lives in this listener instance, while the previous timestamp is a field
            // of the fragment.
            private int m_nClickCounter = 0;
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // three quick taps on the version header toggle staging and restart the app
                if (groupPosition == 6) {
                    // Trace: the very first tap has no previous timestamp, so the counter goes to
                    // 1. Taps at +400 ms and +800 ms raise it to 2 and 3, which triggers the
                    // toggle. A tap 1000 ms or more after the last one resets the counter to 0
                    // rather than 1, so after a pause four quick taps are needed.
                    long currentTimestamp = SystemClock.uptimeMillis();
                    if (m_nPreviousClickTimestamp != 0 && currentTimestamp - m_nPreviousClickTimestamp >= m_nMaxClickInterval)
                        m_nClickCounter = 0;
                    else
                        ++m_nClickCounter;
                    m_nPreviousClickTimestamp = currentTimestamp;
                    if (m_nClickCounter >= 3) {
                        m_nClickCounter = 0;
                        // The flag is flipped first, then the logged user and the Layer session
                        // are dropped, so the relaunched app starts logged out with the flag
                        // changed. While the flag is on, the version header appends the staging
                        // string.
                        LanlaVio_2.stagingEnabled = !LanlaVio_2.stagingEnabled;
                        LPSharedManager.sharedManager().deleteLoggedUser();
                        ((ChargeJuiceApp) LPMenuActivity.this.getActivity().getApplication()).deAuthenticateLayerUser();
                        // Relaunches through the package's own launch intent.
                        // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance
                        // of that launch activity in the task.
                        Intent i = LPMenuActivity.this.getActivity().getPackageManager().getLaunchIntentForPackage( LPMenuActivity.this.getActivity().getPackageName() );
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);

                    }
                }

                return true;
            }
        });

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // The user is read once per click. Each case below branches on it to choose the
                // logged-in or logged-out action, matching what getChildView drew at the same
                // position.
                CFUser user = LPSharedManager.sharedManager().getLoggedUser();
                // The positions here must match getChildrenCount and getChildView. There is no
                // case for group 4 (settings): isChildSelectable returns false for it, and its
                // segmented buttons act on their own.
                switch (groupPosition) {

                    // map section
                    case 0: {

                        switch (childPosition) {

                            // show map
                            case 0: {
                                // Closes the sliding menu to reveal the map. This expects
                                // locationsActivity to be set in the shared manager.
                                LPSharedManager.sharedManager().locationsActivity.getSlidingMenu().showContent();
                            }
                            break;

                            // show favorite locations
                            case 1: {

                                // This row exists only when a user is logged in, because
                                // getChildrenCount gives the map section a single row otherwise.
                                Intent intent = new Intent(getActivity(), LPFavoriteLocationsActivity.class);
                                LPMenuActivity.this.getActivity().startActivity(intent);
                                LPMenuActivity.this.getActivity().overridePendingTransition(R.anim.slide_inandup, R.anim.none);

                            }
                            break;

                            default: {

                            }
                            break;

                        }

                    }
                    break;

                    // options section
                    case 1: {

                        switch (childPosition) {

                            case 0: {

                                // When logged in, this row shows the user's name and
                                // isChildSelectable returns false for it, so only the logged-out
                                // case does anything here.
                                if (user == null) {
                                    Intent intent = new Intent(getActivity(), LPLoginUserActivity.class);
                                    LPMenuActivity.this.getActivity().startActivity(intent);
                                    LPMenuActivity.this.getActivity().overridePendingTransition(R.anim.slide_inandup, R.anim.none);

                                    // assign listener
                                    LPLoginUserActivity.listener = new LPLoginUserActivity.LPLoginUserListener() {
                                        // The callback reaches the login screen through its static
                                        // listener field, not through the intent. On success, it
                                        // first requests a push token, then reloads the avatar,
                                        // redraws the menu with the logged-in rows and reloads the
                                        // locations views.
                                        @Override
                                        public void successful(CFUser user) {

                                            // get device token
                                            getDeviceToken();

                                            // refresh user avatar image
                                            if (user != null && user.avatar != null) {
                                                getImage(imageViewAvatar, user.avatar + "?resize=150x150");
                                            }

                                            // update menu list
                                            listViewAdapter.notifyDataSetChanged();

                                            // refresh data
                                            refreshData();
                                        }

                                        @Override
                                        public void failure(Throwable error) {

                                            // The menu is redrawn on failure too, so it matches
                                            // whatever login state the shared manager holds.
                                            listViewAdapter.notifyDataSetChanged();
                                        }
                                    };
                                }

                            }
                            break;

                            case 1: {

                                // The same row opens registration when logged out and profile
                                // update when logged in, matching the two labels getChildView
                                // gives it.
                                if (user == null) {
                                    Intent intent = new Intent(getActivity(), LPRegisterUserActivity.class);
                                    LPMenuActivity.this.getActivity().startActivity(intent);
                                    LPMenuActivity.this.getActivity().overridePendingTransition(R.anim.slide_inandup, R.anim.none);

                                    // assign listener
                                    LPRegisterUserActivity.listener = new LPRegisterUserActivity.LPRegisterUserListener() {
                                        @Override
                                        public void successful(CFUser user) {

                                            // update menu list
                                            listViewAdapter.notifyDataSetChanged();

                                            // refresh data
                                            refreshData();
                                        }

                                        @Override
                                        public void failure(Throwable error) {

                                            listViewAdapter.notifyDataSetChanged();
                                        }
                                    };
                                }
                                else {

                                    Intent intent = new Intent(getActivity(), LPUpdateUserActivity.class);
                                    LPMenuActivity.this.getActivity().startActivity(intent);
                                    LPMenuActivity.this.getActivity().overridePendingTransition(R.anim.slide_inandup, R.anim.none);

                                    // assign listener
                                    LPUpdateUserActivity.listener = new LPUpdateUserActivity.LPUpdateUserListener() {
                                        @Override
                                        public void successful(CFUser user) {

                                            // update menu list
                                            listViewAdapter.notifyDataSetChanged();
                                        }

                                        @Override
                                        public void failure(Throwable error) {

                                            // update menu list
                                            listViewAdapter.notifyDataSetChanged();
                                        }
                                    };

                                }
                            }
                            break;

                            case 2: {

                                // Acts only for a logged user. The listener set below does nothing
                                // on either outcome, so the menu is not redrawn after a password
                                // change.
                                if (user != null) {

                                    Intent intent = new Intent(getActivity(), LPChangePasswordActivity.class);
                                    LPMenuActivity.this.getActivity().startActivity(intent);
                                    LPMenuActivity.this.getActivity().overridePendingTransition(R.anim.slide_inandup, R.anim.none);

                                    // assign listener
                                    LPChangePasswordActivity.listener = new LPChangePasswordActivity.LPChangePasswordListener() {
                                        @Override
                                        public void successful(CFUser user) {

                                        }

                                        @Override
                                        public void failure(Throwable error) {

                                        }
                                    };

                                }

                            }
                            break;

                            case 3: {

                                if (user != null) {

                                    // delete device token
                                    String deviceToken = LPSharedManager.sharedManager().getDeviceToken();
                                    // The token and credential are read before the local logout
                                    // steps below run. The server call needs the access token, and
                                    // the saved token is cleared only inside its success callback.
                                    LPOAuthCredential storedCredential = LPSharedManager.sharedManager().getStoredCredential();
                                    if (deviceToken != null && storedCredential != null) {
                                        // The server delete is not awaited: the local logout
                                        // continues at once. If the call fails, the saved device
                                        // token is kept.
                                        LPSharedManager.sharedManager().chargeFunctions.deleteDeviceToken(deviceToken,
                                                                                                          storedCredential.accessToken,
                                                                                                          new LanlaVio_2.CFDeviceTokenListener() {
                                            @Override
                                            public void successful() {

                                                // save device token to shared manager
                                                LPSharedManager.sharedManager().saveDeviceToken(null);
                                            }

                                            @Override
                                            public void failure(Throwable error) {

                                            }
                                        });
                                    }

                                    // logout user
                                    LPSharedManager.sharedManager().deleteLoggedUser();

                                    ((ChargeJuiceApp) getActivity().getApplication()).deAuthenticateLayerUser();

                                    // With no user left, the avatar goes back to the app icon so
                                    // the previous picture does not remain on screen.
                                    imageViewAvatar.setImageResource(R.mipmap.app_icon);

                                    // update locations list view
                                    if (LPSharedManager.sharedManager().locationsActivity != null) {
                                        // Tells the locations screen that the session state
                                        // changed. This is skipped when that screen has not been
                                        // registered in the shared manager.
                                        LPSharedManager.sharedManager().locationsActivity.sessionsChanged();
                                    }

                                    // update menu list
                                    listViewAdapter.notifyDataSetChanged();

                                    // refresh data
                                    refreshData();

                                    // show popup
                                    final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(getActivity());
                                    // The logout popup has a fixed green background and ignores
                                    // taps outside it. It closes itself through the delayed
                                    // runnable below.
                                    dialogBuilder.withTitle(getResources().getString(R.string.LogoutSuccessTitle))
                                            .withTitleColor("#FFFFFF")
                                            .withDividerColor("#55000000")
                                            .withMessage(getResources().getString(R.string.LogoutSuccessDescription))
                                            .withMessageColor("#FFFFFFFF")
                                            .withDialogColor(Color.argb(255, 162, 185, 58))
                                            .withEffect(Effectstype.Fadein)
                                            .isCancelableOnTouchOutside(false);
                                    dialogBuilder.show();

                                    // The handler is created on the UI thread, so the dismissal
                                    // runs on that same thread 1500 ms after the popup is shown.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialogBuilder.dismiss();
                                        }
                                    }, 1500);
                                }

                            }
                            break;

                            default: {

                            }
                            break;

                        }

                    }
                    break;

                    // payment section
                    case 2: {

                        // Payment rows exist only when logged in, because getChildrenCount returns
                        // 0 for this section otherwise. That is why these cases do not check the
                        // user.
                        switch (childPosition) {

                            case 0: {

                                Intent intent = new Intent(getActivity(), LPPaymentsActivity.class);
                                LPMenuActivity.this.getActivity().startActivity(intent);
                                LPMenuActivity.this.getActivity().overridePendingTransition(R.anim.slide_inandup, R.anim.none);

                            }
                            break;

                            case 1: {

                                Intent intent = new Intent(getActivity(), LPSessionsHistoryActivity.class);
                                LPMenuActivity.this.getActivity().startActivity(intent);
                                LPMenuActivity.this.getActivity().overridePendingTransition(R.anim.slide_inandup, R.anim.none);

                            }
                            break;

                            default: {

                            }
                            break;

                        }

                    }
                    break;

                    // social section
                    case 3: {

                        // Each social row checks the user again. These screens are started from
                        // the fragment itself, without the slide-in transition used by the other
                        // sections.
                        switch (childPosition) {

                            case 0: {

                                if (user != null) {

                                    Intent intent = new Intent(getActivity(), AtlasConversationsScreen.class);
                                    LPMenuActivity.this.startActivity(intent);
                                }

                            }
                            break;

                            case 1: {

                                if (user != null) {

                                    Intent intent = new Intent(getActivity(), FriendsActivity.class);
                                    LPMenuActivity.this.startActivity(intent);
                                }

                            }
                            break;

                            case 2: {

                                if (user != null) {

                                    Intent intent = new Intent(getActivity(), AddFriendsActivity.class);
                                    LPMenuActivity.this.startActivity(intent);
                                }

                            }
                            break;

                            case 3: {

                                if (user != null) {

                                    Intent intent = new Intent(getActivity(), InvitesReceivedActivity.class);
                                    LPMenuActivity.this.startActivity(intent);
                                }

                            }
                            break;

                            case 4: {

                                if (user != null) {

                                    Intent intent = new Intent(getActivity(), InviteFriendsActivity.class);
                                    LPMenuActivity.this.startActivity(intent);
                                }

                            }
                            break;

                            default: {

                            }
                            break;

                        }

                    }
                    break;

                    // info section
                    case 5: {

                        // Both info rows, contact and terms, are present whether or not a user is
                        // logged in.
                        switch (childPosition) {

                            case 0: {

                                Intent intent = new Intent(getActivity(), ContactUsActivity.class);
                                startActivity(intent);
                            }
                            break;

                            case 1: {

                                Intent intent = new Intent(getActivity(), LPTermsActivity.class);
                                LPMenuActivity.this.getActivity().startActivity(intent);
                                LPMenuActivity.this.getActivity().overridePendingTransition(R.anim.slide_inandup, R.anim.none);

                            }
                            break;

                            default: {

                            }
                            break;

                        }

                    }
                    break;

                    default: {

                    }
                    break;
                }

                // Returning false reports the child click as not handled to the list view.
                return false;
            }
        });

        return view;
    }

    // refresh data
    private void refreshData()  {

        // Called after login, registration and logout so the locations screen reloads for the new
        // user state. Each view is reloaded only if both the locations screen and that view exist;
        // the details view is reloaded with true.
        if (LPSharedManager.sharedManager().locationsActivity != null && LPSharedManager.sharedManager().locationsActivity.locationTableDetailsView != null) {
            LPSharedManager.sharedManager().locationsActivity.locationTableDetailsView.reloadData(true);
        }

        if (LPSharedManager.sharedManager().locationsActivity != null && LPSharedManager.sharedManager().locationsActivity.chargingLocationsView != null) {
            LPSharedManager.sharedManager().locationsActivity.chargingLocationsView.reloadData();
        }
    }

    /**
     * Class Helpers
     */
    @Override
    public void onResume()
    {
        // The menu is redrawn whenever the fragment resumes, because login state can change in
        // other screens while it is paused. The adapter re-reads the user on every call.
        listViewAdapter.notifyDataSetChanged();
        super.onResume();
    }
    /**
     * Downloads with a new AsyncHttpClient on each call and decodes the bytes into the given view
     * on success. A null URL does nothing, and a failed request leaves the current image in place.
     */
    public void getImage(final ImageView imageViewAvatar, final String imageURL) {

        AsyncHttpClient client = new AsyncHttpClient();
        if (imageURL != null) {
            client.get(imageURL, new BinaryHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {

                    // Any exception from decoding, including one from null data, is caught and
                    // printed. BitmapFactory returns null for bytes it cannot decode, and setting
                    // that null bitmap clears the image.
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
    }

    /**
     * Handles both avatar sources, then uploads. A camera result uses the file named in the
     * capture intent. A gallery result is resized to a separate file. The upload runs only when
     * this result gave a file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Stays null unless one of the branches below produces a file. The upload at the end of
        // the method depends only on this variable.
        File outFile = null;
        // Camera branch. The capture intent returns no data, so the photo is found by scanning the
        // root of external storage for the fixed name. If nothing matches, outFile remains that
        // directory, and the final isFile test skips the upload.
        if (requestCode == RESULT_LOAD_PHOTO && resultCode == getActivity().RESULT_OK) {
            outFile = new File(Environment.getExternalStorageDirectory().toString());
            for (File temp : outFile.listFiles()) {
                if (temp.getName().equals("chargejuice.jpg")) {
                    outFile = temp;
                    break;
                }
            }
            try {
                selectedImagePath = outFile.getAbsolutePath();
                BitmapFactory.Options btmapOptions = new BitmapFactory.Options();
                Bitmap bm = BitmapFactory.decodeFile(selectedImagePath, btmapOptions);
                // The EXIF orientation of the saved photo decides the rotation; for example, a
                // 4000x3000 image tagged ROTATE_90 comes back as 3000x4000. Only the displayed
                // bitmap is rotated. The file uploaded later is the unchanged photo with its EXIF
                // tag.
                ExifInterface exif = new ExifInterface(selectedImagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bm = rotateImage(bm, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bm = rotateImage(bm, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bm = rotateImage(bm, 270);
                        break;
                    default:
                        break;
                }
                imageViewAvatar.setImageBitmap(bm);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Gallery branch. The picked content URI is turned into a file path by querying the DATA
        // column of the media store.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == getActivity().RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            // The path is read from the first row. A null path skips resizing, display and upload.
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            selectedImagePath = cursor.getString(columnIndex);
            cursor.close();

            // resize image and save
            if (selectedImagePath != null) {

                File sdcard=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

                Bitmap btm = BitmapFactory.decodeFile(selectedImagePath);

                // Scales to exactly 512x512 without keeping the aspect ratio and without
                // filtering. For example, a 1200x800 photo has its width scaled by about 0.43 and
                // its height by 0.64, so the result is stretched vertically into a square.
                Bitmap resized = Bitmap.createScaledBitmap(btm, 512, 512, false);

                // The PNG is written to a fixed name in the public DCIM folder, replacing the one
                // from the previous pick. This copy, not the picked original, is what gets
                // uploaded.
                outFile = new File(sdcard, "resize.png");
                try (FileOutputStream out = new FileOutputStream(outFile)) {
                    resized.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    // Both bitmaps are recycled only when the write succeeded. A failed write
                    // leaves no file, so nothing is uploaded.
                    btm.recycle();
                    resized.recycle();
                }
                catch (Exception e) {
                    e.printStackTrace();
                    outFile.delete();
                }

                // The path is set even after a failed write. Whether an upload happens is still
                // decided by the isFile check below.
                selectedImagePath = outFile.getAbsolutePath();

                imageViewAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                try {
                    // The view shows the full-size original decoded from the URI, not the 512x512
                    // copy that is uploaded.
                    resized = getBitmapFromUri(selectedImage);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                imageViewAvatar.setImageBitmap(resized);
            }
        }

        // Uses the stored credential's access token, so a credential must be stored whenever a
        // file is produced. On success, the returned URL is saved on the logged user so later menu
        // builds download it.
        if (outFile != null && outFile.isFile()) {

            final File fileFinal = outFile;
            LPOAuthCredential storedCredential = LPSharedManager.sharedManager().getStoredCredential();
            LPSharedManager.sharedManager().chargeFunctions.uploadAvatar(fileFinal,
                                                                         storedCredential.accessToken,
                                                                         new LanlaVio_2.CFUploadAvatarListener() {
                @Override
                public void successful(String avatarURL) {

                    CFUser user = LPSharedManager.sharedManager().getLoggedUser();
                    user.avatar = avatarURL;
                    LPSharedManager.sharedManager().saveLoggedUser(user);

                    // Only the camera file is deleted after a successful upload. The resized
                    // gallery copy stays in DCIM until the next pick overwrites it.
                    if (requestCode == RESULT_LOAD_PHOTO && resultCode == getActivity().RESULT_OK) {
                        fileFinal.delete();
                    }
                }

                @Override
                public void failure(Throwable error) {

                }
            });
        }

    }

    /**
     * Returns a new bitmap rotated by the given angle, with filtering on. createBitmap sizes the
     * result to fit the rotated image, so 90 and 270 degrees swap width and height.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Opens the URI read-only through the content resolver, decodes the whole image at full
     * resolution, then closes the descriptor. A URI that cannot be opened throws an IOException to
     * the caller.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getActivity().getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    private void getDeviceToken() {

        // GCM registration blocks on the network, so it runs in doInBackground. onPostExecute then
        // runs on the UI thread and sends the saved token to the server.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(getActivity());
                    }
                    // On success, the token is saved at once so the post step can read it back. An
                    // IOException is swallowed, leaving any earlier saved token as it was.
                    String token = gcm.register("YOUR_GCM_SENDER_ID");

                    // save device token to shared manager
                    LPSharedManager.sharedManager().saveDeviceToken(token);
                }
                catch (IOException ex) {}

                return null;
            }

            @Override
            protected void onPostExecute(Object obj) {

                // get data from shared manager
                String deviceToken = LPSharedManager.sharedManager().getDeviceToken();
                // The token is read back from the shared manager rather than passed along. After a
                // failed registration, an earlier saved token is sent again; with no token or no
                // stored credential, nothing is sent.
                LPOAuthCredential storedCredential = LPSharedManager.sharedManager().getStoredCredential();
                if (deviceToken != null && storedCredential != null) {

                    // send it to the server
                    LPSharedManager.sharedManager().chargeFunctions.setDeviceToken(deviceToken,
                                                                                   storedCredential.accessToken,
                                                                                   new LanlaVio_2.CFDeviceTokenListener() {
                                                                                       @Override
                                                                                       public void successful() {

                                                                                       }

                                                                                       @Override
                                                                                       public void failure(Throwable error) {

                                                                                       }
                                                                                   });
                }
            }

        }.execute(null, null, null);

    }

    /**
     * Class LPMenuListViewAdapter - menu list view adapter
     */
    public class LPMenuListViewAdapter extends BaseExpandableListAdapter {

        /**
         * The owning fragment, used to reach its host activity when inflating rows.
         */
        private LPMenuActivity activity;

        public LPMenuListViewAdapter(LPMenuActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean hasStableIds() {
            // All ids are 0 and no ids are marked stable, so the list cannot track rows across
            // data changes and rebuilds them from positions.
            return false;
        }

        @Override
        public int getGroupCount() {
            // Eight groups when logged in, seven when not. Groups 0 to 5 are sections and 6 is the
            // version header. The extra group 7 reaches the default header, which is inflated with
            // visibility GONE and has no children.
            return LPSharedManager.sharedManager().getLoggedUser() != null ? 8 : 7;
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            // A count of zero hides a section's rows. With a logged user, options has four rows
            // (status, update, change password, logout); without one it has two (login, register).
            // Groups 6 and 7 reach the default case and keep 0.
            int count = 0;
            switch (groupPosition) {

                // map section
                case 0: {

                    count = 1; // Map
                    if (LPSharedManager.sharedManager().getLoggedUser() != null) {
                        count++; // Favorite Locations
                    }
                }
                break;

                // options section
                case 1: {

                    CFUser user = LPSharedManager.sharedManager().getLoggedUser();
                    count = user != null ? 4 : 2; // logged out: Login & Register
                }
                break;

                // payments section
                case 2: {

                    count = LPSharedManager.sharedManager().getLoggedUser() != null ? 2 : 0;
                }
                break;

                // social section
                case 3: {

                    count = LPSharedManager.sharedManager().getLoggedUser() != null ? 5 : 0;
                }
                break;

                // settings section
                case 4: {

                    count = 2;
                }
                break;

                // info section
                case 5: {

                    count = 2;
                }
                break;

                default: {

                }
                break;

            }

            return count;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // There are no backing objects. getGroupView and getChildView build every cell from
            // its positions alone.
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return  null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A fresh cell is inflated on every call, and convertView is never reused. Each
            // section header that is shown calls expandGroup, which keeps every section open since
            // the group click listener consumes header taps.
            ExpandableListView eLV;
            View cellView;
            switch (groupPosition) {

                // map and options sections
                case 0:
                case 1: {
                    // Groups 0 and 1 share this branch, so both headers get the same title string.
                    cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_section_cell, null);
                    eLV = (ExpandableListView)parent;
                    eLV.expandGroup(groupPosition);
                    ((TextView)cellView.findViewById(R.id.textView)).setText(R.string.MenuViewSectionOptionsheaderTitle);
                }
                break;

                // payments section
                case 2: {

                    CFUser user = LPSharedManager.sharedManager().getLoggedUser();

                    // When logged out, the payments header is an empty cell and getChildrenCount
                    // returns 0, so the section shows neither a title nor rows.
                    if (user != null) {
                        cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_section_cell, null);
                        eLV = (ExpandableListView) parent;
                        eLV.expandGroup(groupPosition);
                        ((TextView) cellView.findViewById(R.id.textView)).setText(R.string.MenuViewSectionPaymentsheaderTitle);
                    }
                    else {
                        cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_empty_cell, null);
                    }

                }
                break;

                // social section
                case 3: {

                    if (LPSharedManager.sharedManager().getLoggedUser() != null) {
                        cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_section_cell, null);
                        eLV = (ExpandableListView) parent;
                        eLV.expandGroup(groupPosition);
                        ((TextView) cellView.findViewById(R.id.textView)).setText(R.string.MenuViewSectionSocialheaderTitle);
                    }
                    else {
                        cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_empty_cell, null);
                    }

                }
                break;

                // settings section
                case 4: {

                    cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_section_cell, null);
                    eLV = (ExpandableListView)parent;
                    eLV.expandGroup(groupPosition);
                    ((TextView)cellView.findViewById(R.id.textView)).setText(R.string.MenuViewSectionSettingsheaderTitle);

                }
                break;

                // info section
                case 5: {

                    cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_section_cell, null);
                    eLV = (ExpandableListView)parent;
                    eLV.expandGroup(groupPosition);
                    ((TextView)cellView.findViewById(R.id.textView)).setText(R.string.MenuViewSectionInfoheaderTitle);

                }
                break;

                // version section
                case 6: {

                    cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_section_cell, null);
                    eLV = (ExpandableListView)parent;
                    eLV.expandGroup(groupPosition);
                    // The header text is the version title, the package versionName and, while the
                    // staging flag is on, the staging string. If the package lookup fails, the
                    // cell keeps its layout's default text.
                    PackageInfo pInfo = null;
                    try {
                        pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                        TextView textView = (TextView) cellView.findViewById(R.id.textView);
                        String stagingString = LanlaVio_2.stagingEnabled ? getResources().getString(R.string.staging_version) : "";
                        textView.setText(getResources().getString(R.string.MenuViewSectionVersionheaderTitle) + " " + pInfo.versionName + " "+ stagingString);

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                }
                break;

                default: {

                    // Reached for group 7 when logged in, or for any other unlisted position. The
                    // cell is hidden with GONE.
                    cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_section_cell, null);
                    cellView.setVisibility(View.GONE);
                }
                break;
            }


            return  cellView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // Every position that getChildrenCount allows has a case below, and each one inflates
            // a new cell.
            View cellView = null;
            switch (groupPosition) {

                // map section
                case 0: {

                    switch (childPosition) {

                        case 0: {

                            cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_image_cell, null);
                            TextView textView = (TextView) cellView.findViewById(R.id.textView);
                            textView.setText(R.string.MenuViewLocationsMapButtonTitle);

                            ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                            imageView.setImageResource(R.mipmap.locations_map_icon);

                            RelativeLayout bottomLine = (RelativeLayout) cellView.findViewById(R.id.bottomLine);
                            bottomLine.setVisibility(View.VISIBLE);
                        }
                        break;

                        case 1: {

                            cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_image_cell, null);
                            TextView textView = (TextView) cellView.findViewById(R.id.textView);
                            textView.setText(R.string.MenuViewFavoriteLocationsButtonTitle);

                            ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                            imageView.setImageResource(R.mipmap.favorite_locations_icon);

                            RelativeLayout bottomLineFull = (RelativeLayout) cellView.findViewById(R.id.bottomLineFull);
                            bottomLineFull.setVisibility(View.VISIBLE);
                        }
                        break;

                        default: {

                        }
                        break;

                    }

                }
                break;

                // options section
                case 1: {

                    CFUser user = LPSharedManager.sharedManager().getLoggedUser();
                    switch (childPosition) {

                        case 0: {

                            if (user == null) {

                                cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_image_cell, null);
                                TextView textView = (TextView) cellView.findViewById(R.id.textView);
                                textView.setText(R.string.MenuViewLoginButton);

                                ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                                imageView.setImageResource(R.mipmap.lock_account);

                                RelativeLayout bottomLine = (RelativeLayout) cellView.findViewById(R.id.bottomLine);
                                bottomLine.setVisibility(View.VISIBLE);
                            }
                            else {

                                // Logged in, the first options row is a status row with a grey
                                // background, the user's first and last name, and a green-tinted
                                // unlocked icon. isChildSelectable makes this row inert.
                                cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_image_cell, null);
                                LinearLayout linearLayout = (LinearLayout) cellView.findViewById(R.id.mainLayout);

                                linearLayout.setBackgroundColor(Color.argb(255, 242, 242, 242));
                                TextView textView = (TextView) cellView.findViewById(R.id.textView);
                                textView.setText(getResources().getString(R.string.MenuViewLoggedAsTitle) + " " + user.firstName + " " + user.lastName);

                                ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                                imageView.setImageResource(R.mipmap.unlock_account);
                                imageView.setColorFilter(Color.argb(255, 162, 185, 58));

                                RelativeLayout bottomLine = (RelativeLayout) cellView.findViewById(R.id.bottomLine);
                                bottomLine.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        case 1: {

                            if (user == null) {

                                cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_image_cell, null);
                                TextView textView = (TextView) cellView.findViewById(R.id.textView);
                                textView.setText(R.string.MenuViewRegistrationButton);

                                ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                                imageView.setVisibility(View.INVISIBLE);

                                RelativeLayout bottomLine = (RelativeLayout) cellView.findViewById(R.id.bottomLine);
                                bottomLine.setVisibility(View.VISIBLE);
                            }
                            else {

                                cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_image_cell, null);
                                TextView textView = (TextView) cellView.findViewById(R.id.textView);
                                textView.setText(R.string.MenuViewUpdateButton);

                                ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                                imageView.setVisibility(View.INVISIBLE);

                                RelativeLayout bottomLine = (RelativeLayout) cellView.findViewById(R.id.bottomLine);
                                bottomLine.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                        case 2: {

                            cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_image_cell, null);
                            TextView textView = (TextView) cellView.findViewById(R.id.textView);
                            textView.setText(R.string.MenuViewChangePasswordButton);

                            ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                            imageView.setVisibility(View.INVISIBLE);

                            RelativeLayout bottomLine = (RelativeLayout) cellView.findViewById(R.id.bottomLine);
                            bottomLine.setVisibility(View.VISIBLE);
                        }
                        break;

                        case 3: {

                            cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_image_cell, null);
                            TextView textView = (TextView) cellView.findViewById(R.id.textView);
                            textView.setText(R.string.MenuViewLogoutButton);

                            ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                            imageView.setVisibility(View.INVISIBLE);

                            RelativeLayout bottomLine = (RelativeLayout) cellView.findViewById(R.id.bottomLine);
                            bottomLine.setVisibility(View.VISIBLE);
                        }
                        break;

                        default: {

                        }
                        break;
                    }


                }
                break;

                // payments section
                case 2: {

                    switch (childPosition) {

                        case 0: {

                            cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_image_cell, null);
                            TextView textView = (TextView) cellView.findViewById(R.id.textView);
                            textView.setText(R.string.PaymentsViewControllerTitle);

                            ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                            imageView.setVisibility(View.INVISIBLE);

                            RelativeLayout bottomLine = (RelativeLayout) cellView.findViewById(R.id.bottomLine);
                            bottomLine.setVisibility(View.VISIBLE);
                        }
                        break;

                        case 1: {

                            cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_image_cell, null);
                            TextView textView = (TextView) cellView.findViewById(R.id.textView);
                            textView.setText(R.string.MenuViewHistoryButton);

                            ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                            imageView.setVisibility(View.INVISIBLE);

                            RelativeLayout bottomLine = (RelativeLayout) cellView.findViewById(R.id.bottomLine);
                            bottomLine.setVisibility(View.VISIBLE);
                        }
                        break;

                        default: {

                        }
                        break;

                    }

                }
                break;

                // social section
                case 3: {

                    LPSharedManager.sharedManager().getLoggedUser();

                    switch (childPosition) {

                        case 0: {

                            cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_image_cell, null);
                            TextView textView = (TextView) cellView.findViewById(R.id.textView);
                            textView.setText(R.string.MenuViewMessengerButton);

                            // Counts unread Layer messages with a synchronous query each time this
                            // row is built. A positive count is appended in bold: with 3 unread,
                            // the label becomes the messenger title followed by " (3 " and the
                            // unread description, then ")".
                            Query query = Query.builder(Message.class)
                                               .predicate(new Predicate(Message.Property.IS_UNREAD,
                                                                        Predicate.Operator.EQUAL_TO, true))
                                               .build();
                            LayerClient layerClient = ((ChargeJuiceApp) getActivity().getApplication()).getLayerClient();
                            Long unread = layerClient.executeQueryForCount(query);
                            if (unread != null && unread > 0) {
                                textView.setText(getResources().getString(R.string.MenuViewMessengerButton) + " (" + unread + " " + getResources().getString(R.string.UnreadCountDescription) + ")");
                                textView.setTypeface(null, Typeface.BOLD);
                            }

                            ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                            imageView.setVisibility(View.INVISIBLE);

                            RelativeLayout bottomLine = (RelativeLayout) cellView.findViewById(R.id.bottomLine);
                            bottomLine.setVisibility(View.VISIBLE);
                        }
                        break;

                        case 1: {

                            cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_image_cell, null);
                            TextView textView = (TextView) cellView.findViewById(R.id.textView);
                            textView.setText(R.string.MenuViewFriendsButton);

                            ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                            imageView.setVisibility(View.INVISIBLE);

                            RelativeLayout bottomLine = (RelativeLayout) cellView.findViewById(R.id.bottomLine);
                            bottomLine.setVisibility(View.VISIBLE);
                        }
                        break;

                        case 2: {

                            cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_image_cell, null);
                            TextView textView = (TextView) cellView.findViewById(R.id.textView);
                            textView.setText(R.string.MenuViewAddFriendsButton);

                            ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                            imageView.setVisibility(View.INVISIBLE);

                            RelativeLayout bottomLine = (RelativeLayout) cellView.findViewById(R.id.bottomLine);
                            bottomLine.setVisibility(View.VISIBLE);
                        }
                        break;

                        case 3: {

                            cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_image_cell, null);
                            final TextView textView = (TextView) cellView.findViewById(R.id.textView);
                            textView.setText(R.string.MenuViewInvitesReceivedButton);
                            textView.setTypeface(null, Typeface.NORMAL);
                            // Asks the server for invites each time this row is built, skipped
                            // when no credential is stored. The label updates only when the reply
                            // arrives; for example, two invites give the title followed by " (2 ",
                            // the invites description and ")" in bold.
                            LPOAuthCredential storedCredential = LPSharedManager.sharedManager().getStoredCredential();
                            if (storedCredential != null) {
                                LPSharedManager.sharedManager().chargeFunctions.getInvites(storedCredential.accessToken,
                                                                                           new LanlaVio_2.CFGetInviteListener() {
                                                                                               @Override
                                                                                               public void successful(ArrayList<CFInvite> inviteList) {

                                                                                                   if (inviteList.size() > 0) {
                                                                                                       textView.setText(getResources().getString(R.string.MenuViewInvitesReceivedButton) + " (" + inviteList.size() + " " + getResources().getString(R.string.InvitesCountDescription) + ")");
                                                                                                       textView.setTypeface(null, Typeface.BOLD);
                                                                                                   }
                                                                                               }

                                                                                               @Override
                                                                                               public void failure(Throwable error) {

                                                                                               }
                                                                                           });
                            }

                            ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                            imageView.setVisibility(View.INVISIBLE);

                            RelativeLayout bottomLine = (RelativeLayout) cellView.findViewById(R.id.bottomLine);
                            bottomLine.setVisibility(View.VISIBLE);
                        }
                        break;

                        case 4: {

                            cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_image_cell, null);
                            TextView textView = (TextView) cellView.findViewById(R.id.textView);
                            textView.setText(R.string.MenuViewInviteFriendsButton);

                            ImageView imageView = (ImageView) cellView.findViewById(R.id.imageView);
                            imageView.setVisibility(View.INVISIBLE);

                            RelativeLayout bottomLine = (RelativeLayout) cellView.findViewById(R.id.bottomLine);
                            bottomLine.setVisibility(View.VISIBLE);
                        }
                        break;

                        default: {

                        }
                        break;

                    }

                }
                break;

                // settings section
                case 4: {

                    switch (childPosition) {

                        case 0: {

                            // view
                            cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_map_type_segmented_cell, null);

                            // views
                            final View bottomLine = (View)cellView.findViewById(R.id.bottomLine);
                            // The three buttons set map types 1, 2 and 4, save the choice, and
                            // apply it to the locations map, which must be registered in the
                            // shared manager. The indicator line then slides to the first, second
                            // or third slot over 140 ms.
                            Button button1 = (Button)cellView.findViewById(R.id.button1);
                            button1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    LPSharedManager.sharedManager().locationsMapType = 1;
                                    LPSharedManager.sharedManager().saveLocationsMapType();
                                    LPSharedManager.sharedManager().locationsActivity.locationsMapView.setMapType(LPSharedManager.sharedManager().locationsMapType);

                                    ObjectAnimator frameLine = ObjectAnimator.ofFloat(bottomLine, "X", 0);
                                    ObjectAnimator[] objectAnimators = new ObjectAnimator[]{frameLine};
                                    AnimatorSet animatorSet = new AnimatorSet();
                                    animatorSet.playTogether(objectAnimators);
                                    animatorSet.setDuration(140);
                                    animatorSet.start();
                                }
                            });
                            Button button2 = (Button)cellView.findViewById(R.id.button2);
                            button2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    LPSharedManager.sharedManager().locationsMapType = 2;
                                    LPSharedManager.sharedManager().saveLocationsMapType();
                                    LPSharedManager.sharedManager().locationsActivity.locationsMapView.setMapType(LPSharedManager.sharedManager().locationsMapType);

                                    // The X target is one indicator width, which is the start of
                                    // the second third.
                                    ObjectAnimator frameLine = ObjectAnimator.ofFloat(bottomLine, "X", bottomLine.getWidth());
                                    ObjectAnimator[] objectAnimators = new ObjectAnimator[]{frameLine};
                                    AnimatorSet animatorSet = new AnimatorSet();
                                    animatorSet.playTogether(objectAnimators);
                                    animatorSet.setDuration(140);
                                    animatorSet.start();
                                }
                            });
                            Button button3 = (Button)cellView.findViewById(R.id.button3);
                            button3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    LPSharedManager.sharedManager().locationsMapType = 4;
                                    LPSharedManager.sharedManager().saveLocationsMapType();
                                    LPSharedManager.sharedManager().locationsActivity.locationsMapView.setMapType(LPSharedManager.sharedManager().locationsMapType);

                                    ObjectAnimator frameLine = ObjectAnimator.ofFloat(bottomLine, "X", bottomLine.getWidth() * 2);
                                    ObjectAnimator[] objectAnimators = new ObjectAnimator[]{frameLine};
                                    AnimatorSet animatorSet = new AnimatorSet();
                                    animatorSet.playTogether(objectAnimators);
                                    animatorSet.setDuration(140);
                                    animatorSet.start();
                                }
                            });

                            // observer
                            ViewTreeObserver vto = cellView.getViewTreeObserver();
                            // This listener stays attached and repositions the indicator after
                            // every layout of this cell, using the laid-out indicator width. Any
                            // map type other than 1 or 2 goes to the third slot.
                            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {

                                    // get map type
                                    int mapType = LPSharedManager.sharedManager().locationsMapType;

                                    // set bottom line size and position
                                    bottomLine.getLayoutParams().width = getView().getWidth() / 3;
                                    if (mapType == 1) {
                                        bottomLine.setX(0);
                                    } else if (mapType == 2) {
                                        bottomLine.setX(bottomLine.getWidth());
                                    } else {
                                        bottomLine.setX(bottomLine.getWidth() * 2);
                                    }
                                }
                            });

                            // get map type
                            int mapType = LPSharedManager.sharedManager().locationsMapType;

                            // set bottom line size and position
                            bottomLine.getLayoutParams().width = getView().getWidth() / 3;
                            // Initial placement from the fragment view's width: at 720 px wide,
                            // the indicator is 240 px and sits at X 0, 240 or 480. Integer
                            // division floors, so a width of 721 also gives 240.
                            if (mapType == 1) {
                                bottomLine.setX(0);
                            } else if (mapType == 2) {
                                bottomLine.setX(getView().getWidth() / 3);
                            } else {
                                bottomLine.setX(getView().getWidth() / 3 * 2);
                            }
                        }
                        break;

                        case 1: {

                            // view
                            cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_distance_unit_segmented_cell, null);

                            // views
                            final View bottomLine = (View)cellView.findViewById(R.id.bottomLine);
                            // false selects the first segment and true the second. Each click
                            // saves the value, redraws the locations list adapter, and slides the
                            // half-width indicator over 140 ms.
                            Button button1 = (Button)cellView.findViewById(R.id.button1);
                            button1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    LPSharedManager.sharedManager().distanceUnit = false;
                                    LPSharedManager.sharedManager().saveDistanceUnit();
                                    LPSharedManager.sharedManager().locationsActivity.locationsListAdapter.notifyDataSetChanged();

                                    ObjectAnimator frameLine = ObjectAnimator.ofFloat(bottomLine, "X", 0);
                                    ObjectAnimator[] objectAnimators = new ObjectAnimator[]{frameLine};
                                    AnimatorSet animatorSet = new AnimatorSet();
                                    animatorSet.playTogether(objectAnimators);
                                    animatorSet.setDuration(140);
                                    animatorSet.start();
                                }
                            });
                            Button button2 = (Button)cellView.findViewById(R.id.button2);
                            button2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    LPSharedManager.sharedManager().distanceUnit = true;
                                    LPSharedManager.sharedManager().saveDistanceUnit();
                                    LPSharedManager.sharedManager().locationsActivity.locationsListAdapter.notifyDataSetChanged();

                                    ObjectAnimator frameLine = ObjectAnimator.ofFloat(bottomLine, "X", bottomLine.getWidth());
                                    ObjectAnimator[] objectAnimators = new ObjectAnimator[]{frameLine};
                                    AnimatorSet animatorSet = new AnimatorSet();
                                    animatorSet.playTogether(objectAnimators);
                                    animatorSet.setDuration(140);
                                    animatorSet.start();
                                }
                            });

                            // observer
                            ViewTreeObserver vto = cellView.getViewTreeObserver();
                            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {

                                    // get distance unit
                                    boolean distanceUnit = LPSharedManager.sharedManager().distanceUnit;

                                    // set bottom line size and position
                                    bottomLine.getLayoutParams().width = getView().getWidth() / 2;
                                    if (!distanceUnit) {
                                        bottomLine.setX(0);
                                    } else {
                                        bottomLine.setX(getView().getWidth() / 2);
                                    }
                                }
                            });

                            // get distance unit
                            boolean distanceUnit = LPSharedManager.sharedManager().distanceUnit;

                            // set bottom line size and position
                            bottomLine.getLayoutParams().width = getView().getWidth() / 2;
                            // At 720 px wide, the indicator is 360 px and sits at X 0 for false
                            // and X 360 for true.
                            if (!distanceUnit) {
                                bottomLine.setX(0);
                            } else {
                                bottomLine.setX(getView().getWidth() / 2);
                            }
                        }
                        break;

                        default: {

                        }
                        break;

                    }

                }
                break;

                // info section
                case 5: {

                    switch (childPosition) {

                        case 0: {

                            // Both info rows use the plain text cell layout, and only their label
                            // strings differ.
                            cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_cell, null);
                            TextView textView = (TextView) cellView.findViewById(R.id.textView);
                            textView.setText(R.string.MenuViewContactUsTitle);
                        }
                        break;

                        case 1: {

                            cellView = LayoutInflater.from(activity.getActivity().getApplicationContext()).inflate(R.layout.menu_text_cell, null);
                            TextView textView = (TextView) cellView.findViewById(R.id.textView);
                            textView.setText(R.string.MenuViewTermsTitle);
                        }
                        break;

                        default: {

                        }
                        break;
                    }


                }
                break;

                default: {

                }
                break;

            }


            return cellView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {

            // Groups 0, 2, 3, 5 and 6 are always selectable. Settings (group 4) and any other
            // group return false, so the settings buttons receive the taps instead of
            // onChildClick. In options, row 0 is selectable only when logged out, as the login
            // row. Rows 1 through 7 are listed, though at most four rows exist.
            boolean ret = false;
            switch (groupPosition) {

                case 0:
                case 2:
                case 3:
                case 5:
                case 6: {

                    ret = true;
                }
                break;

                // options section
                case 1: {

                    CFUser user = LPSharedManager.sharedManager().getLoggedUser();
                    switch (childPosition) {

                        case 0: {

                            ret = user == null;
                        }
                        break;

                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7: {

                            ret = true;
                        }
                        break;

                        default: {

                        }
                        break;
                    }

                }
                break;

                default: {

                }
                break;

            }

            return ret;
        }
    }

}
