/*
 * Shows the search result layout and hides the refresh menu item while it is on screen. The click,
 * item and scroll handlers take no action, so the layout itself supplies everything this screen
 * shows.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

public class SearchListFragment extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	public static final String TAG = "general_discussion_list";

	private Bundle bundle;
	private Menu optionsMenu;
    TabLayout tabLayout;
	View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Inflated with its container for layout parameters but not attached, because the fragment
		// manager attaches the returned view.
		View rootView = inflater.inflate(R.layout.search_result, container,
                false);
		return rootView;
	}

	public void onScrollStateChanged(AbsListView arg0, int arg1) {
	}

    @Override
    public void onSaveInstanceState(Bundle saved_instance) {
        super.onSaveInstanceState(saved_instance);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View v, int position, long rowId) {
        if (parentView.getItemAtPosition(position) != null) {

        }
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;

        if (menu != null) {
            // No menu is inflated here, so the refresh item must already exist in the menu the
            // host built, or findItem returns null.
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // No item is handled here; every selection goes to the default handling.
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
