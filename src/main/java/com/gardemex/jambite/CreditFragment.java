/*
 * Lists credited books in a ListView through CreditLinks, pairing each title with its URL from two
 * string-array resources. It also sets the activity title to "Credit" and logs a Firebase
 * select_content event for the page. Its options menu always hides search, and also hides refresh
 * when the "app" argument is "directory". The home button marks the host's home state, sets the
 * help page title and goes back.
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
import android.widget.ListView;

import com.gardemex.jambite.utils.CreditLinks;
import com.google.firebase.analytics.FirebaseAnalytics;

public class CreditFragment extends Fragment{

	private Bundle bundle;
	private ListView creditList;
	private String[] bookTitles;
	private String[] bookUrls;
	String url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments are read later in onCreateOptionsMenu, which needs their "app" string.
		bundle=this.getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.credit, container, false);
		
		//update title
		getActivity().setTitle("Credit");
		
		bookTitles = getResources().getStringArray(R.array.books);
		// The two arrays are paired by index, so both resources must list the same books in the
		// same order.
		bookUrls = getResources().getStringArray(R.array.books_url);
		
        creditList = (ListView) rootView.findViewById(R.id.creditView);
        CreditLinks adapter = new CreditLinks(getActivity(), bookTitles, bookUrls);
        creditList.setAdapter(adapter);


		//analytics code
		Bundle bundle = new Bundle();
		// This local Bundle shadows the arguments field and carries only the analytics parameters.
		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.credit));
		bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.mobile_page));
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(menu!=null){
			if(bundle.getString("app").equalsIgnoreCase("directory")){
				menu.findItem(R.id.action_search).setVisible(false);
				menu.findItem(R.id.action_menu_refresh).setVisible(false);
			}else{
				menu.findItem(R.id.action_search).setVisible(false);
			}
		}
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
 
        switch (id) {
        // The submit action is consumed without doing anything.
        case R.id.action_submit:
        	return true;
        // The host's home state and the title are set before onBackPressed, which leaves this
        // screen.
        case android.R.id.home:
			((FragmentContainerActivity) getActivity()).setHomeActive(true);getActivity().setTitle(getString(R.string.helpPage));

            getActivity().onBackPressed();
            return true;
		default: 
			return super.onOptionsItemSelected(item);
        }
    }
}
