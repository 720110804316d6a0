/*
 * Lists the current user's school reviews fetched from the REST API and opens a tapped one in
 * UserViewReviewFragment. onCreate builds the adapter over the shared reviews list and starts the
 * fetch straight away, before any view exists. myReviewList sends the request with Basic
 * credentials, and its callbacks append the results, notify the adapter and show an empty-state
 * text. completeReviewListing records whether the latest fetch has finished.
 * setRefreshActionButtonState can only change the refresh item once onCreateOptionsMenu has stored
 * the menu, so onCreateView and onCreateOptionsMenu both re-apply the flag. contactSchool offers
 * call, email and website actions from a dialog.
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
import android.text.method.ScrollingMovementMethod;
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
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MyReviewListFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	Bundle bundle;
	private ListView myReviewList;

	/**
	 * Backing list shared with myReviewListAdaptor; the fetch appends to it, refresh clears it,
	 * and each change is followed by notifyDataSetChanged.
	 */
	LinkedList<SchoolReview> reviews = new LinkedList<SchoolReview>();
	/**
	 * Null until onCreateOptionsMenu runs; until then setRefreshActionButtonState has no effect.
	 */
	private Menu optionsMenu;
	/**
	 * Together with email and phoneNumber, read by the contactSchool dialog when the user picks a
	 * contact action.
	 */
	private String website;
	private String email;
	private String phoneNumber;
	private long rowId;
	static final String[] FROM = { "_id",
			"name" };
	static final int[] TO = { R.id.textSchoolName };
	LinearLayout layout;
	/**
	 * False while a fetch is in flight and true once either callback has run; it decides whether
	 * the refresh item shows a spinner.
	 */
	Boolean completeReviewListing = false;
	MyReviewListAdaptor myReviewListAdaptor;
	/**
	 * Empty-state message, created in onCreateView and added to the layout only when a fetch
	 * returns no reviews.
	 */
	TextView progressStatus; 
	ImageLoader imageLoader;

	RestClient rs;
	private static final String TAG = "MyReviewListActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rs = (RestClient) getActivity().getApplication();
		imageLoader = new ImageLoader(getActivity());
		bundle = getArguments();
		// The adapter has to exist before myReviewList runs, because the success callback notifies
		// it.
		myReviewListAdaptor = new MyReviewListAdaptor(getActivity(), reviews);
		myReviewList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		View rootView = inflater.inflate(R.layout.myreviews_list,
				container, false);

		myReviewList = (ListView) rootView
				.findViewById(R.id.myReviewList);
		myReviewList.setAdapter(myReviewListAdaptor);
		myReviewList.setOnItemClickListener(this);
		layout = (LinearLayout) rootView
				.findViewById(R.id.myreviewLayout);
		getActivity().setTitle("My Reviews");
		// The fetch may already be running or finished by now, so the spinner is set from the flag
		// rather than assumed.
		if (completeReviewListing == false) {
			setRefreshActionButtonState(true);
		}
		else
		{
			setRefreshActionButtonState(false);
		}
		// Built from the application context so it can be added to the layout later by the success
		// callback.
		progressStatus = new TextView(getActivity().getApplicationContext());
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long rowid) {
		// ArrayAdapter reports each row's id as its position, so rowid picks the same review as
		// position.
		SchoolReview c = (SchoolReview) parent
				.getItemAtPosition((int) rowid);

		Bundle bundle = new Bundle();

		bundle.putLong("id", c.getId());
		bundle.putLong("schoolid", (c.getSchoolId()));
		bundle.putString("reviewTitle", c.getReviewTitle());
		bundle.putString("expectionsMet", c.getExpectionsMet());
		bundle.putString("expectionsNotMet", c.getExpectionsNotMet());
		bundle.putString("advice", c.getAdvice());
		// Each rating goes through intValue, so any fractional part is dropped before it is stored
		// as a float: 3.7 would arrive as 3.0.
		bundle.putFloat("ratingBarFacilities", c.getFaculties().intValue());
		bundle.putFloat("ratingBarCorruption", c.getCorruption().intValue());
		bundle.putFloat("ratingBarCourses", c.getCoursesOffered().intValue());
		bundle.putFloat("ratingBarDormsAndhostel", c.getDormsAndhostel()
				.intValue());
		bundle.putFloat("ratingBarEducation", c.getEducationalStandard()
				.intValue());
		bundle.putFloat("ratingBarExtraCurriculum", c.getExtraCurricular()
				.intValue());
		bundle.putFloat("ratingBarOffCampusHousing", c.getOffCampusHousing()
				.intValue());
		bundle.putFloat("ratingBarSchoolFees", c.getSchoolFees().intValue());
		bundle.putFloat("ratingBarSurroundingAreas",
				c.getSurroundingAreas().intValue());
		bundle.putFloat("ratingBarTeaching", c.getTeachingStaff().intValue());
        bundle.putBoolean("approved", c.getApproved());
        // Flags the review as the user's own for the detail screen.
        bundle.putBoolean("myReview", true);
		

		((FragmentContainerActivity)getActivity()).setHomeActive(false);
		// Home is marked inactive before the detail fragment replaces the list.
		Fragment fragment = new UserViewReviewFragment();
		fragment.setArguments(bundle);
		
		FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.frame_container, fragment);
        // On the back stack, so back returns to this list.
        transaction.addToBackStack(null);
        transaction.commit();
		
	}

	/**
	 * Adapter that renders each SchoolReview with school name, reviewer, title, date, average
	 * rating, recommendation count, profile photo and an approval highlight.
	 */
	class MyReviewListAdaptor extends ArrayAdapter<SchoolReview> implements
			SectionIndexer {
		String[] sections;
		LayoutInflater inflater;
		HashMap<String, Integer> alphaIndexer;

		public MyReviewListAdaptor(Context context,
				LinkedList<SchoolReview> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getPositionForSection(int section) {
			return alphaIndexer.get(sections[section]);
		}

		@Override
		public int getSectionForPosition(int arg0) {
			return 1;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

		/**
		 * Reuses convertView when given one, so every field set here, including the image and
		 * background, must be set or cleared on each call to avoid showing the previous review's
		 * data.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			SchoolReview sc;

			sc = getItem(position);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.myreviews_detail,
						parent, false);
			}

				TextView reviewerName = (TextView) convertView
						.findViewById(R.id.reviewerName);
				reviewerName.setMovementMethod(new ScrollingMovementMethod());
				final ImageView reviewerImage = (ImageView) convertView
						.findViewById(R.id.reviewImage);
				TextView schoolTitle = (TextView) convertView
						.findViewById(R.id.myReviewSchoolName);
				TextView reviewTitle = (TextView) convertView
						.findViewById(R.id.myreviewstitle);
				TextView createdDate = (TextView) convertView
						.findViewById(R.id.myReviewCreatedDate);
				TextView recommendLabel = (TextView) convertView
						.findViewById(R.id.recommendLabel);

				LinearLayout layout;
				RatingBar rating = (RatingBar) convertView
						.findViewById(R.id.rating);
				// The average rating is truncated to a whole number before the bar shows it.
				rating.setRating(sc.getAverageRating().intValue());
				layout = (LinearLayout) convertView
						.findViewById(R.id.linearLayout2);

				schoolTitle.setText(sc.getSchoolName());
				reviewerName.setText(sc.getUsername());
				reviewTitle.setText(sc.getReviewTitle());
                final Boolean approvedReview = sc.getApproved();
				// The pattern prints a two-digit day, abbreviated month name and four-digit year
				// after "Reviewed : ".
				SimpleDateFormat inputDate = new SimpleDateFormat(
						"dd MMM, yyyy");
				createdDate.setText("Reviewed : " + inputDate.format(sc.getDateCreated()));
				String recommendReview;
				// With at least one opinion the label counts recommendations, for example 3 and 5
				// give "3 out of 5 people  recommended this review"; zero or fewer opinions give
				// the fixed text.
				if (sc.getTotalOpinion().intValue() > 0) {
					recommendReview = sc.getTotalRecommend()
							+ " out of "
							+ sc.getTotalOpinion() + " people "
							+ " recommended this review";
				} else {
					recommendReview = "Nobody recommended this review";
				}
				recommendLabel.setText(recommendReview);

				// The photo URL joins the base_url string resource, the loadProfilePhoto path and
				// the picture name, and ImageLoader loads it into the view.
				String profilePic = sc.getPicture();
				if (profilePic != null) {
					String picturePath = getString(R.string.base_url)
							+ "loginUser/loadProfilePhoto?image="
							+ profilePic;
					reviewerImage.setTag("100");
					imageLoader.DisplayImage(picturePath, reviewerImage);
				} else {
					// Clearing the drawable keeps a recycled row from showing another reviewer's
					// photo.
					reviewerImage.setImageDrawable(null);
				}
				
				// Unapproved reviews get the unapproved_review_bg colour; approved ones have any
				// background removed, which also resets recycled rows.
				if (!approvedReview) {
					layout.setBackgroundColor(getResources().getColor(
							R.color.unapproved_review_bg));
				} else {
					layout.setBackgroundResource(0);
				}

			return convertView;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shows a dialog listing the given action labels, or a non-cancelable "No Contact Information
	 * available" notice when the list is empty.
	 */
	public void contactSchool(List<String> functions) {
		if (functions.size() > 0) {
			final CharSequence[] items = new String[functions.size()];

			for (int i = 0; i < functions.size(); i++) {
				items[i] = functions.get(i);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Contact School");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Actions are matched by their exact label text, so labels other than "Call",
					// "By Email" and "Visit website" do nothing when tapped.
					if (items[item].equals("Call")) {
						dialog.cancel();
						String uri = "tel:" + phoneNumber.trim();
						// ACTION_CALL dials the trimmed phone number directly rather than opening
						// the dialer.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse(uri));
						startActivity(intent);
					} else if (items[item].equals("By Email")) {
						dialog.cancel();
						Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);

						// The email intent carries only the recipient address and is shown through
						// a chooser.
						emailIntent.setType("plain/text");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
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
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Stores the menu for setRefreshActionButtonState, hides the search, add-review and add-topic
	 * items, then syncs the spinner with the fetch state.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		this.optionsMenu = menu;
		inflater.inflate(R.menu.review_menu, menu);
		
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_add_review).setVisible(false);
			menu.findItem(R.id.action_add_topic).setVisible(false);
		}
		if (completeReviewListing == false) {
			setRefreshActionButtonState(true);
		}
		else
		{
			setRefreshActionButtonState(false);
		}

	}

	/**
	 * Puts an indeterminate progress view in the refresh item while refreshing, and restores the
	 * plain item otherwise; it needs the stored menu and a refresh item.
	 */
	public void setRefreshActionButtonState(final boolean refreshing) {
		if (optionsMenu != null) {
			final MenuItem refreshItem = optionsMenu
					.findItem(R.id.action_menu_refresh);
			if (refreshItem != null) {
				if (refreshing) {
					refreshItem
							.setActionView(R.layout.actionbar_indeterminate_progress);
					// A new fetch removes any empty-state message still shown, so it is not added
					// a second time if the next fetch is empty too.
					if (progressStatus != null && progressStatus.getVisibility() == View.VISIBLE) {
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
		boolean status;

		// Handle item selection
		switch (item.getItemId()) {
		// Marks home as active before going back.
		case android.R.id.home:
	        	((FragmentContainerActivity)getActivity()).setHomeActive(true);
	            getActivity().onBackPressed();
	            status = true;
	            break;
		// The list is cleared before refetching because the success callback appends instead of
		// replacing.
		case R.id.action_menu_refresh:
			reviews.clear();
			myReviewListAdaptor.notifyDataSetChanged();
			myReviewList();
			status = true;
			break;
		default:
			status = super.onOptionsItemSelected(item);
		}
		return status;
	}

	/**
	 * Starts one fetch of the user's reviews: it resets the finished flag, shows the spinner, and
	 * only if Utils.isFragmentUIActive reports the fragment active does it send the request.
	 */
	public void myReviewList() {
		this.completeReviewListing = false;
		this.setRefreshActionButtonState(true);
		if (Utils.isFragmentUIActive(this))
    	{
			// The Authorization value is "Basic " followed by the credentials that
			// Utils.loadCredentials returns.
			rs.apiService.getMyReviews("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), new Callback<List<SchoolReview>>() {
		        @Override
		        public void failure(RetrofitError error) {
					// Callbacks can arrive after the fragment has gone, so each one checks that it
					// is still active before touching views.
					if (Utils.isFragmentUIActive(MyReviewListFragment.this))
			    	{
			        	rs.displayError(getActivity(), error);

			        	completeReviewListing = true;
						setRefreshActionButtonState(false);			        
			    	}
					
		        }

		        @Override
		        public void success(List<SchoolReview> result, Response response) {
					// The fetch is marked complete before the list changes, so the spinner stops
					// whatever the result.
					if (Utils.isFragmentUIActive(MyReviewListFragment.this))
			    	{
						completeReviewListing = true;
						setRefreshActionButtonState(false);
						
						for (SchoolReview review : result) {
							reviews.add(review);
						}
	
						myReviewListAdaptor.notifyDataSetChanged();
						// An empty result hides the list and adds the empty-state message to the
						// layout; any reviews make the list visible again.
						if (reviews.size() == 0) {
							myReviewList.setVisibility(View.GONE);
	
							progressStatus.setText("You have not reviewed any school");
							progressStatus.setPadding(10, 10, 0, 0);
							progressStatus.setTextColor(Color.BLACK);
							layout.addView(progressStatus);
						} else {
							myReviewList.setVisibility(View.VISIBLE);
						}
			    	}
		        }
		    });
		}
	}
}
