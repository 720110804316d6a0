/*
 * Lists discussion topics fetched page by page from the REST service, with ad rows interleaved,
 * and opens a topic's detail fragment when its row is tapped. onCreate starts the first request at
 * page 0. Each successful page is appended to forumTopics, which the inner adaptor wraps, and
 * another request follows until a page is short, empty or unsuccessful. topicLoadingComplete is
 * shared between the network callbacks and the view and menu setup, and decides whether the
 * refresh item shows a progress spinner. The scroll position is saved in onPause and restored in
 * onResume after the adaptor is reattached.
 */
package com.gardemex.jambite.gist;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.directory.FilterFragment;
import com.gardemex.jambite.domain.HomeListObject;
import com.gardemex.jambite.messaging.MessageRQ;
import com.gardemex.jambite.messaging.RestClient;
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

public class MyDiscussionListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "MyDiscussionListFrg";
    /**
     * Bitmaps keyed by the full image URL that loadItem builds; a hit is handed to the detail
     * screen through the activity's intent.
     */
    HashMap<String, Bitmap> bitmaps = new HashMap<>();
    /**
     * Built on the application context in onCreate and used by topic rows to load their images
     * into an ImageView.
     */
    ImageLoader imageLoader;
    /**
     * Backing list shared with mytopicAdaptor: rows appear by appending here and calling
     * notifyDataSetChanged.
     */
    private ArrayList<HomeListObject> forumTopics = new ArrayList<>();
    private ListView topicListView;
    private Bundle bundle;
    MyDiscussionTopicAdaptor mytopicAdaptor;
    /**
     * Set false when a load starts and true when paging ends, fails or finds the fragment
     * detached; read when the view and menu are built to pick the refresh item's state.
     */
    Boolean topicLoadingComplete = false;
    RestClient rs;
    private Button createTopicButton;
    TextView errormessage;
    private int replyOffset = 0;
    private long rowId;
    private String schoolName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is cast to RestClient, which holds the API service and the error,
        // ad and flag helpers used below.
        rs = (RestClient) getActivity().getApplication();
        bundle = getArguments();
        imageLoader = new ImageLoader(getActivity().getApplicationContext());
        // The adaptor built on the next line wraps the same forumTopics list that the response
        // handler appends to.
        requestForMyDiscussions();
        mytopicAdaptor = new MyDiscussionTopicAdaptor (getActivity().getApplicationContext(), forumTopics);
    }

    /**
     * Prepare the initial load of content for user.
     */
    public void requestForMyDiscussions() {
        MessageRQ sr = new MessageRQ();
        // Page 0 is the first request; manageForumsResult adds one per page, so the offset counts
        // pages rather than items.
        sr.setOffset(0);
        topicLoadingComplete = false;
        setRefreshActionButtonState(true);
        getAllMyDiscussions(sr);
    }

    /**
     * Stay at -1 and 0 until the first onPause records the scroll position.
     */
    private int listIndex = -1;
    private int listTop = 0;

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Records the first visible row and its pixel offset from the list top so onResume can
            // put the list back; with no child rows the offset is 0.
            listIndex = topicListView.getFirstVisiblePosition();
            View v = topicListView.getChildAt(0);
            listTop = (v == null) ? 0 : v.getTop();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Request to retrieve all our topics
     *
     * @param params
     */
    private void getAllMyDiscussions(MessageRQ params) {
        // Credentials go in a Basic authorization value; the cache header is no-cache after a
        // favorite change, otherwise responses may be cached for an hour (3600 seconds).
        rs.apiService.geMyDiscussions("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), Utils.hasUpdatedFavorite(getActivity().getApplicationContext()) ? "no-cache" : "public, s-maxage=3600, max-age=3600",
                params.getOffset(), RestClient.MAX_CONTENT_TO_LOAD, new Callback<ForumTopicRS>() {
                    // A copy of the request is taken when the callback is built, so the page
                    // number advanced in manageForumsResult belongs to this chain of calls.
                    MessageRQ mr = new MessageRQ(params);

                    @Override
                    public void failure(RetrofitError error) {
                        // Marked complete even when the UI is gone, so a later view or menu build
                        // shows the idle refresh item.
                        topicLoadingComplete = true;
                        if (Utils.isFragmentUIActive(MyDiscussionListFragment.this)) {
                            rs.displayError(getActivity(), error);
                            setRefreshActionButtonState(false);
                        }
                    }

                    @Override
                    public void success(ForumTopicRS result, Response response) {
                        // Pages keep loading while the fragment is attached to its activity, even
                        // when its UI is not active; after that no further page is requested.
                        if (getActivity() != null) {
                            // manageForumsResult appends this page and decides whether to request
                            // the next one with the copied request.
                            manageForumsResult(mr, result);
                        } else {
                            topicLoadingComplete = true;
                        }
                    }
                });
    }

    /**
     * Manage the server response for Topics. If there are more topics to be
     * loaded, call back the server.
     *
     * @param result retrieved from server
     */
    public void manageForumsResult(MessageRQ param, ForumTopicRS result) {
        boolean gotForumTopics = true;
        // A null, unsuccessful or empty page ends paging too, and shows the empty-list message when
        // nothing was listed.
        if ((result != null) && result.getSuccess() && (result.getNodes().size() > 0)) {
            if (forumTopics != null) {
                for (ForumTopicItemRS ti : result.getNodes()) {
                    // An ad row goes in whenever the list length is a multiple of adsDisplayRate
                    // just before a topic is added. With a rate of 5: at size 0 an ad then a topic
                    // go in (size 2), topics follow up to size 5, then another ad, so ads land at
                    // positions 0, 5, 10 and each block is one ad plus four topics.
                    if ((forumTopics.size() % rs.adsDisplayRate) == 0) {
                        HomeListObject googleAds = new HomeListObject(HomeListObject.GOOGLE_ADS);
                        rs.buildGoogleAd(googleAds);
                        forumTopics.add(googleAds);
                    }
                    HomeListObject nm = new HomeListObject(ti);
                    forumTopics.add(nm);
                    // Called after each added topic so the attached list view refreshes as rows
                    // arrive.
                    mytopicAdaptor.notifyDataSetChanged();
                }
                // A page of fewer than 10 topics is taken as the last one; a page of exactly 10
                // triggers another request, which ends paging if it comes back empty.
                if (result.getNodes().size() < 10) {
                    gotForumTopics = false;
                }
            } else {
                gotForumTopics = false;
            }
            if (gotForumTopics) { //There are more topics to load, so call the server again.
                // Moves to the next page number and requests it through the same callback flow.
                param.setOffset(param.getOffset() + 1);
                getAllMyDiscussions(param);
            } else {
                onMyDiscussionListingComplete();
            }
        } else {
            onMyDiscussionListingComplete();
        }
    }

    /**
     * Ends a load: marks it complete and, only while the UI is active, shows the empty message
     * when the adaptor holds no rows and stops the refresh spinner.
     */
    private void onMyDiscussionListingComplete() {
        topicLoadingComplete = true;
        if (Utils.isFragmentUIActive(this)) {
            if ((topicListView != null) && (mytopicAdaptor.getCount() == 0)) {
                errormessage.setText(getString(R.string.emptyMyDiscussionList));
            }
            setRefreshActionButtonState(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets onCreateOptionsMenu run so the search and refresh items get set up.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.mydiscussion_list, container, false);
        topicListView = (ListView) rootView.findViewById(R.id.list);
        topicListView.setOnItemClickListener(this);
        getActivity().setTitle("My Discussions");
        errormessage = (TextView) rootView.findViewById(R.id.empty);

        // The options menu may not exist yet, in which case this does nothing; onCreateOptionsMenu
        // repeats the same choice once it does.
        if (topicLoadingComplete == false) {
            setRefreshActionButtonState(true);
        } else {
            setRefreshActionButtonState(false);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adaptor is attached here on every resume rather than in onCreateView, and before the
        // saved scroll position is applied.
        setMydiscussionList();
        topicListView.setSelectionFromTop(listIndex, listTop);

    }

    /**
     * Set the topics adaptor to the list view.
     */
    private void setMydiscussionList() {
        topicListView.setAdapter(mytopicAdaptor);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long rowid) {
        ForumTopicItemRS item = (ForumTopicItemRS) topicListView.getAdapter().getItem((int) rowid);
    }

    private Menu optionsMenu;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so setRefreshActionButtonState can find the refresh item later, including from
        // network callbacks.
        optionsMenu = menu;
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(true);
        }
        if (topicLoadingComplete == false) {
            setRefreshActionButtonState(true);
        } else {
            setRefreshActionButtonState(false);
        }

    }


    /**
     * Handle the action bar items: home, search and refresh.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionbar_response = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                ((FragmentContainerActivity) getActivity()).setHomeActive(true);
                getActivity().onBackPressed();
                break;

            case R.id.action_search:
                // Opens the filter screen in the container activity, with home marked inactive.
                FilterFragment frag = new FilterFragment();
                ((FragmentContainerActivity) getActivity()).setHomeActive(false);
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
                break;
            case R.id.action_menu_refresh:

                // Refresh swaps in a fresh instance with the same arguments, whose onCreate
                // reloads from page 0; the transaction goes on the back stack, so Back returns to
                // this instance.
                Fragment fragment = new MyDiscussionListFragment();
                fragment.setArguments(bundle);
                FragmentManager fm = getFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
                break;

            default:
                actionbar_response = super.onOptionsItemSelected(item);
                break;
        }
        return actionbar_response;
    }


    /**
     * Show the refresh action button as in progress or 'idle'.
     *
     * @param refreshing
     */
    public void setRefreshActionButtonState(boolean refreshing) {
        // Does nothing until the options menu has been created, or when it has no refresh item.
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.action_menu_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    // An indeterminate progress layout replaces the item's icon while loading;
                    // passing null puts the icon back.
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    /**
     * Adaptor over forumTopics that renders topic rows and ad rows and exposes sorted author
     * labels as fast-scroll sections.
     */
    @SuppressLint("NewApi")
    class MyDiscussionTopicAdaptor extends ArrayAdapter<HomeListObject> implements SectionIndexer {
        LayoutInflater inflater;

        HashMap<String, Integer> alphaIndexer;
        String[] sections;

        /**
         * Construct the topic items adaptor based on a list of topics
         *
         * @param context
         * @param items
         */
        public MyDiscussionTopicAdaptor(Context context, ArrayList<HomeListObject> items) {
            super(context, android.R.layout.simple_list_item_1, items);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Maps each upper-cased author name to the first position where it occurs, over the
            // items present at construction. For authors bob, Amy and BOB it holds BOB at 0 and
            // AMY at 1, and sections becomes AMY, BOB after the sort.
            alphaIndexer = new HashMap<String, Integer>();
            int size = items.size();
            for (int x = 0; x < size; x++) {
                HomeListObject s = items.get(x);
                // get the name of the topic's author
                String ch = s.getTopicList().getName();
                // convert to uppercase otherwise lowercase a -z will be sorted
                // after upper A-Z
                ch = ch.toUpperCase();

                if (!alphaIndexer.containsKey(ch))
                    alphaIndexer.put(ch, x);
            }

            Set<String> sectionLetters = alphaIndexer.keySet();
            // create a list from the set to sort
            ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
            Collections.sort(sectionList);
            sections = new String[sectionList.size()];
            sectionList.toArray(sections);

        }

        // fastscroll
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
            // Each row is inflated anew instead of reusing convertView; the item's type picks the
            // topic layout or the ad layout.
            final HomeListObject homeList = getItem(position);

            if (homeList.getType().equals(HomeListObject.COMMENT_ITEM)) {
                final ForumTopicItemRS fti = homeList.getTopicList();

                convertView = inflater.inflate(R.layout.topic_row, null);

                TextView userName = (TextView) convertView.findViewById(R.id.user);
                TextView topicName = (TextView) convertView.findViewById(R.id.topicName);
                TextView topicBody = (TextView) convertView.findViewById(R.id.description);
                TextView totalComments = (TextView) convertView.findViewById(R.id.totalTopics);
                TextView totalAttachments = (TextView) convertView.findViewById(R.id.totalAttachments);
                TextView postedTime = (TextView) convertView.findViewById(R.id.timeTopicCreated);
                ImageView image = (ImageView) convertView.findViewById(R.id.imageView2);
                userName.setText(fti.getName());
                topicName.setText(fti.getTitle());
                String body = fti.getBody();
                if (body != null) {
                    //A body is usually wrapped in html elements, but you never know. We have to append them.
                    if (!body.startsWith("<html")) body = "<html>" + body;
                    if (!body.endsWith("</html>")) body = body + "</html>";
                    topicBody.setText(Html.fromHtml(body));
                }
                totalComments.setText(Integer.toString(fti.getComment()));
                // The attachment count reads 1 when the topic has a non-empty image path and 0
                // otherwise.
                if ((fti.getImage() == null) || fti.getImage().isEmpty()) {
                    totalAttachments.setText("0");
                } else {
                    totalAttachments.setText("1");
                }
                // A relative time is shown only when a created value exists and parses to a date.
                if (fti.getCreated() != null) {
                    Date date = fti.generateCreatedDate();
                    if (date != null) {
                        postedTime.setText(DateUtils.getRelativeTimeSpanString(date.getTime()));
                    }
                }
                if ((fti.getImage() != null) && !fti.getImage().isEmpty()) {
                    // The image is fetched through the server's getFile endpoint, sized to the
                    // screen width that Utils reports.
                    String imagePath = getString(R.string.base_url) + "school/getFile?url=" + fti.getImage() + "&width=" + Utils.getBetterScreenWidth(getActivity());
                    imageLoader.DisplayImage(imagePath, image);
                }
                TextView like = (TextView) convertView.findViewById(R.id.totalLike);
                like.setText(Integer.toString(fti.getVoteCount()));
                // The topic rides on the view as its tag, and the filled thumb icon marks a topic
                // whose vote status is 1.
                like.setTag(fti);
                if (fti.getVoteStatus() == 1) {
                    like.setCompoundDrawablesWithIntrinsicBounds(com.gardemex.jambite.R.drawable.thumb_up_filled, 0, 0, 0);
                }
                like.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Utils.likeUnlikeTopic gets this fragment, the client, the tapped count
                        // view and the topic id.
                        Utils.likeUnlikeTopic(MyDiscussionListFragment.this, rs, (TextView) v, fti.getNid());
                    }
                });
                TextView flag = (TextView) convertView.findViewById(R.id.flag);
                flag.setTag(fti);
                if (fti.getFlagStatus() == 1) {
                    // A flag status of 1 shows the filled flag icon.
                    flag.setCompoundDrawablesWithIntrinsicBounds(R.drawable.flag_filled_24dp, 0, 0, 0);
                }
                flag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the current flag status, the topic id, the constant 1 and the
                        // author id to RestClient's flag dialog.
                        rs.flagDialog(MyDiscussionListFragment.this, rs, (TextView) v, fti.getFlagStatus(), fti.getNid(), 1, fti.getUid());
                    }
                });
                try {
                    if (fti.getForumName() != null || !fti.getForumName().isEmpty()) {
                        flag.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                }
            } else if (homeList.getType().equals(HomeListObject.GOOGLE_ADS)) {
                convertView = inflater.inflate(R.layout.google_native_ad_view, null);
                // The ad view is filled only once the ad object has been set; otherwise the
                // inflated layout shows as it is.
                if(homeList.isAdSet()){
                    rs.displayGoogleAd(convertView, homeList);
                }
            }

            // Every row, ads included, forwards taps to loadItem, which acts only on topic rows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadItem(homeList);
                }
            });


            return convertView;
        }
    }

    /**
     * Opens the detail fragment for a topic row; ad rows and any other type are ignored.
     */
    private void loadItem(HomeListObject item) {
        final int type = item.getType();
        if (type == HomeListObject.COMMENT_ITEM) {
            Bundle bundle = new Bundle();
            final ForumTopicItemRS fti = item.getTopicList();
            // A new bundle is filled and handed on, so the detail fragment gets only this topic's
            // keys.
            bundle.putString("title", fti.getTitle());
            bundle.putString("body", fti.getBody());
            bundle.putString("comment", Integer.toString(fti.getComment()));
            bundle.putString("username", fti.getName());
            bundle.putLong("topicID", fti.getNid());
            bundle.putLong("uid", fti.getUid());
            bundle.putString("tagname", fti.getForumName());
            if (fti.getCreated() != null) {
                Date date = fti.generateCreatedDate();
                if (date != null) {
                    // The same relative time text that the row shows, passed on as a string.
                    bundle.putString("time", (String) DateUtils.getRelativeTimeSpanString(date.getTime()));
                }
            }
            if ((fti.getImage() != null) && !fti.getImage().isEmpty()) {
                String imagePath = getString(R.string.base_url) + "school/getFile?url=" + fti.getImage() + "&width=" + Utils.getBetterScreenWidth(getActivity());
                // A cached bitmap for this URL travels as an intent extra rather than in the
                // bundle; the URL itself is passed either way.
                if (bitmaps.containsKey(imagePath)) {
                    getActivity().getIntent().putExtra("BitmapImage", bitmaps.get(imagePath));
                }
                bundle.putString("imagePath", imagePath);
            } else {
                // imagePath is set to null explicitly when the topic has no image.
                bundle.putString("imagePath", null);
            }
            Fragment fragInner = new DiscussionTopicListAndReplyListFragment();
            // Tells the detail fragment which screen opened it.
            bundle.putString("parentFragment", "MyDiscussionListFragment");
            fragInner.setArguments(bundle);
            ((FragmentContainerActivity) getActivity()).setHomeActive(false);
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Replaces the container's content and adds the change to the back stack, so Back
            // returns to this list.
            transaction.replace(R.id.frame_container, fragInner);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }
}
