/*
 * Drives the app's home screen. It fetches the user's home page data: five goal flags, the
 * followed schools and a first page of updates. The goal flags and schools fill a header view
 * above a ListView, and the updates, mixed with ad rows, fill the list itself through HomeAdaptor.
 * HomeAdaptor wraps the same homeList instance that the callbacks mutate, so every add or remove
 * becomes visible after notifyDataSetChanged. The identity of homePageData acts as a load
 * generation: resetData nulls it, and late callbacks compare against it before touching the list.
 * isUpdateComplete is a single-flight flag that lets onScroll request the next page only after the
 * previous request has answered. A second chain, requestForFavoriteList, then
 * getAllFavoriteSchools, then getUpdatesList, then updatesList, builds the list from the
 * favourite-school endpoint instead.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardemex.jambite.directory.SchoolDetailFragment;
import com.gardemex.jambite.directory.SchoolListFragment;
import com.gardemex.jambite.domain.HomeListObject;
import com.gardemex.jambite.domain.directory.Location;
import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.gist.DiscussionTopicListAndReplyListFragment;
import com.gardemex.jambite.messaging.HomePageDataRS;
import com.gardemex.jambite.messaging.MessageRQ;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.ForumItemRS;
import com.gardemex.jambite.messaging.gist.ForumTopicItemRS;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;
import com.gardemex.jambite.messaging.gist.UpdatesRS;
import com.gardemex.jambite.utils.HintPlayer;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeLandingFragment extends TopNavigationFragment implements OnClickListener, AbsListView.OnScrollListener, OnItemClickListener {

    private static final String TAG = "HomeLandingFragment";

    /**
     * Label in the header that getAllFavoriteSchools sets to the count of followed schools, for
     * example "Schools Following (3)".
     */
    TextView favcount;
    LinearLayout favoriteSection, nofavoriteSection, favoriteList, goalsCompletedSection, buttonSection, courses, pastQuestion, flashCard;
    Button viewSchools, dismissMessage;

    CheckBox takenTest, registeredForCourse, takenIntroCourse, earnedFreeCredit, takenFlashCard;
    LinearLayout goalsSection;

    ImageButton toggleButton;
    RestClient rs;

    PieChart pieChart;
    HomePageDataRS homePageData = null;
    /**
     * Slice colours for the goals chart, in entry order: dark green for the completed share, then
     * dark red for the remaining share, matching the two entries that reloadChart adds.
     */
    ArrayList<Integer> colors = new ArrayList<Integer>();

    RelativeLayout favoriteHeader;

    /**
     * Whether the followed-schools block in the header is folded. The header click handler flips
     * it, setHomePageUIData re-applies it after each rebuild, and resetData puts it back to true.
     */
    Boolean schoolCollapsed = true;

    Random adSelector = new Random();

    /**
     * Paging counter sent as the offset of the next updates request. It grows by one for each page
     * that came back full, so it counts pages received rather than rows.
     */
    int updateOffset = 0;
    /**
     * Running total of update nodes received by updatesList since resetItems. When it is still
     * zero after a response, the "no update" row is shown.
     */
    int totalFavorites = 0;
    int totalUpdates = 0;

    private ListView homeListView;
    private HomeAdaptor homeAdaptor;
    private Menu optionsMenu;
    private AutoCompleteTextView courseList1;
    private ArrayList<HomeListObject> homeList = new ArrayList<HomeListObject>();

    ImageView back, search;

    HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    HashMap<ForumItemRS, ArrayList<ForumTopicItemRS>> items = new HashMap<ForumItemRS, ArrayList<ForumTopicItemRS>>();
    /**
     * Set only when a getAllFavoriteSchools request has answered; together with isUpdateComplete
     * it decides whether onCreateView starts with the progress spinner.
     */
    Boolean completedSchoolsByFavorite = false;
    /**
     * False while an updates or home-page request is in flight. onScroll starts another page only
     * when this is true, which keeps at most one paging request running.
     */
    Boolean isUpdateComplete = false;

    public int index = 0;
    /**
     * True when the last page returned at least RestClient.MAX_CONTENT_TO_LOAD nodes, taken as a
     * sign that more pages may exist; onScroll loads nothing while it is false.
     */
    private boolean stillMoreUpdates = false;
    ImageLoader imageLoader;
    /**
     * Shared message rows that are reused rather than recreated. Callbacks remove them before a
     * request and re-add them with new text, so each appears at most once when removal precedes
     * the add.
     */
    HomeListObject favoriteMessage = new HomeListObject(HomeListObject.FAVORITE_MESSAGE);
    HomeListObject schoolListBtn = new HomeListObject(HomeListObject.SCHOOL_LIST_BTN);
    HomeListObject updateMessage = new HomeListObject(HomeListObject.UPDATE_MESSAGE);
    private int id;
    ImageView refresh_view, hint_view;

    /**
     * First visible list position and its pixel offset, captured in onPause; -1 means no position
     * has been saved yet.
     */
    private int nameListIndex = -1;
    private int nameListTop = 0;
    View homePageHeader;

    /**
     * Starts a new load generation. Nulling homePageData makes callbacks from the previous
     * generation fail their identity checks, clearing homeList empties the adapter, and the header
     * is rebuilt empty because setHomePageUIData returns after hiding its sections when there is
     * no data.
     */
    private void resetData() {
        homePageData = null;
        homeList.clear();
        updateOffset = 0;
        schoolCollapsed = true;
        if (homeAdaptor != null) {
            homeAdaptor.notifyDataSetChanged();
        }
        if (Utils.isFragmentUIActive(this)) {
            setHomePageUIData();
        }
    }

    /**
     * Fetches the next page of updates at updateOffset and appends it to homeList. onScroll calls
     * this only after it has set isUpdateComplete to false.
     */
    public void loadMoreNews() {

        if (Utils.isFragmentUIActive(this)) {
            // The status row is dropped first so that new update rows are not appended below a
            // stale message.
            homeList.remove(updateMessage);
        }
        reOrderList();

        // Both values are captured at request time. homePageData is compared by identity in the
        // callbacks, so a refresh that happened meanwhile causes the old page to be discarded.
        final int offset = updateOffset;
        final HomePageDataRS data = homePageData;

        rs.apiService.getAllUpdates("Basic " + Utils.loadCredentials(rs), offset, RestClient.MAX_CONTENT_TO_LOAD, System.currentTimeMillis(), new Callback<UpdatesRS>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                if (Utils.isFragmentUIActive(HomeLandingFragment.this)) {

                }
                // A refresh has started a new generation; the new load owns isUpdateComplete and
                // the spinner, so this stale failure must not change them.
                if (data != homePageData) {
                    return;
                }
                isUpdateComplete = true;
                setRefreshActionButtonState(false);

            }

            @Override
            public void success(UpdatesRS us, Response response) {
                if (data != homePageData) {
                    return;
                }
                // When the response reports no success, isUpdateComplete stays false, so onScroll
                // starts no further page until a refresh or a later load sets it again.
                if (us.getSuccess()) {
                    for (UpdatesItemRS item : us.getNodes()) {
                        // An ad row goes in before the update whenever the list size, ads
                        // included, is a multiple of rs.adsDisplayRate, so the rate must be
                        // non-zero. With a rate of 5 and an empty list, ads land at indexes 0, 5
                        // and 10, with four updates between each pair.
                        HomeListObject hml = new HomeListObject(item);
                        //Display Google Ad Units
                        if (HomeLandingFragment.this.homeList.size() % rs.adsDisplayRate == 0) {
                            HomeListObject googleAds = new HomeListObject(HomeListObject.GOOGLE_ADS);
                            rs.buildGoogleAd(googleAds);
                            homeList.add(googleAds);
                        }

                        homeList.add(hml);
                    }
                    homeAdaptor.notifyDataSetChanged();
                    isUpdateComplete = true;
                    if (Utils.isFragmentUIActive(HomeLandingFragment.this)) {
                        if (getActivity() != null && homeListView != null) {
                            // A full page (node count of at least MAX_CONTENT_TO_LOAD) advances
                            // the page offset and allows another scroll-triggered load; a short
                            // page ends paging. Neither happens if the UI is no longer active.
                            if (us.getNodes().size() >= RestClient.MAX_CONTENT_TO_LOAD) {
                                stillMoreUpdates = true;
                                updateOffset++;
                            } else {
                                stillMoreUpdates = false;
                            }
                        }

                    }
                }
                setRefreshActionButtonState(false);
            }
        });
    }

    /**
     * Hides the goals-completed banner locally first, so the header updates at once, then tells
     * the server. The server's answer does not change the screen either way.
     */
    public void dismissHomePageGoalsMessage() {
        homePageData.setDisableShowingGoalsCompletedMesssage(true);
        setHomePageUIData();
        rs.apiService.dismissHomePageMessageData("Basic " + Utils.loadCredentials(rs), new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError retrofitError) {
            }

            @Override
            public void success(MessageRS messageRS, Response response) {

            }
        });
    }

    /**
     * Fetches the home page data that carries the goal flags, the followed schools and the first
     * page of updates. Callers run resetData first so that homePageData is null when the answer
     * arrives.
     */
    private void loadHomePageData() {
        if (Utils.isFragmentUIActive(this)) {
        }
        setRefreshActionButtonState(true);
        rs.apiService.getHomePageData("Basic " + Utils.loadCredentials(rs), new Callback<HomePageDataRS>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                if (Utils.isFragmentUIActive(HomeLandingFragment.this)) {
                    rs.displayError(getActivity(), rs.returnError(rs, retrofitError));
                }
                isUpdateComplete = true;
                setRefreshActionButtonState(false);
            }

            @Override
            public void success(HomePageDataRS _homePageData, Response response) {
                // Every load starts from resetData, so data already here came from a refresh
                // answered first; this late answer would add its rows a second time.
                if (homePageData != null) {
                    return;
                }
                homePageData = _homePageData;
                // This mirrors the paging rule in loadMoreNews: a full first page moves
                // updateOffset from 0 to 1 and enables scroll loading.
                if (homePageData.getNodes().size() >= RestClient.MAX_CONTENT_TO_LOAD) {
                    stillMoreUpdates = true;
                    updateOffset++;
                } else {
                    stillMoreUpdates = false;
                }
                // The first page goes through the same ad interleaving as later pages. Because
                // homeList was just cleared, an ad row takes index 0.
                for (UpdatesItemRS item : homePageData.getNodes()) {
                    HomeListObject hml = new HomeListObject(item);
                    //Display Google Ad Units
                    if (HomeLandingFragment.this.homeList.size() % rs.adsDisplayRate == 0) {
                        HomeListObject googleAds = new HomeListObject(HomeListObject.GOOGLE_ADS);
                        rs.buildGoogleAd(googleAds);
                        homeList.add(googleAds);
                    }
                    homeList.add(hml);
                }
                homeAdaptor.notifyDataSetChanged();
                isUpdateComplete = true;
                setRefreshActionButtonState(false);
                // The header is built only after homePageData is stored, because setHomePageUIData
                // returns early while it is null. The hint needs the activity's drawer icon view
                // as an anchor, so it is skipped when none exists.
                if (Utils.isFragmentUIActive(HomeLandingFragment.this)) {
                    setHomePageUIData();
                    View v = ((FragmentContainerActivity) HomeLandingFragment.this.getActivity()).getDrawerIconView();
                    if (v != null) {
                        HintPlayer.playHomePageHint(HomeLandingFragment.this.getActivity(), v, refresh_view, hint_view, false);
                    }
                }
            }

        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object is expected to be the RestClient subclass; it supplies
        // apiService, the credentials and the ad helpers used throughout the class.
        rs = (RestClient) getActivity().getApplication();
        homeAdaptor = new HomeAdaptor(getActivity(), this.homeList);

        // The refresh and hint action views are created once per fragment instance. Because of
        // this, onCreateOptionsMenu and setRefreshActionButtonState can re-attach the same views
        // after the menu is rebuilt.
        refresh_view = new ImageView(rs.getApplicationContext());
        refresh_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isUpdateComplete is cleared before the reset so that scroll events fired by the
                // emptied list cannot start loadMoreNews against the new, still empty generation.
                isUpdateComplete = false;
                setRefreshActionButtonState(true);
                resetData();
                loadHomePageData();
            }
        });
        hint_view = new ImageView(rs.getApplicationContext());

        hint_view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                View v1 = ((FragmentContainerActivity) HomeLandingFragment.this.getActivity()).getDrawerIconView();
                if (v1 != null) {
                    HintPlayer.playHomePageHint(HomeLandingFragment.this.getActivity(), v1, refresh_view, hint_view, true);
                }
            }
        });
        // View.setBackground only exists from API 16 (Jelly Bean), so older devices use the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            refresh_view.setBackgroundDrawable(ContextCompat.getDrawable(rs, R.drawable.ic_action_reload));
            //noinspection deprecation
            hint_view.setBackgroundDrawable(ContextCompat.getDrawable(rs, R.drawable.ic_hint));
        } else {
            refresh_view.setBackground(ContextCompat.getDrawable(rs, R.drawable.ic_action_reload));
            hint_view.setBackground(ContextCompat.getDrawable(rs, R.drawable.ic_hint));
        }
        // Index 0 colours the "done" slice and index 1 the "remaining" slice, in the order
        // reloadChart adds its entries.
        colors.add(Color.rgb(0, 100, 0));
        colors.add(Color.rgb(128, 0, 0));

        // Loading starts in onCreate, before any view exists. onCreateView later calls
        // setHomePageUIData to show whatever has arrived by then.
        resetData();
        loadHomePageData();
    }

    /**
     * Only notifies the adapter; no reordering happens here. Callers use it after changing
     * homeList.
     */
    public void reOrderList() {
        homeAdaptor.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets onCreateOptionsMenu run, which attaches the refresh and hint action views.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.home_landing, container, false);
        // The header is inflated without a parent because it is handed to the ListView by
        // addHeaderView, and the ListView then scrolls it with the rows.
        homePageHeader = inflater.inflate(R.layout.home_page_header, null, false);

        pieChart = (PieChart) homePageHeader.findViewById(R.id.chart1);
        takenTest = (CheckBox) homePageHeader.findViewById(R.id.takenTest);
        registeredForCourse = (CheckBox) homePageHeader.findViewById(R.id.registeredForCourse);
        takenIntroCourse = (CheckBox) homePageHeader.findViewById(R.id.takenIntroCourse);
        earnedFreeCredit = (CheckBox) homePageHeader.findViewById(R.id.earnedFreeCredit);
        takenFlashCard = (CheckBox) homePageHeader.findViewById(R.id.takenFlashCard);
        goalsSection = (LinearLayout) homePageHeader.findViewById(R.id.goalsSection);
        // All header sections start hidden; setHomePageUIData decides which ones to show once
        // homePageData is present.
        goalsSection.setVisibility(View.GONE);

        favoriteSection = (LinearLayout) homePageHeader.findViewById(R.id.favoriteSection);
        nofavoriteSection = (LinearLayout) homePageHeader.findViewById(R.id.nofavoriteSection);
        favoriteList = (LinearLayout) homePageHeader.findViewById(R.id.favoriteList);
        favcount = (TextView) homePageHeader.findViewById(R.id.textschoolfollow);
        favoriteSection.setVisibility(View.GONE);
        nofavoriteSection.setVisibility(View.GONE);

        goalsCompletedSection = (LinearLayout) homePageHeader.findViewById(R.id.goalsCompletedSection);
        goalsCompletedSection.setVisibility(View.GONE);

        buttonSection = (LinearLayout) homePageHeader.findViewById(R.id.buttonSection);
        buttonSection.setVisibility(View.GONE);


        courses = (LinearLayout) homePageHeader.findViewById(R.id.courses);
        courses.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the course list in the activity's container with an empty argument bundle,
                // after clearing the activity's home-active flag.
                LearnCourseListFragment coursesListPage = new LearnCourseListFragment();
                ((FragmentContainerActivity) getActivity()).setHomeActive(false);
                Bundle coursesListPeram = new Bundle();

                coursesListPage.setArguments(coursesListPeram);
                ((FragmentContainerActivity) getActivity()).replaceFragment(coursesListPage);
            }
        });
        pastQuestion = (LinearLayout) homePageHeader.findViewById(R.id.pastQuestion);
        pastQuestion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the past-question test selection. Unlike the other shortcuts here, this
                // one sets the activity's home-active flag to true before replacing the fragment.
                TestSelectionFragment testSelectionPage = new TestSelectionFragment();
                ((FragmentContainerActivity) getActivity()).setHomeActive(true);
                Bundle testSelectionperam = new Bundle();
                testSelectionPage.setArguments(testSelectionperam);
                ((FragmentContainerActivity) getActivity()).replaceFragment(testSelectionPage);
            }
        });
        flashCard = (LinearLayout) homePageHeader.findViewById(R.id.flashCard);
        flashCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FlashCardSubjectListFragment flashCardSubjectListPage = new FlashCardSubjectListFragment();
                ((FragmentContainerActivity) getActivity()).setHomeActive(false);
                Bundle flashCardSubjectListPageperam = new Bundle();
                flashCardSubjectListPage.setArguments(flashCardSubjectListPageperam);
                ((FragmentContainerActivity) getActivity()).replaceFragment(flashCardSubjectListPage);
            }
        });

        dismissMessage = (Button) homePageHeader.findViewById(R.id.dismissMessage);
        dismissMessage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dismissHomePageGoalsMessage();
            }
        });

        viewSchools = (Button) homePageHeader.findViewById(R.id.viewSchools);
        viewSchools.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Opens the school directory with empty arguments; the home-active flag is left
                // unchanged.
                SchoolListFragment schoolListFragment = new SchoolListFragment();
                Bundle b = new Bundle();
                schoolListFragment.setArguments(b);
                ((FragmentContainerActivity) getActivity()).replaceFragment(schoolListFragment);
            }
        });

        toggleButton = (ImageButton) homePageHeader.findViewById(R.id.toggleButton);
        favoriteHeader = (RelativeLayout) homePageHeader.findViewById(R.id.favoriteHeader);
        favoriteHeader.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The expand and collapse animation, the arrow icon and schoolCollapsed all change
                // together, so that setHomePageUIData can restore the same state after rebuilding
                // the rows.
                if (schoolCollapsed) {
                    schoolCollapsed = false;
                    Utils.linearLayoutExpand(favoriteList);
                    toggleButton.setImageDrawable(ContextCompat.getDrawable(rs, R.drawable.collapse_24dp));
                } else {
                    toggleButton.setImageDrawable(ContextCompat.getDrawable(rs, R.drawable.expand_24dp));
                    schoolCollapsed = true;
                    Utils.linearLayoutCollapse(favoriteList);
                }
            }
        });


        homeListView = (ListView) rootView.findViewById(R.id.listFavorites);

        // The header becomes list position 0. Adapter items therefore sit one position lower in
        // the ListView, and totalItemCount in onScroll includes the header.
        homeListView.addHeaderView(homePageHeader);
        homeListView.setOnItemClickListener(this);
        homeListView.setOnScrollListener(this);
        homeListView.setAdapter(homeAdaptor);

        courseList1 = (AutoCompleteTextView) rootView.findViewById(R.id.autoCompleteTextView1);
        back = (ImageView) rootView.findViewById(R.id.imageBack);
        search = (ImageView) rootView.findViewById(R.id.imageView1);


        // Touching or typing in the search box swaps the search icon for the back arrow. The back
        // arrow's handler swaps them back and drops focus.
        courseList1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                back.setVisibility(View.VISIBLE);
                search.setVisibility(View.GONE);

            }
        });
        courseList1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                back.setVisibility(View.VISIBLE);
                search.setVisibility(View.GONE);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                back.setVisibility(View.VISIBLE);
                search.setVisibility(View.GONE);

            }
        });

        courseList1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action submits; other editor actions return false, so
                // the system's default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    handleClick();
                    handled = true;
                }
                return handled;
            }
        });

        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {


                // The keyboard is hidden while the box still has focus, because closeKeyboard uses
                // the focused view's window token, and clearFocus comes afterwards.
                closeKeyboard();
                search.setVisibility(View.VISIBLE);
                back.setVisibility(View.GONE);
                courseList1.clearFocus();
            }
        });

        getActivity().setTitle("Home");
        // The spinner is shown unless both the favourite-schools request and the updates request
        // have answered. This does nothing until onCreateOptionsMenu has stored optionsMenu.
        if (completedSchoolsByFavorite && isUpdateComplete) {
            setRefreshActionButtonState(false);
        } else {
            setRefreshActionButtonState(true);
        }
        // Data may have arrived in onCreate before this view existed, so the header is filled here
        // as well as in the load callback.
        setHomePageUIData();
        return rootView;
    }

    /**
     * Rebuilds the whole header from homePageData. It is called after a load, after a dismiss,
     * after a reset and from onCreateView, so it first undoes any previous build.
     */
    private void setHomePageUIData() {

        if (goalsSection != null) {
            // The school rows are removed and the sections hidden on every call. This prevents
            // repeated calls from stacking duplicate rows, and it leaves the header blank while
            // the data is null.
            favoriteList.removeAllViewsInLayout();

            goalsSection.setVisibility(View.GONE);
            buttonSection.setVisibility(View.GONE);
            favoriteSection.setVisibility(View.GONE);
            nofavoriteSection.setVisibility(View.GONE);
        }

        // The null check covers calls from onCreate or a reset before any view or data exists; the
        // goalsSection check above covers the same case for the views.
        if (homePageData == null || homePageHeader == null) {
            return;
        }

        final int total = 5;
        int score = getScore();
        // A score of 5 means every goal is met. The completion banner then replaces the checklist
        // and chart, unless the user dismissed it, which sets the flag in homePageData.
        if (score == 5) {
            if (!homePageData.isDisableShowingGoalsCompletedMesssage()) {
                goalsCompletedSection.setVisibility(View.VISIBLE);
            } else {
                goalsCompletedSection.setVisibility(View.GONE);
            }

        } else {
            goalsSection.setVisibility(View.VISIBLE);
            takenTest.setChecked(homePageData.isTakenTest());
            registeredForCourse.setChecked(homePageData.isRegisteredForCourse());
            takenIntroCourse.setChecked(homePageData.isTakenIntroCourse());
            earnedFreeCredit.setChecked(homePageData.isEarnedFreeCredit());
            takenFlashCard.setChecked(homePageData.isTakenFlashCard());
            reloadChart(total, score);
        }
        // One row is inflated for each school in the home page data. A click on the row opens that
        // school's detail page through loadSchoolPage.
        if (homePageData.getSchoolInstanceList().size() > 0) {
            for (int i = 0; i < homePageData.getSchoolInstanceList().size(); i++) {
                final School sc = (School) homePageData.getSchoolInstanceList().get(i);
                View convertView = getActivity().getLayoutInflater().inflate(R.layout.home_landing_following_row, null);

                TextView schoolName = (TextView) convertView.findViewById(R.id.textSchoolName);
                ImageView image = (ImageView) convertView.findViewById(R.id.imageView1);
                schoolName.setText(FragmentContainerActivity.returnFormattedString(sc.getName()));

                // The star image carries a two-element tag: the school id, then 1 if that id is in
                // the activity's static favoriteList or 0 if not.
                ArrayList<Long> tags = new ArrayList<Long>();
                tags.add(sc.getId());
                if (FragmentContainerActivity.favoriteList.contains(sc.getId())) {
                    image.setImageResource(android.R.drawable.btn_star_big_on);
                    tags.add(Long.valueOf(1));
                } else {
                    image.setImageResource(android.R.drawable.btn_star_big_off);
                    tags.add(Long.valueOf(0));
                }
                image.setTag(tags);
                convertView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadSchoolPage(sc);
                    }
                });

                favoriteList.addView(convertView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            }
            favoriteSection.setVisibility(View.VISIBLE);
            // The freshly added rows take on the current fold state, so a rebuild does not reopen
            // a block the user had collapsed.
            if (schoolCollapsed) {
                toggleButton.setImageDrawable(ContextCompat.getDrawable(rs, R.drawable.expand_24dp));
                Utils.linearLayoutCollapse(favoriteList);
            } else {
                toggleButton.setImageDrawable(ContextCompat.getDrawable(rs, R.drawable.collapse_24dp));
                Utils.linearLayoutExpand(favoriteList);
            }

        } else {
            nofavoriteSection.setVisibility(View.VISIBLE);
        }

        buttonSection.setVisibility(View.VISIBLE);

    }

    /**
     * Counts how many of the five goal flags are set, giving 0 to 5. For example, a taken test and
     * a taken flash card give 2, and the chart then reads "2/5".
     */
    private int getScore() {
        int score = 0;
        score += (homePageData.isTakenTest()) ? 1 : 0;
        score += (homePageData.isRegisteredForCourse()) ? 1 : 0;
        score += (homePageData.isTakenIntroCourse()) ? 1 : 0;
        score += (homePageData.isEarnedFreeCredit()) ? 1 : 0;
        score += (homePageData.isTakenFlashCard()) ? 1 : 0;
        return score;
    }

    /**
     * Packs the school's fields into the argument bundle for SchoolDetailFragment and swaps it in.
     * loadItem builds the same bundle for favourite rows.
     */
    private void loadSchoolPage(School sc) {
        Bundle b = new Bundle();

        b.putLong("id", sc.getId());
        b.putLong("rid", sc.getId());
        b.putString("school_name", sc.getName());
        b.putString("website", sc.getWebsite());
        b.putInt("reviewCount", sc.getReviewCount());
        b.putInt("reviewRating", sc.getReviewRating());
        // "website" is written above even when null or blank; this second write only repeats a
        // non-blank value. Telephone, by contrast, is included only when non-blank.
        if (sc.getWebsite() != null && sc.getWebsite().trim().length() > 0) {
            b.putString("website", sc.getWebsite());
        }
        if (sc.getTelephone() != null && sc.getTelephone().trim().length() > 0) {
            b.putString("telephone", sc.getTelephone());
        }
        b.putBoolean("favorite", sc.getFavorite());
        LinkedList<Location> locations = sc.getLocations();
        if (locations != null && locations.size() > 0) {
            if (locations.get(0).getAddress() != null && locations.get(0).getAddress().trim().length() > 0) {
                b.putString("address", locations.get(0).getAddress());
            }

            // Only the first location is used. City and state are each included when non-blank: a
            // city with a blank state gives "City, " with the separator kept, and a state alone
            // gives just the formatted state.
            String cityText = locations.get(0).getCity();
            String stateText = locations.get(0).getState();
            if ((cityText != null && cityText.trim().length() > 0) || (stateText != null && stateText.trim().length() > 0)) {
                String mainStateText = "";
                if (cityText != null && cityText.trim().length() > 0) {
                    mainStateText += FragmentContainerActivity.returnFormattedString(cityText) + ", ";
                }

                mainStateText += (stateText != null && stateText.trim().length() > 0) ? FragmentContainerActivity.returnFormattedString(stateText) : "";
                b.putString("city_state", mainStateText);
            }
        }

        SchoolDetailFragment schoolDetailview = new SchoolDetailFragment();
        ((FragmentContainerActivity) getActivity()).setHomeActive(false);

        schoolDetailview.setArguments(b);
        ((FragmentContainerActivity) getActivity()).replaceFragment(schoolDetailview);
    }

    /**
     * Draws a two-slice ring chart of completed against remaining goals, with the "score/total
     * Done" text in the centre. Values, labels and the legend are switched off.
     */
    private void reloadChart(int total, int score) {
        pieChart.setUsePercentValues(false);
        pieChart.setDescription("");
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setTransparentCircleColor(Color.WHITE);
        // The transparent circle is slightly larger than the hole (61 versus 58), which draws a
        // thin translucent rim inside the slices.
        pieChart.setHoleRadius(58f);
        pieChart.setTransparentCircleRadius(61f);
        pieChart.setDrawCenterText(true);
        pieChart.setRotationAngle(0);
        pieChart.setRotationEnabled(false);
        pieChart.setCenterText(score + "/" + total + "\n Done");
        pieChart.setCenterTextSize(14f);

        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        ArrayList<String> xVals = new ArrayList<String>();

        // Entry x-indexes 0 and 1 pair with the two empty labels and with the two colours in
        // order. With a score of 3, the slices are 3 and 2.
        yVals1.add(new Entry(score, 0));
        xVals.add("");

        yVals1.add(new Entry(total - score, 1));
        xVals.add("");

        PieDataSet dataSet = new PieDataSet(yVals1, "Score : " + score + "/" + total);
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        dataSet.setColors(colors);

        PieData data = new PieData(xVals, dataSet);
        data.setDrawValues(false);

        pieChart.setData(data);

        pieChart.highlightValues(null);
        pieChart.invalidate();
        Legend l = pieChart.getLegend();
        l.setEnabled(false);
    }

    /**
     * Hides the soft keyboard for whichever view holds focus. Nothing happens when no view is
     * focused.
     */
    private void closeKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Validates the search text and opens SearchResultFragment. Error messages are joined with
     * "<br />" before being passed to displayError.
     */
    public void handleClick() {
        Bundle bundle = new Bundle();

        String error = "";
        List<String> errors = new LinkedList<String>();

        // Only a completely empty box is rejected; the text is not trimmed, so a query of spaces
        // is searched as typed.
        if (courseList1.getText().toString().equalsIgnoreCase("")) {
            errors.add("Enter a word to be searched");
        }

        if (errors.size() > 0) {
            for (String er : errors) {
                error += er + "<br />";
            }
            rs.displayError(getActivity(), error);
        } else {
            bundle.putString("query", courseList1.getText().toString());
            // The two literals differ, so the comparison is false and the "1,2,3,4,5" branch is
            // the one that runs.
            if ("jambite".equalsIgnoreCase("examday2")) {
                bundle.putString("itemTypes", "3,4");
            } else {
                bundle.putString("itemTypes", "1,2,3,4,5");
            }
            SearchResultFragment fragment = new SearchResultFragment();
            ((FragmentContainerActivity) getActivity()).setHomeActive(false);
            fragment.setArguments(bundle);
            // This navigation uses its own replace on R.id.frame_container with addToBackStack, so
            // Back returns to this fragment.
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.frame_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }

    }


    /**
     * Empties the list and both counters, then adds a single header row. Since the literals
     * compared differ, that row is FAVORITE_HEADER_TYPE.
     */
    public void resetItems() {
        homeList.clear();
        totalFavorites = 0;
        totalUpdates = 0;
        if (!"jambite".equalsIgnoreCase("examday2")) {
            homeList.add(new HomeListObject(HomeListObject.FAVORITE_HEADER_TYPE));
        } else {
            homeList.add(new HomeListObject(HomeListObject.UPDATE_HEADER_TYPE));
        }
    }

    /**
     * Requests the first page of favourite schools, up to 10 sorted by name. It clears
     * completedSchoolsByFavorite so the spinner logic treats the favourites as pending.
     */
    public void requestForFavoriteList() {
        MessageRQ sr = new MessageRQ();
        sr.setSortCriteria("name");
        sr.setOffset(0);
        sr.setMax(10);
        completedSchoolsByFavorite = false;
        setRefreshActionButtonState(true);
        getAllFavoriteSchools(sr);
    }
    
    /**
     * Restarts update paging from offset 0 and marks an update request as in flight before calling
     * updatesList.
     */
    public void getUpdatesList() {
        updateOffset = 0;
        isUpdateComplete = false;
        setRefreshActionButtonState(true);
        updatesList();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a Firebase "select_content" event each time the page resumes, naming this page with
        // value 1.
        Bundle params = new Bundle();
        params.putString("item_name", getString(R.string.home_landing));
        params.putString("content_type", getResources().getString(R.string.mobile_page));
        params.putInt("value", 1);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        mFirebaseAnalytics.logEvent("select_content", params);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Records the first visible position and its top pixel offset. The catch keeps a pause
        // from failing when the list view is unavailable, for example if onCreateView never ran.
        try {
            // Save position of last listed item
            nameListIndex = homeListView.getFirstVisiblePosition();
            // Save scroll position of last listed item
            View v = homeListView.getChildAt(0);
            nameListTop = (v == null) ? 0 : v.getTop();
        } catch (Throwable t) {
            t.printStackTrace();
        }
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
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Prefetch triggers when 15 or fewer rows remain below the visible window. For example,
        // with 40 rows, 20 of them above the window and 6 visible, 40 - 26 = 14, so the next page
        // is requested.
        if (totalItemCount - (firstVisibleItem + visibleItemCount) <= 15) {
            if (isUpdateComplete == true) {
                System.out.println("yeah");
                if (stillMoreUpdates) {
                    // The flag is cleared before the request so that the burst of scroll events
                    // arriving while it runs cannot start duplicates.
                    isUpdateComplete = false;
                    setRefreshActionButtonState(true);
                    loadMoreNews();
                }

            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    private void clickUpdate() {

    }

    /**
     * Opens the detail screen for a clicked row. Favourite-school rows open SchoolDetailFragment
     * and update rows open the discussion view; every other row type is ignored.
     */
    public void loadItem(HomeListObject item) {
        int type = item.getType();

        if (type == HomeListObject.FAVORITE_LIST_ITEM_TYPE) {
            Bundle b = new Bundle();
            School sc = item.getSchool();
            b.putLong("id", sc.getId());
            b.putLong("rid", sc.getId());
            b.putString("school_name", sc.getName());
            // This is the same bundle that loadSchoolPage builds, including the
            // first-location-only "city_state" rule.
            b.putString("website", sc.getWebsite());
            b.putInt("reviewCount", sc.getReviewCount());
            b.putInt("reviewRating", sc.getReviewRating());
            if (sc.getWebsite() != null && sc.getWebsite().trim().length() > 0) {
                b.putString("website", sc.getWebsite());
            }
            if (sc.getTelephone() != null && sc.getTelephone().trim().length() > 0) {
                b.putString("telephone", sc.getTelephone());
            }
            b.putBoolean("favorite", sc.getFavorite());
            LinkedList<Location> locations = sc.getLocations();
            if (locations != null && locations.size() > 0) {
                if (locations.get(0).getAddress() != null && locations.get(0).getAddress().trim().length() > 0) {
                    b.putString("address", locations.get(0).getAddress());
                }

                String cityText = locations.get(0).getCity();
                String stateText = locations.get(0).getState();
                if ((cityText != null && cityText.trim().length() > 0) || (stateText != null && stateText.trim().length() > 0)) {
                    String mainStateText = "";
                    if (cityText != null && cityText.trim().length() > 0) {
                        mainStateText += FragmentContainerActivity.returnFormattedString(cityText) + ", ";
                    }

                    mainStateText += (stateText != null && stateText.trim().length() > 0) ? FragmentContainerActivity.returnFormattedString(stateText) : "";
                    b.putString("city_state", mainStateText);
                }
            }

            SchoolDetailFragment schoolDetailview = new SchoolDetailFragment();
            ((FragmentContainerActivity) getActivity()).setHomeActive(false);

            schoolDetailview.setArguments(b);
            ((FragmentContainerActivity) getActivity()).replaceFragment(schoolDetailview);
        } else if (type == HomeListObject.UPDATE_LIST_ITEM_TYPE) {
            Bundle b = new Bundle();

            UpdatesItemRS uti = item.getUpdateItem();
            b.putString("title", uti.getTitle());
            b.putString("username", uti.getName());
            b.putLong("uid", uti.getUid());
            b.putString("body", uti.getBody());
            b.putLong("topicID", uti.getNid());
            b.putInt("vote_count", uti.getVoteCount());
            b.putInt("vote_status", uti.getVoteStatus());
            b.putString("comment", Integer.toString(uti.getComment()));
            b.putString("tagname", uti.getForumName());
            // The attachment flag is the string "1" when the update has a non-empty image,
            // otherwise "0".
            if ((uti.getImage() != null && !uti.getImage().isEmpty())) {
                b.putString("attachment", "1");
            } else {
                b.putString("attachment", "0");
            }
            if (uti.getCreated() != null) {

                Date date = uti.generateCreatedDate();
                if (date != null) {
                    // Gives a relative time span for the creation date; it is omitted when the
                    // date cannot be produced.
                    String prettyTime = (String) DateUtils.getRelativeTimeSpanString(date.getTime());
                    b.putString("time", prettyTime);
                }
            }

            if (uti.getPicture() != null && !uti.getPicture().isEmpty()) {
                // The profile picture URL is built from the base_url and
                // loginuser_loadprofile_photo string resources followed by the picture name.
                String picturePath = getString(R.string.base_url) + getString(R.string.loginuser_loadprofile_photo) + uti.getPicture();
                b.putString("profile_pic", picturePath);
            }

            if ((uti.getImage() != null && !uti.getImage().isEmpty())) {
                // The image URL asks the server's getFile endpoint for the image scaled to the
                // device width reported by Utils.getBetterScreenWidth.
                String imagePath = getString(R.string.base_url) + "school/getFile?url=" + uti.getImage() + "&width=" + Utils.getBetterScreenWidth(getActivity());
                b.putString("imagePath", imagePath);
                // A bitmap already stored under this URL is handed over through the activity's
                // intent as "BitmapImage"; otherwise nothing is attached.
                if (bitmaps.containsKey(imagePath)) {
                    getActivity().getIntent().putExtra("BitmapImage", bitmaps.get(imagePath));
                }

                // Analytics are logged only for updates that carry an image.
                Bundle params = new Bundle();
                params.putString("item_name", "School Update " + uti.getTitle());
                params.putInt("value", 1);
                params.putString("content_type", getResources().getString(R.string.mobile_page));
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                mFirebaseAnalytics.logEvent("select_content", params);

            } else {
                b.putString("imagePath", null);
            }

            DiscussionTopicListAndReplyListFragment frag = new DiscussionTopicListAndReplyListFragment();
            ((FragmentContainerActivity) getActivity()).setHomeActive(false);
            // Marks the arguments as coming from this landing page; the value is the same string
            // as the key.
            b.putString("from_landin_page","from_landin_page");
            frag.setArguments(b);
            ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is kept so that setRefreshActionButtonState can swap the refresh item's action
        // view later.
        this.optionsMenu = menu;
        inflater.inflate(R.menu.hint_menu, menu);
        if (menu != null) {
            MenuItem searchItem = menu.findItem(R.id.action_search);
            // The menu's search item is hidden because this screen has its own search box.
            searchItem.setVisible(false);
            MenuItem refreshItem = menu.findItem(R.id.action_menu_refresh);
            refreshItem.setActionView(refresh_view);

            MenuItem hintItem = menu.findItem(R.id.action_hint);
            hintItem.setActionView(hint_view);
        }
        // The menu may be rebuilt while a request is in flight, so the spinner state is re-applied
        // from isUpdateComplete.
        if (!isUpdateComplete) {
            setRefreshActionButtonState(true);
        } else {
            setRefreshActionButtonState(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Performs the same order of steps as the refresh_view click handler: clear the
            // single-flight flag, show the spinner, start a new generation, then load.
            case R.id.action_menu_refresh:
                isUpdateComplete = false;
                setRefreshActionButtonState(true);
                resetData();
                loadHomePageData();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Swaps the refresh item between the indeterminate progress layout and the shared
     * refresh_view. Before the menu exists, or without that item, it does nothing.
     */
    public void setRefreshActionButtonState(boolean refreshing) {
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu
                    .findItem(R.id.action_menu_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(refresh_view);
                }
            }
        }
    }

    /**
     * Loads a page of updates for the favourite-schools chain. Unlike loadMoreNews, it has no
     * generation check, and it shows error or empty-state rows.
     */
    public void updatesList() {
        if (Utils.isFragmentUIActive(this)) {
            homeList.remove(updateMessage);
        }
        reOrderList();

        // The offset is captured at request time; the success path may then advance updateOffset
        // for the next page.
        final int offset = updateOffset;

        rs.apiService.getAllUpdates("Basic " + Utils.loadCredentials(rs), offset, RestClient.MAX_CONTENT_TO_LOAD, System.currentTimeMillis(), new Callback<UpdatesRS>() {
            @Override
            public void failure(RetrofitError retrofitError) {
                if (Utils.isFragmentUIActive(HomeLandingFragment.this)) {
                    // The error text goes into the shared updateMessage row, which is added only
                    // if it is not already in the list.
                    updateMessage.setUpdateHeader(rs.returnError(rs, retrofitError));
                    if (!homeList.contains(updateMessage)) {
                        homeList.add(updateMessage);
                    }
                }
                reOrderList();
                isUpdateComplete = true;
                setRefreshActionButtonState(false);

            }

            @Override
            public void success(UpdatesRS us, Response response) {
                // The count accumulates across pages, so the "no update" row appears only when no
                // page so far has returned any nodes.
                totalFavorites += us.getNodes().size();
                if (totalFavorites == 0) {
                    if (Utils.isFragmentUIActive(HomeLandingFragment.this)) {
                        updateMessage.setUpdateHeader(HomeLandingFragment.this.getString(R.string.no_update));
                        homeList.add(updateMessage);
                    }
                }
                if (us.getSuccess()) {
                    for (UpdatesItemRS item : us.getNodes()) {
                        HomeListObject hml = new HomeListObject(item);
                        //Display Google Ad Units
                        if (HomeLandingFragment.this.homeList.size() % rs.adsDisplayRate == 0) {
                            HomeListObject googleAds = new HomeListObject(HomeListObject.GOOGLE_ADS);
                            rs.buildGoogleAd(googleAds);
                            homeList.add(googleAds);
                        }

                        homeList.add(hml);
                    }
                    reOrderList();
                    isUpdateComplete = true;
                    if (Utils.isFragmentUIActive(HomeLandingFragment.this)) {
                        if (getActivity() != null && homeListView != null) {
                            if (us.getNodes().size() >= RestClient.MAX_CONTENT_TO_LOAD) {
                                stillMoreUpdates = true;
                                updateOffset++;
                            } else {
                                stillMoreUpdates = false;
                            }
                        }

                    }
                }
                setRefreshActionButtonState(false);
            }

        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * List adapter over the fragment's homeList. It inflates a layout chosen by each row's type
     * and routes every row click to loadItem.
     */
    @SuppressLint("NewApi")
    class HomeAdaptor extends ArrayAdapter<HomeListObject> {

        HashMap<String, Integer> alphaIndexer;
        String[] sections;

        LayoutInflater inflater;

        /**
         * This holds the same list object the fragment mutates; the fragment's add and remove
         * calls reach the adapter through it.
         */
        ArrayList<HomeListObject> items;

        public HomeAdaptor(Context context, ArrayList<HomeListObject> items) {
            // ArrayAdapter is given the list itself, so getItem and getCount follow homeList after
            // each notifyDataSetChanged.
            super(context, android.R.layout.simple_list_item_1, items);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.items = items;
        }

        /**
         * Builds a sorted section index by recording the first position at which each row type
         * appears.
         */
        public void reIndex() {
            alphaIndexer = new HashMap<String, Integer>();
            int size = items.size();

            for (int x = 0; x < size; x++) {
                HomeListObject s = items.get(x);
                String ch = s.getType().toString();
                if (!alphaIndexer.containsKey(ch)) {
                    alphaIndexer.put(ch, x);
                }
            }

            Set<String> sectionLetters = alphaIndexer.keySet();

            ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

            Collections.sort(sectionList);

            sections = new String[sectionList.size()];

            sectionList.toArray(sections);
        }

        public int getSectionForPosition(int position) {
            return 1;
        }

        public Object[] getSections() {
            return sections;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for each row type instead of reusing convertView. The type
            // checks run in a fixed order, and each row gets the same click listener at the end.
            final HomeListObject object = getItem(position);
            if (object.getType() == HomeListObject.FAVORITE_HEADER_TYPE) {
                convertView = inflater.inflate(R.layout.home_page_favorite_header, null);
            } else if (object.getType() == HomeListObject.UPDATE_HEADER_TYPE) {
                convertView = inflater.inflate(R.layout.home_page_update_header, null);
            } else if (object.getType() == HomeListObject.FAVORITE_PROGRESS_BAR) {
                convertView = inflater.inflate(R.layout.actionbar_indeterminate_progress, null);
            } else if (object.getType() == HomeListObject.UPDATE_PROGRESS_BAR) {
                convertView = inflater.inflate(R.layout.actionbar_indeterminate_progress, null);
            } else if (object.getType() == HomeListObject.FAVORITE_MESSAGE) {
                convertView = inflater.inflate(R.layout.home_page_no_result, null);
                TextView schoolList = (TextView) convertView.findViewById(R.id.textView20);
                String tdata = getString(R.string.view_school_list);
                SpannableString content = new SpannableString(tdata);
                content.setSpan(new UnderlineSpan(), 0, tdata.length(), 0);
                schoolList.setText(content);
                schoolList.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        SchoolListFragment sl = new SchoolListFragment();
                        sl.setArguments(b);

                        ((FragmentContainerActivity) getActivity()).replaceFragment(sl);


                    }
                });

                // This reads the shared favoriteMessage row rather than the row being drawn. The
                // school-list link is shown only after getAllFavoriteSchools has flagged that no
                // schools came back.
                if (favoriteMessage.isSchoolbtn()) {
                    schoolList.setVisibility(View.VISIBLE);
                }
                TextView title = (TextView) convertView.findViewById(R.id.textView1);
                title.setText(object.getUpdateHeader());
            } else if (object.getType() == HomeListObject.UPDATE_MESSAGE) {
                convertView = inflater.inflate(R.layout.home_page_no_result, null);
                TextView title = (TextView) convertView.findViewById(R.id.textView1);
                title.setText(object.getUpdateHeader());
            } else if (object.getType() == HomeListObject.GOOGLE_ADS) {
                convertView = inflater.inflate(R.layout.google_native_ad_view, null);
                // The ad is only bound once it has loaded into the row object; until then, the
                // empty ad layout is shown.
                if (object.isAdSet()) {
                    rs.displayGoogleAd(convertView, object);
                }
            } else if (object.getType() == HomeListObject.UPDATE_LIST_ITEM_TYPE) {
                final UpdatesItemRS uti = object.getUpdateItem();

                convertView = inflater.inflate(R.layout.home_landing_update_row, parent, false);
                TextView title = (TextView) convertView.findViewById(R.id.updateName);
                TextView user = (TextView) convertView.findViewById(R.id.user);
                TextView description = (TextView) convertView.findViewById(R.id.description);
                TextView attached = (TextView) convertView.findViewById(R.id.totalAttached);
                TextView comment = (TextView) convertView.findViewById(R.id.totalComments);
                TextView postedTime = (TextView) convertView.findViewById(R.id.timeTopicCreated);
                TextView like = (TextView) convertView.findViewById(R.id.totalLike);

                like.setText(Integer.toString(uti.getVoteCount()));
                like.setTag(uti);
                // A vote status of 1 shows the filled thumb. The TextView carries the update as
                // its tag so the like handler can update the count in place.
                if (uti.getVoteStatus() == 1) {
                    like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up_filled, 0, 0, 0);
                }
                like.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        Utils.likeUnlikeTopic(HomeLandingFragment.this, rs, (TextView) v, uti.getNid());

                    }
                });

                TextView tag = (TextView) convertView.findViewById(R.id.tag);
                // Updates without a forum name are labelled "Global update" in green.
                if (uti.getForumName() != null) {
                    tag.setText(uti.getForumName());
                } else {
                    tag.setTextColor(Color.parseColor("#43A047"));
                    tag.setText("Global update");
                }
                user.setText(uti.getName());
                title.setText(uti.getTitle());
                if ((uti.getImage() != null && !uti.getImage().isEmpty())) {
                    attached.setText("1");
                } else {
                    attached.setText("0");
                }

                comment.setText(Integer.toString(uti.getComment()));

                String body = uti.getBody();

                // The body is wrapped in html tags if missing before HTML parsing. For example,
                // "Hi" becomes "<html>Hi</html>", and a body that already has both tags is left
                // unchanged.
                if (body != null) {
                    if (!body.startsWith("<html")) {
                        body = "<html>" + body;
                    }

                    if (!body.endsWith("</html>")) {
                        body = body + "</html>";
                    }

                    description.setText(Utils.fromHtml(body));
                }
                // With no created value the time is blanked. With a value that cannot be parsed,
                // the inflated default text is kept.
                if (uti.getCreated() != null) {
                    Date date = uti.generateCreatedDate();
                    if (date != null) {
                        postedTime.setText(DateUtils.getRelativeTimeSpanString(date.getTime()));
                    }
                } else {
                    postedTime.setText("");
                }

            } else if (object.getType() == HomeListObject.FAVORITE_LIST_ITEM_TYPE) {
                final School sc = object.getSchool();
                convertView = inflater.inflate(R.layout.home_landing_following_row, parent, false);

                TextView schoolName = (TextView) convertView.findViewById(R.id.textSchoolName);
                ImageView image = (ImageView) convertView.findViewById(R.id.imageView1);
                schoolName.setText(FragmentContainerActivity.returnFormattedString(sc.getName()));

                // The tag layout is the same as the header rows: the school id, then 1 or 0 for
                // membership in the static favoriteList.
                ArrayList<Long> tags = new ArrayList<Long>();
                tags.add(sc.getId());
                if (FragmentContainerActivity.favoriteList.contains(sc.getId())) {
                    image.setImageResource(android.R.drawable.btn_star_big_on);
                    tags.add(Long.valueOf(1));
                } else {
                    image.setImageResource(android.R.drawable.btn_star_big_off);
                    tags.add(Long.valueOf(0));
                }
                image.setTag(tags);

            }


            // Every row, including headers, messages and ads, gets this listener; loadItem acts
            // only on school and update rows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadItem(object);
                }
            });
            return convertView;
        }

    }


    /**
     * Fetches followed schools, appends them as rows, adds the updates header, then starts update
     * paging. getUpdatesList runs in both callbacks, so updates load even when the school request
     * fails.
     */
    public void getAllFavoriteSchools(final MessageRQ param) {
        if (Utils.isFragmentUIActive(this)) {
            homeList.remove(favoriteMessage);
        }
        reOrderList();

        if (Utils.isFragmentUIActive(this)) {
            // Caching depends on Utils.hasUpdatedFavorite: if favourites changed, "no-cache"
            // forces a fresh list; otherwise responses may be cached for 3600 seconds. The time is
            // also sent as a query value.
            rs.apiService.getFavoriteSchoolList("Basic " + Utils.loadCredentials(rs),
                    (Utils.hasUpdatedFavorite(getActivity().getApplicationContext())) ? "no-cache" : "public, s-maxage=3600, max-age=3600",
                    param.getMax(), param.getOffset(), param.getSortCriteria(),
                    Long.toString(System.currentTimeMillis()),
                    new Callback<List<School>>() {
                        MessageRQ mr = new MessageRQ(param);

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // On failure, the error goes into the favourite message row, followed
                            // by the updates header, so the list still gets its update section.
                            completedSchoolsByFavorite = true;
                            if (Utils.isFragmentUIActive(HomeLandingFragment.this)) {
                                favoriteMessage.setUpdateHeader(rs.returnError(rs, retrofitError));
                                homeList.add(favoriteMessage);
                            }
                            homeList.add(new HomeListObject(HomeListObject.UPDATE_HEADER_TYPE));
                            reOrderList();
                            getUpdatesList();
                        }

                        @Override
                        public void success(List<School> schoolList, Response response) {
                            // The followed school names, each followed by "<br />", are stored on
                            // the current user, and the user's details are saved while the UI is
                            // active.
                            StringBuilder schoolsFollowing = new StringBuilder();
                            for (School s : schoolList) {
                                schoolsFollowing.append(s.getName()).append("<br />");

                            }
                            if (rs != null) {

                                rs.getCurrentUser().setSchoolApplying(schoolsFollowing.toString());
                                if (Utils.isFragmentUIActive(HomeLandingFragment.this)) {
                                    rs.saveCurrentLoginUserDetails(getActivity().getApplicationContext());
                                }
                            }
                            if (schoolList != null) {
                                if (schoolList.size() > 0) {
                                    // The literals differ, so this branch always runs. It shows
                                    // the count, adds one row per school and records each id in
                                    // the activity's static favoriteList.
                                    if (!"jambite".equalsIgnoreCase("examday2")) {
                                        int totalfavouriteCount = schoolList.size();
                                        favcount.setText("Schools Following (" + totalfavouriteCount + ")");
                                        for (School s : schoolList) {
                                            HomeListObject hml = new HomeListObject(s);
                                            homeList.add(hml);
                                            FragmentContainerActivity.favoriteList.add(s.getId());
                                            if (Utils.isFragmentUIActive(HomeLandingFragment.this)) {
                                                ((FragmentContainerActivity) getActivity()).setHasFavorite(true);
                                            }
                                        }
                                    }
                                }
                            }
                            // The updates header is appended after the school rows so the update
                            // pages that getUpdatesList adds land beneath it.
                            homeList.add(new HomeListObject(HomeListObject.UPDATE_HEADER_TYPE));
                            if (Utils.isFragmentUIActive(HomeLandingFragment.this)) {
                                // The follow prompt goes in only when no followed schools came
                                // back.
                                if (schoolList == null || schoolList.isEmpty()) {
                                    favoriteMessage.setSchoolbtn(true);
                                    favoriteMessage.setUpdateHeader("Follow a school to be notified of any discussion or updates related to that school");
                                    homeList.add(favoriteMessage);
                                }
                            }
                            // The flag is set before the updates request starts, so onCreateView
                            // now only waits on isUpdateComplete.
                            completedSchoolsByFavorite = true;
                            reOrderList();
                            getUpdatesList();
                        }

                    });
        }
    }
}
