/*
 * Lists the words the user saved for one subject and exam type, fetched from the server, and lets
 * them start a flash-card session over that list. onCreate reads the two IDs from the arguments,
 * starts the fetch and builds the adapter over a static list; the fetch callback fills that list
 * and refreshes the adapter. The refresh menu item both triggers a reload and shows a progress
 * view while isSubjectStillLoading is true. Because the menu may not exist yet when a load starts,
 * the spinner state is reapplied when the view and the menu are created.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.gardemex.jambite.messaging.FlashSubjectCardsRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.SavedFlashCardRS;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FlashCardSavedWordsListFragment extends Fragment {
    private static final String TAG = FlashCardSavedWordsListFragment.class.getSimpleName();

    private ListView wordListView;
    /**
     * Static, so its contents outlive any single fragment instance and are shared by all of them;
     * loadSavedWords clears it before each fetch.
     */
    public static ArrayList<FlashSubjectCardsRS> wordList = new ArrayList<>();

    private Button startSavedList;
    private TextView title;
    private TextView description;
    private TextView message;


    private Bundle bundle;
    RestClient rs;
    Long subject_id;
    Long examTypeId;

    /**
     * True from the start of a fetch until its callback runs; onCreateView and onCreateOptionsMenu
     * read it to restore the refresh spinner.
     */
    Boolean isSubjectStillLoading = false;
    SavedWordListAdaptor adaptor;
    private Menu optionsMenu;


    /**
     * Removes this screen's back-button hook from the host activity when the view goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((FragmentContainerActivity) getActivity()).setBackClickedCallback(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rs = (RestClient) getActivity().getApplication();
        bundle = this.getArguments();
        // Bundle.getLong returns 0 for a missing key, so an absent ID is sent to the server as 0.
        subject_id = bundle.getLong("subject_id");
        examTypeId = bundle.getLong("examTypeId");

        // The fetch starts before the adapter exists; loadSavedWords skips notifying a null
        // adapter, and the asynchronous callback runs only after the adapter below has been built.
        loadSavedWords();
        // Keeps this instance across activity recreation, so onCreate and its fetch are not
        // repeated on rotation.
        setRetainInstance(true);

        adaptor = new SavedWordListAdaptor(getActivity(), wordList);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.default_listing, container, false);
        View headerView = inflater.inflate(R.layout.savedword_list_header,null,false);

        title = (TextView)headerView.findViewById(R.id.title);
        // The header reads the exam type and card set name from the arguments, e.g. "Exam - Set
        // A".
        title.setText(bundle.getString("examType") + " - " + bundle.getString("cardSetName"));

        description = (TextView)headerView.findViewById(R.id.description);
        description.setText(R.string.flashcard_savedwords_description);
        startSavedList = (Button)headerView.findViewById(R.id.startSavedList);

        // Hidden while the list is empty; the success callback makes it visible once words arrive.
        if(wordList.size() == 0)
            startSavedList.setVisibility(View.GONE);


        startSavedList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These keys are written into this fragment's own argument bundle, which is then
                // handed to the FlashCardFragment, so both fragments share one Bundle object.
                bundle.putLong("id",0);
                bundle.putBoolean("isFree",Boolean.TRUE);
                bundle.putBoolean("viewingSavedWords",true);
                FlashCardFragment frag = new FlashCardFragment();
                frag.setArguments(bundle);
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
            }
        });


        wordListView = (ListView) rootView.findViewById(R.id.list);
        wordListView.addHeaderView(headerView);
        wordListView.setAdapter(adaptor);

        if(isSubjectStillLoading)
            setRefreshActionButtonState(true);
        else
            setRefreshActionButtonState(false);

        Bundle fBaseBundle = new Bundle();
        fBaseBundle.putInt("value", 1);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        // Turns the resource text into an event name by replacing spaces and colons with
        // underscores and lowercasing, e.g. "Viewing: Saved Words" becomes "viewing__saved_words".
        String eventtoLog = getString(R.string.viewing_list_of_saved_words).replaceAll(" ", "_").toLowerCase().replaceAll(":", "_").toLowerCase();
        firebaseAnalytics.logEvent(eventtoLog, fBaseBundle);


        return rootView;

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onSaveInstanceState(Bundle saved_instance){
        super.onSaveInstanceState(saved_instance);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        inflater.inflate(R.menu.review_menu, menu);
        if(menu != null){
            menu.findItem(R.id.action_search).setVisible(Boolean.FALSE);
            menu.findItem(R.id.action_add_review).setVisible(Boolean.FALSE);
            menu.findItem(R.id.action_add_topic).setVisible(Boolean.FALSE);
        }

        if(isSubjectStillLoading)
            setRefreshActionButtonState(true);
        else
            setRefreshActionButtonState(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_menu_refresh:
                loadSavedWords();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    /**
     * Does nothing until onCreateOptionsMenu has stored the menu, which is why both onCreateView
     * and onCreateOptionsMenu reapply the current loading state.
     */
    public void setRefreshActionButtonState(final boolean refreshing) {
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.action_menu_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }
    @SuppressLint("NewApi")
    class SavedWordListAdaptor extends ArrayAdapter<FlashSubjectCardsRS> implements SectionIndexer {
        LayoutInflater inflater;
        HashMap<String, Integer> alphaIndexer ;
        String[] sections;

        public SavedWordListAdaptor(Context context, ArrayList<FlashSubjectCardsRS> SLM) {
            super(context, android.R.layout.simple_list_item_1, SLM);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Maps each distinct upper-cased whole word, not its first letter, to its first
            // position. For example, cat, Cat, dog gives CAT→0 and DOG→2, sorted into sections
            // [CAT, DOG]. This runs only at construction, so words added later leave the sections
            // unchanged.
            alphaIndexer = new HashMap<>();
            int size = SLM.size();

            for (int x = 0; x < size; x++) {
                FlashSubjectCardsRS s = SLM.get(x);
                String ch = s.getWord();
                ch = ch.toUpperCase();
                if (!alphaIndexer.containsKey(ch)) {
                    alphaIndexer.put(ch, x);
                }
            }


            Set<String> sectionLetters = alphaIndexer.keySet();

            // create a list from the set to sort
            ArrayList<String> sectionList = new ArrayList<>(
                    sectionLetters);

            Collections.sort(sectionList);

            sections = new String[sectionList.size()];

            sectionList.toArray(sections);
        }


        @Override
        public int getPositionForSection(int section) {
            return 1;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 1;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FlashSubjectCardsRS fsi = getItem(position);

            View v =  inflater.inflate(R.layout.single_row, null);

            TextView subName = (TextView) v.findViewById(R.id.singlelist);
            subName.setText(fsi.getWord());

            return v;
        }
    }


    private void loadSavedWords() {
        // Clearing and notifying first empties the visible list while the refresh is running.
        wordList.clear();
        if (adaptor != null) {
            adaptor.notifyDataSetChanged();
        }
        isSubjectStillLoading=Boolean.TRUE;
        setRefreshActionButtonState(true);
        rs.apiService.getAllSavedFlashSubjectWords("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), subject_id,examTypeId, new Callback<SavedFlashCardRS>() {
            @Override
            public void failure(RetrofitError error) {
                // The loading flag is cleared even without an active UI, so a later view or menu
                // creation does not restore a stale spinner.
                isSubjectStillLoading=Boolean.FALSE;
                if(Utils.isFragmentUIActive(FlashCardSavedWordsListFragment.this)) {
                    rs.displayError(getActivity(), error);
                    setRefreshActionButtonState(false);
                }
            }

            @Override
            public void success(SavedFlashCardRS result, Response response) {
                isSubjectStillLoading=Boolean.FALSE;
                // A null result counts the same as an empty one.
                boolean hasWords = result != null && result.getWords().size() > 0;
                if (hasWords) {
                    for (FlashSubjectCardsRS word : result.getWords() ) {
                        // Each fetched word is marked unseen before it is listed.
                        word.setSeen(Boolean.FALSE);
                    }
                    // The shared list and the adapter are updated even if the UI is gone; only the
                    // button, message and spinner changes below need an active fragment.
                    wordList.addAll(result.getWords());
                    adaptor.notifyDataSetChanged();
                }
                if(Utils.isFragmentUIActive(FlashCardSavedWordsListFragment.this)) {
                    if (hasWords) {
                        startSavedList.setVisibility(View.VISIBLE);
                    }

                    else {
                        rs.displayError(getActivity(), "You do not have any saved word");
                    }
                    setRefreshActionButtonState(false);

                }

            }
        });

    }


}
