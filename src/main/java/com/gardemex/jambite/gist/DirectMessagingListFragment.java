/*
 * Shows the signed-in user's direct-message conversations in a list and opens one when it is
 * tapped. On creation an AsyncTask reads stored conversations from the local database, and only if
 * none are stored does it fetch from the server. Server fetches come in pages of 20 that chain
 * until a short page arrives, and each received conversation is written back to the database. The
 * refresh menu action clears the list and refetches from offset 0, asking the database to update
 * rows rather than insert them. One `messages` list is shared by the adapter, the database task
 * and the server callbacks, and `messagesLoading` drives the progress spinner on the refresh menu
 * item.
 */
package com.gardemex.jambite.gist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.TopNavigationFragment;
import com.gardemex.jambite.domain.DirectMessaging;
import com.gardemex.jambite.messaging.DirectMessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressLint("NewApi")
public class DirectMessagingListFragment extends TopNavigationFragment implements AdapterView.OnItemClickListener {
    private static final String PREFS_NAME = "LAST_SCHOOL_SELECTION";
    private static final String LAST_SELECTION_KEY = "LAST_SCHOOL_SELECTION";

    FloatingActionButton createMessageButton;
    LinearLayout loadingLayout;

    private Bundle bundle;

    private ListView messagingList;
    private MessagingListAdaptor messagingAdaptor;

    private Menu optionsMenu;
    RestClient rs;
    TextView empty;
    String cred;
    private SharedPreferences settings;
    ImageLoader imageLoader;
    /**
     * Server paging offset: it starts at 0, grows by 20 after each full page, and is reset to 0
     * before each fresh load or refresh.
     */
    private int offset = 0;
    /**
     * The adapter holds this same list object, so loaders change it in place and then call
     * notifyDataSetChanged; it must not be replaced by a new list.
     */
    private ArrayList<DirectMessageRS> messages = new ArrayList<DirectMessageRS>();
    /**
     * True while a database or server load is running; setRefreshActionButtonState reads it to
     * pick a spinner or a plain icon.
     */
    private boolean messagesLoading = false;
    GetMessageFromDBTask getMessageFromDBTask;

    /**
     * Scroll position saved in onPause and restored in onResume: the first visible row and its
     * pixel offset from the list top.
     */
    private int listIndex = -1;
    private int listTop = 0;
    /**
     * When true, the next page of server results goes through DirectMessaging.update instead of
     * insert; it is set by the refresh action and cleared after the first page arrives.
     */
    Boolean isUpdate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Get the application
        this.rs = (RestClient) getActivity().getApplication();
        this.cred = Utils.loadCredentials(getActivity().getApplicationContext());
        imageLoader = new ImageLoader(getActivity().getApplicationContext());
        bundle = this.getArguments();
        // The adapter is built here, before any view exists, so that results from the load started
        // below have a list to go into.
        messagingAdaptor = new MessagingListAdaptor(getActivity().getApplicationContext(), messages, 0);

        // The load begins in onCreate, before onCreateView, so callbacks that touch `empty` or the
        // spinner must cope with views that do not exist yet.
        getMessages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without this call onCreateOptionsMenu would not run for this fragment, and the refresh
        // item would never be captured into optionsMenu.
        this.setHasOptionsMenu(true);
        View rootView = inflater.inflate(
                R.layout.direct_messaging_list, container, false);

        //Get the ListView to show and style it

        messagingList = (ListView) rootView.findViewById(R.id.messagingList);
        messagingList.setOnItemClickListener(this);

        getActivity().setTitle("Forums");

