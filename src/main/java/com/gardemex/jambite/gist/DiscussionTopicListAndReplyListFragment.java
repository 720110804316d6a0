/*
 * Shows one discussion topic with its paged replies. It also lets the user post a reply with an
 * optional image; like, flag, mute or unmute the topic; and play audio attached to the content.
 * onCreate reads the topic's values from the fragment arguments and starts the topic, first reply
 * page and mute status requests. Their Retrofit callbacks fill the list header and the
 * topicReplies list behind the adapter, and they check Utils.isFragmentUIActive before touching
 * views because they can arrive after the view is gone. Scrolling near the end loads more pages,
 * and a local "Msg" broadcast for this topic fetches one new comment. The topic-loading and
 * reply-loading flags together drive the refresh spinner through setLoadingState. Content items
 * are drawn by generateContentView, shared links are filled in by one batched getSharedContent
 * request, and the audio fields always point at the most recently drawn item that has audio.
 */
package com.gardemex.jambite.gist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.CustomListView;
import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.IndexActivity;
import com.gardemex.jambite.NotificationListFragment;
import com.gardemex.jambite.R;
import com.gardemex.jambite.SubjectForumListFragment;
import com.gardemex.jambite.directory.SchoolDetailFragment;
import com.gardemex.jambite.domain.HomeListObject;
import com.gardemex.jambite.messaging.ContentItem;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.ForumTopicItemRS;
import com.gardemex.jambite.messaging.gist.SaveTopicReplyRS;
import com.gardemex.jambite.messaging.gist.TopicItemWrapperRS;
import com.gardemex.jambite.messaging.gist.TopicRepliesRS;
import com.gardemex.jambite.messaging.gist.TopicReplyItemRS;
import com.gardemex.jambite.messaging.gist.TopicReplyRS;
import com.gardemex.jambite.utils.HintPlayer;
import com.gardemex.jambite.utils.ImageFilePath;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DiscussionTopicListAndReplyListFragment extends Fragment implements View.OnClickListener,AbsListView.OnScrollListener, IndexActivity.BackClickedCallbacks,SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "DiscussionTopicList";
    static final String[] FROM = {"_id", "name"};
    static final int[] TO = {R.id.textSchoolName};
    /**
     * Topic id narrowed to int from the long "topicID" argument; the topic's like and flag calls
     * use it.
     */
    Integer id;
    private Button imageUpload;
    private ImageView attachmentView;
    /**
     * Scaled image attached to the reply. The submit check accepts empty text only while this is
     * non-null.
     */
    private Bitmap bitmap;
    private CustomListView topicResponds;
    private TextView title;
    private TextView username;
    private TextView totalReply;
    TextView tag;
    private TextView timeposted;
    private EditText reply;
    private Button submit;
    private long rowId;
    /**
     * True while a GetCommentById request is in flight; onNotice starts no new fetch until a
     * callback clears it.
     */
    boolean loadingComment= false;
    Bundle bundle;
    private TextView like,flag;
    private TextView totalAttachments;
    private ImageView profilePix;
    /**
     * Adapter over topicReplies. ArrayAdapter keeps the list it is given, so rows added to
     * topicReplies appear after notifyDataSetChanged.
     */
    DiscussionRelpyListAdaptor myReviewListAdaptor;
    ForumTopicItemRS forumItem;
    LinearLayout contentLayout;
    /**
     * A page index, not an item count: each successful reply page adds one, and the refresh item
     * sets it back to zero.
     */
    private int replyOffset = 0;
    /**
     * Value of the "args" argument, sent with the topic and reply requests; it stays empty when
     * the key is absent.
     */
    String args = "";
    /**
     * Set while a reply page request runs; onScroll starts no other page while it is true, and
     * setLoadingState shows the spinner.
     */
    Boolean replyiSStillLoading = false;
    Boolean topiciSStillLoading = false;
    /**
     * True when the last reply page came back full, so the server may hold more replies.
     */
    Boolean stillMoreReplies = false;
    ImageLoader imageLoader;
    /**
     * Base64 JPEG of the attached image, sent as AddReply's image parameter; it is null when
     * nothing is attached.
     */
    String encodedImage;
    private String commentHolder;
    private EditText commentText;
    ImageButton play;
    ProgressDialog mProgressDialog;
    ProgressDialog progressDialog;
    Handler handler = new Handler();
    /**
     * Rows of the reply list, with comment rows and ad rows interleaved, each wrapped in a
     * HomeListObject.
     */
    ArrayList<HomeListObject> topicReplies = new ArrayList<HomeListObject>();
    /**
     * MediaStore entry created before the camera starts; onActivityResult reads the photo from
     * this uri.
     */
    private Uri imageUri;
    private Uri imageUrlHolder;
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Id of a comment to scroll to once it has loaded, taken from the "cid" argument; 0 means no
     * target.
     */
    Integer cid = null;
    Integer uid;
    Button verify;
    /**
     * Mute state of the topic. It stays null until the status request succeeds, and while null the
     * menu switch is hidden.
     */
    Boolean muted = null;
    /**
     * Kept so setRefreshActionButtonState can reach the refresh item; it is null until
     * onCreateOptionsMenu runs.
     */
    private Menu optionsMenu;

    /**
     * Request codes that tell gallery results from camera results in onActivityResult.
     */
    private static final int PICK_IMAGE = 1;
    private static final int PICK_Camera_IMAGE = 2;
    public static final String IMAGE_DIRECTORY_NAME = "jambite-pic";
    /**
     * votes[0] is the like count and votes[1] is 1 when the user has liked. The same array object
     * is the like view's tag.
     */
    Integer[] votes = new Integer[2];
    /**
     * FlagStat[0] is 1 when the user has flagged the topic; this file reads and writes only index
     * 0.
     */
    Integer[] FlagStat = new Integer[2];
    Integer ctype;
    /**
     * Action view for the hint menu item; a click replays the page hint.
     */
    ImageView hint_view;

    MediaPlayer mediaPlayer = null;
    String bodyContent;
    /**
     * True until the first tap after a reset. That tap disables the play button until buffering or
     * preparation turns it back on.
     */
    boolean playButtonIsReset = true;
    /**
     * Set once the player has been prepared. Until then, a tap builds a new MediaPlayer instead of
     * toggling pause.
     */
    boolean hasStartedDownloading = false;
    /**
     * Posts the 100 ms UpdateSongTime ticks that move the seek bar and time text.
     */
    final Handler myHandler = new Handler();
    boolean isPlaying = false;
    boolean isDragged = false;
    /**
     * Playback position and duration in milliseconds, read by
     * setCurrentTimeTextAndGetCurrentTimeLeft on each update.
     */
    int startTime = 0;
    int finalTime = 0;
    /**
     * Audio controls of the most recently drawn content item with audio; each such draw overwrites
     * these fields.
     */
    SeekBar seekbar;
    TextView duration;
    TextView currentTime;
    LinearLayout linearLayout1;
    String artist;
    ProgressBar progress;
    String audioFileTitle;

    /**
     * The application object cast to RestClient. It provides the API service, the verification
     * state and the dialog helpers used throughout.
     */
    RestClient rs;;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application must be a RestClient, or this cast throws before anything else is set
        // up.
        rs = (RestClient) getActivity().getApplication();
        // Built with the application context because no layout exists yet; onCreateOptionsMenu
        // later installs it as the hint item's view.
        hint_view = new ImageView(rs.getApplicationContext());
        bundle = getArguments();
        if(bundle.containsKey("args")){
            args = bundle.getString("args");
        }
        imageLoader = new ImageLoader(getActivity().getApplicationContext());
        // The id arrives as a long and is narrowed to int for the API calls and the like and flag
        // handlers.
        id = (int)bundle.getLong("topicID");
        // getInt gives 0 for an absent "cid", and the reply callback treats 0 as no target
        // comment.
        cid =bundle.getInt("cid");
        ctype=bundle.getInt("contentType");
        uid=(int)bundle.getLong("uid");
        bodyContent=bundle.getString("body");
        // Absent keys read as 0, so a topic opened without these values shows zero likes and no
        // flag. If an exception occurs, only the votes fall back to zero.
        try {
            FlagStat[0] = bundle.getInt("flagStatus");
            votes[0] = bundle.getInt("vote_count");
            votes[1] = bundle.getInt("vote_status");
        }catch(Exception e)
        {
            votes[0]=0;votes[1]=0;
        }

        myReviewListAdaptor = new DiscussionRelpyListAdaptor(getActivity().getApplicationContext(), topicReplies);
        // Registered here and unregistered in onDestroy, so new-comment broadcasts arrive for the
        // fragment's whole life, even between onDestroyView and onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onNotice,
                new IntentFilter("Msg"));
        // These requests start before onCreateView. Their callbacks guard view access with
        // Utils.isFragmentUIActive, and the menu picks up the loading state when it is created.
        GetTopicById((int)bundle.getLong("topicID"));
        GetTopicReplies();
        getTopicMuteStatus((int)bundle.getLong("topicID"));
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((FragmentContainerActivity) getActivity()).setBackClickedCallback(null);
        // Stops and releases the player along with the view; resetting hasStartedDownloading makes
        // the next play tap prepare a fresh player.
        if( mediaPlayer!= null ) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            hasStartedDownloading = false;
        }
        // Ends the 100 ms progress loop that updateTimer keeps rescheduling.
        myHandler.removeCallbacks(UpdateSongTime);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);

        View mainListView = inflater.inflate(R.layout.topic_view_and_reply_list, null, false);
        imageUpload = ( Button )mainListView.findViewById(R.id.img_upload);
        reply = (EditText)mainListView.findViewById(R.id.comment);
        submit = (Button) mainListView.findViewById(R.id.submit);
        attachmentView = (ImageView)mainListView.findViewById(R.id.attachmentView);
        topicResponds = (CustomListView)mainListView.findViewById(R.id.listViewReply);

        // The header view holds the topic itself (title, author, counters, body); the list rows
        // below it are replies.
        View headerView = inflater.inflate(R.layout.topic_view_and_reply_list_header, null, false);
        this.title =  (TextView)headerView.findViewById(R.id.topicName);
        this.username =  (TextView)headerView.findViewById(R.id.user);
        this.timeposted = (TextView)headerView.findViewById(R.id.timeTopicCreated);
        this.totalReply = (TextView)headerView.findViewById(R.id.totalReply);
        this.totalAttachments = (TextView)headerView.findViewById(R.id.totalAttachments);
        this.tag = (TextView)headerView.findViewById(R.id.tag);
        this.contentLayout = (LinearLayout)headerView.findViewById(R.id.contentLayout);
        like=(TextView) headerView.findViewById(R.id.totalLike);
        flag=(TextView) headerView.findViewById(R.id.flag);
        submit.setOnClickListener(this);
        imageUpload.setOnClickListener(this);
        // The like count and state first come from the arguments; GetTopicById overwrites them
        // when the server answers.
        like.setText(votes[0].toString());
        like.setTag(votes);
        if(votes[1]==1){
            like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up_filled , 0, 0, 0);
        }
        like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the like call goes out, the topic is also unmuted on the server.
                Utils.likeUnlikeTopic(DiscussionTopicListAndReplyListFragment.this, rs, (TextView) v, id);
                unmuteTopic((int) bundle.getLong("topicID"));
            }
        });
        flag.setTag(FlagStat);
        if(FlagStat[0]==1){
            flag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_filled_24dp , 0, 0, 0);
        }
        flag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 1 marks the target as a topic; comment rows pass 0 to the same dialog.
                rs.flagDialog(DiscussionTopicListAndReplyListFragment.this, rs, (TextView) v,FlagStat[0], id, 1,uid);
            }
        });
        this.profilePix = (ImageView)headerView.findViewById(R.id.imageprofilePic);
        this.profilePix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the author's profile from the name, uid and picture passed in the
                // arguments.
                rs.openProfile(bundle.getString("username"),Long.valueOf(uid.intValue()),getActivity(),bundle.getString("profile_pic"),imageLoader);
            }
        });
        // Shows the argument's picture at once; GetTopicById may replace it with the server's
        // picture path.
        String url=bundle.getString("profile_pic");
        imageLoader.DisplayImage(url, this.profilePix);

        this.commentText = (EditText) headerView.findViewById(R.id.comment);
        this.title.setText(bundle.getString("title"));
        this.username.setText(bundle.getString("username"));
        // If a reply load is still running when the view is recreated, the spinner is shown. If
        // optionsMenu is still null, this changes nothing.
        if(replyiSStillLoading)
            setRefreshActionButtonState(true);
        else
            setRefreshActionButtonState(false);
        // addHeaderView comes before setAdapter, as older Android list views require; the header
        // shifts reply rows down by one list position.
        topicResponds.addHeaderView(headerView);
        topicResponds.setAdapter(myReviewListAdaptor);
        topicResponds.setOnScrollListener(this);

        // TYPE_NULL means no soft keyboard appears. Unverified users get the verify
        // dialog from the click listener instead of typing.
        if(!rs.isVerified()){
            reply.setInputType(InputType.TYPE_NULL);
        }

        // The click matters only for unverified users, who get the verify dialog; verified users
        // simply type.
        reply.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(!rs.isVerified()) {
                    rs.showVerifyDialog(DiscussionTopicListAndReplyListFragment.this);
                }
            }
        });

        hint_view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Plays the page hint over the profile picture, like, upload and submit views when
                // the hint item is tapped.
                HintPlayer.playDiscussionPageHint(getActivity(), profilePix, like, imageUpload, submit, true);
            }
        });

        // setBackground exists only from Jelly Bean on, so older devices use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            hint_view.setBackgroundDrawable(ContextCompat.getDrawable(rs, R.drawable.ic_hint));
        } else {
            hint_view.setBackground(ContextCompat.getDrawable(rs, R.drawable.ic_hint));
        }

        return mainListView;
    }

    @Override
    public void onBackPressedCallback() {
        // Three routes: a topic opened from a notification goes through onBackPressed, a
        // "back_to_fragment" name returns to that fragment, and anything else pops back. A set
        // "from_landin_page" marks home active before leaving.
        String nofication = bundle.getString("notification");
        String from_landingpage = bundle.getString("from_landin_page");
        if(nofication!=null){
            onBackPressed();
        } else if (bundle.getString("back_to_fragment")!=null ) {
            if (from_landingpage != null) ((FragmentContainerActivity)(getActivity())).setHomeActive(true);
            ((FragmentContainerActivity) (getActivity())).goBackToFragment(bundle.getString("back_to_fragment"));
        }else {
            if (from_landingpage != null) ((FragmentContainerActivity)(getActivity())).setHomeActive(true);
            ((FragmentContainerActivity) (getActivity())).goBack();
        }
    }


    /**
     * Clears the rows and fetches the page at replyOffset. Callers that want the first page must
     * reset replyOffset first, as the refresh item does.
     */
    public void GetTopicReplies() {
        topicReplies.clear();
        DiscussionRelpies((int)bundle.getLong("topicID"));
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentContainerActivity) getActivity()).setBackClickedCallback(this);
        // Static fields on the container activity record which topic is on screen; onPause and
        // onDestroy set them back to null.
        FragmentContainerActivity.currentFragment = "TOPIC_REPLY";
        FragmentContainerActivity.topicId = bundle.getLong("topicID");
        // Stores the current topic id as text through Utils preferences.
        Utils.putStringInPreferences(getActivity().getApplicationContext(), "", Long.toString(bundle.getLong("topicID")));
    }

    @Override
    public void onPause() {
        super.onPause();

        // play is non-null whenever mediaPlayer is, because the player is only created from play's
        // click listener.
        if( mediaPlayer!= null ) {
            mediaPlayer.pause();
            play.setImageResource( R.drawable.ic_play_arrow_24dp );
            isPlaying = false;
        }
        FragmentContainerActivity.currentFragment = null;
        FragmentContainerActivity.topicId = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onNotice);
        FragmentContainerActivity.currentFragment = null;
        FragmentContainerActivity.topicId = null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only drags by the user seek. setProgress calls from updateAudioViews also reach here
        // with fromUser false and are ignored.
        if(fromUser == true) {
            mediaPlayer.seekTo(progress);
            updateAudioViews();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Offers the camera (item 0) or the gallery (any other item); the result returns to
            // onActivityResult as PICK_Camera_IMAGE or PICK_IMAGE.
            case R.id.img_upload:
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.create();
                    builder.setTitle(R.string.upload_header)
                            .setItems(R.array.upload, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    if (which == 0) {
                                        //TAKE PHOTO
                                        String fileName = "new-photo-name.jpg";
                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.Images.Media.TITLE, fileName);
                                        values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // The camera writes to this uri. imageUri is kept in a
                                        // field because onActivityResult reads the result from it,
                                        // not from the returned intent.
                                        imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                        //verify that imageUri is not really nil
                                        if (imageUri != null) {
                                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                                            startActivityForResult(intent, PICK_Camera_IMAGE);
                                        } else {
                                            Toast.makeText(getActivity().getApplicationContext(), "could not load image", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        try {
                                            Intent gintent = new Intent();
                                            gintent.setType("image/*");
                                            gintent.setAction(Intent.ACTION_GET_CONTENT);
                                            startActivityForResult( Intent.createChooser(gintent, "Select Picture"), PICK_IMAGE);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Toast.makeText(getActivity().getApplicationContext(), "could not load image", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                    builder.show();
                }
                catch (Exception e) {
                }    break;
            // A reply needs non-blank text or an attached bitmap. Otherwise the errors are joined
            // with "<br />" and shown as one message through displayError.
            case R.id.submit:
                List<String> errors = new LinkedList<String>();
                if(reply.getText().toString() == null || reply.getText().toString().trim().length() == 0) {
                    if (bitmap == null ) {
                        errors.add("Add a comment or image to save");
                    }
                }

                if(errors.size() > 0){
                    String error = "";
                    for(String er : errors){
                        error += er + "<br />";
                    }
                    rs.displayError(getActivity(),error);
                }

                else {
                    // Sends the topic id, the typed text and encodedImage, which is null when no
                    // image is attached.
                    AddReply(Long.toString(bundle.getLong("topicID")), reply.getText().toString(),encodedImage);
                }
                // After the submit tap, the preview, encodedImage and bitmap are cleared. The text
                // box is emptied only in AddReply's success callback.
                commentHolder=reply.getText().toString();
                if (attachmentView!=null|| encodedImage!=null|| reply.getText().toString()!=null ) {
                    attachmentView.setImageBitmap(null);
                    encodedImage=null;
                    bitmap=null;
                }
                break;
        }
    }

    /**
     * File uri for a new media file, or null when getOutputMediaFile cannot give one.
     */
    public Uri getOutputMediaFileUri(int type) {
        File file = getOutputMediaFile(type);
        return file!=null? Uri.fromFile(file):null;
    }


    /**
     * Builds a path in a "jambite-pic" folder under the public Pictures directory, creating the
     * folder if needed. It returns null when the folder cannot be made or the type is not
     * MEDIA_TYPE_IMAGE. The file itself is not created here.
     */
    private static File getOutputMediaFile(int type) {

        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                IMAGE_DIRECTORY_NAME);

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
                        + IMAGE_DIRECTORY_NAME + " directory");
                return null;
            }
        }

        File mediaFile = null;

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        }
        return mediaFile;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu from the mute callbacks, so it reapplies the
        // switch state from the current muted value.
        MenuItem toggleservice = menu.findItem(R.id.toggleservice);
        if(toggleservice != null)
        {
            LinearLayout group=(LinearLayout) toggleservice.getActionView();
            SwitchCompat switchWidget = (SwitchCompat) group.findViewById(R.id.switchView);
            switchWidget.setTrackResource(R.drawable.switch_bg);
            switchWidget.setTextOff("");
            switchWidget.setTextOn("");
            // The switch is checked when notifications are on, the opposite of muted; while muted
            // is unknown the item stays hidden.
            if( muted != null ) {
                switchWidget.setChecked(muted ? false : true);
                toggleservice.setTitle(muted ? R.string.unmuteTopiclabel : R.string.muteTopiclabel);
            }
            else {
                toggleservice.setVisible( false );
            }
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Two menu files are merged into one menu: the topic actions and the hint item.
        inflater.inflate(R.menu.topic_view_menu, menu);
        inflater.inflate(R.menu.hint_menu, menu);
        optionsMenu = menu;
        if( menu != null ) {
            final MenuItem searchItem = menu.findItem(R.id.action_search);
            searchItem.setVisible(false);

            final MenuItem toggleservice = menu.findItem(R.id.toggleservice);
            LinearLayout group=(LinearLayout) toggleservice.getActionView();
            SwitchCompat switchWidget = (SwitchCompat) group.findViewById(R.id.switchView);
            switchWidget.setTrackResource(R.drawable.switch_bg);
            switchWidget.setTextOff("");
            switchWidget.setTextOn("");
            if( muted != null ) {
                switchWidget.setChecked(muted ? false : true);
                toggleservice.setTitle(muted ? R.string.unmuteTopiclabel : R.string.muteTopiclabel);
            }
            else {
                toggleservice.setVisible( false );
            }
            // The switch calls the server only when its new state differs from muted. Because of
            // that, the setChecked calls made during menu setup issue no request.
            switchWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if( isChecked ) {
                        if( muted ) {
                            unmuteTopic((int)bundle.getLong("topicID"));
                        }
                    }
                    else {
                        if( ! muted ) {
                            muteTopic((int)bundle.getLong("topicID"));
                        }
                    }
                }
            });

           // The hint item shows hint_view, whose click listener is set in onCreateView.
           final MenuItem hint = menu.findItem(R.id.action_hint);
           hint.setActionView(hint_view);

        }

        // The loads started in onCreate may still be running when the menu first appears, so the
        // spinner state is applied here.
        setLoadingState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case android.R.id.home:
                break;
            case R.id.action_menu_refresh:
                // Goes back to the first page, clears the rows and reloads both the replies and
                // the topic.
                replyOffset = 0;
                GetTopicReplies();
                myReviewListAdaptor.notifyDataSetChanged();
                GetTopicById((int)bundle.getLong("topicID"));
                break;
            case R.id.toggleservice:
                // Menu path for toggling mute, which flips the current state on the server.
                if( muted ) unmuteTopic((int)bundle.getLong("topicID"));
                else muteTopic((int)bundle.getLong("topicID"));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void onBackPressed() {
        // Picks the screen to return to from the "notifcation_type" argument. An absent or
        // unlisted type leaves the screen as it is.
        String type=bundle.getString("notifcation_type");
        if(type!=null) {
            if (type.equals("global_notification")) {
                ((FragmentContainerActivity) getActivity()).setHomeActive(true);
                NotificationListFragment frag = new NotificationListFragment();
                Bundle mbundle = new Bundle();
                frag.setArguments(mbundle);
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
                System.out.println("global notification");
            } else if (type.equals("subject_topic_notification")) {
                Bundle b = new Bundle();
                // Rebuilds the subject forum list's arguments from values carried in this topic's
                // bundle.
                b.putString("subjectName", bundle.getString("subjectName"));
                b.putString("from_notification", "true");
                b.putInt("forumId", bundle.getInt("forumId"));
                b.putString("body","");
                SubjectForumListFragment frag = new SubjectForumListFragment();
                frag.setArguments(b);
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag, "subject_forum_list");
                System.out.println("subject topic");
            } else if (type.equals("notification_list")) {
                ((FragmentContainerActivity) getActivity()).goBack();
                System.out.println("notification list");
            } else if (type.equals("general_topic_notification")) {
                Bundle b = new Bundle();
                b.putString("from_notification", "true");
                GeneralDiscussionListFragment frag = new GeneralDiscussionListFragment();
                frag.setArguments(b);
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag, "general_discussion_list");
                System.out.println("general update");
            }else if (type.equals("course_discussion")) {
                Bundle b = new Bundle();
                b.putString("from_notification", "true");
                b.putInt("courseId", bundle.getInt("courseId"));
                b.putString("courseTitle", bundle.getString("courseTitle"));
                CourseDiscussionListFragment frag = new CourseDiscussionListFragment();
                frag.setArguments(b);
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
                System.out.println("general update");
            } else if (type.equals("update_notification")) {
                // Rebuilds a school detail screen from the school fields carried in the bundle.
                // Website and telephone are passed only when non-blank, and city and state are
                // joined with ", ".
                SchoolDetailFragment frag = new SchoolDetailFragment();
                Bundle b = new Bundle();
                b.putLong("rid", bundle.getLong("rid"));
                b.putString("school_name", bundle.getString("schoolName"));
                b.putString("address", bundle.getString("schoolAddress"));
                System.out.println("school update");
                if (bundle.getString("schoolWebsite") != null && bundle.getString("schoolWebsite").trim().length() > 0)
                    b.putString("website", bundle.getString("schoolWebsite"));
                if (bundle.getString("schoolTelephone") != null && bundle.getString("schoolTelephone").trim().length() > 0)
                    b.putString("telephone", bundle.getString("schoolTelephone"));
                b.putBoolean("favorite", bundle.getBoolean("schoolFavorite"));
                b.putString("city_state", bundle.getString("schoolCity") + ", " + bundle.getString("schoolState"));
                b.putInt("reviewCount", bundle.getInt("schoolReviewCount"));
                b.putInt("reviewRating", bundle.getInt("schoolReviewRating"));
                b.putString("notification", bundle.getString("notification"));
                frag.setArguments(b);
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
            }
        }
    }

    /**
     * While loading, the refresh item's action view is an indeterminate progress layout;
     * afterwards the plain item returns. Before the menu exists, nothing happens.
     */
    public void setRefreshActionButtonState(final boolean refreshing) {
        if ( optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu
                    .findItem(R.id.action_menu_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }


    /**
     * Keeps the bitmap and stores it in encodedImage as a quality-100 JPEG in Base64 without line
     * breaks. A null bitmap clears bitmap but leaves encodedImage as it was.
     */
    public void encodeBitmap(Bitmap bitmap){
        if(bitmap != null) {
            this.bitmap = bitmap;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        }
        else{
            this.bitmap = null;
        }
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri selectedImageUri = null ;

        // Only a successful camera or gallery result sets selectedImageUri; other codes and
        // cancelled picks leave it null, and nothing further happens.
        switch (requestCode) {
            case PICK_Camera_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    //use imageUri here to access the image
                    selectedImageUri = imageUri;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), "Picture was not taken", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Picture was not taken", Toast.LENGTH_SHORT).show();
                }
                break;

            case PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    selectedImageUri = data.getData();
                }
                break;
        }
        if (selectedImageUri != null) {
            //verify that imageUri is not really nil
            try {
                if (selectedImageUri != null) {
                    String filePath;
                    // Resolves the uri to a file path through ImageFilePath.
                    filePath = ImageFilePath.getPath(getActivity(), selectedImageUri);
                    if (filePath != null) {
                        // Local paths are decoded here. A path that contains "http://" or
                        // "https://" is fetched through downloadImage instead.
                        if(!filePath.contains("http://") && !filePath.contains("https://")) {
                            // Both the preview (scaled to 100) and the upload copy (scaled to 500)
                            // come from the same decoded image.
                            final Bitmap the_image = Utils.decodeFileToBitmap(filePath, null);
                            attachmentView.setImageBitmap(Utils.scaleBitmap(the_image, 100));
                            encodeBitmap(Utils.scaleBitmap(the_image, 500));
                        } else {
                            downloadImage(filePath);
                        }
                    } else {
                        // When ImageFilePath finds no path, the MediaStore DATA column is tried,
                        // then the uri's own path. downloadImage then accepts the result only if
                        // it holds an http or https url.
                        String gottenUrl = getPath(selectedImageUri);
                        if(gottenUrl == null) gottenUrl = selectedImageUri.getPath();

                        downloadImage(gottenUrl);
                    }
                } else {
                    bitmap = null;
                }
            } catch (Exception e) {
                // Any failure while resolving or decoding ends in a toast and leaves the earlier
                // attachment as it was.
                Toast.makeText(getActivity().getApplicationContext(), "Could not load image" , Toast.LENGTH_LONG).show();
            }
        }
    }

    private void downloadImage(String gottenUrl) {
        int index = gottenUrl.indexOf("http://");
        if(index == -1) index = gottenUrl.indexOf("https://");

        if(index != -1) {
            final String uri = gottenUrl.substring(index);
            Log.d(TAG, "urlPath : " + uri);
            mProgressDialog = ProgressDialog.show(getActivity(), "Please wait", "Loading image ...", true);

            // The fetch runs on a new thread. Showing the image is posted to the main thread
            // through handler, while encodeBitmap runs on the worker thread.
            new Thread(new Runnable() {
                public void run() {
                    Bitmap the_image =imageLoader.getBitmap(uri, null);;
                    // The progress dialog is dismissed as soon as the fetch returns, whether or
                    // not it succeeded.
                    mProgressDialog.dismiss();
                    if( the_image != null ) {
                        BitmapDisplayer bd = new BitmapDisplayer(the_image, attachmentView, 100);
                        handler.post(bd);
                        encodeBitmap(Utils.scaleBitmap(the_image, 500));
                    } else{
                        handler.post(new Runnable() {
                            public void run() {
                                rs.displayError(getActivity(), "could not load image");
                            }
                        });
                    }
                }
            }).start();
        }
        else{
            rs.displayError(getActivity(), "could not load image");
        }
    }

    /**
     * Runnable that puts a bitmap into an ImageView, scaled to the given width when one is set. It
     * is posted to the main handler because views are changed on the UI thread.
     */
    class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView view;
        Integer width;

        public BitmapDisplayer(Bitmap b, ImageView view, Integer scale) {
            bitmap = b;
            this.view = view;
            width = scale;
        }

        public void run() {
            if( bitmap != null ) {
                Bitmap b = bitmap;
                if( width != null )b = Utils.scaleBitmap(bitmap, width);
                view.setImageBitmap(b);
            }
        }
    }

    /**
     * Linear scan over comment rows that skips ad rows. Page loads and broadcasts use it to avoid
     * adding a comment twice.
     */
    private boolean containsComment(int cid){
        boolean contains = false;
        for(HomeListObject item : topicReplies ) {
            if( item.getType().equals(HomeListObject.COMMENT_ITEM) &&  item.getCommentItem().getId() == cid) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Counts comment rows only, so ad rows do not raise the shown reply total.
     */
    private int countComments() {
        int count = 0;
        for (HomeListObject item : topicReplies) {
            if (item.getType().equals(HomeListObject.COMMENT_ITEM)) count++;
        }
        return count;
    }



    /**
     * Reads the file path from the MediaStore DATA column of the first row, and returns null when
     * the query gives no cursor. managedQuery ties the cursor to the activity's lifecycle.
     */
    public String getPath(Uri uri){
        String[] projection ={ MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        String s = null;
        if( cursor != null ) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            s= cursor.getString(column_index);
        }
        return s;
    }

    /**
     * Decodes in two passes: the first reads only the size, the second samples down by 8 when the
     * width is over 640 pixels and by 2 otherwise, and the result is then halved. A
     * 1280-pixel-wide image ends up 160 then 80 pixels wide; a 600-pixel one ends up 300 then 150.
     */
    public Bitmap decodeFile(String filePath) {

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath,o);

        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = width_tmp > 640 ? 8 : 2;

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;

        Bitmap bitmap1 = BitmapFactory.decodeFile(filePath, o2);
        return Bitmap.createScaledBitmap(bitmap1, (int) (bitmap1.getWidth() * .5), (int) (bitmap1.getHeight() * .5), true);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads the next page when 15 or fewer items remain below the visible ones. With 40 items,
        // the first visible at 22 and 5 visible, 13 remain, so a page is requested unless one is
        // already loading or the last page was short. totalItemCount includes the header row.
        if (totalItemCount - (firstVisibleItem + visibleItemCount) <= 15) {
            if(!replyiSStillLoading && stillMoreReplies){
                DiscussionRelpies((int)bundle.getLong("topicID"));
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }


    /**
     * Orders reply items by getCreated, ascending, using that value's own compareTo.
     */
    class SortByRecordNumber implements Comparator {
        public int compare(Object o1, Object o2) {
            TopicReplyItemRS p1 = (TopicReplyItemRS) o1;
            TopicReplyItemRS p2 = (TopicReplyItemRS) o2;
            return p1.getCreated().compareTo(p2.getCreated());
        }
    }



    //the adaptor that will take care of making rows for our list view
    class DiscussionRelpyListAdaptor extends ArrayAdapter<HomeListObject> implements SectionIndexer{
        /**
         * Inflater from the construction context, used for both comment rows and ad rows.
         */
        LayoutInflater inflater;
        HashMap<String, Integer> alphaIndexer;
        String[] sections;

        /**
         * The super constructor gets a stock layout, but getView inflates its own rows, so that
         * layout never draws a row.
         */
        public DiscussionRelpyListAdaptor(Context context, ArrayList<HomeListObject> items) {
            super(context, android.R.layout.simple_list_item_1, items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getPositionForSection(int section) {
            return alphaIndexer.get(sections[section]);
        }

        @Override
        public int getSectionForPosition(int position) {
            return 1;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each comment row is inflated anew on every call. Its content views are rebuilt, and
            // its shared links are requested again, whenever the row is drawn.
            final HomeListObject object = getItem(position);
            if( object.getType().equals(HomeListObject.COMMENT_ITEM)) {
                final TopicReplyItemRS sc = object.getCommentItem();
                convertView = inflater.inflate(R.layout.topic_reply_row, parent, false);
                TextView username = (TextView) convertView.findViewById(R.id.user);
                TextView postedDate = (TextView) convertView.findViewById(R.id.timeTopicCreated);
                ImageView pictureView = (ImageView) convertView.findViewById(R.id.imageViewProfilePix);
                LinearLayout contentLayout = (LinearLayout) convertView.findViewById(R.id.contentLayout);

                TextView like = (TextView) convertView.findViewById(R.id.totalLike);
                pictureView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String picturePath = null;
                        // A profile picture url is built only when the reply has a picture name;
                        // otherwise openProfile gets null.
                        if (sc.getPicture() != null && !sc.getPicture().isEmpty()) {
                            picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + sc.getPicture();
                        }
                        rs.openProfile(sc.getName(), Long.valueOf(sc.getUid()), getActivity(), picturePath, imageLoader);
                    }
                });

                // The post time is shown relative to now, such as "5 minutes ago", and stays blank
                // when no date can be built.
                if (sc.getCreated() != null) {
                    Date date = sc.generateCreatedDate();
                    if (date != null) {
                        postedDate.setText(DateUtils.getRelativeTimeSpanString(date.getTime()));
                    }
                }
                username.setText(sc.getName());
                if (sc.getPicture() != null && !sc.getPicture().isEmpty()) {
                    String picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + sc.getPicture();
                    imageLoader.DisplayImage(picturePath, pictureView);
                }

                // Main content views go into the row first; shared-link items (type 1) are
                // collected by url for one batched getSharedContent call.
                sc.generateContent();
                ArrayList<ContentItem> contentItems = sc.getContents();
                HashMap<String, View> viewUrlMap = new HashMap<String, View>();
                //generate the main content first
                for (ContentItem item : contentItems) {
                    View contentView = generateContentView(item);
                    if (contentView != null) {
                        contentLayout.addView(contentView);
                        contentLayout.setTag(sc.getId());
                        if (item.getContentType() == 1) viewUrlMap.put(item.getUrl(), contentView);
                    }
                }
                //then get the shared ones
                if (viewUrlMap.size() > 0) getSharedContent(viewUrlMap);

                // Like count and filled thumb come from the reply itself. The reply item is the
                // view's tag for Utils.likeUnlikeComment.
                like.setText(Integer.toString(sc.getVoteCount()));
                like.setTag(sc);
                if (sc.getVoteStatus() == 1) {
                    like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up_filled, 0, 0, 0);
                }
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.likeUnlikeComment(DiscussionTopicListAndReplyListFragment.this, rs, (TextView) v, sc.getId());
                    }
                });
                TextView flag = (TextView) convertView.findViewById(R.id.flag);
                flag.setTag(sc);
                if (sc.getFlagStatus() == 1) {
                    flag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_filled_24dp, 0, 0, 0);
                }
                flag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The 0 marks a comment, against 1 for the topic in the header.
                        rs.flagDialog(DiscussionTopicListAndReplyListFragment.this, rs, (TextView) v, sc.getFlagStatus(), sc.getId().intValue(), 0, sc.getUid());
                    }
                });
            } else if( object.getType() == HomeListObject.GOOGLE_ADS ){
                // Ad rows use the ad layout, and the ad is drawn only once it has been built.
                convertView = inflater.inflate( R.layout.google_native_ad_view, null );
                if( object.isAdSet() ) rs.displayGoogleAd(convertView, object );
            }

            return convertView;
        }

    }

    // posts a reply to the topic
    public  void AddReply( String ... params ) {
        // params are the topic id, reply text and encoded image, in that order; the image may be
        // null. The progress dialog is a field of the callback object, so it appears when the
        // callback is built, before the request goes out.
        rs.apiService.saveTopicReplies("Basic "+ Utils.loadCredentials( getActivity().getApplicationContext()),
                params[0], args, params[1], params[2], new Callback<SaveTopicReplyRS>() {
            ProgressDialog progressDialog = ProgressDialog.show(
                    getActivity(), "Please wait", "Posting comment ...", true);

            @Override
            public void failure(RetrofitError error) {
                if(Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this)) {
                    progressDialog.cancel();
                    rs.displayError(getActivity(), error);
                }
            }

            @Override
            public void success(SaveTopicReplyRS result, Response response) {
                Bundle fBundle = new Bundle();
                fBundle.putInt("value", 1);
                // The event name is the noOfComments string, lowercased, with spaces and colons
                // turned into underscores; a label such as "Total Comments:" becomes
                // "total_comments_".
                String eventName = getString(R.string.noOfComments).replaceAll(" ", "_").toLowerCase().replaceAll(":", "_").toLowerCase();
                // A topic opened from a discussionView push has no title argument.
                fBundle.putString("Topic", bundle.getString("title"));
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
                analytics.logEvent( eventName, fBundle );

                if (bundle.containsKey("topicID")) {
                    // A successful post also unmutes the topic on the server.
                    unmuteTopic((int) bundle.getLong("topicID"));
                }
                if (Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this)) {
                    // The text box is emptied only on success, so a failed post keeps the typed
                    // reply.
                    reply.setText(null);
                    progressDialog.cancel();

                }
                if (result != null) {
                    if(result.getSuccess()) {
                        TopicReplyItemRS newreply = result.getComment();
                        //this should add the comment to the list
                        if (topicReplies != null) {
                            //add the new comment to the list
                            final HomeListObject hml = new HomeListObject(newreply);
                            // The new reply is added at the end, without ad spacing or a duplicate
                            // check.
                            topicReplies.add(hml);
                            // The shown total is the "comment" argument plus one, and the argument
                            // is updated to it. An empty or missing argument shows 1.
                            String comments = bundle.getString("comment");
                            if (comments != null && !comments.isEmpty()) {
                                // With a "comment" argument of "12", totalReply shows 13 and the
                                // argument becomes "13".
                                int comm = Integer.valueOf(comments);
                                comm++;
                                bundle.putString("comment", Integer.toString(comm));
                                if (Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this))
                                    totalReply.setText(Integer.toString(comm));
                            } else {
                                bundle.putString("comment", "1");
                                if (Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this))
                                    totalReply.setText("1");
                            }

                            if (topicResponds != null) {
                                myReviewListAdaptor.notifyDataSetChanged();
                            }
                        }

                    } else{
                        if(Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this)) {
                            rs.displayError(getActivity(), result.getMessage());
                        }
                    }
                }
                if(Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this)) {
                    if(submit != null) {
                        // submit is turned back on for any response that reaches success, whether
                        // or not the server accepted the reply.
                        submit.setEnabled(Boolean.TRUE);
                    }
                }
            }
        });
    }

    //replies
    public void DiscussionRelpies( Integer ... params ) {
        // Marks a reply load as running, so onScroll starts no other page and the spinner shows;
        // both callbacks clear the flag.
        replyiSStillLoading = true;
        setLoadingState();
        // The page index is captured before the call; each page holds up to
        // RestClient.MAX_CONTENT_TO_LOAD replies.
        int offset = replyOffset;
        rs.apiService.getTopicReplies("Basic "+ Utils.loadCredentials( getActivity().getApplicationContext()),
                params[0], args ,offset, RestClient.MAX_CONTENT_TO_LOAD, new Callback<TopicRepliesRS>() {
                    @Override
                    public void failure(RetrofitError error) {
                        replyiSStillLoading = false;
                        setLoadingState();
                        if (Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this)) rs.displayError(getActivity(), error);
                    }

                    @Override
                    public void success(TopicRepliesRS result, Response response) {
                        replyiSStillLoading=false;
                        setLoadingState();
                        if (Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this)) {
                            if (result != null) {
                                if (result.getSuccess() && topicReplies != null) {
                                    // Replies already in the list are skipped, so a page that
                                    // overlaps rows added by AddReply or a broadcast adds no
                                    // duplicates.
                                    for (TopicReplyItemRS ti : result.getReplies()) {
                                        if (!containsComment(ti.getId())) {
                                            // Before a reply is added, an ad row goes in whenever
                                            // the list size, ads included, is a multiple of
                                            // rs.adsDisplayRate. With a rate of 5, an ad sits at
                                            // index 0, four replies follow, and the next ad lands
                                            // at index 5.
                                            if (topicReplies.size() % rs.adsDisplayRate == 0) {
                                                HomeListObject googleAds = new HomeListObject(HomeListObject.GOOGLE_ADS);
                                                rs.buildGoogleAd(googleAds);
                                                topicReplies.add(googleAds);
                                            }
                                            HomeListObject nm = new HomeListObject(ti);
                                            topicReplies.add(nm);
                                        }
                                    }

                                    if (getActivity() != null && topicResponds != null) {
                                        myReviewListAdaptor.notifyDataSetChanged();
                                        // The page index advances only while the activity and list
                                        // still exist. A short page sets stillMoreReplies to
                                        // false, which stops onScroll paging.
                                        replyOffset += 1;
                                        stillMoreReplies = result.getReplies().size() >= RestClient.MAX_CONTENT_TO_LOAD;
                                        HintPlayer.playDiscussionPageHint(getActivity(), profilePix, like, imageUpload, submit, false);
                                    }
                                }
                            }
                            // When a target comment id was passed, pages are fetched one after
                            // another until a page holds it, and then its row is selected. The
                            // search stops at the first short page.
                            if (Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this)&&
                                    ( cid != null && cid != 0) ) {
                                boolean found = false;
                                for (TopicReplyItemRS ti : result.getReplies()) {
                                    if (ti.getId().intValue() == cid.intValue()) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    // i is the row's index in topicReplies, counting ad rows. The
                                    // selection is posted so it runs after the list has laid out
                                    // the new rows.
                                    for (int i = 0; i < topicReplies.size(); i++)
                                        if (topicReplies.get(i).getType().equals(HomeListObject.COMMENT_ITEM) && topicReplies.get(i).getCommentItem().getId().intValue() == cid.intValue()) {
                                            final int index = i;
                                            topicResponds.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    topicResponds.setSelection(index);
                                                }
                                            });
                                            break;
                                        }
                                } else {
                                    if (stillMoreReplies)
                                        DiscussionRelpies((int) bundle.getLong("topicID"));
                                }
                            }
                        }
                    }
                });
    }

    // loads the topic itself
    public void GetTopicById(Integer ... params) {
        // Old content views are removed so a refresh does not add a second copy of the topic body.
        // On the first call from onCreate, contentLayout is still null.
        if(contentLayout != null){
            contentLayout.removeAllViews();
            contentLayout.refreshDrawableState();
        }
        topiciSStillLoading=true;
        setLoadingState();
        rs.apiService.getTopicById("Basic "+ Utils.loadCredentials( getActivity().getApplicationContext()),
                params[0], args,new Callback<TopicItemWrapperRS>() {
                    @Override
                    public void failure(RetrofitError error) {
                        topiciSStillLoading=false;
                        setLoadingState();
                        if(Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this))
                            rs.displayError(getActivity(), error);
                    }

                    @Override
                    public void success(TopicItemWrapperRS result, Response response) {
                        topiciSStillLoading=false;
                        setLoadingState();
                        if (Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this)) {
                            bundle.getString("from_topic_list");
                            if (result != null) {
                                // Server values replace the author id, like count, like state and
                                // flag state that were first read from the arguments.
                                uid = result.getNode().getUid();
                                votes[0] = result.getNode().getVoteCount();
                                votes[1] = result.getNode().getVoteStatus();
                                like.setText(votes[0].toString());
                                if(votes[1]==1){
                                    like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up_filled , 0, 0, 0);
                                }
                                totalReply.setText(Integer.toString(result.getNode().getComment()));
                                forumItem = result.getNode();
                                title.setText(forumItem.getTitle());
                                username.setText(forumItem.getName());
                                // A body equal to "This content has been unpublished", ignoring
                                // case, disables the reply box, submit and upload.
                                if(result.getNode().getBody().equalsIgnoreCase("This content has been unpublished")){
                                    reply.setClickable(false);
                                    submit.setClickable(false);
                                    imageUpload.setClickable(false);
                                    reply.setEnabled(false);
                                    submit.setEnabled(false);
                                    imageUpload.setEnabled(false);
                                }
                                tag.setText(result.getNode().getForumName());
                                // The flag control is hidden when the topic's getisAdmin is true.
                                flag.setVisibility(forumItem.getisAdmin() ? View.GONE : View.VISIBLE);
                                FlagStat[0] = result.getNode().getFlagStatus();
                                if(FlagStat[0]==1){
                                    flag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_filled_24dp , 0, 0, 0);
                                }
                                flag.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        rs.flagDialog(DiscussionTopicListAndReplyListFragment.this, rs, (TextView) v,FlagStat[0], id, 1,uid);
                                    }
                                });
                                // Without a forum name, the tag reads "Global update" in a fixed
                                // green.
                                if (result.getNode().getForumName() != null) {
                                    tag.setText(result.getNode().getForumName());
                                } else {
                                    tag.setTextColor(Color.parseColor("#43A047"));
                                    tag.setText("Global update");
                                }

                                // The topic body is drawn the same way as a reply's: main items
                                // first, then shared links filled in by one batched request.
                                forumItem.generateContent();
                                ArrayList<ContentItem> contentItems = result.getNode().getContents();
                                HashMap<String, View> viewUrlMap = new HashMap<String, View>();
                                //generate the main content first
                                for (ContentItem item : contentItems) {
                                    View contentView = generateContentView(item);
                                    if (contentView != null) {
                                        contentLayout.addView(contentView);
                                        if (item.getContentType() == 1)
                                            viewUrlMap.put(item.getUrl(), contentView);
                                    }
                                }
                                //then get the shared ones
                                if (viewUrlMap.size() > 0) getSharedContent(viewUrlMap);

                                if (forumItem.getCreated() != null) {
                                    Date date = forumItem.generateCreatedDate();
                                    if (date != null) {
                                        timeposted.setText((String) DateUtils.getRelativeTimeSpanString(date.getTime()));
                                    }
                                }

                                // The attachment count is 1 or 0, depending on whether the topic
                                // has an image name.
                                if (forumItem.getImage() != null && !forumItem.getImage().isEmpty()) {
                                    totalAttachments.setText("1");
                                } else {
                                    totalAttachments.setText("0");
                                }

                                // These counters become visible only after the topic has loaded.
                                totalAttachments.setVisibility(View.VISIBLE);
                                like.setVisibility(View.VISIBLE);
                                totalReply.setVisibility(View.VISIBLE);
                                String url = forumItem.getPicture();
                                if (url != null && !url.isEmpty()) {
                                    String picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + url;
                                    imageLoader.DisplayImage(picturePath, profilePix);
                                }
                            }
                        }
                    }
                });
    }



    /**
     * Sends every shared-link url of one content layout in a single request, then fills each link
     * view from the matching result. The keys come from a HashMap, so each url is requested once,
     * and only the last view added for a repeated url is updated.
     */
    public void getSharedContent(final HashMap<String, View> viewUrlMap) {
        final ArrayList<String> urls = new ArrayList<String>();
        Set<String> keys = viewUrlMap.keySet();
        for(String key : keys){
            urls.add(key);
        }

        //now, send the request
        rs.apiService.getSharedContents("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()), urls, new Callback<List<ContentItem>>(){
            @Override
            public void failure(RetrofitError error) {
                // On failure, each link is still marked with request status 2 and redrawn with
                // whatever fields it already holds.
                Collection<View> views = viewUrlMap.values();
                for(View view : views){
                    ContentItem item = (ContentItem)view.getTag();
                    item.setRequestStatus(2);
                    generateContentView(item, view);
                }
            }

            @Override
            public void success(List<ContentItem> result, Response response) {
                for(ContentItem contentItem : result){
                    // Results are matched to views by url; a result with no matching view is
                    // ignored.
                    View view = viewUrlMap.get(contentItem.getUrl());
                    if(view != null){
                        ContentItem item = (ContentItem)view.getTag();
                        item.setImage(contentItem.getImage());
                        item.setParagraph(contentItem.getParagraph());
                        item.setTitle(contentItem.getTitle());
                    }
                }
                // Every view is then marked and redrawn, including those that got no result.
                Collection<View> views = viewUrlMap.values();
                for(View view : views){
                    ContentItem item = (ContentItem)view.getTag();
                    item.setRequestStatus(2);
                    generateContentView(item, view);
                }
            }
        });
    }

    /**
     * The first tap creates a MediaPlayer for the url and prepares it asynchronously, showing the
     * spinner and locking the seek bar. Once prepared, later taps toggle pause and play.
     * hasStartedDownloading is set only in onPrepared, so until then a tap builds a fresh player.
     */
    private void setMediaPlayOnclickListener(final String url) {
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( playButtonIsReset ) {
                    play.setEnabled( false );
                }
                playButtonIsReset = false;
                progress.setVisibility( View.GONE );
                seekbar.setEnabled( true );
                if (!hasStartedDownloading) {
                    // Any earlier player is released before the new one replaces it.
                    if (mediaPlayer != null) mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    progress.setVisibility( View.VISIBLE );
                    seekbar.setEnabled( false );
                    try {
                        mediaPlayer.setDataSource(url);
                        // prepareAsync returns at once; playback starts in onPrepared.
                        mediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        resetMediaPlayer();
                        rs.displayError(getActivity(),"Cannot play this audio.");
                    }
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer player) {
                            player.start();
                            isPlaying = true;
                            progress.setVisibility( View.GONE );
                            seekbar.setEnabled( true );
                            play.setEnabled( true ) ;
                            play.setImageResource( R.drawable.ic_pause_24dp );
                            updateTimer();
                            hasStartedDownloading = true;
                        }
                    });
                    mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                        @Override
                        public void onBufferingUpdate(MediaPlayer mp, int percent) {
                            // Any buffered data turns the play button back on before preparation
                            // finishes.
                            if( percent > 0 ) {
                                play.setEnabled( true );
                            }
                        }
                    });
                } else {
                    if (isPlaying) {
                        mediaPlayer.pause();
                        play.setImageResource( R.drawable.ic_play_arrow_24dp );
                        isPlaying = false;
                    } else {
                        isPlaying = true;
                        play.setImageResource( R.drawable.ic_pause_24dp );
                        mediaPlayer.start();
                        updateTimer();
                    }
                }
            }
        });
    }

    /**
     * Refreshes the time text and seek bar while playing, then schedules itself again in 100 ms
     * through UpdateSongTime. Removing pending callbacks first keeps only one loop running. The
     * loop keeps ticking while paused and ends in onDestroyView.
     */
    private void updateTimer() {
        if (isPlaying) {
            if( !isDragged ) {
                try {
                    updateAudioViews();
                } catch (Exception e) {
                    currentTime.setText("00:00");
                    play.setImageResource(R.drawable.ic_play_arrow_24dp);
                    isPlaying = false;
                }
            }
        }
        myHandler.removeCallbacks(UpdateSongTime);
        myHandler.postDelayed(UpdateSongTime, 100);
    }

    final Runnable UpdateSongTime = new Runnable() {
        @Override
        public void run() {
            updateTimer();
        }
    };

    /**
     * Returns the audio controls to their first state and stops the player without releasing it;
     * it runs when setDataSource fails.
     */
    private void resetMediaPlayer() {
        if( seekbar != null ) {
            seekbar.setProgress( 0 );
            currentTime.setText("00:00");
            seekbar.setEnabled( false );
        }
        playButtonIsReset = true;
        if( play != null ) {
            play.setImageResource(R.drawable.ic_play_arrow_24dp);
            play.setEnabled(true);
        }
        if( progress != null ) {
            progress.setVisibility(View.GONE);
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e){}
        }

        hasStartedDownloading = false;
    }

    /**
     * Copies the player's position and duration into the seek bar, whose maximum is the duration
     * in milliseconds.
     */
    private void updateAudioViews() {
        setCurrentTimeTextAndGetCurrentTimeLeft();
        if (!isDragged) {
            seekbar.setMax(finalTime);
            duration.setText(milliSecondsToTimer((long) finalTime));
            seekbar.setProgress(startTime);
        }
    }

    /**
     * Shows elapsed position: 65000 ms gives "01:05" and 3725000 ms gives "01:02:05". The hour
     * part appears only from one hour on, and the same text is returned.
     */
    private String setCurrentTimeTextAndGetCurrentTimeLeft() {
        startTime = mediaPlayer.getCurrentPosition();
        finalTime = mediaPlayer.getDuration();
        int hour = startTime/(1000 * 60 * 60);
        int min = (startTime % (1000 * 60 * 60) ) / (1000 * 60);
        int sec = ((startTime % (1000 * 60 * 60)) % (1000 * 60) / 1000);
        String timeLeft = (hour > 0 ? (hour < 10 ? "0" : "") + Integer.toString(hour) + ":" : "") + (min < 10 ? "0" : "")  + Integer.toString(min) + ":" + (sec < 10 ? "0" : "")  + Integer.toString(sec);
        currentTime.setText(timeLeft);
        return timeLeft;
    }

    /**
     * Fills an inflated content view from a ContentItem. Type 0 is main content and always draws.
     * Type 1 is a shared link: it shows only its url until getSharedContent sets request status 2,
     * and then its title, image and text.
     */
    public void generateContentView(ContentItem item, View view){
        TextView paragraphView = (TextView) view.findViewById(R.id.contentText);
        ImageView imageView = (ImageView) view.findViewById(R.id.contentImage);
        CardView mediaPlayerLayout = (CardView) view.findViewById(R.id.mediaPlayer);
        if(item.getContentType() == 0){
            //this is a normal content item
            String body = item.getParagraph();
            if(body != null && body.trim().length() > 0){
                // Bodies are wrapped in html tags when absent, so "Hello <b>you</b>" becomes
                // "<html>Hello <b>you</b></html>" before Html.fromHtml.
                if(!body.startsWith("<html")) body = "<html>" + body;
                if(!body.endsWith("</html>")) body += "</html>";
                paragraphView.setText(Html.fromHtml(body));
            }
            else{
                paragraphView.setVisibility(View.GONE);
            }
            if(item.getImage() != null && !item.getImage().isEmpty()){
                // Main content images go through the server's file endpoint with a width from
                // Utils.getBetterScreenWidth; shared-link images load from their own url.
                String imagePath = getString(R.string.base_url) + "school/getFile?url=" + item.getImage() + "&width=" + Utils.getBetterScreenWidth(getActivity());
                imageLoader.DisplayImage(imagePath, imageView);
            }
            else{
                imageView.setVisibility(View.GONE);
            }

            if(   ( item.getAudio() != null && !item.getAudio().isEmpty() ) ) {
                mediaPlayerLayout.setVisibility( View.VISIBLE );
                // These assignments overwrite the shared audio fields, so the media controls
                // follow the last drawn item that has audio.
                currentTime = (TextView)view.findViewById(R.id.currentTime);
                TextView audioTitle = (TextView)view.findViewById(R.id.audioTitle);
                audioTitle.setText(item.getAudio().toString());
                seekbar = (SeekBar)view.findViewById(R.id.seekBar);
                seekbar.setEnabled( false );
                seekbar.setOnSeekBarChangeListener(this);
                duration = (TextView)view.findViewById(R.id.finalTime);
                play = (ImageButton)view.findViewById(R.id.play);
                play.setTag( Boolean.FALSE );
                progress = (ProgressBar)view.findViewById(R.id.progress);
                // Audio streams from the server by file name, and this url is handed to the play
                // button's listener.
                String path = getString(R.string.base_url)+ "discussion/getAudio?fileName=" + item.getAudio();
                setMediaPlayOnclickListener( path );
            }
            else{
                mediaPlayerLayout.setVisibility( View.GONE );
            }
        }
        else if(item.getContentType() == 1){
            TextView urlView = (TextView) view.findViewById(R.id.contentUrl);
            TextView titleView = (TextView) view.findViewById(R.id.contentTitle);

            urlView.setText(item.getUrl());
            if(item.getRequestStatus() == 2){
                if(item.getTitle() != null && item.getTitle().trim().length() > 0){
                    titleView.setText(item.getTitle());
                } else{
                    titleView.setVisibility(View.GONE);
                }
                if(item.getImage() != null && !item.getImage().isEmpty()){
                    imageLoader.DisplayImage(item.getImage(), imageView);
                }
                else{
                    imageView.setVisibility(View.GONE);
                }
                String body = item.getParagraph();
                if(body != null && body.trim().length() > 0){
                    if(!body.startsWith("<html")) body = "<html>" + body;
                    if(!body.endsWith("</html>")) body += "</html>";
                    paragraphView.setText(Html.fromHtml(body));
                }
                else{
                    paragraphView.setVisibility(View.GONE);
                }

                if(   ( item.getAudio() != null && !item.getAudio().isEmpty() ) ) {
                    mediaPlayerLayout.setVisibility( View.VISIBLE );
                    currentTime = (TextView)view.findViewById(R.id.currentTime);
                    seekbar = (SeekBar)view.findViewById(R.id.seekBar);
                    seekbar.setEnabled( false );
                    seekbar.setOnSeekBarChangeListener(this);
                    TextView audioTitle = (TextView)view.findViewById(R.id.audioTitle);
                    audioTitle.setText(item.getAudio().toString());
                    duration= (TextView)view.findViewById(R.id.finalTime);
                    play = (ImageButton)view.findViewById(R.id.play);
                    progress = (ProgressBar)view.findViewById(R.id.progress);
                    play.setTag(Boolean.FALSE);
                    String path = getString(R.string.base_url)+ "discussion/getAudio?fileName=" + item.getAudio();
                    setMediaPlayOnclickListener( path );
                }
                else{
                    mediaPlayerLayout.setVisibility( View.GONE );
                }
            }
        }
    }

    /**
     * Inflates main_content for type 0 or shared_content for type 1, fills it, and tags it with
     * the item so getSharedContent can read the item back from the view. Any other type returns
     * null, which callers skip.
     */
    public View generateContentView(ContentItem item){
        View view = null;
        LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if(item.getContentType() == 0) view = inflater.inflate(R.layout.main_content, null);
        else if(item.getContentType() == 1)  view = inflater.inflate(R.layout.shared_content, null);
        if(view != null ) generateContentView(item, view);
        if(view != null) view.setTag(item);
        return view;
    }
    /**
     * The spinner stays on while either the topic or a reply page is loading; nothing changes
     * while the fragment UI is inactive.
     */
    public void setLoadingState(){
        if(!Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this)) return;
        if( !replyiSStillLoading && !topiciSStillLoading ){
            setRefreshActionButtonState(false);
        }
        else{
            setRefreshActionButtonState(true);
        }
    }
    /**
     * The response's success flag is taken as the mute state. On failure, muted stays null and the
     * switch stays hidden.
     */
    public void getTopicMuteStatus( Integer ...params ) {
        rs.apiService.mutestatus("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
                params[0].longValue(), new Callback<MessageRS>() {
                    @Override
                    public void failure(RetrofitError error) {
                        return;
                    }

                    @Override
                    public void success(MessageRS result, Response response) {
                        muted = result.getSuccess();
                        if (Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this)) {
                            // invalidateOptionsMenu leads to onPrepareOptionsMenu, which redraws
                            // the switch with the new state.
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                });
    }

    /**
     * On success, records the topic as not muted and redraws the menu; a failed call leaves muted
     * unchanged. Liking and posting also call this.
     */
    public void unmuteTopic( Integer ...params ) {
        rs.apiService.unmute("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
                params[0].longValue(), new Callback<MessageRS>() {
                    @Override
                    public void failure(RetrofitError error) {
                        return;
                    }

                    @Override
                    public void success(MessageRS result, Response response) {
                        muted = false;
                        if (Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this)) {
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                });
    }

    /**
     * Shows hours only when nonzero, minutes unpadded and seconds padded to two digits: 65000 ms
     * gives "1:05" and 3725000 ms gives "1:2:05".
     */
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        int hours = (int)( milliseconds / (1000*60*60));
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);

        if(hours>0){
            finalTimerString = hours + ":";
        }

        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;
        }
        finalTimerString = finalTimerString +minutes + ":" + secondsString;
        return finalTimerString;
    }

    /**
     * Counterpart of unmuteTopic: on success it records the topic as muted and redraws the menu.
     */
    public void muteTopic( Integer ...params ) {
        rs.apiService.mute("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
                params[0].longValue(), new Callback<MessageRS>() {
                    @Override
                    public void failure(RetrofitError error) {
                        return;
                    }

                    @Override
                    public void success(MessageRS result, Response response) {
                        muted = true;
                        if (Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this)) {
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                });
    }

    /**
     * Handles "Msg" broadcasts whose "nid" extra names this topic by fetching the comment given in
     * "cid". An absent or non-numeric extra throws inside the try, and the broadcast is ignored.
     */
    private BroadcastReceiver onNotice= new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try{
                long nid = Long.parseLong(intent.getStringExtra("nid"));
                long id = bundle.getLong("topicID");
                if(nid == id){
                    int cid = Integer.parseInt(intent.getStringExtra("cid"));
                    final TopicReplyItemRS item = new TopicReplyItemRS();
                    item.setId(cid);

                    // Only one comment fetch runs at a time; a broadcast that arrives during it is
                    // not queued.
                    if(!loadingComment) {
                        if (!containsComment(cid)) {
                            loadingComment = true;
                            GetCommentById(cid);
                        }
                    }
                }
            } catch (Exception e){}


        }
    };

    /**
     * Posted so the selection happens after the list has laid out the new row; getCount() - 1 is
     * the last adapter row.
     */
    private void scrollToBottom() {
        topicResponds.post(new Runnable() {
            @Override
            public void run() {
                topicResponds.setSelection(myReviewListAdaptor.getCount() - 1);
            }
        });
    }

    /**
     * The fetched comment is appended at the end of the list without going through the ad spacing.
     * The shown total is the number of comment rows in the list, not counting ad rows.
     */
    public void GetCommentById( Integer ... params) {
        // loadingComment is cleared in both callbacks, so the next broadcast can fetch again.
        rs.apiService.getTopicReply("Basic "+ Utils.loadCredentials( getActivity().getApplicationContext()),
                params[0], "", new Callback<TopicReplyRS>() {
                    @Override
                    public void failure(RetrofitError error) {
                        if(Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this))
                            rs.displayError(getActivity(), error);
                         loadingComment = false;
                    }

                    @Override
                    public void success(TopicReplyRS result, Response response) {
                        loadingComment = false;
                        if (Utils.isFragmentUIActive(DiscussionTopicListAndReplyListFragment.this) && result != null ) {
                            TopicReplyItemRS item = result.getComment();
                            // Checked again because a reply page may have added the same comment
                            // while this request ran.
                            if( !containsComment(item.getId()) ) {
                                final HomeListObject nm = new HomeListObject(item);
                                topicReplies.add( nm );
                                myReviewListAdaptor.notifyDataSetChanged();
                                scrollToBottom();
                                totalReply.setText(Integer.toString(countComments()));
                            }
                        }
                    }
                });
    }
}
