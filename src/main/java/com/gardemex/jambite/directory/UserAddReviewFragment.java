/*
 * Collects a school review made of four text fields and eight star ratings, shows a label for each
 * whole-star rating, and submits everything to the server when the submit menu item is chosen.
 * Submission runs through onOptionsItemSelected, which validates the text, then through addReview,
 * which sends fourteen string values plus the school id from the fragment arguments. On a
 * successful reply the form values and the school details from the arguments are copied into a new
 * Bundle, and a thank-you fragment replaces this one. Server-side or validation errors are joined
 * with "<br />" and passed to the RestClient for display.
 */
package com.gardemex.jambite.directory;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.directory.ReviewMessageRS;
import com.gardemex.jambite.utils.Utils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * This is the addreview fragment class for the application.
 * 
 * This class contains methods that handle all user actions on the addreview
 * page.
 */
public class UserAddReviewFragment extends Fragment implements View.OnClickListener,
		RatingBar.OnRatingBarChangeListener {

	/**
	 * Free-text answers; onOptionsItemSelected requires each to be non-blank, and the success
	 * callback copies them into the thank-you page arguments.
	 */
	private TextView reviewTitle;
	private TextView expectionsMet;
	private TextView expectionsNotMet;
	private TextView advice;

	/**
	 * Eight rating bars; each has this fragment as its change listener and a matching label field
	 * below, chosen by view id in onRatingChanged.
	 */
	private RatingBar ratingBarFacilities;
	private RatingBar ratingBarTeaching;
	private RatingBar ratingBarCorruption;
	private RatingBar ratingBarEducation;
	private RatingBar ratingBarSchoolFees;
	private RatingBar ratingBarDormsAndhostel;
	private RatingBar ratingBarOffCampusHousing;
	private RatingBar ratingBarSurroundingAreas;

	/**
	 * Clicking this view opens the help fragment through onClick.
	 */
	private TextView reviewHelp;

	/**
	 * Labels that show the star text for the rating bar with the matching id; rateTextCourses and
	 * rateTextExtraCurriculum are never looked up in onCreateView, so they stay null.
	 */
	private TextView rateTextFacilities;
	private TextView rateTextCourses;
	private TextView rateTextTeaching;
	private TextView rateTextCorruption;
	private TextView rateTextEducation;
	private TextView rateTextSchoolFees;
	private TextView rateTextExtraCurriculum;
	private TextView rateTextDormsAndhostel;
	private TextView rateTextOffCampusHousing;
	private TextView rateTextSurroundingAreas;
	/**
	 * Fragment arguments read in onCreateView; addReview and the success callback take schoolID,
	 * school_name and the other school details from it, so the arguments must be set before the
	 * view is created.
	 */
	private Bundle bundle;
	private static final String TAG = "UserAddReviewActivity";

	/**
	 * Created in addReview and cancelled in both callbacks, so it holds whichever dialog the
	 * latest submission opened.
	 */
	ProgressDialog progressDialog;

	/**
	 * The application object cast to RestClient in onCreateView; it supplies the API service and
	 * the error display.
	 */
	RestClient rs;

	/**
	 * Saved preference strings; the success callback treats each as enabled only when it is
	 * non-null and equals "true", ignoring case.
	 */
	String post_to_facebook_timeline = null;
	String is_facebook_user = null;

	/**
	 * Inflates the form, binds every view field, registers the listeners and loads the two saved
	 * preferences. setHasOptionsMenu(true) is what makes onCreateOptionsMenu and
	 * onOptionsItemSelected run for this fragment.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.reviews_add_form, container,
				false);

		reviewTitle = (TextView) rootView.findViewById(R.id.reviewsFormTitle);
		expectionsMet = (TextView) rootView.findViewById(R.id.expectionsMet);
		expectionsNotMet = (TextView) rootView
				.findViewById(R.id.expectionsNotMet);
		advice = (TextView) rootView.findViewById(R.id.advice);

		ratingBarFacilities = (RatingBar) rootView
				.findViewById(R.id.getRatingFacilities);
		ratingBarTeaching = (RatingBar) rootView
				.findViewById(R.id.getRatingTeachingStaff);
		ratingBarCorruption = (RatingBar) rootView
				.findViewById(R.id.getRatingCorruption);
		ratingBarEducation = (RatingBar) rootView
				.findViewById(R.id.getRatingEducationalStandard);
		ratingBarSchoolFees = (RatingBar) rootView
				.findViewById(R.id.getRatingSchoolFees);
		ratingBarDormsAndhostel = (RatingBar) rootView
				.findViewById(R.id.getRatingDormsandHostel);
		ratingBarOffCampusHousing = (RatingBar) rootView
				.findViewById(R.id.getRatingOffCampusHousing);
		ratingBarSurroundingAreas = (RatingBar) rootView
				.findViewById(R.id.getRatingSurroundingAreas);
		reviewHelp = (TextView) rootView.findViewById(R.id.addReviewHelp);

		rateTextFacilities = (TextView) rootView
				.findViewById(R.id.rateTextViewFacilities);
		rateTextTeaching = (TextView) rootView
				.findViewById(R.id.rateTextViewTeachingStaff);
		rateTextCorruption = (TextView) rootView
				.findViewById(R.id.rateTextViewCorruption);
		rateTextEducation = (TextView) rootView
				.findViewById(R.id.rateTextViewEducationalStandard);
		rateTextSchoolFees = (TextView) rootView
				.findViewById(R.id.rateTextViewSchoolFees);
		rateTextDormsAndhostel = (TextView) rootView
				.findViewById(R.id.rateTextViewDormsandHostel);
		rateTextOffCampusHousing = (TextView) rootView
				.findViewById(R.id.rateTextViewOffCampusHousing);
		rateTextSurroundingAreas = (TextView) rootView
				.findViewById(R.id.rateTextViewSurroundingAreas);

		// All eight bars share one listener, and onRatingChanged tells them apart by view id.
		ratingBarFacilities.setOnRatingBarChangeListener(this);
		ratingBarTeaching.setOnRatingBarChangeListener(this);
		ratingBarCorruption.setOnRatingBarChangeListener(this);
		ratingBarEducation.setOnRatingBarChangeListener(this);
		ratingBarSchoolFees.setOnRatingBarChangeListener(this);
		ratingBarDormsAndhostel.setOnRatingBarChangeListener(this);
		ratingBarOffCampusHousing.setOnRatingBarChangeListener(this);
		ratingBarSurroundingAreas.setOnRatingBarChangeListener(this);

		reviewHelp.setOnClickListener(this);

		// Kept as a field because the asynchronous callback reads it after this method has
		// returned.
		bundle = this.getArguments();
		// set preferences

		this.post_to_facebook_timeline = Utils.loadSavedPreferences(
				this.getActivity().getApplicationContext(),
				"post_to_facebook_timeline");
		// Both values come from stored preferences under fixed keys and are read once, when the
		// view is created.
		this.is_facebook_user = Utils.loadSavedPreferences(this.getActivity()
				.getApplicationContext(), "is_facebook_user");

		// Puts focus on the title field, the first input of the form.
		reviewTitle.requestFocus();

		// Throws ClassCastException unless the application class is a RestClient.
		rs = (RestClient) getActivity().getApplication();
		getActivity().setTitle("Add Review");
		return rootView;

	}

	/**
	 * Maps a whole-star rating to one of five string resources and writes it to the label for the
	 * bar that changed. The float is turned into text and compared with "1.0" to "5.0", so only
	 * whole values match: 3.0f gives "3.0" and the third_star text, while 2.5f or 0.0f match
	 * nothing and leave the label as it was.
	 */
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {

		// String.valueOf(float) always prints one decimal for whole numbers, which is what the
		// literal comparisons below rely on.
		String rateValue = String.valueOf(rating);

		// The eight id checks are independent ifs, but each bar has its own id, so at most one
		// block runs per call.
		if (ratingBar.getId() == R.id.getRatingFacilities) {
			if (rateValue.equalsIgnoreCase("1.0"))
				this.rateTextFacilities.setText(this.getResources().getString(
						R.string.first_star));
			else if (rateValue.equalsIgnoreCase("2.0"))
				this.rateTextFacilities.setText(this.getResources().getString(
						R.string.second_star));
			else if (rateValue.equalsIgnoreCase("3.0"))
				this.rateTextFacilities.setText(this.getResources().getString(
						R.string.third_star));
			else if (rateValue.equalsIgnoreCase("4.0"))
				this.rateTextFacilities.setText(this.getResources().getString(
						R.string.fourth_star));
			else if (rateValue.equalsIgnoreCase("5.0"))
				this.rateTextFacilities.setText(this.getResources().getString(
						R.string.fifth_star));

		}

		if (ratingBar.getId() == R.id.getRatingTeachingStaff) {
			if (rateValue.equalsIgnoreCase("1.0"))
				this.rateTextTeaching.setText(this.getResources().getString(
						R.string.first_star));
			else if (rateValue.equalsIgnoreCase("2.0"))
				this.rateTextTeaching.setText(this.getResources().getString(
						R.string.second_star));
			else if (rateValue.equalsIgnoreCase("3.0"))
				this.rateTextTeaching.setText(this.getResources().getString(
						R.string.third_star));
			else if (rateValue.equalsIgnoreCase("4.0"))
				this.rateTextTeaching.setText(this.getResources().getString(
						R.string.fourth_star));
			else if (rateValue.equalsIgnoreCase("5.0"))
				this.rateTextTeaching.setText(this.getResources().getString(
						R.string.fifth_star));

		}

		if (ratingBar.getId() == R.id.getRatingCorruption) {
			if (rateValue.equalsIgnoreCase("1.0"))
				this.rateTextCorruption.setText(this.getResources().getString(
						R.string.first_star));
			else if (rateValue.equalsIgnoreCase("2.0"))
				this.rateTextCorruption.setText(this.getResources().getString(
						R.string.second_star));
			else if (rateValue.equalsIgnoreCase("3.0"))
				this.rateTextCorruption.setText(this.getResources().getString(
						R.string.third_star));
			else if (rateValue.equalsIgnoreCase("4.0"))
				this.rateTextCorruption.setText(this.getResources().getString(
						R.string.fourth_star));
			else if (rateValue.equalsIgnoreCase("5.0"))
				this.rateTextCorruption.setText(this.getResources().getString(
						R.string.fifth_star));

		}

		if (ratingBar.getId() == R.id.getRatingEducationalStandard) {
			if (rateValue.equalsIgnoreCase("1.0"))
				this.rateTextEducation.setText(this.getResources().getString(
						R.string.first_star));
			else if (rateValue.equalsIgnoreCase("2.0"))
				this.rateTextEducation.setText(this.getResources().getString(
						R.string.second_star));
			else if (rateValue.equalsIgnoreCase("3.0"))
				this.rateTextEducation.setText(this.getResources().getString(
						R.string.third_star));
			else if (rateValue.equalsIgnoreCase("4.0"))
				this.rateTextEducation.setText(this.getResources().getString(
						R.string.fourth_star));
			else if (rateValue.equalsIgnoreCase("5.0"))
				this.rateTextEducation.setText(this.getResources().getString(
						R.string.fifth_star));

		}

		if (ratingBar.getId() == R.id.getRatingSchoolFees) {
			if (rateValue.equalsIgnoreCase("1.0"))
				this.rateTextSchoolFees.setText(this.getResources().getString(
						R.string.first_star));
			else if (rateValue.equalsIgnoreCase("2.0"))
				this.rateTextSchoolFees.setText(this.getResources().getString(
						R.string.second_star));
			else if (rateValue.equalsIgnoreCase("3.0"))
				this.rateTextSchoolFees.setText(this.getResources().getString(
						R.string.third_star));
			else if (rateValue.equalsIgnoreCase("4.0"))
				this.rateTextSchoolFees.setText(this.getResources().getString(
						R.string.fourth_star));
			else if (rateValue.equalsIgnoreCase("5.0"))
				this.rateTextSchoolFees.setText(this.getResources().getString(
						R.string.fifth_star));
		}

		if (ratingBar.getId() == R.id.getRatingDormsandHostel) {
			if (rateValue.equalsIgnoreCase("1.0"))
				this.rateTextDormsAndhostel.setText(this.getResources()
						.getString(R.string.first_star));
			else if (rateValue.equalsIgnoreCase("2.0"))
				this.rateTextDormsAndhostel.setText(this.getResources()
						.getString(R.string.second_star));
			else if (rateValue.equalsIgnoreCase("3.0"))
				this.rateTextDormsAndhostel.setText(this.getResources()
						.getString(R.string.third_star));
			else if (rateValue.equalsIgnoreCase("4.0"))
				this.rateTextDormsAndhostel.setText(this.getResources()
						.getString(R.string.fourth_star));
			else if (rateValue.equalsIgnoreCase("5.0"))
				this.rateTextDormsAndhostel.setText(this.getResources()
						.getString(R.string.fifth_star));
		}

		if (ratingBar.getId() == R.id.getRatingOffCampusHousing) {
			if (rateValue.equalsIgnoreCase("1.0"))
				this.rateTextOffCampusHousing.setText(this.getResources()
						.getString(R.string.first_star));
			else if (rateValue.equalsIgnoreCase("2.0"))
				this.rateTextOffCampusHousing.setText(this.getResources()
						.getString(R.string.second_star));
			else if (rateValue.equalsIgnoreCase("3.0"))
				this.rateTextOffCampusHousing.setText(this.getResources()
						.getString(R.string.third_star));
			else if (rateValue.equalsIgnoreCase("4.0"))
				this.rateTextOffCampusHousing.setText(this.getResources()
						.getString(R.string.fourth_star));
			else if (rateValue.equalsIgnoreCase("5.0"))
				this.rateTextOffCampusHousing.setText(this.getResources()
						.getString(R.string.fifth_star));
		}

		if (ratingBar.getId() == R.id.getRatingSurroundingAreas) {
			if (rateValue.equalsIgnoreCase("1.0"))
				this.rateTextSurroundingAreas.setText(this.getResources()
						.getString(R.string.first_star));
			else if (rateValue.equalsIgnoreCase("2.0"))
				this.rateTextSurroundingAreas.setText(this.getResources()
						.getString(R.string.second_star));
			else if (rateValue.equalsIgnoreCase("3.0"))
				this.rateTextSurroundingAreas.setText(this.getResources()
						.getString(R.string.third_star));
			else if (rateValue.equalsIgnoreCase("4.0"))
				this.rateTextSurroundingAreas.setText(this.getResources()
						.getString(R.string.fourth_star));
			else if (rateValue.equalsIgnoreCase("5.0"))
				this.rateTextSurroundingAreas.setText(this.getResources()
						.getString(R.string.fifth_star));

		}

	}

	/**
	 * Only reviewHelp registers this listener, so every click opens the help page.
	 */
	@Override
	public void onClick(View v) {
		AddReviewHelpFragment arhf = new AddReviewHelpFragment();

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Replaces whatever is in frame_container, which includes this form, with the help
		// fragment.
		transaction.replace(R.id.frame_container, arhf);
		// Putting the transaction on the back stack makes Back return to the form.
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Sends a review and handles the reply asynchronously. reviewData must hold at least fourteen
	 * values in this order: title, expectations met, expectations not met, advice, then the
	 * facilities, courses, teaching, corruption, education, school fees, extra-curricular, dorms,
	 * off-campus housing and surrounding-area ratings. A shorter array throws
	 * ArrayIndexOutOfBoundsException after the dialog is already showing.
	 */
	public void addReview(String... reviewData) {

		progressDialog = new ProgressDialog(this.getActivity());
		progressDialog.setMessage("Please wait ...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The dialog cannot be dismissed by the user, so it stays up until a callback cancels it.
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.show();

		// The Authorization value is "Basic " followed by the stored credentials, and the school
		// id comes from the fragment arguments; if schoolID is absent, Bundle.getLong returns 0.
		rs.apiService
				.saveReview(
						"Basic "
								+ Utils.loadCredentials(this.getActivity()
										.getApplicationContext()),
						reviewData[0], reviewData[1], reviewData[2],
						reviewData[3], reviewData[4], reviewData[5],
						reviewData[6], reviewData[7], reviewData[8],
						reviewData[9], reviewData[10], reviewData[11],
						reviewData[12], reviewData[13], bundle
								.getLong("schoolID"),
						new Callback<ReviewMessageRS>() {
							// Shows the Retrofit error only while the fragment's UI is still
							// active; if it is not, the dialog and views are left alone.
							@Override
							public void failure(RetrofitError error) {

								if (Utils
										.isFragmentUIActive(UserAddReviewFragment.this)) {
									progressDialog.cancel();
									rs.displayError(
											UserAddReviewFragment.this
													.getActivity(), error);
								}
							}

							// Does nothing when the UI is gone. Otherwise it checks the response's
							// success flag and either moves to the thank-you page or shows the
							// server's error messages.
							@Override
							public void success(ReviewMessageRS result,
									Response response) {
								if (!Utils
										.isFragmentUIActive(UserAddReviewFragment.this)) {
									return;
								}
								progressDialog.cancel();
								// The Facebook step runs only if both preferences are "true";
								// after it, navigation happens whatever postToFB did.
								if (result.getSuccess()) {

									// post to FB if that is the facebook user
									// and
									// has checked
									// post the review to the facebook timeline
									// checked

									if (is_facebook_user != null
											&& is_facebook_user
													.equalsIgnoreCase("true")
											&& post_to_facebook_timeline != null
											&& post_to_facebook_timeline
													.equalsIgnoreCase("true")) {

										String msg = "I just shared my experience at "
												+ bundle.getString("school_name")
												+ " on Jambite. Get the app and check it out here http://bit.ly/1tF5Lyi";

										postToFB(msg);
									}

									((FragmentContainerActivity) getActivity())
											.setHomeActive(true);
									// The thank-you page gets its data from this Bundle rather
									// than from the server, so each value below is read from the
									// form or arguments at the moment the reply arrives.
									ThankYouPageFragment thankYouPage = new ThankYouPageFragment();
									Bundle addReview = new Bundle();

									addReview
											.putString(
													"reviewTitle",
													UserAddReviewFragment.this.reviewTitle
															.getText()
															.toString());
									addReview
											.putString(
													"expectionsMet",
													UserAddReviewFragment.this.expectionsMet
															.getText()
															.toString());
									addReview
											.putString(
													"expectionsNotMet",
													UserAddReviewFragment.this.expectionsNotMet
															.getText()
															.toString());
									addReview
											.putString(
													"advice",
													UserAddReviewFragment.this.advice
															.getText()
															.toString());

									// The bars return floats, so this Bundle gets the exact rating
									// (for example 3.5), while the submitted strings were
									// truncated to whole numbers.
									addReview
											.putFloat(
													"ratingBarFacilities",
													UserAddReviewFragment.this.ratingBarFacilities
															.getRating());
									// The courses and extra-curricular ratings have no bar on this
									// form, so 0 is stored, matching the "0" values that were
									// submitted.
									addReview
											.putFloat(
													"ratingBarCourses",
													0F);
									addReview
											.putFloat(
													"ratingBarTeaching",
													UserAddReviewFragment.this.ratingBarTeaching
															.getRating());
									addReview
											.putFloat(
													"ratingBarCorruption",
													UserAddReviewFragment.this.ratingBarCorruption
															.getRating());
									addReview
											.putFloat(
													"ratingBarEducation",
													UserAddReviewFragment.this.ratingBarEducation
															.getRating());
									addReview
											.putFloat(
													"ratingBarSchoolFees",
													UserAddReviewFragment.this.ratingBarSchoolFees
															.getRating());
									addReview
											.putFloat(
													"ratingBarExtraCurriculum",
													0F);
									addReview
											.putFloat(
													"ratingBarDormsAndhostel",
													UserAddReviewFragment.this.ratingBarDormsAndhostel
															.getRating());
									addReview
											.putFloat(
													"ratingBarOffCampusHousing",
													UserAddReviewFragment.this.ratingBarOffCampusHousing
															.getRating());
									addReview
											.putFloat(
													"ratingBarSurroundingAreas",
													UserAddReviewFragment.this.ratingBarSurroundingAreas
															.getRating());

									// school details
									addReview
											.putLong("schoolID",
													bundle.getLong("schoolID"));
									// School details are copied from this fragment's arguments so
									// the following page can show the same school.
									addReview
											.putString(
													"school_name",
													bundle.getString("school_name"));
									addReview
											.putString("website",
													bundle.getString("website"));
									addReview
											.putInt("reviewCount",
													bundle.getInt("reviewCount"));
									addReview
											.putInt("reviewRating",
													bundle.getInt("reviewRating"));
									addReview.putString("telephone",
											bundle.getString("telephone"));
									addReview.putString("address",
											bundle.getString("address"));
									addReview.putString("city_state",
											bundle.getString("city_state"));
									addReview.putBoolean("favorite",
											bundle.getBoolean("favorite"));

									// Id of the newly created review, taken from the server
									// response.
									addReview.putLong("SchoolReviewID",
											result.getId());

									thankYouPage.setArguments(addReview);

									FragmentManager fm = getFragmentManager();
									FragmentTransaction transaction = fm
											.beginTransaction();
									transaction.replace(R.id.frame_container,
											thankYouPage);
									transaction.addToBackStack(null);
									// The reply can arrive after the activity has saved its state,
									// and commit() would throw IllegalStateException then;
									// commitAllowingStateLoss accepts the possible loss instead.
									transaction.commitAllowingStateLoss();

								} else {
									// Each server error is followed by "<br />", so errors "A" and
									// "B" become "A<br />B<br />".
									StringBuilder displayErrorBuilder = new StringBuilder();
									for (String err : result.getErrors()) {
										displayErrorBuilder.append(err).append(
												"<br />");
									}
									rs.displayError(getActivity(),
											displayErrorBuilder.toString());
								}

							}

						});

	}

	/**
	 * Prepares the timeline message and permissions; nothing is sent.
	 * 
	 * @param Msg
	 */
	public void postToFB(String Msg) {

		Bundle params = new Bundle();
		params.putString("message", Msg);
		List<String> permissions = Arrays.asList("publish_stream");
	}

	/**
	 * Inflates the review menu and hides the search and refresh items, leaving submit and the
	 * others from that menu resource.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.review_add_menu, menu);
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
	}

	/**
	 * Submit validates and sends the form, Home goes back through the activity, and any other item
	 * goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_submit:
			List<String> errors = new LinkedList<String>();
			// A field counts as missing when it is empty or holds only whitespace after trim.
			if (reviewTitle.getText().toString() == null
					|| reviewTitle.getText().toString().trim().length() == 0) {
				errors.add("The Title is required");
			}
			// The three body fields share one message, so it can appear up to three times in the
			// output.
			if (expectionsMet.getText().toString() == null
					|| expectionsMet.getText().toString().trim().length() == 0) {
				errors.add("The body field is required");
			}
			if (expectionsNotMet.getText().toString() == null
					|| expectionsNotMet.getText().toString().trim().length() == 0) {
				errors.add("The body field is required");
			}
			if (advice.getText().toString() == null
					|| advice.getText().toString().trim().length() == 0) {
				errors.add("The body field is required");
			}

			// With a blank title and blank advice, the message shown is "The Title is required<br
			// />The body field is required<br />", and nothing is sent.
			if (errors.size() > 0) {
				String error = "";
				for (String er : errors) {
					error = error + er + "<br />";
				}
				rs.displayError(this.getActivity(), error);
			} else {

				// Ratings are cast to int before being sent, so 3.5 becomes "3"; the sixth and
				// eleventh values are always "0" because those ratings have no bar here.
				addReview(reviewTitle.getText().toString(), expectionsMet
						.getText().toString(), expectionsNotMet.getText()
						.toString(), advice.getText().toString(), Integer
						.toString((int) ratingBarFacilities.getRating()),
						Integer.toString(0), Integer.toString((int) ratingBarTeaching
								.getRating()), Integer
								.toString((int) ratingBarCorruption.getRating()),
								Integer.toString((int) ratingBarEducation.getRating()), Integer
								.toString((int) ratingBarSchoolFees.getRating()),
								Integer.toString(0), Integer
								.toString((int) ratingBarDormsAndhostel.getRating()),
								Integer.toString((int) ratingBarOffCampusHousing.getRating()),
								Integer.toString((int) ratingBarSurroundingAreas.getRating()));

			}
			// Returns true whether validation passed or failed, so the selection is handled here
			// either way.
			return true;
		// Home acts like the Back key, which pops the back stack or finishes the activity.
		case android.R.id.home:
			getActivity().onBackPressed();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		// Reached only after the Home case, marking that selection as handled.
		return true;
	}

}
