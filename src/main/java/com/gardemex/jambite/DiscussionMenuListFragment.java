/*
 * Shows a menu of four discussion sections, built by DiscussionMenu from parallel label and icon
 * arrays. A tap reads the row's label and matches it against the fixed labels. The match decides
 * which section's list fragment replaces the current one in FragmentContainerActivity. The search
 * and submit menu actions both open FilterFragment after marking the host's home state active.
 */
package com.gardemex.jambite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardemex.jambite.directory.FilterFragment;
import com.gardemex.jambite.gist.GeneralDiscussionListFragment;
import com.gardemex.jambite.gist.MyDiscussionListFragment;
import com.gardemex.jambite.gist.SchoolForumListFragment;
import com.gardemex.jambite.utils.DiscussionMenu;

public class DiscussionMenuListFragment extends TopNavigationFragment implements
		AdapterView.OnItemClickListener {

	/**
	 * The order must match imageId, and each label is matched literally in onItemClick, so
	 * renaming one here needs the same change there.
	 */
	private final String[] discuss = {
			"General Discussion",
			"School Forums",
			"Subject Forums", "My discussions" };

	Integer[] imageId = {
			R.drawable.ic_action_general_discussion,
			R.drawable.ic_action_school_forum,
			R.drawable.ic_action_subject_discussion,
			R.drawable.ic_action_mydiscussion };
	String url;

	private Bundle bundle;
	private ListView mainList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = this.getArguments();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.discussion_menu_list,
				container, false);
		DiscussionMenu adapter = new DiscussionMenu(getActivity(), discuss,
				imageId);
		mainList = (ListView) rootView.findViewById(R.id.listMenu);
		mainList.setOnItemClickListener(this);
		mainList.setAdapter(adapter);

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position,
			long rowid) {

		// The label is fetched by rowid, not position, so this relies on DiscussionMenu giving
		// each row an id equal to its index and returning the label String from getItem.
		String rowValue = (String) mainList.getAdapter().getItem((int) rowid);

		if ("General Discussion".equals(rowValue)) {
			GeneralDiscussionListFragment frag = new GeneralDiscussionListFragment();
			// General Discussion gets a fresh empty Bundle and the tag "general_discussion_list",
			// unlike the other sections.
			Bundle mbundle = new Bundle();
			frag.setArguments(mbundle);

			((FragmentContainerActivity) getActivity()).replaceFragment(frag,
					"general_discussion_list");

		} else if ("School Forums".equals(rowValue)) {
			SchoolForumListFragment sl = new SchoolForumListFragment();
			// The other sections receive this fragment's own arguments Bundle, the same instance
			// each time.
			sl.setArguments(bundle);
			((FragmentContainerActivity) getActivity()).replaceFragment(sl);
		} else if ("Subject Forums".equals(rowValue)) {
			SubjectForumFragment sfo = new SubjectForumFragment();
			sfo.setArguments(bundle);
			((FragmentContainerActivity) getActivity()).replaceFragment(sfo);

		} else if ("My discussions".equals(rowValue)) {
			MyDiscussionListFragment mdf = new MyDiscussionListFragment();
			mdf.setArguments(bundle);
			((FragmentContainerActivity) getActivity()).replaceFragment(mdf);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(menu!=null){
			// Search stays visible here because it leads to FilterFragment; refresh is hidden
			// since this fixed menu has nothing to reload.
			menu.findItem(R.id.action_search).setVisible(true);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			// Submit falls through to the search case, so both open the filter screen.
			case R.id.action_submit:
			case R.id.action_search:
				FilterFragment frag = new FilterFragment();

				((FragmentContainerActivity) getActivity()).setHomeActive(true);
				((FragmentContainerActivity) getActivity()).replaceFragment(frag);
				return true;

			default:
				// Any other item, such as home, is left to the superclass.
				return super.onOptionsItemSelected(item);
		}
	}
}
