/*
 * Shows the bundled posting-rules HTML page in a WebView and hides the search and refresh actions
 * while it is on screen. onCreateView loads the page and sets the activity title, and it turns on
 * the options menu so that onCreateOptionsMenu gets called to adjust the actions.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Help screen with the forum posting rules: the same page the topic form shows before a first
 * post (assets/posting-rules.html).
 */
public class PostingRulesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu is never invoked, and the search
        // and refresh actions stay visible.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.posting_rules_fragment, container, false);
        WebView rules = (WebView) rootView.findViewById(R.id.postingRulesView);
        rules.loadUrl("file:///android_asset/posting-rules.html");
        getActivity().setTitle(getString(R.string.posting_rules));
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
