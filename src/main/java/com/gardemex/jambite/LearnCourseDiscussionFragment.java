/*
 * Shows one discussion topic with its replies, lets the user post a text or image reply, and
 * toggles notification muting for the topic. onCreate starts three server requests through the
 * RestClient application object (the topic header, the first page of replies and the mute status)
 * and registers a local broadcast receiver that fetches single new comments as they are announced.
 * The replies live in topicReplies, which backs the list adapter; pages are appended as the user
 * scrolls near the end, and containsComment keeps paging, broadcast fetches and refresh from
 * listing the same reply twice. A picked or captured image is previewed and Base64-encoded into
 * encodedImage, which the submit button sends along with the text. The arguments bundle's
 * "comment" entry holds the reply count that each added reply increments.
 */
package com.gardemex.jambite;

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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.ForumTopicItemRS;
import com.gardemex.jambite.messaging.gist.SaveTopicReplyRS;
import com.gardemex.jambite.messaging.gist.TopicItemWrapperRS;
import com.gardemex.jambite.messaging.gist.TopicRepliesRS;
import com.gardemex.jambite.messaging.gist.TopicReplyItemRS;
import com.gardemex.jambite.messaging.gist.TopicReplyRS;
import com.gardemex.jambite.utils.ImageFilePath;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The fragment is itself the click listener for the submit and upload buttons and the scroll
 * listener that drives reply paging.
 */
