/*
 * Shows one private discussion topic in a two-tab screen (notes and discussion). It loads the
 * topic details and pages of replies through Retrofit callbacks on the application's RestClient,
 * and lets the user post a reply with an optional camera or gallery image encoded as Base64 JPEG.
 * It also toggles the topic's mute state from an action-bar switch. Local "Msg" broadcasts for
 * this topic either mark the session as started or fetch one new comment. Every path that adds a
 * reply goes through containsComment against the shared topicReplies list that backs the adapter.
 * Two loading flags drive the refresh spinner. The arguments bundle must carry the topic "id"
 * before onCreate runs.
 */
package com.gardemex.jambite.gist;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.text.Html;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.CustomListView;
import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.directory.FilterFragment;
import com.gardemex.jambite.directory.SchoolDetailFragment;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.SaveTopicReplyRS;
import com.gardemex.jambite.messaging.gist.TopicRepliesRS;
import com.gardemex.jambite.messaging.gist.TopicReplyItemRS;
import com.gardemex.jambite.messaging.gist.TopicReplyRS;
import com.gardemex.jambite.messaging.gist.UpdateItemWrapperRS;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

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

public class PrivateTopicFragment extends Fragment implements View.OnClickListener,
		AbsListView.OnScrollListener, TabHost.OnTabChangeListener {
	static final String[] FROM = {"_id", "name"};
	static final int[] TO = {R.id.textSchoolName};
	/**
	 * Page index passed to getTopicReplies, not an item count: it rises by one per successful page
	 * (after two pages it is 2) and is reset to 0 only by the refresh menu item.
	 */
	private int replyOffset = 0;
	/**
	 * True while a replies page request is in flight; onScroll checks it so scrolling cannot start
	 * a second page request, and setLoadingState reads it to show the spinner.
	 */
	Boolean replyiSStillLoading = false;
	Bundle bundle;
	FrameLayout frame;

	/**
	 * Counterpart of replyiSStillLoading for the topic-detail request in GetUpdateById; the
	 * spinner stays until both flags are false.
	 */
	Boolean topiciSStillLoading = false;
	private TabHost mTabHost;
	/**
	 * Set when a broadcast triggers GetCommentById and cleared in both of its callbacks, so only
	 * one single-comment fetch runs at a time; broadcasts arriving meanwhile are dropped.
	 */
	boolean loadingComment = false;
	/**
	 * Starts false, so scrolling cannot page before the first page has arrived and shown whether a
	 * full page came back.
	 */
	Boolean stillMoreReplies = false;
	/**
	 * Backing list handed to the adapter by reference, so adding here and calling
	 * notifyDataSetChanged is how rows appear; ids stay unique because every add is guarded by
	 * containsComment.
	 */
	ArrayList<TopicReplyItemRS> topicReplies = new ArrayList<TopicReplyItemRS>();
    /**
     * Base64 text of the chosen attachment, sent as the image argument of AddReply; it stays null
     * while no image has been picked.
     */
    String encodedImage;
	UpdateRelpyListAdaptor updateListAdaptor;
	private static final String TAG = "PrivateTopicFragment";
	private ArrayList<UpdatesItemRS> updateList = new ArrayList<UpdatesItemRS>();
	private TextView title, description, timeposted, username, totalReply,
			totalAttachments;
	private EditText reply, commentText;
	RestClient rs;
	/**
	 * Id of a comment to scroll to once it is loaded, read from the arguments; getInt yields 0
	 * when the key is missing, and UpdateRelpies treats 0 like null as no target.
	 */
	Integer cid = null;
	Handler handler = new Handler();
	private ImageView profilePix, attachmentView,
			attachmView;
	private Button imageUpload, submit;
	private CustomListView topicResponds;
	/**
	 * Stays null until getTopicMuteStatus succeeds; while null the mute menu item is hidden in
	 * both menu callbacks.
	 */
	Boolean muted = null;
    private Menu optionsMenu;
    Menu menu;
    private Switch tv;
    private long rowId;
	/**
	 * A value of 1 opens the Notes tab (index 0); any other value opens Discussions (index 1), see
	 * updateui.
	 */
	int status = 1;
    private Bitmap bitmap;
	/**
	 * A value of 1 means the session has started: the comment section is shown and the not-started
	 * message is hidden.
	 */
	int startStatus = 0;
	TextView messageNoStart;
	LinearLayout commentSection;

	/**
	 * Handles local "Msg" broadcasts. Only those whose "nid" extra equals this topic's id are
	 * used. A missing "cid" extra means the session just started; otherwise that comment is
	 * fetched unless it is already listed. A missing or non-numeric "nid" makes parseLong throw,
	 * and the empty catch drops the broadcast.
	 */
	private BroadcastReceiver onNotice = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				long nid = Long.parseLong(intent.getStringExtra("nid"));
				long id = bundle.getLong("id");
				if (nid == id) {
					if (intent.getStringExtra("cid") == null) {
						startStatus = 1;
						// startStatus is set even when the views are not active, so a later
						// updateui call still reflects the started session.
						if (Utils.isFragmentUIActive(PrivateTopicFragment.this)) {
							messageNoStart.setVisibility(startStatus == 1 ? View.GONE
									: View.VISIBLE);
							commentSection.setVisibility(startStatus == 1 ? View.VISIBLE
									: View.GONE);
							Toast.makeText(getActivity().getApplicationContext(), " This session has just started ", Toast.LENGTH_LONG).show();
						}
					} else {
						int cid = Integer.parseInt(intent
								.getStringExtra("cid"));
						TopicReplyItemRS item = new TopicReplyItemRS();
						item.setId(cid);
						// Both checks avoid a duplicate fetch: one for a comment already in the
						// list (for example, a reply this user just posted), one while another
						// single-comment request is running.
						if (!loadingComment && !containsComment(cid)) {
							loadingComment = true;
							GetCommentById(cid);
						}
					}
				}
			} catch (Exception e) {

			}
		}
	};

	/**
	 * Linear scan by id; getId returns an Integer, so == against the int unboxes and compares
	 * values. Merging a page of k replies into n existing ones costs about n*k comparisons.
	 */
	private boolean containsComment(int cid) {
		for (TopicReplyItemRS item : topicReplies) {
			if (item.getId() == cid) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the arguments, starts the topic, replies and mute-status requests, creates the
	 * adapter, and registers the broadcast receiver that onDestroy unregisters. The requests start
	 * here, before onCreateView builds the views their callbacks fill, which is why every callback
	 * checks isFragmentUIActive before touching views.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ((FragmentContainerActivity) getActivity()).setHomeActive(false);
		rs = (RestClient) getActivity().getApplication();
		bundle = getArguments();
		status = bundle.getInt("status");
		startStatus = bundle.getInt("startStatus");
		cid = bundle.getInt("cid");
		// Created before the adapter and onCreateView, both of which load images through it.
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		if (Utils.isFragmentUIActive(this)) {
			GetUpdateById((int) bundle.getLong("id"));
			getUpdateReplies();
			getTopicMuteStatus((int) bundle.getLong("id"));
		}
		// The adapter exists before onCreateView so the list can be attached to it there; it wraps
		// topicReplies directly rather than a copy.
		updateListAdaptor = new UpdateRelpyListAdaptor(getActivity()
				.getApplicationContext(), topicReplies);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				onNotice, new IntentFilter("Msg"));
	}

	ProgressDialog mProgressDialog;

	/**
	 * Publishes the open discussion and topic id in the activity's static fields and stores the id
	 * in preferences through Utils; onPause and onDestroy clear the static fields again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		FragmentContainerActivity.currentFragment = "PRIVATE_DISCUSSION";
		FragmentContainerActivity.topicId = bundle.getLong("id");
		Utils.putStringInPreferences(getActivity().getApplicationContext(), "",
				Long.toString(bundle.getLong("id")));
	}

	@Override
	public void onPause() {
		super.onPause();
		FragmentContainerActivity.currentFragment = null;
		FragmentContainerActivity.topicId = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onNotice);
		FragmentContainerActivity.currentFragment = null;
		FragmentContainerActivity.topicId = null;
	}

	RelativeLayout layoutTab1, layoutTab2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// invoked.
		setHasOptionsMenu(true);
		View mainListView = inflater.inflate(
				R.layout.private_discussion_page, null, false);
		// the TabHost has two tabs, "Notes" and "Discussions"
		frame = (FrameLayout) mainListView.findViewById(android.R.id.tabcontent);
		layoutTab1 = (RelativeLayout) mainListView.findViewById(R.id.notesTab);
		layoutTab2 = (RelativeLayout) mainListView.findViewById(R.id.discussTab);
		mTabHost = (TabHost) mainListView.findViewById(android.R.id.tabhost);
		// setup() must run before addTab when the TabHost is found by id rather than hosted by a
		// TabActivity.
		mTabHost.setup();
		mTabHost.getResources();
		messageNoStart = (TextView) mainListView.findViewById(R.id.noStart);
		commentSection = (LinearLayout) mainListView
				.findViewById(R.id.LinearLayout1);
		TabHost.TabSpec mSpec1 = mTabHost.newTabSpec("Notes").setIndicator("Notes")
				.setContent(R.id.notesTab);
		TabHost.TabSpec mSpec2 = mTabHost.newTabSpec("Discussions")
				.setIndicator("Discussions").setContent(R.id.discussTab);
		mTabHost.addTab(mSpec1);
		mTabHost.addTab(mSpec2);
		// Every tab gets the unselected background first, and then only the current tab is
		// switched to the selected one; onTabChanged repeats the same two steps.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			// design for unselected Tabs
			mTabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.tab_bg_unselected);
		}
		// selected Tab
		mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab())
				.setBackgroundResource(R.drawable.tab_bg_selected);
		mTabHost.setOnTabChangedListener(this);
		// updateui only needs mTabHost, messageNoStart and commentSection, all of which are found
		// above this point.
		updateui();
		imageUpload = (Button) mainListView.findViewById(R.id.img_upload);
        // reply and commentText (below) both refer to the same comment EditText.
        reply = (EditText) mainListView.findViewById(R.id.comment);
		submit = (Button) mainListView.findViewById(R.id.submit);
		submitForm = (RelativeLayout) mainListView.findViewById(R.id.commentform);
		attachmentView = (ImageView) mainListView
				.findViewById(R.id.attachmentView);
        submit.setOnClickListener(this);
		imageUpload.setOnClickListener(this);
		topicResponds = (CustomListView) mainListView.findViewById(R.id.listViewReply);
		title = (TextView) mainListView.findViewById(R.id.title);
		description = (TextView) mainListView.findViewById(R.id.description);
		username = (TextView) mainListView.findViewById(R.id.user);
		commentText = (EditText) mainListView.findViewById(R.id.comment);
		attachmView = (ImageView) mainListView.findViewById(R.id.attachmView);
		title.setText(bundle.getString("title"));
		getActivity().setTitle(bundle.getString("title"));
		description
				.setMovementMethod(LinkMovementMethod
						.getInstance());
        // Html.fromHtml receives the body wrapped in html tags when they are missing, e.g.
        // "<p>Hi</p>" becomes "<html><p>Hi</p></html>"; a body that already starts and ends with
        // them is left as is.
        String body = bundle.getString("body");
        if (body != null) {
            if (!body.startsWith("<html")) {
                body = "<html>" + body;
            }
            if (!body.endsWith("</html>")) {
                body = body + "</html>";
            }
            description.setText(Html.fromHtml(body));
        }
		topicResponds.setAdapter(updateListAdaptor);
		topicResponds.setOnScrollListener(this);
		// An image path in the arguments shows an attachment: a "BitmapImage" extra on the hosting
		// activity's intent is shown directly, otherwise the loader fetches the path.
		String imagePath = bundle.getString("imagePath");
		if (imagePath != null) {
			Bitmap bm = getActivity().getIntent().getParcelableExtra(
					"BitmapImage");
			if (bm != null) {
				attachmView.setImageBitmap(bm);
			} else {
				imageLoader.DisplayImage(imagePath, attachmView);
			}
		}
		updateui();
		return mainListView;
	}

	/**
	 * Clears the list and fetches the page at the current replyOffset. To reload from the start, a
	 * caller must first reset replyOffset, as the refresh menu item does.
	 */
	public void getUpdateReplies() {
		topicReplies.clear();
		replyiSStillLoading = true;
		setRefreshActionButtonState(true);
		UpdateRelpies((int) bundle.getLong("id"));
	}

	RelativeLayout submitForm;

	/**
	 * Syncs the selected tab and the visibility of the comment section with status and
	 * startStatus; the broadcast receiver applies the same visibility rule when a session starts.
	 */
	public void updateui() {
		mTabHost.setCurrentTab(status == 1 ? 0 : 1);
		messageNoStart.setVisibility(startStatus == 1 ? View.GONE
				: View.VISIBLE);
		commentSection.setVisibility(startStatus == 1 ? View.VISIBLE
				: View.GONE);
	}

	@Override
	public void onTabChanged(String tabId) {
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
			// design for unselected Tabs
			mTabHost.getTabWidget().getChildAt(i)
					.setBackgroundResource(R.drawable.tab_bg_unselected);
		}
		// selected Tab
		mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab())
				.setBackgroundResource(R.drawable.tab_bg_selected);
	}

    @Override
    public void onClick(View v) {
		// Handles the upload button and the submit button; other view ids do nothing.
		switch (v.getId()) {
		
		// Offers a list from R.array.upload: index 0 starts the camera, and any other choice opens
		// a gallery picker.
		case R.id.img_upload:
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.create();
				builder.setTitle(R.string.upload_header).setItems(
						R.array.upload, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The 'which' argument contains the index
								// position
								// of the selected item
								if (which == 0) {
									String fileName = "new-photo-name.jpg";
									//create parameters for Intent with filename
									ContentValues values = new ContentValues();
									values.put(MediaStore.Images.Media.TITLE,	fileName);
									values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
									intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
									startActivityForResult(intent,PICK_Camera_IMAGE);
								} else {
									try {
										Intent gintent = new Intent();
										gintent.setType("image/*");
										gintent.setAction(Intent.ACTION_GET_CONTENT);
										startActivityForResult(Intent.createChooser(gintent,
														"Select Picture"), PICK_IMAGE);
									} catch (Exception e) {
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
            // A reply is valid when the text is not blank or an image bitmap is set; the single
            // error message is joined with "<br />" because displayError shows it as markup.
            List<String> errors = new LinkedList<String>();
            if (reply.getText().toString() == null || reply.getText().toString().trim().length() == 0) {
                if (bitmap == null) {
                    errors.add("Add a comment or image to save");
                }
            }
            if (errors.size() > 0) {
                String error = "";
                for (String er : errors) {
					error += er + "<br />";
				}
                rs.displayError(getActivity(), error);
            } else {
                // Arguments: topic id as a string, reply text, and Base64 image or null; AddReply
                // reads them by position.
                AddReply(Long.toString(bundle.getLong("id")), reply.getText()
						.toString(), encodedImage);
            }
            // The typed text is kept in commentHolder before the text, preview, bitmap and encoded
            // image are cleared for the next reply.
            commentHolder = reply.getText().toString();
            if (attachmentView != null || encodedImage != null || reply.getText().toString() != null) {
                attachmentView.setImageBitmap(null);
                encodedImage = null;
                reply.setText(null);
                bitmap = null;
            }
            break;
		default:
			break;
		}

	}
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final String IMAGE_DIRECTORY_NAME = "jambite-pic";
	private Uri imageUri,imageUrlHolder;
	private String commentHolder;
	public Uri getOutputMediaFileUri(int type) {
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}
	/**
	 * Builds a path Pictures/jambite-pic/IMG_yyyyMMdd_HHmmss.jpg in public external storage,
	 * creating the folder if needed. It returns null when the folder cannot be created or when
	 * type is not MEDIA_TYPE_IMAGE. Two calls within the same second yield the same name. The file
	 * itself is not created.
	 */
	private static File getOutputMediaFile(int type) {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_PICTURES),
				IMAGE_DIRECTORY_NAME);
		// Create the storage directory if it does not exist
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()){
				Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
						+ IMAGE_DIRECTORY_NAME + " directory");
				return null;
			}
		}
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE){
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_"+ timeStamp + ".jpg");
		} else {
			return null;
		}
		return mediaFile;
	}

	/**
	 * Runs after each invalidateOptionsMenu from the mute callbacks. A checked switch means not
	 * muted, and the title names the action the switch would take.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem toggleservice = menu.findItem(R.id.toggleservice);
		LinearLayout switchLayout = (LinearLayout) toggleservice.getActionView();
		SwitchCompat tv = (SwitchCompat) switchLayout
				.findViewById(R.id.switchView);
		tv.setTrackResource(R.drawable.switch_bg);
		tv.setTextOff("");
		tv.setTextOn("");
		if (muted != null) {
			tv.setChecked(!muted);
			toggleservice
					.setTitle(muted ? R.string.unmuteTopiclabel
							: R.string.muteTopiclabel);
		} else {
			toggleservice.setVisible(false);
		}
		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps the menu in optionsMenu so setRefreshActionButtonState can find the refresh item,
	 * hides search, and sets up the mute switch the same way onPrepareOptionsMenu does.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.topic_view_menu, menu);
		optionsMenu = menu;
		if (menu != null) {
			MenuItem searchMenu = menu.findItem(R.id.action_search);
			searchMenu.setVisible(false);
			MenuItem toggleservice = menu.findItem(R.id.toggleservice);
			LinearLayout switchLayout = (LinearLayout) toggleservice.getActionView();
			SwitchCompat tv = (SwitchCompat) switchLayout.findViewById(R.id.switchView);
			tv.setTrackResource(R.drawable.switch_bg);
			tv.setTextOff("");
			tv.setTextOn("");
			if (muted != null) {
				tv.setChecked(!muted);
				toggleservice
						.setTitle(muted ? R.string.unmuteTopiclabel
								: R.string.muteTopiclabel);
			} else {
				toggleservice.setVisible(false);
			}
			// The listener compares the new switch state with muted, so a setChecked that already
			// matches the current state sends no request; only a real change calls mute or unmute.
			tv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						if (muted) {
							unmuteTopic((int) bundle.getLong("id"));
						}
					} else {
						if (!muted) {
							muteTopic((int) bundle.getLong("id"));
						}
					}
				}
			});
		}
		// The requests started in onCreate ran before the menu existed, so their spinner state is
		// applied here.
		setLoadingState();
	}

	/**
	 * Shows the progress action view while either the replies or the topic request is in flight,
	 * and restores the refresh icon once both flags are false. It does nothing when the fragment
	 * UI is inactive.
	 */
	public void setLoadingState() {
		if (Utils.isFragmentUIActive(PrivateTopicFragment.this)) {
			if (!replyiSStillLoading && !topiciSStillLoading) {
				setRefreshActionButtonState(false);
			} else {
				setRefreshActionButtonState(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A "notification" argument means the screen was opened from a notification, so Home runs
		// this fragment's onBackPressed navigation instead of the activity's back behaviour.
		String notify = bundle.getString("notification");
		String from_landin_page = bundle.getString("from_landin_page");
		boolean handledEvent = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (notify != null) {
				onBackPressed();
			} else {
				// Coming from the landing page, the activity's home state is restored before going
				// back.
				if (from_landin_page != null) {
                    ((FragmentContainerActivity) getActivity())
                            .setHomeActive(true);
				}
				getActivity().onBackPressed();
			}
			handledEvent = true;
			break;
		// Refresh restarts paging at offset 0, clears and refetches replies, and reloads the topic
		// details.
		case R.id.action_menu_refresh:
			replyOffset = 0;
			getUpdateReplies();
			updateListAdaptor.notifyDataSetChanged();
			GetUpdateById((int) bundle.getLong("id"));
			handledEvent = true;
			break;
		case R.id.toggleservice:
			if (muted) {
				unmuteTopic((int) bundle.getLong("id"));
			} else {
				muteTopic((int) bundle.getLong("id"));
			}
			handledEvent = true;
			break;
		}

		if (!handledEvent) {
			handledEvent = super.onOptionsItemSelected(item);
		}
		return handledEvent;
	}

	/**
	 * Asks the server for the mute state and takes result.getSuccess() as the muted flag. On
	 * failure muted stays as it was (null at first), so the toggle stays hidden.
	 */
	public void getTopicMuteStatus(Integer... params) {
		rs.apiService.mutestatus(
				"Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
				params[0].longValue(),
				new Callback<MessageRS>() {
					@Override
					public void failure(RetrofitError error) {
					}

					@Override
					public void success(MessageRS result,
							Response response) {
						muted = result.getSuccess();
						if (Utils.isFragmentUIActive(PrivateTopicFragment.this)) {
							getActivity().invalidateOptionsMenu();
						}
					}
				});
	}

	/**
	 * Sets muted to false only after the server reports success, then rebuilds the menu so the
	 * switch and title follow; on failure the flag is unchanged.
	 */
	public void unmuteTopic(Integer... params) {
		rs.apiService.unmute(
				"Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
				params[0].longValue(),
				new Callback<MessageRS>() {
					@Override
					public void failure(RetrofitError error) {
					}

					@Override
					public void success(MessageRS result,
							Response response) {
						muted = false;
						if (Utils.isFragmentUIActive(PrivateTopicFragment.this)) {
							getActivity().invalidateOptionsMenu();
						}
					}
				});
	}

	/**
	 * Mirror of unmuteTopic: muted becomes true only on a successful response.
	 */
	public void muteTopic(Integer... params) {
		rs.apiService.mute(
				"Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
				params[0].longValue(),
				new Callback<MessageRS>() {
					@Override
					public void failure(RetrofitError error) {
					}

					@Override
					public void success(MessageRS result,
							Response response) {
						muted = true;
						if (Utils.isFragmentUIActive(PrivateTopicFragment.this)) {
							getActivity().invalidateOptionsMenu();
						}
					}
				});
	}

	/**
	 * Chooses where back leads from the "notifcation_type" argument. global_notification opens
	 * FilterFragment with empty arguments. update_notification opens SchoolDetailFragment with the
	 * school fields copied under that fragment's keys. Any other value, or none, does nothing.
	 * Both paths replace frame_container and add to the back stack.
	 */
	public void onBackPressed() {
		String type = bundle.getString("notifcation_type");
		if (type != null) {
			if (type.equals("global_notification")) {
                ((FragmentContainerActivity) getActivity()).setHomeActive(true);
				// Show default list fragment
				// Add fragment to stack and replace view
				Fragment mfragment = new FilterFragment();
				Bundle mbundle = new Bundle();
				mfragment.setArguments(mbundle);
				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.frame_container, mfragment);
				transaction.addToBackStack(null);
				transaction.commit();
			} else if (type.equals("update_notification")) {

				Fragment frag = new SchoolDetailFragment();
				Bundle b = new Bundle();
				b.putLong("rid",
						bundle.getLong("rid"));
				b.putString("school_name",
						bundle.getString("schoolName"));
				b.putString("address",
						bundle.getString("schoolAddress"));

				// Website and telephone are copied only when they are non-blank, so the detail
				// screen sees them as absent otherwise.
				if (bundle.getString("schoolWebsite") != null
						&& bundle.getString(
								"schoolWebsite").trim()
								.length() > 0)
					b.putString("website",
							bundle.getString("schoolWebsite"));
				if (bundle.getString("schoolTelephone") != null
						&& bundle.getString("schoolTelephone")
								.trim().length() > 0)
					b.putString("schoolTelephone",
							bundle.getString("schoolTelephone"));
				b.putBoolean(
						"favorite",
						bundle.getBoolean("schoolFavorite"));
				// Joins city and state with a comma, e.g. "Springfield" and "IL" give
				// "Springfield, IL".
				b.putString("city_state", bundle
						.getString("schoolCity")
						+ ", "
						+ bundle.getString("schoolState"));
				b.putInt("reviewCount",
						bundle.getInt("schoolReviewCount"));
				b.putInt("reviewRating",
						bundle.getInt("schoolReviewRating"));
				b.putString("notification",
						bundle.getString("notification"));
				frag.setArguments(b);
				FragmentManager fm = getFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				transaction.replace(R.id.frame_container, frag);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}
	}

	/**
	 * Swaps the refresh item's action view for an indeterminate progress layout, or back to the
	 * icon. Before onCreateOptionsMenu has stored the menu, this does nothing.
	 */
	public void setRefreshActionButtonState(final boolean refreshing) {
		if (optionsMenu != null) {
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
	 * Request codes that onActivityResult uses to tell a gallery result from a camera result.
	 */
	private static final int PICK_IMAGE = 1, PICK_Camera_IMAGE = 2;
	ImageLoader imageLoader;
	HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();


	/**
	 * Keeps the bitmap for the submit check and stores it as quality-100 JPEG in Base64. NO_WRAP
	 * keeps the text on one line, with no newlines inside the upload field.
	 */
	public void encodeBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			this.bitmap = bitmap;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

			byte[] b = baos.toByteArray();
			encodedImage = Base64.encodeToString(b, Base64.NO_WRAP);
		} else
			this.bitmap = null;
	}

	/**
	 * Turns a picked or captured image into a 100-pixel preview and a 500-pixel upload copy. A
	 * gallery URI comes from data; a camera image uses the imageUri stored when the camera was
	 * launched. The URI is then handled by scheme: MediaStore content URIs are resolved to a file
	 * path, file URIs are read directly, and any other URI is searched for an embedded web address
	 * that is downloaded on a background thread. Errors show a "could not load image" toast.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		Uri selectedImageUri = null;
		switch (reqCode) {
		case PICK_IMAGE:
			if (resultCode == getActivity().RESULT_OK) {
                selectedImageUri = data.getData();
			}
			break;
		case PICK_Camera_IMAGE:
			// Cancel and other camera results leave selectedImageUri null, so nothing below runs.
			if (resultCode == getActivity().RESULT_OK) {
                selectedImageUri = imageUri;
			} else if (resultCode == getActivity().RESULT_CANCELED) {
				// user cancelled Camera
				Toast.makeText(getActivity(), "Picture was not taken",
						Toast.LENGTH_SHORT).show();

			} else {
				// Camera failed for some reason
				Toast.makeText(getActivity(), "Picture was not taken",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}

		if (selectedImageUri != null) {
			try {

				Log.d(TAG, "uri : " + selectedImageUri.getPath());
				if (selectedImageUri != null) {
					if (selectedImageUri.toString().startsWith(
							"content://media/")) {
						String filePath = getPath(selectedImageUri);
						Log.d(TAG, "filePath : " + filePath);
						Bitmap the_image = Utils.decodeFileToBitmap(filePath, null);
						attachmentView.setImageBitmap(Utils.scaleBitmap(the_image, 100));
						encodeBitmap(Utils.scaleBitmap(the_image, 500));
					} else if (selectedImageUri.toString().startsWith("file:/")) {
						String filePath = selectedImageUri.getPath();
						Log.d(TAG, "filePath : " + filePath);
						Bitmap the_image = Utils.decodeFileToBitmap(filePath, null);
						attachmentView.setImageBitmap(Utils.scaleBitmap(the_image, 100));
						encodeBitmap(Utils.scaleBitmap(the_image, 500));
					} else {
						// For other providers, the MediaStore path lookup is tried first, with the
						// URI's own path as the fallback.
						String gottenUrl = getPath(selectedImageUri);
						if (gottenUrl == null) {
							gottenUrl = selectedImageUri.getPath();
						}
						int index = gottenUrl.indexOf("http://");
						if (index == -1) {
							index = gottenUrl.indexOf("https://");
						}
						if (index != -1) {
							final String uri = gottenUrl.substring(index);
							Log.d(TAG, "urlPath : " + uri);
							mProgressDialog = ProgressDialog.show(
									getActivity(), "Please wait",
									"Loading image ...", true);
							// The download runs off the main thread; the preview and the encoding
							// are posted to handler so views and fields are touched on the thread
							// that created the handler.
							new Thread(new Runnable() {
								public void run() {
									final Bitmap the_image = imageLoader.getBitmap(uri, null);
									mProgressDialog.dismiss();
									if (the_image != null) {
										BitmapDisplayer bd = new BitmapDisplayer(
												the_image, attachmentView, 100);
										handler.post(bd);
										handler.post(new Runnable() {
											public void run() {
												encodeBitmap(Utils.scaleBitmap(the_image, 500));
											}
										});
									} else {
										handler.post(new Runnable() {
											public void run() {
												rs.displayError(getActivity(),
														"could not load image");
											}
										});
									}
								}
							}).start();
						} else {
							rs.displayError(getActivity(),
									"could not load image");
						}
					}

				} else {
					this.bitmap = null;
				}
			} catch (Exception e) {
				Toast.makeText(getActivity().getApplicationContext(), "could not load image", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Looks up the file path in MediaStore's DATA column for a content URI, or returns null when
	 * the query yields no cursor. With an empty cursor, getString throws, and onActivityResult's
	 * catch turns that into the "could not load image" toast.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().managedQuery(uri, projection, null, null,
				null);

		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		}
		return null;
	}

	/**
	 * The first decode reads only the bounds. The sample size is 8 when the width exceeds 640 and
	 * 2 otherwise, and the result is halved again. For example, 1920 wide decodes to 240 and ends
	 * at 120; 600 wide decodes to 300 and ends at 150.
	 */
	public void decodeFile(String filePath) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);
		int IMAGE_MAX_SIZE = 640;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		if (width_tmp > IMAGE_MAX_SIZE) {
			scale = 8;
		} else {
			scale = 2;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		bitmap = BitmapFactory.decodeFile(filePath, o2);
		bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * .5), (int) (bitmap.getHeight() * .5), true);
		attachmentView.setImageBitmap(bitmap);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The next page loads when 15 or fewer rows remain below the visible ones: 40 rows, first
		// visible 20, 5 visible gives 40 - 25 = 15. The loading flag stops a second request while
		// one is running.
		if (totalItemCount - (firstVisibleItem + visibleItemCount) <= 15) {
			// stillMoreReplies goes false after a short page, which ends paging until the next
			// refresh.
			if (!replyiSStillLoading && stillMoreReplies) {
				UpdateRelpies((int) bundle.getLong("id"));
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Posts a reply with positional arguments: topic id, text and Base64 image. The returned
	 * comment is added unless a broadcast already added it. The progress dialog is a field of the
	 * callback, so it appears as soon as AddReply builds the callback, before the request is sent.
	 */
	public void AddReply(final String... params) {
		rs.apiService.saveTopicReplies(
				"Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
				params[0],
				"",
				params[1],
				params[2],
				new Callback<SaveTopicReplyRS>() {
					ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "Please wait", "Posting comment ...", true);

					@Override
					public void failure(RetrofitError error) {
						if (Utils.isFragmentUIActive(PrivateTopicFragment.this)) {
							progressDialog.cancel();
							rs.displayError(getActivity(), error);
						}
					}

					@Override
					public void success(SaveTopicReplyRS result, Response response) {
						// The dialog is cancelled before the UI check, so it closes even when the
						// fragment is no longer active.
						progressDialog.cancel();
						if (Utils.isFragmentUIActive(PrivateTopicFragment.this)) {
							if (result != null) {
								if (result.getSuccess()) {
									TopicReplyItemRS newreply = result.getComment();
									if (topicReplies != null) {
										// The new-comment broadcast may have fetched this same
										// comment first, so it is added only if its id is absent.
										if (!containsComment(newreply.getId())) {
											topicReplies.add(newreply);
										}
										String comments = bundle.getString("comment");
										if (comments != null && !comments.isEmpty()) {
											int comm = Integer.valueOf(comments);
											int i = comm + 1;

										}

										if (topicResponds != null) {
											updateListAdaptor
													.notifyDataSetChanged();
										}
									}
								} else {
									if (getActivity() != null && rs != null) {
										rs.displayError(getActivity(), result.getMessage());
									}
								}
							}
							if (submit != null) {
								submit.setEnabled(true);
							}
						}
					}
				});
	}

	/**
	 * Fetches page replyOffset, with RestClient.MAX_CONTENT_TO_LOAD items per page. New ids are
	 * merged into topicReplies, and the offset advances only when the views are present. A full
	 * page keeps stillMoreReplies true and a shorter one ends paging. Both callbacks clear the
	 * loading flag before the UI check, so the spinner state stays right even when the fragment is
	 * gone.
	 */
	public void UpdateRelpies(final Integer... params) {
		replyiSStillLoading = true;
		setLoadingState();
		int offset = replyOffset;
		rs.apiService.getTopicReplies(
				"Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
				params[0], "", offset, RestClient.MAX_CONTENT_TO_LOAD,
				new Callback<TopicRepliesRS>() {
					@Override
					public void failure(RetrofitError error) {
						replyiSStillLoading = false;
						setLoadingState();
						if (Utils.isFragmentUIActive(PrivateTopicFragment.this)) {
							rs.displayError(getActivity(), error);
						}
					}

					@Override
					public void success(TopicRepliesRS result, Response response) {
						replyiSStillLoading = false;
						setLoadingState();
						if (Utils.isFragmentUIActive(PrivateTopicFragment.this)) {
							if (result != null && result.getSuccess()) {
								if (topicReplies != null) {
									List<TopicReplyItemRS> items = result
											.getReplies();
									for (TopicReplyItemRS ti : items) {
										if (!containsComment(ti.getId())) {
											topicReplies.add(ti);
										}
									}
									if (getActivity() != null
											&& topicResponds != null) {
										updateListAdaptor.notifyDataSetChanged();
										replyOffset++;
										stillMoreReplies = result.getReplies()
												.size() >= RestClient.MAX_CONTENT_TO_LOAD;
									}
								}
							}
							// When a target comment id is set and this page contains it, the list
							// scrolls to its position in the merged list and the target is
							// cleared. Otherwise the next page is requested while pages remain, so
							// a deep link keeps loading pages until the comment is found or the
							// pages run out.
							if (result != null && result.getSuccess() && cid != null && cid != 0) {
								boolean found = false;
								for (TopicReplyItemRS ti : result.getReplies()) {
									if (ti.getId().intValue() == cid.intValue()) {
										found = true;
										break;
									}
								}
								if (found) {
									// The index search runs over the whole merged list, not just
									// this page, because the list position is what
									// smoothScrollToPosition needs.
									int index = 0;
									for (int i = 0; i < topicReplies.size(); i++) {
										if (topicReplies.get(i).getId().intValue() == cid.intValue()) {
											index = i;
											break;
										}
									}
									topicResponds.smoothScrollToPosition(index);
									cid = null;
								} else {
									// make another call
									if (stillMoreReplies) {
										UpdateRelpies((int) bundle.getLong("id"));
									}
								}
							}
						}
					}
				});
	}

	/**
	 * Fetches the topic with the current time as the second argument. It fills the title, the
	 * html-wrapped body (same rule as onCreateView) and the author, and loads an image through
	 * base_url school/getFile sized to the screen width from Utils.
	 */
	public void GetUpdateById(final Integer... params) {
		topiciSStillLoading = true;
		setLoadingState();
		rs.apiService.getUpdatesById(
				"Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
				params[0],
				System.currentTimeMillis(),
				new Callback<UpdateItemWrapperRS>() {
					@Override
					public void failure(RetrofitError error) {
						topiciSStillLoading = false;
						setLoadingState();
						if (Utils.isFragmentUIActive(PrivateTopicFragment.this)) {
							rs.displayError(getActivity(), error);
						}
					}

					@Override
					public void success(UpdateItemWrapperRS result, Response response) {
						topiciSStillLoading = false;
						setLoadingState();
						if (Utils.isFragmentUIActive(PrivateTopicFragment.this)) {
							if (result != null) {
								title.setText(result.getNode().getTitle());
								String body = result.getNode().getBody();
								if (!body.startsWith("<html")) {
									body = "<html>" + body;
								}
								if (!body.endsWith("</html>")) {
									body = body + "</html>";
								}
								description.setText(Html.fromHtml(body));
								username.setText(result.getNode().getName());
								if (result.getNode().getCreated() != null) {
									result.getNode().generateCreatedDate();
								}
								if (result.getNode().getImage() != null && !result.getNode().getImage().isEmpty()) {
									String imagePath = getString(R.string.base_url) + "school/getFile?url=" + result.getNode().getImage() + "&width=" + Utils.getBetterScreenWidth(getActivity());
									imageLoader.DisplayImage(imagePath,attachmView);
								}
							}
						}
					}
				});
	}

	/**
	 * Fetches one comment announced by a broadcast. loadingComment is cleared in both callbacks so
	 * later broadcasts can fetch again. A comment not already listed is appended, and the list
	 * scrolls to the end.
	 */
	public void GetCommentById(final Integer... params) {
		rs.apiService.getTopicReply("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), params[0], "",
				new Callback<TopicReplyRS>() {
					@Override
					public void failure(RetrofitError error) {
						if (Utils.isFragmentUIActive(PrivateTopicFragment.this)) {
							rs.displayError(getActivity(), error);
						}
						loadingComment = false;
					}

					@Override
					public void success(TopicReplyRS result, Response response) {
						loadingComment = false;
						if (Utils.isFragmentUIActive(PrivateTopicFragment.this)) {
							if (result != null) {
								TopicReplyItemRS item = result.getComment();
								if (!containsComment(item.getId())) {
									topicReplies.add(item);
									updateListAdaptor.notifyDataSetChanged();
									scrollToBottom();
								}
								loadingComment = false;
							}
						}
					}
				});
	}

    /**
     * The selection is posted so it runs after the list has laid out the new item; with 12 items
     * it selects position 11, the last.
     */
    private void scrollToBottom()
	{
		topicResponds.post(new Runnable()
		{
			@Override
			public void run()
			{
				topicResponds.setSelection(updateListAdaptor.getCount() - 1);
			}
		});
	}

	/**
	 * Runnable posted to handler that scales the bitmap to the given width, if one is set, before
	 * showing it, so the view is changed on the handler's thread.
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
				if (width != null) {
					b = Utils.scaleBitmap(bitmap, width);
				}
				view.setImageBitmap(b);
			}
		}
	}

	/**
	 * List adapter over topicReplies that builds each reply row. getSectionForPosition returns 1
	 * for every position.
	 */
	class UpdateRelpyListAdaptor extends ArrayAdapter<TopicReplyItemRS>
			implements SectionIndexer {
		HashMap<String, Integer> alphaIndexer;
		String[] sections;
		LayoutInflater inflater;

		public UpdateRelpyListAdaptor(Context context,
				ArrayList<TopicReplyItemRS> replies) {
			super(context, android.R.layout.simple_list_item_1, replies);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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

		/**
		 * Inflates a new row on every call rather than reusing convertView. The profile photo
		 * loads through loginUser/loadProfilePhoto. A body starting with "<img" (any case) shows
		 * no text, and other bodies are html-wrapped as elsewhere. The created date shows as
		 * relative time, such as "5 minutes ago". The attachment loads through school/getFile at
		 * screen width.
		 */
		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			TopicReplyItemRS item = getItem(position);
			View view = inflater.inflate(R.layout.topic_reply_row, null);
			TextView description = (TextView) view
					.findViewById(R.id.description);
			TextView username = (TextView) view.findViewById(R.id.user);
			TextView postedDate = (TextView) view
					.findViewById(R.id.timeTopicCreated);
			view.findViewById(R.id.imageViewProfilePix);
			ImageView attachmentView = (ImageView) view
					.findViewById(R.id.imageView1);
			ImageView pictureView = (ImageView) view
					.findViewById(R.id.imageViewProfilePix);
			pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
			if (item.getPicture() != null && !item.getPicture().isEmpty()) {
				String picturePath = getString(R.string.base_url)
						+ "loginUser/loadProfilePhoto?image="
						+ item.getPicture();
				imageLoader.DisplayImage(picturePath, pictureView);
			}
			attachmentView.setImageBitmap(null);
			if(item.getBody().toLowerCase().startsWith("<img")) {
				description.setText("");
			} else {
				String body = item.getBody();
				if (!body.startsWith("<html")) {
					body = "<html>" + body;
				}
				if (!body.endsWith("</html>")) {
					body = body + "</html>";
				}
				description.setText(Html.fromHtml(body));
			}
			if (item.getCreated() != null) {
				Date date = item.generateCreatedDate();
				if (date != null) {
					postedDate.setText(DateUtils.getRelativeTimeSpanString(date
							.getTime()));
				}
			}
			username.setText(item.getName());
			if (item.getImage() != null && !item.getImage().isEmpty()) {
				String imagePath = getString(R.string.base_url)
						+ "school/getFile?url=" + item.getImage() + "&width="
						+ Utils.getBetterScreenWidth(getActivity());
				imageLoader.DisplayImage(imagePath, attachmentView);
			}
			return view;
		}
	}

	/**
	 * Orders replies by their created values' own compareTo, ascending; a null created value on
	 * the first reply makes the compare throw.
	 */
	class SortByRecordNumber implements Comparator {
		public int compare(Object o1, Object o2) {
			TopicReplyItemRS p1 = (TopicReplyItemRS) o1;
			TopicReplyItemRS p2 = (TopicReplyItemRS) o2;
			return p1.getCreated().compareTo(p2.getCreated());
		}
	}
}
