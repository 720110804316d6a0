/*
 * Lets the user write a new forum topic with an optional image, submit it through the REST
 * service, and then open the new topic's view. onCreate reads the arguments, including whether
 * this is a general discussion. onCreateView may first show the posting rules, then builds the
 * form and prefills it. The camera menu item starts either a camera or a gallery activity.
 * onActivityResult turns the returned Uri into a bitmap, shows a small preview and keeps a Base64
 * JPEG of a larger copy in encodedImage. Submit checks that the title and body are filled in, then
 * calls createTopic or createGeneralTopic; their success callbacks unmute the topic and replace
 * this fragment with the topic view.
 */
package com.gardemex.jambite.gist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.ForumItemRS;
import com.gardemex.jambite.messaging.gist.SaveTopicRS;
import com.gardemex.jambite.utils.ImageFilePath;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * State is shared between the image-picking steps and the submit callbacks: encodeBitmap sets
 * bitmap and encodedImage, which are read at submit time, and bundle holds the arguments that are
 * copied into the next fragment.
 */
public class CreateTopicFragment extends Fragment {

	private static final String TAG = "CreateTopicFrg";

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on the literal values 1
	 * and 2, so these two constants must stay in step with it.
	 */
	private static final int PICK_IMAGE = 1;
	private static final int PICK_Camera_IMAGE = 2;
	/**
	 * The only type for which getOutputMediaFile builds a file; for any other type it returns
	 * null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final String IMAGE_DIRECTORY_NAME = "jambite-pic";
	/**
	 * Name of the shared preferences file that holds the "skipMessage" flag for the posting rules
	 * dialog.
	 */
	public final static String POSTRULES = "postingRules";

	RestClient application;
	ImageLoader imageLoader;
	/**
	 * Base64 JPEG of the last chosen image, sent as the image parameter on submit; it stays null
	 * until encodeBitmap gets a non-null bitmap.
	 */
	String encodedImage;
	ProgressDialog dialog;
	SharedPreferences sharedpreferences;
	ProgressDialog progressDialog;
	ProgressDialog mProgressDialog;

	private Button topicUploadImg;
	private ImageView attachImage;
	private TextView topicTitle, forumTitle, imageUrl;
	private EditText topicDescription;
	private Spinner topicCategory;
	/**
	 * When non-null at a successful submit, it is put on the activity's intent as the
	 * "BitmapImage" extra.
	 */
	private Bitmap bitmap;
	private int forumId;
	private Bundle bundle;
	private long rowId;
	/**
	 * True when the arguments hold a "general-discussion" string; it selects saveGeneralTopic,
	 * which sends no forum id, over saveTopic.
	 */
	boolean isGeneralDiscussion = false;
	/**
	 * MediaStore row created before the camera is launched; for request code 2, onActivityResult
	 * reads this Uri instead of the returned intent.
	 */
	private Uri imageUri;
	boolean dontshowagain;
	private List<ForumItemRS> forumItemList = new ArrayList<ForumItemRS>();
	/**
	 * Bound to the thread that creates the fragment; loadImage's worker thread posts view updates
	 * and error dialogs through it.
	 */
	Handler handler = new Handler();

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs before the form is inflated and may show the posting rules dialog, using the same
		// inflater and container.
		sharedprefenceToLoadRules(inflater, container);

		View rootView = inflater.inflate(R.layout.create_topic, container,
				false);

		bundle = getArguments();
		// getArguments must not be null here; forumId is 0 when the key is absent and is only sent
		// by createTopic.
		forumId = bundle.getInt("forumId");

		topicTitle = (TextView) rootView.findViewById(R.id.forumBodytext);
		forumTitle = (TextView) rootView.findViewById(R.id.title);
		topicDescription = (EditText) rootView.findViewById(R.id.forumBody);
		attachImage = (ImageView) rootView.findViewById(R.id.attachmentView);
		topicTitle.requestFocus();

		getActivity().setTitle("Create Topic");
		setHasOptionsMenu(true);
		forumTitle.setText(bundle.getString("forumTitle"));
		// prefill the fields with input passed in the arguments, if any
		try {
			// bundle.get returns null for a missing key, so toString throws NullPointerException,
			// which is caught to leave the field empty; arguments without "title" give a blank
			// title.
			topicTitle.setText(bundle.get("title").toString());
		} catch (NullPointerException npe) {
			// no title passed
		}

