/*
 * Shows the list of subject forums fetched from the server, lets the user follow or unfollow a
 * forum by tapping its star, and opens a forum's thread list on a row click. onCreate builds the
 * adapter over the shared subjects list and starts the fetch; the Retrofit callback appends the
 * results to that list and clears the loading flag that drives the refresh spinner. Star taps
 * update the row and the local model at once and then send the follow or unfollow request, whose
 * failure callback reverts the flag. The scroll position is saved in onPause and restored in
 * onResume.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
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
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.SubjectForumRS;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressLint("NewApi")
public class SubjectForumFragment extends Fragment implements AdapterView.OnItemClickListener, IndexActivity.BackClickedCallbacks {

	private static final String TAG = "SchoolListActivity";
	/**
	 * The preferences file and the key inside it use the same string; onItemClick stores the
	 * list's first visible position there.
	 */
	private static final String PREFS_NAME = "LAST_SCHOOL_SELECTION";
	private static final String LAST_SELECTION_KEY = "LAST_SCHOOL_SELECTION";
	private ListView subjectForumListView;
	/**
	 * The same list object backs subjectAdaptor. getAllForums appends to it, and the star handler
	 * and setFollowedLocally change its items, so every change has to be followed by
	 * notifyDataSetChanged.
	 */
	private ArrayList<SubjectForumRS> subjects = new ArrayList<SubjectForumRS>();
	private SchoolListAdaptor subjectAdaptor;
	private SharedPreferences settings;
	/**
	 * False while a forum fetch is in flight. onCreateOptionsMenu reads it because the menu may be
	 * created after the request has started.
	 */
	private boolean completedSubjectByName = false;
	TextView msg;
	RestClient application;
	private LocationManager myManager;
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Application object is cast to RestClient to reach apiService and displayError, so
		// this throws unless the app's application class is RestClient.
		this.application = (RestClient) getActivity().getApplication();
		// Kept so onItemClick can add the selected forum's keys to it and hand it on to the next
		// fragment.
		bundle = getArguments();
		msg = new TextView(getActivity().getApplicationContext());
		subjectAdaptor = new SchoolListAdaptor(
				getActivity().getApplicationContext(), subjects, 0);
		// The fetch starts before onCreateView. Its callback only touches the adapter, which
		// already exists at this point.
		requestForSchoolList();
	}

	/**
	 * Resets the completion flag and shows the spinner before fetching. It does not clear
	 * subjects, so a refetch must clear the list first, as the refresh action does.
	 */
	public void requestForSchoolList() {
		completedSubjectByName = false;
		setRefreshActionButtonState(true);
		getAllForums();
	}
	@Override
	public void onBackPressedCallback(){
		DiscussionMenuListFragment sfrag = new DiscussionMenuListFragment();
		Bundle arguments = new Bundle();
		sfrag.setArguments(arguments);
		((FragmentContainerActivity) getActivity()).replaceFragment(sfrag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.subject_forum, container, false);
		subjectForumListView = (ListView)rootView.findViewById(R.id.listForums);
		subjectForumListView.setEmptyView(rootView.findViewById(android.R.id.empty));
		setSchoolListViews();
		subjectForumListView.setOnItemClickListener(this);
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onResume(){
		super.onResume();
		((FragmentContainerActivity)this.getActivity()).setBackClickedCallback(this);

		// Refreshes and reattaches the adapter in case subjects changed while the fragment was
		// paused.
		subjectAdaptor.notifyDataSetChanged();
		setSchoolListViews();

		// Restores the scroll position saved in onPause; before the first pause the index is still
		// -1 and the offset 0.
		subjectForumListView.setSelectionFromTop(nameListIndex, nameListTop);
		  // Logs a select_content event naming this page on every resume. This local bundle
		  // shadows the field of the same name.
		  Bundle bundle = new Bundle();
		    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.subject_forum_list));
		    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.mobile_page));
		    bundle.putInt("value", 1);
		    FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}


	@Override
	public void onPause(){
		super.onPause();

		try {

			// Saves the first visible row and the pixel offset of its top edge, e.g. row 12
			// scrolled 30 px up gives index 12 and top -30. An empty list has no child at 0, so
			// top falls back to 0.
			nameListIndex =subjectForumListView.getFirstVisiblePosition();
			View v = subjectForumListView.getChildAt(0);
			nameListTop = (v == null) ? 0 : v.getTop();

		} catch(Throwable tr) {
			tr.printStackTrace();
		}
	}
	Menu optionsMenu;
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so that setRefreshActionButtonState, which the network callbacks also call, can
		// reach the refresh item later.
		optionsMenu = menu;
		if (menu != null) {
			MenuItem item = menu.findItem(R.id.action_search);
			item.setVisible(false);
		}

		// Re-applies the loading state, because the request began in onCreate and may still be
		// running when the menu is built.
		if (!completedSubjectByName)
			setRefreshActionButtonState(true);
		else
			setRefreshActionButtonState(false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_menu_refresh:
			// Cleared first because getAllForums appends to subjects instead of replacing them.
			subjects.clear();
			setSchoolListViews();
			requestForSchoolList();
			break;

        case android.R.id.home:
            getActivity().onBackPressed();
            break;
        default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * While loading, the refresh item's action view is replaced by an indeterminate progress
	 * layout; passing null restores the plain item. Nothing happens until onCreateOptionsMenu has
	 * stored the menu.
	 */
	public void setRefreshActionButtonState(boolean refreshing) {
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
	// Forum row clicked
	@Override
	public void onItemClick(AdapterView<?> adaptorView, View view, int arg2,
			long rowid) {
		// Mode 0 is MODE_PRIVATE. commit writes synchronously, before the fragment is replaced.
		settings = getActivity().getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(LAST_SELECTION_KEY, adaptorView.getFirstVisiblePosition());
		editor.commit();
		Bundle arguments = new Bundle();		
		// For an ArrayAdapter the row id equals the position, so the cast rowid indexes the
		// clicked forum.
		SubjectForumRS sc = (SubjectForumRS) adaptorView.getItemAtPosition((int) rowid);
		// The keys go into the bundle obtained from getArguments, and that same bundle becomes the
		// next fragment's arguments.
		bundle.putString("subjectName", sc.getSubjectName());
		bundle.putString("body", "");
		bundle.putInt("forumId", sc.getForumid().intValue());

		
		SubjectForumListFragment frag = new SubjectForumListFragment();
		frag.setArguments(bundle);
		((FragmentContainerActivity) getActivity()).setHomeActive(true);
		((FragmentContainerActivity) getActivity()).replaceFragment(frag,"subject_forum_list");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Hold the values from the last onPause; onResume passes them to setSelectionFromTop.
	 */
	private int nameListIndex = -1;
	private int nameListTop = 0;

	public void setSchoolListViews() {
		subjectForumListView.setAdapter(subjectAdaptor);
	}

	/**
	 * Sets the followed flag on each subject whose forum id matches, then redraws. The follow
	 * callbacks use it to undo the change the star handler made, e.g. a failed follow of forum 7
	 * sets its flag back to false.
	 */
	private void setFollowedLocally(Long subjectForumId, boolean followed) {
		for (SubjectForumRS s : subjects) {
			if (s.getForumid().longValue() == subjectForumId.longValue()) {
				s.setFollowed(followed);
			}
		}
		subjectAdaptor.notifyDataSetChanged();
	}

	public void follow(final Long subjectForumId) {
		// Sends Basic credentials loaded through Utils. Success needs no action because the star
		// handler has already updated the row and the model.
		application.apiService.followForum(
                "Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
                subjectForumId, new Callback<MessageRS>() {

					@Override
					public void failure(RetrofitError arg0) {
                        // The revert runs even when the fragment UI is gone; only the error
                        // display depends on the UI check.
                        setFollowedLocally(subjectForumId, false);
                        if (Utils.isFragmentUIActive(SubjectForumFragment.this)){
                            application.displayError(getActivity(), arg0);
                        }
					}

					@Override
					public void success(MessageRS arg0, Response arg1) {

					}

				});

	}

	public void unfollow(final Long subjectForumId) {
		application.apiService.unFollowForum(
                "Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
                subjectForumId, new Callback<MessageRS>() {

					@Override
					public void failure(RetrofitError arg0) {
                        // A failed unfollow restores the followed flag to true.
                        setFollowedLocally(subjectForumId, true);
                        if (Utils.isFragmentUIActive(SubjectForumFragment.this)) {
                            application.displayError(getActivity(), arg0);
                        }
					}

					@Override
					public void success(MessageRS arg0, Response arg1) {

					}

				});
	}

	public void getAllForums() {

		// Results are appended and the spinner cleared only while the fragment UI is active;
		// otherwise the response is dropped.
		application.apiService.listSubjectForums(
                "Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
                new Callback<List<SubjectForumRS>>() {

					@Override
					public void failure(RetrofitError arg0) {
                        if (Utils.isFragmentUIActive(SubjectForumFragment.this)) {
                            application.displayError(getActivity(), arg0);
                            // Also marks the load complete on failure, so a menu created later
                            // shows the refresh button rather than the spinner.
                            completedSubjectByName = true;
                            setRefreshActionButtonState(false);
                        }
					}

					@Override
					public void success(List<SubjectForumRS> schoolCodes,
							Response arg1) {
                        if (Utils.isFragmentUIActive(SubjectForumFragment.this)) {
                            subjects.addAll(schoolCodes);

                            subjectAdaptor.notifyDataSetChanged();
                            completedSubjectByName = true;
                            setRefreshActionButtonState(false);
                        }
					}

				});

	}


	/**
	 * Renders each forum as its formatted name plus a star showing the followed flag, and also
	 * handles taps on that star.
	 */
	class SchoolListAdaptor extends ArrayAdapter<SubjectForumRS> implements
			View.OnClickListener {
		private HashMap<String, Integer> alphaIndexer = null;
		private String[] sections = null;
		private LayoutInflater mInflater = null;
		private int sortLevel = 0;
		ArrayList<SubjectForumRS> adapteritems;
		
		public SchoolListAdaptor(Context context,
				ArrayList<SubjectForumRS> items, int paraSortLevel) {
			super(context, android.R.layout.simple_list_item_1, items);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			sortLevel = paraSortLevel;
			// Holds the fragment's subjects list itself, so items appended there appear here after
			// notifyDataSetChanged.
			adapteritems = items;
		}
		
		public void reIndex(){
			alphaIndexer = new HashMap<String, Integer>();
			for (int x = 0; x < adapteritems.size(); x++) {
				SubjectForumRS s = adapteritems.get(x);
				
				String ch = s.getSubjectName().length() > 0 ? s.getSubjectName().substring(0, 1) : "";
				ch = ch.toUpperCase();

					if (!alphaIndexer.containsKey(ch))
						alphaIndexer.put(ch, x);
				
			}
			
			Set<String> sectionLetters = alphaIndexer.keySet();

				// create a list from the set to sort
				ArrayList<String> sectionList = new ArrayList<String>(
						sectionLetters);
				Collections.sort(sectionList);
				sections = new String[sectionList.size()];
				sectionList.toArray(sections);
			
			
		}

		public int getSectionForPosition(int position) {
			return 1;
		}
		public Object[] getSections() {
			return sections;
		}
		ViewHolder viewHolder;
		@Override
		public View getView(int position, final View convertView, ViewGroup parent) {
			SubjectForumRS sc = getItem(position);
			View alarmview = convertView;
			// A recycled row already holds its ViewHolder in its tag, so findViewById runs only
			// for newly inflated rows.
			if (alarmview == null) {
				alarmview = mInflater.inflate(R.layout.subject_forum_row, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.subjectName = (TextView) alarmview
						.findViewById(R.id.textSubjectName);
				viewHolder.image = (ImageView) alarmview
						.findViewById(R.id.imageView1);
				alarmview.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) alarmview.getTag();
			}
			viewHolder.subjectName
					.setText(FragmentContainerActivity.returnFormattedString(sc.getSubjectName()));
			
	
				// tags: subject id, forum id, followed flag (1 or 0)
				ArrayList<Long> tags = new ArrayList<Long>();
				tags.add(sc.getId());
				tags.add(sc.getForumid());

				if (sc.getFollowed()) {
					viewHolder.image
							.setImageResource(android.R.drawable.btn_star_big_on);
					tags.add(1L);
				} else {
					viewHolder.image
							.setImageResource(android.R.drawable.btn_star_big_off);
					tags.add(0L);
				}

				// The tag list is rebuilt on every bind, so a recycled star always carries the
				// current row's ids and state.
				viewHolder.image.setTag(tags);
				viewHolder.image.setOnClickListener(this);

			return alarmview;
		}

		

		@Override
		public void onClick(View view) {
			ArrayList<Long> tags = (ArrayList<Long>) view.getTag();
			SubjectForumRS selectedSubject = null;
			// Index 2 holds the followed flag set in getView; 0 means the forum is not followed,
			// so this tap follows it.
			Long check = tags.get(2);
			if(check == 0){
				// The star and the local model change before the server replies, and the failure
				// callback in follow reverts the flag.
				follow(Long.parseLong(tags.get(1).toString()));

				((ImageView) view)
						.setImageResource(android.R.drawable.btn_star_big_on);
				((FragmentContainerActivity)getActivity()).setHasFavorite(true);
				// Finds the subject by its subject id at index 0 to flip its flag and name it in
				// the toast, while the request uses the forum id at index 1.
				for (SubjectForumRS s : subjects) {
					if (s.getId().longValue() == tags.get(0).longValue()) {
						selectedSubject = s;
						s.setFollowed(true);
						break;
					}
				}
				Toast.makeText(getActivity().getApplicationContext(),
						" You are now following " + selectedSubject.getSubjectName(), Toast.LENGTH_LONG)
						.show();
			} else {
				unfollow(Long.parseLong(tags.get(1).toString()));
				((ImageView) view)
						.setImageResource(android.R.drawable.btn_star_big_off);
				for (SubjectForumRS s : subjects) {
					if (s.getId().longValue() == tags.get(0).longValue()) {
						selectedSubject = s;
						s.setFollowed(false);
						break;
					}
				}
				Toast.makeText(
						getActivity().getApplicationContext(),
						" You just unfollowed  " + selectedSubject.getSubjectName(),
						Toast.LENGTH_LONG).show();
			}
			// Redraws so getView rebuilds each star's tags from the new followed state, which
			// decides what the next tap does.
			subjectAdaptor.notifyDataSetChanged();
	
			
		}
		}


	
	/**
	 * Caches a row's name view and star view in the row's tag for reuse.
	 */
	static class ViewHolder {
		TextView subjectName;
		ImageView image;
	}

}
