/*
 * Builds a form for a new forum topic, with a title, a body and an optional image from the gallery
 * or camera, and posts it through the app's REST service. onCreate takes the RestClient
 * application and the "rid" argument, and onCreateView binds the views. onActivityResult turns the
 * returned Uri into a local path or a remote URL. It shows a preview scaled with 100 and stores a
 * Base64 JPEG of a copy scaled with 500 in encodedImage. The submit menu item checks the fields
 * and calls createTopic, which on success swaps this fragment for the topic view; remote images
 * load on a worker thread and post their results back through handler.
 */
package com.gardemex.jambite.gist;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.R;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.ForumItemRS;
import com.gardemex.jambite.messaging.gist.SaveTopicRS;
import com.gardemex.jambite.utils.ImageFilePath;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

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

public class CreateGeneralTopicFragment extends Fragment {

	private ProgressDialog dialog;

	private TextView topicTitle;
	private TextView imageUrl;
	private EditText topicDescription;
	private Spinner topicCategory;
	private ImageView attachImage;

	
	private List<ForumItemRS> forumItemList = new ArrayList<>();

	private Bundle bundle;
	/**
	 * Base64 JPEG sent as the third argument of createTopic; it is null until an image is encoded.
	 */
	String encodedImage;
	

	/**
	 * Filled from the "rid" argument in onCreate.
	 */
	private long rowId;
	private int forumId;
	
	/**
	 * Request codes matched in onActivityResult: PICK_IMAGE for the gallery, PICK_Camera_IMAGE for
	 * the camera.
	 */
	private final static int PICK_IMAGE = 1;
	private final static int PICK_Camera_IMAGE = 2;
	/**
	 * getOutputMediaFile builds a file only for this type; any other type yields null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final String IMAGE_DIRECTORY_NAME = "jambite-pic";
	private static final String TAG = "CreateTopicFrg";
	/**
	 * Last encoded attachment; if non-null when the topic is saved, it is put on the host
	 * activity's intent.
	 */
	private Bitmap bitmap;
	private Button topicUploadImg;
	
	ProgressDialog progressDialog;

	
	
	 RestClient application;
	/**
	 * Used as the image source when the camera request returns RESULT_OK.
	 */
	private Uri imageUri;
	
	 /**
	  * Shown while loadImage fetches a remote image and dismissed on both outcomes.
	  */
	 ProgressDialog mProgressDialog;
	
