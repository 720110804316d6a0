/*
 * Shows the past-question entries of one course, taken from the "courseId" argument, as a list
 * under a fixed header, filled by the REST service's getPastquestions call with Basic credentials.
 * onCreate builds the adapter over pqList and starts the fetch. The success callback appends to
 * pqList and notifies the adapter, while setRefreshActionButtonState shows a progress spinner on
 * the refresh item as long as a request runs. The refresh menu item clears the adapter and fetches
 * again, and tapping an entry's text opens CoursePQViewFragment with that entry's id under
 * "exam_id".
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardemex.jambite.domain.directory.ExamdayPq;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CoursePQListFragment extends Fragment implements
		IndexActivity.BackClickedCallbacks, AdapterView.OnItemClickListener {

	RestClient rs;
	private Bundle bundle;
	private Menu optionsMenu;
	ListView pqListView;
	PastquestionAdapter pastQuestionsAdapter;
	long course_id;
	/**
	 * Backing list for pastQuestionsAdapter; fetch results are appended here, so it has to be
	 * emptied before each refetch.
	 */
	ArrayList<ExamdayPq> pqList=new ArrayList<ExamdayPq>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rs = ((RestClient) getActivity().getApplication());
		pastQuestionsAdapter=new PastquestionAdapter(getActivity(),
				this.pqList);
		bundle = getArguments();
		 // The caller must set arguments carrying "courseId"; a missing key yields 0, which is
		 // then sent as the course id.
		 course_id = bundle.getLong("courseId");
		// The first fetch starts here, before onCreateOptionsMenu has run, so optionsMenu is still
		// null and no spinner appears for this request.
		getPastquestions(course_id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View fheaderView = inflater.inflate(R.layout.default_list_header,
				null, false);
		TextView ft = (TextView) fheaderView.findViewById(R.id.title);
		ft.setText("Past Questions");
		TextView fd = (TextView) fheaderView.findViewById(R.id.description);
		fd.setText("This is a list of all the available past questions for this course");

		View listViewLayout = inflater.inflate(R.layout.default_listing, null,
				false);

		pqListView = (ListView) listViewLayout.findViewById(R.id.list);

		// The header takes list position 0, so adapter rows start at list position 1.
		pqListView.addHeaderView(fheaderView);
		// onItemClick does nothing; entry taps are handled by the listener that
		// PastquestionAdapter.getView puts on each row's TextView.
		pqListView.setOnItemClickListener(this);
		pqListView.setAdapter(pastQuestionsAdapter);
		
		return listViewLayout;
	}

	public void getPastquestions(long id) {
		setRefreshActionButtonState(true);
		rs.apiService.getPastquestions(
				"Basic "
						+ Utils.loadCredentials(getActivity()
								.getApplicationContext()), id,
				new Callback<List<ExamdayPq>>() {
					@Override
					public void failure(RetrofitError error) {
						setRefreshActionButtonState(false);
						if (Utils.isFragmentUIActive(CoursePQListFragment.this))
							rs.displayError(getActivity(), error);
					}

					@Override
					public void success(List<ExamdayPq> result, Response arg1) {
						// A null result leaves the list as it was; the spinner is reset in either
						// case.
						if (result != null) {
							pqList.addAll(result);
							pastQuestionsAdapter.notifyDataSetChanged();
						}
						setRefreshActionButtonState(false);
					}
				});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so setRefreshActionButtonState can find the refresh item later; until this runs,
		// spinner updates are skipped.
		optionsMenu = menu;
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
	}

	@Override
	public void onBackPressedCallback() {
	}

	/**
	 * Does nothing when the menu or the refresh item is absent, so the fetch callbacks can call it
	 * at any point in the lifecycle.
	 */
	public void setRefreshActionButtonState(boolean refreshing) {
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {

		case R.id.action_menu_refresh:
			// Clearing first stops the new fetch, which appends, from duplicating the entries
			// already shown.
			pastQuestionsAdapter.clear();
			getPastquestions(course_id);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	public class PastquestionAdapter extends ArrayAdapter<ExamdayPq> {
		LayoutInflater inflater;
		public PastquestionAdapter(Context context, ArrayList<ExamdayPq> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ExamdayPq pq = getItem(position);

			// A new row view is inflated on every call; convertView is not reused.
			View v = inflater.inflate(R.layout.list_item, parent, false);
			TextView pqName= (TextView) v.findViewById(R.id.textview);
			pqName.setText(pq.getSubjectName());
			// The listener captures this row's entry, so a tap opens the attachments of exactly
			// that past question.
			pqName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle b = new Bundle();
					b.putLong("exam_id", pq.getId());
					CoursePQViewFragment fragment = new CoursePQViewFragment();
					fragment.setArguments(b);
					((FragmentContainerActivity) getActivity())
							.replaceFragment(fragment);
				}
			});
			return v;
		}
	}
}
