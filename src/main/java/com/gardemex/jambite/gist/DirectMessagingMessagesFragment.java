/*
 * Shows one direct-message thread, one-to-one or group, as a scrolling chat list and lets the user
 * send text with an optional image, page back through older messages, and block, unblock, follow
 * or leave. onCreate reads its arguments and chooses a load: by thread id, with or without user
 * info, or by the other user's id. Each load callback fills the shared messages list that
 * MessagingListAdaptor renders, and sets me, type, nid and the menu flags as it goes. Sending adds
 * a placeholder row, which the server reply then turns into the real message or removes. A local
 * broadcast receiver fetches new comments for the open thread as they arrive. Picked or captured
 * images pass through onActivityResult into a Base64 string that is sent with the next message.
 */
package com.gardemex.jambite.gist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.CustomListView;
import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.IndexActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.domain.DirectMessaging;
import com.gardemex.jambite.domain.NotificationObject;
import com.gardemex.jambite.messaging.ContentItem;
import com.gardemex.jambite.messaging.DirectMessageRS;
import com.gardemex.jambite.messaging.DirectMessageThreadRS;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.gist.ForumTopicItemRS;
import com.gardemex.jambite.messaging.gist.SaveTopicReplyRS;
import com.gardemex.jambite.messaging.gist.TopicReplyItemRS;
import com.gardemex.jambite.messaging.gist.TopicReplyRS;
import com.gardemex.jambite.utils.ImageFilePath;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the click listener for the submit and image buttons, the scroll listener that pages in
 * older messages, and the back-press callback that the container activity calls while this
 * fragment is shown.
 */
@SuppressLint("NewApi")
public class DirectMessagingMessagesFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener, IndexActivity.BackClickedCallbacks {
    /**
     * True while GetCommentById has a request in flight; each of its callbacks sets it back to
     * false.
     */
    boolean loadingComment=false;
    private static final String TAG="DirectMessagingMessages";
    private TextView like;
    TopicReplyItemRS notFriendItem;
    DirectMessageRS directMessageRS;

    /**
     * Page index sent with thread requests. It goes up by one each time a load returns a full page
     * of 10, so the next scroll-up asks for the following older page.
     */
    private int replyOffset=0;
    public static final int MEDIA_TYPE_IMAGE = 1;

    ImageLoader imageLoader;
    /**
     * True while a thread page is loading. onScroll checks it so that the repeated scroll
     * callbacks at the top of the list start only one request at a time.
     */
    Boolean replyiSStillLoading=false;
    RestClient rs;
    private long rowId;
    public static final String IMAGE_DIRECTORY_NAME = "jambite-pic";
    private String commentHolder;
    /**
     * True when the last page came back full (10 items). onScroll only fetches older messages
     * while it is true.
     */
    Boolean stillMoreReplies=false;
    TextView tag;
    TextView contentText;
    static final String[] FROM = { "_id","name" };
    static final int[] TO = {R.id.textSchoolName};
    /**
     * Wraps the same messages list, so adding to or removing from messages and then calling
     * notifyDataSetChanged is how every load and send updates the screen.
     */
    MessagingListAdaptor messagingListAdaptor;
    private CustomListView topicResponds;

    ForumTopicItemRS forumItem;
    private Menu optionsMenu;
    /**
     * Bound to the thread that constructs the fragment. downloadImage uses it to post preview and
     * error work back from its background thread.
     */
    Handler handler=new Handler();
    /**
     * Holds server messages, placeholder "sending" rows and marker rows in display order, oldest
     * first, so the last index is the newest message.
     */
    ArrayList<TopicReplyItemRS> messages=new ArrayList<>();
    /**
     * Thread kind. 0 is handled as a one-to-one chat with uids.get(0) as the other user, and any
     * other value as a group; the getView row code prints sender names only when it is 1.
     */
    Integer type;
    String cred;
    Bundle bundle;
    Long blockuid;
    Integer cid=null;
    Integer id;
    /**
     * The current user's id as reported by the server. The first response that carries it sets it,
     * and getView compares each row's uid with it to choose the incoming or outgoing layout.
     */
    Integer me;
    Boolean muted=null;
    Integer status;
    String rep;
    private Uri imageUrlHolder;
    private static final int PICK_IMAGE = 1;
    private static final int PICK_Camera_IMAGE = 2;
    /**
     * MediaStore uri made before the camera is launched. The camera writes the photo there, and
     * onActivityResult reads it back because the result intent is not relied on for camera
     * captures.
     */
    private Uri imageUri;
    Integer[] votes=new Integer[2];
    String title="";
    boolean isAuthor=true;
    boolean isMessageInSendingStatus=false;
    boolean fromNotification=false;
    /**
     * blocked, Following and chatgroup are read by onPrepareOptionsMenu to choose which menu items
     * show. Arguments, load responses, block/follow calls and the rendering of marker rows all set
     * them.
     */
    boolean blocked=false;
    boolean Following=false;
    boolean chatgroup =false;
    /**
     * Thread id. Without it, sends go to a user or start a group; after the first send or load it
     * is filled in, and later requests use it.
     */
    Integer nid;
    /**
     * Id of the other user in a one-to-one chat, used for loading by user, sending to a user and
     * following.
     */
    Integer uid;
    ProgressDialog mProgressDialog;
    /**
     * Participant ids and names, index-aligned. They come from the arguments or, when opened from
     * a notification, from getMessagesWithUserInfo.
     */
    ArrayList<Integer> uids;
    ArrayList<String> usernames;
    LinearLayout loadingLayout;
    LinearLayout leftChatLayout;
    LinearLayout sendLayout;
    TopicReplyItemRS leaveGroupItem;
    private Button imageUpload;
    private ImageView attachmentView;
    private Bitmap bitmap;
    private EditText reply;
    private Button submit;
    /**
     * Base64 JPEG of the chosen attachment. encodeBitmap sets it together with bitmap, and it is
     * sent as the second parameter of sendMessage.
     */
    String encodedImage;
    Dialog errorDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is the RestClient, which supplies apiService for every request
        // here, the database helper, and the shared error and profile helpers.
        rs = (RestClient) getActivity().getApplication();
        cred=Utils.loadCredentials(getActivity().getApplicationContext());
        imageLoader=new ImageLoader(getActivity().getApplicationContext());

