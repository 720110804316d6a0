/*
 * Screen for starting a discussion topic under a course, with an optional picture from the camera
 * or the gallery, submitted through the RestClient API service. onCreate caches the application
 * and image loader, and onCreateView shows the posting rules once before binding the views. The
 * camera menu item launches a capture or a chooser, and onActivityResult turns the returned Uri
 * into a preview plus a Base64 JPEG kept in bitmap and encodedImage. The submit item validates
 * both text fields and calls createCourseDiscussion, which sends those fields with encodedImage
 * and, on success, hands a Bundle describing the new topic to
 * DiscussionTopicListAndReplyListFragment.
 */
package com.gardemex.jambite.gist;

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

public class CreateCourseDiscussionFragment extends Fragment {
	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell a camera capture
	 * (2) from a gallery pick (1).
	 */
	private static final int PICK_Camera_IMAGE = 2;
	private static final int PICK_IMAGE = 1;
	private static final String TAG = "CreateTopicFrg";
	private ProgressDialog dialog;
	private int forumId;
	private EditText topicDescription;
	private TextView topicTitle, forumTitle, description;
	private Button topicUploadImg;
	private ImageView attachImage;
	private TextView imageUrl;
	/**
	 * Last attached image at upload scale; createCourseDiscussion treats a non-null value as "has
	 * attachment" and passes it to the next screen.
	 */
	private Bitmap bitmap;
	private Spinner topicCategory;
	private Bundle bundle;
	/**
	 * MediaStore row created just before the camera is launched; onActivityResult reads the
	 * picture location from this field rather than from the returned intent.
	 */
	private Uri imageUri;
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final String IMAGE_DIRECTORY_NAME = "jambite-pic";
	RestClient application;
	ImageLoader imageLoader;
	ProgressDialog mProgressDialog;
	boolean isGeneralDiscussion = false;
	public static final String POSTRULES = "postingRules";
	boolean dontshowagain;
	private List<ForumItemRS> forumItemList = new ArrayList<ForumItemRS>();
	SharedPreferences sharedpreferences;
	/**
	 * A no-argument Handler is bound to the looper of the thread that creates the fragment;
	 * loadImage's worker thread posts view updates through it.
	 */
	Handler handler = new Handler();
	// Progress Dialog
	ProgressDialog progressDialog;
	/**
	 * Base64 JPEG sent as the image argument of saveCourseDiscussion; it stays null when no
	 * picture was chosen.
	 */
	String encodedImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Runs before the layout is inflated; the same inflater and container are reused to
		// inflate the rules dialog's view.
		sharedprefenceToLoadRules(inflater, container);
		View rootView = inflater.inflate(R.layout.create_topic, container,
				false);

		// getArguments returns null if the fragment was created without arguments, so these reads
		// require arguments to be set.
		bundle = this.getArguments();
		forumId = bundle.getInt("forumId");
		topicTitle = (TextView) rootView.findViewById(R.id.forumBodytext);
		forumTitle = (TextView) rootView.findViewById(R.id.title);
		description = (TextView) rootView.findViewById(R.id.description);

		topicDescription = (EditText) rootView.findViewById(R.id.forumBody);
		attachImage = (ImageView) rootView.findViewById(R.id.attachmentView);

		topicTitle.requestFocus();

		getActivity().setTitle("Create Topic");

