/*
 * Shows a single HTML-formatted string resource as the guide text, sets the screen title and hides
 * the search and refresh menu items.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardemex.jambite.utils.Utils;

/**
 * Help screen: a short guide to the app's parts, opened from the help menu.
 */
public class HowToUseAppFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.how_to_use_app_fragment, container, false);
        TextView guide = (TextView) rootView.findViewById(R.id.howToUseAppText);
        // Passed through Utils.fromHtml so the markup in the resource is shown as styled text.
        guide.setText(Utils.fromHtml(getString(R.string.how_to_use_app_text)));
        getActivity().setTitle(getString(R.string.how_to_use_app_title));
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This screen has nothing to search or reload, so both items are hidden.
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }
    }
}