        bundle=getArguments();
        // Created before any request starts, so load callbacks can notify it even if they finish
        // before onCreateView attaches it to the list.
        messagingListAdaptor =new MessagingListAdaptor(getActivity().getApplicationContext(), messages);
        // Arguments opened from a notification carry no type, uids or usernames;
        // getMessagesWithUserInfo fills those in later and builds the title at that point.
        fromNotification=bundle.getBoolean("from_notification");
        if(!fromNotification){
            type=bundle.getInt("type");
            uids=bundle.getIntegerArrayList("uids");
            usernames=bundle.getStringArrayList("usernames");
            setTitle();
        }
        if(bundle.containsKey("groupChat")) {
            chatgroup=bundle.getBoolean("groupChat");
        }
        if(bundle.containsKey("blocked")) {
            blocked=bundle.getBoolean("blocked");
        }
        // Bundle.getInt and getLong return 0 when the key is absent, so status and blockuid
        // default to 0.
        status=bundle.getInt("status");
        // Block and unblock send this value. Only the inbox passes dp_user_id; a one-to-one chat
        // opened otherwise takes the other user's id once it is known.
        blockuid=bundle.getLong("dp_user_id");
        Following=false;
        // A thread id in the arguments means an existing thread. Otherwise, with type 0, the chat
        // is loaded by user id. With any other type nothing loads, and the first send starts the
        // group.
        if(bundle.containsKey("nid")) {
            // Runs before nid is assigned below, which is why getDirectMessage reads the id
            // straight from the bundle rather than from the field.
            getDirectMessage();
            nid=bundle.getInt("nid");
            if(fromNotification)
                getMessagesWithUserInfo();
            else
                getMessages(false);

            // Marks the stored notification for this thread as seen in the local database, if one
            // exists, so opening the thread clears it.
            NotificationObject notification= NotificationObject.find(nid.longValue(), rs.getDbHelper());
            if(notification!=null){
                notification.setSeen(true);
                NotificationObject.update(notification, rs.getDbHelper());
            }
        }
        else if(type==0){

            // The only participant is the other user. Their id becomes both the load key and the
            // block target.
            uid=uids.get(0);
            blockuid=uid.longValue();
            getMessagesForUser();
        }
        // Listens for local "Msg" broadcasts for as long as the fragment exists; onDestroy
        // unregisters the receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(onNotice, new IntentFilter("Msg"));
    }

    /**
     * Joins usernames with commas and no spaces, e.g. ["a","b","c"] gives "a,b,c". It needs
     * usernames to be non-null.
     */
    private void setTitle() {
        title="";
        for(int i=0;i<usernames.size();i++){
            title += usernames.get(i);
            if(i<usernames.size()-1) title += ",";
        }
    }

    /**
     * Returns the name only when there is exactly one participant; for groups it returns "", so
     * the block dialogs show no name.
     */
    private String getUsername() {
        String userName="";
        if(usernames.size()==1){
            userName += usernames.get(0).toString();
        }
        return userName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Lets onCreateOptionsMenu and onPrepareOptionsMenu add and adjust the block, unblock,
        // follow and leave items.
        setHasOptionsMenu(true);
        View mainListView= inflater.inflate(R.layout.direct_messaging_messages, null, false);

        imageUpload = (Button) mainListView.findViewById(R.id.img_upload);
        reply = (EditText) mainListView.findViewById(R.id.comment);

        submit = (Button) mainListView.findViewById(R.id.submit);
        attachmentView = (ImageView) mainListView.findViewById(R.id.attachmentView);

        topicResponds =(CustomListView)mainListView.findViewById(R.id.listViewReply);
        // Normal transcript mode keeps the list pinned to the bottom when data changes while the
        // last row is visible, so new messages show up without a manual scroll.
        topicResponds.setTranscriptMode(CustomListView.TRANSCRIPT_MODE_NORMAL);
        leftChatLayout = (LinearLayout)mainListView.findViewById(R.id.leftChatgroupMessage);
        sendLayout = (LinearLayout)mainListView.findViewById(R.id.sendLayout);
        loadingLayout = (LinearLayout)mainListView.findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.GONE);

        submit.setOnClickListener(this);
        imageUpload.setOnClickListener(this);

        // A load started in onCreate may still be running. setRefreshActionButtonState did nothing
        // then because loadingLayout was null, so the spinner state is applied again now.
        if(replyiSStillLoading)
            setRefreshActionButtonState(true);
        else
            setRefreshActionButtonState(false);

        topicResponds.setAdapter(messagingListAdaptor);
        topicResponds.setOnScrollListener(this);
        // Clears the input box and focuses it for a new message.
        setMessageActionViewsState();

        ((FragmentContainerActivity)getActivity()).updateTitle(title);

        Bundle fBundle = new Bundle();
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        fBundle.putInt("value", 1);
        // Turns the resource string into an event name by replacing spaces and colons with
        // underscores and lowercasing, e.g. "Direct Messaging: Messages" becomes
        // "direct_messaging__messages".
        String eventName = getString(R.string.directMessagingMessages).replaceAll(" ","_").toLowerCase().replaceAll(":","_").toLowerCase();
        firebaseAnalytics.logEvent(eventName, fBundle);

        return mainListView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the activity-wide marker of the current screen and resets the title; onResume
        // sets both again when the fragment comes back.
        FragmentContainerActivity.currentFragment=null;
        ((FragmentContainerActivity)getActivity()).updateTitle("Jambite");

    }

    @Override
    public void onResume() {
        super.onResume();
        ((FragmentContainerActivity)getActivity()).setBackClickedCallback(this);
        // Registers this fragment as the back-press handler and records "TOPIC_REPLY" in the
        // static marker that the container activity reads.
        FragmentContainerActivity.currentFragment="TOPIC_REPLY";
        ((FragmentContainerActivity)getActivity()).updateTitle(title);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would keep a reference
        // to a destroyed fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(onNotice);
        super.onDestroy();
    }

    /**
     * Appends a marker row with uid -1. It renders as an empty view, and rendering it switches on
     * the leave-group menu item.
     */
    private void addLeaveGroupChatMessage() {
        leaveGroupItem = new TopicReplyItemRS();
        leaveGroupItem.setItemType(TopicReplyItemRS.LEAVE_GROUP_CHAT_TYPE);
        leaveGroupItem.setUid(-1);
        messages.add(leaveGroupItem);
    }

    /**
     * Appends the not-friend marker and keeps it in notFriendItem. getMessages then inserts older
     * pages after it (index 1) so that it stays first.
     */
    private void addNotFriendMessageToList() {
        notFriendItem=new TopicReplyItemRS();
        notFriendItem.setItemType(TopicReplyItemRS.NOT_FRIEND_TYPE);
        notFriendItem.setUid(-1);
        messages.add(notFriendItem);
    }

    /**
     * Removing the marker and nulling the field makes scroll-up inserts go back to index 0.
     */
    private void removeNotFriendMessageFromList() {
        messages.remove(notFriendItem);
        notFriendItem=null;
        messagingListAdaptor.notifyDataSetChanged();
    }


    /**
     * Loads one page of the thread nid at replyOffset. With scrollup true the page is older
     * history and goes above the current rows; with false it is appended and the list jumps to the
     * bottom.
     */
    public void getMessages(final boolean scrollup){
        // Submit stays disabled while a page loads and is enabled again when it ends. The null check
        // is needed because this runs from onCreate before the views exist.
        if(submit!=null){
            submit.setEnabled(false);
        }
        replyiSStillLoading=true;
        setRefreshActionButtonState(true);
        // Credentials are loaded again for each request and sent as a Basic authorization header;
        // every API call in this class does the same.
        rs.apiService.getDirectMessageThread("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()), nid, replyOffset, new Callback<DirectMessageThreadRS>() {
            @Override
            public void failure(RetrofitError error) {
                replyiSStillLoading=false;
                setRefreshActionButtonState(false);
                if(submit!=null){
                    submit.setEnabled(true);
                }

            }

            @Override
            public void success(DirectMessageThreadRS directMessageRSes, Response response) {
                // Only the first response sets me; later pages keep the existing value.
                if((me==null))
                {
                    me=directMessageRSes.getMe();

                }

                if(directMessageRSes.getMessageResponse()!=null)
                {
                    directMessageRS=directMessageRSes.getMessageResponse();
                   DirectMessaging.update(directMessageRSes.getMessageResponse(),cred,rs.getDbHelper());

                }
                replyiSStillLoading=false;
                setRefreshActionButtonState(false);
                // The server's values replace type and blocked from the arguments, so the menu
                // built next reflects the server state.
                type=directMessageRSes.getType();
                blocked=directMessageRSes.getBlockedDiscussion();
                if(submit!=null){
                    submit.setEnabled(true);
                }
                System.out.print("blocked status in loadmeaaege "+ blocked);
                isAuthor=directMessageRSes.isAuthor();
                // Friend and group flags are read only from the first page. For a non-friend
                // one-to-one chat this turns on the follow item and records whom to follow.
                if(replyOffset==0){
                    if(type==0) {
                        if (!directMessageRSes.getIsFriend()) {
                            Following=true;
                            uid = directMessageRSes.getUid();
                        }
                    }else{
                        chatgroup = true;
                    }

                }
                // Adds the page newest-first, each at the same index, so it keeps its order above
                // the older rows. E.g. page [a,b,c] with messages [N,x] and the marker present: c
                // goes in at 1, then b, then a, which gives [N,a,b,c,x].
                if(scrollup){
                    for(int i=directMessageRSes.getComments().size()-1;i>=0;i--){
                        messages.add((notFriendItem==null)?0:1, directMessageRSes.getComments().get(i));
                    }
                }
                else{
                    messages.addAll(directMessageRSes.getComments());
                }
                messagingListAdaptor.notifyDataSetChanged();
                int viewSize=directMessageRSes.getComments().size();
                // 10 is the full page size. A short page, including an empty one, means the start
                // of the thread has been reached and stops further scroll loads.
                if(viewSize==10){
                    replyOffset++;
                    stillMoreReplies=true;
                }
                else{
                    stillMoreReplies=false;

                }
                // Only a fresh load jumps to the newest message. A scroll-up load leaves the
                // position alone so the user keeps their place while reading history.
                if(!scrollup){
                    if(topicResponds!=null){
                        topicResponds.setSelection(messages.size()-1);
                    }
                }
            }

        });
    }

    /**
     * Fetches just the thread summary for the id in the arguments and keeps it in directMessageRS
     * and the local database, where leaveChatGroup deletes it later. Failures are ignored.
     */
    public void getDirectMessage(){
        rs.apiService.getDirectMessageItem("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()), bundle.getInt("nid"),new Callback<DirectMessageThreadRS>() {
            @Override
            public void failure(RetrofitError error) {

            }

            @Override
            public void success(DirectMessageThreadRS directMessageRSes, Response response) {
                if(directMessageRSes.getMessageResponse()!=null)
                {
                    directMessageRS=directMessageRSes.getMessageResponse();
                  DirectMessaging.update(directMessageRSes.getMessageResponse(),cred,rs.getDbHelper());

                }

            }

        });
    }
    /**
     * First load when opened from a notification. Besides the first page it returns participant
     * ids and names, which rebuild the title and, for one-to-one chats, set uid and blockuid.
     */
    public void getMessagesWithUserInfo(){
        replyiSStillLoading=true;
        setRefreshActionButtonState(true);
        // This request takes no page offset. The page-size check below still decides whether
        // scroll-up paging continues from offset 1.
        rs.apiService.getDirectMessageThreadWithUserInfos("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()), nid, new Callback<DirectMessageThreadRS>() {
            @Override
            public void failure(RetrofitError error) {
                replyiSStillLoading=false;
                setRefreshActionButtonState(false);
            }

            @Override
            public void success(DirectMessageThreadRS directMessageRSes, Response response) {
                replyiSStillLoading=false;
                setRefreshActionButtonState(false);
                type=directMessageRSes.getType();

                if(directMessageRSes.getMessageResponse()!=null)
                {
                    DirectMessaging.update(directMessageRSes.getMessageResponse(),cred,rs.getDbHelper());
                    directMessageRS=directMessageRSes.getMessageResponse();
                }
                if(me==null){
                    me=directMessageRSes.getMe();
                }
                isAuthor=directMessageRSes.isAuthor();
                uids=directMessageRSes.getUids();
                usernames=directMessageRSes.getUsernames();
                setTitle();
                // The callback can arrive after the fragment has left the screen, so the activity
                // title is updated only while the fragment's UI is active.
                if(Utils.isFragmentUIActive(DirectMessagingMessagesFragment.this)) {
                    ((FragmentContainerActivity) getActivity()).updateTitle(title);
                }
                if(type==0){
                    uid=directMessageRSes.getUids().get(0);
                    blockuid=uid.longValue();
                }
                // On the first page a non-friend one-to-one chat gets the not-friend marker, and a
                // group the user did not create gets the leave marker. Both go in before the
                // comments so that they sit at index 0.
                if(replyOffset==0) {
                    if (type == 0) {
                        if (!directMessageRSes.getIsFriend()) {
                            addNotFriendMessageToList();
                        }
                    } else if(!isAuthor){
                        addLeaveGroupChatMessage();
                    }
                }
                messages.addAll(directMessageRSes.getComments());
                messagingListAdaptor.notifyDataSetChanged();
                if(topicResponds!=null){
                    topicResponds.setSelection(messages.size()-1);
                }
                int viewSize=directMessageRSes.getComments().size();
                if(viewSize==10){
                    replyOffset++;
                    stillMoreReplies=true;
                }
                else{
                    stillMoreReplies=false;

                }
            }

        });
    }

    /**
     * First load for a chat opened by user id, where no thread id may be known yet. Paging is by
     * replyOffset, like getMessages.
     */
    public void getMessagesForUser(){
        replyiSStillLoading=true;
        setRefreshActionButtonState(true);
        rs.apiService.getDirectMessageThreadForUser("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()), uid, replyOffset, new Callback<DirectMessageThreadRS>() {
            @Override
            public void failure(RetrofitError error) {
                replyiSStillLoading=false;
                setRefreshActionButtonState(false);
            }

            @Override
            public void success(DirectMessageThreadRS directMessageRSes, Response response) {
                replyiSStillLoading=false;
                setRefreshActionButtonState(false);
                if(me==null){
                    me=directMessageRSes.getMe();
                }

                if(directMessageRSes.getMessageResponse()!=null)
                {
                    DirectMessaging.update(directMessageRSes.getMessageResponse(),cred,rs.getDbHelper());
                    directMessageRS=directMessageRSes.getMessageResponse();
                    // Older pages are asked for by this thread's id.
                    nid=directMessageRS.getTopicId();
                }
                isAuthor=directMessageRSes.isAuthor();
                // Uses type from the arguments, since this response does not overwrite it, and
                // places marker rows the same way as getMessagesWithUserInfo.
                if(replyOffset==0) {
                    if (type == 0) {
                        if (!directMessageRSes.getIsFriend()) {
                            addNotFriendMessageToList();
                        }
                    } else if(!isAuthor){
                        addLeaveGroupChatMessage();
                    }
                }
                messages.addAll(directMessageRSes.getComments());
                messagingListAdaptor.notifyDataSetChanged();
                int viewSize=directMessageRSes.getComments().size();
                if(viewSize==10){
                    replyOffset++;
                    stillMoreReplies=true;
                }
                else{
                    stillMoreReplies=false;

                }
                if(topicResponds!=null){
                    topicResponds.setSelection(messages.size()-1);
                }
            }

        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Hides the activity's search and refresh items before adding this screen's own menu.
        if(menu!=null){
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }
        inflater.inflate(R.menu.direct_message_menu,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;
        // Each handled item returns true to consume the click; any other item goes to the default
        // handling.
        switch (item.getItemId()) {
            case R.id.blockMenu:
                blockDialog();
                b = true;
                break;
            case R.id.unblockMenu:
                unblockDialog();
                b = true;
                break;
            case R.id.follow:
                followUser((long) uid);
                b = true;
                break;

            case R.id.leaveChatGroup:
                // Leaving uses the thread id, so nid must be known, which it is once a group
                // thread has loaded or been started.
                leaveChatGroup((long) nid);
                b = true;
                break;
            default:
                b = super.onOptionsItemSelected(item);
        }
        return b;
    }

    @Override
    public void onPrepareOptionsMenu (Menu menu){

        // Called each time the menu is shown, so flag changes from callbacks or row rendering take
        // effect the next time it opens.
        MenuItem blockmenu = menu.findItem(R.id.blockMenu);
        MenuItem unblockmenu = menu.findItem(R.id.unblockMenu);
        MenuItem follow = menu.findItem(R.id.follow);
        MenuItem leaveChat = menu.findItem(R.id.leaveChatGroup);
        if(blocked) {
            blockmenu.setVisible(false);
            unblockmenu.setVisible(true);
        } else {
            unblockmenu.setVisible(false);
            blockmenu.setVisible(true);
        }
        if(!Following) {
            follow.setVisible(false);


        } else{
            follow.setVisible(true);
        }
        // For a group only the leave item shows; the group check runs last and so overrides
        // whatever the block and follow checks set above.
        if(chatgroup) {
            leaveChat.setVisible(true);
            blockmenu.setVisible(false);
            unblockmenu.setVisible(false);
            follow.setVisible(false);


        } else{
            leaveChat.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);

    }
    @SuppressLint("NewApi")
    public void setRefreshActionButtonState(final boolean refreshing) {
        // loadingLayout is null until onCreateView runs, so calls made earlier only change the
        // field state, not the screen.
        if(loadingLayout!=null){
            loadingLayout.setVisibility((refreshing)?View.VISIBLE:View.GONE);
        }


    }

    @Override
    public void onDestroyView(){
        // Drops the back callback along with the view, so the activity does not call into a
        // fragment without views.
        super.onDestroyView();
        ((FragmentContainerActivity)getActivity()).setBackClickedCallback(null);
    }
    @Override
    public void onBackPressedCallback() {
        ((FragmentContainerActivity)getActivity()).setBackClickedCallback(null);
        // Back always opens the message list with empty arguments in place of this thread, rather
        // than popping a back stack.
        DirectMessagingListFragment fragment=new DirectMessagingListFragment();
        Bundle b=new Bundle();

        fragment.setArguments(b);
        ((FragmentContainerActivity)getActivity()).replaceFragment(fragment);
    }

    /**
     * Shows a blocking progress dialog until the server answers. Success sets blocked, which
     * switches the menu and makes submit show the unblock dialog; failure shows the block error
     * dialog.
     */
    public void blockUser(Long id) {
        mProgressDialog = ProgressDialog.show(getActivity(), "", "Please wait a moment..", true);
        rs.apiService.blockUser("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()), id, new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {
                mProgressDialog.dismiss();
                errorDialog("block");
            }

            @Override
            public void success(MessageRS result, Response response) {
                mProgressDialog.dismiss();
                blocked = true;
            }

        });


    }

    /**
     * Mirror of blockUser. Success clears blocked so submit sends again; failure shows the unblock
     * error dialog.
     */
    public void unblockUser(Long id) {
        mProgressDialog = ProgressDialog.show(getActivity(), "", "Please wait a moment..", true);
        rs.apiService.unblockUser("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()), id, new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {
                mProgressDialog.dismiss();
                errorDialog("unblock");
            }

            @Override
            public void success(MessageRS result, Response response) {
                mProgressDialog.dismiss();
                blocked = false;
            }

        });


    }

    /**
     * Success clears Following, which hides the follow item the next time the menu is prepared.
     */
    public void followUser(Long id) {
        mProgressDialog = ProgressDialog.show(getActivity(), "", "Please wait a moment..", true);
        rs.apiService.followUser("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()), id, new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {
                mProgressDialog.dismiss();
                Toast.makeText(getContext(), "failed, please try again", Toast.LENGTH_LONG).show();
            }

            @Override
            public void success(MessageRS result, Response response) {
                mProgressDialog.dismiss();
                Following = false;
            }

        });
    }

    /**
     * On success, replaces the send bar with the "left chat" layout and deletes the locally stored
     * thread record held in directMessageRS.
     */
    public void leaveChatGroup(Long id) {
        mProgressDialog = ProgressDialog.show(getActivity(), "", "Please wait a moment..", true);
        rs.apiService.leaveGroupChat("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()), id, new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {
                mProgressDialog.dismiss();
                Toast.makeText(getContext(), "failed to leave chat group, Please try again", Toast.LENGTH_LONG).show();
            }

            @Override
            public void success(MessageRS result, Response response) {
                mProgressDialog.dismiss();

                if(sendLayout != null) {
                    sendLayout.setVisibility(View.GONE);
                }
                if(leftChatLayout != null) {
                    leftChatLayout.setVisibility(View.VISIBLE);
                }


                DirectMessaging.delete(directMessageRS, cred, rs.getDbHelper());
            }

        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Requests the next older page when the top row is visible, no page is loading and the
        // last page was full.
        if(firstVisibleItem==0 && !replyiSStillLoading){
            if(stillMoreReplies){
                getMessages(true);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }


    /**
     * Fetches preview data for all shared-link views of one row in a single request, keyed by URL.
     * Each view's tag must be the ContentItem that generateContentView attached.
     */
    public void getSharedContent(final HashMap<String,View> viewUrlMap){
        ArrayList<String> urls=new ArrayList<>();
        Set<String> keys=viewUrlMap.keySet();
        for(String key:keys){
            urls.add(key);
        }
        rs.apiService.getSharedContents("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), urls, new Callback<List<ContentItem>>() {
            @Override
            public void failure(RetrofitError error) {
                // On failure every link is still marked done (status 2) and redrawn, so it shows
                // its URL without a preview instead of waiting.
                Collection<View> views=viewUrlMap.values();
                for(View view:views){
                    ContentItem item=((ContentItem)view.getTag());
                    item.setRequestStatus(2);
                    generateContentView(true,item,view);
                }
            }

            @Override
            public void success(List<ContentItem> result, Response response) {
                // Copies image, paragraph and title into the tagged item of the view whose URL
                // matches. Results for URLs not in the map are skipped.
                for(ContentItem contentItem:result){
                    View view=viewUrlMap.get(contentItem.getUrl());
                    if(view!=null){
                        ContentItem item=((ContentItem)view.getTag());
                        item.setImage(contentItem.getImage());
                        item.setParagraph(contentItem.getParagraph());
                        item.setTitle(contentItem.getTitle());
                    }
                }
                // Every view is then marked done and redrawn, including those the server returned
                // nothing for.
                Collection<View> views=viewUrlMap.values();
                for(View view:views){
                    ContentItem item=((ContentItem)view.getTag());
                    item.setRequestStatus(2);
                    generateContentView(true,item,view);
                }
            }
        });
    }


    /**
     * Inflates the incoming or outgoing layout for body content (type 0) or a shared link (type
     * 1), fills it, and tags it with its item. Any other content type gives null, which the caller
     * skips.
     */
    public View generateContentView(boolean incoming,ContentItem item){
        View view=null;
        LayoutInflater inflater =(LayoutInflater)getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(item.getContentType()==0){
            if(incoming)
                view = inflater.inflate(R.layout.direct_message_main_content, null);
            else
                view = inflater.inflate(R.layout.direct_message_outgoing_main_content, null);
        }else if(item.getContentType()==1){
            if(incoming)
                view = inflater.inflate(R.layout.direct_messaging_shared_content, null);
            else
                view = inflater.inflate(R.layout.direct_messaging_outgoing_shared_content, null);

        }

        if(view!=null){
            generateContentView(incoming,item,view);
            view.setTag(item);
        }
        return view;
    }

    /**
     * Fills an already inflated content view. It runs once when the view is created and again for
     * shared links once their preview request ends.
     */
    public void generateContentView(boolean incoming,ContentItem item,View view){

        TextView paragraphView=(TextView)view.findViewById(R.id.contentText);
        // Outgoing bubbles get white paragraph text.
        if(!incoming){
            paragraphView.setTextColor(Color.parseColor("#ffffff"));
        }
        ImageView imageView=(ImageView)view.findViewById(R.id.contentImage);
        if(item.getContentType()==0){
            String body=item.getParagraph();
            if(body!=null && body.trim().length()>0){
                // Wraps the body in html tags when they are missing, e.g. "hi" becomes
                // "<html>hi</html>", before it is rendered with Html.fromHtml.
                if(!body.startsWith("<html")){
                    body="<html>"+body;
                }
                if(!body.endsWith("</html>")){
                    body+="</html>";
                }
                paragraphView.setText(Html.fromHtml(body));
            }
            else{
                paragraphView.setVisibility(View.GONE);
            }
            if(item.getImage()!=null && !item.getImage().isEmpty()){
                // Body images are loaded through the server's getFile endpoint, with the screen
                // width passed so the server can size the image.
                String imagePath=getString(R.string.base_url)+"school/getFile?url="+item.getImage()+"&width="+ Utils.getBetterScreenWidth(getActivity());
                imageLoader.DisplayImage(imagePath,imageView);
            }
            else{
                imageView.setVisibility(View.GONE);
            }
        }
        else if(item.getContentType()==1){
            TextView urlView=(TextView)view.findViewById(R.id.contentUrl);
            TextView titleView=(TextView)view.findViewById(R.id.contentTitle);
            urlView.setText(item.getUrl());
            // Before the preview request ends (status other than 2) only the URL is shown. Title,
            // image and paragraph are filled in or hidden once status is 2.
            if(item.getRequestStatus()==2){
                if(item.getTitle()!=null && item.getTitle().trim().length()>0){
                    titleView.setText(item.getTitle());
                }
                else{
                    titleView.setVisibility(View.GONE);
                }
                if(item.getImage()!=null && !item.getImage().isEmpty()){
                    // Shared-link images are loaded straight from the URL the preview returned,
                    // not through the server's getFile endpoint.
                    imageLoader.DisplayImage(item.getImage(),imageView);
                }
                else{
                    imageView.setVisibility(View.GONE);
                }
                String body=item.getParagraph();
                if(body!=null && body.trim().length()>0){
                    if(!body.startsWith("<html")){
                        body="<html>"+body;
                    }
                    if(!body.endsWith("</html>")){
                        body+="</html>";
                    }
                    paragraphView.setText(Html.fromHtml(body));
                }
                else{
                    paragraphView.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Resolves a content uri to a file path through the MediaStore DATA column; returns null when
     * the query gives no cursor.
     */
    public String getPath(Uri uri) {
        String result=null;
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null, null);
        if(cursor!=null){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            result=cursor.getString(column_index);
        }
        return result;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Offers camera or gallery. Both start an activity for a result, handled in
            // onActivityResult under their request codes.
            case R.id.img_upload:

                try {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.create();
                    builder.setTitle(R.string.upload_header).setItems(R.array.upload, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                //select from camera

                                String fileName = "new-photo-name.jpg";
                                //create parameters for Intent with filename
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, fileName);
                                values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");

                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Registers a new image entry first, so the camera has a uri to
                                // write to and onActivityResult can read the photo from imageUri.
                                imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                                intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

                                startActivityForResult(intent, PICK_Camera_IMAGE);

                            } else {
                                //select from gallery
                                try {
                                    // The gallery path hands onActivityResult the chosen content
                                    // uri in the result intent's data.
                                    Intent gintent = new Intent();
                                    // Show only images, no videos or anything else
                                    gintent.setType("image/*");
                                    gintent.setAction(Intent.ACTION_GET_CONTENT);
                                    // Always show the chooser (if there are multiple options available)
                                    startActivityForResult(Intent.createChooser(gintent, "Select Picture"), PICK_IMAGE);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(getActivity().getApplicationContext(), "could not load image", Toast.LENGTH_LONG).show();
                                }
                            }
                        }//end on click
                    });//end builder
                    builder.show();

                } catch (Exception e) {


                }

                break;

            case R.id.submit:
                final List<String> errors=new LinkedList<>();
                System.out.print("blocked status" + blocked);
                // While the conversation is blocked, submit asks to unblock instead of sending.
                if(blocked) {
                    unblockDialog();
                } else {
                    //validate
                    if((reply.getText().toString()==null || reply.getText().toString().trim().length()==0) && bitmap == null ){
                        // A message counts as empty only when the trimmed text is empty and no
                        // bitmap is attached, so an image alone can be sent.
                        errors.add("Add a comment or image to send");
                    }
                    // Messages are joined with "<br />" so several would appear on separate lines
                    // in the error display.
                    if(errors.size()>0){
                        String error="";
                        for(String er:errors){
                            error+=er+"<br />";
                        }
                        rs.displayError(getActivity(), error);
                    }
                    else{
                        // The text and the current encodedImage, which may be null, become
                        // params[0] and params[1] of sendMessage.
                        sendMessage(reply.getText().toString(), encodedImage);
                    }

                    // The attachment is cleared after every attempt, so a failed send restores the
                    // text but not the image.
                    commentHolder = reply.getText().toString();
                    if(attachmentView != null || encodedImage != null || reply.getText().toString() != null) {
                        attachmentView.setImageBitmap(null);
                        encodedImage = null;
                        bitmap = null;
                    }
                }
                break;
        }
    }


    /**
     * Non-cancellable prompt. Confirming calls unblockUser with blockuid, which is 0 unless the
     * arguments or a one-to-one load supplied the user id.
     */
    public void unblockDialog() {
        AlertDialog.Builder blockdialogue = new AlertDialog.Builder(getActivity());
        blockdialogue.setMessage("Unblock " + getUsername() + " to send a message");
        blockdialogue.setCancelable(false);
        blockdialogue.setPositiveButton("UnBlock",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int val) {
                        // Unblocking works on blockuid, not uid, because only blockuid is filled
                        // from the inbox arguments.
                        unblockUser(blockuid);

                    }

                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }

                });
        AlertDialog alertDialog = blockdialogue.create();
        alertDialog.show();

    }

    /**
     * Any option other than "block" gets the unblock failure text.
     */
    public void errorDialog(String option) {
        AlertDialog.Builder blockdialogue = new AlertDialog.Builder(getActivity());
        if (option.equals("block"))
        blockdialogue.setMessage("Failed to block a user now. Please try again later");
        else
        blockdialogue.setMessage("Failed to unblock a user now. Please try again later");
        blockdialogue.setCancelable(true);
        blockdialogue.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                });

        AlertDialog alertDialog = blockdialogue.create();

        alertDialog.show();
    }

    /**
     * Same shape as unblockDialog, but confirming calls blockUser with blockuid.
     */
    public void blockDialog() {
        AlertDialog.Builder blockdialogue = new AlertDialog.Builder(getActivity());
        blockdialogue.setMessage("Block " + getUsername() + " ? " + "Blocked users will no longer be able to send you messages");
        blockdialogue.setCancelable(false);
        blockdialogue.setPositiveButton("Block",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int val) {
                        blockUser(blockuid);

                    }

                }).setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }

                });

        AlertDialog alertDialog = blockdialogue.create();

        alertDialog.show();
    }

    /**
     * The submit check stands in for "views exist", because submit and reply are found together in
     * onCreateView.
     */
    public void setMessageActionViewsState(){
        if(submit != null) {
            reply.setText("");
            reply.requestFocus();
        }

    }


    /**
     * Sends params[0] as text and params[1] as the Base64 image (possibly null). The route depends
     * on what is known: the thread id, else the user for type 0, else a new group for all uids.
     */
    public void sendMessage(final String... params){
        // The placeholder has uid -1 and the sending type so it renders as the "sending" row. On
        // success it is changed in place into the real message, so no second row is added.
        final TopicReplyItemRS new_reply=new TopicReplyItemRS();
        new_reply.setItemType(TopicReplyItemRS.SENDING_TYPE);
        new_reply.setBody("Sending Message....");
        new_reply.setUid(-1);
        if(messages!=null){
            messages.add(new_reply);
            messagingListAdaptor.notifyDataSetChanged();
        }
        if(topicResponds!=null){
            topicResponds.setSelection(messages.size()-1);
        }
        isMessageInSendingStatus=true;

        setMessageActionViewsState();

        // Once any send or load has set nid, later messages go to the existing thread whatever the
        // chat type is.
        if(nid!=null){
            rs.apiService.sendDirectMessage("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), nid, params[0],params[1], new Callback<SaveTopicReplyRS>() {
                @Override
                public void failure(RetrofitError error) {


                    isMessageInSendingStatus=false;

                    // Clears the box and then puts the typed text back, so a failed message can be
                    // sent again without retyping it.
                    setMessageActionViewsState();
                    reply.setText(params[0]);
                    if(messages!=null){
                        messages.remove(new_reply);
                        messagingListAdaptor.notifyDataSetChanged();
                    }
                    if(Utils.isFragmentUIActive(DirectMessagingMessagesFragment.this)) {
                        rs.displayError(getActivity(), error);
                    }
                }

                @Override
                public void success(SaveTopicReplyRS result, Response response) {

                    isMessageInSendingStatus=false;

                    // A send can be the first response this fragment gets, so it may be the one
                    // that sets me; the success flag must be true for that.
                    if((me==null) && result.getSuccess()){
                        me=result.getMe();
                    }
                    if(result.getMessageResponse()!=null){
                        System.out.println("is not null");
                        DirectMessaging.update(result.getMessageResponse(),cred,rs.getDbHelper());
                    }
                    setMessageActionViewsState();
                    updateMessageThreadAfterSending(new_reply,result);
                }
            });
        }
        else if(type==0){
            // First message to a user with no known thread. The response's nid is stored so later
            // sends and scroll paging use the new thread.
            rs.apiService.sendDirectMessageToUser("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), uid, params[0],params[1], new Callback<SaveTopicReplyRS>() {
                @Override
                public void failure(RetrofitError error) {
                    isMessageInSendingStatus=false;
                    setMessageActionViewsState();
                    reply.setText(params[0]);
                    if(messages!=null){
                        messages.remove(new_reply);
                        messagingListAdaptor.notifyDataSetChanged();
                    }
                    if(Utils.isFragmentUIActive(DirectMessagingMessagesFragment.this)){
                        rs.displayError(getActivity(),error);
                    }
                }

                @Override
                public void success(SaveTopicReplyRS result, Response response) {

                    isMessageInSendingStatus=false;

                    if((me==null) && result.getSuccess()){
                        me=result.getMe();
                    }
                    if(result.getMessageResponse()!=null){
                        DirectMessaging.update(result.getMessageResponse(),cred,rs.getDbHelper());
                    }
                    setMessageActionViewsState();
                    nid=result.getNid();
                    updateMessageThreadAfterSending(new_reply, result);
                }
            });
        }else{
            // Joins participant ids with commas, e.g. [4,9,12] gives "4,9,12", to start the group
            // thread.
            String users="";
            for(int i=0;i<uids.size();i++){
                if(i<uids.size()-1)
                    users+=Integer.toString(uids.get(i))+",";
                else
                    users+=Integer.toString(uids.get(i));
            }

            rs.apiService.startGroupMessage("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), users, params[0],params[1], new Callback<SaveTopicReplyRS>() {
                @Override
                public void failure(RetrofitError error) {
                    isMessageInSendingStatus=false;
                    setMessageActionViewsState();
                    reply.setText(params[0]);
                    if(messages!=null){
                        messages.remove(new_reply);
                        messagingListAdaptor.notifyDataSetChanged();
                    }
                    if(Utils.isFragmentUIActive(DirectMessagingMessagesFragment.this)){
                        rs.displayError(getActivity(),error);
                    }
                }

                @Override
                public void success(SaveTopicReplyRS result, Response response) {

                    isMessageInSendingStatus=false;

                    if((me==null) && result.getSuccess()){
                        me=result.getMe();
                    }
                    if(result.getMessageResponse()!=null){
                        // Keeping the new thread summary lets leaveChatGroup delete the local
                        // record later.
                        directMessageRS=result.getMessageResponse();
                        DirectMessaging.update(result.getMessageResponse(),cred,rs.getDbHelper());
                    }
                    setMessageActionViewsState();
                    nid=result.getNid();
                    updateMessageThreadAfterSending(new_reply,result);
                }
            });
        }
    }

    /**
     * Turns the placeholder into the server's comment on success, or removes it and shows the
     * server message on failure, then enables submit and scrolls to the bottom. It does nothing
     * but clear the text if the UI is no longer active.
     */
    private void updateMessageThreadAfterSending(TopicReplyItemRS newreply, SaveTopicReplyRS result){
        reply.setText(null);
        if(Utils.isFragmentUIActive(this)) {
            if (result != null) {
                if (result.getSuccess()) {
                    if (messages != null) {
                        // A null item type marks a normal message row, so getView now draws it as
                        // incoming or outgoing by uid, and the id set here lets containsComment
                        // detect it.
                        newreply.setItemType(null);
                        newreply.setBody(result.getComment().getBody());
                        newreply.setCreated(result.getComment().getCreated());
                        newreply.setId(result.getComment().getId());
                        newreply.setUid(result.getComment().getUid());
                        newreply.setName(result.getComment().getName());
                        newreply.setImage(result.getComment().getImage());
                        newreply.setPicture(result.getComment().getPicture());
                        newreply.setUrls(result.getComment().getUrls());
                        newreply.setVoteCount(result.getComment().getVoteCount());
                        newreply.setVoteStatus(result.getComment().getVoteStatus());
                        messagingListAdaptor.notifyDataSetChanged();
                    }
                } else {
                    // The placeholder is removed only while an activity and client exist, because
                    // displayError needs the activity.
                    if (getActivity() != null && rs != null) {
                        messages.remove(newreply);
                        messagingListAdaptor.notifyDataSetChanged();
                        rs.displayError(getActivity(), result.getMessage());
                    }
                }
            }
            // Enables submit again after a send.
            if(submit!=null){
                submit.setEnabled(Boolean.TRUE);
            }
            if(topicResponds!=null){
                topicResponds.setSelection(messages.size()-1);
            }
        }
    }
    /**
     * Gets the image uri from the gallery result data or from imageUri for the camera; no uri
     * means the pick was cancelled or failed, and nothing changes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri selectedImageUri = null;
        switch (requestCode) {
            case PICK_IMAGE:
                if (resultCode == Activity.RESULT_OK) {
                    selectedImageUri = data.getData();
                }
                break;
            case PICK_Camera_IMAGE: {
                if (resultCode == Activity.RESULT_OK) {
                    // RESULT_OK for the camera means the photo was written to imageUri, which was
                    // set before the capture started.
                    selectedImageUri = imageUri;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), "Picture was not taken", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Picture was not taken", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default:
                break;
        }
        // Local files are decoded here. Paths that are web URLs, and uris that give no usable
        // path, go through downloadImage.
        if (selectedImageUri != null) {
            try {
                if (selectedImageUri != null) {
                    String filePath= ImageFilePath.getPath(getActivity(), selectedImageUri);
                    if(filePath!=null){
                        // A path containing "http://" or "https://" is downloaded instead of
                        // being decoded from local storage.
                        if(filePath.contains("http://") || filePath.contains("https://")) {
                            downloadImage(filePath);
                        } else{
                            // The preview uses a 100 scale and the upload a 500 scale of the same
                            // decoded image, so the image sent is larger than the one shown.
                            Bitmap the_image= Utils.decodeFileToBitmap(filePath,null);
                            attachmentView.setImageBitmap(Utils.scaleBitmap(the_image, 100));
                            encodeBitmap(Utils.scaleBitmap(the_image, 500));
                        }
                    }
                    else{
                        //just incase came in to here but file doesn't exist
                        String gottenUrl=getPath(selectedImageUri);
                        // Falls back from the MediaStore path to the uri's own path; downloadImage
                        // then reports an error if neither holds an http(s) address.
                        if(gottenUrl==null) gottenUrl=selectedImageUri.getPath();
                        downloadImage(gottenUrl);
                    }
                } else {
                    bitmap = null;
                }
            } catch (Exception e) {

                Toast.makeText(getActivity().getApplicationContext(), "Could not load image", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches a remote image on a background thread, shows it as the attachment preview and
     * encodes it for sending, with a progress dialog shown meanwhile.
     */
    private void downloadImage(String gottenUrl) {
        int index=gottenUrl.indexOf("http://");
        if(index==-1) index=gottenUrl.indexOf("https://");
        if(index!=-1){
            final String uri=gottenUrl.substring(index);
            Log.d(TAG,"urlPath : "+uri);
            mProgressDialog = ProgressDialog.show(getActivity(), "Please wait", "Loading image ...", true);
            // imageLoader.getBitmap does network I/O, so it runs off the UI thread; view updates
            // go back through handler.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    final Bitmap the_image=imageLoader.getBitmap(uri,null);
                    mProgressDialog.dismiss();
                    if (the_image != null) {
                        BitmapDisplayer bd = new BitmapDisplayer(the_image, attachmentView, 100);
                        handler.post(bd);
                        // encodedImage and bitmap are set on the worker thread after the preview
                        // is posted, so they become ready around when the preview appears.
                        encodeBitmap(Utils.scaleBitmap(the_image, 500));
                    }  else {
                        handler.post(new Runnable() {
                            public void run() {
                                rs.displayError(getActivity(), "could not load image");
                            }
                        });
                    }
                }
            }).start();
        }  else {
            rs.displayError(getActivity(),"could not load image");
        }

    }

    /**
     * Wraps the file below in a file uri for use as a capture target.
     */
    public Uri getOutputMediaFileUri(int type) {
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Builds a timestamped path like IMG_yyyyMMdd_HHmmss.jpg in a jambite-pic folder under public
     * Pictures, creating the folder first. It returns null if the folder cannot be made or the
     * type is not MEDIA_TYPE_IMAGE.
     */
    private static File getOutputMediaFile(int type) {
        File mediaFile;
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                IMAGE_DIRECTORY_NAME);
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
                        + IMAGE_DIRECTORY_NAME + " directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        }
        return mediaFile;
    }

    /**
     * Keeps the bitmap and its JPEG quality-100 Base64 encoding together. A null argument clears
     * bitmap but leaves any earlier encodedImage as it was.
     */
    public void encodeBitmap(Bitmap bitmap){
        if(bitmap != null) {
            this.bitmap = bitmap;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();
            // NO_WRAP leaves out line breaks, so the encoded image is one continuous string.
            encodedImage = Base64.encodeToString(b, Base64.NO_WRAP);
        } else {
            this.bitmap = null;
        }
    }

    /**
     * Linear scan by comment id. Placeholder and marker rows have no id and never match.
     */
    private boolean containsComment(int cid){
        boolean bool=false;
        for (TopicReplyItemRS item:messages){
            if(item.getId()!=null && item.getId().intValue()==cid){
                bool=true;
                break;
            }
        }
        return bool;
    }

    /**
     * Handles local "Msg" broadcasts that announce a new direct message; it fetches the comment
     * only for the thread on screen and only if it is not already listed.
     */
    private BroadcastReceiver onNotice= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("in frag");
            try{
                String title=intent.getStringExtra("title");
                if(title!=null){
                    if(title.equalsIgnoreCase("NEW_DIRECT_MESSAGE")){
                        System.out.println(title);
                        // Only NEW_DIRECT_MESSAGE broadcasts for the thread shown in this fragment
                        // are handled. A missing or non-numeric cid or nid throws, and
                        // the exception is caught below.
                        int cid=Integer.parseInt(intent.getStringExtra("cid"));
                        int nid=Integer.parseInt(intent.getStringExtra("nid"));
                        // The local nid shadows the field, so the field is read through the outer
                        // instance; before nid is set, the id in the arguments stands in.
                        int id=(DirectMessagingMessagesFragment.this.nid!=null)?DirectMessagingMessagesFragment.this.nid:bundle.getInt("nid");
                        if(nid==id){
                            final TopicReplyItemRS item=new TopicReplyItemRS();
                            item.setId(cid);
                            // Skips comments already in the list, e.g. ones loaded by a page or a
                            // send that has already finished.
                            if(!containsComment(cid)){
                                GetCommentById(cid);

                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fetches a single comment by id (params[0]) and appends it as the newest row.
     */
    public void GetCommentById(final Integer ...params){
        loadingComment=true;
        rs.apiService.getTopicReply("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()), params[0], "", new Callback<TopicReplyRS>() {
            @Override
            public void failure(RetrofitError error) {
                if(Utils.isFragmentUIActive(DirectMessagingMessagesFragment.this)){
                    rs.displayError(getActivity(),error);
                }
                loadingComment=false;
            }

            @Override
            public void success(TopicReplyRS result, Response response) {
                loadingComment=false;
                if(Utils.isFragmentUIActive(DirectMessagingMessagesFragment.this)){
                    if(result!=null){
                        TopicReplyItemRS item=result.getComment();
                        // Checks again on arrival, since the same comment may have been added
                        // while this request was running.
                        if(!containsComment(item.getId())){
                            messages.add(item);
                            messagingListAdaptor.notifyDataSetChanged();
                            if(topicResponds!=null){
                                topicResponds.setSelection(messages.size()-1);
                            }
                        }

                    }
                }
            }
        });
    }

    /**
     * Renders each entry of messages by kind: a normal message as an incoming or outgoing bubble
     * holding its content items, the sending placeholder, or an empty view for marker rows.
     */
    class MessagingListAdaptor extends ArrayAdapter<TopicReplyItemRS> implements SectionIndexer {
        private HashMap<String, Integer> alphaIndexer= null;
        private String[] sections=null;
        private LayoutInflater inflater=null;

        public MessagingListAdaptor(Context context, ArrayList<TopicReplyItemRS> items) {
            // The built-in layout passed here is never used, because getView inflates its own
            // rows.
            super(context, android.R.layout.simple_list_item_1, items);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getPositionForSection(int section) {
            return 1;
        }

        @Override
        public int getSectionForPosition(int position) {
            int i;
            for(i=0;i < sections.length;i++)
            {
                if(alphaIndexer.get(sections[i])==position)
                    return i;
            }
            return 1;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView (int position, View convertView, ViewGroup parent) {


            // Every call inflates a fresh row instead of reusing convertView, so content views
            // added to contentLayout start from an empty layout each time.
            final TopicReplyItemRS sc = (TopicReplyItemRS) getItem(position);

            if(sc.getItemType()==null) {
                // Needs me to be set; each load callback sets it before adding any normal message
                // row. A uid other than me means the message is incoming.
                if(sc.getUid()!=me.intValue())
                {
                    convertView = inflater.inflate(R.layout.direct_messaging_incoming, parent, false);

                    //user picture
                    ImageView pictureView = (ImageView) convertView.findViewById(R.id.imageViewProfilePix);
                    if (sc.getPicture() != null && !sc.getPicture().isEmpty()) {
                        // Profile photos are loaded through the server's loadProfilePhoto endpoint
                        // by image name.
                        String picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + sc.getPicture();
                        imageLoader.DisplayImage(picturePath, pictureView);
                    }
                    pictureView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String picturePath=null;
                            if(sc.getPicture()!=null && !sc.getPicture().isEmpty()){
                                picturePath = getString(R.string.base_url)+"loginUser/loadProfilePhoto?image="+sc.getPicture();
                            }
                            // Tapping the avatar opens that sender's profile, passing the same
                            // photo path when one exists.
                            rs.openProfile(sc.getName(),Long.valueOf(sc.getUid()),getActivity(),picturePath,imageLoader);
                        }
                    });
                    TextView userName = (TextView) convertView.findViewById(R.id.userName);
                    userName.setVisibility(View.GONE);
                    // Sender names show only when type is 1, with a period appended, e.g. "Ann"
                    // becomes "Ann.".
                    if(type==1){
                        userName.setText(""+sc.getName().toString()+".");
                        userName.setVisibility(View.VISIBLE);
                    }
                }

                else
                    convertView = inflater.inflate(R.layout.direct_messaging_outgoing, parent, false);
                // Shows the creation time relative to now when the created field parses to a date;
                // otherwise the layout's default text stays.
                TextView postedDate = (TextView) convertView.findViewById(R.id.timeTopicCreated);

                if (sc.getCreated() != null) {
                    Date date = sc.generateCreatedDate();
                    if(date != null) {
                        postedDate.setText(DateUtils.getRelativeTimeSpanString(date.getTime()));
                    }
                }

                LinearLayout contentLayout =(LinearLayout)convertView.findViewById(R.id.contentLayout);

                // Splits the message into content items, which the loop below turns into views.
                sc.generateContent();
                ArrayList<ContentItem> contentItems=sc.getContents();

                View contentView;
                HashMap<String,View> viewUrlMap=new HashMap<>();
                for(ContentItem item:contentItems){
                    // The incoming flag picks the layout variant and, for outgoing rows, the white
                    // text.
                    contentView=generateContentView(sc.getUid()!=me.intValue(),item);
                    if(contentView!=null){
                        contentLayout.addView(contentView);
                        contentLayout.setTag(sc.getId());

                        // Shared links are collected by URL for one preview request; if two items
                        // share a URL, only the last view stays in the map.
                        if(item.getContentType()==1) viewUrlMap.put(item.getUrl(),contentView);
                    }
                }

                // Runs on every render that has shared links, so redrawing a row fetches its
                // previews again.
                if(viewUrlMap.size()>0){
                    getSharedContent(viewUrlMap);
                }

            }else if(sc.getItemType() == TopicReplyItemRS.SENDING_TYPE) {
                // Placeholder row shown while sendMessage waits for the server.
                convertView = inflater.inflate(R.layout.direct_message_sending, parent, false);
            } else if(sc.getItemType() == TopicReplyItemRS.LEAVE_GROUP_CHAT_TYPE){
                // Rendering a marker row also sets the flags that onPrepareOptionsMenu reads. A
                // left-group row enables the leave item, and a not-friend row enables the follow
                // item. The row itself is an empty view (the list cannot lay out a null row).
                chatgroup = true;
                convertView = new View(getContext());
            }else if (sc.getItemType()== TopicReplyItemRS.NOT_FRIEND_TYPE){
                Following=true;
                convertView = new View(getContext());
            }


            return convertView;
        }
    }

    //nested class
    class BitmapDisplayer implements Runnable {
        /**
         * Scales and shows a bitmap on the thread that runs it; it is posted through handler so
         * the ImageView is touched from the UI thread.
         */
        Bitmap bitmap;
        ImageView view;
        Integer width;
        public BitmapDisplayer(Bitmap b, ImageView view, Integer scale){
            bitmap=b; this.view=view; this.width=scale;
        }
        /**
         * Scales to the given width only when one was passed, and does nothing for a null bitmap.
         */
        public void run(){
            Bitmap b=bitmap;
            if(bitmap != null) {
                if(width!=null) b=Utils.scaleBitmap(bitmap, width);
                view.setImageBitmap(b);
            }
        }
    }

    /**
     * Decodes an image file downsampled, then halves it again. E.g. a 1280×960 image has width
     * over 640, gets sample size 8 and decodes to 160×120, then becomes 80×60; a 600-wide image
     * gets sample size 2 and ends at a quarter of its width.
     */
    public Bitmap decodeFile(String filePath) {
// Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions, without allocating pixels, to choose the
        // sample size.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, o);

// Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        int scale = 1;
        // A width over 640 samples by 8, anything else by 2; both are powers of two, which
        // BitmapFactory handles exactly.
        if(width_tmp > 640)
            scale=8;
        else
            scale=2;

// Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = scale;
        Bitmap b=BitmapFactory.decodeFile(filePath, o2);
        // The final half-size scaling is done with filtering, which smooths the result.
        return Bitmap.createScaledBitmap(b,(int) (b.getWidth()*0.5), (int) (b.getHeight()*0.5), true);
    }

}
