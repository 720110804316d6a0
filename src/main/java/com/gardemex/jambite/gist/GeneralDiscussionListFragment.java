/*
 * Shows a paged list of general discussion topics fetched from the server, with native ad rows
 * mixed in, and lets the user open a topic, post a new one, like, flag, search or refresh.
 * onCreate starts the first request and builds the adapter over forumTopicList.
 * DiscussionForumTopicList appends each returned page to that same list and advances replyOffset,
 * and onScroll asks for the next page once the user nears the end. isTopicStillLoading and the
 * stored options menu are shared state: each load start and finish calls
 * setRefreshActionButtonState, which can only show the spinner once onCreateOptionsMenu has stored
 * the menu. onPause saves the scroll position and onResume restores it.
 */
package com.gardemex.jambite.gist;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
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

import com.gardemex.jambite.DiscussionMenuListFragment;
import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.IndexActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.directory.FilterFragment;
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
 * Also acts as the scroll listener that drives paging, and as the back-press handler that onResume
 * registers with the hosting activity.
 */
public class GeneralDiscussionListFragment extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, View.OnClickListener, IndexActivity.BackClickedCallbacks {

    private ListView topicListView;
    /**
     * Taken from the "rid" argument and passed on to CreateTopicFragment when the add button is
     * used.
     */
    private long rowId;
    /**
     * Kept so that loadItem can copy this fragment's own title, subjectName and forumId arguments
     * into the topic screen it opens.
     */
    private Bundle bundle;
    private FloatingActionButton addButton;
    private TextView message, description, title;
    private Spinner spinner;
    private TableRow table;
    /**
     * Stays null until onCreateOptionsMenu runs; while it is null, setRefreshActionButtonState
     * does nothing.
     */
    private Menu optionsMenu;
    /**
     * The application object, cast to RestClient, which supplies the API service, the ad helpers,
     * the saved preferences and the dialogs used throughout.
     */
    RestClient rs;
    /**
     * Page index sent with each request, not an item count: it starts at 0, rises by one after
     * each successful page, and is reset to 0 by refresh.
     */
    int replyOffset=0;
    public final static String TAG = "general_discussion_list";
    /**
     * True only when the last page came back full, which tells onScroll that another page may
     * exist.
     */
    boolean stillMoreReplies = false;
    DiscussionForumTopicAdaptor adaptor;
    ImageLoader imageLoader;
    /**
     * Looked up by image URL in loadItem; a hit is handed to the next screen through the activity
     * intent.
     */
    HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    /**
     * The same list instance is wrapped by the adapter, so appending to it and calling
     * notifyDataSetChanged is enough to show new rows.
     */
    ArrayList<HomeListObject> forumTopicList = new ArrayList<HomeListObject>();
    HashMap<ForumItemRS, ArrayList<ForumTopicItemRS>> items = new HashMap<ForumItemRS, ArrayList<ForumTopicItemRS>>();
    /**
     * Guards against overlapping requests: set before each call and cleared in both the success
     * and the failure callback.
     */
    Boolean isTopicStillLoading = false, isCategoryStillLoading=false;
    private int forumId;