public class LearnCourseDiscussionFragment extends Fragment implements View.OnClickListener,
        AbsListView.OnScrollListener {

    TextView tag;
    /**
     * Request code for the gallery chooser; onActivityResult reads the picked Uri from the
     * returned Intent under this code.
     */
    private static final int PICK_IMAGE = 1;
    ImageLoader imageLoader;
    static final String[] FROM = {
            "_id", "name"};
    static final int[] TO = {R.id.textSchoolName};
    /**
     * Folder under the public Pictures directory where camera captures are written; also used as
     * the log tag when it cannot be created.
     */
    public final static String IMAGE_DIRECTORY_NAME = "jambite-pic";
    public static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * Request code for the camera; its result is read from imageUri rather than from the returned
     * Intent.
     */
    private static final int PICK_Camera_IMAGE = 2;
    private TextView title;
    private TextView description;
    private TextView username;
    private TextView timeposted;
    private TextView totalReply;
    private EditText reply;
    private TextView totalAttachments;
    private Button submit;
    private Button imageUpload;
    private ImageView profilePix;

    private long rowId;
    private CustomListView topicResponds;
    private ImageView attachmentView;
    /**
     * Target file Uri handed to the camera as EXTRA_OUTPUT; it must survive until
     * onActivityResult, which treats it as the captured image.
     */
    private Uri imageUri;
    private ImageView attachView;
    Bundle bundle;
    /**
     * Base64 JPEG of the attached image, passed as the third argument of AddReply; set by
     * encodeBitmap and set to null after each submit.
     */
    String encodedImage;
    ProgressDialog progressDialog;
    ProgressDialog mProgressDialog;
    ForumTopicItemRS forumItem;
    /**
     * Set while GetCommentById is in flight; broadcasts that arrive meanwhile are dropped, not
     * queued.
     */
    boolean loadingComment = false;


    /**
     * Last image passed to encodeBitmap; submit accepts blank text only when this is non-null.
     */
    private Bitmap bitmap;
    private Uri imageUrlHolder;
    private String commentHolder;
    DiscussionRelpyListAdaptor myReviewListAdaptor;
    /**
     * Page counter for reply loading: it starts at 0, goes up by one per successful page and is
     * reset to 0 by refresh.
     */
    private int replyOffset = 0;
    private EditText commentText;
    /**
     * True while a page request is in flight; onScroll checks it so only one page is requested at
     * a time, and together with topiciSStillLoading it drives the refresh spinner.
     */
    Boolean replyiSStillLoading = false;
    Boolean topiciSStillLoading = false;
    /**
     * True after a page came back full, meaning another page may exist; it starts false, so
     * scrolling requests nothing until the first page arrives.
     */
    Boolean stillMoreReplies = false;
    /**
     * Created with the fragment on the main thread, so runnables posted to it from downloadImage's
     * worker thread run on the UI thread.
     */
    Handler handler = new Handler();
    private static final String TAG = "DiscussionTopicList";
    ArrayList<TopicReplyItemRS> topicReplies = new ArrayList<>();
    private Menu optionsMenu;
    RestClient rs;
    /**
     * Comment to scroll to, read from the arguments; getInt yields 0 when the key is absent, and
     * DiscussionRelpies treats 0 as no target.
     */
    Integer cid = null;
    HashMap<String, Bitmap> bitmaps = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Application object is the RestClient; every request below goes through its
        // apiService and errors are shown with its displayError.
        rs = (RestClient) getActivity().getApplication();
        bundle = getArguments();
        imageLoader = new ImageLoader(getActivity().getApplicationContext());
        cid = bundle.getInt("cid");

        // The adapter wraps topicReplies itself, so later adds to that list appear once
        // notifyDataSetChanged is called.
        myReviewListAdaptor = new DiscussionRelpyListAdaptor(getActivity().getApplicationContext(), topicReplies);
        //register receiver for comment update
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onNotice, new IntentFilter("Msg"));

        // Requests start here, before onCreateView has built any views; their callbacks write to
        // header views and so re-check the UI state before touching them.
        if (Utils.isFragmentUIActive(this)) {
            GetTopicById((int) bundle.getLong("topicID"));
            GetTopicReplies();
            getTopicMuteStatus((int) bundle.getLong("topicID"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Needed for onCreateOptionsMenu to be called, which builds the refresh button and the
        // mute switch.
        setHasOptionsMenu(true);

        getActivity().setTitle("");
        View v = inflater.inflate(R.layout.topic_view_and_reply_list,
                null, false);

        imageUpload = (Button) v.findViewById(R.id.img_upload);
        reply = (EditText) v.findViewById(R.id.comment);
        submit = (Button) v.findViewById(R.id.submit);
        attachmentView = (ImageView) v.findViewById(R.id.attachmentView);



        submit.setOnClickListener(this);
        imageUpload.setOnClickListener(this);

        topicResponds = (CustomListView) v.findViewById(R.id.listViewReply);
        View headerView = inflater.inflate(R.layout.topic_view_and_reply_list_header, null, false);

        // Header fields are filled first from the arguments and later overwritten by GetTopicById
        // with server data.
        title = (TextView) headerView.findViewById(R.id.topicName);
        description = (TextView) headerView.findViewById(R.id.description);

        username = (TextView) headerView.findViewById(R.id.user);
        timeposted = (TextView) headerView.findViewById(R.id.timeTopicCreated);
        totalReply = (TextView) headerView.findViewById(R.id.totalReply);
        totalAttachments = (TextView) headerView.findViewById(R.id.totalAttachments);
        tag = (TextView) headerView.findViewById(R.id.tag);

        profilePix = (ImageView) headerView.findViewById(R.id.imageprofilePic);
        profilePix.setScaleType(ImageView.ScaleType.FIT_XY);
        String url = bundle.getString("profile_pic");

        imageLoader.DisplayImage(url, profilePix);
        commentText = (EditText) headerView.findViewById(R.id.comment);
        attachView = (ImageView) headerView.findViewById(R.id.attachView);
        title.setText(bundle.getString("title"));
        username.setText(bundle.getString("username"));

        String body = bundle.getString("body");
        if (body != null) {
            if (!body.startsWith("<html")) {
                body = "<html>" + body;
            }
            if (!body.endsWith("</html>")) {
                body += "</html>";
            }

        }

        // The header becomes the first list row, which is why totalItemCount in onScroll includes
        // it.
        topicResponds.addHeaderView(headerView);

        topicResponds.setAdapter(myReviewListAdaptor);
        topicResponds.setOnScrollListener(this);

        getActivity().setTitle(bundle.getString("categorytitle"));
        attachView.setImageBitmap(null);
        String imagePath = bundle.getString("imagePath");
        // An image path argument means the topic has an attachment: a Bitmap passed as the
        // activity's "BitmapImage" extra is shown directly, otherwise the path is loaded through
        // imageLoader.
        if (imagePath != null) {
            Parcelable bm = getActivity().getIntent().getParcelableExtra("BitmapImage");
            if (bm != null) {
                attachView.setImageBitmap((Bitmap) bm);
            } else {
                imageLoader.DisplayImage(imagePath, attachView);
            }
        }

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        // Event name from the string resource: spaces, then colons, become underscores and the
        // result is lowercased, so "Visit Topic: Start" becomes "visit_topic__start", since ": "
        // turns into two underscores.
        String eventName = getString(R.string.visDis).replaceAll(" ", "_").toLowerCase();
        eventName = eventName.replaceAll(":", "_").toLowerCase();
        Bundle eventParams = new Bundle();
        eventParams.putInt(FirebaseAnalytics.Param.VALUE, 1);
        mFirebaseAnalytics.logEvent(eventName, eventParams);

        return v;
    }

    /**
     * Clears the loaded replies and requests the page at replyOffset; refresh resets replyOffset
     * to 0 first, and onCreate relies on its initial 0.
     */
    public void GetTopicReplies() {
        topicReplies.clear();
        DiscussionRelpies((int) bundle.getLong("topicID"));
    }

    /**
     * Receiver for "Msg" broadcasts: "nid" is the topic and "cid" the new comment, and only
     * comments for this topic that are not already listed are fetched. A missing or non-numeric
     * extra throws in the parse and is ignored by the catch.
     */
    private BroadcastReceiver onNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            try {
                long nid = Long.parseLong(intent.getStringExtra("nid"));
                long id = bundle.getLong("topicID");

                if (nid == id) {
                    //get comment
                    int cid = Integer.parseInt(intent.getStringExtra("cid"));

                    TopicReplyItemRS item = new TopicReplyItemRS();
                    item.setId(cid);

                    // One fetch at a time: a second notice while loadingComment is true is
                    // skipped.
                    if (!loadingComment) {
                        if (!containsComment(cid)) {
                            loadingComment = true;
                            GetCommentById(cid);
                        }
                    }

                }
            } catch (Exception e) {
            }

        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Records in FragmentContainerActivity's static fields that the topic reply screen is in
        // front and which topic it shows.
        FragmentContainerActivity.currentFragment = "TOPIC_REPLY";
        FragmentContainerActivity.topicId = bundle.getLong("topicID");

        // Stores the current topic id as a string through Utils.putStringInPreferences.
        Utils.putStringInPreferences(getActivity().getApplicationContext(),  "", Long.toString(bundle.getLong("topicID")));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onNotice);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Offers camera or gallery from R.array.upload; choice 0 starts the camera and any
            // other choice opens the gallery.
            case R.id.img_upload:
                try {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.create();
                    builder.setTitle(R.string.upload_header).setItems(R.array.upload,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                //intent camera

                                String fileName = getString(R.string.new_photo_name);
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, fileName);
                                values.put(MediaStore.Images.Media.DESCRIPTION,
                                        getString(R.string.image_capture_by_camera));
                                Intent intent = new Intent(
                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                // The capture is written to this file; if the folder cannot be
                                // made, a toast is shown and no camera is started.
                                imageUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
                                if (imageUri == null) {
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            getString(R.string.could_not_load_image), Toast.LENGTH_LONG).show();
                                    return;
                                }
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,
                                        1);
                                startActivityForResult(intent,
                                        PICK_Camera_IMAGE);
                            } else {
                                //intent gallery
                                try {
                                    Intent gintent = new Intent();
                                    gintent.setType("image/*");
                                    gintent.setAction(Intent.ACTION_GET_CONTENT);
                                    startActivityForResult(
                                            Intent.createChooser(gintent, getString(R.string.selectpicture)),
                                            PICK_IMAGE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            getString(R.string.could_not_load_image), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });
                    builder.show();
                } catch (Exception e) {

                }
                break;
            case R.id.submit:

                // Validation: a reply needs non-blank text or an attached bitmap. Messages are
                // joined with "<br />" for displayError, so a single error ends in one line break.
                List<String> errors = new LinkedList<>();
                if ((reply.getText().toString() == null
                        || reply.getText().toString().trim().length() == 0)
                        && bitmap == null) {
                    errors.add(getString(R.string.course_add_comment_or_image_to_Save));
                }

                if (errors.size() > 0) {
                    String error = "";
                    for (String er : errors) {
                        error += er + "<br />";
                    }
                    rs.displayError(getActivity(), error);
                } else {
                    // Arguments in the order AddReply reads them: topic id, text, and the Base64
                    // image, which is null when none is attached.
                    AddReply(
                            Long.toString(bundle.getLong("topicID")),
                            reply.getText().toString(),
                            encodedImage);
                }
                commentHolder = reply.getText().toString();



                //add encoded image
                if (attachmentView != null ||
                        encodedImage != null ||
                        reply.getText().toString() != null) {
                    // Runs after AddReply has already received encodedImage, so the request keeps
                    // its image; this reset happens whether or not validation passed, leaving no
                    // attachment for the next reply.
                    attachmentView.setImageBitmap(null);
                    encodedImage = null;
                    bitmap = null;
                }


                break;
            default:
                break;
        }
    }

    /**
     * Wraps getOutputMediaFile as a file Uri and passes on its null.
     */
    public Uri getOutputMediaFileUri(int type) {
        File file = getOutputMediaFile(type);
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * Builds Pictures/jambite-pic/IMG_ followed by a yyyyMMdd_HHmmss stamp and .jpg, creating the
     * folder first. Returns null when the folder cannot be created or the type is not
     * MEDIA_TYPE_IMAGE. The stamp has one-second resolution, so two captures within the same
     * second get the same name.
     */
    private static File getOutputMediaFile(int type) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(
                Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                IMAGE_DIRECTORY_NAME);
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(IMAGE_DIRECTORY_NAME,
                        "Oops! Failed create "
                        + IMAGE_DIRECTORY_NAME
                        + " directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        } else {
            return null;
        }

        return mediaFile;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs after every invalidateOptionsMenu, which the mute callbacks trigger, so the switch
        // follows muted: checked means not muted, and the title names the action a tap would take.
        // Until the mute status arrives, muted is null and the item is hidden.
        MenuItem toggleservice = menu.findItem(R.id.toggleservice);
        LinearLayout switchLayout = (LinearLayout) toggleservice.getActionView();
        SwitchCompat switchView = (SwitchCompat) switchLayout.findViewById(R.id.switchView);
        switchView.setTrackResource(R.drawable.switch_bg);

        switchView.setTextOff("");
        switchView.setTextOn("");
        if (muted != null) {
            switchView.setChecked(!muted.booleanValue());
            toggleservice.setTitle(muted.booleanValue() ? R.string.unmuteTopiclabel : R.string.muteTopiclabel);
        } else {
            toggleservice.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }
    /**
     * Mute state from the server: null until getTopicMuteStatus succeeds, then also set by
     * muteTopic and unmuteTopic.
     */
    Boolean muted = null;
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.topic_view_menu, menu);
        // Saved so setRefreshActionButtonState can reach the refresh item later.
        optionsMenu = menu;
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);

            MenuItem toggleservice = menu.findItem(R.id.toggleservice);
            LinearLayout switchLayout = (LinearLayout) toggleservice.getActionView();
            SwitchCompat switchView = (SwitchCompat) switchLayout.findViewById(R.id.switchView);
            switchView.setTrackResource(R.drawable.switch_bg);

            switchView.setTextOff("");
            switchView.setTextOn("");

            if (muted != null) {
                switchView.setChecked(!muted.booleanValue());
                toggleservice.setTitle(muted.booleanValue() ? R.string.unmuteTopiclabel : R.string.muteTopiclabel);
            } else {
                toggleservice.setVisible(false);
            }

            // Calls the server only when the new switch state disagrees with muted. setChecked in
            // onPrepareOptionsMenu also fires this listener, but then the two agree, so redrawing
            // the menu sends no request.
            switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        if (muted) {
                            unmuteTopic((int) bundle.getLong("topicID"));
                        }
                    } else {
                        if (!muted) {
                            muteTopic((int) bundle.getLong("topicID"));
                        }
                    }
                }
            });
        }
        // Requests may have started before the menu existed, when setRefreshActionButtonState had
        // no menu to update; this shows the spinner now if one is still running.
        setLoadingState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu_refresh:
                // Refresh restarts paging at page 0 and reloads the header.
                replyOffset = 0;
                GetTopicReplies();
                GetTopicById((int) bundle.getLong("topicID"));
                break;
            case R.id.toggleservice:
                // Tapping the item toggles from the current mute state.
                if(muted) {
                    unmuteTopic((int) bundle.getLong("topicID"));
                } else {
                    muteTopic((int) bundle.getLong("topicID"));
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Swaps the refresh item for an indeterminate progress view while refreshing; removing the
     * action view brings the icon back.
     */
    public void setRefreshActionButtonState(final boolean refreshing) {
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.action_menu_refresh);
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
     * JPEG at quality 100, then Base64 with NO_WRAP so the string has no line breaks. A null image
     * sets bitmap to null.
     */
    public void encodeBitmap(Bitmap image) {
        if(image != null) {

            bitmap = image;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            encodedImage = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
        } else {

            bitmap = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent intentData) {
        // Stays null on cancel or on an unknown request code, so the image handling below is
        // skipped.
        Uri selectedImageUri = null;
        switch (requestCode) {
            case PICK_IMAGE:

                if (resultCode == Activity.RESULT_OK) {
                    // The gallery returns the content Uri as the Intent's data.
                    selectedImageUri = intentData.getData();
                }
                break;
            case PICK_Camera_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote to imageUri, so the returned Intent is not read.
                    selectedImageUri = imageUri;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), getString(R.string.picture_was_taken), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.picture_was_taken), Toast.LENGTH_SHORT)
                            .show();
                }
            default:
                break;
        }

        if (selectedImageUri != null) {
            try {
                if (selectedImageUri != null) {
                    // Turns the Uri into a file path. A path containing "http" (which also matches
                    // https) is fetched over the network; a local one is decoded and scaled with
                    // Utils.scaleBitmap to 100 for the preview and 500 for the upload. Any
                    // exception ends in a toast.
                    String filePath = ImageFilePath.getPath(getActivity(), selectedImageUri);
                    if (filePath != null) {

                        if (filePath.contains("http") || filePath.contains("https")) {
                            downloadImage(filePath);
                        } else {
                            Bitmap the_image = Utils.decodeFileToBitmap(filePath, null);
                            attachmentView.setImageBitmap(Utils.scaleBitmap(the_image, 100));
                            encodeBitmap(Utils.scaleBitmap(the_image, 500));
                        }

                    } else {
                        String gottenUrl = getPath(selectedImageUri);
                        if (gottenUrl == null) {
                            gottenUrl = selectedImageUri.getPath();
                        }

                        downloadImage(gottenUrl);
                    }


                } else {
                    bitmap = null;
                }
            } catch (Exception e) {
                Toast.makeText(getActivity().getApplicationContext(),
                        getString(R.string.could_not_load_image), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void downloadImage(String gottenUrl) {
        int index = gottenUrl.indexOf("http://");
        if (index == -1) {
            index = gottenUrl.indexOf("https://");
        }

        if (index != -1) {
            final String urlPath = gottenUrl.substring(index);

            Log.d(TAG, "urlPath : " + urlPath);
            mProgressDialog = ProgressDialog.show(getActivity(), "Please wait",
                    "Loading image ...", true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Blocking network fetch, which is why this runs off the UI thread.
                    Bitmap the_image = imageLoader.getBitmap(
                            urlPath, null);

                    mProgressDialog.dismiss();
                    if (the_image != null) {
                        BitmapDisplayer bd = new BitmapDisplayer(the_image, attachmentView, 100);
                        handler.post(bd);
                        encodeBitmap(Utils.scaleBitmap(the_image, 500));
                    } else {
                        rs.displayError(getActivity(),
                                getString(R.string.could_not_load_image));
                    }
                }
            }).start();
        } else {
            rs.displayError(getActivity(), getString(R.string.could_not_load_image));
        }
    }

    /**
     * Adapter over topicReplies; each row shows the avatar, body, relative time, name and an
     * optional attachment.
     */
    class DiscussionRelpyListAdaptor extends ArrayAdapter<TopicReplyItemRS> implements
            SectionIndexer {
        String sections[];
        HashMap<String, Integer> alphaIndexer;
        LayoutInflater inflater;

        public DiscussionRelpyListAdaptor(Context context, ArrayList<TopicReplyItemRS> Replies) {
            super(context, android.R.layout.simple_list_item_1, Replies);
            inflater = (LayoutInflater) context
                    .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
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
            // A new row is inflated on every call; convertView is not reused.
            TopicReplyItemRS sc = getItem(position);

            View view = inflater.inflate(R.layout.topic_reply_row, null);
            TextView description = (TextView) view.findViewById(R.id.description);
            TextView username = (TextView) view.findViewById(R.id.user);
            TextView postedDate = (TextView) view.findViewById(R.id.timeTopicCreated);
            ImageView imageView = (ImageView) view.findViewById(R.id.imageViewProfilePix);
            ImageView attachmentView = (ImageView) view.findViewById(R.id.imageView1);
            ImageView pictureView = (ImageView) view.findViewById(R.id.imageViewProfilePix);
            pictureView.setScaleType(ImageView.ScaleType.FIT_XY);

            // The avatar URL is base_url plus the loadProfilePhoto path and the picture name; a
            // null or empty picture leaves the layout's default image.
            if (sc.getPicture() != null && !sc.getPicture().isEmpty()) {
                String picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + sc.getPicture();
                imageLoader.DisplayImage(picturePath, pictureView);

            }

            attachmentView.setImageBitmap(null);
            // A body that starts with an img tag, in any case, shows no text; other bodies get
            // html tags added where missing so Html.fromHtml receives a whole document, for
            // example "hi" becomes "<html>hi</html>".
            if(sc.getBody().toLowerCase().startsWith("<img")) {
                description.setText("");
            } else {
                String body = sc.getBody();
                if (!body.startsWith("<html")) {
                    body = "<html>" + body;
                }
                if (!body.endsWith("</html>")) {
                    body += "</html>";
                }

                description.setText(Html.fromHtml(body));
            }

            // The time line is set only when the created value yields a Date; otherwise the layout
            // text stays.
            if (sc.getCreated() != null) {
                Date date = sc.generateCreatedDate();
                if (date != null) {
                    postedDate.setText(DateUtils.getRelativeTimeSpanString(
                        date.getTime()));
                }
            }

            username.setText(sc.getName());

            if (sc.getImage() != null && !sc.getImage().isEmpty()) {

                // The attachment URL asks the getFile path for the image at the width from
                // Utils.getBetterScreenWidth.
                String imagePath = getString(R.string.base_url) + "school/getFile?url=" + sc.getImage()
                        + "&width=" + Utils.getBetterScreenWidth(getActivity());
                imageLoader.DisplayImage(imagePath, attachmentView);
            }

            return view;
        }

    }

    /**
     * Orders replies by getCreated ascending using its compareTo; any argument that is not a
     * TopicReplyItemRS throws ClassCastException.
     */
    class SortByRecordNumber implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            TopicReplyItemRS p1 = (TopicReplyItemRS) o1;
            TopicReplyItemRS p2 = (TopicReplyItemRS) o2;

            return p1.getCreated().compareTo(p2.getCreated());

        }
    }

    /**
     * Reads the file path from the MediaStore DATA column of the first row. Returns null when the
     * query gives no cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);

        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } else {
            return null;
        }
    }

    /**
     * Two-pass decode: first only the bounds, then a subsample of 8 when the width exceeds 640, or
     * 2 otherwise, then a further halving. A 1280-wide image decodes at 160 and ends at 80; a
     * 600-wide one decodes at 300 and ends at 150.
     */
    public Bitmap decodeFile(String path) {

        BitmapFactory.Options o = new BitmapFactory.Options();

        o.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, o);

        int width_tmp = o.outWidth, outHeight = o.outHeight;

        int scale = 2;

        if (width_tmp > 640) {
            scale = 8;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();

        o2.inSampleSize = scale;

        Bitmap bitmap = BitmapFactory.decodeFile(path, o2);
        Bitmap resized = Bitmap.createScaledBitmap(bitmap,
                (int) (bitmap.getWidth() * 0.5), (int) (bitmap.getHeight() * 0.5),
                true);
        return resized;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Fires when at most one row remains below the visible range, and totalItemCount
        // includes the header. Example: header plus 20 replies gives 21; first 15 and 5 visible
        // gives 20, so 21 - 20 = 1 and the next page loads. Once the last row is on screen the
        // difference is 0 and it fires as well.
        int lastInScreen = firstVisibleItem + visibleItemCount;
        if((totalItemCount - lastInScreen) <= 1) {
            if(!replyiSStillLoading) {
                if(stillMoreReplies) {
                    // The next page uses replyOffset as advanced by the previous success.
                    DiscussionRelpies((int)bundle.getLong("topicID"));
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Runnable that sets a bitmap on an ImageView, scaled to width when one is given; a null
     * bitmap leaves the view unchanged.
     */
    class BitmapDisplayer implements Runnable {

        Bitmap bitmap;
        ImageView view;
        Integer width;

        public BitmapDisplayer(Bitmap bitmap, ImageView view, Integer width) {

            this.bitmap = bitmap;
            this.view = view;
            this.width = width;
        }

        // needs to be called on the main UI thread
        @Override
        public void run() {
            Bitmap scaled = bitmap;
            if(bitmap != null) {
                if (width != null) {
                    scaled = Utils.scaleBitmap(bitmap, width);
                }

                view.setImageBitmap(scaled);
            }
        }
    }

    /**
     * Posts a reply for topic params[0] with text params[1] and image params[2]. The progress
     * dialog is a field of the callback, so it appears as soon as the call is made and is closed
     * from the callbacks.
     */
    public void AddReply(String... params) {
        String mContentFilter = "";
        rs.apiService.saveTopicReplies("Basic "
            + Utils.loadCredentials(getActivity().getApplicationContext()),
                params[0], mContentFilter, params[1], params[2],
                new Callback<SaveTopicReplyRS>() {
            ProgressDialog progressDialog = ProgressDialog.show(
                    getActivity(), "Please wait",
                    "Posting comment ...", true);

            @Override
            public void failure(RetrofitError error) {
                if (Utils.isFragmentUIActive(LearnCourseDiscussionFragment.this)) {
                    progressDialog.cancel();
                    rs.displayError(getActivity(), error);
                }
            }

            @Override
            public void success(SaveTopicReplyRS result, Response response) {

                // Posting a reply also turns notifications for the topic back on.
                unmuteTopic((int)bundle.getLong("topicID"));
                reply.setText(null);
                progressDialog.cancel();
                if (Utils.isFragmentUIActive(LearnCourseDiscussionFragment.this)) {
                    if (result != null) {

                        // An unsuccessful result shows the server's message instead of adding
                        // anything.
                        if (result.getSuccess()) {
                            final TopicReplyItemRS newreply = result.getComment();

                            if (topicReplies != null) {
                                // The server's copy of the new reply is appended without a
                                // duplicate check; a later broadcast for the same comment is
                                // skipped by containsComment.
                                topicReplies.add(newreply);

                                //update total
                                String comments = bundle.getString("comment");
                                // The count is kept as a string in the arguments: "4" becomes "5",
                                // and a missing or empty value restarts at "1".
                                if (comments != null && !comments.isEmpty()) {
                                    int comm = Integer.valueOf(comments);
                                    comm += 1;
                                    bundle.putString("comment", Integer.toString(comm));
                                    totalReply.setText(Integer.toString(comm));
                                } else {
                                    bundle.putString("comment", "1");
                                    totalReply.setText("1");
                                }

                                if (topicResponds != null) {
                                    myReviewListAdaptor.notifyDataSetChanged();
                                }
                            }
                        } else {
                            if (getActivity() != null && rs != null) {
                                rs.displayError(getActivity(), result.getMessage());
                            }
                        }
                    }

                    if(submit != null) {
                        submit.setEnabled(true);
                    }
                }

            }
        });
    }

    /**
     * Fetches the page at replyOffset for topic params[0], raising the loading flag first so
     * onScroll and the spinner see it. Replies whose id is already listed are skipped when the
     * page is appended.
     */
    public void DiscussionRelpies(Integer... params) {
        replyiSStillLoading = true;
        setLoadingState();
        int offset = replyOffset;

        String filter = "";
        rs.apiService.getTopicReplies("Basic "
            + Utils.loadCredentials(getActivity().getApplicationContext()),
                params[0], filter, offset, RestClient.MAX_CONTENT_TO_LOAD,
                new Callback<TopicRepliesRS>() {
            @Override
            public void failure(RetrofitError error) {
                replyiSStillLoading = false;
                setLoadingState();
                if (Utils.isFragmentUIActive(LearnCourseDiscussionFragment.this)) {
                    rs.displayError(getActivity(), error);
                }
            }

            @Override
            public void success(TopicRepliesRS result, Response response) {
                replyiSStillLoading = false;
                setLoadingState();
                if (Utils.isFragmentUIActive(LearnCourseDiscussionFragment.this)) {

                    if (result != null) {
                        if (result.getSuccess() && topicReplies != null) {
                            for (TopicReplyItemRS ti : result.getReplies()) {
                                if (!containsComment(ti.getId())) {
                                    topicReplies.add(ti);
                                }
                            }

                            if (getActivity() != null && topicResponds != null) {
                                myReviewListAdaptor.notifyDataSetChanged();

                                // The offset only advances when the list view exists; a full page
                                // keeps stillMoreReplies true, and a short or empty one stops
                                // scroll-triggered loads.
                                replyOffset += 1;
                                stillMoreReplies = result.getReplies().size() >= RestClient.MAX_CONTENT_TO_LOAD;
                            }

                        }

                    }

                    // With a target comment, checks whether it came in this page; if so, its index
                    // in topicReplies is selected, and if not while more pages exist, the next
                    // page is requested at once, repeating until it turns up or a short page
                    // arrives.
                    if (cid != null && cid != 0) {
                        boolean found = false;
                        for (TopicReplyItemRS ti : result.getReplies()) {
                            if (ti.getId().intValue() == cid.intValue()) {
                                found = true;
                                break;
                            }
                        }

                        if(found) {
                            for(int i = 0; i < topicReplies.size(); i++) {
                                if (topicReplies.get(i).getId().intValue() == cid.intValue()) {
                                    final int index = i;
                                    // Posted so the selection is applied after the list has
                                    // processed notifyDataSetChanged.
                                    topicResponds.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            topicResponds.setSelection(index);
                                        }
                                    });
                                    break;
                                }
                            }
                        } else if (stillMoreReplies) {
                            DiscussionRelpies((int)bundle.getLong("topicID"));
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads topic params[0] and fills the header, replacing the values taken from the arguments in
     * onCreateView.
     */
    public void GetTopicById(Integer... params) {
        topiciSStillLoading = true;
        setLoadingState();
        String mContentFilter = "";
        rs.apiService.getTopicById("Basic "
            + Utils.loadCredentials(getActivity().getApplicationContext()),
            params[0], mContentFilter, new Callback<TopicItemWrapperRS>() {

            @Override
            public void failure(RetrofitError error) {
                topiciSStillLoading = false;
                setLoadingState();
                if (Utils.isFragmentUIActive(LearnCourseDiscussionFragment.this)) {
                    rs.displayError(getActivity(), error);
                }
            }

            @Override
            public void success(TopicItemWrapperRS result, Response response) {
                topiciSStillLoading = false;
                setLoadingState();
                if (Utils.isFragmentUIActive(LearnCourseDiscussionFragment.this)) {
                    if (result != null) {


                        totalReply.setText(Integer.toString(result.getNode().getComment()));
                        // The server's count goes into the arguments so that later additions count
                        // up from it.
                        bundle.putString("comment", Integer.toString(result.getNode().getComment()));
                        forumItem = result.getNode();
                        title.setText(forumItem.getTitle());
                        username.setText(forumItem.getName());
                        // Without a forum name, the tag shows the global update label in green.
                        if(forumItem.getForumName() != null) {
                            tag.setText(forumItem.getForumName());
                        } else {
                            tag.setTextColor(Color.parseColor("#43A047"));
                            tag.setText(getString(R.string.global_update));
                        }

                        String body = forumItem.getBody();
                        if (body != null) {
                            if (!body.startsWith("<html")) {
                                body = "<html>" + body;
                            }
                            if (!body.endsWith("</html>")) {
                                body += "</html>";
                            }

                            description.setText(Html.fromHtml(body));
                        }

                        if (forumItem.getCreated() != null) {
                            Date date = forumItem.generateCreatedDate();
                            if (date != null) {
                                timeposted.setText(DateUtils.getRelativeTimeSpanString(
                                    date.getTime()));
                            }
                        }

                        // The attachment count is 1 when the topic has an image and 0 otherwise.
                        if(forumItem.getImage() != null &&
                                !forumItem.getImage().isEmpty()) {
                            totalAttachments.setText("1");
                        } else {
                            totalAttachments.setText("0");
                        }
                    }
                }
            }
        });
    }

    /**
     * The spinner stays while either the page request or the header request runs, and clears only
     * when both are done.
     */
    public void setLoadingState() {
        if (Utils.isFragmentUIActive(this)) {
            if (!replyiSStillLoading && !topiciSStillLoading) {
                setRefreshActionButtonState(false);
            } else {
                setRefreshActionButtonState(true);
            }
        }
    }

    /**
     * Reads the mute state, taking success in the response as muted. A failure leaves muted null,
     * so the switch stays hidden.
     */
    public void getTopicMuteStatus(Integer... params) {
        rs.apiService.mutestatus("Basic "
            + Utils.loadCredentials(getActivity().getApplicationContext()), params[0].longValue(),
                new Callback<MessageRS>() {
                    @Override
                    public void failure(RetrofitError retrofitError) {

                    }

                    @Override
                    public void success(MessageRS result, Response response) {
                        muted = result.getSuccess();
                        if (Utils.isFragmentUIActive(LearnCourseDiscussionFragment.this)) {
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                });
    }

    /**
     * Turns notifications on; on success muted becomes false and the menu is redrawn.
     */
    public void unmuteTopic(Integer... params) {
        rs.apiService.unmute("Basic "
            + Utils.loadCredentials(getActivity().getApplicationContext()), params[0].longValue(),
                new Callback<MessageRS>() {
                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // Redrawing after a failure sets the switch back to match the unchanged
                        // muted.
                        if (Utils.isFragmentUIActive(LearnCourseDiscussionFragment.this)) {
                            rs.displayError(getActivity(), retrofitError);
                            getActivity().invalidateOptionsMenu();
                        }
                    }

                    @Override
                    public void success(MessageRS result, Response response) {
                        muted = false;
                        if (Utils.isFragmentUIActive(LearnCourseDiscussionFragment.this)) {
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                });
    }

    /**
     * Turns notifications off; mirrors unmuteTopic, with muted set to true on success.
     */
    public void muteTopic(Integer... params) {
        rs.apiService.mute("Basic "
            + Utils.loadCredentials(getActivity().getApplicationContext()), params[0].longValue(),
                new Callback<MessageRS>() {
                    @Override
                    public void failure(RetrofitError retrofitError) {
                        if (Utils.isFragmentUIActive(LearnCourseDiscussionFragment.this)) {
                            rs.displayError(getActivity(), retrofitError);
                            getActivity().invalidateOptionsMenu();
                        }
                    }

                    @Override
                    public void success(MessageRS result, Response response) {
                        muted = true;
                        if (Utils.isFragmentUIActive(LearnCourseDiscussionFragment.this)) {
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                });
    }

    /**
     * Linear scan by id over topicReplies; paging, broadcasts and GetCommentById all use it to
     * avoid duplicates.
     */
    private boolean containsComment(int cid) {
        for(TopicReplyItemRS item : topicReplies) {
            if(item.getId() == cid) {
                return true;
            }
        }

        return false;
    }

    /**
     * Selects the last adapter row once the list has laid out the change.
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
     * Fetches comment params[0], appends it if it is not already listed, scrolls to the end and
     * bumps the count. loadingComment is reset on both paths so the next broadcast can start a
     * fetch.
     */
    public void GetCommentById(Integer... params) {
        String filter = "";
        rs.apiService.getTopicReply("Basic "
            + Utils.loadCredentials(getActivity().getApplicationContext()),
            params[0], filter, new Callback<TopicReplyRS>() {
                @Override
                public void failure(RetrofitError error) {
                    if (Utils.isFragmentUIActive(LearnCourseDiscussionFragment.this)) {
                        rs.displayError(getActivity(), error);
                    }

                    loadingComment = false;
                }

                @Override
                public void success(TopicReplyRS result, Response response) {
                    if (Utils.isFragmentUIActive(LearnCourseDiscussionFragment.this)) {

                        if (result != null) {
                            TopicReplyItemRS item = result.getComment();

                            if (!containsComment(item.getId())) {
                                topicReplies.add(item);

                                myReviewListAdaptor.notifyDataSetChanged();

                                scrollToBottom();

                                String comments = bundle.getString("comment");
                                // Same counting as in AddReply: "4" becomes "5", and a missing or
                                // empty value gives 1.
                                int comm = (comments != null && !comments.isEmpty()) ? Integer.valueOf(comments) + 1 : 1;
                                bundle.putString("comment", Integer.toString(comm));
                                totalReply.setText(Integer.toString(comm));
                            }
                        }
                    }

                    loadingComment = false;
                }
            }
        );
    }
}
