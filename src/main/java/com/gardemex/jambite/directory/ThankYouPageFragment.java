/*
 * Thank-you screen whose button and menu lead to the school's detail page or to its review list.
 * Both paths copy the school fields from this fragment's arguments into a new bundle and pass the
 * new fragment to FragmentContainerActivity.replaceFragment. The arguments are read in
 * onCreateView, so the click and menu handlers depend on the view having been created first.
 */
package com.gardemex.jambite.directory;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;

public class ThankYouPageFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "ThankYouPageFrg";
	private Button review, school_info;
	private Bundle bundle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.thankyou_review, container,
				false);

		school_info = (Button) rootView.findViewById(R.id.school_detail);
		school_info.setOnClickListener(this);
		bundle = getArguments();

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.school_detail:
			Bundle bd = new Bundle();
			bd.putString("school_name", bundle.getString("school_name"));
			bd.putString("website", bundle.getString("website"));
			bd.putInt("reviewCount", bundle.getInt("reviewCount"));
			bd.putInt("reviewRating", bundle.getInt("reviewRating"));
			bd.putString("telephone", bundle.getString("telephone"));
			bd.putString("address", bundle.getString("address"));
			bd.putString("city_state", bundle.getString("city_state"));
			bd.putBoolean("favorite", bundle.getBoolean("favorite"));
			bd.putLong("schoolID", bundle.getLong("schoolID"));
			// The school id is passed under "rid" as well, so the detail screen receives it under
			// both keys.
			bd.putLong("rid", bundle.getLong("schoolID"));
			SchoolDetailFragment frag = new SchoolDetailFragment();
			frag.setArguments(bd);
			((FragmentContainerActivity) getActivity()).replaceFragment(frag);
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.school_menu, menu);
		if (menu != null) {
			// The contact, refresh and search entries of the shared school menu are hidden, and
			// view-reviews is the only entry handled below.
			menu.findItem(R.id.action_contact_school).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
			menu.findItem(R.id.action_search).setVisible(false); 
		}
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {

		case R.id.action_view_reviews:
			// Passes the school fields that ReviewListFragment later forwards to its add-review
			// screen; its fetch reads schoolID, which is 0 if absent here.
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
			ReviewListFragment frag = new ReviewListFragment();
			frag.setArguments(b);
			((FragmentContainerActivity) getActivity()).replaceFragment(frag);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
