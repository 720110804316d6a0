/*
 * Lets the signed-in user edit their profile. Fields are filled from the application's current
 * user and from saved preferences, then edited in place. Picking a picture runs from onClick
 * through a camera or gallery activity to onActivityResult, which finds a file path or remote
 * address, shows a small copy and Base64-encodes a larger one into encodedImage. The submit menu
 * item checks the names and birthday and then calls editProfile, which posts every field plus
 * encodedImage. On success it stores the new details locally and swaps in the profile view. The
 * application object set in onCreate must exist before onCreateView runs, because it supplies the
 * current user.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.domain.directory.Country;
import com.gardemex.jambite.domain.directory.SchoolLevel;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageFilePath;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The fragment itself handles clicks on the picture and its button, spinner selection events and
 * changes to the Facebook checkbox.
 */
public class UserEditProfileFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {

	// directory name to store captured images
	public static final String IMAGE_DIRECTORY_NAME = "jambite-pic";
	/**
	 * Passed to getOutputMediaFile, which builds a file name only for this type and returns null
	 * for any other value.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;
	/**
	 * Request code for the camera. PICK_IMAGE (1) is the gallery code, and onActivityResult tells
	 * the two results apart by these values.
	 */
	private static final int PICK_Camera_IMAGE = 2;

	private TextView email;
	private TextView firstName;
	private TextView lastName;
	private Button birthdayButton;
	private RadioButton genderMale;
	private RadioButton genderFemale;
	private TextView state;
	private TextView town;
	private TextView schoolAttended;
	private TextView bio;
	private Spinner country;
	private Spinner schoolLevel;
	private ImageView profilePix;
	private TextView birthday;
	/**
	 * Set only by the date dialog's OK button. Submission reads the birthday from the text view
	 * instead, so these fields do not decide what is sent.
	 */
	int selectedDay;
	int selectedMonth;
	int selectedYear;
	private Button edituserpixbtn;
	String gender;
	/**
	 * Local path or remote address of the last chosen picture. It is saved as the profile_pic
	 * preference after a successful update and stays null when no picture was chosen.
	 */
	private String imagePath;
	private TableRow faceBookRow;
	private CheckBox facebookCheckBox; 
	private TableRow schoollevelRow;
	private TableRow attendRow;
	private TableRow faceBookHeaderRow;

	/**
	 * Fragment arguments. Their "app" entry decides which menu items show and is passed on to the
	 * profile view after saving.
	 */
	private Bundle bundle;
	RestClient application;
	private static final int PICK_IMAGE = 1;
	private Bitmap bitmap;
	/**
	 * Base64 JPEG of the chosen picture, sent with every update. It keeps the value from the last
	 * encodeBitmap call made with a non-null bitmap, and is null when no picture was chosen.
	 */
	String encodedImage;
	private static final String TAG = "UserEditProfileFrg";
	/**
	 * Camera output target, kept from launching the camera until its result arrives, because the
	 * camera writes to this file instead of returning the image in the intent.
	 */
	private Uri imageUri;
	ImageLoader imageLoader;
	ProgressDialog mProgressDialog;
	/**
	 * Created with the fragment, so runnables posted to it run on that thread. This lets the image
	 * download thread hand bitmaps back to the views.
	 */
	Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast is needed because this Application subclass carries the current user, the API
		// service and the preference helpers used throughout.
		application = (RestClient) getActivity().getApplication();
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		bundle = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Without this call onCreateOptionsMenu is never invoked, and the submit item would not
		// appear.
		setHasOptionsMenu(true);

		View rootView = inflater.inflate(R.layout.edit_userprofile, container,
				false);