		try {
			// Same pattern for "subject", which prefills the body text.
			topicDescription.setText(bundle.get("subject").toString());
		} catch (NullPointerException npe) {
			// no subject passed
		}

		return rootView;
	}

	/**
	 * Hides the activity's search and refresh items, then adds the camera and submit actions that
	 * onOptionsItemSelected handles.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
		inflater.inflate(R.menu.create_topic_menu, menu);
	}

	/**
	 * Returns true for home, camera and submit, and leaves any other item to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			break;
		case R.id.action_camera:

			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.create();

				// Items come from R.array.upload; index 0 launches the camera and any other index
				// opens the content picker.
				builder.setTitle(R.string.upload_header)
						.setItems(R.array.upload,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// The 'which' argument contains the
										// index position
										// of the selected item
										if (which == 0) {
											// launch camera
											final String fileName = "new-photo-name.jpg";
											// create parameters for Intent with
											// filename
											ContentValues values = new ContentValues();
											values.put(MediaStore.Images.Media.TITLE,
													fileName);
											values.put(
													MediaStore.Images.Media.DESCRIPTION,
													"Image capture by camera");
											// imageUri is kept for use in
											// onActivityResult
											Intent intent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											// The empty image row is inserted first so the camera
											// can write its output to that Uri through
											// EXTRA_OUTPUT.
											imageUri = getActivity().getContentResolver().insert(
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
													values);
											intent.putExtra(
													MediaStore.EXTRA_OUTPUT,
													imageUri);
											intent.putExtra(
													MediaStore.EXTRA_VIDEO_QUALITY,
													1);
											// The result returns to onActivityResult with request
											// code 2.
											startActivityForResult(intent,
													PICK_Camera_IMAGE);
										} else {
											try {
												Intent gintent = new Intent();
												gintent.setType("image/*");
												gintent.setAction(Intent.ACTION_GET_CONTENT);

												// The chooser lets the user pick any app that
												// returns image content; the result arrives with
												// request code 1.
												startActivityForResult(
														Intent.createChooser(
																gintent,
																"Select Picture"),
														PICK_IMAGE);
											} catch (Exception e) {
												e.printStackTrace();
												Toast.makeText(
														getActivity()
																.getApplicationContext(),
														"could not load image",
														Toast.LENGTH_LONG)
														.show();
											}
										}

									}
								});
				builder.show();

			} catch (Exception e) {
			}

			break;

		case R.id.action_submit:
			List<String> errors = new LinkedList<String>();

			// Because of trim, input made only of whitespace counts as empty.
			if (topicTitle.getText().toString() == null
					|| topicTitle.getText().toString().trim().length() == 0) {
				errors.add("The Title is required");
			}
			if (topicDescription.getText().toString() == null
					|| topicDescription.getText().toString().trim().length() == 0) {
				errors.add("The body field is required");
			}
			// check for validation errors
			if (errors.size() > 0) {
				// Every message is joined with a <br /> break so that both can show in one error;
				// a blank title and a blank body give "The Title is required<br />The body field
				// is required<br />".
				String error = "";
				for (String er : errors) {
					error += er + "<br />";
				}

				application.displayError(getActivity(), error);
				// This break leaves handled true, so the event is consumed without submitting.
				break;
			}

			// encodedImage is passed as it is and is null when no image was picked.
			if (isGeneralDiscussion) {
				createGeneralTopic(topicTitle.getText().toString(),
						topicDescription.getText().toString(), encodedImage);
			} else {
				createTopic(topicTitle.getText().toString(),
						topicDescription.getText().toString(),
						Integer.toString(forumId), encodedImage);
			}
			break;
		default:

			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Runs before onCreateView; the hosting Application must be a RestClient and the arguments
		// must be present.
		application = ((RestClient) getActivity().getApplication());
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		bundle = getArguments();
		rowId = bundle.getLong("rid");
		// Only the presence of the key matters, not its value.
		isGeneralDiscussion = bundle.getString("general-discussion") != null;
	}

	public Uri getOutputMediaFileUri(int type) {
		// Wraps the path from getOutputMediaFile as a file Uri.
		return Uri.fromFile(getOutputMediaFile(type));
	}

	/**
	 * Builds, without creating the file, a timestamped JPEG path in the jambite-pic folder under
	 * the public Pictures directory, and creates the folder if it is missing. Returns null if the
	 * folder can't be made or the type isn't MEDIA_TYPE_IMAGE; a call at 14:05:09 gives
	 * IMG_<yyyyMMdd>_140509.jpg.
	 */
	private static File getOutputMediaFile(int type) {

		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.
		File mediaFile = null;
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
						"Oops! Failed create " + IMAGE_DIRECTORY_NAME
								+ " directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());
		// The timestamp is to the second, so two calls in the same second give the same name.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		}

		return mediaFile;
	}

	/*
	 * shared preference is used to check if the posting rules have already
	 * been shown. once they have been shown we won't load them again
	 */

	public void sharedprefenceToLoadRules(LayoutInflater inflater,
			ViewGroup container) {
		sharedpreferences = getActivity().getSharedPreferences(POSTRULES,
				Context.MODE_PRIVATE);
		// The default "not seen" means the rules show when no flag is stored; any value other than
		// "seen" also shows them.
		String skipMessage = sharedpreferences.getString("skipMessage",
				"not seen");

		if (!skipMessage.equals("seen")) {

			loadpostingRules(inflater, container);

		}

	}

	/*
	 * This method marks the posting rules as seen and shows them in a dialog.
	 */
	public void loadpostingRules(final LayoutInflater inflater,
			final ViewGroup container) {
		String skipMessage = "seen";

		sharedpreferences = getActivity().getSharedPreferences(POSTRULES,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		// The flag is written before the dialog appears, so the rules show only once even if the
		// dialog is closed at once.
		editor.putString("skipMessage", skipMessage);
		// commit writes synchronously, so the flag is stored before onCreateView goes on.
		editor.commit();

		// Inflated with the container as parent but not attached; it becomes the dialog's content
		// view.
		View rootView = inflater.inflate(R.layout.posting_rules, container,
				false);
		WebView webview = (WebView) rootView.findViewById(R.id.webView);

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Join The Conversation!");

		webview.loadUrl("file:///android_asset/posting-rules.html");
		// Links inside the rules page load in this same WebView instead of being handed to another
		// app.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				webView.loadUrl(url);
				return true;
			}
		});
		alert.setView(rootView);
		alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		alert.show();

	}

	/**
	 * Compresses at JPEG quality 100 and Base64-encodes with NO_WRAP, so the result is one line
	 * with no breaks for a request field. A null argument clears bitmap but leaves the earlier
	 * encodedImage unchanged.
	 */
	public void encodeBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			this.bitmap = bitmap;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] b = baos.toByteArray();
			encodedImage = Base64.encodeToString(b, Base64.NO_WRAP);
		} else {
			this.bitmap = null;
		}
	}

	/**
	 * With request code 1 the Uri comes from the returned intent; with code 2 it is imageUri. A
	 * camera result other than RESULT_OK shows a toast and leaves nothing to load.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Uri selectedImageUri = null;
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				selectedImageUri = data.getData();
			}
			break;

		case 2:
			if (resultCode == Activity.RESULT_OK) {
				selectedImageUri = imageUri;
			} else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), "Picture was not taken",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "Picture was not taken",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}

		if (selectedImageUri != null) {
			try {

				if (selectedImageUri != null) {

					String filePath = ImageFilePath.getPath(getActivity(),
							selectedImageUri);
					if (filePath != null) {
						// A path containing "http://" or "https://" is treated as remote and
						// fetched.
						if ((!filePath.contains("http://"))
								&& (!filePath.contains("https://"))) {
							// A local file is decoded once, shown as a copy scaled with 100, and
							// encoded from a copy scaled with 500, so the upload is larger than
							// the preview.
							Bitmap the_image = Utils.decodeFileToBitmap(
									filePath, null);
							attachImage.setImageBitmap(Utils.scaleBitmap(
									the_image, 100));
							encodeBitmap(Utils.scaleBitmap(the_image, 500));
						} else {
							loadImage(filePath);
						}
					} else {
						String gottenUrl = getPath(selectedImageUri);
						if (gottenUrl == null) {
							gottenUrl = selectedImageUri.getPath();
						}
						loadImage(gottenUrl);

					}

				} else {
					bitmap = null;
				}
			} catch (Exception e) {
				// Any exception while resolving or decoding, including one from getPath, ends here
				// as a toast.
				Toast.makeText(getActivity().getApplicationContext(),
						"could not load image", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void loadImage(String gottenUrl) {
		int urlStart = gottenUrl.indexOf("http://");
		if (urlStart == -1) {
			urlStart = gottenUrl.indexOf("https://");
		}

		if (urlStart != -1) {
			final String uri = gottenUrl.substring(urlStart);
			mProgressDialog = ProgressDialog.show(getActivity(), "Please wait",
					"Loading image ...", true);
			// The download runs on a worker thread. View changes and error dialogs are posted to
			// handler, while encodeBitmap runs on the worker thread itself.
			new Thread(new Runnable() {
				public void run() {
					final Bitmap the_image = imageLoader.getBitmap(uri, null);

					// Dismissed before the result is checked, so the dialog closes on both success
					// and failure.
					mProgressDialog.dismiss();

					if (the_image != null) {

						// BitmapDisplayer scales the bitmap with 100 before setting it on the
						// preview.
						BitmapDisplayer bd = new BitmapDisplayer(the_image,
								attachImage, 100);
						handler.post(bd);

						encodeBitmap(Utils.scaleBitmap(the_image, 500));

					} else {
						handler.post(new Runnable() {
							public void run() {
								application.displayError(getActivity(),
										"could not load image");
							}
						});

					}

				}
			}).start();
		} else {
			application.displayError(getActivity(), "could not load image");
		}
	}

	/**
	 * Reads the MediaStore DATA column from the first row for the Uri, and returns null when the
	 * query gives no cursor. getColumnIndexOrThrow throws if that column is missing.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		@SuppressWarnings("deprecation")
		Cursor cursor = getActivity().managedQuery(uri, projection, null, null,
				null);
		String path = null;

		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}
		return path;
	}

	/**
	 * Reads only the bounds first, then decodes with sample size 8 for images narrower than 640
	 * and 2 otherwise; a 480-wide image decodes at 60 wide and a 1280-wide one at 640. The result
	 * replaces bitmap and shows in the preview, but it is not encoded.
	 */
	public void decodeFile(String filePath) {
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);

		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 2;

		if (width_tmp < 640) {
			scale = 8;
		}
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		bitmap = BitmapFactory.decodeFile(filePath, o2);
		attachImage.setImageBitmap(bitmap);
	}

	/**
	 * params are the title, body and encoded image, in that order; no forum id is sent.
	 */
	public void createGeneralTopic(String... params) {

		// A spinner that can't be cancelled blocks input until a callback cancels it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Please wait ...");
		progressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.show();

		// The credentials from Utils are sent as a Basic authorization value.
		application.apiService.saveGeneralTopic(
				"Basic "
						+ Utils.loadCredentials(getActivity()
								.getApplicationContext()), params[0],
				params[1], params[2], new Callback<SaveTopicRS>() {

					@Override
					public void failure(RetrofitError arg0) {
						progressDialog.cancel();
						// Callbacks can arrive after the fragment has left the screen, so the UI
						// check guards every getActivity use.
						if (Utils.isFragmentUIActive(CreateTopicFragment.this)) {
							application.displayError(getActivity(), arg0);
						}

					}

					@Override
					public void success(SaveTopicRS result, Response arg1) {

						progressDialog.cancel();

						if (Utils.isFragmentUIActive(CreateTopicFragment.this)) {
							if (result != null) {
								if (result.getSuccess()) {
									// arguments for the topic view fragment
									Bundle b = new Bundle();
									// Copies every original argument, then adds the fields for the
									// topic view; "comment" and "from_topic_list" are the strings
									// "0".
									b.putAll(bundle);
									b.putString("title", topicTitle.getText()
											.toString());
									b.putString("body", topicDescription
											.getText().toString());
									b.putString("comment", "0");
									b.putString("from_topic_list", "0");
									// First and last names are joined with two spaces.
									b.putString("username", application
											.getCurrentUser().getFirstName()
											+ "  "
											+ application.getCurrentUser()
													.getLastName());
									b.putLong("topicID", result.getNid());
									b.putString("time", (String) DateUtils
											.getRelativeTimeSpanString(System
													.currentTimeMillis()));
									if (bitmap != null) {
										// Only the bitmap travels outside the bundle, as an intent
										// extra; the bundle carries the marker strings "image" and
										// "1".
										getActivity()
												.getIntent()
												.putExtra("BitmapImage", bitmap);
										b.putString("imagePath", "image");
										b.putString("attachment", "1");
									} else {
										b.putString("imagePath", null);
									}

									Bundle fBundle = new Bundle();
									// Derived from R.string.noOfComments by turning spaces and
									// colons into underscores and lowercasing; "No of Comments:"
									// becomes "no_of_comments_".
									String eventName = getString(R.string.noOfComments)
											.replaceAll(" ", "_")
											.toLowerCase()
											.replaceAll(":", "_").toLowerCase();
									fBundle.putString("Title", topicTitle
											.getText().toString());
									fBundle.putInt("value", 1);
									FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics
											.getInstance(getActivity());
									mFirebaseAnalytics.logEvent(eventName,
											fBundle);

									// The author follows the new topic's replies.
									unmuteTopic((int) result.getNid());

									// Replaces this fragment in the container activity, which must
									// be a FragmentContainerActivity.
									DiscussionTopicListAndReplyListFragment frag = new DiscussionTopicListAndReplyListFragment();
									frag.setArguments(b);
									((FragmentContainerActivity) getActivity())
											.replaceFragment(frag);
								} else {
									application.displayError(getActivity(),
											result.getMessage());
								}
							} else {
								application
										.displayError(
												getActivity(),
												"Could not add content to this forum. please inform the administrator about this.");
							}
						}
					}
				});

	}

	/**
	 * Sends the first param as the topic id. On success it refreshes the options menu if the
	 * fragment's UI is still active; failures are ignored.
	 */
	public void unmuteTopic(Integer... params) {

		application.apiService.unmute(
				"Basic "
						+ Utils.loadCredentials(getActivity()
								.getApplicationContext()), params[0].longValue(),
				new Callback<MessageRS>() {

					@Override
					public void failure(RetrofitError arg0) {

					}

					@Override
					public void success(MessageRS result, Response arg1) {
						if(Utils.isFragmentUIActive(CreateTopicFragment.this)){
							getActivity().invalidateOptionsMenu();
						}
					}
				});

	}
	/**
	 * Follows the same flow as createGeneralTopic, but params are the title, body, forum id string
	 * and encoded image, the call goes to saveTopic, and no analytics event is logged.
	 */
	public void createTopic(String... params) {

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Please wait ...");
		progressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.show();

		application
				.apiService
				.saveTopic(
						"Basic "
								+ Utils.loadCredentials(getActivity()
										.getApplicationContext()), params[0],
						params[1], params[2], params[3],
						new Callback<SaveTopicRS>() {
							@Override
							public void failure(RetrofitError arg0) {
								progressDialog.cancel();
								if (Utils.isFragmentUIActive(CreateTopicFragment.this)) {
									application.displayError(getActivity(),
											arg0);
								}

							}

							@Override
							public void success(SaveTopicRS result,
									Response arg1) {
								progressDialog.cancel();
								// Returns early so that nothing below touches a detached fragment.
								if (!Utils.isFragmentUIActive(CreateTopicFragment.this)) {
									return;
								}
								if (result != null) {
									if (result.getSuccess()) {
										// arguments for the topic view
										// fragment
										Bundle b = new Bundle();
										b.putAll(bundle);
										b.putString("title", topicTitle
												.getText().toString());
										b.putString("body",
												topicDescription.getText()
														.toString());
										b.putString("comment", "0");
										b.putString("from_topic_list", "0");
										b.putString("username", application
												.getCurrentUser().getFirstName()
												+ "  "
												+ application.getCurrentUser()
														.getLastName());
										b.putLong("topicID", result.getNid());
										b.putString(
												"time",
												(String) DateUtils.getRelativeTimeSpanString(System
														.currentTimeMillis()));
										if (bitmap != null) {
											getActivity()
													.getIntent()
													.putExtra("BitmapImage",
															bitmap);
											b.putString("imagePath", "image");
											b.putString("attachment", "1");
										} else {
											b.putString("imagePath", null);
										}

										unmuteTopic((int) result.getNid());

										DiscussionTopicListAndReplyListFragment frag = new DiscussionTopicListAndReplyListFragment();
										frag.setArguments(b);
										((FragmentContainerActivity) getActivity())
												.replaceFragment(frag);
									} else {
										application
												.displayError(getActivity(),
														result.getMessage());
									}
								} else {
									application
											.displayError(
													getActivity(),
													"Could not add content to this forum. please inform the administrator about this.");
								}
							}
						});

	}

	/**
	 * Runnable posted to handler so the ImageView is set on the handler's thread; it scales the
	 * bitmap when a width is given and does nothing for a null bitmap.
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
			Bitmap b = bitmap;
			if (bitmap != null) {
				if (width != null) {
					b = Utils.scaleBitmap(bitmap, width);
				}
				view.setImageBitmap(b);
			}
		}
	}
}
