/*
 * Collects course search filters from checkboxes and a rating bar and opens
 * SearchCourseListFragment with them as arguments. The submit action item and onClick both go to
 * handleClick, which turns the ticked boxes into "payments" and "sources" string lists plus an
 * integer "rating", then swaps the new fragment in through
 * FragmentContainerActivity.replaceFragment, so this fragment only works inside that activity.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RatingBar;

import com.crashlytics.android.answers.SearchEvent;

import java.util.ArrayList;

public class CourseFilterFragment extends Fragment implements View.OnClickListener
{

	private CheckBox free;
	
	private CheckBox examday;
	
	private CheckBox jambite;
	
	private CheckBox paid;
	
	private RatingBar ratingBar;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		
		View rootView = inflater.inflate(R.layout.filter_course, container, false);
		
		paid = (CheckBox) rootView.findViewById(R.id.paid);
		free = (CheckBox) rootView.findViewById(R.id.free);
		examday = (CheckBox) rootView.findViewById(R.id.examday);
		jambite = (CheckBox) rootView.findViewById(R.id.jambite);
		ratingBar = (RatingBar) rootView.findViewById(R.id.rating);		

		getActivity().setTitle("Search");
		
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onClick(View v)
	{
		handleClick();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{

		// Hides the search and refresh items in the menu as passed in, then adds review_add_menu's
		// items.
		if (menu != null)
		{
			MenuItem program = menu.findItem(R.id.action_search);
			program.setVisible(false);

			MenuItem about = menu.findItem(R.id.action_menu_refresh);
			about.setVisible(false);
		}
		
		inflater.inflate(R.menu.review_add_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_submit:
				handleClick();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Builds the arguments read by SearchCourseListFragment: paid adds "true" and free adds
	 * "false" to payments, so ticking both gives ["true", "false"] and ticking neither gives an
	 * empty list; sources work the same with "Jambite" and "Examday".
	 */
	public void handleClick() {

		SearchEvent ev = new SearchEvent();
		
		StringBuffer query = new StringBuffer("");

		ArrayList<String> payments = new ArrayList<String>();

		ArrayList<String> sources = new ArrayList<String>();

		if (paid.isChecked())
		{
			payments.add("true");
		}

		if (free.isChecked())
		{
			payments.add("false");
		}

		if (jambite.isChecked())
		{
			sources.add("Jambite");
		}

		if (examday.isChecked())
		{
			sources.add("Examday");
		}
		
		// The cast drops the fraction, so a rating of 3.5 stars is sent as 3.
		int rating = (int) ratingBar.getRating();
		
		SearchCourseListFragment frag = new SearchCourseListFragment();
		
		Bundle bundle = new Bundle();
		bundle.putInt("rating", rating);
		bundle.putStringArrayList("payments", payments);
		bundle.putStringArrayList("sources", sources);
		frag.setArguments(bundle);
		
		((FragmentContainerActivity) getActivity()).replaceFragment(frag);
	}

}
