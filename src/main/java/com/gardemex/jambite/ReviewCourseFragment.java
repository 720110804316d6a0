/*
 * Shows a form to rate and review a course, prefilled from the fragment arguments with the user's
 * earlier rating and text. It submits the review with Basic credentials to the course review
 * endpoint. A modal progress dialog covers the request. On success, the new values are written
 * back into the same argument bundle, a per-course preference marks the course as rated, a
 * Firebase Analytics event is logged and the host activity goes back. Results are shown only while
 * the fragment's UI is still active, and all four review menu items are hidden.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReviewCourseFragment extends Fragment {

	private static final String TAG = "CourseReviewFragment";
	private Bundle bundle;
	Menu optionsMenu;

	ProgressDialog progressDialog;

	RestClient rs;
	RatingBar rating;
	EditText reviewBody;
	Button rateCourse;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rs = (RestClient) getActivity().getApplication();
		// Arguments must carry yourRating, yourRatingText, courseId and courseTitle; they are read
		// when the view is built and updated after a successful save.
		bundle = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.course_review_form,
				container, false);
		rating = (RatingBar) rootView.findViewById(R.id.rating);
		rating.setRating(bundle.getInt("yourRating"));
		reviewBody = (EditText) rootView.findViewById(R.id.reviewBody);
		reviewBody.setText(bundle.getString("yourRatingText"));
		rateCourse = (Button) rootView.findViewById(R.id.rateCourse);
		rateCourse.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The rating is truncated to an int, so 3.5 stars gives 3 and 0.5 gives 0, which
				// counts as no rating.
				int ratingValue = (int) rating.getRating();

				if (ratingValue == 0) {
					rs.displayError(getActivity(), "Please select a rating");
				} else {
					String reviewValue = reviewBody.getText().toString();
					if (reviewValue == null || reviewValue.trim().isEmpty()) {
						rs.displayError(getActivity(), "Please enter a review");
					} else {
						sendRating(ratingValue, reviewValue);
					}
				}
			}
		});
		return rootView;
	}

	public void sendRating(final int rating, final String reviewBody) {
		// The dialog is built once and reused; the user cannot cancel it, so only the callbacks
		// close it.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Please wait ...");
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
		}
		progressDialog.show();

		// The first argument is "Basic " followed by the stored credentials, then the course id,
		// review text and rating.
		rs.apiService.saveCourseReview("Basic "
				+ Utils.loadCredentials(getActivity()
						.getApplicationContext()), bundle.getLong("courseId"),
				reviewBody, rating, new Callback<MessageRS>() {

					@Override
					public void failure(RetrofitError error) {
						// The dialog is closed before the UI check, so it goes away even when the
						// fragment is no longer showing.
						progressDialog.cancel();
						if (Utils.isFragmentUIActive(ReviewCourseFragment.this)) {
							rs.displayError(getActivity(), error);
						}
					}

					@Override
					public void success(MessageRS result, Response response) {
						progressDialog.cancel();
						if (result != null
								&& Utils.isFragmentUIActive(ReviewCourseFragment.this)) {
							if (result.getSuccess()) {
								// Writing into the argument bundle keeps the saved values for the
								// next time this fragment's view is built.
								bundle.putInt("yourRating", rating);
								bundle.putString("yourRatingText", reviewBody);
								// Per-course flag stored under course_rating_set_ followed by the
								// course id.
								rs.savePreferences(getActivity(), "course_rating_set_" + bundle.getLong("courseId"), "yes");
								String eventName = getString(R.string.reviewed);
								Bundle fBundle = new Bundle();
								// The event name comes from the reviewed string: spaces and colons
								// become underscores and letters are lowercased, so "Rated:
								// Course" gives "rated__course".
								eventName = eventName.replaceAll(" ", "_")
										.toLowerCase().replaceAll(":", "_")
										.toLowerCase();

								fBundle.putString("Title", bundle
										.getString("courseTitle").toString());
								fBundle.putInt("value", 1);

								FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics
										.getInstance(getActivity());
								mFirebaseAnalytics.logEvent(eventName, fBundle);
								// displayError also shows this confirmation before the activity
								// goes back.
								rs.displayError(getActivity(),
										"Your review has been saved");
								((FragmentContainerActivity) getActivity())
										.goBack();
							} else {
								rs.displayError(getActivity(),
										result.getMessage());
							}
						}
					}
				});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		optionsMenu = menu;
		inflater.inflate(R.menu.review_menu, menu);
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_add_review).setVisible(false);
			menu.findItem(R.id.action_add_topic).setVisible(false);
			// Unlike the course list, refresh is hidden here as well.
			menu.findItem(R.id.action_menu_refresh).setVisible(false);

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No item is handled here; every selection falls through to the default.
		switch (item.getItemId()) {
		case R.id.action_menu_refresh:
			break;
		}
		return super.onOptionsItemSelected(item);

	}

}