    @Override
    public void onBackPressedCallback() {
        Fragment frag = null;
        frag = new DiscussionMenuListFragment();
        frag.setArguments(new Bundle());
        ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Application subclass is used as the REST client, so this cast assumes the app is
        // configured with RestClient as its application class.
        rs = ((RestClient) getActivity().getApplication());
        bundle = getArguments();
        rowId = bundle.getLong("rid");
        forumId = bundle.getInt("forumId");
        // Set before the first request so that onCreateView and onCreateOptionsMenu, which run
        // later, show the spinner while this page is still loading.
        isTopicStillLoading = true;
        setRefreshActionButtonState(true);
        // Fires the first page request before any view exists; DiscussionForumTopicList checks
        // message for null for this reason.
        DiscussionForumTopicList();
        // A retained instance is not recreated on configuration changes, so onCreate and this
        // first request do not run again and the loaded list and offset survive rotation.
        setRetainInstance(true);
        imageLoader = new ImageLoader(getActivity().getApplicationContext());;
        //here we have the forum topics
        forumTopicList = new ArrayList<HomeListObject>();
        adaptor = new DiscussionForumTopicAdaptor(getActivity().getApplicationContext(), forumTopicList);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(
                R.layout.default_listing_with_add_item_float_button, container, false);
        // Inflated with no parent and added as a list header, so it scrolls with the rows and adds
        // one to the list's item count.
        View headerView = inflater.inflate(R.layout.general_discussion_list_header, null, false);

        message = (TextView) headerView.findViewById(R.id.message);
        message.setVisibility(View.GONE);
        title = (TextView) headerView.findViewById(R.id.title);
        title.setText("General Discussions");
        description = (TextView) headerView.findViewById(R.id.description);
        description.setText("Below are sets of discussions on general issues.");

        topicListView = (ListView) rootView.findViewById(R.id.list);
        topicListView.setOnItemClickListener(this);
        topicListView.addHeaderView(headerView);
        topicListView.setOnScrollListener(this);
        //add button
        addButton = (FloatingActionButton) rootView.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A banned user gets an error; a verified user goes to the topic form; anyone else
                // is asked to verify first.
                if (rs.loadSavedPreferences(getActivity(),
                        "user_banned").equals("true")){
                    rs.displayError(getActivity(), getResources().getString(R.string.user_banned_post));
                }else if(rs.isVerified()){
                    Bundle b = new Bundle();
                    b.putLong("rid", rowId);
                    b.putString("forumTitle", "General Discussion");
                    // Tells CreateTopicFragment that this is a general discussion topic, and
                    // back_to_fragment names this screen by its TAG.
                    b.putString("general-discussion", "yes");
                    b.putString("back_to_fragment", TAG);

                    Fragment frag = new CreateTopicFragment();
                    frag.setArguments(b);
                    FragmentManager fm = getFragmentManager();

                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.frame_container, frag);
                    transaction.addToBackStack(null);
                    transaction.commit();
                }else{
                    rs.showVerifyDialog(GeneralDiscussionListFragment.this);
                }
            }
        });
        table = (TableRow) rootView.findViewById(R.id.errorMessage);
        // Views can be rebuilt while a request started earlier is still running, so the spinner
        // state is applied again from the flag.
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
        // Prefetches when at most 15 items remain past the visible ones. For example, with 40
        // items, the first visible at 20 and 6 visible, 40 - 26 = 14, so the next page is
        // requested if no load is running and stillMoreReplies is true.
        if ((totalItemCount - (firstVisibleItem + visibleItemCount)) <= 15) {
            if (isTopicStillLoading
                    || !stillMoreReplies) {

            } else {
                DiscussionForumTopicList();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentContainerActivity) getActivity()).setBackClickedCallback(this);
        // Set here rather than in onCreateView, so a rebuilt view gets the retained adapter and
        // its loaded rows back.
        topicListView.setAdapter(adaptor);
        // Restores the position saved in onPause; before the first pause, index is still -1 and
        // top is 0.
        topicListView.setSelectionFromTop(index, top);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        int defaultTop = 0;
        super.onPause();
        try {
            // Stores the adapter position of the first visible row and its pixel offset from the
            // list top, which is 0 when no child is laid out.
            index = topicListView.getFirstVisiblePosition();
            View v = topicListView.getChildAt(0);
            top = (v == null) ? defaultTop : v.getTop();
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
        int id = v.getId();
        switch (id) {
            case R.id.addButton:
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v,
                            int position, long rowid) {

        // Rows set their own click listener in getView, which calls loadItem; this handler only
        // returns.
        Object clickItemObj = parent.getItemAtPosition(position);
        if (clickItemObj == null)
            return;//do nothing
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        optionsMenu = menu;
        inflater.inflate(R.menu.review_menu, menu);
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(true);
            menu.findItem(R.id.action_add_review).setVisible(false);
            menu.findItem(R.id.action_add_topic).setVisible(false);
        }

        // The menu may be created after a load has started, so the spinner has to be reapplied
        // once optionsMenu exists.
        if (isTopicStillLoading) {
            setRefreshActionButtonState(true);
        } else {
            setRefreshActionButtonState(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_search:
                Fragment frag = new FilterFragment();
                ((FragmentContainerActivity)getActivity()).setHomeActive(false);
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
                handled = true;
                break;
            case R.id.action_menu_refresh:
                // Refresh starts over from page 0: it empties the shared list and notifies the
                // adapter so the old rows vanish, then reloads.
                replyOffset =0;
                forumTopicList.clear();
                adaptor.notifyDataSetChanged();
                isTopicStillLoading = true;
                setRefreshActionButtonState(true);
                DiscussionForumTopicList();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    public void setRefreshActionButtonState(final boolean refreshing) {
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu
                    .findItem(R.id.action_menu_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    // Swaps the refresh icon for an indeterminate progress view; passing null
                    // brings the icon back.
                    refreshItem
                            .setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }


    /**
     * Opens the full topic and its replies for a comment row; ad rows and any other type do
     * nothing. The topic's fields are passed as arguments, so the next screen can draw before it
     * fetches anything.
     */
    public void loadItem(HomeListObject item) {
        Fragment frag;
        int type = item.getType();
        if (type == HomeListObject.COMMENT_ITEM) {
            ForumTopicItemRS fti = item.getTopicList();
            frag = new DiscussionTopicListAndReplyListFragment();
            Bundle b = new Bundle();
            b.putString("title", fti.getTitle());
            b.putString("body", fti.getBody());
            // The comment count is passed as a string rather than an int.
            b.putString("comment", Integer.toString(fti.getComment()));
            b.putString("username", fti.getName());
            b.putInt("contentType", 0);
            b.putLong("topicID", fti.getNid());
            b.putInt("flagStatus", fti.getFlagStatus());
            b.putString("categorytitle", bundle.getString("title"));
            b.putLong("uid", fti.getUid());
            b.putString("subjectName", bundle.getString("subjectName"));
            b.putInt("forumId", bundle.getInt("forumId"));
            b.putString("tagname", fti.getForumName());
            if (fti.getCreated() != null) {
                Date date = fti.generateCreatedDate();
                if (date != null) {
                    // Stores a human-readable relative time computed now, such as "5 minutes ago",
                    // not the raw date.
                    b.putString("time",
                            (String) DateUtils.getRelativeTimeSpanString(date
                                    .getTime()));
                }
            }
            // The attachment flag is "1" when the topic has a non-empty image name and "0"
            // otherwise, which matches the count shown on the row.
            if (fti.getImage() != null && !fti.getImage().isEmpty()) {
                b.putString("attachment", "1");
            } else {
                b.putString("attachment", "0");
            }

            if(fti.getPicture()!=null && !fti.getPicture().isEmpty()){
                String picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + fti.getPicture();
                b.putString("profile_pic", picturePath);
            }

            if (fti.getImage() != null && !fti.getImage().isEmpty()) {
                // The image URL includes the screen width, so the key for the bitmaps lookup
                // depends on the device as well as on the image name.
                String imagePath = getString(R.string.base_url) + "school/getFile?url=" + fti.getImage() + "&width=" + Utils.getBetterScreenWidth(getActivity());
                b.putString("imagePath", imagePath);
                if (bitmaps.containsKey(imagePath)) {
                    getActivity().getIntent().putExtra("BitmapImage", bitmaps.get(imagePath));
                }
            } else {
                b.putString("imagePath", null);
            }

            frag.setArguments(b);

            FragmentManager fm = getFragmentManager();

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.frame_container, frag);
            transaction.addToBackStack(null);
            transaction.commit();

        }

    }
    public void DiscussionForumTopicList(){
        // Always marks a load as running and hides any earlier error or empty message before the
        // request goes out.
        isTopicStillLoading = true;
        setRefreshActionButtonState(true);
        if (message != null) {
            message.setVisibility(View.GONE);
        }

        // Sends Basic credentials loaded from storage, the current page index and the page size
        // RestClient.MAX_CONTENT_TO_LOAD.
        rs.apiService.getGeneralTopics("Basic " + Utils.loadCredentials(
                getActivity().getApplicationContext()), replyOffset,
                RestClient.MAX_CONTENT_TO_LOAD, new Callback<ForumTopicRS>() {

                    @Override
                    public void failure(RetrofitError error) {
                        // Views are only touched while the fragment UI is active, but the loading
                        // flag is cleared in every case so that scrolling or refresh can retry.
                        if(Utils.isFragmentUIActive(GeneralDiscussionListFragment.this)){
                            setRefreshActionButtonState(false);
                            rs.displayError(getActivity(), error);
                            message.setText("Could not load discussions. Click the refresh button");
                            message.setVisibility(View.VISIBLE);
                        }
                        isTopicStillLoading = false;
                    }

                    @Override
                    public void success(ForumTopicRS result,
                                        Response response) {
                        setRefreshActionButtonState(false);
                        isTopicStillLoading = false;
                        if(result.getSuccess()){
                            /**adding the topics, with an ad slot at every adsDisplayRate items*/
                            if (forumTopicList != null) {
                                for (ForumTopicItemRS ti : result.getNodes()) {

                                    // An ad slot is added whenever the list size, ads included, is
                                    // a multiple of adsDisplayRate, including size 0. With a rate
                                    // of 5, ads sit at positions 0, 5, 10, and so on, with four
                                    // topics between each pair.
                                    if (forumTopicList.size() % rs.adsDisplayRate == 0) {
                                        HomeListObject googleAds = new HomeListObject(HomeListObject.GOOGLE_ADS);
                                        rs.buildGoogleAd(googleAds);
                                        forumTopicList.add(googleAds);
                                    }
                                    HomeListObject nm = new HomeListObject(ti);
                                    forumTopicList.add(nm);
                                }

                                // Moves to the next page index only after a successful response; a
                                // failed request leaves it unchanged, so a retry asks for the same
                                // page.
                                replyOffset++;
                                // check if there are more topics to load
                                stillMoreReplies = (result != null && result.getNodes() != null && result.getNodes().size() >= RestClient.MAX_CONTENT_TO_LOAD);

                                if (forumTopicList
                                        != null && forumTopicList.size() > 0) {
                                    // Notification is skipped when no view or activity exists;
                                    // onResume sets the adapter again and it reads the list as it
                                    // stands.
                                    if (topicListView != null && getActivity()!=null) {
                                        adaptor.notifyDataSetChanged();
                                    }
                                } else {
                                    // Reached only when the list is still empty after the append,
                                    // which happens when the first page has no nodes.
                                    message.setText("Be the first to comment. Click on the '+' button to add a discussion");
                                    message.setVisibility(View.VISIBLE);
                                }
                            } else if (forumTopicList != null && forumTopicList.size() > 0){
                                message.setText("Be the first to comment. Click on the '+' button to add a discussion");
                                message.setVisibility(View.VISIBLE);
                            }
                            isTopicStillLoading = false;
                        }
                    }
                });
    }


    @SuppressLint("NewApi")
    class DiscussionForumTopicAdaptor extends ArrayAdapter<HomeListObject> implements
            SectionIndexer {
        // LayoutInflater to inflate our custom layout
        LayoutInflater inflater;
        // This will store pairs of [Name -> Position].
        HashMap<String, Integer> alphaIndexer;
        // Here is the array where we store the seperated Strings.
        String[] sections;

        public DiscussionForumTopicAdaptor(Context context,
                                           ArrayList<HomeListObject> items) {
            super(context, android.R.layout.simple_list_item_1, items);

            // Get a LayoutInflater from our context, it is a system service
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // We will use the alphaIndexer to store our
            // <Name,Position> combinations .
            alphaIndexer = new HashMap<String, Integer>();

            // The index is built once, from the list as it is at construction. onCreate passes an
            // empty list, so sections starts out empty and later appends do not change it.
            int size = items.size();

            // We'll go through each entry in the array and store the
            // upper-cased user name of each topic in the HashMap
            // described before.
            for (int x = 0; x < size; x++) {
                HomeListObject s = (HomeListObject) items.get(x);
                String ch = s.getTopicList().getName();

                ch = ch.toUpperCase();

                // We add the current name and its position only if we
                // didn't have it before.
                if (!alphaIndexer.containsKey(ch))
                    alphaIndexer.put(ch, x);
            }

            // Get the set containing our names
            Set<String> sectionLetters = alphaIndexer.keySet();

            // Create the list using as base the sectionLetters set.
            ArrayList<String> sectionList = new ArrayList<String>(
                    sectionLetters);

            // We sort the results so A comes before B. ;-)
            Collections.sort(sectionList);

            // Create the array of strings and store the elements of
            // sectionList to it.
            sections = new String[sectionList.size()];
            sectionList.toArray(sections);
        }

        /**
         * Returns position 1 for every section.
         */
        public int getPositionForSection(int section) {
            return 1;
        }

        /**
         * Returns section 1 for every position.
         */
        public int getSectionForPosition(int position) {
            return 1;
        }

        public Object[] getSections() {
            return sections;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final HomeListObject object = (HomeListObject) getItem(position);

            // A new layout is inflated for every row, depending on the item type.
            if (object.getType().equals(HomeListObject.COMMENT_ITEM)) {
                // Topic rows fill their text, counts, time and images from the topic data carried
                // by the item.
                final ForumTopicItemRS fti = object.getTopicList();
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.subject_forum_topic_row, null);

                TextView userName = (TextView) convertView
                        .findViewById(R.id.user);
                TextView topicName = (TextView) convertView
                        .findViewById(R.id.topicName);

                TextView topicBody = (TextView) convertView
                        .findViewById(R.id.description);
                TextView totalComments = (TextView) convertView
                        .findViewById(R.id.totalTopics);
                TextView totalAttachments = (TextView) convertView
                        .findViewById(R.id.totalAttachments);
                TextView postedTime = (TextView) convertView
                        .findViewById(R.id.timeTopicCreated);

                ImageView image = (ImageView) convertView
                        .findViewById(R.id.imageView2);
                final ImageView picture = (ImageView) convertView
                        .findViewById(R.id.imageView1);

                String picturePath = null;
                if(fti.getPicture()!=null && !fti.getPicture().isEmpty()){
                    picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + fti.getPicture();
                }
                picture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The profile photo URL is built again at click time from the topic's
                        // picture name, and is null when there is no picture.
                        String picturePath = null;
                        if(fti.getPicture()!=null && !fti.getPicture().isEmpty()){
                            picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + fti.getPicture();
                        }
                        rs.openProfile(fti.getName(), Long.valueOf(fti.getUid()), getActivity(),picturePath, imageLoader);
                    }
                });

                userName.setText(fti.getName());
                topicName.setText(fti.getTitle());

                String body = fti.getBody();
                if (body != null) {
                    // Wraps the body so that Html.fromHtml always gets an html element: "hi"
                    // becomes "<html>hi</html>", and a body already starting and ending with those
                    // tags is left as is.
                    if (!body.startsWith("<html"))
                        body = "<html>" + body;
                    if (!body.endsWith("</html>"))
                        body = body + "</html>";

                    topicBody.setText(Html.fromHtml(body));
                }


                totalComments.setText(Integer.toString(fti.getComment()));

                // The avatar is loaded only when a picture name is set; otherwise the layout's
                // default image stays.
                if(fti.getPicture()!=null && !fti.getPicture().isEmpty()){
                    picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + fti.getPicture();
                    imageLoader.DisplayImage(picturePath, picture);
                }

                if (fti.getImage() != null && !fti.getImage().isEmpty()) {
                    totalAttachments.setText("1");
                } else {
                    totalAttachments.setText("0");
                }

                if (fti.getCreated() != null) {
                    Date date = (Date) fti.generateCreatedDate();
                    if (date != null) {
                        postedTime
                                .setText(DateUtils
                                        .getRelativeTimeSpanString(date.getTime()));
                    }
                }

                // Attached images are requested at the current screen width, using the same URL
                // form that loadItem builds.
                if (fti.getImage() != null && !fti.getImage().isEmpty()) {
                    final String imagePath = getString(R.string.base_url) + "school/getFile?url=" + fti.getImage() + "&width=" + Utils.getBetterScreenWidth(getActivity());
                    imageLoader.DisplayImage(imagePath, image);
                }

                TextView like = (TextView) convertView.findViewById(R.id.totalLike);
                like.setText(Integer.toString(fti.getVoteCount()));
                // The topic is stored as the view's tag, and the click passes this TextView to
                // Utils.likeUnlikeTopic together with the topic id.
                like.setTag(fti);
                // Only a vote status of 1 switches to the filled thumb. Since each row is freshly
                // inflated, other values keep the layout's default drawable.
                if(fti.getVoteStatus()==1){
                    like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.thumb_up_filled, 0, 0, 0);
                }
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.likeUnlikeTopic(GeneralDiscussionListFragment.this, rs, (TextView) v, fti.getNid());
                    }
                });

                TextView flag = (TextView) convertView.findViewById(R.id.flag);
                flag.setTag(fti);
                if(fti.getFlagStatus()==1){
                    flag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_filled_24dp, 0, 0, 0);
                }
                flag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog receives the current flag status, the topic id, the constant
                        // 1 and the author's uid, and is given the tapped TextView.
                        rs.flagDialog(GeneralDiscussionListFragment.this, rs, (TextView) v, fti.getFlagStatus(), fti.getNid(), 1, fti.getUid());
                    }
                });



            }else if (object.getType().equals(HomeListObject.GOOGLE_ADS)){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.google_native_ad_view ,null);
                // The native ad view is filled only once the ad object has been loaded; until then
                // the empty ad layout is shown.
                if (object.isAdSet()) {
                    rs.displayGoogleAd(convertView, object);
                }
            }

            // Every row, ad rows included, sends its click to loadItem, and loadItem acts only on
            // comment items.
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
     * Holds the first visible adapter position saved in onPause and restored in onResume, starting
     * at -1.
     */
    public int index = -1;
    /**
     * Holds the pixel offset of the first visible row from the list top, saved together with
     * index.
     */
    private int top = 0;

}
