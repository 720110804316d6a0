/*
 * Two modes share one list: with a zero school id it pages through schools, otherwise it fans out
 * one request per faculty page and one per course page of that school. Every request captures the
 * current generation number, and its callbacks drop the reply once reload has bumped it, so stale
 * pages never mix into fresh lists. Each accepted reply updates the backing collections and calls
 * publish, which rebuilds the flat rows the adapter reads, sets the empty text and toggles the
 * refresh spinner. Loading state comes from a flag for schools and from a count of outstanding
 * requests for faculties and courses.
 */
package com.gardemex.jambite;

import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gardemex.jambite.directory.CourseDetailFragment;
import com.gardemex.jambite.domain.directory.Course;
import com.gardemex.jambite.domain.directory.Location;
import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.domain.directory.SchoolFaculty;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The drawer's cut-off marks. The server has no cut-off endpoint, so this shows the marks the
 * school directory carries: each course's UTME and direct entry entries. Without a "sid" argument
 * it lists the schools (all by name, or those matching the search box, ten at a time as the list
 * scrolls); a school opens this screen again with "sid" and "school_name", listing every course of
 * every faculty of that school under its faculty. A course opens its detail screen.
 */
public class CutoffMarkFragment extends TopNavigationFragment implements AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {

    /**
     * Page size for every request here; a page with fewer rows than this is taken as the last one.
     */
    static final int PER_PAGE = 10;

    /**
     * The application object cast to RestClient; it supplies the API service, credentials,
     * preferences and error display.
     */
    RestClient application;
    /**
     * Zero, which is what a missing "sid" argument reads as, selects the school list mode.
     */
    private long schoolId;
    private String schoolName;
    /**
     * Trimmed search text, where empty means the full list by name. It lives on the instance so a
     * recreated view refills the box to match the loaded list.
     */
    private String schoolQuery = "";

    /**
     * Schools from every page loaded so far, in arrival order; the size is the offset of the next
     * page.
     */
    private final ArrayList<School> schools = new ArrayList<School>();
    /**
     * Guards onScroll against asking for the same page twice while one is in flight.
     */
    private boolean loadingSchools;
    /**
     * Stays false until a full page arrives, so the list never pages past a short or failed page.
     */
    private boolean moreSchools;

    /**
     * Faculties in arrival order; publish walks this list, so headers keep the server's page
     * order.
     */
    private final ArrayList<SchoolFaculty> faculties = new ArrayList<SchoolFaculty>();
    /**
     * Courses keyed by faculty id. The empty list is put in before that faculty's first course
     * request, so course callbacks find it ready.
     */
    private final HashMap<Long, ArrayList<Course>> coursesByFaculty = new HashMap<Long, ArrayList<Course>>();
    /**
     * Faculty and course requests in flight for the current generation: raised before each call
     * and lowered in either callback, so zero means the school view has finished loading.
     */
    private int pendingRequests;

    /**
     * Each request remembers the value it started with, and its callbacks return at once when it
     * no longer matches.
     */
    private int generation;
    /**
     * Limits error dialogs to one per reload, even when many parallel faculty or course requests
     * fail.
     */
    private boolean errorShown;
    /**
     * What the adapter reads: School objects in school mode, or SchoolFaculty headers each
     * followed by CourseRow entries; publish rebuilds it from scratch.
     */
    private final ArrayList<Object> rows = new ArrayList<Object>();
    private CutoffAdapter adapter;
    private TextView empty;
    private Menu optionsMenu;

    /**
     * Pairs a course with its faculty so a click can pass both to the detail screen.
     */
    static class CourseRow {
        SchoolFaculty faculty;
        Course course;

        CourseRow(SchoolFaculty faculty, Course course) {
            this.faculty = faculty;
            this.course = course;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (RestClient) getActivity().getApplication();
        // Missing arguments fall back to an empty bundle, so "sid" reads as 0 and the school name
        // as null, which gives school list mode.
        Bundle bundle = getArguments() == null ? new Bundle() : getArguments();
        schoolId = bundle.getLong("sid");
        schoolName = bundle.getString("school_name");
        // The adapter must exist before reload, because reload calls publish, which notifies it
        // even before any view is built.
        adapter = new CutoffAdapter();
        reload();
    }