		email = (TextView) rootView.findViewById(R.id.editEmailAdd);
		firstName = (TextView) rootView.findViewById(R.id.editFirstName);
		lastName = (TextView) rootView.findViewById(R.id.editLastName);
		country = (Spinner) rootView.findViewById(R.id.country);
		schoolLevel = (Spinner) rootView.findViewById(R.id.schoolLevel);
		schoolAttended = (TextView) rootView
				.findViewById(R.id.editSchoolAttended);
		profilePix = (ImageView) rootView.findViewById(R.id.edituserimage);
		profilePix.setOnClickListener(this);
		firstName.setFocusable(true);
		firstName.setFocusableInTouchMode(true);
		genderMale = (RadioButton) rootView.findViewById(R.id.genderMale);
		genderFemale = (RadioButton) rootView.findViewById(R.id.genderFemale);
		state = (TextView) rootView.findViewById(R.id.editState);
		town = (TextView) rootView.findViewById(R.id.town);
		bio = (TextView) rootView.findViewById(R.id.editBio);
		birthday = (TextView) rootView.findViewById(R.id.birthday);
		birthdayButton = (Button) rootView.findViewById(R.id.birthdayButton);
		// button init
		birthdayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Calendar cal = Calendar.getInstance();
				int ayear = cal.get(Calendar.YEAR);
				int amonth = cal.get(Calendar.MONTH);
				int aday = cal.get(Calendar.DAY_OF_MONTH);
				// No date-set listener is given, so the OK button below reads the picker's values
				// directly. The dialog opens on today's date, not on the saved birthday.
				final DatePickerDialog datePickerDialog = new DatePickerDialog(
						getActivity(), null, ayear, amonth, aday);
				datePickerDialog.setCancelable(true);
				datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					"OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							 selectedYear = datePickerDialog.getDatePicker().getYear();
							 selectedMonth = datePickerDialog.getDatePicker().getMonth();
							 selectedDay = datePickerDialog.getDatePicker().getDayOfMonth();
							 SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.date_format_second));
							 // The deprecated Date constructor takes the year minus 1900 and a
							 // zero-based month, which matches DatePicker's month. For example, 5
							 // March 2001 gives getMonth() 2 and new Date(101, 2, 5).
							 String formatedDate = sdf.format(new Date(selectedYear-1900,selectedMonth,selectedDay));
							 birthday.setText(formatedDate);
						}
					});
				
				// Cancel only logs and clears focus, leaving the birthday text unchanged.
				datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.d("Picker", "Cancel!");
						datePickerDialog.getDatePicker().clearFocus();
						
					}
				});
				datePickerDialog.show();
			}
		});
 
		genderMale.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
			
				 // setGender keeps the two buttons opposite in both checked and selected state.
				 setGender(true); 
			}
		});

		genderFemale.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
			
				setGender(false);				
			}
		});

		edituserpixbtn = (Button) rootView.findViewById(R.id.profile_picture);
		edituserpixbtn.setOnClickListener(this);

		// Only non-empty values are copied, so a null or blank field keeps the layout's own text
		// or hint.
		if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getEmail()))
			email.setText(application.getCurrentUser().getEmail());
		if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getFirstName()))
			firstName.setText(application.getCurrentUser().getFirstName());
		if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getLastName()))
			lastName.setText(application.getCurrentUser().getLastName());
		if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getSchoolAttended()))
			schoolAttended.setText(application.getCurrentUser().getSchoolAttended());
		if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getTown()))
			town.setText(application.getCurrentUser().getTown());
		if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getBio()))
			bio.setText(application.getCurrentUser().getBio());
		if (!Utils.isStringNullOrEmpty(application.getCurrentUser().getState()))
			state.setText(application.getCurrentUser().getState());

		if (application.getCurrentUser().getBirthday() != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(application.getCurrentUser().getBirthday());
			SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.date_format_second));
			// Shown in the date_format_second pattern, the same pattern onOptionsItemSelected
			// parses back when submitting.
			String formatedDate = sdf.format(new Date(cal.getTime().getTime()));
			birthday.setText(formatedDate);
		}
		if (application.getCurrentUser().getGender() != null) {
			
			// Compared case-insensitively with the localized labels. A stored value that matches
			// neither label leaves both buttons as they are.
			if (application.getCurrentUser().getGender().equalsIgnoreCase(getResources().getString(R.string.registrtion_sex_male)))
				setGender(true);
			else if (application.getCurrentUser().getGender().equalsIgnoreCase(getResources().getString(R.string.registrtion_sex_female)))
				setGender(false);
		}

		facebookCheckBox = (CheckBox) rootView.findViewById(R.id.facebookCheckbox);
		faceBookRow = (TableRow) rootView.findViewById(R.id.tableRow1);
		faceBookHeaderRow = (TableRow) rootView.findViewById(R.id.tableRow0);
		// Both preferences are stored as strings, so only the text "true", in any case, counts as
		// set. Null or any other text counts as false.
		String post_to_facebook_timeline = Utils.loadSavedPreferences(getActivity().getApplicationContext(),"post_to_facebook_timeline");
		String is_facebook_user = Utils.loadSavedPreferences(getActivity().getApplicationContext(),"is_facebook_user");
		// The listener is registered before setChecked below, so a change of state there also runs
		// onCheckedChanged and rewrites the same preference value.
		facebookCheckBox.setOnCheckedChangeListener(this);
		if (is_facebook_user != null
				&& is_facebook_user.equalsIgnoreCase("true")) {
			if (post_to_facebook_timeline != null
					&& post_to_facebook_timeline.equalsIgnoreCase("true")) {
				facebookCheckBox.setChecked(true);
			} else {
				facebookCheckBox.setChecked(false);
			}

		} else {
			// Users who are not Facebook users never see the timeline option or its header.
			faceBookRow.setVisibility(View.GONE);
			faceBookHeaderRow.setVisibility(View.GONE);
		}
		
		String profilePic = Utils.loadSavedPreferences(getActivity().getApplicationContext(), "profile_pic");
		profilePix.setTag("200");
		
		if (profilePic != null) {			
			// Skipped when no picture path was saved, which leaves the layout's default image.
			imageLoader.DisplayImage(profilePic, profilePix);
		}
		// get countries and school level
		try {
			// If reading the country list throws IOException, it is logged and the country spinner
			// is left without an adapter.
			ArrayList<Country> countries = Utils.getCountries(getActivity().getApplicationContext());
			    CountryAdaptor adaptor = new CountryAdaptor(getActivity().getApplicationContext(), countries, 0);
				adaptor.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
				country.setAdapter(adaptor);
				// co stays null when no entry matches, including when the user has no country,
				// since equalsIgnoreCase(null) is false. getPosition then returns -1.
				Country co = null;
				 for(Country c: countries){
				     if(c.getName().equalsIgnoreCase(application.getCurrentUser().getCountry())){
				         co =c;
				         break;
				     }
				 }
				 int position = adaptor.getPosition(co);
				 country.setSelection(position);
				
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// Both strings are constants and they differ, so the negated test holds and this block
		// fills and shows the school-level and school-attended rows.
		if (!"jambite".equalsIgnoreCase("examday2")) {
			try {
				ArrayList<SchoolLevel> Schoollevel =Utils.getSchoolevel(getActivity().getApplicationContext());
			    SchoolLevelAdaptor adaptor = new SchoolLevelAdaptor(getActivity().getApplicationContext(), Schoollevel, 0);
				adaptor.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
				schoolLevel.setAdapter(adaptor);
				SchoolLevel co = null;
				 for(SchoolLevel c: Schoollevel){
				     // Matched the same way as countries: the first case-insensitive match on the
				     // level name, or null and position -1 when none matches.
				     if(c.getLevel().equalsIgnoreCase(application.getCurrentUser().getSchoolLevel())){
				         co =c;
				         break;
				     }
				 }
				 int position = adaptor.getPosition(co);
				 schoolLevel.setSelection(position);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		 schoollevelRow = (TableRow) rootView.findViewById(R.id.tableRowschoollevel);
		 schoollevelRow.setVisibility(View.VISIBLE);
		 schoolLevel.setVisibility(View.VISIBLE);
		 attendRow = (TableRow) rootView.findViewById(R.id.tableRowAttend);
		 attendRow.setVisibility(View.VISIBLE);
		 schoolAttended.setVisibility(View.VISIBLE);
		} else {
			attendRow = (TableRow) rootView.findViewById(R.id.tableRowAttend);
			schoollevelRow = (TableRow) rootView.findViewById(R.id.tableRowschoollevel);
			schoollevelRow.setVisibility(View.GONE);
			attendRow.setVisibility(View.GONE);
			schoolLevel.setVisibility(View.GONE);
			schoolAttended.setVisibility(View.GONE);
		}

		getActivity().setTitle(getString(R.string.update_profile));
		return rootView;
	}
	
	/**
	 * Sets both the checked and the selected state so the two radio buttons always disagree. True
	 * picks male.
	 */
	private void setGender(boolean isMale) {
		genderMale.setChecked(isMale); 
		genderMale.setSelected(isMale);
		genderFemale.setChecked(!isMale);
		genderFemale.setSelected(!isMale);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Stored as "true" or "false", the same text onCreateView reads back to set the box.
		application.savePreferences(getActivity().getApplicationContext(),"post_to_facebook_timeline",Boolean.toString(facebookCheckBox.isChecked()));

	}
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		arg0.getItemAtPosition(arg2);

	}

	@Override
	public void onClick(View v) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.create();
			// Item 0 of the upload array starts the camera. Any other item opens a gallery
			// chooser.
			builder.setTitle(R.string.upload_header).setItems(
				R.array.upload, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					 
					if (which == 0) {
		                String fileName = getString(R.string.new_photo_name );
		                ContentValues values = new ContentValues();
		                values.put(MediaStore.Images.Media.TITLE, fileName);
		                values.put(MediaStore.Images.Media.DESCRIPTION,getResources().getString(R.string.image_capture_by_camera));
		                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // intent to capture image with primary camera
		                // Null when the picture directory cannot be created. In that case a toast
		                // is shown instead of starting the camera.
		                imageUri = getOutputMediaFileUri(1); //create a file to save the image
		                if(imageUri!=null)
		                {
		            	      // With EXTRA_OUTPUT the camera writes the image to imageUri and the
		            	      // result intent does not carry it, which is why onActivityResult
		            	      // reads the stored field.
		            	      intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri); //set the image file name 
		            		    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); //quality is high
								// start the image capture Intent
		            		    startActivityForResult(intent, PICK_Camera_IMAGE);
		                }
		                else
		                	Toast.makeText(getActivity().getApplicationContext(), getString(R.string.could_not_load_image), Toast.LENGTH_LONG).show();
						 
					} else {
					try{
					Intent gintent = new Intent();
					gintent.setType("image/*");
					gintent.setAction(Intent.ACTION_GET_CONTENT);
					// The chooser returns the picked image's Uri in the result intent, which
					// onActivityResult reads under PICK_IMAGE.
					startActivityForResult(Intent.createChooser(gintent,
							getString(R.string.selectpicture)), PICK_IMAGE);
					}
					catch(Exception e)
					{
						 e.printStackTrace();
					     Toast.makeText(getActivity().getApplicationContext(), getString(R.string.could_not_load_image), Toast.LENGTH_LONG).show();
					}
					}
				}
			});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
 
	/**
	 * Wraps the file in a content Uri from the app's FileProvider authority so that the camera app
	 * can write to it. It returns null when getOutputMediaFile does.
	 */
	public Uri getOutputMediaFileUri(int type) {

		// External sdcard location
		File mf = getOutputMediaFile(type);
		 
		return mf!=null?FileProvider.getUriForFile(getActivity(), "com.gardemex.jambite.provider", getOutputMediaFile(type)):null;
	}

	/**
	 * Builds a File object, without creating the file, in the public Pictures folder under
	 * IMAGE_DIRECTORY_NAME, making that folder first if needed. It returns null when the folder
	 * cannot be made or the type is not an image.
	 */
	private static File getOutputMediaFile(int type) {

		// External sdcard location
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

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());
		// The timestamp only goes down to the second, so two captures within the same second get
		// the same name.
		File mediaFile;
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		}  else {
			return null;
		}

		return mediaFile;
	}

	/**
	 * Parses text in the date_format pattern, which is the format onOptionsItemSelected converts
	 * the birthday to. Any failure, including null input, is swallowed and returns null.
	 */
	public Date getBirthdate(String dat) {
		SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.date_format));
		Date date = null;
		try {
			date = sdf.parse(dat);
		} catch (Exception e) {

		}
		return date;

	}

	ProgressDialog progressDialog;

	/**
	 * Expects thirteen positional values: country, school level, email, first name, last name,
	 * school attended, gender, state, town, birthday text and bio, then two trailing values passed
	 * straight through. The progress dialog cannot be cancelled, so it stays up until a callback
	 * cancels it.
	 */
	public void editProfile(String... params) {
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.progress_dialog_title));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.show();
		// The birthday is sent as epoch milliseconds, or as an empty string when the text is
		// missing or does not parse.
		Date date = getBirthdate(params[9]);
		application.apiService.updateProfile("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()),
				params[0], params[1], params[2], params[3], params[4],
				params[5], params[6], params[7], params[8],
				date == null ? "" : Long.toString(date.getTime()), params[10],
				params[11], params[12], encodedImage, new Callback<MessageRS>() {
					@Override
					public void failure(RetrofitError arg0) {
						// The dialog and the error display need a live activity, so a detached
						// fragment skips them.
						if (Utils.isFragmentUIActive(UserEditProfileFragment.this)) {
							progressDialog.cancel();
							application.displayError(getActivity(), arg0);
						}
					}

					@Override
					public void success(MessageRS result, Response arg1) {
						if (result.getSuccess()) {
							// Local details are saved before the UI check, so a successful update
							// is kept even if the fragment has left the screen. The birthday is
							// stored as the parsed Date, and school applying and phone keep their
							// current values.
							application.saveLoginUserDetails(application.getApplicationContext(), 
									             application.getCurrentUser().getId(),
									params[0], params[1],params[2], params[3],
									params[4], params[5], params[6], params[7],
									params[8], date, params[10],
									application.getCurrentUser().getSchoolApplying(), 	params[12]=="1", application.getCurrentUser().getPhone());
							// Only a newly chosen picture replaces the saved profile_pic
							// preference.
							if(imagePath!=null)
								application.savePreferences(application.getApplicationContext(), "profile_pic", imagePath); 
						}
						if (!Utils.isFragmentUIActive(UserEditProfileFragment.this))
							return;
						// Dismissed on both success and server-reported failure.
						progressDialog.cancel();
						if (result.getSuccess()) {
							// pull eventName from @String object
							String eventName = getString(R.string.editProfile); 
							Bundle fBundle = new Bundle();
							fBundle.putInt("value", 1);
							// Obtain the FirebaseAnalytics instance.
							FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
							// Logged only on success, with a single value of 1.
							analytics.logEvent(eventName, fBundle);
							((FragmentContainerActivity) getActivity()).setHomeActive(true);

							// The profile view replaces this fragment and receives the same "app"
							// argument, so bundle must be non-null at this point.
							UserViewProfileFragment fragment = new UserViewProfileFragment();
							Bundle b = new Bundle();
							b.putString("app", bundle.getString("app"));
							fragment.setArguments(b);
							((FragmentContainerActivity) getActivity()).updateUserProfile();
							((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
						} else {
							// Server errors are joined into one message, each followed by a line
							// break tag.
							StringBuilder displayErrorBuilder = new StringBuilder();
							for (String err : result.getErrors()) {
								displayErrorBuilder.append(err).append("<br />");
							}
							application.displayError(getActivity(), displayErrorBuilder.toString());
						}
					}
				});
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Search is always hidden. Refresh is hidden too when the "app" argument equals
		// "directory", ignoring case.
		inflater.inflate(R.menu.review_add_menu, menu);
		if (menu != null) {
			if (bundle != null&&bundle.getString("app")!=null&&bundle.getString("app").equalsIgnoreCase("directory")) {
				menu.findItem(R.id.action_search).setVisible(false);  
				menu.findItem(R.id.action_menu_refresh).setVisible(false);

			} else {
				menu.findItem(R.id.action_search).setVisible(false);
			}
		}
	}
	
	/**
	 * Accepts 1 to 20 characters, each an ASCII letter, a hyphen or a space. "Mary-Ann" passes,
	 * while "Zoë" and any 21-letter name fail.
	 */
	public boolean validate(String name) {
		Pattern pattern = Pattern.compile("^[a-zA-Z- ]{1,20}$");
		Matcher matcher = pattern.matcher(name);
		return matcher.matches();
	}
	
	/**
	 * Combines the picker's day, month and year with the current time of day, because Calendar.set
	 * leaves the hour, minute, second and millisecond fields as they were.
	 */
	public static Date getDateFromDatePicker(DatePicker birthday){
	    int day = birthday.getDayOfMonth();
	    int month = birthday.getMonth();
	    int year =  birthday.getYear();

	    Calendar calendar = Calendar.getInstance();
	    calendar.set(year, month, day);

	    return calendar.getTime();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_submit:
			List<String> errors = new LinkedList<String>();
			int selectedMonth = this.selectedMonth;
			int selectedYear = this.selectedYear;
			int selectedDay = this.selectedDay;
			
			// The birthday is read from the text view, not from selectedYear and its siblings, so
			// a birthday loaded from the profile and never changed is still sent.
			SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.date_format_second));
			String d = birthday.getText().toString();
			Date date = null;
			String formatedDate = null;
			
			try {
				// Empty or unparsable text leaves date and formatedDate null. That skips the
				// future-date check and later sends an empty birthday.
				date = sdf.parse(d);
				SimpleDateFormat sdf2 = new SimpleDateFormat(getString(R.string.date_format));
				formatedDate = sdf2.format(date);
				
			} catch (Exception e) {

			}

			// Any date after now is rejected. A date picked as today parses to midnight and
			// passes.
			if(date != null && (new Date()).before(date)) {
				errors.add(getResources().getString(R.string.cannot_use_future_date));
			}
			
			// Blank names, including whitespace only, get the required message. Otherwise the
			// untrimmed text must pass validate, so a leading space is allowed but counts toward
			// the 20-character limit.
			if (firstName.getText().toString() == null|| firstName.getText().toString().trim().length() == 0) {
				errors.add(getResources().getString(R.string.first_name_required));
			} else {
				if (!validate(firstName.getText().toString()))
					errors.add(getResources().getString(R.string.registration_invalidname));
			}
			if (lastName.getText().toString() == null|| lastName.getText().toString().trim().length() == 0) {
				errors.add(getResources().getString(R.string.last_name_required));
			} else {
				if (!validate(lastName.getText().toString()))
					errors.add(getResources().getString(R.string.registration_invalidname));
			}

				// All messages are shown together, each followed by a line break tag, and nothing
				// is sent while any error remains.
				if (errors.size() > 0) {
					String error = "";
					for (String er : errors)
						error = error + er + "<br />";
					application.displayError(getActivity(), error);
				} else {

					// When neither button is checked, gender keeps its last value, which is null
					// before any submission.
					if (genderFemale.isChecked())
						gender = getResources().getString(R.string.registrtion_sex_female);
					else if (genderMale.isChecked())
						gender = getResources().getString(R.string.registrtion_sex_male);
					
					if (!"jambite".equalsIgnoreCase("examday2")) {
						// Both branches pass the same thirteen values except the second, which is
						// the selected school level here and "none" in the else branch. The last
						// two are an empty string and "0".
						editProfile(((Country) country.getSelectedItem()).getName(),
								 ((SchoolLevel) schoolLevel.getSelectedItem()).getLevel(),
								 email.getText().toString()	,
								 firstName.getText().toString(), lastName
									.getText().toString(), schoolAttended
									.getText().toString(), gender, 	state.getText()
									.toString(), town.getText().toString(),
									  formatedDate
									, bio.getText().toString(), "",
									"0");
					} else {
						editProfile(((Country) country.getSelectedItem()).getName(),
								"none", email.getText().toString()	,
								 firstName.getText().toString(), lastName
									.getText().toString(), schoolAttended
									.getText().toString(), gender, 	state.getText()
									.toString(), town.getText().toString(),
									 formatedDate
									 , bio.getText().toString(), "",
									"0");
					}
				}
			return true;
		case android.R.id.home:
			
			((FragmentContainerActivity) getActivity()).setHomeActive(true);
			// Marks home active on the activity before going back.
			getActivity().onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Compresses at full JPEG quality and Base64-encodes without line breaks into encodedImage. A
	 * null bitmap clears the stored bitmap but leaves encodedImage as it was.
	 */
	public void encodeBitmap(Bitmap bitmap) {
		if (bitmap != null) { 
			this.bitmap = bitmap;
  
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
		} else
			this.bitmap = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Uri selectedImageUri = null;
		// PICK_IMAGE has the same value as MEDIA_TYPE_IMAGE (both 1), but here only its meaning as
		// a request code applies. A cancelled gallery pick leaves selectedImageUri null, so
		// nothing changes.
		if (requestCode == PICK_IMAGE) {
			if (resultCode == Activity.RESULT_OK)
				selectedImageUri = data.getData();
		} else if (requestCode == PICK_Camera_IMAGE) 
		{
			// if the result is capturing Image
			if (resultCode == Activity.RESULT_OK) 
			{ 
				// The camera returns no image data, so the file Uri saved before launching it is
				// used instead.
				selectedImageUri = imageUri; 
			} else if (resultCode == Activity.RESULT_CANCELED) 
			{ 
				// user cancelled Image capture 
				Toast.makeText(getActivity(), getResources().getString(R.string.picture_was_taken), Toast.LENGTH_SHORT) 
				.show(); 
			} else 
			{ 
				// failed to capture image 
				Toast.makeText(getActivity(), getResources().getString(R.string.picture_was_taken), Toast.LENGTH_SHORT) 
				.show(); 
			} 
		}
		if (selectedImageUri != null) {
		try {
			if (selectedImageUri != null) {
				String imagePath;
					// Tries to turn the Uri into a path first. A path containing the http or https
					// marker is treated as a remote image and downloaded.
					imagePath = ImageFilePath.getPath(getActivity(), selectedImageUri);
				if (imagePath!=null) { 
					if (imagePath.contains(getString(R.string.index_of_http))|| imagePath.contains(getString(R.string.index_of_https))){						 
						loadImage(imagePath);
					}
					else{
						// decode the file
						Bitmap the_image = Utils.decodeFileToBitmap(imagePath,null);
						this.imagePath = imagePath;
						// The view gets a copy passed through Utils.scaleBitmap with 100 and the
						// upload gets one with 500, both from the same decoded file.
						profilePix.setImageBitmap(Utils.scaleBitmap(the_image, 100));
						encodeBitmap(Utils.scaleBitmap(the_image, 500));
					}

				} else {
					// When no path is found, the MediaStore DATA column is tried, then the Uri's
					// own path. loadImage accepts the result only if it contains an http or https
					// marker.
					String gottenUrl = getPath(selectedImageUri);
					if (gottenUrl == null)
						gottenUrl = selectedImageUri.getPath();	
					loadImage(gottenUrl);
					
				}
			} else {
				this.bitmap = null;
			}
		} catch (Exception e) {
			// Any failure while finding or decoding the picture ends in the could-not-load toast,
			// leaving the previous picture and encoding in place.
			e.printStackTrace();
			 Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.could_not_load_image), Toast.LENGTH_LONG).show();
		}
		}
	}

	/**
	 * Cuts the string from the first http marker, or failing that the https marker, so anything
	 * before the address is dropped. It then downloads the image on a new thread behind a progress
	 * dialog.
	 */
	private void loadImage(String gottenUrl) {
		System.out.println(gottenUrl);
		int index = gottenUrl.indexOf(getString(R.string.index_of_http));
		if (index == -1)
			index = gottenUrl.indexOf(getString(R.string.index_of_https));
		if (index != -1) {
			final String uri = gottenUrl.substring(index);
			mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.progress_dialog_title), getString(R.string.please_wait_loading_image), true);
			new Thread(new Runnable() {
				@Override
				public void run() {
					// This runs off the main thread, so the bitmap reaches the view through
					// handler. The upload copy, scaled with 200, is encoded directly on this
					// thread.
					final Bitmap the_image = imageLoader.getBitmap(uri, null);
					imagePath = uri;
					mProgressDialog.dismiss();
					if (the_image != null) {
						BitmapDisplayer bd = new BitmapDisplayer(the_image,
								profilePix, 200);
						handler.post(bd);	
						encodeBitmap(Utils.scaleBitmap(the_image, 200));
					} else
						application.displayError(getActivity(), getResources().getString(R.string.could_not_load_image));
				}
			}).start();
		} else
			application.displayError(getActivity(),getResources().getString(R.string.could_not_load_image));
	}

	/**
	 * Reads the MediaStore DATA column from the first row returned for the Uri, returning null
	 * when the query gives no cursor.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		String s = null;
		Cursor cursor = getActivity().managedQuery(uri, projection, null, null,null);
		if (cursor != null) {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			s = cursor.getString(column_index);
		}
		return s;
	}

	/**
	 * Runnable posted through handler to set a bitmap on a view, passing it through
	 * Utils.scaleBitmap with width first when width is not null.
	 */
	class BitmapDisplayer implements Runnable {
		public BitmapDisplayer(Bitmap b, ImageView view, Integer scale) {
			bitmap = b;
			this.view = view;
			width = scale;
		}

		Bitmap bitmap;
		ImageView view;
		Integer width;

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
	 * Spinner adapter that shows each country's name in a country_row layout, reusing a recycled
	 * row when one is given.
	 */
	class CountryAdaptor extends ArrayAdapter<Country> implements
			SectionIndexer,View.OnClickListener {

		LayoutInflater inflater;
		HashMap<String, Integer> alphaIndexer;
		String[] sections;

		public CountryAdaptor(Context context, ArrayList<Country> items,
				int sortType) {
			super(context, android.R.layout.simple_list_item_1, items);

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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.country_row, parent,false);
			}
			Country country = this.getItem(position);
			TextView countryNameView = (TextView) convertView.findViewById(R.id.countryView);
			countryNameView.setText(country.getName());
			return convertView;
		}

		@Override
		public void onClick(View v) {

		}
	}
	/**
	 * Adapter for the school-level spinner, reusing the country_row layout with the level name as
	 * its text.
	 */
	class SchoolLevelAdaptor extends ArrayAdapter<SchoolLevel> implements SectionIndexer,View.OnClickListener {

		LayoutInflater inflater;
		HashMap<String, Integer> alphaIndexer;
		String[] sections;

		public SchoolLevelAdaptor(Context context, ArrayList<SchoolLevel> adapter,int sortType) {
			super(context, android.R.layout.simple_list_item_1, adapter);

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

			if (convertView == null) {
				SchoolLevel schoollevel = this.getItem(position);
				convertView = inflater.inflate(R.layout.country_row, parent,false);
				TextView countryNameView = (TextView) convertView.findViewById(R.id.countryView);
				countryNameView.setText(schoollevel.getLevel());
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {

		}
	}

}
