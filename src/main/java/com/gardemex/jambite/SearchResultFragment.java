/*
 * Shows search results as a sectioned list, one section per chosen result type plus related
 * topics, each filled a page at a time by its own server call. startSearch builds the Section
 * objects and calls load for each; every callback lands in onPage or onPageFailed, which update
 * the section and call publish to flatten all sections into the rows list that ResultAdapter draws
 * and onItemClick reads by position. Searches start in onCreate, before the view or menu exists,
 * so publish and onCreateOptionsMenu each set the refresh spinner from the sections' loading
 * flags. Replacing the sections list is also how stale replies are recognised and dropped.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gardemex.jambite.directory.SchoolDetailFragment;
import com.gardemex.jambite.domain.Course;
import com.gardemex.jambite.domain.directory.Location;
import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.gist.DiscussionTopicListAndReplyListFragment;
import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.messaging.JambiteCourseRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.SearchDTO;
import com.gardemex.jambite.messaging.SearchTagDTO;
import com.gardemex.jambite.messaging.gist.UpdatesItemRS;
import com.gardemex.jambite.utils.Utils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Results of the search form and of the home screen's search box. The arguments hold "query" and
 * "itemTypes", a comma list of FilterFragment's type codes (schools 1, past questions 2, courses 3,
 * discussions 4, flash cards 5). Each chosen type is a section filled by its own search call, a page
 * at a time through its "Show more" row; topics related to the query close the list. A result opens
 * its own screen, and a topic searches again for that topic.
 */