		setHasOptionsMenu(true);
		forumTitle.setText(bundle.getString("courseTitle"));
		description.setText("Start a new discussion under this course");
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Hides the host activity's search and refresh items before adding this screen's own
		// items.
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
		inflater.inflate(R.menu.create_topic_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {

		case android.R.id.home:

			getActivity().onBackPressed();
			break;

		case R.id.action_camera: {
			try {
				AlertDialog.Builder uploadImageAlert = new AlertDialog.Builder(
						getActivity());
				uploadImageAlert.create();

				uploadImageAlert
						.setTitle(R.string.upload_header)
						.setItems(R.array.upload,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {

										// Index 0 of R.array.upload means camera; any other index
										// opens the gallery picker.
										if (which == 0) {

											String fileName = "new-photo-name.jpg";
											ContentValues values = new ContentValues();
											values.put(MediaStore.Images.Media.TITLE,
													fileName);
											values.put(MediaStore.Images.Media.DESCRIPTION,
													"Image capture by camera");
											Intent intent = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);
											// Inserting an empty row gives the camera app a
											// content Uri to write the full-size picture into via
											// EXTRA_OUTPUT.
											imageUri = getActivity().getContentResolver().insert(
													MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
													values);
											// A null Uri means no MediaStore row could be created,
											// so the capture is not started.
											if (imageUri == null) {
												Toast.makeText(getActivity(),
														"Picture was not taken",
														Toast.LENGTH_SHORT).show();
												return;
											}
											intent.putExtra(
													MediaStore.EXTRA_OUTPUT,
													imageUri);
											intent.putExtra(
													MediaStore.EXTRA_VIDEO_QUALITY,
													1);
											startActivityForResult(intent,
													PICK_Camera_IMAGE);
										} else {
											try {
												Intent gintent = new Intent();
												gintent.setType("image/*");
												gintent.setAction(Intent.ACTION_GET_CONTENT);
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

				uploadImageAlert.show();
			} catch (Exception e) {

			}
		}

			break;
		case R.id.action_submit:
			// Errors are gathered so both problems show at once; with both fields empty the
			// message is "The Title is required<br />The body field is required<br />".
			List<String> errors = new LinkedList<String>();
			// trim makes a whitespace-only title count as empty.
			if (topicTitle.getText().toString() == null
					|| topicTitle.getText().toString().trim().length() == 0) {
				errors.add("The Title is required");
			}
			if (topicDescription.getText().toString() == null
					|| topicDescription.getText().toString().trim().length() == 0) {
				errors.add("The body field is required");
			}
			if (errors.size() > 0) {
				String error = "";
				for (String er : errors) {
					error += er + "<br />";
				}

				application.displayError(getActivity(), error);

				// Leaves the switch without submitting; the method still returns true, so the
				// click is consumed.
				break;
			}
			createCourseDiscussion();
			break;
		default:
			// Items this fragment does not handle go to the superclass, which decides whether they
			// are consumed.
			return super.onOptionsItemSelected(item);

		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the app's Application class to be RestClient; it supplies
		// displayError, apiService and getCurrentUser.
		application = (RestClient) getActivity().getApplication();
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		bundle = this.getArguments();

	}

	/**
	 * Returns a file uri for a new image
	 */
	public Uri getOutputMediaFileUri(int type) {
		// Wraps getOutputMediaFile, passing its null through when the directory or type is
		// unusable.
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	/**
	 * Returns a new image file, or null if it cannot be created
	 */
	private static File getOutputMediaFile(int type) {

		// External sdcard location
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				IMAGE_DIRECTORY_NAME);

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// If the public Pictures subdirectory cannot be created, null is returned instead of a
			// path.
			if (!mediaStorageDir.mkdirs()) {
				Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
						+ IMAGE_DIRECTORY_NAME + " directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale
				.getDefault()).format(new Date());
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else {
			// Only MEDIA_TYPE_IMAGE is handled; any other type yields null.
			return null;
		}

		return mediaFile;
	}

	public void sharedprefenceToLoadRules(LayoutInflater inflater,
			ViewGroup container) {

		sharedpreferences = getActivity().getSharedPreferences(POSTRULES,
				Context.MODE_PRIVATE);
		// "not seen" is the default when the key is absent, so a fresh install shows the rules.
		String skipMessage = sharedpreferences.getString("skipMessage",
				"not seen");
		// Only the exact value "seen" suppresses the dialog; any other stored value shows the
		// rules again.
		if (skipMessage.equals("seen")) {
		} else {

			loadpostingRules(inflater, container);
		}
	}

	public void loadpostingRules(LayoutInflater inflater, ViewGroup container) {
		// Shows the posting rules and remembers that they have been seen
		String seen = "seen";

		sharedpreferences = getActivity().getSharedPreferences(POSTRULES,
				Context.MODE_PRIVATE);
		// The flag is stored before the dialog appears, so the rules are shown at most once even
		// if the dialog is never closed; commit writes synchronously.
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putString("skipMessage", seen);
		editor.commit();
		View rootView = inflater.inflate(R.layout.posting_rules, container,
				false);

		WebView webview = (WebView) rootView.findViewById(R.id.webView);
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle("Join The Conversation!");

		// Loads the rules page bundled in the app's assets.
		webview.loadUrl("file:///android_asset/posting-rules.html");
		// Returning true after loading the URL in the same view keeps followed links inside this
		// dialog's WebView instead of handing them to another app.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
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

	public void encodeBitmap(Bitmap bm) {
		// Compresses at JPEG quality 100 and encodes with NO_WRAP, so the upload string has no
		// line breaks.
		if (bm != null) {
			this.bitmap = bm;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] imageBytes = baos.toByteArray();
			encodedImage = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
		} else {
			// A null input clears bitmap, but encodedImage keeps whatever value it had before.
			bitmap = null;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stays null when the pick or capture was cancelled or the request code is unknown, which
		// skips all image handling below.
		Uri selectedImageUri = null;

		switch (requestCode) {
		// Upload picture from the gallery
		case PICK_IMAGE:
			// Make sure the request was successful
			if (resultCode == getActivity().RESULT_OK) {
				selectedImageUri = data.getData();

			}
			break;

		// Take image from camera
		case PICK_Camera_IMAGE:

			// Make sure the request was successful
			if (resultCode == getActivity().RESULT_OK) {

				// The camera wrote into the Uri made before launch, so that field is the picture's
				// location.
				selectedImageUri = imageUri;

			} else if (resultCode == getActivity().RESULT_CANCELED) {

				Toast.makeText(getActivity(), "Picture was not taken",
						Toast.LENGTH_SHORT).show();
			} else {

				Toast.makeText(getActivity(), "Picture was not taken",
						Toast.LENGTH_SHORT).show();
			}
			break;

		}
		// The code below applies for image selected from both the camera and
		// gallery
		if (selectedImageUri != null) {
			try {
				if (selectedImageUri != null) {
					String the_path = ImageFilePath.getPath(getActivity(),
							selectedImageUri);
					// When ImageFilePath cannot resolve a path, the MediaStore DATA column is
					// tried, then the raw Uri path; loadImage then only proceeds if that path
					// contains an http or https URL.
					if (the_path != null) {
						// A resolved path containing "http://" or "https://" is treated as remote and
						// downloaded. Any other path is decoded locally, shown with a scale argument of
						// 100 and encoded for upload with 500.
						if (the_path.contains("http://")
								|| the_path.contains("https://")) {
							loadImage(the_path);
						} else {

							Bitmap the_image = Utils.decodeFileToBitmap(
									the_path, null);

							// The decoded bitmap is scaled separately for preview and for upload,
							// so the two never share a Bitmap.
							attachImage.setImageBitmap(Utils.scaleBitmap(
									the_image, 100));
							encodeBitmap(Utils.scaleBitmap(the_image, 500));
						}
					} else {
						String path = getPath(selectedImageUri);
						if (path == null) {
							path = selectedImageUri.getPath();
						}
						loadImage(path);

					}

				} else {
					bitmap = null;
				}
			} catch (Exception e) {
				Toast.makeText(getActivity().getApplicationContext(),
						"could not load image", Toast.LENGTH_LONG).show();
			}

		}

	}

	private void loadImage(String path) {
		int start = path.indexOf("http://");
		if (start == -1) {
			start = path.indexOf("https://");
		}
		if (start != -1) {
			final String uri = path.substring(start);

			// The progress dialog is shown on the calling thread and dismissed from the worker
			// thread once the download returns.
			mProgressDialog = ProgressDialog.show(getActivity(), "Please wait",
					"Loading image ...", true);
			new Thread(new Runnable() {

				@Override
				public void run() {

					// getBitmap runs on the worker thread so the network fetch does not block the
					// UI thread.
					Bitmap the_image = imageLoader.getBitmap(uri, null);
					mProgressDialog.dismiss();
					if (the_image != null) {
						BitmapDisplayer bd = new BitmapDisplayer(the_image,
								attachImage, 100);

						// The preview is posted to the handler, but encodeBitmap runs on the
						// worker, so bitmap and encodedImage are written off the handler's thread.
						handler.post(bd);

						encodeBitmap(Utils.scaleBitmap(the_image, 500));
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								application.displayError(getActivity(),
										"could not load image");
							}
						});
					}

				}
			}).start();

		} else {
			// A path with no http or https URL cannot be downloaded, so only an error is shown.
			application.displayError(getActivity(), "could not load image");
		}
	}

	/**
	 * This method is used to get the image uri path
	 */
	public String getPath(Uri uri) {
		// Queries the Uri for its DATA column and reads the first row's value; a null cursor gives
		// a null path.
		String path = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().managedQuery(uri, projection, null, null,
				null);
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		}
		return path;
	}

	/**
	 * Runnable posted to the handler that scales the bitmap to width when a width is given, then
	 * shows it in the view; a null bitmap leaves the view unchanged.
	 */
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView view;
		Integer width;

		public BitmapDisplayer(Bitmap b, ImageView view, Integer width) {
			bitmap = b;
			this.view = view;
			this.width = width;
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
	 * A bounds-only first pass reads the size, then the real decode uses inSampleSize 8 below 640
	 * px wide and 2 otherwise: 1000 px wide decodes to 500 px, while 600 px decodes to 75 px.
	 */
	public void decodeFile(String filePath) {
		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, o);

		// Find the correct scale value
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		if (width_tmp < 640)
			scale = 8;
		else {
			scale = 2;
		}

		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;

		bitmap = BitmapFactory.decodeFile(filePath, o2);

		attachImage.setImageBitmap(bitmap);
	}

	/**
	 * Creating course forum discussion
	 * */
	public void createCourseDiscussion() {

		// A non-cancelable spinner keeps the user from editing or resubmitting until one of the
		// callbacks cancels it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Please wait ...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.show();

		// The authorization header is "Basic " plus the stored credentials, the course id comes
		// from the fragment arguments, and encodedImage is null when nothing was attached.
		application.apiService.saveCourseDiscussion("Basic "
				+ Utils.loadCredentials(getActivity()
						.getApplicationContext()), bundle.getInt("courseId"),
				topicTitle.getText().toString(), topicDescription.getText()
						.toString(), encodedImage, new Callback<SaveTopicRS>() {

					@Override
					public void success(SaveTopicRS result, Response arg1) {
						// Both callbacks cancel the spinner first, so it is dismissed whatever the
						// outcome.
						progressDialog.cancel(); // ends loading indicator

						// A null result body cancels the spinner and nothing else, leaving the
						// user on this screen.
						if (result != null) {
							if (Utils.isFragmentUIActive(CreateCourseDiscussionFragment.this)) {
								// The server's success flag decides between opening the new topic
								// and a generic error message.
								if (result.getSuccess()) {
									Bundle data = new Bundle(); // passing
																// values to discussion
																// list
									data.putString("title", topicTitle.getText()
											.toString());
									data.putString("body",
											topicDescription.getText()
													.toString());
									// A freshly created topic starts with zero comments and is
									// marked as not opened from the topic list.
									data.putString("comment", "0");
									data.putString("from_topic_list", "0");
									// The display name is the current user's first and last name
									// joined by two spaces.
									data.putString(
											"username",
											application.getCurrentUser()
													.getFirstName()
													+ "  "
													+ application
															.getCurrentUser()
															.getLastName());
									// The server's node id becomes the topic id for the next
									// screen.
									data.putLong("topicID", result.getNid());
									data.putString(
											"time",
											(String) DateUtils
													.getRelativeTimeSpanString(System
															.currentTimeMillis()));

									// The Bitmap travels on the host activity's Intent under
									// "BitmapImage"; the Bundle only carries the imagePath "image"
									// and attachment "1" markers.
									if (bitmap != null) {
										getActivity().getIntent().putExtra(
												"BitmapImage", bitmap);

										data.putString("imagePath", "image");
										data.putString("attachment", "1");

									} else {
										data.putString("imagePath", null);
									}

									// logging topic creation
									String eventName = getString(
											R.string.examdayCreateCourseDiscussion)
											.replaceAll(" ", "_").toLowerCase()
											.replaceAll(":", "_").toLowerCase();
									// The event name is the string resource with spaces and colons
									// replaced by underscores and lowercased, so "Exam Day:
									// Create" would log as "exam_day__create".
									Bundle fBundle = new Bundle();
									fBundle.putString("Title", topicTitle
											.getText().toString());
									fBundle.putInt("value", 1);

									FirebaseAnalytics analytics = FirebaseAnalytics
											.getInstance(getActivity());
									analytics.logEvent(eventName, fBundle);

									// The host activity must be a FragmentContainerActivity; it
									// swaps this form for the topic view built from data.
									DiscussionTopicListAndReplyListFragment frag = new DiscussionTopicListAndReplyListFragment();
									frag.setArguments(data);
									((FragmentContainerActivity) getActivity()).replaceFragmentAndPop(frag);
								} else {
									application
											.displayError(
													getActivity(),
													"Could not add content. please inform the administrator about this.");
								}
							} else {
								application.displayError(getActivity(),
										result.getMessage());
							}

						}
					}

					@Override
					public void failure(RetrofitError error) {
						progressDialog.cancel();
						// The error is shown only while the fragment's UI is still active.
						if (Utils.isFragmentUIActive(CreateCourseDiscussionFragment.this)) {
							application.displayError(getActivity(), error);
						}
					}
				});

	}

}
