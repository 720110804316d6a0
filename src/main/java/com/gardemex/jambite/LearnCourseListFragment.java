/*
 * State lives in static fields shared by all instances: one TabData per tab, the credentials it
 * was loaded for, the school-courses flag and the instances whose views are alive. Network
 * callbacks update a TabData and call pageDone, which refreshes each shown instance's adapter,
 * empty text and spinner, so a page that arrives after navigating away still lands in the next
 * instance. Each instance builds one pager page per tab, with an adapter over the shared items
 * list, and scrolling near the end asks for the next page. The user's courses tab chains into the
 * school's courses once its own pages end and the school has courses.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.gardemex.jambite.domain.Course;
import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.JambiteCourseRS;
import com.gardemex.jambite.messaging.JambiteCourseSeriesItemRS;
import com.gardemex.jambite.messaging.JambiteCourseSeriesWrapper;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.CustomPagerAdapter;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The course catalogue: tabs of all courses, the user's courses, recommended courses, course series
 * and, when the user's school has courses, the school's courses. The lists are kept across
 * instances and fetched again only for a new user, on refresh, or when "load_all_courses" is "yes".
 */
public class LearnCourseListFragment extends TopNavigationFragment {

    /**
     * These values index tabData and the per-view arrays. The school tab is last, so adding it
     * late appends a page and leaves the other tabs' pager positions unchanged.
     */
    static final int TAB_ALL = 0;
    static final int TAB_MINE = 1;
    static final int TAB_RECOMMENDED = 2;
    static final int TAB_SERIES = 3;
    static final int TAB_SCHOOL = 4;

    /**
     * One tab's courses and paging state. "college" marks that the user's courses tab has moved on
     * from myCourses to myCollegeCourses.
     */
    static class TabData {
        /**
         * This same list is wrapped by the tab's adapter. Refresh replaces the whole TabData, so
         * the adapters must then be rebuilt.
         */
        ArrayList<JambiteCourseItemRS> items = new ArrayList<JambiteCourseItemRS>();
        /**
         * Offset of the next page, raised by 10 after each successful page.
         */
        int offset = 0;
        /**
         * Stays true until a page comes back short; the series tab sets it false after its single
         * request.
         */
        boolean more = true;
        boolean loading = false;
        /**
         * Set by any successful reply; scrolling pages a tab only once its first page has arrived.
         */
        boolean loaded = false;
        boolean failed = false;
        boolean college = false;
    }

    /**
     * Entries are filled by reloadAll. The first instance always runs it, because cachedFor starts
     * null.
     */
    static final TabData[] tabData = new TabData[5];
    /**
     * The credentials the kept lists were fetched for; a different user forces a full reload.
     */
    static String cachedFor;
    /** The instances whose views show the kept lists; each is told when a page arrives. */
    static final ArrayList<LearnCourseListFragment> shown = new ArrayList<LearnCourseListFragment>();
    /** null until the server has answered whether the user's school has courses. */
    static Boolean collegeAvailable;

    RestClient rs;
    Bundle bundle;
    String cred;
    String coursePricingConfig;
    ImageLoader imageLoader;
    Gson gson = new Gson();
    Menu optionsMenu;

