/*
 * Shows the comments posted for one location and lets the user add one. onCreate reads the
 * location ID from the launching intent, fetches comments asynchronously with the stored access
 * token and swaps the result into the activity-level comments list, which the inner adapter reads
 * on every call. The send button handles raw touch events itself: it highlights on press and, on
 * release, checks the text length and sends the comment. On success it shows a dialog that closes
 * after 1.5 s and finishes the activity. formatTimeShort turns each comment's creation time into a
 * clock time, "yesterday", a weekday name or a date, depending on how far back it lies.
 */
package com.selrivex.chargejuice;

import LanlaVio.CFComment;
import LanlaVio.CFUser;
import LanlaVio.LanlaVio_2;

import SolroVan.LPOAuthCredential;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CommentsActivity extends Activity {
    /**
     * view elements
     */
    public ListView commentsListView;
    private Button buttonUpdateSubmit;

    /**
     * Replaced whole by the fetch callback; the adapter always reads this field rather than a
     * copy, so it sees the new list after notifyDataSetChanged.
     */
    private ArrayList<CFComment> comments = new ArrayList<CFComment>();
    /**
     * list adapter
     */
    public LPCommentsListViewAdapter commentsListAdapter;
    private static final String TAG = CommentsActivity.class.getSimpleName();
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000, used to step back from today's
     * midnight.
     */
    public static final int TIME_HOURS_24 = 86400000;
    /**
     * Refilled from the WEEKDAYS string array on each onCreate; formatTimeShort indexes it with
     * DAY_OF_WEEK - 1, so it needs seven entries starting with Sunday.
     */
    public static List<String> TIME_WEEKDAYS_NAMES = new ArrayList<String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comments_activity);

        //getting the system date format
        dateFormat = android.text.format.DateFormat.getDateFormat(this);
        timeFormat = android.text.format.DateFormat.getTimeFormat(this);

        //set the weekday names
        TIME_WEEKDAYS_NAMES = Arrays.asList(this.getResources().getStringArray(R.array.WEEKDAYS));

        //set button color and animation values
        final int finalDefaultColor = Color.argb(255, 74, 175, 205);
        final int finalHighlightColor = Color.argb(255, 39, 93, 109);

        //get the place details data
        Intent listViewIntent = getIntent();
        Bundle locationIDdata = listViewIntent.getExtras();
        // The launching intent must carry a "LocationId" extra; it keys both the fetch and the
        // send request.
        final String locationId = locationIDdata.getString("LocationId");

        //get access token
        LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
        String accessToken = null;
        // A missing credential sends the request with a null token instead of skipping it.
        if(credential != null) accessToken = credential.accessToken;

        //get the comments data
        LPSharedManager.sharedManager().chargeFunctions.getComments(locationId, 100, 0, accessToken, new LanlaVio_2.CFCommentsListener(){

            @Override
            public void successful(ArrayList<CFComment> commentsList) {
                // Replaces the list and asks the attached adapter to redraw; the failure branch
                // does nothing, so the list stays as it was.
                comments = commentsList;
                commentsListAdapter.notifyDataSetChanged();
            }

            @Override
            public void failure(Throwable error) {
            }
        });

        //set the list view
        commentsListAdapter = new LPCommentsListViewAdapter(this);
        commentsListView = (ListView) findViewById(R.id.listViewComments);
        commentsListView.setAdapter(commentsListAdapter);
        commentsListView.setClickable(false);

        /**
         * prepare Send comment part of the view
         */
        final RelativeLayout layoutComment = (RelativeLayout) findViewById(R.id.comment_layout);
        //clear the red background on text change
        EditText editTextComment = (EditText) findViewById(R.id.comment_edit_text);
        editTextComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit replaces the error color set when a too-short comment is rejected with
                // the normal blue background.
                layoutComment.setBackgroundColor(getResources().getColor(R.color.atlas_background_blue));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //send comment part
        buttonUpdateSubmit = (Button) findViewById(R.id.buttonUpdateSubmit);
        buttonUpdateSubmit.setBackgroundColor(finalDefaultColor);

        //instance of the activity
        final CommentsActivity activity = this;
        // Touch handling takes the place of a click listener so the button can change color while
        // pressed; returning true consumes every event.
        buttonUpdateSubmit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction()){
                    // Set color to highlight
                    case MotionEvent.ACTION_DOWN:
                        // Returning true on DOWN is what makes the view receive the later UP or
                        // CANCEL.
                        buttonUpdateSubmit.setBackgroundColor(finalHighlightColor);
                        return true;
                    // Set color back to default. Code for onClick event
                    case MotionEvent.ACTION_UP:
                        // Hides the keyboard before either sending or showing the validation
                        // error.
                        hideKeyboard();
                        // Send the entered comment
                        final String comment = ((TextView) findViewById(R.id.comment_edit_text)).getText().toString();
                        // More than five characters are required: "hello" (5) is rejected with the
                        // shake and "hello!" (6) is sent. The else-if condition is the exact
                        // complement, so one branch always runs.
                        if(comment.length() > 5){
                            LPOAuthCredential credential = LPSharedManager.sharedManager().getStoredCredential();
                            // A missing credential sends a null token.
                            LPSharedManager.sharedManager().chargeFunctions.sendComment(locationId, comment, credential != null ? credential.accessToken : null, new LanlaVio_2.CFCommentListener() {
                                @Override
                                public void successful() {
                                    //show success alert
                                    final NiftyDialogBuilder dialogBuilder = NiftyDialogBuilder.getInstance(activity);
                                    dialogBuilder
                                            .withTitle(getResources().getString(R.string.UpdateUserSuccessTitle))
                                            .withTitleColor("#FFFFFF")
                                                    .withDividerColor("#55000000")
                                            .withMessage(getResources().getString(R.string.CommentSendSuccessDescription))
                                            .withMessageColor("#FFFFFFFF")
                                            .withDialogColor(Color.argb(255, 162, 185, 58))
                                            .withEffect(Effectstype.Fadein)
                                            .isCancelableOnTouchOutside(false)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    // Any dismissal, including the timed one below,
                                                    // closes the activity.
                                                    finish();
                                                }
                                            });
                                    dialogBuilder.show();
                                    final Handler handler = new Handler();
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            dialogBuilder.dismiss();
                                        }
                                    };
                                    // Closes the success dialog after 1500 ms, which in turn
                                    // finishes the activity through the dismiss listener.
                                    handler.postDelayed(r, 1500);
                                }

                                // A failed send shows nothing and keeps the typed text.
                                @Override
                                public void failure(Throwable error) {
                                }
                            });
                        } else if(comment.length() < 6){
                            // Too-short input turns the comment area to the error color and shakes
                            // it; the TextWatcher above restores the color on the next edit.
                            layoutComment.setBackgroundColor(Color.argb(255, 225, 82, 7));
                            Animation shake = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
                            layoutComment.startAnimation(shake);
                        }
                    // ACTION_UP has no return, so it falls through to here and the button goes
                    // back to its default color after either outcome.
                    case MotionEvent.ACTION_CANCEL:
                        buttonUpdateSubmit.setBackgroundColor(finalDefaultColor);
                        return true;
                }
                // Other actions, such as MOVE, are also consumed without changing the color.
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, binding the title again along with the back button that finishes
        // the activity.
        prepareActionBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    private void prepareActionBar(){
        //set header title
        TextView actionBarTitle = (TextView) findViewById(R.id.actionbar_title_text);
        actionBarTitle.setText(R.string.LocationDetailsCommentsButtonTitle);

        //set header back button
        final ImageView menuBtn = (ImageView) findViewById(R.id.actionbar_left_btn);
        menuBtn.setImageResource(R.drawable.atlas_ctl_btn_back);
        menuBtn.setVisibility(View.VISIBLE);
        menuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    /**
     * ListView adapter for the list of comments
     * */
    public class LPCommentsListViewAdapter extends BaseAdapter {
        private CommentsActivity activity = null;
        /**
         * Scratch fields overwritten on each getView call; they hold only the row being built.
         */
        private CFComment _comment;
        private CFUser _user;


        //constructor
        public LPCommentsListViewAdapter(CommentsActivity act){
            activity = act;
        }

        //get a view for each row item
        @Override
        public View getView(int pos, View cell, ViewGroup parent) {
            // Reads the activity's current list, the same one getCount measures, so pos stays
            // within its size.
            _comment = comments.get(pos);
            _user = _comment.user;

            // A fresh cell is inflated for every row and the recycled cell passed in is ignored,
            // so each call builds the whole row from scratch.
            LayoutInflater inflater = LayoutInflater.from(activity.getApplicationContext());
            //inflate the comment cell layout
            cell = inflater.inflate(R.layout.comment_cell, null);

            //make cell unclickable
            cell.setClickable(false);

            //set name
            ((TextView)cell.findViewById(R.id.textViewName)).setText(_user.firstName + " " + _user.lastName);

            //set comment text
            ((TextView)cell.findViewById(R.id.textViewComment)).setText(_comment.comment);

            //set time
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Defaults to now, so a creation string that fails to parse as yyyy-MM-dd HH:mm:ss
            // shows as a time of today.
            Date created = new Date();
            try {
                created = df.parse(_comment.created);
            } catch(Exception e){
                //unable to parse string date
            }
            ((TextView)cell.findViewById(R.id.textViewTime)).setText(formatTimeShort(created, timeFormat, dateFormat));

            //check if there is a picture
            ImageView imageViewAvatar = (ImageView)cell.findViewById(R.id.imageViewAvatar);
            // Users without an avatar keep the layout's default image; otherwise the picture
            // downloads asynchronously and is set when it arrives.
            if(_user.avatar != null) {
                getImage(imageViewAvatar, _user.avatar);
            }

            return cell;
        }

        //get amount of comments
        @Override
        public int getCount() {
            return comments.size();
        }

        public Object getItem(int position) {
            return comments.get(position);
        }

        public long getItemId(int position) {
            // The position serves as the ID, so IDs change meaning when the list is replaced.
            return position;
        }
    }

    public void hideKeyboard() {
        // Check if no view has focus:
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so it returns
        // early.
        if (v == null) {
            return;
        }
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    //get the avatar picture
    public void getImage(final ImageView imageViewAvatar, String imageURL){
        // Creates a new HTTP client for each image; a null URL makes no request.
        AsyncHttpClient client = new AsyncHttpClient();
        if(imageURL != null) {
            client.get(imageURL, new BinaryHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    try {
                        imageViewAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        // decodeByteArray returns null for bytes it cannot decode, which clears
                        // the image; any exception from the view calls is printed and dropped.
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
     * Picks one of four labels by comparing the timestamp with today's midnight and with fixed
     * 24-hour steps back from it.
     */
    public String formatTimeShort(Date dateTime, DateFormat timeFormat, DateFormat dateFormat){
        String timeText;

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);

        long todayMidnight = cal.getTimeInMillis();
        // Example at Wednesday 15:00: a comment at 09:00 that day shows its time, Tuesday 20:00
        // shows the yesterday text, the previous Friday shows Friday's name, and anything before
        // last Wednesday's midnight shows the date.
        long yesterMidnight = todayMidnight - TIME_HOURS_24;
        long weekAgoMidnight = todayMidnight - TIME_HOURS_24*7;

        // Comparisons are strict, so a time exactly on a midnight boundary falls to the older
        // label.
        if(dateTime.getTime() > todayMidnight){
            //Was today
            timeText = timeFormat.format(dateTime.getTime());
        } else if(dateTime.getTime() > yesterMidnight){
            //Was yesterday
            timeText = getResources().getString(R.string.CommentTimeYesterdayDescription);
        } else if(dateTime.getTime() > weekAgoMidnight){
            //Was during the week, show the weekday name
            cal.setTime(dateTime);
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one gives an index
            // from 0 to 6 into the weekday names.
            timeText = TIME_WEEKDAYS_NAMES.get(cal.get(Calendar.DAY_OF_WEEK)-1);
        } else {
            //was a long time ago, show the date
            timeText = dateFormat.format(dateTime);
        }

        return timeText;
    }

}
