/*
 * Shows a course discussion: a header with the course title above a list of replies, and each
 * reply is built as a stack of content views for text, image, audio or a shared-link preview.
 * Replies live in topicReplies, which backs the adapter. A local "Msg" broadcast with a matching
 * course id makes GetCommentById fetch that reply, append it if it is not already listed, and
 * scroll to the end. Link previews come from a second request in getSharedContent, which writes
 * its results into the ContentItem tagged on each view and then re-renders that view. All rows
 * share one MediaPlayer, and a Handler loop refreshes the seek bar and time labels every 100 ms. A
 * reply image is picked from the camera or gallery, resolved in onActivityResult, then scaled and
 * Base64-encoded.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.CustomListView;
import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.IndexActivity;
import com.gardemex.jambite.LearnCourseListModuleFragment;
import com.gardemex.jambite.R;
import com.gardemex.jambite.domain.NotificationObject;
import com.gardemex.jambite.messaging.ContentItem;
import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.ForumTopicItemRS;
import com.gardemex.jambite.messaging.gist.TopicReplyItemRS;
import com.gardemex.jambite.messaging.gist.TopicReplyRS;
import com.gardemex.jambite.utils.ImageFilePath;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as its own click, list-scroll, back-press and seek-bar listener. The back-press callback
 * is registered with the host activity in onResume and cleared in onDestroyView.
 */