    private boolean isSchoolMode() {
        return schoolId == 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.cutoff_mark_fragment, container, false);
        TextView title = (TextView) rootView.findViewById(R.id.cutoffMarkTitle);
        TextView description = (TextView) rootView.findViewById(R.id.cutoffMarkDescription);
        final EditText search = (EditText) rootView.findViewById(R.id.cutoffMarkSearch);
        ListView list = (ListView) rootView.findViewById(R.id.cutoffMarkList);
        empty = (TextView) rootView.findViewById(R.id.cutoffMarkEmpty);

        if (isSchoolMode()) {
            title.setText(R.string.cutoff_mark_title);
            description.setText(R.string.cutoff_mark_choose_school);
            // Refills the box with the query kept on the instance, so a recreated view matches the
            // list already loaded.
            search.setText(schoolQuery);
            search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action submits. A box that is empty after
                    // trimming brings back the full list by name.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        schoolQuery = search.getText().toString().trim();
                        closeKeyboard(search);
                        reload();
                        return true;
                    }
                    return false;
                }
            });
        } else {
            // A missing school name leaves the title blank instead of failing in the formatter.
            title.setText(schoolName == null ? "" : FragmentContainerActivity.returnFormattedString(schoolName).trim());
            description.setText(R.string.cutoff_mark_school_courses);
            search.setVisibility(View.GONE);
        }

        list.setEmptyView(empty);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnScrollListener(this);
        getActivity().setTitle(getString(R.string.cutoff_mark_title));
        // Requests start in onCreate, so data may already be here; this shows it and sets the
        // matching empty text.
        publish();
        return rootView;
    }

    private void closeKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Starts over; replies to earlier requests are dropped.
     */
    public void reload() {
        generation++;
        // Each reload may show one new error dialog.
        errorShown = false;
        if (isSchoolMode()) {
            schools.clear();
            // Cleared so onScroll cannot ask for page two before the first page of the new list
            // has come back full.
            moreSchools = false;
            loadSchools();
        } else {
            faculties.clear();
            coursesByFaculty.clear();
            // Reset because replies from the old generation return before lowering the count, so
            // their requests would otherwise never be counted off.
            pendingRequests = 0;
            loadFaculties(0);
        }
        // Empties the list straight away and shows the loading text.
        publish();
    }

    private String auth() {
        // Every request sends the saved credentials as a Basic authorization value.
        return "Basic " + Utils.loadCredentials(application);
    }

    /**
     * The next page of schools: the whole list by name, or the schools whose name matches the
     * search box.
     */
    public void loadSchools() {
        // Set before the call so onScroll does not request this same page again while it is in
        // flight.
        loadingSchools = true;
        final int forGeneration = generation;
        Callback<List<School>> callback = new Callback<List<School>>() {
            @Override
            public void failure(RetrofitError error) {
                if (forGeneration != generation) {
                    return;
                }
                loadingSchools = false;
                moreSchools = false;
                onError(error);
            }

            @Override
            public void success(List<School> result, Response response) {
                if (forGeneration != generation) {
                    return;
                }
                loadingSchools = false;
                if (result != null) {
                    schools.addAll(result);
                }
                // A full page means there may be more: 10 rows keeps paging, while 7 rows or a
                // null result ends it.
                moreSchools = result != null && result.size() >= PER_PAGE;
                publish();
            }
        };
        // When Utils reports an updated favourite, caches are bypassed; otherwise a cached reply
        // up to 3600 seconds old, one hour, is accepted.
        String cacheControl = Utils.hasUpdatedFavorite(application) ? "no-cache" : "public, s-maxage=3600, max-age=3600";
        if (schoolQuery.isEmpty()) {
            // The offset is the number of schools already held, so after two full pages the next
            // request starts at 20.
            application.apiService.getSchoolList(auth(), cacheControl, PER_PAGE, schools.size(), "name", callback);
        } else {
            application.apiService.searchSchool(auth(), cacheControl, null, null, schoolQuery, PER_PAGE,
                    schools.size(), "name", callback);
        }
    }

    /**
     * Pages through the school's faculties and loads each faculty's courses as it arrives.
     */
    public void loadFaculties(final int offset) {
        // Counted before the call so isLoading stays true until this reply is handled.
        pendingRequests++;
        final int forGeneration = generation;
        application.apiService.getSchoolFaculties(auth(), schoolId, PER_PAGE, offset,
                new Callback<List<SchoolFaculty>>() {
                    @Override
                    public void failure(RetrofitError error) {
                        if (forGeneration != generation) {
                            return;
                        }
                        pendingRequests--;
                        onError(error);
                    }

                    @Override
                    public void success(List<SchoolFaculty> result, Response response) {
                        if (forGeneration != generation) {
                            return;
                        }
                        pendingRequests--;
                        if (result != null) {
                            for (SchoolFaculty faculty : result) {
                                faculties.add(faculty);
                                coursesByFaculty.put(faculty.getId(), new ArrayList<Course>());
                                // Each faculty's course paging starts at once, running in parallel
                                // with the next faculty page.
                                loadCourses(faculty, 0);
                            }
                            // The next faculty page starts where this one ended: offset 0 with 10
                            // rows asks for offset 10, while a page of 4 stops.
                            if (result.size() >= PER_PAGE) {
                                loadFaculties(offset + result.size());
                            }
                        }
                        publish();
                    }
                });
    }

    /**
     * Fetches one page of a faculty's courses into its list in coursesByFaculty and follows on
     * with the next page while pages come back full. Each page counts in pendingRequests like the
     * faculty pages do.
     */
    public void loadCourses(final SchoolFaculty faculty, final int offset) {
        pendingRequests++;
        final int forGeneration = generation;
        application.apiService.getFacultyCourses(auth(), faculty.getId(), PER_PAGE, offset,
                new Callback<List<Course>>() {
                    @Override
                    public void failure(RetrofitError error) {
                        if (forGeneration != generation) {
                            return;
                        }
                        pendingRequests--;
                        onError(error);
                    }

                    @Override
                    public void success(List<Course> result, Response response) {
                        if (forGeneration != generation) {
                            return;
                        }
                        pendingRequests--;
                        if (result != null) {
                            // The list exists because loadFaculties put it in before this request.
                            // A reload that clears the map also changes the generation, so such a
                            // reply has already returned above.
                            coursesByFaculty.get(faculty.getId()).addAll(result);
                            if (result.size() >= PER_PAGE) {
                                loadCourses(faculty, offset + result.size());
                            }
                        }
                        publish();
                    }
                });
    }

    /**
     * Publishes first so the empty text and spinner reflect the finished request, then shows at
     * most one error per reload, and only while the fragment's UI is active.
     */
    private void onError(RetrofitError error) {
        publish();
        if (!errorShown && Utils.isFragmentUIActive(this)) {
            errorShown = true;
            application.displayError(getActivity(), error);
        }
    }

    private boolean isLoading() {
        // In school mode this depends on the single page flag; in course mode it stays true while
        // any faculty or course request of this generation is outstanding.
        return isSchoolMode() ? loadingSchools : pendingRequests > 0;
    }

    /**
     * Rows are the schools, or each faculty that has courses followed by its courses.
     */
    public void publish() {
        rows.clear();
        if (isSchoolMode()) {
            rows.addAll(schools);
        } else {
            for (SchoolFaculty faculty : faculties) {
                ArrayList<Course> courses = coursesByFaculty.get(faculty.getId());
                // A faculty whose courses have not arrived, or that has none, is left out, so its
                // header appears only once its first course page has rows.
                if (courses != null && !courses.isEmpty()) {
                    rows.add(faculty);
                    for (Course course : courses) {
                        rows.add(new CourseRow(faculty, course));
                    }
                }
            }
        }
        // The adapter is notified even without a view; the empty text and spinner wait for an
        // active UI.
        adapter.notifyDataSetChanged();
        if (Utils.isFragmentUIActive(this)) {
            if (empty != null) {
                if (isLoading()) {
                    empty.setText(R.string.cutoff_mark_loading);
                } else {
                    empty.setText(isSchoolMode() ? R.string.cutoff_mark_no_school : R.string.cutoff_mark_no_course);
                }
            }
            setRefreshActionButtonState(isLoading());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Faculty headers are disabled in the adapter, so only School and CourseRow rows reach
        // this point.
        Object row = rows.get(position);
        if (row instanceof School) {
            School school = (School) row;
            Bundle b = new Bundle();
            // A school opens a fresh instance of this fragment in course mode, added to the back
            // stack so Back returns to the school list.
            b.putLong("sid", school.getId());
            b.putString("school_name", school.getName());
            CutoffMarkFragment fragment = new CutoffMarkFragment();
            fragment.setArguments(b);
            ((FragmentContainerActivity) getActivity()).setHomeActive(false);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else if (row instanceof CourseRow) {
            CourseRow courseRow = (CourseRow) row;
            Bundle b = new Bundle();
            b.putLong("sid", schoolId);
            b.putString("school_name", schoolName);
            b.putLong("faculty_id", courseRow.faculty.getId());
            b.putString("faculty_name", courseRow.faculty.getName());
            // A course with no id is passed as 0.
            b.putLong("id", courseRow.course.getId() == null ? 0 : courseRow.course.getId());
            b.putString("course_name", courseRow.course.getName());
            b.putString("utme", courseRow.course.getUtme());
            b.putString("directEntry", courseRow.course.getDirectEntry());
            b.putString("utmeSubject", courseRow.course.getUtmeSubject());
            CourseDetailFragment fragment = new CourseDetailFragment();
            fragment.setArguments(b);
            ((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Asks for the next school page once the last row is visible. This happens only in school
        // mode, not while a page is loading, and only after a full page. The totalItemCount check
        // keeps an empty list from triggering it.
        if (isSchoolMode() && !loadingSchools && moreSchools && totalItemCount > 0
                && firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadSchools();
        }
    }

    /**
     * Swaps the refresh item for a progress view while loading. Until the menu has been created
     * this does nothing.
     */
    public void setRefreshActionButtonState(boolean refreshing) {
        if (optionsMenu != null) {
            MenuItem refreshItem = optionsMenu.findItem(R.id.action_menu_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so later publish calls can update the refresh item.
        optionsMenu = menu;
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
        }
        // Loading may have begun before the menu existed, so the spinner state is applied now.
        setRefreshActionButtonState(isLoading());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu_refresh:
                reload();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uses only the first location. A city and a state give "city, state", either one alone gives
     * just that part, and a school with no locations gives an empty string, which hides the detail
     * line.
     */
    private static String cityAndState(School school) {
        LinkedList<Location> locations = school.getLocations();
        if (locations == null || locations.isEmpty()) {
            return "";
        }
        String city = locations.get(0).getCity();
        String state = locations.get(0).getState();
        StringBuilder text = new StringBuilder();
        if (city != null && city.trim().length() > 0) {
            text.append(FragmentContainerActivity.returnFormattedString(city).trim());
        }
        if (state != null && state.trim().length() > 0) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(FragmentContainerActivity.returnFormattedString(state).trim());
        }
        return text.toString();
    }

    /**
     * Uses two view types so a recycled view always comes from the matching layout: type 0 is a
     * faculty header, type 1 is a school or course row.
     */
    class CutoffAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof SchoolFaculty ? 0 : 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Faculty headers cannot be clicked; every other row can.
            return !(rows.get(position) instanceof SchoolFaculty);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object row = rows.get(position);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (row instanceof SchoolFaculty) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.cutoff_mark_fragment_header, parent, false);
                }
                String name = ((SchoolFaculty) row).getName();
                ((TextView) convertView.findViewById(R.id.cutoffMarkHeader)).setText(
                        name == null ? "" : FragmentContainerActivity.returnFormattedString(name).trim());
                return convertView;
            }
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cutoff_mark_fragment_row, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.cutoffMarkRowTitle);
            TextView detail = (TextView) convertView.findViewById(R.id.cutoffMarkRowDetail);
            String titleText;
            String detailText;
            if (row instanceof School) {
                School school = (School) row;
                titleText = school.getName();
                detailText = cityAndState(school);
            } else {
                Course course = ((CourseRow) row).course;
                titleText = course.getName();
                StringBuilder marks = new StringBuilder();
                // The detail shows the UTME line, then the direct entry line, joined by a newline;
                // blank values are skipped, and with neither the not-listed text appears.
                if (course.getUtme() != null && course.getUtme().trim().length() > 0) {
                    marks.append(getString(R.string.cutoff_mark_utme, course.getUtme().trim()));
                }
                if (course.getDirectEntry() != null && course.getDirectEntry().trim().length() > 0) {
                    if (marks.length() > 0) {
                        marks.append('\n');
                    }
                    marks.append(getString(R.string.cutoff_mark_direct_entry, course.getDirectEntry().trim()));
                }
                detailText = marks.length() > 0 ? marks.toString() : getString(R.string.cutoff_mark_not_listed);
            }
            title.setText(titleText == null ? "" : FragmentContainerActivity.returnFormattedString(titleText).trim());
            detail.setText(detailText);
            // Hides the detail line when it is empty. Only a school with no city or state gives an
            // empty detail, since course rows always carry text.
            detail.setVisibility(detailText.isEmpty() ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }
}