	ImageLoader imageLoader;
	/**
	 * Bound to the looper of the thread that constructs the fragment; loadImage's worker posts all
	 * view and encoding work through it.
	 */
	Handler handler = new Handler();
	 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.create_topic, container,
				false);

		bundle = this.getArguments();
		
		topicTitle = (TextView) rootView.findViewById(R.id.forumBodytext);
		topicDescription = (EditText) rootView.findViewById(R.id.forumBody);
		attachImage = (ImageView) rootView.findViewById(R.id.attachmentView);
		
		// Gives the title field the focus when the form opens.
		topicTitle.requestFocus();
		getActivity().setTitle("Create Topic");		
		// Without this call the fragment gets no onCreateOptionsMenu or onOptionsItemSelected
		// callbacks.
		setHasOptionsMenu(true);
		
		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		
		// Hides the host's search and refresh items before adding the submit menu.
		if(menu != null){
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);			
		}    			
		
		inflater.inflate(R.menu.review_add_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			break;
		
		case R.id.action_submit:
			List<String> errors = new LinkedList<String>();
			
			// Input of only spaces counts as empty, since "  " trims to length 0.
			if(topicTitle.getText().toString() == null || topicTitle.getText().toString().trim().length() == 0)
				errors.add("The Title is required");

			if(topicDescription.getText().toString() == null || topicDescription.getText().toString().trim().length() == 0)
				errors.add("The body field is required");
						
			// Each message is followed by "<br />", so two errors give "The Title is required<br
			// />The body field is required<br />".
			if(errors.size() > 0)
			{
				String error = "";
				for(String message:errors)
				{
					error = error + message + "<br />";
				}
				
				application.displayError(getActivity(), error);
			}				
			else		
				createTopic(topicTitle.getText().toString()
							, topicDescription.getText().toString(), encodedImage);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Marks both home and submit as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		application = (RestClient) getActivity().getApplication();
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		
		// get input arguments
		bundle = this.getArguments();
		// Needs the fragment to have arguments; a missing "rid" reads as 0.
		rowId = bundle.getLong("rid");
	}
	

	/*--------- This function will return output file uri ------- */

	public Uri getOutputMediaFileUri(int type) {
		// Wraps the file from getOutputMediaFile in a file Uri.
		return Uri.fromFile(getOutputMediaFile(type)); // input argument is type
														// of file
	}

	/*--------- This method will return an image file ------- */

	private static File getOutputMediaFile(int type) { // input argument is the
														// type of the file ie
														// from camera
		File mediaFile = null;
		// The "jambite-pic" folder under the public Pictures directory is created on first use; if
		// mkdirs fails the method returns null.
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				IMAGE_DIRECTORY_NAME); // directory of stored images
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d(IMAGE_DIRECTORY_NAME,
						"Oops! Failed create " + IMAGE_DIRECTORY_NAME
								+ " directory");
				return null;
			}
		} // if directory does not exists then it will be created first
		// this is a directory where the pictures should be stored
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date()); // time stamp add to
															// the file as a
															// unique file name
		if (type == MEDIA_TYPE_IMAGE) { // type of file that is only images in
										// our case
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		}
		return mediaFile; // this method will return the image file specified
	}

	/*--------- This method will encode a bitmap ------- */

	public void encodeBitmap(Bitmap b) {
		if (b != null) {
			bitmap = b;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// JPEG at quality 100; NO_WRAP then yields a single Base64 string with no line breaks.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] imageBytes = baos.toByteArray();
			encodedImage = Base64.encodeToString(imageBytes, Base64.NO_WRAP);
		} else {
			// A null bitmap clears only bitmap; encodedImage keeps any earlier value.
			bitmap = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stays null for cancelled or failed results and for unknown request codes, so the
		// processing below is skipped.
		Uri imgData = null;

		switch (requestCode) {
		case PICK_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				// The gallery returns the chosen image's Uri in the intent data.
				imgData = data.getData();
			}
			break;

		case PICK_Camera_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				// The camera result carries no Uri here, so the Uri stored in imageUri is used.
				imgData = imageUri;
			
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// user cancelled Image capture
				Toast.makeText(getActivity(),
						"Picture was not taken", Toast.LENGTH_SHORT).show();
				
			} else {
				Toast.makeText(getActivity(),
						"Picture was not taken", Toast.LENGTH_SHORT).show();
			

			}
			break;
		
		default:
			// do nothing
		}
		// at this point we have choosen the image and our process it
		if (imgData != null) {
			
			try
			{
				if(imgData != null){

					// The resolved string may be a local file path or a URL; the branch below
					// chooses between them.
					String path =  ImageFilePath.getPath(getActivity(), imgData);

					if(path != null){
						
						// A path containing "http://" or "https://" is treated as
						// remote and fetched through loadImage instead of decoded from disk.
						if (!(path.contains("http://") || path.contains("https://")))
						{
							// The file is decoded once and scaled twice: with 100 for the preview
							// and with 500 for the upload.
							Bitmap the_image = Utils.decodeFileToBitmap(path, null);
							attachImage.setImageBitmap(Utils.scaleBitmap(the_image, 100));
	        				encodeBitmap(Utils.scaleBitmap(the_image, 500));
						}
	        			else
	        				loadImage(path);
					
					}
					else	{
					
						// When the path cannot be resolved, it first tries the MediaStore DATA
						// column, then the Uri's own path.
						String gottenUrl = getPath(imgData);

						if (gottenUrl == null)
							gottenUrl = imgData.getPath(); //using getPath

					     loadImage(gottenUrl);
					}
        			
			}
			else
        		bitmap = null;
			}
			catch(Exception ex)
			{
				// Any failure while decoding only shows a toast; bitmap and encodedImage keep
				// their previous values.
				Toast.makeText(getActivity().getApplicationContext(), "could not load image",
						Toast.LENGTH_LONG).show();
			}

			
		}

	}

	private void loadImage(String gottenUrl)
	{
		int i = gottenUrl.indexOf("http://");
		if (i == -1)
			i = gottenUrl.indexOf("https://");

		if (i != -1)
		   {
			       final String uri = gottenUrl.substring(i);

			       // execute thread here
					 mProgressDialog = ProgressDialog.show(getActivity(), "Please wait",
							"Loading image ...", true);
					// The network fetch runs off the UI thread; views are touched only through
					// handler posts.
					new Thread(new Runnable() {
						public void run() {

							 Bitmap the_image = imageLoader.getBitmap(uri,null);

							if(the_image != null)
					        {
								// post on the UI
			        			BitmapDisplayer displayer = new BitmapDisplayer(the_image, attachImage, 100);
			        			handler.post(displayer); 
			        			// Scaling happens on the worker, but encoding is posted, so bitmap
			        			// and encodedImage are written on the handler's thread and the
			        			// dialog closes only after encoding.
			        			final Bitmap scaled = Utils.scaleBitmap(the_image, 500);
			        			handler.post(new Runnable() {
			        				public void run() {
			        					encodeBitmap(scaled);
			        					// dismiss the progressdialog
			        					mProgressDialog.dismiss();
			        				}
			        			});
					        }
			        		else
			        		{
			        			mProgressDialog.dismiss();
			        			handler.post(new Runnable() {
			        				public void run() {
			        					application.displayError(getActivity(), "could not load image");
			        				}
			        			});
			        		}


						}
					}).start();						       
			     }
		else
		{
			// With no http or https scheme in the string, no thread is started and only the error
			// is shown.
			application.displayError(getActivity(), "could not load image");
		}
		
	}
	
	public String getPath(Uri uri) {
	    String[] projection = { MediaStore.Images.Media.DATA };
	    // managedQuery leaves the cursor's lifecycle to the activity; the value is read from the
	    // first row.
	    Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
	    // the query may return no cursor for some content providers
	    if(cursor!=null)
	    {
	        int column_index = cursor
	                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
	    }
	    else return null;
	}
	
	/*--------- This method will decode a bitmap from a file ------- */

	public void decodeFile(String path) { // image path as input
		// The first pass reads only the dimensions without loading pixels. The sample size is then
		// 8 below 640 pixels wide and 2 otherwise, so a 480-wide image decodes 60 wide and a
		// 1280-wide one 640 wide.
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, o);

		int x = o.outWidth;
		int HEIGHT = o.outHeight;

		int scale;// the amount of times that we decoding the image

		if (x < 640)
			scale = 8;

		else

			scale = 2;

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;

		bitmap = BitmapFactory.decodeFile(path, o2);

		attachImage.setImageBitmap(bitmap);

	}
	

	// --------------------------------- creates a new forum item-----------------------
	public void createTopic(final String... arg) {
		// The dialog cannot be cancelled by the user; only the success or failure callback closes
		// it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Please wait ...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.show();
		
		// Basic auth header from the stored credentials; arg holds title, body and encodedImage in
		// that order.
		application.apiService.saveGeneralTopic("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), arg[0],
				arg[1], arg[2], new Callback<SaveTopicRS>() {
			
					@Override
					public void success(SaveTopicRS result,
							Response arg1) {
						progressDialog.cancel();				

						// The reply can arrive after the fragment has left the screen; the dialog
						// is already cancelled before this early return.
						if (!Utils.isFragmentUIActive(CreateGeneralTopicFragment.this))
							return;

						if (result != null) 
						{
							if(result.getSuccess())
							{
								// Arguments for the topic view: comment count "0", the author's
								// first and last name joined by two spaces, the returned nid as
								// topicID, and the current time as a relative span.
								Bundle bundle = new Bundle();
						    	bundle.putString("title", topicTitle.getText().toString());
						    	bundle.putString("body", topicDescription.getText().toString());
						    	bundle.putString("comment", "0");
						    	bundle.putString("from_topic_list", "0");
						    	bundle.putString("username", application.getCurrentUser().getFirstName() +"  " + application.getCurrentUser().getLastName());
						    	bundle.putLong("topicID", result.getNid());
						    	bundle.putString("time", (String) DateUtils.getRelativeTimeSpanString(System.currentTimeMillis()));
						    	
						    	if (bitmap != null) {
									// The bitmap travels as an extra on the host activity's
									// intent; the bundle then carries imagePath "image" and
									// attachment "1".
									getActivity().getIntent().putExtra("BitmapImage", bitmap);
									bundle.putString("imagePath", "image");
									bundle.putString("attachment", "1");
								}
									
									else
									bundle.putString("imagePath",null);

								// This is code will make a proper replacement of
								// the fragment transaction
								FragmentTransaction removeTransaction = getFragmentManager()
										.beginTransaction();
								// This fragment is removed in its own commit and the top
								// back-stack entry is popped at once; then the topic view replaces
								// frame_container as a new back-stack entry.
								removeTransaction.remove(
										CreateGeneralTopicFragment.this).commit();
								
								Fragment topicFragment = new DiscussionTopicListAndReplyListFragment();
						        topicFragment.setArguments(bundle);

								FragmentManager fragmentManager = getFragmentManager();
								FragmentTransaction transaction = fragmentManager
										.beginTransaction();

								fragmentManager.popBackStackImmediate();
								
								transaction.replace(R.id.frame_container, topicFragment);
								transaction.addToBackStack(null);
								transaction.commit();
							}
							else
								application.displayError(getActivity(),
										"Could not add content to this forum. please inform the administrator about this.");
						} else {

							application.displayError(getActivity(),
									"Could not add content to this forum. please inform the administrator about this.");
						}	

					}

					@Override
					public void failure(RetrofitError arg0) {
						// The dialog is cancelled in every case; the error is shown only while the
						// UI is active.
						progressDialog.cancel();
						
						if(Utils.isFragmentUIActive(CreateGeneralTopicFragment.this))
							application.displayError(getActivity(),arg0);						
					}
				});		
			
	}//-----------------------------------------------------------------------------------------------------	
	

	
	/**
	 * Runnable posted to handler that sets a bitmap on an ImageView, scaling it with width when
	 * width is non-null; a null bitmap leaves the view unchanged.
	 */
	class BitmapDisplayer implements Runnable
	{
	    Bitmap bitmap;
	    ImageView view;
	    Integer width;
	    
	    public BitmapDisplayer(Bitmap b, ImageView view, Integer scale)
	    {
	    	bitmap=b;
	    	this.view = view;
	    	width = scale;
	    	
	    }
	    public void run()
	    {
	    	 Bitmap scaledImage = bitmap;   
	        if(bitmap!=null)
	        { 
	        	if(width != null)
	        		scaledImage =  Utils.scaleBitmap(bitmap, width );    		
	        	
	        	view.setImageBitmap(scaledImage);
	        	
	        }
	    }
	}
	
}
