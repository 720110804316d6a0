/*
 * Shows a two-entry learning menu and sends a tap either to the payment screen or to the course
 * list. onCreate takes the first two entries of the learnMenu and learnMenuDescription string
 * arrays plus two icons and builds the LearningMenu adapter from them. onCreateView attaches that
 * adapter to the list, registers this fragment as the click listener and logs a Firebase
 * select-content event. onItemClick matches the tapped row's text against resource strings to pick
 * the next fragment, handing on this fragment's own argument bundle.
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

import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.LearningMenu;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class SubscriptionMenuListFragment extends TopNavigationFragment implements AdapterView.OnItemClickListener {
    LearningMenu adapter;
    RestClient rs;
    String[] tit;
    String[] desc;
    /**
     * Arguments received by this fragment; the same object is passed to whichever screen is opened
     * next.
     */
    private Bundle bundle;
    private ListView mainList;
    private ArrayList<String> titles = new ArrayList<String>();
    private ArrayList<String> descriptions = new ArrayList<String>();
    ArrayList<Integer> imageIds = new ArrayList<Integer>();
    String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = this.getArguments();
        // Icons, titles and descriptions are added in the same order, so index 0 and index 1 line
        // up across the three lists given to the adapter.
        imageIds.add(R.drawable.ic_action_book_green_dark);
        imageIds.add(R.drawable.course_icon);
        // Both string arrays must hold at least two entries, because indexes 0 and 1 are read
        // directly.
        tit = getResources().getStringArray(R.array.learnMenu);
        desc = getResources().getStringArray(R.array.learnMenuDescription);
        titles.add(tit[0]);
        titles.add(tit[1]);

        rs = ((RestClient) getActivity().getApplication());
        descriptions.add(desc[0]);
        descriptions.add(desc[1]);
        adapter = new LearningMenu(getActivity(), titles, descriptions,
                imageIds);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.learning_menu_list, container,
                false);


        mainList = (ListView) rootView.findViewById(R.id.listMenu);


        // Clicks are handled in onItemClick below.
        mainList.setOnItemClickListener(this);

        mainList.setAdapter(adapter);

        // --------------------------FireBase---------------------------------------------------
        Bundle params = new Bundle();
        // Records the page view as a select-content event named after the help page string.
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.helpPage));
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.mobile_page));
        params.putInt(FirebaseAnalytics.Param.VALUE, 1);
        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        // -------------------------------------------------------------------------------------

        return rootView;

    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View childView,
                            int position, long rowid) {

        // rowid is used as the adapter position, and the row text is compared with the
        // past_question and courses strings, so a label that matches neither does nothing on tap.
        String rowValue = (String) mainList.getAdapter().getItem((int) rowid);
        if (getString(R.string.past_question).equals(rowValue)) {
            PaymentFragment frag = new PaymentFragment();
            // The payment screen receives the same bundle this fragment was created with.
            frag.setArguments(bundle);
            ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
        } else if (getString(R.string.courses).equals(rowValue)) {
            LearnCourseListFragment frag = new LearnCourseListFragment();
            // The flag is written into this fragment's own argument bundle before it is handed on,
            // so it stays set there too.
            bundle.putString("load_all_courses", "yes");
            frag.setArguments(bundle);
            ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The submit action is consumed here and has no effect.
            case R.id.action_submit:

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