        //Add the adaptor to the ListView
        messagingList.setAdapter(messagingAdaptor);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.GONE);
        empty = (TextView) rootView.findViewById(R.id.empty);

        // Registers the list for long-press context menus.
        registerForContextMenu(messagingList);


        createMessageButton = (FloatingActionButton) rootView.findViewById(R.id.sendMessageButton);

        // The button opens the search screen, where a new conversation is started.
        createMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DirectMessagingSearchFragment fr = new DirectMessagingSearchFragment();
                ((FragmentContainerActivity) getActivity()).replaceFragment(fr);
            }
        });


        // optionsMenu may still be null here, and then this call does nothing; the guard inside
        // setRefreshActionButtonState handles that case.
        setRefreshActionButtonState();
        Bundle toggleParams = new Bundle();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        // The analytics event name comes from the string resource, lower-cased, with spaces and
        // colons turned into underscores, so a title such as "Chat: Inbox" gives "chat__inbox".
        String screenName = getString(R.string.directMessagingList).replaceAll(" ", "_").toLowerCase().replaceAll(":", "_").toLowerCase();
        toggleParams.putInt("value", 1);
        mFirebaseAnalytics.logEvent(screenName, toggleParams);

        return rootView;
    }

    @Override
    public void onPause() {
        //Remember position and restore when we return to this pane
        super.onPause();
        // Any failure here, for example a list with no children, is caught so that pausing cannot
        // crash; the old position values are then kept.
        try {
            listIndex = messagingList.getFirstVisiblePosition();
            View v = messagingList.getChildAt(0);
            // The first child's top is negative when it is partly scrolled off; a missing child
            // counts as 0.
            listTop = (v == null) ? 0 : v.getTop();
        } catch (Throwable t) {
            //  no valid list position to remember
            t.printStackTrace();
        }
    }


    @Override
    public void onResume() {
        // The saved row index and pixel offset are reapplied so that returning from a conversation
        // keeps the scroll position.
        super.onResume();
        //Return the previous list position
        messagingList.setSelectionFromTop(listIndex, listTop);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * The task object is kept in a field and reused; this method is called from onCreate, which
     * starts the database-first load.
     */
    public void getMessages() {
        if (getMessageFromDBTask == null) {
            getMessageFromDBTask = new GetMessageFromDBTask();
        }
        getMessageFromDBTask.execute();
    }

    /**
     * Fetches one page of 20 at the current offset and calls itself again for each full page, so
     * all pages load one after another.
     */
    public void getMessagesFromServer() {
        //Set messagesLoading state to true and set ActionBar refresh button state
        messagesLoading = true;
        setRefreshActionButtonState();

        //Update TextView so we know the list is loading
        if (empty != null) {
            // This null check matters because the first server fetch can start from onCreate,
            // before onCreateView has assigned the views.
            empty.setText(R.string.loading_messages);
            loadingLayout.setVisibility(View.VISIBLE);
        }


        // The stored credentials are sent with a "Basic " prefix, together with the paging offset;
        // the result arrives on the Callback.
        rs.apiService.getDirectMessages("Basic " + Utils.loadCredentials(rs.getApplicationContext()), offset, new Callback<List<DirectMessageRS>>() {
            @Override
            public void success(List<DirectMessageRS> directMessageRSes, Response response) {


                //Update SQLite database with the list of messages returned from the server
                if (isUpdate) {
                    // Each message is written to the database before it reaches the list, so the
                    // next start can be served from local storage.
                    for (DirectMessageRS m : directMessageRSes) {
                        DirectMessaging.update(m, cred, rs.getDbHelper());
                    }
                } else {
                    for (DirectMessageRS m : directMessageRSes) {
                        DirectMessaging.insert(m, cred, rs.getDbHelper());
                    }
                }

                // Pages are appended, so the list builds up across chained calls; for example,
                // pages of 20, 20 and 7 give 47 rows.
                messages.addAll(directMessageRSes);
                messagingAdaptor.notifyDataSetChanged();
                // Cleared after the first page, so later pages of the same refresh go through
                // insert.
                isUpdate = false;

                // A page shorter than 20 is taken as the last page; exactly 20 means another
                // request at offset + 20.
                if (directMessageRSes.size() < 20) {
                    messagesLoading = false;
                    setRefreshActionButtonState();

                    //Remove indeterminate progress bar
                    loadingLayout.setVisibility(View.GONE);

                } else {
                    //There are more items to load
                    //Load them
                    offset += 20;
                    messagesLoading = true;
                    setRefreshActionButtonState();
                    getMessagesFromServer();
                }

                // After all pages, an empty list means the server has no conversations, so the
                // text changes to the no-history message.
                if (messages.isEmpty() && empty != null) {
                    empty.setText(R.string.no_messsage_history);
                    loadingLayout.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void failure(RetrofitError error) {
                // A failure stops the loading state and shows the error text that RestClient
                // builds from the RetrofitError.
                messagesLoading = false;
                setRefreshActionButtonState();
                if (empty != null) {
                    empty.setText(rs.returnError(rs, error));
                    loadingLayout.setVisibility(View.VISIBLE);
                }

            }
        });
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so that setRefreshActionButtonState can find the refresh item later, when loading
        // starts or stops.
        optionsMenu = menu;
        if (menu != null) {
            // This screen hides the shared search action and shows only refresh.
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.action_menu_refresh:
                // Refresh makes the first incoming page update existing database rows instead of
                // inserting duplicates.
                isUpdate = true;
                handled = true;
                //Set indeterminate progress action icon
                messagesLoading = true;
                setRefreshActionButtonState();

                // The list is cleared and the offset reset before the refetch, so the server
                // results replace the rows instead of being added after them.
                messages.clear();
                messagingAdaptor.notifyDataSetChanged();
                offset = 0;
                //Reload the messages
                getMessagesFromServer();

                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets the status of the ActionBar indeterminate progress bar icon.
     */
    public void setRefreshActionButtonState() {
        // Both the menu and the refresh item may be missing, for example before
        // onCreateOptionsMenu has run; in that case the call does nothing.
        if (optionsMenu != null) {
            MenuItem refreshItem = optionsMenu.findItem(R.id.action_menu_refresh);
            if (refreshItem != null) {
                if (messagesLoading) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
        //Get the conversation clicked on
        DirectMessageRS c = (DirectMessageRS) parent.getItemAtPosition(position);
        // Builds the arguments read by the conversation screen; "nid" carries the topic id of the
        // conversation.
        Bundle bundle = new Bundle();
        bundle.putInt("nid", c.getTopicId());

        // Type 0 is a one-to-one conversation, with a single participant taken from getUser; any
        // other type is treated as a group.
        if (c.getType() == 0) {
            ArrayList<Integer> uids = new ArrayList<Integer>();
            // Even a single chat sends uids and usernames as one-element lists, so the receiving
            // screen reads the same keys for both kinds.
            uids.add(c.getUser().getJid().intValue());
            if (c.isBlockedDiscussion()) {
                bundle.putBoolean("blocked", true);
            } else {
                bundle.putBoolean("blocked", false);
            }
            bundle.putIntegerArrayList("uids", uids);
            bundle.putBoolean("groupChat", false);
            ArrayList<String> usernames = new ArrayList<String>();
            usernames.add(c.getUser().getFirstName() + " " + c.getUser().getLastName());
            bundle.putStringArrayList("usernames", usernames);
            bundle.putLong("dp_user_id", c.getUser().getUid());

        } else {
            // A group passes the conversation's whole uid and username lists, and no blocked flag
            // or dp_user_id.
            bundle.putBoolean("groupChat", true);
            bundle.putIntegerArrayList("uids", c.getUids());
            bundle.putStringArrayList("usernames", c.getUsernames());
        }

        bundle.putInt("type", c.getType());
        bundle.putBoolean("from_notification", false);

        DirectMessagingMessagesFragment fr = new DirectMessagingMessagesFragment();
        fr.setArguments(bundle);
        ((FragmentContainerActivity) getActivity()).replaceFragment(fr);
    }

    /**
     * An AsyncTask used to get direct messages saved in the database
     */
    private class GetMessageFromDBTask extends AsyncTask<String, Void, String> {

        /**
         * Filled on the background thread and read in onPostExecute, which runs after
         * doInBackground, so the shared list is only changed on the UI thread.
         */
        private ArrayList<DirectMessageRS> loaded;

        @Override
        protected String doInBackground(String... params) {
            // This runs off the UI thread and reads the stored messages into a separate list. The
            // adapter's list is filled and notified later, in onPostExecute on the UI thread.
            loaded = new ArrayList<DirectMessageRS>(DirectMessaging.list(rs.getDbHelper(), cred));
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            messages.addAll(loaded);
            // Stored conversations are shown as they are; only an empty database triggers a server
            // fetch starting at offset 0.
            if (messages.size() > 0) {
                messagesLoading = false;
                setRefreshActionButtonState();
                //Reset message list adapter to reflect new list values
                messagingAdaptor.notifyDataSetChanged();
            } else {
                offset = 0;
                getMessagesFromServer();
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the database read, so the spinner appears at once.
            messagesLoading = true;
            setRefreshActionButtonState();

        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }


    /**
     * A custom Adapter used to populate the ListView
     */
    class MessagingListAdaptor extends ArrayAdapter<DirectMessageRS> implements SectionIndexer {

        /**
         * These index fields are never filled in the shown code; they stay null.
         */
        private HashMap<String, Integer> alphaIndexer = null;
        private String[] sections = null;
        private LayoutInflater inflater = null;

        public MessagingListAdaptor(Context context, ArrayList<DirectMessageRS> items, int sortType) {

            super(context, android.R.layout.simple_list_item_1, items);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Returns 1 for any section.
         */
        public int getPositionForSection(int section) {
            return 1;
        }

        /**
         * Returns the index of the section whose indexer position equals the given position, or 1
         * if none matches.
         */
        public int getSectionForPosition(int position) {
            for (int i = 0; i < sections.length; i++) {
                if (alphaIndexer.get(sections[i]) == position) {
                    return i;
                }
            }
            return 1;
        }

        public Object[] getSections() {

            return sections;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            //Get the current conversation
            DirectMessageRS sc = (DirectMessageRS) this.getItem(position);

            //Inflate a View so we can fill in the conversation row
            View view = inflater.inflate(R.layout.direct_messaging_list_row, null);

            TextView username = (TextView) view.findViewById(R.id.user);
            // A one-to-one row shows the participant's first and last name; a group row, or a
            // one-to-one row with no user, joins the usernames with commas, e.g. [x, y, z] gives
            // "x,y,z".
            if (sc.getType() == 0 && sc.getUser() != null) {
                username.setText(sc.getUser().getFirstName() + "  " + sc.getUser().getLastName());
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < sc.getUsernames().size(); i++) {
                    sb.append(sc.getUsernames().get(i));
                    if (i < sc.getUsernames().size() - 1) {
                        sb.append(",");
                    }
                }
                username.setText(sb.toString());
            }

            TextView message = (TextView) view.findViewById(R.id.message);
            message.setText(sc.getComment().getBody());

            ImageView replyView = (ImageView) view.findViewById(R.id.replyImage);
            // In a one-to-one row the reply icon shows when the last comment's author uid differs
            // from the conversation user's uid.
            if (sc.getType() == 0 && sc.getUser() != null) {
                if (sc.getUser().getUid().intValue() != sc.getComment().getUid()) {
                    replyView.setVisibility(View.VISIBLE);
                } else {
                    replyView.setVisibility(View.GONE);
                }
            } else {
                // In a group row the icon is hidden when the comment author is one of the
                // conversation's uids, and shown otherwise.
                if (sc.getUids().contains(sc.getComment().getUid())) {
                    replyView.setVisibility(View.GONE);
                } else {
                    replyView.setVisibility(View.VISIBLE);
                }
            }

            TextView postedDate = (TextView) view.findViewById(R.id.dateSent);
            // The date is set only when a creation value exists and parses to a Date; it is shown
            // relative to now, for example "5 minutes ago".
            if (sc.getComment().getCreated() != null) {
                Date date = sc.getComment().generateCreatedDate();
                if (date != null) {
                    postedDate.setText(DateUtils.getRelativeTimeSpanString(date.getTime()));
                }
            }
            ImageView pictureView = (ImageView) view.findViewById(R.id.imageViewProfilePix);
            if (sc.getType() == 0 && sc.getUser() != null) {
                // The photo URL is the base URL, then the profile-photo path resource, then the
                // user's photo value; rows with no photo keep the layout's default image.
                if (sc.getUser().getPhoto() != null && !sc.getUser().getPhoto().isEmpty()) {
                    StringBuilder imagePath = new StringBuilder();
                    imagePath.append(getString(R.string.base_url));
                    imagePath.append(getString(R.string.loginuser_loadprofile_photo));
                    imagePath.append(sc.getUser().getPhoto());
                    String imageURL = imagePath.toString();
                    imageLoader.DisplayImage(imageURL, pictureView);
                }
            } else {
                // Group rows, and one-to-one rows with no user, show a generic group icon instead
                // of a profile photo.
                pictureView.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_users));
            }
            return view;
        }
    }


}
