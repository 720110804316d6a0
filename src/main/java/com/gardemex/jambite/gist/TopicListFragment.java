/*
 * Shows one discussion forum's topics as a paged list with native ad rows mixed in, and opens a
 * topic's detail screen or a create-topic screen on tap. onCreate reads the forum, row and naming
 * arguments, starts the first page request and builds the adapter over the shared topic list. Each
 * successful response appends topics, plus ad rows, to that list and notifies the adapter.
 * Scrolling near the end asks for the next page. isTopicStillLoading keeps requests from
 * overlapping, and stillMoreReplies stops paging once a short page arrives. The refresh item's
 * spinner follows the loading flag, and onPause/onResume keep the scroll position when the view is
 * rebuilt.
 */
package com.gardemex.jambite.gist;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.directory.SchoolDetailFragment;
import com.gardemex.jambite.domain.HomeListObject;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.ForumItemRS;
import com.gardemex.jambite.messaging.gist.ForumTopicItemRS;
import com.gardemex.jambite.messaging.gist.ForumTopicRS;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as its own list item, click and scroll listener. Only the scroll callback does work; the
 * item click and generic click handlers are empty, and row taps are wired per row inside the
 * adapter instead.
 */
public class TopicListFragment extends Fragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener {
    public static final String TAG = "topic_list";
    DiscussionForumTopicAdaptor adaptor;
    /**
     * Page counter sent to the topics request as the offset argument. It goes up by one per
     * successful page, not by the number of topics received, and the refresh action resets it to
     * 0.
     */
    int replyOffset = 0;
    /**
     * True only when the last page held at least RestClient.MAX_CONTENT_TO_LOAD topics. While it
     * is false, onScroll requests no further pages.
     */
    boolean stillMoreReplies = false;
    /**
     * Static and public, so every instance and any other class shares one list. onCreate replaces
     * it with a new list before building the adapter, and success callbacks append to whatever
     * list the field holds when they run.
     */
    public static ArrayList<HomeListObject> forumTopicList = new ArrayList<>();
    /**
     * Held so setRefreshActionButtonState can reach the refresh item. It stays null until
     * onCreateOptionsMenu runs, and earlier calls change nothing.
     */
    private Menu optionsMenu;
    private Bundle bundle;
    private Spinner spinner;
    /**
     * Looked up by full image URL in loadItem, and a hit is handed to the next screen through the
     * activity's intent.
     */
    HashMap<String, Bitmap> bitmaps = new HashMap<>();
    HashMap<ForumItemRS, ArrayList<ForumTopicItemRS>> items = new HashMap<>();
    private ListView topicListView;
    private long rowId;
    RestClient rs;
    Boolean isTopicStillLoading = false, isCategoryStillLoading = false;
    private TableRow table;
    private String schoolName;
    private String forumName;
    ImageLoader imageLoader;
    private FloatingActionButton addButton;
    /**
     * First visible list position saved in onPause and restored in onResume. It starts at -1,
     * which is passed as is on the first resume.
     */
    public int index = -1;
    /**
     * Pixel offset of the first visible row's top edge, saved together with index so the exact
     * scroll offset comes back, not just the row.
     */
    private int top = 0;
    private int forumId;

    public TopicListFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object doubles as the REST client, so this cast assumes the app's
        // Application class is RestClient.
        rs = ((RestClient) getActivity().getApplication());

        bundle = getArguments();
        // rowId comes from the "rid" argument. The same key is read again straight from the bundle
        // for the request and the back navigation.
        rowId = bundle.getLong("rid");
        forumId = bundle.getInt("forumId");
        schoolName = bundle.getString("schoolName");
        forumName = bundle.getString("forumName");
        // Set before the request starts so that onCreateView and onCreateOptionsMenu, which may
        // run before the response, show the spinner.
        isTopicStillLoading = true;

        // Usually does nothing here because the menu is not built yet. The spinner is applied
        // again once the menu exists.
        setRefreshActionButtonState(true);

        /** Gets topic list **/
        DiscussionForumTopicList(forumId);

        // A retained instance skips onCreate on configuration changes. The loaded list, page
        // counter and flags survive, while onCreateView and onResume rebuild and rebind the views.
        setRetainInstance(true);

