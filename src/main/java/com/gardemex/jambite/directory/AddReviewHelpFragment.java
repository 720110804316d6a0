package com.gardemex.jambite.directory;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardemex.jambite.R;
import com.gardemex.jambite.utils.Utils;

/**
 * Help for the review form: what goes in each field, what the ratings mean and how a review is
 * approved. Opened from the form's help link; Back returns to the form.
 */
public class AddReviewHelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.add_review_help_fragment, container, false);
        TextView help = (TextView) rootView.findViewById(R.id.addReviewHelpText);
        help.setText(Utils.fromHtml(getString(R.string.add_review_help_text)));
        getActivity().setTitle(getString(R.string.add_review_help_title));
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }
    }
}
