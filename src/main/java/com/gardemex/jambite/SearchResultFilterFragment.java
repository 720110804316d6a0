/*
 * Shows the filter screen, whose content-type spinner shows a toast with the chosen type each time
 * a selection is made. It inflates its own options menu and hides the search and refresh items
 * there. The other click, item and scroll handlers take no action.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Toast;

public class SearchResultFilterFragment extends Fragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {

	public static final String TAG = "general_discussion_list";
	Spinner contentTypes;
	private Bundle bundle;
	private Menu optionsMenu;
	/**
	 * cours holds the course filter section and mainView the inflated root; both are kept after
	 * onCreateView returns.
	 */
	View cours, mainView;

	TabLayout tabLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		populateContentTypes();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		setHasOptionsMenu(true);
        mainView = inflater.inflate(R.layout.filter_main, container, false);
		 cours = mainView.findViewById(R.id.coursefilter);
		 contentTypes = (Spinner)mainView. findViewById(R.id.contentT);
		// Android fires onItemSelected for a spinner's initial selection too, so when the spinner
		// has entries a toast appears as soon as the screen opens.
		contentTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Reads the chosen entry back from the spinner, not from the callback's position.
				String item = contentTypes.getSelectedItem().toString();
				Toast.makeText(getActivity(), item, Toast.LENGTH_LONG).show();

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		return mainView;
	}
	public void populateContentTypes(){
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
        // The menu is inflated before items are hidden, since findItem can only find items that
        // are already in the menu.
        inflater.inflate(R.menu.flash_card_menu, menu);
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }

    }

}