        imageLoader = new ImageLoader(getActivity().getApplicationContext());

        // The list is replaced after the first request has been issued. The adapter is built on
        // this new list, and the response appends to it, because the callback reads the static
        // field only when it runs.
        forumTopicList = new ArrayList<>();

        adaptor = new DiscussionForumTopicAdaptor(getActivity(), forumTopicList);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this call the fragment never gets onCreateOptionsMenu, so the refresh spinner
        // could never be shown.
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.topic_list, container, false);

        topicListView = (ListView) rootView.findViewById(R.id.listForum);
        topicListView.setOnItemClickListener(this);
        topicListView.setOnScrollListener(this);

        addButton = (FloatingActionButton) rootView.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ban flag is stored as a string preference and only the exact text "true"
                // blocks posting. Unverified users get the verification dialog instead of the
                // create screen.
                String banned = rs.loadSavedPreferences(getActivity(), "user_banned");
                if (banned.equals("true")) {
                    rs.displayError(getActivity(), getResources().getString(R.string.user_banned_post));
                } else if(rs.isVerified()) {
                    Bundle b = new Bundle();
                    b.putLong("schoolID", bundle.getLong("id"));
                    b.putLong("rid", rowId);
                    b.putInt("forumId", forumId);
                    // Builds the heading for the create screen from the school and forum names.
                    // For example, school "Oak" with forum "Math" gives "Oak-Math", forum alone
                    // gives "Math", school alone gives "Oak", and neither gives an empty string.
                    String forumTitle = "";

                    if (schoolName != null && !schoolName.isEmpty()) {
                        forumTitle = schoolName;
                    }

                    if (forumName != null && !forumName.isEmpty()) {
                        if (schoolName != null && !schoolName.isEmpty()) {
                            forumTitle = forumTitle + "-" + forumName;
                        } else {
                            forumTitle = forumName;
                        }
                    }

                    b.putString("forumTitle", forumTitle);
                    // Tells the create screen which fragment to go back to, identified by this
                    // class's TAG.
                    b.putString("back_to_fragment", TopicListFragment.TAG);
                    CreateTopicFragment frag = new CreateTopicFragment();
                    frag.setArguments(b);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.frame_container, frag);
                    // Adding to the back stack lets the back button return to this list. Because
                    // the instance is retained, the loaded topics are still there on return.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }else {
                    rs.showVerifyDialog(TopicListFragment.this);
                }
            }
        });

        table = (TableRow) rootView.findViewById(R.id.errorMessage);

        getActivity().setTitle(bundle.getString("title"));

        // Reapplies the loading state whenever the view is rebuilt, for instance after returning
        // from the back stack while a page is still loading.
        if (isTopicStillLoading) {
            setRefreshActionButtonState(true);
        } else {
            setRefreshActionButtonState(false);
        }

        return rootView;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Loads the next page once 15 or fewer rows remain below the visible window, and only
        // when no load is running and the last page came back full.
        if (((totalItemCount - (firstVisibleItem + visibleItemCount)) <= 15)) {
            // For example, with 40 rows loaded, the first visible row at 20 and 8 rows visible, 12
            // rows remain below, so the next page is requested if the guards allow it.
            if (!isTopicStillLoading && stillMoreReplies) {
                DiscussionForumTopicList(forumId);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is set again on each resume because onCreateView may have made a new
        // ListView that has no adapter yet.
        topicListView.setAdapter(adaptor);
        topicListView.setSelectionFromTop(index, top);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Records the first visible position and the top offset of its row view. An empty list
            // has no child at 0, so top falls back to 0.
            index = topicListView.getFirstVisiblePosition();
            View v = topicListView.getChildAt(0);
            top = v == null ? 0 : v.getTop();
        } catch (Throwable t) {
            //may be there are no children
            t.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Saving the menu here is what makes setRefreshActionButtonState work from now on.
        optionsMenu = menu;

        inflater.inflate(R.menu.review_menu, menu);

        // The shared review_menu layout also holds search, add-review and add-topic actions. They
        // are hidden because topics are added through the floating button.
        if (menu != null) {
            MenuItem item = menu.findItem(R.id.action_search);
            item.setVisible(false);

            item = menu.findItem(R.id.action_add_review);
            item.setVisible(false);


            item = menu.findItem(R.id.action_add_topic);
            item.setVisible(false);
        }
        if (isTopicStillLoading) {
            setRefreshActionButtonState(true);
        } else {
            setRefreshActionButtonState(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = true;
        switch (item.getItemId()) {
            case R.id.action_menu_refresh:
                // A refresh starts again from page 0. The list is cleared and the adapter notified
                // first, so old rows vanish before the reload and new rows are not appended after
                // stale ones.
                replyOffset = 0;
                forumTopicList.clear();
                adaptor.notifyDataSetChanged();
                isTopicStillLoading = true;

                setRefreshActionButtonState(true);
                /** Gets topic list **/
                DiscussionForumTopicList(forumId);
                break;

            case android.R.id.home:
                // If the screen was opened from a notification, Up builds a school detail screen
                // from the school fields passed in the arguments. Without a notification type it
                // goes back normally. A different non-null type does nothing here but still
                // returns true.
                String type = bundle.getString("notifcation_type");
                if(type != null){
                    if (type.equals("discussion_notification")) {
                        SchoolDetailFragment frag = new SchoolDetailFragment();
                        Bundle b = new Bundle();
                        b.putLong("rid", bundle.getLong("rid"));
                        b.putString("school_name", bundle.getString("schoolName"));
                        b.putString("address", bundle.getString("schoolAddress"));
                        // Website and telephone are forwarded only when they are non-blank, so the
                        // detail screen sees them as absent rather than empty.
                        if (bundle.getString("schoolWebsite") != null && bundle.getString("schoolWebsite").trim().length() > 0) {
                            b.putString("website", bundle.getString("schoolWebsite"));
                        }
                        if (bundle.getString("schoolTelephone") != null && bundle.getString("schoolTelephone").trim().length() > 0) {
                            b.putString("schoolTelephone", bundle.getString("schoolTelephone"));
                        }
                        b.putBoolean("favorite", bundle.getBoolean("schoolFavorite"));
                        // City and state are joined as "City, State" into a single argument.
                        b.putString("city_state", bundle.getString("schoolCity") + ", " + bundle.getString("schoolState"));
                        b.putInt("reviewCount",bundle.getInt("schoolReviewCount"));
                        b.putInt("reviewRating", bundle.getInt("schoolReviewRating"));
                        b.putString("notification",bundle.getString("notification"));
                        frag.setArguments(b);
                        FragmentManager fm = getFragmentManager();
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.replace(R.id.frame_container, frag);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }else{
                    getActivity().onBackPressed();
                }
                break;

            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }

        return returnValue;
    }

    /**
     * @params refreshing - set the refresh icon to animate when refresh state is true and remove the animation when refresh is set to
     * false
     **/
    public void setRefreshActionButtonState(boolean refreshing) {
        // Swaps the refresh item's action view for an indeterminate progress layout while loading,
        // and clears it afterwards. It does nothing when the menu or the item does not exist yet.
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

    /**
     * Opens the topic detail screen for topic rows only. Ad rows and any other row types do
     * nothing when tapped.
     */
    private void loadItem(final HomeListObject item) {
        int type = item.getType();
        if (type == HomeListObject.COMMENT_ITEM) {

            Bundle b = new Bundle();
            ForumTopicItemRS fti = item.getTopicList();

            b.putString("title", fti.getTitle());
            b.putString("body", fti.getBody());
            // The comment count is passed as text, so the next screen receives a string, not an
            // int.
            b.putString("comment", Integer.toString(fti.getComment()));
            b.putString("username", fti.getName());
            b.putLong("topicID", fti.getNid());
            b.putString("categorytitle", bundle.getString("title"));
            b.putLong("uid", fti.getUid());
            b.putLong("flagStatus", fti.getFlagStatus());
            b.putString("tagname", fti.getForumName());


            if (fti.getCreated() != null) {
                Date date = fti.generateCreatedDate();
                if (date != null) {
                    // The posting time is sent already formatted relative to now, such as "5
                    // minutes ago", so it reflects the moment of the tap.
                    String time = (String) DateUtils.getRelativeTimeSpanString(date.getTime());
                    b.putString("time", time);
                }
            }

            // "attachment" is "1" when the topic has an image and "0" otherwise, the same rule
            // used for the row's attachment count.
            if (fti.getImage() != null && !fti.getImage().isEmpty()) {
                b.putString("attachment", "1");
            } else {
                b.putString("attachment", "0");
            }

            if (fti.getPicture() != null && !fti.getPicture().isEmpty()) {
                String path = getString(R.string.base_url)
                        + "loginUser/loadProfilePhoto" + "?image=" + fti.getPicture();
                b.putString("profile_pic", path);
            }
            if (fti.getImage() != null && !fti.getImage().isEmpty()) {
                // The image URL includes the device's preferred screen width, so the server can
                // size the file. It must match the URL built in getView, because it is also the
                // key for the bitmap lookup.
                String path = getString(R.string.base_url)
                        + "school/getFile" + "?url=" + fti.getImage() + "&width=" + Utils.getBetterScreenWidth(getActivity());
                b.putString("imagePath", path);

                if (bitmaps.containsKey(path)) {
                    // A cached bitmap travels through the hosting activity's intent, not the
                    // fragment arguments, so the next screen has to read it from there.
                    getActivity().getIntent().putExtra("BitmapImage", bitmaps.get(path));
                }
            } else {

                b.putString("imagePath", null);
            }

            DiscussionTopicListAndReplyListFragment frag = new DiscussionTopicListAndReplyListFragment();
            frag.setArguments(b);
            ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
        }
    }

    /**
     * Gets the topics for this category
     **/
    public void DiscussionForumTopicList(Integer... params) {

        isTopicStillLoading = true;
        setRefreshActionButtonState(true);
        // The request is asynchronous and authenticated with a Basic header built from stored
        // credentials. Retrofit delivers the result to one of the two callbacks below.
        rs.apiService.getForumTopics("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), params[0], bundle.getLong("rid"), replyOffset, RestClient.MAX_CONTENT_TO_LOAD, new Callback<ForumTopicRS>() {

            @Override
            public void failure(RetrofitError error) {

                // Callbacks can arrive after the fragment has left the screen. Returning early
                // avoids touching the activity or views then, but the loading flag stays set in
                // that case.
                if (!Utils.isFragmentUIActive(TopicListFragment.this)) {
                    return;
                }
                setRefreshActionButtonState(false);

                if (Utils.isFragmentUIActive(TopicListFragment.this)) {
                    rs.displayError(getActivity(), error);
                }
                // Clearing the flag after a failure lets onScroll or a refresh try again.
                // stillMoreReplies keeps its old value.
                isTopicStillLoading = false;
            }

            @Override
            public void success(ForumTopicRS result, Response response) {

                if (!Utils.isFragmentUIActive(TopicListFragment.this)) {
                    return;
                }
                setRefreshActionButtonState(false);
                // The loading flag is cleared before the response is checked. When success is
                // false nothing is added, and the offset and paging flag stay unchanged.
                isTopicStillLoading = false;
                if (result.getSuccess()) {
                    if (forumTopicList != null) {

                        for (ForumTopicItemRS ti : result.getNodes()) {
                            // An ad row is inserted whenever the list size is a multiple of
                            // rs.adsDisplayRate, counting ads. With a rate of 5 and an empty list,
                            // positions 0 and 5 are ads and positions 1 to 4 and 6 to 9 are
                            // topics. The pattern continues across pages because the check uses
                            // the total size.
                            if (((forumTopicList.size()) % rs.adsDisplayRate) == 0) {
                                HomeListObject googleAds = new HomeListObject(HomeListObject.GOOGLE_ADS);
                                rs.buildGoogleAd(googleAds);
                                forumTopicList.add(googleAds);
                            }
                            HomeListObject item = new HomeListObject(ti);
                            forumTopicList.add(item);
                        }

                        replyOffset++;
                        // A page shorter than MAX_CONTENT_TO_LOAD ends paging. A full page allows
                        // onScroll to ask for the next one.
                        stillMoreReplies = result != null && result.getNodes() != null &&
                                (result.getNodes().size() >= RestClient.MAX_CONTENT_TO_LOAD);

                        // Rows loaded means the message row is hidden and the list shown. The list
                        // size includes ad rows, so a page can pass this check even if it holds no
                        // topics.
                        if (forumTopicList != null && forumTopicList.size() > 0) {
                            if (topicListView != null && getActivity() != null) {
                                table.setVisibility(View.GONE);
                                topicListView.setVisibility(View.VISIBLE);
                                adaptor.notifyDataSetChanged();
                            }
                        } else {
                            topicListView.setVisibility(View.GONE);
                            TableRow.LayoutParams params = new TableRow.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.WRAP_CONTENT);
                            params.span = 2;

                            TextView messages = new TextView(getActivity().getApplicationContext());
                            messages.setText("Be the first to comment. Click on the '+' button to add a discussion");
                            messages.setTextColor(Color.BLACK);
                            messages.setPadding(10, 20, 10, 20);
                            messages.setTextSize(20);
                            messages.setLayoutParams(params);
                            // Old message views are removed before adding the new one, so repeated
                            // empty loads show a single message.
                            table.removeAllViews();
                            table.setVisibility(View.VISIBLE);
                            table.addView(messages, params);
                        }

                    } else {
                        topicListView.setVisibility(View.GONE);
                        TableRow.LayoutParams params = new TableRow.LayoutParams(
                                TableRow.LayoutParams.MATCH_PARENT,
                                TableRow.LayoutParams.WRAP_CONTENT);
                        params.span = 2;

                        TextView messages = new TextView(getActivity().getApplicationContext());
                        messages.setText("Be the first to comment. Click on the '+' button to add a discussion");
                        messages.setTextColor(Color.BLACK);
                        messages.setPadding(10, 20, 10, 20);
                        messages.setTextSize(20);
                        messages.setLayoutParams(params);
                        table.addView(messages, params);
                    }
                    isTopicStillLoading = false;
                }
            }
        });
    }

    @SuppressLint("NewApi")
    class DiscussionForumTopicAdaptor extends ArrayAdapter<HomeListObject>
            implements SectionIndexer {
        LayoutInflater inflater;
        HashMap<String, Integer> alphaIndexer;
        String[] sections;

        public DiscussionForumTopicAdaptor(Context context,
                                           ArrayList<HomeListObject> items) {

            // The adapter keeps the list it is given, so appending to forumTopicList and calling
            // notifyDataSetChanged is enough to show new rows.
            super(context, android.R.layout.simple_list_item_1, items);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // Maps each upper-cased full author name to the first position where it appears. The
            // sorted keys become the section labels. The map is filled once here from whatever the
            // list holds at construction time.
            alphaIndexer = new HashMap<>();
            int size = items.size();

            for (int x = 0; x < size; x++) {
                HomeListObject homeItem = items.get(x);
                String ch = (homeItem.getTopicList()).getName();
                ch = ch.toUpperCase();
                if (!alphaIndexer.containsKey(ch)) {
                    alphaIndexer.put(ch, x);
                }
            }

            Set<String> sectionLetters = alphaIndexer.keySet();
            ArrayList<String> sectionList = new ArrayList<>(
                    sectionLetters);
            Collections.sort(sectionList);
            sections = new String[sectionList.size()];
            sectionList.toArray(sections);
        }

        /**
         * Both section lookups return 1 whatever the argument, so only getSections reflects the
         * data.
         */
        public int getPositionForSection(int section) {
            return 1;
        }

        public int getSectionForPosition(int position) {
            return 1;
        }

        public Object[] getSections() {
            return sections;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row instead of reusing convertView. Drawables that are
            // only set when a status is 1, and the click listeners, therefore never carry over
            // from another item.
            final HomeListObject home = getItem(position);

            if ((home.getType()).equals(HomeListObject.COMMENT_ITEM)) {

                final ForumTopicItemRS fti = home.getTopicList();

                convertView = inflater.inflate(R.layout.topic_row, null);


                TextView userName = (TextView) convertView.findViewById(R.id.user);
                TextView topicName = (TextView) convertView.findViewById(R.id.topicName);
                TextView topicBody = (TextView) convertView.findViewById(R.id.description);
                TextView totalComments = (TextView) convertView.findViewById(R.id.totalTopics);
                TextView totalAttachments = (TextView) convertView.findViewById(R.id.totalAttachments);
                TextView postedTime = (TextView) convertView.findViewById(R.id.timeTopicCreated);
                final ImageView image = (ImageView) convertView.findViewById(R.id.imageView2);
                final ImageView picture = (ImageView) convertView.findViewById(R.id.imageView1);

                userName.setText(fti.getName());
                topicName.setText(fti.getTitle());
                String body = fti.getBody();
                if (body != null) {
                    // Wraps the body in html tags when they are missing before parsing. For
                    // example, "hi" becomes "<html>hi</html>", and a body that already starts and
                    // ends with them is left unchanged.
                    if (!body.startsWith("<html")) {
                        body = "<html>" + body;
                    }
                    if (!body.endsWith("</html>")) {
                        body += "</html>";
                    }
                    topicBody.setText(Html.fromHtml(body));
                }

                totalComments.setText(Integer.toString(fti.getComment()));

                if (fti.getPicture() != null && !fti.getPicture().isEmpty()) {
                    String path = getString(R.string.base_url)
                            + "loginUser/loadProfilePhoto" + "?image=" + fti.getPicture();
                    imageLoader.DisplayImage(path, picture);
                }

                // A topic holds at most one image, so the attachment count shown is "1" or "0".
                if (fti.getImage() != null && !fti.getImage().isEmpty()) {
                    totalAttachments.setText("1");
                } else {
                    totalAttachments.setText("0");
                }

                if (fti.getCreated() != null) {
                    Date date = fti.generateCreatedDate();
                    if (date != null) {
                        postedTime.setText(DateUtils.getRelativeTimeSpanString(date.getTime()));
                    }
                }

                if (fti.getImage() != null && !fti.getImage().isEmpty()) {
                    String path = getString(R.string.base_url)
                            + "school/getFile" + "?url=" + fti.getImage() + "&width=" + Utils.getBetterScreenWidth(getActivity());
                    imageLoader.DisplayImage(path, image);
                }
                if (fti.getPicture() != null && !fti.getPicture().isEmpty()) {
                    String path = getString(R.string.base_url)
                            + "loginUser/loadProfilePhoto" + "?image=" + fti.getPicture();
                    imageLoader.DisplayImage(path, picture);
                }


                picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String profileImageUrl = null;

                        if (fti.getPicture() != null && !fti.getPicture().isEmpty()) {
                            profileImageUrl = getString(R.string.base_url)
                                    + "loginUser/loadProfilePhoto" + "?image=" + fti.getPicture();
                        }

                        // Tapping the avatar opens the author's profile. The photo URL is rebuilt
                        // at tap time and is null when the author has no picture.
                        rs.openProfile(fti.getName(), fti.getUid(), getActivity(), profileImageUrl,imageLoader);
                    }
                });

                TextView like = (TextView) convertView.findViewById(R.id.totalLike);
                like.setText(Integer.toString(fti.getVoteCount()));
                // The topic is stored as the view tag so the like and flag helpers can read and
                // update the item from the view they get.
                like.setTag(fti);

                // Only a vote status of 1 switches to the filled thumb icon. Any other value keeps
                // the layout's default icon.
                if (fti.getVoteStatus() == 1) {
                    like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up_filled, 0, 0, 0);
                }

                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The like helper gets the TextView itself, so it can update the count and
                        // icon on the row directly.
                        Utils.likeUnlikeTopic(TopicListFragment.this, rs, ((TextView) v), fti.getNid());
                    }
                });

                TextView flag = (TextView) convertView.findViewById(R.id.flag);
                flag.setTag(fti);

                if (fti.getFlagStatus() == 1) {
                    flag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_filled_24dp, 0, 0, 0);
                }

                flag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the topic's current flag status, id and owner id to the flag
                        // dialog, which works on the tagged TextView.
                        rs.flagDialog(TopicListFragment.this, rs, ((TextView) v), fti.getFlagStatus(), fti.getNid(), 1, fti.getUid());
                    }
                });
            }else if((home.getType()).equals(HomeListObject.GOOGLE_ADS)){
                convertView = inflater.inflate(R.layout.google_native_ad_view, null);
                // An ad row shows content only after its ad has been set. Until then the inflated
                // ad layout is shown empty.
                if(home.isAdSet()){
                    rs.displayGoogleAd(convertView, home);
                }
            }


            // Every row, including ad rows, gets a tap handler, but loadItem acts only on topic
            // rows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadItem(home);
                }
            });

            return convertView;
        }

    }


}