    TabLayout tabLayout;
    CustomPagerAdapter pagerAdapter;
    LayoutInflater inflater;
    /**
     * Per-view objects indexed by tab; the school slots stay null until that tab has been added.
     */
    ListView[] lists = new ListView[5];
    TextView[] emptyViews = new TextView[5];
    View[] errorViews = new View[5];
    CourseAdaptor[] adaptors = new CourseAdaptor[5];
    /**
     * Reset each time the view is built, because a new view starts with only the first four tabs.
     */
    boolean schoolTabAdded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rs = (RestClient) getActivity().getApplication();
        bundle = getArguments() != null ? getArguments() : new Bundle();
        cred = Utils.loadCredentials(getActivity().getApplicationContext());
        coursePricingConfig = rs.loadSavedPreferences(rs, getString(R.string.COURSE_PRICING_CONFIG_KEY));
        imageLoader = new ImageLoader(getActivity().getApplicationContext());
        // A full reload happens when the arguments ask for one, on first use, or when another user
        // has logged in; otherwise the kept lists are reused.
        if ("yes".equals(bundle.getString("load_all_courses")) || cachedFor == null || !cachedFor.equals(cred)) {
            reloadAll();
        } else {
            for (int tab = 0; tab < tabData.length; tab++) {
                // Resumes any tab that is neither loaded nor loading, such as one whose first
                // request failed; the school tab is resumed only when the school is known to have
                // courses.
                if (!tabData[tab].loaded && !tabData[tab].loading
                        && (tab != TAB_SCHOOL || Boolean.TRUE.equals(collegeAvailable))) {
                    loadTab(tab);
                }
            }
            // Asks again when an earlier check failed or has not answered yet.
            if (collegeAvailable == null) {
                checkCollegeCourses();
            }
        }
    }

    private void reloadAll() {
        // Recorded first, so later instances for the same user keep these lists.
        cachedFor = cred;
        collegeAvailable = null;
        for (int tab = 0; tab < tabData.length; tab++) {
            // New TabData objects mean existing adapters still wrap the old item lists.
            tabData[tab] = new TabData();
        }
        // The school tab is not loaded here; checkCollegeCourses starts it once the server says
        // the school has courses.
        loadTab(TAB_ALL);
        loadTab(TAB_MINE);
        loadTab(TAB_RECOMMENDED);
        loadTab(TAB_SERIES);
        checkCollegeCourses();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        this.inflater = inflater;
        getActivity().setTitle(getString(R.string.learn_course_list_title));
        View rootView = inflater.inflate(R.layout.learn_course_list, container, false);

        final EditText keyword = (EditText) rootView.findViewById(R.id.courseKeyword);
        keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String text = keyword.getText().toString().trim();
                    if (!text.isEmpty()) {
                        Bundle b = new Bundle();
                        b.putString("keyword", text);
                        SearchCourseListFragment frag = new SearchCourseListFragment();
                        frag.setArguments(b);
                        ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
                    }
                    return true;
                }
                return false;
            }
        });
        Button filter = (Button) rootView.findViewById(R.id.courseFilter);
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CourseFilterFragment frag = new CourseFilterFragment();
                frag.setArguments(new Bundle());
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
            }
        });

        final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        pagerAdapter = new CustomPagerAdapter(getActivity());
        schoolTabAdded = false;
        addTab(TAB_ALL, R.string.learn_course_list_tab_all);
        addTab(TAB_MINE, R.string.learn_course_list_tab_mine);
        addTab(TAB_RECOMMENDED, R.string.learn_course_list_tab_recommended);
        addTab(TAB_SERIES, R.string.learn_course_list_tab_series);
        if (Boolean.TRUE.equals(collegeAvailable)) {
            addSchoolTab();
        }
        // From here on, pageDone updates this instance's tabs and spinner; onDestroyView removes
        // it again.
        shown.add(this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps the tab strip and the pager in step in both directions, together with the tab
        // listener below.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        return rootView;
    }

    private void addTab(final int tab, int title) {
        View page = inflater.inflate(R.layout.default_listing, null, false);
        lists[tab] = (ListView) page.findViewById(R.id.list);
        emptyViews[tab] = (TextView) page.findViewById(R.id.empty);
        errorViews[tab] = page.findViewById(R.id.errorMessage);
        lists[tab].setEmptyView(emptyViews[tab]);
        // The adapter wraps the shared items list, so notifyDataSetChanged after a page shows the
        // new rows without any copying.
        adaptors[tab] = new CourseAdaptor(getActivity(), tabData[tab].items, tab == TAB_SERIES);
        lists[tab].setAdapter(adaptors[tab]);
        lists[tab].setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JambiteCourseItemRS item = (JambiteCourseItemRS) parent.getItemAtPosition(position);
                // A position with no item is ignored.
                if (item == null) {
                    return;
                }
                if (tab == TAB_SERIES) {
                    openSeries((JambiteCourseSeriesItemRS) item);
                } else {
                    openCourse(item);
                }
            }
        });
        lists[tab].setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                TabData data = tabData[tab];
                // Asks for the next page within five rows of the end. With 30 rows, first visible
                // row 20 and 6 visible rows, 4 rows remain, so it loads. A failed tab does not
                // retry on scroll; it waits for a refresh or a new instance.
                if (totalItemCount - (firstVisibleItem + visibleItemCount) <= 5 && data.loaded
                        && !data.loading && !data.failed && data.more) {
                    loadTab(tab);
                }
            }
        });
        tabLayout.addTab(tabLayout.newTab().setText(title));
        pagerAdapter.addView(page);
        // Data may already be loaded or in flight, so the current loading, error or empty state is
        // applied at once.
        showTabState(tab);
    }

    private void addSchoolTab() {
        // Guards against adding the tab twice, and against a callback that arrives before this
        // instance has built its tabs.
        if (!schoolTabAdded && tabLayout != null) {
            schoolTabAdded = true;
            addTab(TAB_SCHOOL, R.string.learn_course_list_tab_school);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops pageDone from touching views that no longer exist.
        shown.remove(this);
    }

    /**
     * Fetches the tab's next page. The user's courses tab moves on to the school's courses of the
     * user once its own pages run out and the school has courses.
     */
    void loadTab(final int tab) {
        final TabData data = tabData[tab];
        // Marked and announced before the call, so the loading text and spinner appear while the
        // request is out.
        data.loading = true;
        data.failed = false;
        pageDone(tab);
        String auth = "Basic " + cred;
        // Series come in one request with no offset, so this tab never pages.
        if (tab == TAB_SERIES) {
            rs.apiService.loadCourseSeries(auth, new Callback<JambiteCourseSeriesWrapper>() {
                @Override
                public void failure(RetrofitError error) {
                    pageFailed(data, tab);
                }

                @Override
                public void success(JambiteCourseSeriesWrapper result, Response response) {
                    data.loading = false;
                    data.loaded = true;
                    data.more = false;
                    if (result != null && result.getSuccess() && result.getCourses() != null) {
                        data.items.addAll(result.getCourses());
                    }
                    pageDone(tab);
                }
            });
            return;
        }
        Callback<JambiteCourseRS> callback = new Callback<JambiteCourseRS>() {
            @Override
            public void failure(RetrofitError error) {
                pageFailed(data, tab);
            }

            @Override
            public void success(JambiteCourseRS result, Response response) {
                data.loading = false;
                data.loaded = true;
                if (result != null && result.getSuccess() && result.getCourses() != null) {
                    data.items.addAll(result.getCourses());
                    // The offset assumes pages of 10: a page of 10 or more keeps paging, and fewer
                    // ends it.
                    data.offset += 10;
                    data.more = result.getCourses().size() >= 10;
                } else {
                    data.more = false;
                }
                pageDone(tab);
                // After each page, checks whether the user's courses tab should move on to the
                // school's courses.
                continueWithCollegeCourses();
            }
        };
        switch (tab) {
            case TAB_ALL:
                rs.apiService.getCourseList(auth, data.offset, callback);
                break;
            case TAB_MINE:
                if (data.college) {
                    rs.apiService.getMyCollegeCourseList(auth, data.offset, callback);
                } else {
                    rs.apiService.getMyCourseList(auth, data.offset, callback);
                }
                break;
            case TAB_RECOMMENDED:
                rs.apiService.getRecommendedCourseList(auth, data.offset, callback);
                break;
            default:
                // Only the school tab reaches this branch, since the series tab returned earlier.
                rs.apiService.getCollegeCourseList(auth, data.offset, callback);
                break;
        }
    }

    private void pageFailed(TabData data, int tab) {
        data.loading = false;
        data.failed = true;
        pageDone(tab);
    }

    /**
     * Static because replies outlive instances; it updates each instance whose view is alive.
     */
    private static void pageDone(int tab) {
        for (LearnCourseListFragment fragment : shown) {
            fragment.setLoadingState();
            if (fragment.adaptors[tab] != null) {
                fragment.adaptors[tab].notifyDataSetChanged();
            }
            fragment.showTabState(tab);
        }
    }

    private void continueWithCollegeCourses() {
        TabData mine = tabData[TAB_MINE];
        // The switch happens once: only when the school has courses, the user's own courses have
        // been fully loaded and no switch has happened yet. The offset restarts at 0 for the new
        // listing, whose rows are appended after the user's own courses.
        if (Boolean.TRUE.equals(collegeAvailable) && mine.loaded && !mine.loading && !mine.more && !mine.college) {
            mine.college = true;
            mine.offset = 0;
            mine.more = true;
            loadTab(TAB_MINE);
        }
    }

    void checkCollegeCourses() {
        rs.apiService.checkIfCollegeCoursesAreAvailable("Basic " + cred, new Callback<MessageRS>() {
            // On failure the flag stays null, so the next instance's onCreate asks again.
            @Override
            public void failure(RetrofitError error) {
            }

            @Override
            public void success(MessageRS result, Response response) {
                // Any reply settles the flag; false leaves the school tab hidden and stops further
                // checks for this user.
                collegeAvailable = result != null && result.getSuccess();
                if (collegeAvailable) {
                    // Not started twice when onCreate has already begun loading it.
                    if (!tabData[TAB_SCHOOL].loading && !tabData[TAB_SCHOOL].loaded) {
                        loadTab(TAB_SCHOOL);
                    }
                    continueWithCollegeCourses();
                    // Each live view gains the school tab as soon as the answer comes.
                    for (LearnCourseListFragment fragment : shown) {
                        fragment.addSchoolTab();
                    }
                }
            }
        });
    }

    private void showTabState(int tab) {
        // Nothing to update before this tab's page exists, as with the school tab before it is
        // added.
        if (emptyViews[tab] == null) {
            return;
        }
        TabData data = tabData[tab];
        errorViews[tab].setVisibility(data.failed ? View.VISIBLE : View.GONE);
        if (data.loading) {
            emptyViews[tab].setText(R.string.learn_course_list_loading);
        } else if (data.failed) {
            // Left blank while failed, because the error view is shown instead.
            emptyViews[tab].setText("");
        } else if (tab == TAB_SERIES) {
            emptyViews[tab].setText(R.string.learn_course_list_no_series);
        } else if (tab == TAB_MINE) {
            emptyViews[tab].setText(R.string.learn_course_list_no_my_courses);
        } else {
            emptyViews[tab].setText(R.string.learn_course_list_no_courses);
        }
    }

    /**
     * Caches the course row by server id and user, as the search list does, then opens its page.
     * Back on the course page comes to a new course list, which shows the kept lists.
     */
    void openCourse(JambiteCourseItemRS courseItem) {
        cacheCourse(courseItem);
        Bundle b = Utils.getCourseDetailBundle(courseItem);
        rs.setCourseRatingSettings(courseItem);
        LearnCourseDetailFragment frag = new LearnCourseDetailFragment();
        frag.setArguments(b);
        ((FragmentContainerActivity) getActivity()).replaceFragment(frag, "course_detail");
    }

    private void cacheCourse(JambiteCourseItemRS courseItem) {
        // Looks the row up by server id and user, and stores the course item as JSON whether new
        // or existing.
        Course course = Course.find(courseItem.getId(), cred, rs.getDbHelper());
        String courseAsString = gson.toJson(courseItem);
        if (course == null) {
            course = new Course();
            course.setServerId(courseItem.getId());
            course.setDownloadedLesson(false);
            course.setCourseBody(courseAsString);
            course.setUser(cred);
            Course.insert(course, rs.getDbHelper());
        } else {
            // A course that is no longer active has its downloaded-lesson flag cleared.
            if (!"Active".equalsIgnoreCase(courseItem.getSubscriptionStatus())) {
                course.setDownloadedLesson(false);
            }
            course.setCourseBody(courseAsString);
            Course.update(course, rs.getDbHelper());
        }
    }

    void openSeries(JambiteCourseSeriesItemRS series) {
        Bundle b = new Bundle();
        // The whole series is passed as JSON for the detail screen to read back.
        b.putString("series", gson.toJson(series));
        b.putString("subStatus", series.getSubscriptionStatus() == null ? "" : series.getSubscriptionStatus());
        if (series.getImageUrl() != null && !series.getImageUrl().isEmpty()) {
            b.putString("coursePicture", series.getImageUrl());
        }
        LearnCourseSeriesDetailFragment frag = new LearnCourseSeriesDetailFragment();
        frag.setArguments(b);
        ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        if (menu != null) {
            MenuItem search = menu.findItem(R.id.action_search);
            if (search != null) {
                search.setVisible(false);
            }
        }
        // The menu may appear while tabs are loading, so the spinner is set now.
        setLoadingState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_menu_refresh) {
            // Restarts every tab. Each adapter is then rebuilt over the new TabData list, since
            // the old adapters still wrap the replaced lists.
            reloadAll();
            for (int tab = 0; tab < adaptors.length; tab++) {
                if (adaptors[tab] != null) {
                    adaptors[tab] = new CourseAdaptor(getActivity(), tabData[tab].items, tab == TAB_SERIES);
                    lists[tab].setAdapter(adaptors[tab]);
                    showTabState(tab);
                }
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The spinner shows while any tab's shared data is loading, whichever instance started the
     * request.
     */
    void setLoadingState() {
        boolean loading = false;
        for (TabData data : tabData) {
            loading = loading || data.loading;
        }
        if (optionsMenu != null && Utils.isFragmentUIActive(this)) {
            MenuItem refreshItem = optionsMenu.findItem(R.id.action_menu_refresh);
            if (refreshItem != null) {
                if (loading) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    /**
     * A new row is inflated for every position and convertView is ignored, so each row starts from
     * its layout's default visibility.
     */
    @SuppressLint("InflateParams")
    class CourseAdaptor extends ArrayAdapter<JambiteCourseItemRS> {
        LayoutInflater rowInflater;
        boolean series;

        CourseAdaptor(Context context, ArrayList<JambiteCourseItemRS> items, boolean series) {
            super(context, android.R.layout.simple_list_item_1, items);
            rowInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.series = series;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JambiteCourseItemRS courseItem = getItem(position);
            // The series flag picks the layout; in the series tab every item is a series item.
            return series ? seriesRow(courseItem) : courseRow(courseItem);
        }

        private View seriesRow(JambiteCourseItemRS seriesItem) {
            View view = rowInflater.inflate(R.layout.learn_course_list_series_row, null);
            ((TextView) view.findViewById(R.id.title)).setText(seriesItem.getTitle());
            ((TextView) view.findViewById(R.id.description)).setText(
                    Html.fromHtml(Utils.returnHtmlVersionOfString(seriesItem.getDescription())));
            ((TextView) view.findViewById(R.id.cost)).setText(
                    getString(R.string.learn_course_list_series_cost, seriesItem.getAmount()));
            ImageView image = (ImageView) view.findViewById(R.id.courseImage);
            // The image is shown only when there is an image path, loaded from the base URL, the
            // course photo path and that path joined together.
            if (seriesItem.getImageUrl() != null && !seriesItem.getImageUrl().isEmpty()) {
                image.setVisibility(View.VISIBLE);
                imageLoader.DisplayImage(getString(R.string.base_url) + getString(R.string.course_photo)
                        + seriesItem.getImageUrl(), image);
            }
            return view;
        }

        private View courseRow(final JambiteCourseItemRS courseItem) {
            View view = rowInflater.inflate(R.layout.learn_courses_row, null);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView description = (TextView) view.findViewById(R.id.description);
            TextView rate = (TextView) view.findViewById(R.id.rate);
            TextView comingsoon = (TextView) view.findViewById(R.id.comingsoon);
            TextView hasExams = (TextView) view.findViewById(R.id.hasExams);
            boolean active = "Active".equalsIgnoreCase(courseItem.getSubscriptionStatus());

            title.setText(courseItem.getTitle());
            description.setText(Html.fromHtml(Utils.returnHtmlVersionOfString(courseItem.getDescription())));
            if (courseItem.isHasExams()) {
                hasExams.setVisibility(View.VISIBLE);
                hasExams.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        b.putLong("courseId", courseItem.getId());
                        CoursePQListFragment frag = new CoursePQListFragment();
                        frag.setArguments(b);
                        ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
                    }
                });
            }

            // An unavailable course shows the coming-soon label in place of the price label.
            if (courseItem.getNotAvailable()) {
                rate.setVisibility(View.GONE);
                comingsoon.setVisibility(View.VISIBLE);
            } else {
                rate.setVisibility(View.VISIBLE);
                comingsoon.setVisibility(View.GONE);
                if (active) {
                    rate.setTextColor(Color.parseColor("#0b5f93"));
                    rate.setText(R.string.enrolled);
                } else if (courseItem.getIsFree() && !"Onetime".equals(coursePricingConfig)) {
                    rate.setText(R.string.free);
                    rate.setTextColor(Color.parseColor("#42A5F5"));
                } else {
                    rate.setVisibility(View.GONE);
                }
            }

            // Preview is offered only for courses that are neither enrolled nor free. It caches
            // the course in the same way, but opens the module list instead of the detail page.
            if (courseItem.isCanPreview() && !active && !courseItem.getIsFree()) {
                Button preview = (Button) view.findViewById(R.id.preview);
                preview.setVisibility(View.VISIBLE);
                preview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cacheCourse(courseItem);
                        Bundle b = Utils.getCourseDetailBundle(courseItem);
                        rs.setCourseRatingSettings(courseItem);
                        LearnCourseListModuleFragment frag = new LearnCourseListModuleFragment();
                        frag.setArguments(b);
                        ((FragmentContainerActivity) getActivity()).replaceFragment(frag, "course_detail");
                    }
                });
            }

            if (courseItem.getSeries() != null && !courseItem.getSeries().isEmpty()) {
                TextView series = (TextView) view.findViewById(R.id.series);
                // The series name is lowercased before it is placed in the formatted text.
                series.setText(Html.fromHtml(getString(R.string.learn_course_list_part_of_series,
                        courseItem.getSeries().toLowerCase())));
                series.setVisibility(View.VISIBLE);
            }

            RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
            TextView rateTotal = (TextView) view.findViewById(R.id.rateTotal);
            if (courseItem.getNotAvailable()) {
                ratingBar.setVisibility(View.GONE);
                rateTotal.setVisibility(View.GONE);
            } else {
                ratingBar.setVisibility(View.VISIBLE);
                rateTotal.setVisibility(View.VISIBLE);
                String rating = courseItem.getRatingOriginal();
                try {
                    // The rating arrives as text; when it is missing or cannot be parsed, 0 stars
                    // are shown.
                    ratingBar.setRating(rating == null ? 0f : Float.parseFloat(rating));
                } catch (NumberFormatException e) {
                    ratingBar.setRating(0f);
                }
                int total = courseItem.getTotalUserRatings();
                // A positive count uses the plural resource with that count; zero shows the
                // no-review text.
                rateTotal.setText(total > 0
                        ? getResources().getQuantityString(R.plurals.learn_course_list_reviews, total, total)
                        : getString(R.string.learn_course_list_no_review));
            }
            return view;
        }
    }
}
