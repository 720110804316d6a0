/*
 * Shows one faculty's courses at a school, with a header of school details taken from the fragment
 * arguments, and pages the course list in from the REST service. onCreate reads the arguments and
 * calls getCourseList, which clears the shared courses list and calls getAllCourses. Each
 * successful page goes to manageResult, which appends it through publishList and asks for the next
 * offset until a short or empty page ends paging in onListComplete. completeCourseListing is set
 * by these callbacks and read by onCreateView and onCreateOptionsMenu to decide whether the
 * refresh item shows progress. Tapping a course opens CourseDetailFragment, the star image toggles
 * the school as a favorite through API calls, and the menu offers refresh, reviews and contact
 * actions.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.domain.directory.Course;
import com.gardemex.jambite.messaging.MessageRQ;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;

public class CourseListFragment extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	private static final String TAG = "CourseListActivity";
	private TextView schoolNameTextView;
	private TextView facultyNameTextView;

	private TextView schoolAddressTextView;
	private TextView schoolPhoneTextView;
	private TextView schoolWebsiteTextView;
	private TextView reviewTextView;

	private ImageView image;
	/**
	 * Read from the arguments and passed back unchanged to the detail fragment in onItemClick.
	 */
	private Integer distFromSchool;

	private TextView state;

	private RatingBar reviewRating;
	private String reviewtext;
	private ListView courseList;
	/**
	 * The "faculty_id" argument, sent to getFacultyCourses to choose whose courses are listed.
	 */
	private long rowId;
	/**
	 * The fragment's own arguments object. onItemClick and the favorite toggle write into it, so
	 * screens later given this bundle see those values.
	 */
	Bundle bundle;
	RestClient application;

	CourseListAdaptor courseAdaptor;

	private String selectedSchoolListTab, website, phoneNumber, email;
	private Boolean filterSearchByPosition;
	private long schoolId;

	/**
	 * Base id matched in onClick: this value places a call, +1 sends email and +2 opens the
	 * website.
	 */
	private static final int INTERACTIONS_ID = 1000;

	/**
	 * Backing list shared with courseAdaptor. getCourseList clears it and publishList appends to
	 * it, so the adapter shows both changes after notifyDataSetChanged.
	 */
	ArrayList<Course> courses = new ArrayList<Course>();

	/**
	 * False while pages are still being fetched. It becomes true when a request fails or when
	 * paging ends.
	 */
	Boolean completeCourseListing = false;

	/**
	 * Scroll position saved in onPause and restored in onResume. The -1 start means no position
	 * has been saved yet.
	 */
	private int nameListIndex = -1, nameListTop = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Application must be a RestClient, which supplies apiService, saved preferences and
		// error display.
		application = (RestClient) getActivity().getApplication();
		bundle = getArguments();
		rowId = bundle.getLong("faculty_id");
		distFromSchool = bundle.getInt("distFromSchool");

		selectedSchoolListTab = bundle.getString("selectedSchoolListTab") == null ? null
				: bundle.getString("selectedSchoolListTab");
		filterSearchByPosition = bundle.getBoolean("filterSearchByPosition");
		schoolId = bundle.getLong("sid");

		// The adapter is created before any view exists so that the fetch started next can publish
		// into it.
		courseAdaptor = new CourseListAdaptor(getActivity()
				.getApplicationContext(), courses);
		// The fetch starts before onCreateView, so the menu may not exist yet.
		// setRefreshActionButtonState then does nothing, and onCreateOptionsMenu reapplies the
		// state from completeCourseListing.
		getCourseList();
	}

	public void getCourseList() {

		// Clearing the list and resetting the flag restarts the listing from the first page, as
		// the refresh menu item needs.
		courses.clear();
		completeCourseListing = false;

		// The menu is touched only while the fragment UI is active.
		if (Utils.isFragmentUIActive(this)) {
			setRefreshActionButtonState(true);
		}

		MessageRQ sr = new MessageRQ();
		// A page size of 10 matches the threshold in manageResult: a page with fewer than 10
		// courses ends paging.
		sr.setMax(10);
		getAllCourses(sr);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
		View rootView;
		rootView = inflater.inflate(R.layout.course_list, container, false);

		courseList = (ListView) rootView.findViewById(R.id.courselist);

		// Set Empty View
		courseList.setEmptyView(rootView.findViewById(android.R.id.empty));

		// Item Click Listener
		courseList.setOnItemClickListener(this);

		// Set Adapter
		courseList.setAdapter(courseAdaptor);

		schoolNameTextView = (TextView) rootView
				.findViewById(R.id.titleSchoolName);

		schoolAddressTextView = (TextView) rootView.findViewById(R.id.address);

		schoolPhoneTextView = (TextView) rootView.findViewById(R.id.phone);

		schoolWebsiteTextView = (TextView) rootView.findViewById(R.id.website);
		facultyNameTextView = (TextView) rootView.findViewById(R.id.facultyName);
		state = (TextView) rootView.findViewById(R.id.state);

		reviewTextView = (TextView) rootView
				.findViewById(R.id.viewreview);

		reviewRating = (RatingBar) rootView
				.findViewById(R.id.schDetailReviewratingBar);

		image = (ImageView) rootView.findViewById(R.id.imageView1);

		image.setOnClickListener(this);

		facultyNameTextView.setText(bundle.getString("faculty_name"));

		schoolNameTextView.setText(bundle.getString("school_name"));

		// Each optional detail is shown only when its argument is present and nonblank. Otherwise
		// the view is set to GONE so it takes no space.
		if (bundle.getString("address") != null
				&& bundle.getString("address").trim().length() > 0) {
			schoolAddressTextView.setText(bundle.getString("address"));
		} else {
			schoolAddressTextView.setVisibility(View.GONE);
		}
		if (bundle.getString("city_state") != null
				&& bundle.getString("city_state").trim().length() > 0) {
			state.setText(bundle.getString("city_state"));
		} else {
			state.setVisibility(View.GONE);
		}

		if (bundle.getString("website") != null
				&& bundle.getString("website").trim().length() > 0) {
			schoolWebsiteTextView.setText(FragmentContainerActivity
					.returnFormattedWebsiteUrl(bundle.getString("website")));

			this.website = bundle.getString("website");
		} else {
			schoolWebsiteTextView.setVisibility(View.GONE);
		}
		if (bundle.getString("telephone") != null
				&& bundle.getString("telephone").trim().length() > 0) {
			schoolPhoneTextView.setText(bundle.getString("telephone"));
			
			this.phoneNumber = bundle.getString("telephone");
		} else {
			schoolPhoneTextView.setVisibility(View.GONE);
		}

		// Tag layout: index 0 holds schoolId, and index 1 holds the favorite flag, 1 for followed
		// and 0 for not. onClick reads and flips index 1.
		ArrayList<Long> tags = new ArrayList<Long>();
		tags.add(schoolId);
		if (bundle.getBoolean("favorite") != true) {
			image.setImageResource(android.R.drawable.btn_star_big_off);
			tags.add(0L);
		} else {
			image.setImageResource(android.R.drawable.btn_star_big_on);
			tags.add(1L);
		}
		image.setTag(tags);

		// Review label examples: a count of 0 or less gives "NO Reviews", 1 gives "1 Review", and
		// 5 gives "5 Reviews".
		reviewtext = " ";
		if (bundle.getInt("reviewCount") <= 0)
			reviewtext = "NO Reviews";
		else if (bundle.getInt("reviewCount") == 1) {
			reviewtext =  "1 Review";
		} else {
			reviewtext = bundle.getInt("reviewCount") + " Reviews";
		}
		reviewTextView.setText(reviewtext);

		reviewRating.setRating(bundle.getInt("reviewRating"));

		getActivity().setTitle(null);
		// Reapplies the progress state because the view can be recreated after the fetch has
		// already finished.
		if (!completeCourseListing) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		courseList.setAdapter(courseAdaptor);
		// Restores the scroll saved in onPause, for example when coming back from the detail
		// screen on the back stack.
		courseList.setSelectionFromTop(nameListIndex, nameListTop);
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// Records the first visible row and its pixel offset from the top. Any exception is
			// printed and ignored so that pausing cannot fail.
			nameListIndex = courseList.getFirstVisiblePosition();
			View v = courseList.getChildAt(0);
			nameListTop = (v == null) ? 0 : v.getTop();
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		// Get Data From Item Clicked
		Course c = (Course) parent.getItemAtPosition((int) id);

		// Course fields are added to the same arguments bundle, so the detail screen also receives
		// school fields such as school_name.
		bundle.putLong("id", c.getId());
		bundle.putString("course_name", c.getName());

		bundle.putString("directEntry", c.getDirectEntry());
		bundle.putString("utme", c.getUtme());
		bundle.putString("utmeSubject", c.getUtmeSubject());
		bundle.putString("selectedSchoolListTab", selectedSchoolListTab);
		bundle.putBoolean("filterSearchByPosition", filterSearchByPosition);
		bundle.putInt("distFromSchool", distFromSchool);

		// Set Home State
		((FragmentContainerActivity) getActivity()).setHomeActive(false);

		// Replace Fragment
		CourseDetailFragment fragment = new CourseDetailFragment();
		fragment.setArguments(bundle);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Adding to the back stack makes Back return to this list, where onResume restores the
		// scroll.
		transaction.replace(R.id.frame_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();

	}

	public void setRefreshActionButtonState(final boolean refreshing) {
		// Does nothing until the menu is inflated or when the menu lacks a refresh item. true
		// swaps in the indeterminate progress layout, and false restores the normal icon.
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

	/*
	 * Method to pop up a dialog containing the various ways to contact the
	 * school
	 */
	public void contactSchool(final List<String> functions) {

		if (functions.size() > 0) {
			// The labels are copied into an array, and the click handler picks its action by
			// matching the label text. These strings must therefore match the ones added in
			// onOptionsItemSelected exactly.
			CharSequence[] items = new String[functions.size()];

			for (int i = 0; i < functions.size(); i++) {
				items[i] = functions.get(i);
			}

			final CharSequence[] items2 = items;

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Contact School");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (items2[item].equals("Call")) {

						dialog.cancel();
						String uri = "tel:" + phoneNumber.trim();
						// ACTION_CALL dials the number directly instead of opening the dialer.
						Intent intent = new Intent(Intent.ACTION_CALL);
						intent.setData(Uri.parse(uri));
						startActivity(intent);

					} else if (items2[item].equals("By Email")) {
						dialog.cancel();

						final Intent emailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						// The chooser lets the user pick any app that handles ACTION_SEND, with
						// the address prefilled in EXTRA_EMAIL.
						emailIntent.setType("plain/text");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { email });
						startActivity(Intent.createChooser(emailIntent,
								"Send mail..."));

					} else if (items2[item].equals("Visit website")) {
						dialog.cancel();
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse("http://" + website));
						startActivity(i);

					}

				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		} else {

			// With an empty list, a message dialog appears that cannot be cancelled and has only
			// an Ok button.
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
	public void onClick(View v) {

		// Dispatches on the id of the clicked view. The star image uses R.id.imageView1, and the
		// INTERACTIONS_ID cases match views that carry those ids.
		switch (v.getId()) {

		case INTERACTIONS_ID:

			String uri = "tel:" + phoneNumber.trim();
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse(uri));
			startActivity(intent);

			break;

		case INTERACTIONS_ID + 1:

			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { email });
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));

			break;

		case INTERACTIONS_ID + 2:

			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://" + website));
			startActivity(i);

			break;

		case R.id.imageView1:
			// The tag list set in onCreateView: index 0 is the school id and index 1 is the
			// current favorite flag.
			ArrayList<Long> tags = (ArrayList<Long>) v.getTag();
			Long check = tags.get(1);

			// A flag of 0 means the school is not followed, so this click follows it. Otherwise
			// the click unfollows it.
			if (check == (long) 0) {

				// Records the "hasUpdatedFavorite" preference, then sends the API request
				// asynchronously.
				application.savePreferences(application, "hasUpdatedFavorite",
						"true");
				addToFavorite(Long.parseLong(tags.get(0).toString()));

				// The static favoriteList, the star icon and the bundle change at once, without
				// waiting for the API result.
				FragmentContainerActivity.favoriteList.add(tags.get(0));

				((ImageView) v).setImageResource(android.R.drawable.btn_star_big_on);
				bundle.putBoolean("favorite", true);
				Toast.makeText(application,
						" You are now following " + schoolNameTextView.getText(),
						Toast.LENGTH_LONG).show();
				// Flips the flag so the next tap takes the other branch.
				tags.set(1, 1L);
			} else {
				application.savePreferences(application, "hasUpdatedFavorite",
						"true");
				removeFromFavorite(Long.parseLong(tags.get(0).toString()));
				FragmentContainerActivity.favoriteList.remove(tags.get(0));
				((ImageView) v).setImageResource(android.R.drawable.btn_star_big_off);

				bundle.putBoolean("favorite", false);
				Toast.makeText(application,
						" You just unfollowed " + schoolNameTextView.getText(),
						Toast.LENGTH_LONG).show();
				tags.set(1, 0L);
			}

			break;
		default:
			break;
		}

	}

	private Menu optionsMenu;

	/*
	 * Inflates the menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Keeps the menu so setRefreshActionButtonState can reach the refresh item later.
		optionsMenu = menu;
		inflater.inflate(R.menu.school_menu, menu);

		if (menu != null) {
			// The school menu's search item is hidden on this screen.
			menu.findItem(R.id.action_search).setVisible(false);
		}

		if (!completeCourseListing) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}

	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every listed id counts as handled. Other ids are passed to the superclass.
		boolean handled = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			break;

		case R.id.action_search:
			FilterFragment fragment = new FilterFragment();
			FragmentManager fm = getFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.replace(R.id.frame_container, fragment);
			transaction.addToBackStack(null);
			transaction.commit();

			break;
		case R.id.action_menu_refresh:
			getCourseList();
			break;
		case R.id.action_view_reviews:
			// The reviews screen gets a new bundle holding only schoolID and school_name.
			Bundle b = new Bundle();
			b.putLong("schoolID", schoolId);
			b.putString("school_name", bundle.getString("school_name"));

			// Replace Fragment
			ReviewListFragment ReviewListActivityfragment = new ReviewListFragment();
			FragmentManager fm1 = getFragmentManager();
			ReviewListActivityfragment.setArguments(b);
			FragmentTransaction transaction1 = fm1.beginTransaction();
			transaction1.replace(R.id.frame_container,
					ReviewListActivityfragment);
			transaction1.addToBackStack(null);
			transaction1.commit();
			break;

		case R.id.action_contact_school:

			// Actions are added in a fixed order: website, call, then email. An empty list makes
			// contactSchool show the no-information dialog.
			List<String> functions = new LinkedList<String>();

			if (website != null && website.trim().length() > 0) {
				functions.add("Visit website");
			}

			if (phoneNumber != null && phoneNumber.trim().length() > 0) {
				functions.add("Call");
			}

			if (email != null && email.trim().length() > 0) {
				functions.add("By Email");
			}

			contactSchool(functions);
			break;
		
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}
	/*
	 * The Adapter holds the list of courses and provides an alphabetical
	 * section index over their names
	 */
	class CourseListAdaptor extends ArrayAdapter<Course> implements SectionIndexer {
		/**
		 * A single holder field is reassigned on each getView call to the holder of the row being
		 * bound.
		 */
		ViewHolder viewHolder;

		LayoutInflater inflater;
		HashMap<String, Integer> alphaIndexer;
		String[] sections;

		public CourseListAdaptor(Context context, ArrayList<Course> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Maps each uppercased full course name to its first index in items, using the list as
			// it is when the adapter is built. For example, ["Law", "law", "Art"] gives {LAW: 0,
			// ART: 2} and sorted sections [ART, LAW].
			alphaIndexer = new HashMap<String, Integer>();
			int size = items.size();

			for (int x = 0; x < size; x++) {
				Course s = items.get(x);
				// get the course name
				String ch = s.getName();
				// convert to uppercase otherwise lowercase a -z will be sorted
				// after upper A-Z
				ch = ch.toUpperCase();
				// put only if the key does not exist
				if (!alphaIndexer.containsKey(ch))
					alphaIndexer.put(ch, x);
			}

			Set<String> sectionLetters = alphaIndexer.keySet();

			// create a list from the set to sort
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

			Collections.sort(sectionList);

			sections = new String[sectionList.size()];

			sectionList.toArray(sections);
		}

		public int getPositionForSection(int section) {
			// Returns the first list index of the name at the given sorted section. For example,
			// section 1 (LAW) gives index 0.
			return alphaIndexer.get(sections[section]);
		}

		public int getSectionForPosition(int position) {
			return 1;
		}

		public Object[] getSections() {
			return sections;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// Get Data From Item
			Course sc = getItem(position);

			if (rowView == null) {
				// A row is inflated only when there is no recycled view. Its holder is stored as
				// the tag so later binds skip findViewById.
				rowView = inflater.inflate(R.layout.single_row, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.facultyName = (TextView) rowView.findViewById(R.id.singlelist);

				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) rowView.getTag();
			}
			// The holder field is named facultyName but shows the course name after formatting.
			viewHolder.facultyName.setText(FragmentContainerActivity
					.returnFormattedString(sc.getName()));

			return rowView;
		}
	}

	static class ViewHolder {
		TextView facultyName;

	}

	static final String[] FROM = { "_id", "name" };

	static final int[] TO = { R.id.textSchoolName };
	
	public void getAllCourses(final MessageRQ param){

		// Sends a Basic authorization header built from stored credentials, with the page size and
		// offset taken from param.
		application.apiService.getFacultyCourses("Basic " +
				Utils.loadCredentials(application), rowId, param.getMax(), param.getOffset(),
				new Callback<List<Course>>() {
					// mr is built from param when the request is made. It is what manageResult
					// receives and advances for the next page.
					MessageRQ mr = new MessageRQ(param);

					@Override
					public void failure(RetrofitError error) {
						// A failure ends the listing without retrying. The error is shown and the
						// spinner cleared only if the UI is still active.
						completeCourseListing = true;

						if (Utils.isFragmentUIActive(CourseListFragment.this)) {
							application.displayError(
									getActivity(), error);
							setRefreshActionButtonState(false);
						}

					}

					@Override
					public void success(List<Course> result,
							retrofit.client.Response response) {
						manageResult(mr, result);
					}
				});
		
	}
	
	public void manageResult(MessageRQ param, List<Course> result) {
		boolean gotSchools = true;

		// Paging trace for 23 courses: 10 arrive and the offset moves to 10, then 10 more and it
		// moves to 20, then 3 arrive, which is fewer than 10, so the listing completes. With
		// exactly 20 courses, the third request returns nothing and that ends paging.
		if (result != null && result.size() > 0) {
			publishList(result);
			if (result.size() < 10) {
				gotSchools = false;
			}

		} else {
			gotSchools = false;
		}

		if (gotSchools) {
			// The offset advances by the number of courses just received, and the next page is
			// requested from there.
			param.setOffset(param.getOffset() + result.size());
			getAllCourses(param);
		} else {
			onListComplete();
		}
	}

	public void publishList(List<Course> result) {
		for (Course c : result) {
			courses.add(c);
		}
		// Before onCreateView, courseList is null and only the list grows. The adapter shows the
		// courses once it is attached.
		if (courseList != null) {
			courseAdaptor.notifyDataSetChanged();
		}
	}

	public void onListComplete() {
		if (courseList != null && courseAdaptor.getCount() == 0 && Utils.isFragmentUIActive(this)) {
			TextView error = new TextView(getActivity().getApplicationContext());

			error.setText(R.string.no_reviews_display);
			error.setTextColor(Color.BLACK);
		}
		// Marks the listing done, so a later onCreateView or menu creation shows the normal
		// refresh icon.
		completeCourseListing = true;
		
		if (Utils.isFragmentUIActive(this)) {
			// Clears the spinner only while the UI is active. Otherwise, menu creation reapplies
			// the state from the flag.
			setRefreshActionButtonState(false);
		}
	}
	
	// Api Call to save favorite
	public void addToFavorite(Long id) {
		// Adds the school as a favorite on the server. The star and local list were already
		// updated by onClick.
		application.apiService.addFavoriteSchool("Basic "
				+ Utils.loadCredentials(application), id,
				new Callback<MessageRS>() {

					@Override
					public void failure(RetrofitError error) {
						if (Utils.isFragmentUIActive(CourseListFragment.this)) {
							application.displayError(getActivity(),
									error);
						}
					}

					@Override
					public void success(MessageRS result,
							retrofit.client.Response response) {
						// When the server reports getSuccess false, its messages are joined with
						// "<br />" separators and shown. A successful result shows nothing.
						StringBuilder displayErrorBuilder = new StringBuilder();
						if (Utils.isFragmentUIActive(CourseListFragment.this)) {
							if (!result.getSuccess()) {
								for (String err : result.getErrors()) {
									displayErrorBuilder.append(err + "<br />");
								}

								if (Utils.isFragmentUIActive(CourseListFragment.this)) {
									application.displayError(
											getActivity(),
											displayErrorBuilder.toString());
								}

							} 
						}

					}
				});

	}

	public void removeFromFavorite(Long id) {
		// Removes the favorite on the server. Failures and unsuccessful results are reported the
		// same way as in addToFavorite.
		application.apiService.removeFavoriteSchool("Basic "
				+ Utils.loadCredentials(application), id,
				new Callback<MessageRS>() {

					@Override
					public void failure(RetrofitError error) {

						if (Utils.isFragmentUIActive(CourseListFragment.this)) {
							application.displayError(getActivity(),
									error);
						}

					}

					@Override
					public void success(MessageRS result,
							retrofit.client.Response response) {
						// Server errors are joined with "<br />" and displayed only while the
						// fragment UI is active.
						StringBuilder displayErrorBuilder = new StringBuilder();
						if (Utils.isFragmentUIActive(CourseListFragment.this)) {
							if (!result.getSuccess()) {
								for (String err : result.getErrors()) {
									displayErrorBuilder.append(err + "<br />");
								}

								if (Utils.isFragmentUIActive(CourseListFragment.this)) {
									application.displayError(
											getActivity(),
											displayErrorBuilder.toString());
								}

							} 
						}

					}
				});

	}

}
