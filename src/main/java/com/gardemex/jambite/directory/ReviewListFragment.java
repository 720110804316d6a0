/*
 * Shows the reviews of one school in a list, fetched from the REST service using the school id
 * from the fragment arguments. onCreate builds the adapter over a shared LinkedList and starts the
 * request. The Retrofit callback later appends results to that same list and notifies the adapter.
 * completeReviewListing and setRefreshActionButtonState keep the action bar spinner in step with
 * the request. Tapping a review copies its fields into a bundle and swaps in
 * UserViewReviewFragment, while the menu either opens the add-review screen or clears the list and
 * fetches again; an empty result hides the list behind a plain text label.
 */
package com.gardemex.jambite.directory;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.domain.directory.SchoolReview;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReviewListFragment extends Fragment implements
AdapterView.OnItemClickListener {

	private static final String TAG = "ReviewListActivity";
	/**
	 * Application object cast to RestClient; reviewList uses its apiService for the request and
	 * its displayError for failures.
	 */
	RestClient application;
	ReviewListAdaptor reviewListAdaptor;
	private ListView reviewList;
	private Menu optionsMenu;
	/**
	 * Backing list shared with reviewListAdaptor, so the screen is updated by adding to or
	 * clearing this list and then calling notifyDataSetChanged.
	 */
	LinkedList<SchoolReview> reviews;
	static final String[] FROM = { BaseColumns._ID, "name" };
	static final int[] TO = { R.id.textSchoolName };
	private long rowId;
	Bundle bundle;
	private String phoneNumber, website, email;
	ImageLoader imageLoader;
	/**
	 * False while a review request is in flight and true once it has succeeded or failed;
	 * onCreateView and onCreateOptionsMenu read it to decide whether the spinner should show.
	 */
	Boolean completeReviewListing = false;
	LinearLayout layout;
	/**
	 * Label for the empty-result message; only the success callback adds it to layout, and
	 * switching the spinner on takes it out again.
	 */
	TextView progressStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the application class to be RestClient; any other application class
		// throws ClassCastException here.
		application = (RestClient) (getActivity()).getApplication();
		imageLoader = new ImageLoader(getActivity());
		bundle = getArguments();

		reviews = new LinkedList<SchoolReview>();
		// The adapter is built over the still empty list, so its section index is computed from no
		// items.
		reviewListAdaptor = new ReviewListAdaptor(getActivity()
				.getApplicationContext(), reviews);
		// Runs the fetch once per fragment instance; the spinner call inside it has no effect yet
		// because optionsMenu is still null.
		reviewList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.myreviews_list, container,
				false);
		reviewList = (ListView) rootView.findViewById(R.id.myReviewList);
		reviewList.setAdapter(reviewListAdaptor);
		reviewList.setOnItemClickListener(this);
		layout = (LinearLayout) rootView.findViewById(R.id.myreviewLayout);
		// Built in code rather than taken from the layout, so it can be added to layout only when
		// there are no reviews.
		progressStatus = new TextView(getActivity().getApplicationContext());
		getActivity().setTitle("Reviews");
		// If the menu has not been created yet this does nothing, and onCreateOptionsMenu applies
		// the same state once it exists.
		if(completeReviewListing==false){
			setRefreshActionButtonState(true);
		}else{
			setRefreshActionButtonState(false);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long rowid) {

		Bundle bundle = new Bundle();
		// ArrayAdapter reports each item's id as its position, so the row id passed here finds the
		// tapped review.
		SchoolReview c = (SchoolReview) parent.getItemAtPosition((int) rowid);
		bundle.putLong("id", c.getId());
		bundle.putLong("schoolid", c.getSchoolId());
		bundle.putString("reviewTitle", c.getReviewTitle());
		bundle.putString("expectionsMet", c.getExpectionsMet());
		bundle.putString("expectionsNotMet", c.getExpectionsNotMet());
		bundle.putString("advice", c.getAdvice());
		// intValue keeps only the whole part of each rating before it is stored as a float, so a
		// rating of 3.7 arrives as 3.0.
		bundle.putFloat("ratingBarFacilities", c.getFaculties().intValue());
		bundle.putFloat("ratingBarCorruption", c.getCorruption().intValue());
		bundle.putFloat("ratingBarCourses", c.getCoursesOffered().intValue());
		bundle.putFloat("ratingBarDormsAndhostel", c.getDormsAndhostel().intValue());
		bundle.putFloat("ratingBarEducation", c.getEducationalStandard().intValue());
		bundle.putFloat("ratingBarExtraCurriculum", c.getExtraCurricular().intValue());
		bundle.putFloat("ratingBarOffCampusHousing", c.getOffCampusHousing().intValue());
		bundle.putFloat("ratingBarSchoolFees", c.getSchoolFees().intValue());
		bundle.putFloat("ratingBarSurroundingAreas", c.getSurroundingAreas().intValue());
		bundle.putFloat("ratingBarTeaching", c.getTeachingStaff().intValue());
		bundle.putBoolean("approved", c.getApproved());

		Fragment fragment = new UserViewReviewFragment();
		fragment.setArguments(bundle);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Replacing with a back stack entry keeps this fragment instance, so on going back
		// onCreateView runs again over the kept list while onCreate, and with it the fetch, does
		// not.
		transaction.replace(R.id.frame_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows the given labels as a chooser, and only the exact texts "Call", "By Email" and "Visit
	 * website" start an action, using the phoneNumber, email and website fields. An empty list
	 * instead shows a message dialog that only its Ok button closes.
	 */
	public void contactSchool(List<String> arry) {

		if (arry.size() > 0) {
			final CharSequence[] items = new String[arry.size()];
			for (int k = 0; k < arry.size(); k++) {
				items[k] = arry.get(k);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Contact School");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (items[item].equals("Call")) {
						dialog.cancel();
						String uri = "tel:" + phoneNumber.trim();
						// ACTION_CALL places the call directly instead of opening the dialer,
						// which needs the CALL_PHONE permission.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse(uri));
						startActivity(intent);
					} else if (items[item].equals("By Email")) {
						dialog.cancel();
						Intent emailIntent = new Intent(Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[] { email });
						startActivity(Intent.createChooser(emailIntent,
								"Send mail..."));
					} else if (items[item].equals("Visit website")) {
						dialog.cancel();
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://" + website));
						startActivity(i);
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("No Contact Information available")
			.setCancelable(false)
			.setNegativeButton("Ok",
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so that setRefreshActionButtonState can reach the refresh item later, including
		// from the network callbacks.
		optionsMenu = menu;
		inflater.inflate(R.menu.review_menu, menu);
		if (menu != null) {
			// The search and add-topic entries of the shared review menu are hidden on this
			// screen.
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_add_topic).setVisible(false);
		}
		if(completeReviewListing==false){
			setRefreshActionButtonState(true);
		}else{
			setRefreshActionButtonState(false);
		}

	}
	/**
	 * While refreshing, an indeterminate progress view replaces the refresh item and the
	 * empty-result label is taken off the screen; otherwise the plain item comes back. This does
	 * nothing until the menu has been created.
	 */
	public void setRefreshActionButtonState(boolean refreshing) {
		if (optionsMenu != null) {
			final MenuItem refreshItem = optionsMenu
					.findItem(R.id.action_menu_refresh);
			if (refreshItem != null) {
				if (refreshing) {
					refreshItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
					// A new TextView is VISIBLE by default, so this check also passes when the
					// label was never added, and the removal then has nothing to take out.
					if (progressStatus != null
							&& progressStatus.getVisibility() == View.VISIBLE) {
						layout.removeView(progressStatus);
					}
				} else {
					refreshItem.setActionView(null);
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			getActivity().onBackPressed();
			return true;
		case R.id.action_menu_refresh:
			// Clearing first matters because the success callback appends to the list; without it
			// a refresh would show every review twice.
			reviews.clear();
			reviewListAdaptor.notifyDataSetChanged();
			reviewList();
			return true;
		case R.id.action_add_review:
			// Forwards the school details from this fragment's arguments to the add-review screen;
			// any key that is missing arrives as null, 0 or false.
			Bundle b = new Bundle();
			b.putLong("schoolID", bundle.getLong("schoolID"));
			b.putString("school_name", bundle.getString("school_name"));
			b.putString("website", bundle.getString("website"));
			b.putInt("reviewCount", bundle.getInt("reviewCount"));
			b.putInt("reviewRating", bundle.getInt("reviewRating"));
			b.putString("telephone", bundle.getString("telephone"));
			b.putString("address", bundle.getString("address"));
			b.putString("city_state", bundle.getString("city_state"));
			b.putBoolean("favorite", bundle.getBoolean("favorite"));

			
			((FragmentContainerActivity) getActivity()).setHomeActive(false);
			UserAddReviewFragment UserAddReviewActivityfragment = new UserAddReviewFragment();
			FragmentManager fm1 = getFragmentManager();
			UserAddReviewActivityfragment.setArguments(b);
			FragmentTransaction transaction1 = fm1.beginTransaction();
			transaction1.replace(R.id.frame_container,
					UserAddReviewActivityfragment);
			transaction1.addToBackStack(null);
			transaction1.commit();

			return true;

		case R.id.action_search:
			// Builds the filter arguments from the search state in this fragment's arguments,
			// passing schoolSearchQuery on under the key filterQuery.
			Bundle bd = new Bundle();
			bd.putString("filterQuery", bundle.getString("schoolSearchQuery"));
			bd.putString("selectedSchoolListTab",
					bundle.getString("selectedSchoolListTab"));
			bd.putBoolean("filterSearchByPosition",
					bundle.getBoolean("filterSearchByPosition"));
			bd.putInt("distFromSchool", bundle.getInt("distFromSchool"));
			FilterFragment fragment = new FilterFragment();
			FragmentManager fm = getFragmentManager();
			fragment.setArguments(bd);
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.frame_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}





	/**
	 * The section index is computed once in the constructor from the items present at that moment,
	 * so reviews added later are not indexed.
	 */
	class ReviewListAdaptor extends ArrayAdapter<SchoolReview> implements
	SectionIndexer {

		LayoutInflater inflater;

		HashMap<String, Integer> alphaIndexer;
		String[] sections;
		public ReviewListAdaptor(Context context,
				LinkedList<SchoolReview> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Maps each upper-cased full title to the index of its first occurrence; titles "Good"
			// at 0 and "good" at 2 give the single key "GOOD" with value 0.
			alphaIndexer = new HashMap<String, Integer>();
			int size = items.size();
			for (int x = 0; x < size; x++) {
				SchoolReview s = items.get(x);
				String ch = s.getReviewTitle();
				// HashMap will prevent duplicates
				ch = ch.toUpperCase();
				if (!alphaIndexer.containsKey(ch))
					alphaIndexer.put(ch, x);
			}
			Set<String> sectionLetters = alphaIndexer.keySet();
			// create a list from the set to sort
			ArrayList<String> sectionList = new ArrayList<String>(
					sectionLetters);
			// The sorted keys become the section labels, and getPositionForSection maps a section
			// number back through alphaIndexer to a list position.
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);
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

			// Rows are recycled, so a non-null convertView already holds the detail layout and
			// only its contents are rewritten below.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.school_reviews_detail, parent, false);
			}
			SchoolReview sc = (SchoolReview) getItem(position);
			TextView reviewerName = (TextView) convertView
					.findViewById(R.id.reviewerName);
			TextView reviewTitle = (TextView) convertView
					.findViewById(R.id.myreviewstitle);
			ImageView reviewerImage = (ImageView) convertView
					.findViewById(R.id.reviewImage);
			TextView createdDate = (TextView) convertView
					.findViewById(R.id.myReviewCreatedDate);
			TextView recommendLabel = (TextView) convertView
					.findViewById(R.id.recommendLabel);

			RatingBar rating = (RatingBar) convertView
					.findViewById(R.id.rating);
			// The average is cut to a whole number before display, so 4.6 shows as 4.0.
			rating.setRating(sc.getAverageRating().intValue());

			reviewerName.setText(sc.getUsername());
			reviewTitle.setText(sc.getReviewTitle());
			createdDate.setText(FragmentContainerActivity
					.returnFormattedString(sc.getDateCreated().toString()));
			SimpleDateFormat inputDate = new SimpleDateFormat(
					"dd MMM, yyyy");
			// This second setText replaces the first, so the row shows "Reviewed : " followed by
			// the date in dd MMM, yyyy form.
			createdDate.setText("Reviewed : "
					+ inputDate.format(sc.getDateCreated()));
			String recommendReview;
			// A total of zero or less selects the fixed text; with 3 recommendations out of 5
			// opinions the label reads "3 out of 5 people  recommended this review".
			if (sc.getTotalOpinion() <= 0) {
				recommendReview = "Nobody recommended this review";
			} else {
				recommendReview = sc.getTotalRecommend() + " out of "
						+ sc.getTotalOpinion()
						+ " people  recommended this review";
			}
			recommendLabel.setText(recommendReview);
			String profilePic = sc.getPicture();
			// The photo URL joins the base_url string resource, the profile photo endpoint and the
			// picture name. With no picture the image is cleared, so a recycled row does not keep
			// the previous reviewer's photo.
			if (profilePic != null) {
				String picturePath = getString(R.string.base_url)
						+ "loginUser/loadProfilePhoto?image=" + profilePic;
				reviewerImage.setTag("100");
				imageLoader.DisplayImage(picturePath, reviewerImage);
			} else {
				reviewerImage.setImageDrawable(null);
			}
			return convertView;

		}

	}

	/**
	 * Marks the listing as incomplete and shows the spinner, then sends the request only when
	 * Utils.isFragmentUIActive reports true. Each callback checks again, because the response
	 * arrives later and the fragment may have left the screen by then.
	 */
	public void reviewList() {
		completeReviewListing = false;
		setRefreshActionButtonState(true);
		if (Utils.isFragmentUIActive(this)) {
			// Sends a Basic authorization value built from the stored credentials, together with
			// the schoolID argument, which reads as 0 when absent.
			application.apiService.getSchoolReviews("Basic " + Utils.
					loadCredentials(getActivity().getApplicationContext()),bundle.getLong("schoolID"),
					new Callback<List<SchoolReview>>() {
				@Override
				public void failure(RetrofitError error) {

					if (Utils.isFragmentUIActive(ReviewListFragment.this)) {
						
						// On failure the error is reported through the application and the spinner
						// stops, leaving the list as it was.
						application.displayError(getActivity(),
								error);

						completeReviewListing = true; 
						setRefreshActionButtonState(false);
					}
				}

				@Override
				public void success(List<SchoolReview> result,
						Response response) {
					if (Utils.isFragmentUIActive(ReviewListFragment.this)) {
						completeReviewListing = true;
						setRefreshActionButtonState(false);
						// Results are appended rather than assigned, which is why the refresh path
						// clears reviews first.
						for (SchoolReview reviews1 : result) {
							reviews.add(reviews1);
						}
						reviewListAdaptor.notifyDataSetChanged();
						reviewList.setVisibility(View.VISIBLE);

						if (reviews.size() == 0) {
							reviewList.setVisibility(View.GONE);
							
							
							
							// Taking the label out before adding it keeps a repeated empty result
							// from adding the same view twice, which ViewGroup rejects for a view
							// that already has a parent.
							if (progressStatus != null
									&& progressStatus.getVisibility() == View.VISIBLE) {
								layout.removeView(progressStatus);
							}
							progressStatus.setText("No Review for this school");
							progressStatus.setPadding(10, 10, 0, 0);
							progressStatus.setTextColor(Color.BLACK);
							progressStatus.setGravity(Gravity.TOP);
							layout.addView(progressStatus);
						}
					}
				}
			});
		}
	}
}