public class SearchResultFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Type codes as sent in the itemTypes argument; TOPICS is never accepted from that argument
     * and is always added as the last section.
     */
    static final int SCHOOLS = 1, PAST_QUESTIONS = 2, COURSES = 3, DISCUSSIONS = 4, FLASHCARDS = 5,
            TOPICS = 6;
    /**
     * Page size for every paged call; a reply with at least this many items is taken to mean more
     * may follow.
     */
    static final int SEARCH_PER_PAGE = 10;
    static final String SEARCH_ACTION_DISCUSSION = "discussion";
    static final String SEARCH_ACTION_LEARNING = "learning";
    static final String SEARCH_ACTION_TAG = "tag";

    /**
     * Row kinds, which double as the adapter's view types, so they must stay within 0 to
     * getViewTypeCount() - 1.
     */
    private static final int ROW_HEADER = 0, ROW_ITEM = 1, ROW_STATUS = 2;

    RestClient rs;
    private Bundle bundle;
    private String query;
    private String itemTypes;
    /**
     * Sections in display order; membership is checked by reference in onPage and onPageFailed, so
     * a cleared list makes replies from the previous search ignored.
     */
    private final List<Section> sections = new ArrayList<Section>();
    /**
     * Flattened view of sections rebuilt by publish; list positions in the adapter and in
     * onItemClick index this list.
     */
    private final List<Row> rows = new ArrayList<Row>();
    private ResultAdapter adapter;
    private ListView resultList;
    private Menu optionsMenu;
    /**
     * Limits error dialogs to one per search; reset only by startSearch.
     */
    private boolean errorShown;

    /**
     * One result type's state; offset counts the items received so far and is sent as the next
     * page's offset.
     */
    static class Section {
        int type;
        int title;
        List<Object> items = new ArrayList<Object>();
        int offset;
        boolean loading;
        boolean failed;
        boolean more;
    }

    /**
     * For item rows, item is the server object; for status rows it is the Integer string resource
     * to show; headers carry null.
     */
    static class Row {
        int kind;
        Section section;
        Object item;

        Row(int kind, Section section, Object item) {
            this.kind = kind;
            this.section = section;
            this.item = item;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object doubles as the REST client and preference store used throughout.
        rs = (RestClient) getActivity().getApplication();
        bundle = getArguments();
        query = bundle.getString("query");
        itemTypes = bundle.getString("itemTypes");
        // A missing or blank argument means all five types, so the topic search also gets the full
        // list.
        if (itemTypes == null || itemTypes.trim().isEmpty()) {
            itemTypes = "1,2,3,4,5";
        }
        adapter = new ResultAdapter();
        // Requests start here, before onCreateView; publish only touches the adapter until the
        // view and menu exist.
        startSearch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.search_result_fragment, container, false);
        TextView queryText = (TextView) rootView.findViewById(R.id.searchResultQuery);
        queryText.setText(getString(R.string.search_result_query, query));
        resultList = (ListView) rootView.findViewById(R.id.searchResultList);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(this);
        getActivity().setTitle(getString(R.string.search_result_title));
        return rootView;
    }

    /**
     * One section per known type code in itemTypes, in code order, then the related topics. A
     * trailing comma or an unknown code is skipped.
     */
    public void startSearch() {
        // New Section objects replace the old ones, so results and offsets start over and late
        // replies for the old sections fail the contains check.
        sections.clear();
        errorShown = false;
        // TreeSet sorts and removes duplicates: "3, 1,3,x" yields sections for 1 and 3, then
        // topics.
        TreeSet<Integer> types = new TreeSet<Integer>();
        for (String code : itemTypes.split(",")) {
            try {
                int type = Integer.parseInt(code.trim());
                if (type >= SCHOOLS && type <= FLASHCARDS) {
                    types.add(type);
                }
            } catch (NumberFormatException e) {
                // not a type code
            }
        }
        types.add(TOPICS);
        for (int type : types) {
            Section section = new Section();
            section.type = type;
            section.title = sectionTitle(type);
            sections.add(section);
            // Each load calls publish, so the list shows a header and a searching row for each
            // section as it is created.
            load(section);
        }
    }

    private int sectionTitle(int type) {
        switch (type) {
            case SCHOOLS:
                return R.string.search_result_schools;
            case PAST_QUESTIONS:
                return R.string.search_result_past_questions;
            case COURSES:
                return R.string.search_result_courses;
            case DISCUSSIONS:
                return R.string.search_result_discussions;
            case FLASHCARDS:
                return R.string.search_result_flashcards;
            default:
                return R.string.search_result_topics;
        }
    }

    /**
     * Requests the section's next page: schools through the school search, courses through the
     * course keyword search, and the rest through /search/index.
     */
    public void load(final Section section) {
        // Marking loading and clearing failed before publish turns the section's status row into
        // the searching row and disables it against double taps.
        section.loading = true;
        section.failed = false;
        publish();
        String auth = "Basic " + Utils.loadCredentials(rs);
        switch (section.type) {
            case SCHOOLS:
                // The cache header is set to bypass caching once a favourite has changed, so the
                // favourite flags in results are current.
                rs.apiService.searchSchool(auth,
                        Utils.hasUpdatedFavorite(rs) ? "no-cache" : "public, s-maxage=3600, max-age=3600",
                        null, null, query, SEARCH_PER_PAGE, section.offset, "name",
                        this.<School>pageCallback(section));
                break;
            case PAST_QUESTIONS:
            case FLASHCARDS:
                // Past questions and flash cards share one learning search, told apart by the type
                // code sent as a string.
                rs.apiService.doSearchLearning(auth, query, SEARCH_ACTION_LEARNING,
                        Integer.toString(section.type), null, section.offset, SEARCH_PER_PAGE,
                        this.<SearchDTO>pageCallback(section));
                break;
            case COURSES:
                // Course replies are wrapped; a reply without success is passed on as a null page,
                // which ends the section without marking it failed. The call carries no page size,
                // yet onPage still judges the last page against SEARCH_PER_PAGE.
                rs.apiService.searchCourseByKeyword(auth, query, section.offset, new Callback<JambiteCourseRS>() {
                    @Override
                    public void failure(RetrofitError error) {
                        onPageFailed(section, error);
                    }

                    @Override
                    public void success(JambiteCourseRS result, Response response) {
                        onPage(section, result != null && result.getSuccess() ? result.getCourses() : null);
                    }
                });
                break;
            case DISCUSSIONS:
                rs.apiService.doSearchDiscussion(auth, query, SEARCH_ACTION_DISCUSSION, section.offset,
                        SEARCH_PER_PAGE, this.<UpdatesItemRS>pageCallback(section));
                break;
            default:
                // Topics always ask for offset 0 and pass the itemTypes string as given,
                // unfiltered.
                rs.apiService.doSearchTag(auth, query, SEARCH_ACTION_TAG, itemTypes, 0, SEARCH_PER_PAGE,
                        this.<SearchTagDTO>pageCallback(section));
                break;
        }
    }

    /**
     * Adapts a call returning a plain list to onPage and onPageFailed for the given section.
     */
    private <T> Callback<List<T>> pageCallback(final Section section) {
        return new Callback<List<T>>() {
            @Override
            public void failure(RetrofitError error) {
                onPageFailed(section, error);
            }

            @Override
            public void success(List<T> result, Response response) {
                onPage(section, result);
            }
        };
    }

    /**
     * A full page means more may follow. Topics come as one page only.
     */
    public void onPage(Section section, List<?> page) {
        // A reply for a section dropped by a newer startSearch is ignored.
        if (!sections.contains(section)) {
            return;
        }
        section.loading = false;
        if (page != null) {
            section.items.addAll(page);
            // Example: a first page of 10 gives offset 10 and more true; a second page of 4 gives
            // offset 14 and more false. A null page changes neither items nor offset.
            section.offset += page.size();
        }
        section.more = section.type != TOPICS && page != null && page.size() >= SEARCH_PER_PAGE;
        publish();
    }

    /**
     * The first failure of a search is shown; the section then offers to try again.
     */
    public void onPageFailed(Section section, RetrofitError error) {
        // Stale failures are ignored, as in onPage.
        if (!sections.contains(section)) {
            return;
        }
        section.loading = false;
        section.failed = true;
        publish();
        // The dialog is only shown while the fragment's UI is active; a failure arriving otherwise
        // still uses no dialog and leaves errorShown false for a later one.
        if (!errorShown && Utils.isFragmentUIActive(this)) {
            errorShown = true;
            rs.displayError(getActivity(), error);
        }
    }

    /**
     * Rebuilds the rows: each section's header, its results and one status row (searching, try
     * again, nothing found or show more). Related topics are left out until there are some.
     */
    public void publish() {
        rows.clear();
        boolean loading = false;
        for (Section section : sections) {
            // Counted before the topics skip, so a topic search in flight keeps the spinner on
            // even while its section is hidden.
            loading |= section.loading;
            // An empty topics section is hidden whether loading, failed or empty, so it never
            // shows a retry row.
            if (section.type == TOPICS && section.items.isEmpty()) {
                continue;
            }
            rows.add(new Row(ROW_HEADER, section, null));
            for (Object item : section.items) {
                rows.add(new Row(ROW_ITEM, section, item));
            }
            // Only the first matching status applies: searching, then try again, then nothing
            // found, then show more; a finished section with no more pages gets no status row.
            if (section.loading) {
                rows.add(new Row(ROW_STATUS, section, R.string.search_result_loading));
            } else if (section.failed) {
                rows.add(new Row(ROW_STATUS, section, R.string.search_result_retry));
            } else if (section.items.isEmpty()) {
                rows.add(new Row(ROW_STATUS, section, R.string.search_result_none));
            } else if (section.more) {
                rows.add(new Row(ROW_STATUS, section, R.string.search_result_more));
            }
        }
        // The adapter exists from onCreate, so this is valid before the list is attached.
        adapter.notifyDataSetChanged();
        if (Utils.isFragmentUIActive(this)) {
            setRefreshActionButtonState(loading);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the rows as last published, which is what the adapter is showing.
        Row row = rows.get(position);
        if (row.kind == ROW_STATUS) {
            // Matches isEnabled: a retry or show-more row loads the next page, while searching and
            // nothing-found rows do nothing.
            if (!row.section.loading && (row.section.failed || row.section.more)) {
                load(row.section);
            }
            return;
        }
        if (row.kind != ROW_ITEM) {
            return;
        }
        // The cast for each type matches the object the section's load callback supplied.
        switch (row.section.type) {
            case SCHOOLS:
                openSchool((School) row.item);
                break;
            case PAST_QUESTIONS:
                openPastQuestion((SearchDTO) row.item);
                break;
            case COURSES:
                openCourse((JambiteCourseItemRS) row.item);
                break;
            case DISCUSSIONS:
                openDiscussion((UpdatesItemRS) row.item);
                break;
            case FLASHCARDS:
                openFlashCards((SearchDTO) row.item);
                break;
            default:
                searchTopic((SearchTagDTO) row.item);
                break;
        }
    }

    /**
     * The same arguments SchoolListFragment gives the school's screen.
     */
    public void openSchool(School sc) {
        Bundle b = new Bundle();
        // id and rid both carry the school's id; counts and ratings default to 0 when absent.
        b.putLong("id", sc.getId());
        b.putLong("rid", sc.getId());
        b.putString("school_name", sc.getName());
        b.putInt("reviewCount", sc.getReviewCount() == null ? 0 : sc.getReviewCount());
        b.putInt("reviewRating", sc.getReviewRating() == null ? 0 : sc.getReviewRating());
        // Website, telephone, address and city/state are put only when non-blank; favorite is true
        // only for an explicit TRUE.
        if (sc.getWebsite() != null && sc.getWebsite().trim().length() > 0) {
            b.putString("website", sc.getWebsite());
        }
        if (sc.getTelephone() != null && sc.getTelephone().trim().length() > 0) {
            b.putString("telephone", sc.getTelephone());
        }
        b.putBoolean("favorite", Boolean.TRUE.equals(sc.getFavorite()));
        LinkedList<Location> locations = sc.getLocations();
        // Address and city/state come from the first location only.
        if (locations != null && locations.size() > 0) {
            if (locations.get(0).getAddress() != null && locations.get(0).getAddress().trim().length() > 0) {
                b.putString("address", locations.get(0).getAddress());
            }
            String cityState = cityAndState(sc);
            if (cityState.length() > 0) {
                b.putString("city_state", cityState);
            }
        }
        // Passes the search text along to the school's screen.
        b.putString("schoolSearchQuery", query);
        SchoolDetailFragment fragment = new SchoolDetailFragment();
        fragment.setArguments(b);
        ((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
    }

    /**
     * Selects the paper in the test selection screen, which restores its last choice from these
     * preferences, and opens it there.
     */
    public void openPastQuestion(SearchDTO paper) {
        // Four preferences are written before the screen opens: exam type, school, year, and the
        // paper's own id as the subject. A missing id is saved as null.
        rs.savePreferences(rs.getApplicationContext(), "selectedType", idString(paper.getExamTypeId()));
        rs.savePreferences(rs.getApplicationContext(), "selectedSchool", idString(paper.getSchoolId()));
        rs.savePreferences(rs.getApplicationContext(), "selectedYear", idString(paper.getYearId()));
        rs.savePreferences(rs.getApplicationContext(), "selectedSubject", idString(paper.getId()));
        Bundle b = new Bundle();
        // The "app" argument is set to "directory".
        b.putString("app", "directory");
        TestSelectionFragment fragment = new TestSelectionFragment();
        fragment.setArguments(b);
        ((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
    }

    private static String idString(Long id) {
        // Null passes through rather than becoming the text "null".
        return id == null ? null : Long.toString(id);
    }

    /**
     * Keeps the course in the local course table, as the course lists do, and opens its page.
     */
    public void openCourse(JambiteCourseItemRS courseItem) {
        String cred = Utils.loadCredentials(rs);
        // The result is stored as its JSON form in the local course body.
        String courseAsString = new Gson().toJson(courseItem);
        // Local courses are looked up by server id and the current credentials; a new one is
        // inserted as not downloaded.
        Course course = Course.find(courseItem.getId(), cred, rs.getDbHelper());
        if (course == null) {
            Course newCourse = new Course();
            newCourse.setServerId(courseItem.getId());
            newCourse.setDownloadedLesson(false);
            newCourse.setCourseBody(courseAsString);
            newCourse.setUser(cred);
            Course.insert(newCourse, rs.getDbHelper());
        } else {
            // Any status other than "Active", ignoring case and including null, clears the
            // downloaded flag; the body is refreshed either way.
            if (!"Active".equalsIgnoreCase(courseItem.getSubscriptionStatus())) {
                course.setDownloadedLesson(false);
            }
            course.setCourseBody(courseAsString);
            Course.update(course, rs.getDbHelper());
        }
        Bundle b = Utils.getCourseDetailBundle(courseItem);
        // Opened under the "course_detail" tag, with a flag asking the detail screen to go back on
        // Back.
        b.putString("go_back_on_back_press", "yes");
        rs.setCourseRatingSettings(courseItem);
        LearnCourseDetailFragment fragment = new LearnCourseDetailFragment();
        fragment.setArguments(b);
        ((FragmentContainerActivity) getActivity()).replaceFragment(fragment, "course_detail");
    }

    /**
     * The same arguments the home screen gives a topic it opens.
     */
    public void openDiscussion(UpdatesItemRS uti) {
        Bundle b = new Bundle();
        b.putString("title", uti.getTitle());
        b.putString("username", uti.getName());
        b.putLong("uid", uti.getUid());
        b.putString("body", uti.getBody());
        // A missing node id becomes topic 0.
        b.putLong("topicID", uti.getNid() == null ? 0 : uti.getNid());
        b.putInt("vote_count", uti.getVoteCount());
        b.putInt("vote_status", uti.getVoteStatus());
        b.putInt("flagStatus", uti.getFlagStatus());
        b.putString("comment", Integer.toString(uti.getComment()));
        b.putString("tagname", uti.getForumName());
        boolean hasImage = uti.getImage() != null && !uti.getImage().isEmpty();
        // The attachment flag is the string "1" or "0", matching whether imagePath is set.
        b.putString("attachment", hasImage ? "1" : "0");
        // The relative time is put only when the creation value parses to a date.
        if (uti.getCreated() != null) {
            Date date = uti.generateCreatedDate();
            if (date != null) {
                b.putString("time", DateUtils.getRelativeTimeSpanString(date.getTime()).toString());
            }
        }
        if (uti.getPicture() != null && !uti.getPicture().isEmpty()) {
            b.putString("profile_pic", getString(R.string.base_url)
                    + getString(R.string.loginuser_loadprofile_photo) + uti.getPicture());
        }
        // The image URL asks for the file scaled to the device's width; without an image imagePath
        // is explicitly null.
        b.putString("imagePath", hasImage ? getString(R.string.base_url) + "school/getFile?url=" + uti.getImage()
                + "&width=" + Utils.getBetterScreenWidth(getActivity()) : null);
        DiscussionTopicListAndReplyListFragment fragment = new DiscussionTopicListAndReplyListFragment();
        fragment.setArguments(b);
        ((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
    }

    /**
     * The same arguments the flash card subject list gives a subject's card sets.
     */
    public void openFlashCards(SearchDTO set) {
        Bundle b = new Bundle();
        b.putString("cardSetName", set.getTitle());
        b.putString("examType", set.getExamType());
        // Missing counts and ids become 0.
        b.putLong("totalCards", set.getTotalCards() == null ? 0 : set.getTotalCards());
        b.putLong("subject_id", set.getId() == null ? 0 : set.getId());
        b.putLong("examTypeId", set.getExamTypeId() == null ? 0 : set.getExamTypeId());
        FlashCardSubjectCategoryFragment fragment = new FlashCardSubjectCategoryFragment();
        fragment.setArguments(b);
        ((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
    }

    /**
     * Searches the same types again for the topic; Back returns to these results.
     */
    public void searchTopic(SearchTagDTO tag) {
        Bundle b = new Bundle();
        b.putString("query", tag.getName());
        // The new search keeps this search's type list.
        b.putString("itemTypes", itemTypes);
        SearchResultFragment fragment = new SearchResultFragment();
        fragment.setArguments(b);
        ((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
    }

    /**
     * Returns "City, State", just one of them, or "" when the first location has neither or there
     * is no location.
     */
    private static String cityAndState(School sc) {
        LinkedList<Location> locations = sc.getLocations();
        if (locations == null || locations.isEmpty()) {
            return "";
        }
        String city = locations.get(0).getCity();
        String state = locations.get(0).getState();
        StringBuilder text = new StringBuilder();
        if (city != null && city.trim().length() > 0) {
            text.append(FragmentContainerActivity.returnFormattedString(city));
        }
        if (state != null && state.trim().length() > 0) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(FragmentContainerActivity.returnFormattedString(state));
        }
        return text.toString();
    }

    /**
     * Joins two optional parts with a middle dot: ("Maths", "ade") gives "Maths · ade"; a blank or
     * null part is dropped, and two give "".
     */
    private static String joined(String first, String second) {
        boolean hasFirst = first != null && first.trim().length() > 0;
        boolean hasSecond = second != null && second.trim().length() > 0;
        if (hasFirst && hasSecond) {
            return first + " · " + second;
        }
        return hasFirst ? first : hasSecond ? second : "";
    }

    /**
     * Swaps the refresh item for the progress layout while any section is loading; with no menu
     * yet this does nothing.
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
        // The menu is kept so publish can update the spinner later; the search item is hidden on
        // this screen.
        optionsMenu = menu;
        MenuItem search = menu.findItem(R.id.action_search);
        if (search != null) {
            search.setVisible(false);
        }
        // Searches begun in onCreate may still be running when the menu arrives, so the spinner is
        // set from the current sections.
        boolean loading = false;
        for (Section section : sections) {
            loading |= section.loading;
        }
        setRefreshActionButtonState(loading);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu_refresh:
                // Refresh discards all loaded pages and starts every section again from offset 0.
                startSearch();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    class ResultAdapter extends BaseAdapter {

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
            // Positions serve as ids because rows are rebuilt on every publish.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position).kind;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Headers and some status rows cannot be clicked, so not all items are enabled.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            Row row = rows.get(position);
            // Items are always clickable; a status row only when it offers retry or show more.
            return row.kind == ROW_ITEM
                    || (row.kind == ROW_STATUS && (row.section.failed || (row.section.more && !row.section.loading)));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row = rows.get(position);
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // A recycled convertView matches the row's kind because getItemViewType returns that
            // kind.
            if (row.kind == ROW_HEADER) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.search_result_fragment_header, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.searchResultSectionTitle)).setText(row.section.title);
                return convertView;
            }
            if (row.kind == ROW_STATUS) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.search_result_fragment_status, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.searchResultStatus)).setText((Integer) row.item);
                return convertView;
            }
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_result_fragment_row, parent, false);
            }
            TextView title = (TextView) convertView.findViewById(R.id.searchResultTitle);
            TextView description = (TextView) convertView.findViewById(R.id.searchResultDescription);
            CharSequence titleText = "";
            CharSequence descriptionText = "";
            switch (row.section.type) {
                case SCHOOLS:
                    School school = (School) row.item;
                    titleText = school.getName() == null ? "" : FragmentContainerActivity.returnFormattedString(school.getName());
                    descriptionText = cityAndState(school);
                    break;
                case PAST_QUESTIONS:
                case FLASHCARDS:
                    SearchDTO learning = (SearchDTO) row.item;
                    titleText = learning.getTitle() == null ? "" : learning.getTitle();
                    descriptionText = learning.getDescription() == null ? "" : learning.getDescription();
                    break;
                case COURSES:
                    JambiteCourseItemRS course = (JambiteCourseItemRS) row.item;
                    titleText = course.getTitle() == null ? "" : course.getTitle();
                    // Course descriptions are HTML, reduced to plain trimmed text.
                    descriptionText = course.getDescription() == null ? ""
                            : Utils.fromHtml(course.getDescription()).toString().trim();
                    break;
                case DISCUSSIONS:
                    UpdatesItemRS topic = (UpdatesItemRS) row.item;
                    titleText = topic.getTitle() == null ? "" : topic.getTitle();
                    descriptionText = joined(topic.getForumName(), topic.getName());
                    break;
                // Topic rows have only a name; their empty description is hidden below.
                default:
                    SearchTagDTO tag = (SearchTagDTO) row.item;
                    titleText = tag.getName() == null ? "" : tag.getName();
                    break;
            }
            title.setText(titleText);
            description.setText(descriptionText);
            // An empty description is removed from the layout rather than left as a blank line.
            description.setVisibility(descriptionText.length() > 0 ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