public class CourseDiscussionFragment extends Fragment implements View.OnClickListener,
		AbsListView.OnScrollListener, IndexActivity.BackClickedCallbacks, SeekBar.OnSeekBarChangeListener {
	/**
	 * Stored by onCreateOptionsMenu so the refresh item's action view can be swapped later. While
	 * it is null, refresh-state changes are skipped.
	 */
	private Menu optionsMenu;
	RestClient rs;
	private TextView title;
	DiscussionRelpyListAdaptor myReviewListAdaptor;
	/**
	 * Lets only one GetCommentById request run at a time. It is set before the request and cleared
	 * in both the success and the failure callback.
	 */
	boolean loadingComment=false;
	/**
	 * Reset to 0 when the refresh menu item is chosen.
	 */
	private int replyOffset = 0;
	/**
	 * While true, the refresh item shows a progress view and onScroll asks for no further replies.
	 */
	Boolean replyiSStillLoading = false;
	/**
	 * onScroll calls DiscussionRelpies only while this is true.
	 */
	Boolean stillMoreReplies = false;
	/**
	 * Created on the thread that constructs the fragment. downloadImage posts its BitmapDisplayer
	 * through it so that the ImageView is updated on that thread.
	 */
	Handler handler = new Handler();
	/**
	 * The adapter holds this same list instance, so any change to it needs notifyDataSetChanged
	 * before the list view reflects it.
	 */
	ArrayList<TopicReplyItemRS> topicReplies = new ArrayList<TopicReplyItemRS>();
	ImageButton play;
    /**
     * One player shared by every audio row. It stays null until the first play tap, and
     * onDestroyView stops and releases it.
     */
    MediaPlayer mediaPlayer =null;
    /**
     * Becomes true only in onPrepared. A tap that comes before preparation finishes therefore
     * releases the pending player and starts a new one.
     */
    boolean hasStartedDownloading = false;
    /**
     * Runs the UpdateSongTime loop. Its pending callback is removed before each repost and again
     * in onDestroyView.
     */
    final Handler myHandler = new Handler();
    boolean isPlaying = false;
    /**
     * The URL loaded in mediaPlayer. A tap on a row with a different URL rebuilds the player, and
     * the field is cleared when setDataSource throws.
     */
    private String playingUrl;
    SeekBar seekbar;
	TextView currentTime;
    TextView duration;
    /**
     * While true, updateTimer and updateAudioViews leave the seek bar and time labels untouched.
     */
    boolean isDragged = false;
    private CustomListView topicResponds;
    JambiteCourseItemRS course;
    ForumTopicItemRS forumItem;
    
    /**
     * The fragment arguments. "course" is the int course id compared against broadcasts,
     * "courseTitle" fills the header, and a non-null "notification" skips the initial load and
     * sends back presses to onBackPressed.
     */
    Bundle bundle;
    
    HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    private Button img_upload;
    private Button submit;
	private long rowId;
	private EditText reply;
    ProgressDialog progressDialog;
    /**
     * Shown by downloadImage and dismissed from its worker thread once the fetch returns.
     */
    ProgressDialog mProgressDialog;
    static final String[] FROM = { "_id", "name" };

    static final int[] TO = { R.id.textSchoolName };

    String artist ;
    String audioFileTitle;
    ImageLoader imageLoader;

    /**
     * The only type for which getOutputMediaFile returns a file; any other value gives null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;

    // Directory name to store captured images and videos
    public static final String IMAGE_DIRECTORY_NAME = "jambite-pic";

    /**
     * The file the camera writes into. It is set before the camera is launched and read back in
     * onActivityResult as the selected image.
     */
    private Uri imageUri;

    /**
     * The request codes 2 (camera) and 1 (gallery) tell the two results apart in onActivityResult.
     */
    private static final int PICK_Camera_IMAGE = 2;

    private static final int PICK_IMAGE = 1;
    /**
     * Base64 (NO_WRAP) of the JPEG at quality 100 made from the 500-scaled image. It is cleared
     * together with bitmap on submit.
     */
    String encodedImage;
    private ImageView attachmentView;
    private Uri imageUrlHolder;

    /**
     * The image attached to the next reply. Null means no attachment, and together with blank text
     * it triggers the submit error.
     */
    private Bitmap bitmap;
    private static final String TAG = "DiscussionTopicList";

    // receives local broadcasts about new comments and loads the ones for this course
    private BroadcastReceiver onNotice = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println("recieved");
			try {
				// Both extras arrive as strings. A missing or non-numeric value throws
				// NumberFormatException, the empty catch swallows it, and the broadcast is
				// ignored.
				int nid = Integer.parseInt(intent.getStringExtra("courseId"));
				// getInt returns 0 when "course" is absent, so only a broadcast carrying course id
				// 0 would match then.
				int id = bundle.getInt("course");
				
				if (nid == id) {
					int cid = Integer.parseInt(intent.getStringExtra("cid"));
					TopicReplyItemRS item = new TopicReplyItemRS();
					item.setId(cid);
					// A broadcast that arrives while a fetch is in flight is dropped, not queued.
					// One for a reply already in the list causes no request.
					if(!loadingComment && !containsComment(cid)){
						loadingComment=true;
						GetCommentById(cid);
					}
				}
			} catch (Exception e) {
			}
			
		}
	};
     
	private EditText commentText;
	private String commentHolder;
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host Application must be a RestClient or this cast throws. rs supplies the API
		// service, the database helper and error dialogs.
		rs = (RestClient) getActivity().getApplication();
		bundle = getArguments();
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		// The adapter is created before any view exists and is attached to the list in
		// onCreateView.
		myReviewListAdaptor = new DiscussionRelpyListAdaptor(getActivity()
				.getApplicationContext(), topicReplies);
		// Unregistered in onDestroy, so broadcasts keep arriving while the fragment exists but its
		// view is gone.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onNotice,
			    new IntentFilter("Msg"));

		  
		// The first load runs only when the fragment UI is active and it was not opened from a
		// notification.
		if (Utils.isFragmentUIActive(this)) {
			String notify=bundle.getString("notification");
				if(notify==null){
					GetTopicReplies();	
				}
			
		}
	}
    
    
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		((FragmentContainerActivity) getActivity()).setBackClickedCallback( null );
		// The timer loop is stopped before the player is released, so UpdateSongTime never reads a
		// released player. The flags are reset so that a later tap builds a fresh player.
		myHandler.removeCallbacks(UpdateSongTime);
		if (mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			hasStartedDownloading = false;
			isPlaying = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View mainListView = inflater.inflate(
				R.layout.topic_view_and_reply_list, null, false);
	       img_upload = (Button) mainListView.findViewById(R.id.img_upload);
	        reply = (EditText) mainListView.findViewById(R.id.comment);
	        submit = (Button)mainListView.findViewById(R.id.submit);
	        attachmentView = (ImageView)mainListView.findViewById(R.id.attachmentView);
		
		topicResponds = (CustomListView) mainListView
				.findViewById(R.id.listViewReply);

		View headerView = inflater.inflate(
				R.layout.course_discussion_header, null, false);
		title = (TextView) headerView.findViewById(R.id.topicName);
		// The header is a separate layout added as a list header, so it scrolls with the replies.
		title.setText(bundle.getString("courseTitle"));
		submit.setOnClickListener(this);
		img_upload.setOnClickListener(this);
	      // This is the header's own "comment" EditText, distinct from reply, which is looked up
	      // in the main layout under the same id.
	      commentText= (EditText) headerView.findViewById(R.id.comment);
		// optionsMenu may still be null at this point. The call then does nothing, and
		// onCreateOptionsMenu applies the state later through setLoadingState.
		if (replyiSStillLoading) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}
		topicResponds.addHeaderView(headerView);
		topicResponds.setAdapter(myReviewListAdaptor);

		// onScroll drives paging once rows are displayed.
		topicResponds.setOnScrollListener(this);
		return mainListView;
	}

	@Override
	public void onBackPressedCallback()
	{
		// When opened from a notification, back goes to course detail through onBackPressed.
		// Otherwise the activity's own goBack handles it.
		String notify=bundle.getString("notification");
		if(notify!=null){
		onBackPressed();}else{
			((FragmentContainerActivity) getActivity()).goBack();	
		}
	}
	public void GetTopicReplies() {
		// Clears before reloading, but the adapter is not notified here.
		topicReplies.clear();
			DiscussionRelpies();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((FragmentContainerActivity) getActivity()).setBackClickedCallback(this);
		// Publishes this screen's name in the activity's static marker while visible. onPause and
		// onDestroy reset it to null.
		FragmentContainerActivity.currentFragment = "COURSE_DISCUSSION";
		
		// The int course id is widened to long for the lookup. A stored notification for this
		// course is marked seen and written back.
		NotificationObject notification = NotificationObject.findByCourse((long)bundle.getInt("course"),rs.getDbHelper());
		if(notification!=null){
			notification.setSeen(true);
			NotificationObject.update(notification, rs.getDbHelper());
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		FragmentContainerActivity.currentFragment = null;
		FragmentContainerActivity.topicId=null;
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Needs getActivity() to still be non-null so that the registration made in onCreate can
		// be removed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onNotice);
		FragmentContainerActivity.currentFragment = null;
		FragmentContainerActivity.topicId=null;

	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {

		// The seek bar max is the duration in ms, so progress is passed straight to seekTo. Calls
		// to setProgress from updateAudioViews arrive with fromUser false and do not seek.
		if(fromUser && mediaPlayer != null){
			mediaPlayer.seekTo(progress);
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

		// img_upload opens a chooser dialog, and submit validates the reply.
		switch (v.getId()) {
		case R.id.img_upload:
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());

		        builder.create();
		        builder.setTitle(R.string.upload_header)
		        .setItems(R.array.upload, new DialogInterface.OnClickListener() {
	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Choice 0 launches the camera. Any other choice opens a gallery picker.
		if(which == 0){
			String fileName = "new-photo-name.jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, fileName);
            values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
            
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // If the picture directory cannot be created, this is null, and a toast replaces the
            // camera launch.
            imageUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);

            if (imageUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(intent, PICK_Camera_IMAGE);
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "could not load image", Toast.LENGTH_LONG).show();
            }
        
            
		}else{
        try {
        Intent gintent = new Intent();
        gintent.setType("image/*");
        gintent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(gintent, "Select Picture"), PICK_IMAGE);

        }
        catch (Exception e){
        e.printStackTrace();
        Toast.makeText(getActivity().getApplicationContext(), "could not load image", Toast.LENGTH_LONG).show();
    }
		  }
               }
               
        		});
		        builder.show();
				} catch (Exception e) {
			}
			break;
		case R.id.submit:
			List<String> errors = new LinkedList<String>();

				// Text counts as empty when it is blank after trimming. A reply needs either
				// non-blank text or an attached bitmap.
				if ((reply.getText().toString() == null || reply.getText().toString().trim().length() == 0)
						&& (bitmap == null)) {
					errors.add("Enter text or attach image to post");
				} 
			
			// Messages are joined with "<br />". With one error the string becomes "Enter text or
			// attach image to post<br />".
			if (errors.size() > 0) {
				String error = "";
				for (String er : errors) {
					error += er + "<br />";
				}

				rs.displayError(getActivity(), error);
				

			}
			// The typed text is kept in commentHolder, then the preview, encoded image and bitmap
			// are reset. The reply field keeps its text.
			commentHolder=reply.getText().toString();
			if(attachmentView != null || encodedImage !=null || reply.getText().toString() != null){
			attachmentView.setImageBitmap(null);
			encodedImage = null;
			bitmap = null;
			}
			
			break;
		}
	}
	/**
	 * Returns a file: URI for a new timestamped image file, or null when the file cannot be
	 * prepared.
	 */
	public Uri getOutputMediaFileUri(int type) {
        File file = getOutputMediaFile(type);
        if (file != null) {
            return Uri.fromFile(file);
        } else {
            return null;
        }
    }

    private static File getOutputMediaFile(int type) {
        File mediaFile = null;
        // The directory sits under the public Pictures folder and is created on first use. A
        // failed mkdirs returns null.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), IMAGE_DIRECTORY_NAME);

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create " + IMAGE_DIRECTORY_NAME + " directory");
                return null;
            }
        }

        // The name has one-second resolution, so two captures within the same second map to the
        // same IMG_yyyyMMdd_HHmmss.jpg path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else {
            return null;
        }

        return mediaFile;
    }


	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu items for use in the action bar
		inflater.inflate(R.menu.topic_view_menu, menu);
		// Kept so setRefreshActionButtonState can find the refresh item. Search and service-toggle
		// items from the shared menu are hidden on this screen.
		optionsMenu = menu;
		if(menu!=null){
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.toggleservice).setVisible(false);
			}
		// Applies the current loading state now that the menu exists.
		setLoadingState();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks
		
		switch (item.getItemId()) {
		// Home is consumed without any action.
		case android.R.id.home:
			return true;

		case R.id.action_menu_refresh:
			// Paging restarts from the beginning before the list is cleared and reloaded.
			replyOffset = 0;
			GetTopicReplies();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilds the argument bundle LearnCourseListModuleFragment expects from course. Null "learn"
	 * and "requirements" values become "". The rate id is stored both as int "planId" and as
	 * string "plan".
	 */
	public void onBackPressed() {
		Bundle b = new Bundle();
		b.putLong("courseId", course.getId());
		b.putString("courseTitle", course.getTitle());
		b.putString("courseTutor", course.getTutor());
		b.putString("courseDescription", course.getDescription());
		b.putString("courseTutorPicture", course.getTutorPicture());
		b.putString("coursePicture", course.getImageUrl());
		b.putString("courseLearn", course.getWhatWouldYouLearn() == null ? ""
                : course.getWhatWouldYouLearn());
        b.putString("courseRequirement", course.getRequirements() == null ? ""
                : course.getRequirements());
        b.putInt("amount", course.getAmount());
        b.putString("courseDuration", (course.getCourseDuration()));
        b.putBoolean("following", (course.getFollowing()));
        b.putBoolean("isFree", (course.getIsFree()));
        b.putBoolean("isCanPreview", (course.isCanPreview()));
        b.putString("subStatus", (course.getSubscriptionStatus()));
        b.putInt("planId", (course.getRateId()));
        b.putString("plan", Integer.toString(course.getRateId()));
        b.putInt("course", course.getId());
        // Parallel lists: index i in both refers to the same related course.
        ArrayList<String> courseTitles = new ArrayList<String>();
        ArrayList<Integer> courseIds = new ArrayList<Integer>();
        // Collect titles and ids of all related courses
        for (JambiteCourseItemRS f : course.getRelatedCourses()) {
            courseTitles.add(f.getTitle());
            courseIds.add(f.getId());
        }
        b.putIntegerArrayList("relatedCourseIds", courseIds);
        b.putStringArrayList("relatedCourseTitles", courseTitles);
        LearnCourseListModuleFragment frag = new LearnCourseListModuleFragment();
        b.putString("back_to_fragment", "course_detail");
        // Marks the target as reached from a notification, matching the key this fragment checks
        // in onBackPressedCallback.
        b.putString("notification", "notify");
        frag.setArguments(b);

		FragmentContainerActivity activity = ((FragmentContainerActivity) getActivity());
		activity.replaceFragment(frag, "course_detail");
		((FragmentContainerActivity) getActivity()).replaceFragment(frag);
	}

	/**
	 * Does nothing until the menu exists and contains the refresh item. True shows the
	 * indeterminate progress layout in its place, and false restores the normal icon.
	 */
	public void setRefreshActionButtonState(final boolean refreshing) {

		if (optionsMenu != null) {
			final MenuItem refreshItem = optionsMenu
					.findItem(R.id.action_menu_refresh);
			if (refreshItem != null) {
				if (refreshing) {
					refreshItem
							.setActionView(R.layout.actionbar_indeterminate_progress);
				} else {
					refreshItem.setActionView(null);
				}
			}
		}
	}
	
    /**
     * Stores the image as the attachment and encodes it as quality-100 JPEG in single-line Base64.
     * Null clears bitmap but leaves encodedImage unchanged.
     */
    public void encodeBitmap(Bitmap bitmap1){
        if (bitmap1 != null) {
        	bitmap = bitmap1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();
            String encodedImage1 = Base64.encodeToString(b, Base64.NO_WRAP);
            encodedImage = encodedImage1;
            }else{
        	bitmap = null;
        }
	}
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri selectedImageUri = null;
        
        // Only the two request codes yield a URI. A cancelled gallery pick is silent, while a
        // cancelled or failed camera shot shows a toast.
        switch (requestCode){
        
            case PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    selectedImageUri = data.getData();
                }
                break;
            case PICK_Camera_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    selectedImageUri = imageUri;
                }  else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(),
                            "Picture was not taken", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(),
                            "Picture was not taken", Toast.LENGTH_SHORT).show();
                }            
                break;
        }


        if (selectedImageUri != null){
            try{
                if (selectedImageUri != null){
                    // A resolved path containing "http" is fetched through downloadImage. Any
                    // other path is decoded from local storage.
                    String filePath=ImageFilePath.getPath(getActivity(), selectedImageUri);
                    if(filePath != null){
                    if (filePath.contains("http") || filePath.contains("https")) {
                        downloadImage(filePath);} else {
                        
                        // Decoded once and scaled twice: 100 for the on-screen preview and 500 for
                        // the encoded upload.
                        Bitmap the_image = Utils
								.decodeFileToBitmap(filePath, null);
                        attachmentView.setImageBitmap(Utils
                				.scaleBitmap(the_image, 100));
                        encodeBitmap(Utils
                				.scaleBitmap(the_image, 500));
                        
                    }
                    }else{
                    	filePath = getPath(selectedImageUri);
                        if (filePath == null) {
                            filePath = selectedImageUri.getPath();
                        }
                    	downloadImage(filePath);
                    }
                    
                }else{
                bitmap = null;
                }
            }catch (Exception e){
                // Any exception during resolution or decoding, including an empty cursor in
                // getPath, ends in this toast.
                Toast.makeText(
                                getActivity().getApplicationContext(),
                                "Could not load image", Toast.LENGTH_LONG)
                        .show();
            }
        }
	}

    /**
     * Downloads the picture from the URL contained in the given path, shows it
     * in the attachment view and encodes it for upload.
     * @param filePath
     * the path containing the url of the image
     */
    private void downloadImage(String filePath) {
        final String path = filePath;
        int index = path.indexOf("http://");
        if (index == -1) {
            index = path.indexOf("https://");
        }
        if (index != -1) {
            final String urlPath = path.substring(index);
            Log.d(TAG, "urlPath : " + urlPath);
            mProgressDialog = ProgressDialog.show(getActivity(), "Please wait",
                    "Loading image ...", true);
            // The fetch runs on a new thread. The preview is handed to handler, while encodeBitmap
            // runs on the worker and sets bitmap and encodedImage from there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap the_image = imageLoader.getBitmap(urlPath, null);
                    mProgressDialog.dismiss();
                    if (the_image != null) {
                        BitmapDisplayer bd = new BitmapDisplayer(the_image,
                              attachmentView, 100);
                        handler.post(bd);
                        encodeBitmap(Utils.scaleBitmap(the_image, 500));
                    } else {
                        rs.displayError(getActivity(),
                                "could not load image");
                    }
                }
            }).start();
        } else {
            rs.displayError(getActivity(), "could not load image");
        }
    }
    
	/**
	 * Linear scan by reply id. It is used both before fetching a broadcast comment and again after
	 * the fetch returns.
	 */
	private boolean containsComment(int cid) {
		for(TopicReplyItemRS item : topicReplies){
			if(item.getId() == cid){
				return true;
			}
		}
		return false;
	}

	public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };  
        // The cursor is managed by the activity. The DATA column of the first row is returned, and
        // null comes back only when no cursor is returned.
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);  
        if (cursor != null) {
            int column_index = cursor  
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
            // On an empty cursor moveToFirst fails and getString throws, which the caller's catch
            // turns into a toast.
            cursor.moveToFirst();  
            return cursor.getString(column_index);  
        }  
        return null;  
    }  
    public Bitmap decodeFile(String filePath){
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels.
        o.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(filePath, o);

        final int REQUIRED_WIDTH = 640;

        int width_tmp = o.outWidth;
        int outHeight = o.outHeight;
        int scale = 1;

        // Wider than 640 px uses sample size 8, otherwise 2, and the result is then halved again.
        // For example, 2000 px wide decodes to 250 and ends at 125, and 600 px decodes to 300 and
        // ends at 150.
        if (width_tmp > REQUIRED_WIDTH){
            scale=8;
        }else{
            scale=2;
        }

        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize =scale;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath,o2);

        // An undecodable file leaves bitmap null, and getWidth then throws.
        bitmap = Bitmap.createScaledBitmap(
                bitmap, (int) (bitmap.getWidth() * 0.5), (int) (bitmap.getHeight() * 0.5), true);

        return bitmap;
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// lastInScreen is the count of rows up to and including the last visible one, header
		// included.
		int lastInScreen = firstVisibleItem + visibleItemCount;
		 // Fires only when exactly 15 rows remain below the screen. For example, total 40, first
		 // 20 and visible 5 gives 40 - 25 = 15. A fast fling that jumps past 15 does not trigger a
		 // load.
		 if (totalItemCount-lastInScreen==15 && replyiSStillLoading==false) {
			 if(stillMoreReplies){
	            DiscussionRelpies();
			 }
	        }
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	public void DiscussionRelpies() {
		
	}
	
	/**
	 * Inflates a new topic_reply_row on every getView call without reusing convertView. Content
	 * views, listeners and the shared audio fields are therefore rebound whenever a row is shown.
	 */
	class DiscussionRelpyListAdaptor extends ArrayAdapter<TopicReplyItemRS>
		implements SectionIndexer{

		HashMap<String, Integer> alphaIndexer;
		LayoutInflater inflater;
		String[] sections;;

		public DiscussionRelpyListAdaptor(Context context, ArrayList<TopicReplyItemRS> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getPositionForSection(int section) {
			return alphaIndexer.get(sections[section]);
		}

		/** @see android.widget.SectionIndexer#getSectionForPosition(int) */
				public int getSectionForPosition(int position) {
					return 1;
				}

		/** @see android.widget.SectionIndexer#getSections() */
				public Object[] getSections() {
					return sections;
				}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TopicReplyItemRS sc = getItem(position);
			
			View view = inflater.inflate(R.layout.topic_reply_row, parent,
					false);
			TextView username = (TextView) view.findViewById(R.id.user);
			TextView postedDate = (TextView) view
					.findViewById(R.id.timeTopicCreated);
			ImageView pictureView = (ImageView) view.findViewById(R.id.imageViewProfilePix);
			LinearLayout contentLayout = (LinearLayout) view
					.findViewById(R.id.contentLayout);
			
			TextView like = (TextView) view
					.findViewById(R.id.totalLike);
			
			// The profile photo URL is built only for a non-empty picture. Otherwise null is
			// passed to openProfile.
			pictureView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String picturePath = null;
					if (sc.getPicture() != null && !sc.getPicture().isEmpty()) {
						picturePath = getString(R.string.base_url)
								+ "loginUser/loadProfilePhoto?image="
								+ sc.getPicture();
					}
					rs.openProfile(sc.getName(), Long.valueOf(sc.getUid()), getActivity(),
							picturePath, imageLoader);
				}
			});
			
			// The relative time is shown only when the created value exists and
			// generateCreatedDate parses it. Otherwise the layout default remains.
			if (sc.getCreated() != null) {
				Date date = sc.generateCreatedDate();
				if (date != null) {
					postedDate.setText(DateUtils.getRelativeTimeSpanString(date
							.getTime()));
				}
			}
			username.setText(sc.getName());

			if (sc.getPicture() != null && !sc.getPicture().isEmpty()) {
				String picturePath = getString(R.string.base_url)
						+ "loginUser/loadProfilePhoto?image="
						+ sc.getPicture();
				imageLoader.DisplayImage(picturePath, pictureView);
			}
						
			// generateContent runs before getContents so the content list is built for this reply.
			sc.generateContent();
			ArrayList<ContentItem> contentItems = sc.getContents();
			HashMap<String, View> viewUrlMap = new HashMap<String,View>();
			for (ContentItem item : contentItems) {
	            View contentView = generateContentView(item);
	            if (contentView != null) {
	            	contentLayout.addView(contentView);
	            	contentLayout.setTag(sc.getId());
	            	// Shared-link items (type 1) are collected by URL so one request fetches all
	            	// their previews. With duplicate URLs in a reply, only the last view is kept
	            	// and updated.
	            	if(item.getContentType() == 1){
	            		viewUrlMap.put(item.getUrl(), contentView);
	            	}
	            }
			}

			// A preview request is sent on every getView call for a reply that has shared links.
			if(viewUrlMap.size() > 0){
				getSharedContent(viewUrlMap);
			}
			
			like.setText(Integer.toString(sc.getVoteCount()));
			like.setTag(sc);
			// The like and flag views carry the reply as their tag. A status of 1 shows the filled
			// icon, and other values keep the layout default.
			if (sc.getVoteStatus() == 1) {
				like.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.thumb_up_filled, 0, 0, 0);
			}
			like.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.likeUnlikeComment(CourseDiscussionFragment.this, rs, (TextView) v,
							sc.getId());
				}
			});
			
			TextView flag = (TextView) view.findViewById(R.id.flag);
			flag.setTag(sc);
			if (sc.getFlagStatus() == 1) {
				flag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_filled_24dp, 0, 0, 0);
			}
			flag.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					rs.flagDialog(CourseDiscussionFragment.this, rs,
							(TextView) v, sc.getFlagStatus(), sc.getId(), 0,
							sc.getUid());
				}
			});

			return view;
		}

	}
	
	/**
	 * Copies the map's keys into a list for the request. On both success and failure, every view's
	 * ContentItem (its tag from generateContentView) is set to request status 2 and re-rendered,
	 * so a failure still shows the URL without a preview.
	 */
	public void getSharedContent(final HashMap<String, View> viewUrlMap) {
		ArrayList<String> urls = new ArrayList<String>();
        Set<String> keys = viewUrlMap.keySet();
        Iterator<String> itr = keys.iterator();
         
        String key;
        while (itr.hasNext()) {
            key = itr.next();
            urls.add(key);
        }
			rs.apiService.getSharedContents("Basic "
					+ Utils.loadCredentials(getActivity()
							.getApplicationContext()), urls,
					new Callback<List<ContentItem>>() {
						@Override
						public void failure(RetrofitError error) {
							Collection<View> views = viewUrlMap.values();
							Iterator<View> it = views.iterator();
							while (it.hasNext()) {
								View view = it.next();
								ContentItem item = (ContentItem)view.getTag();
								item.setRequestStatus(2);
								generateContentView(item, view);
							}
						}

						@Override
						public void success(List<ContentItem> result,
								Response response) {
							// Only results whose URL matches a key update that item's image,
							// paragraph and title. Unmatched results are ignored.
							for(ContentItem contentItem : result){
								View view = viewUrlMap.get(contentItem.getUrl());
								if(view != null){
									ContentItem item = (ContentItem)view.getTag();
									item.setImage(contentItem.getImage());
									item.setParagraph(contentItem.getParagraph());
									item.setTitle(contentItem.getTitle());
								}
							}
							
							Collection<View> views = viewUrlMap.values();
							Iterator<View> it = views.iterator();
							while (it.hasNext()) {
								View view = it.next();
								ContentItem item = (ContentItem)view.getTag();
								item.setRequestStatus(2);
								generateContentView(item, view);
							}
						}
					});
	}
	
	private void setMediaPlayOnclickListener(final String url) {
		// Binds the play button of the most recently rendered audio row to url. A tap on an
		// unprepared or different URL builds a new player, a tap while playing pauses, and a tap
		// while paused resumes and restarts the timer.
		play.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	         
	            // hasStartedDownloading is set only in onPrepared, after playback has begun. After
	            // that, clicks on the same audio toggle between pause and resume.
	            if(!hasStartedDownloading || !url.equals(playingUrl)){
	                    if(mediaPlayer != null){
	                        // The previous player is released first, so at most one player exists
	                        // at a time.
	                        mediaPlayer.release();
	                        hasStartedDownloading = false;
	                        isPlaying = false;
	                    }
	                    playingUrl = url;
			    	    mediaPlayer = new MediaPlayer();
	                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	                    try {
							mediaPlayer.setDataSource(url);
			                // prepareAsync returns at once. Playback starts in onPrepared when
			                // preparation finishes.
			                mediaPlayer.prepareAsync();
						} catch (IOException e) {
							e.printStackTrace();
							// When setDataSource throws, prepareAsync is not reached and
							// playingUrl is cleared, so the next tap tries again.
							playingUrl = null;
						}
	                    
	                    
			            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					            			            
	            			@Override 
            			   public void onPrepared(MediaPlayer player) {  
            			     player.start();
								isPlaying = true;
								play.setImageResource(R.drawable.ic_pause_24dp);            
								updateTimer();
								hasStartedDownloading = true;
	            			   }  
	            			});                
	                    
	        }else if(isPlaying){
	        	mediaPlayer.pause();
				play.setImageResource(R.drawable.ic_play_arrow_24dp);
				isPlaying = false;
	        }else{
	            isPlaying = true;
				play.setImageResource(R.drawable.ic_pause_24dp);
	        	mediaPlayer.start();
				updateTimer();  
	        }
	    
	        }   
	    });
	}

	/**
	 * The 100 ms update is posted again only while audio is playing. While the
	 * seek bar is marked as dragged, the views are left alone.
	 */
	private void updateTimer(){
        if(isPlaying){
        	if(!isDragged){
                try {
					updateAudioViews();
				} catch (Exception e) {
					currentTime.setText("00:00");
					play.setImageResource(R.drawable.ic_play_arrow_24dp);
					isPlaying = false;
				}
        	}
        }
		// Removing before posting keeps at most one pending update, even when a tap calls this
		// while the loop is already running.
		myHandler.removeCallbacks(UpdateSongTime);
		if(isPlaying){
			myHandler.postDelayed(UpdateSongTime, 100);
		}
	}

	/**
	 * Both values are in ms from the latest read: startTime is the current position and finalTime
	 * is the duration.
	 */
	int startTime = 0;
    int finalTime = 0;
    
	/**
	 * The seek bar max is the duration and its progress is the position, both in ms, so its values
	 * map directly to player positions.
	 */
	private void updateAudioViews() {
        String timeLeft = setCurrentTimeTextAndGetCurrentTimeLeft();
        if(!isDragged){
        	seekbar.setMax(finalTime);
            
            duration.setText(milliSecondsToTimer(finalTime));
        	seekbar.setProgress(startTime);
        }
	}

	/**
	 * Formats the current position with two-digit fields, adding hours only when they are
	 * non-zero. For example, 3,725,000 ms gives "01:02:05" and 65,000 ms gives "01:05".
	 */
	private String setCurrentTimeTextAndGetCurrentTimeLeft() {
		startTime = mediaPlayer.getCurrentPosition();
		finalTime = mediaPlayer.getDuration();
		int hour = startTime / (60 * 60 * 1000);

        int min = (startTime % (60 * 60 * 1000)) / (60 * 1000);
        int sec = (startTime % (60 * 1000)) / (1000);
        String timeLeft = new StringBuilder().append(hour > 0? (hour < 10? "0" : "") + Integer.toString(hour) + ":" : "")
        									.append(min < 10? "0" : "").append(Integer.toString(min)).append(":")
        									.append(sec < 10? "0" : "").append(Integer.toString(sec)).toString();
		currentTime.setText(timeLeft);
		return timeLeft;
	}

    /**
     * Binds item into an inflated content view. An audio item re-points the shared play, seekbar,
     * currentTime and duration fields at this view, so playback controls follow the last audio row
     * rendered.
     */
    public void generateContentView(ContentItem item, View view) {
		TextView paragraphView = (TextView) view.findViewById(R.id.contentText);
		ImageView imageView = (ImageView) view.findViewById(R.id.contentImage);
    	CardView mediaPlayerLayout = (CardView) view.findViewById(R.id.mediaPlayer);
    	
    	if(item.getContentType() == 0){
			String body = item.getParagraph();
			if (body != null && body.trim().length() > 0) {
				// Adds a wrapping html element unless one is already present. For example,
				// "<b>hi</b>" becomes "<html><b>hi</b></html>" before Html.fromHtml.
				if (!body.startsWith("<html")) {
					body = "<html>" + body;
				}
				if (!body.endsWith("</html>")) {
					body = body + "</html>";
				}
				paragraphView.setText(Html.fromHtml(body));
			} else {
				paragraphView.setVisibility(View.GONE);
			}

			if (item.getImage() != null && !item.getImage().isEmpty()) {
				// Uploaded images are fetched through the server's getFile endpoint, sized to the
				// screen width.
				String imagePath = getString(R.string.base_url)
						+ "school/getFile?url=" + item.getImage()
						+ "&width=" + Utils.getBetterScreenWidth(getActivity());
				imageLoader.DisplayImage(imagePath, imageView);
			} else {
				imageView.setVisibility(View.GONE);
			}

			
			if (item.getAudio() != null
					&& !item.getAudio().isEmpty()) {

				mediaPlayerLayout.setVisibility(View.VISIBLE);				
				currentTime = (TextView)view.findViewById(R.id.currentTime);
				TextView audioTitle = (TextView)view.findViewById(R.id.audioTitle);
				audioTitle.setText(item.getAudio().toString());
                seekbar = (SeekBar)view.findViewById(R.id.seekBar);
                seekbar.setOnSeekBarChangeListener(this);
                duration = (TextView)view.findViewById(R.id.finalTime);
                play = (ImageButton)view.findViewById(R.id.play);
	   	   		play.setTag(false);
	   	   		String path = getString(R.string.base_url)
						+ "discussion/getAudio?fileName=" + item.getAudio();
	   	   		setMediaPlayOnclickListener(path);
			}else{
				mediaPlayerLayout.setVisibility(View.GONE);
			}
    	}else if (item.getContentType() == 1){
    			TextView urlView = (TextView) view.findViewById(R.id.contentUrl);
    			TextView titleView = (TextView) view.findViewById(R.id.contentTitle);
    			
    			urlView.setText(item.getUrl());
    			// Until the preview request has completed (status 2), only the URL is shown and
    			// the other parts keep their layout defaults.
    			if(item.getRequestStatus() == 2){
    			
				if (item.getTitle() != null && item.getTitle().trim().length() > 0) {
					titleView.setText(item.getTitle());
				} else {
					titleView.setVisibility(View.GONE);
				}

				if (item.getImage() != null && !item.getImage().isEmpty()) {
					// Preview images load straight from the returned image URL, not through
					// base_url.
					imageLoader.DisplayImage(item.getImage(), imageView);
				} else {
					imageView.setVisibility(View.GONE);
				}
    			
    			String body = item.getParagraph();
    			if (body != null && body.trim().length() > 0) {
    				if (!body.startsWith("<html")) {
    					body = "<html>" + body;
    				}
    				if (!body.endsWith("</html>")) {
    					body = body + "</html>";
    				}
    				paragraphView.setText(Html.fromHtml(body));
    			} else {
    				paragraphView.setVisibility(View.GONE);
    			}

    			
    			if (item.getAudio() != null
    					&& !item.getAudio().isEmpty()) {
    				mediaPlayerLayout.setVisibility(View.VISIBLE);
	   		  		currentTime = (TextView)view.findViewById(R.id.currentTime);
        	   		seekbar = (SeekBar)view.findViewById(R.id.seekBar);
        	   		seekbar.setOnSeekBarChangeListener(this);

        	   		TextView audioTitle = (TextView)view.findViewById(R.id.audioTitle);
        	   		audioTitle.setText(item.getAudio().toString());
        	   		
        	   		duration = (TextView)view.findViewById (R.id.finalTime);
	   		  		play = (ImageButton)view.findViewById (R.id.play);
	   		  		play.setTag(false);
	   		  		String path = getString(R.string.base_url)
					+ "discussion/getAudio?fileName=" + item.getAudio();
	   		  		setMediaPlayOnclickListener(path);
    			}else{
    				mediaPlayerLayout.setVisibility(View.GONE);
    			}
    			
    		}
    	}
    	
	}
    
	/**
	 * Inflates main_content for type 0 and shared_content for type 1, and returns null for any
	 * other type, which the caller skips. The item is set as the tag so getSharedContent can
	 * recover it from the view.
	 */
	public View generateContentView(ContentItem item) {
		View view = null;
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getBaseContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

		if (item.getContentType() == 0) {
			view = inflater.inflate(R.layout.main_content, null);
		} else if (item.getContentType() == 1) {
			view = inflater.inflate(R.layout.shared_content, null);
		}

		if (view != null) {
			generateContentView(item, view);
			view.setTag(item);
		}
		return view;
	}
	
	/**
	 * Mirrors replyiSStillLoading onto the refresh item, but only while the fragment UI is active.
	 */
	public void setLoadingState() {
		if (Utils.isFragmentUIActive(this)) {
			if (replyiSStillLoading) {
				setRefreshActionButtonState(true);
			} else {
				setRefreshActionButtonState(false);
			}
		}
	}
	
    /**
     * Each run calls updateTimer, which reposts this runnable after 100 ms while audio plays.
     */
    final Runnable UpdateSongTime = new Runnable() {
    	
        public void run() {
            updateTimer();
        }
     };
     
    /**
     * Pads only the seconds, unlike the current-time label. For example, 3,725,000 ms gives
     * "1:2:05" and 65,000 ms gives "1:05".
     */
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
           int hours = (int)( milliseconds / (1000*60*60));
           int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
           int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){ 
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }
	
	 /**
	  * Only params[0] is used as the reply id. Both callbacks clear loadingComment even when the
	  * UI is gone, so later broadcasts can still fetch.
	  */
	 public void GetCommentById(Integer... params) {

			rs.apiService.getTopicReply(
					"Basic " + Utils.loadCredentials(getActivity()
							.getApplicationContext()), params[0], "", new Callback<TopicReplyRS>() {

						@Override
						public void failure(RetrofitError error) {
							if (Utils.isFragmentUIActive(CourseDiscussionFragment.this)) {
								rs.displayError(getActivity(),
										error);
							}
							loadingComment=false;
						}

						@Override
						public void success(TopicReplyRS result,
								Response response) {
							loadingComment=false;
							if (Utils.isFragmentUIActive(CourseDiscussionFragment.this)) {
								if (result != null) {
									TopicReplyItemRS item = result.getComment();
									// Checked again because the list may have changed while the
									// request was in flight.
									if(!containsComment(item.getId())){
										topicReplies.add(item);
										myReviewListAdaptor.notifyDataSetChanged();
										scrollToBottom();
									}
								}
							}
						}
					});
	 }
	 /**
	  * Posted to the list so the selection runs after the data change is applied. With 10 replies
	  * and one header, it selects position 10, the last row.
	  */
	 private void scrollToBottom () {
			topicResponds.post(new Runnable() {
				        @Override
				        public void run() {
				        	topicResponds.setSelection(myReviewListAdaptor.getCount()
				        			+ topicResponds.getHeaderViewsCount() - 1);
				        }
				    });
				}
	 

	/**
	 * Posted to the main handler from the download thread. A non-null width scales the bitmap
	 * before display, and a null bitmap leaves the view unchanged.
	 */
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView view;
		Integer width;

		public BitmapDisplayer(Bitmap b, ImageView view, Integer scale) {
			this.bitmap = b;
			this.view = view;
			this.width = scale;
		}

		public void run() {
			Bitmap b = bitmap;
			if (bitmap != null) {
				if (width != null) 
				b = Utils.scaleBitmap(bitmap, width);

				view.setImageBitmap(b);
			}
		}

	}
	/**
	 * Orders replies by created value in ascending compareTo order. It uses a raw Comparator, so
	 * both arguments must be TopicReplyItemRS and a null created value throws.
	 */
	class SortByRecordNumber implements Comparator
	{
	    public int compare( Object o1, Object o2 )
	    {
	        TopicReplyItemRS p1 = (TopicReplyItemRS)o1;
	        TopicReplyItemRS p2 = (TopicReplyItemRS)o2;
	        return ( p1.getCreated().compareTo( p2.getCreated() ) );
	    }
	}


}
