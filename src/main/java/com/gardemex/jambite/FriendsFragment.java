/*
 * Shows the user's social lists as swipeable pages under tabs: phone contacts checked against the
 * server, school-favorite users, the users being followed with a name search, and followers.
 * onCreate creates the backing lists and adapters and starts every load, reading device contacts
 * on a background AsyncTask before sending unknown numbers to the server. onCreateView then builds
 * one page per tab and binds the same adapters, so rows that arrived earlier appear once the view
 * exists. Each list keeps a status int, a paging offset and a "more" flag. Retrofit callbacks
 * update these, and a matching setXViewStatus method turns the status into spinner, retry and
 * empty-message visibility.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.domain.Contact;
import com.gardemex.jambite.domain.UserContactRS;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.CustomPagerAdapter;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.gardemex.utils.PermissionGrantedCallback;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Also acts as the profile dialog's callback, so follow and unfollow actions taken in an opened
 * profile update the following list in place. As the item click and scroll listener for several
 * lists, each handler tells the lists apart by the view or adapter it is given.
 */
public class FriendsFragment extends TopNavigationFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener, RestClient.ProfileDialogEventCallback {
    private static final String TAG = "ContactReadFrg";
    /**
     * Status codes shared by the five lists. searchViewStatus starts at 5, which matches none of
     * them, so the search page shows no spinner, error or empty message until the first search
     * runs.
     */
    public static int ERROR_STATUS = 2;
    public static int LOADED_STATUS = 1;
    public static int NO_CONTACT_STATUS = 3;
    public static int LOADING_STATUS = 0;
    /**
     * Pager adapter whose pages are added in the same order as the tabs, so a tab index can be
     * used directly as a page index.
     */
    CustomPagerAdapter adapter;
    /**
     * Holds the same Application object as rs (both are cast to RestClient in onCreate); the API
     * service is reached through this one and permission and error helpers through rs.
     */
    RestClient application;
    Bundle bundle;
    TextView contactDescription;
    View contactLayout;
    ContactAdapter contactsAdapter;
    private DbHelper dbHelper;
    TextView emptyContactMessage;
    TextView emptyFavoriteMessage;
    TextView emptyFollowersMessage;
    TextView emptyFollowingMessage;
    TextView emptyNetworkMessage;
    TextView emptySearchMessage;
    LinearLayout emptySearchMessageHolder;
    TextView emptyUserMessage;
    FavoriteUserAdapter favoriteUsersAdapter;
    EditText filterContact;
    LinearLayout followersNetworkLayout;
    ProgressBar followersProgress;
    ListView followersUserList;
    FollowersUserAdapter followersUsersAdapter;
    View followingFooter;
    LinearLayout followingLoadingLayout;
    LinearLayout followingNetworkLayout;
    ProgressBar followingProgress;
    ListView followingUserList;
    FollowingUserAdapter followingUsersAdapter;
    ImageLoader imageLoader;
    ListView list;
    ProgressBar loading;
    RelativeLayout messageLayout;
    TextView messageTextView;
    LinearLayout networkLayout;
    ProgressDialog progressDialog;
    RelativeLayout relativeLayout1;
    Button reloadButton;
    RestClient rs;
    Bundle savedInstanceState;
    View schoolFavoriteFooter;
    ListView schoolFavoriteUserList;
    ProgressBar searchBar;
    TextView searchDescription;
    View searchHeaderView;
    LinearLayout searchListLayout;
    EditText searchText;
    CustomListView searchUserList;
    ContactAdapter searchUsersAdapter;
    CheckBox selectAll;
    TextView sendContact;
    View view;
    /**
     * Backing list of contactsAdapter; it is only filled by copying the sorted unsorted_contacts,
     * after GetContact.onPreExecute has cleared it.
     */
    private ArrayList<UserContactRS> contacts;
    /**
     * Built by getContacts on the background thread, then updated from the server response and
     * sorted before being copied into contacts.
     */
    private ArrayList<UserContactRS> unsorted_contacts;
    /**
     * Raw name and number pairs read from the device, deduplicated with Contact's equals before
     * each one is turned into a UserContactRS.
     */
    private ArrayList<Contact> mcontacts;
    /**
     * Backing list of followingUsersAdapter, grown by paged loads and changed directly by
     * followUser and unFollowUser.
     */
    public ArrayList<UserContactRS> followingUsers;
    private ArrayList<Contact> selectedcontacts;
    Boolean checkFilter;
    /**
     * Set to true only when the contact lookup request succeeds.
     */
    private boolean loadedContactFromServer;
    Boolean loadedContact;
    /**
     * Filled lazily by formatNumber on first use and then reused for every later number in the
     * same fragment.
     */
    String countryCode;
    /**
     * Per-list view states, each one of the status constants above; a value of LOADING_STATUS also
     * blocks another page request from onScroll.
     */
    int contactViewStatus;
    int favoriteViewStatus;
    int followingViewStatus;
    int followersViewStatus;
    /**
     * Offsets sent as the paging position; each advances by the page size only after a full page
     * arrives.
     */
    int schoolFavoriteUserOffset;

    int followingUserOffset;
    private ArrayList<UserContactRS> favoriteUsers;
    /**
     * Start as true so the first scroll to the bottom may ask for more; search starts false
     * because no query has run yet.
     */
    boolean moreFavoriteUsers;
    boolean moreFollowersUsers;
    boolean moreFollowingUsers;
    int searchUserOffset;
    int followersUserOffset;
    private ArrayList<UserContactRS> searchUsers;
    private ArrayList<UserContactRS> followersArray;
    boolean moreSearchUsers;
    int searchViewStatus;
    /**
     * Last search term sent, reused by onScroll so later pages continue the same query even if the
     * text field has changed.
     */
    String keyword;

    /**
     * Every list is created here so the adapters built in onCreate can wrap these exact ArrayList
     * objects; later addAll calls on the fields show up in the lists after notifyDataSetChanged.
     */
    public FriendsFragment() {
        this.contacts = new ArrayList();
        this.unsorted_contacts = new ArrayList();
        this.mcontacts = new ArrayList();
        this.followingUsers = new ArrayList();
        this.selectedcontacts = new ArrayList();
        this.checkFilter = false;
        this.loadedContactFromServer = false;
        this.loadedContact = false;
        this.countryCode = null;
        this.contactViewStatus = 0;
        this.favoriteViewStatus = 0;
        this.followingViewStatus = 0;
        this.followersViewStatus = 0;
        this.schoolFavoriteUserOffset = 0;
        this.followingUserOffset = 0;
        this.favoriteUsers = new ArrayList();
        this.moreFavoriteUsers = true;
        this.moreFollowersUsers = true;
        this.moreFollowingUsers = true;
        this.searchUserOffset = 0;
        this.followersUserOffset = 0;
        this.searchUsers = new ArrayList();
        this.followersArray = new ArrayList();
        this.moreSearchUsers = false;
        this.searchViewStatus = 5;
        this.keyword = "";
    }


    /**
     * Adapters are built and all loads start here, before any view exists, so each load runs once
     * per fragment instance rather than each time the view is rebuilt. Callbacks that land before
     * onCreateView still fill the lists, and the view-status methods skip their work while the
     * views are null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.rs = ((RestClient) getActivity().getApplication());
        this.application = ((RestClient) getActivity().getApplication());
        this.contactsAdapter = new ContactAdapter(getActivity(), this.contacts);
        this.favoriteUsersAdapter = new FavoriteUserAdapter(getActivity(), this.favoriteUsers);
        this.followersUsersAdapter = new FollowersUserAdapter(getActivity(), this.followersArray);
        this.followingUsersAdapter = new FollowingUserAdapter(getActivity(), this.followingUsers);
        this.searchUsersAdapter = new ContactAdapter(getActivity(), this.searchUsers);
        this.bundle = getArguments();
        this.dbHelper = new DbHelper(getActivity());
        this.imageLoader = new ImageLoader(getActivity().getApplicationContext());
        // From Android M onward, contacts are read here only when READ_CONTACTS is already held;
        // otherwise the request's callback starts GetContact after the user grants it. Older
        // versions grant the permission at install, so the read starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkPermissionBeforeRunGetContact()) {
                new GetContact().execute(new String[]{""});
            }
        } else {
            new GetContact().execute(new String[]{""});
        }
        if (!"jambite".equalsIgnoreCase("examday2")) {
            getSchoolFavoriteUsers();
        }
        // First pages of following and followers are requested at offset 0; further pages come
        // from onScroll.
        getFollowing();
        getFollowers();
    }

    /**
     * Requests the contacts permission if it is missing.
     * Returns true when a request was started; the contacts are then read once it is granted.
     */
    public boolean checkPermissionBeforeRunGetContact() {
        boolean requested = false;
        ArrayList<String> permissionsList = new ArrayList();
        // permissionsList ends up non-empty only if addPermission put READ_CONTACTS into it, which
        // is how a missing permission is detected.
        this.rs.addPermission(getActivity(), permissionsList, android.Manifest.permission.READ_CONTACTS);
        if (permissionsList.size() > 0) {
            // The granted callback reads the contacts, so the caller must not start GetContact
            // itself when this method returns true.
            this.rs.initPermission(getActivity(), permissionsList, new PermissionGrantedCallback() {
                public void onPermissionGranted() {
                    new GetContact().execute(new String[]{""});
                }
            });
            requested = true;
        }
        return requested;
    }


    /**
     * Nothing needs refreshing on dismiss, because follow changes arrive through followUser and
     * unFollowUser as they happen.
     */
    @Override
    public void onProfileDialogDismiss() {

    }

    /**
     * Appends a user followed from the profile dialog and hides the "no following" message. It
     * relies on onCreateView having assigned emptyUserMessage.
     */
    @Override
    public void followUser(UserContactRS user) {
        this.followingUsers.add(user);
        this.emptyUserMessage.setText("");
        this.emptyUserMessage.setVisibility(View.GONE);
        this.followingUsersAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the user by equals; once the list becomes empty the status becomes NO_CONTACT_STATUS
     * so the empty message is shown again.
     */
    @Override
    public void unFollowUser(UserContactRS user) {
        this.followingUsers.remove(user);
        if (this.followingUsers.isEmpty()) {
            this.followingViewStatus = NO_CONTACT_STATUS;
            setFollowingViewStatus();
        }
        this.followingUsersAdapter.notifyDataSetChanged();
    }
    /**
     * Builds the pages in the order contacts, school favorites, following with search, and
     * followers, matching the tab order added just below. Each list gets a header with a
     * description, and the paged lists get a loading footer with a spinner and a network error
     * layout.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        this.view = inflater.inflate(R.layout.learn_courses_list, container, false);
        super.onCreate(savedInstanceState);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);


        // Tabs carry only icons; their order must match the adapter.addView calls near the end of
        // this method.
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_contacts_24dp));

        // The same condition guards this school tab and the school page added to the pager below,
        // so tab positions and page positions stay aligned.
        if(!"jambite".equalsIgnoreCase("examday2")) {
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_school_white_24dp));

        }

        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_group_add_white_24dp));
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.ic_people_white_24dp));


        // Contacts page: its header holds the loading spinner, the network error layout and the
        // retry button that setContactViewStatus toggles.
        this.contactLayout = inflater.inflate(R.layout.default_listing, null, false);
        this.relativeLayout1 = (RelativeLayout) this.contactLayout.findViewById(R.id.RelativeLayout1);
        View headerView = inflater.inflate(R.layout.contact_list_header, null, false);
        this.contactDescription = (TextView) headerView.findViewById(R.id.description);
        this.contactDescription.setText(getString(R.string.phone_contacts_description));
        this.loading = (ProgressBar) headerView.findViewById(R.id.loading);
        this.networkLayout = (LinearLayout) headerView.findViewById(R.id.networkLayout);
        this.reloadButton = (Button) headerView.findViewById(R.id.reloadButton);
        this.emptyContactMessage = (TextView) this.contactLayout.findViewById(R.id.empty);
        this.emptyContactMessage.setText(getString(R.string.you_have_no_contact));
        this.emptyContactMessage.setVisibility(View.GONE);
        // Retry reads the device contacts again; if the permission is still missing it asks for it
        // instead, and the read then starts from the grant callback.
        this.reloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!FriendsFragment.this.checkPermissionBeforeRunGetContact()) {
                    new GetContact().execute(new String[]{""});
                }
            }
        });
        this.list = (ListView) this.contactLayout.findViewById(R.id.list);
        // Header and footer views are added before setAdapter, which ListView required on older
        // platform versions. The header also takes position 0, so clicked positions include it.
        this.list.addHeaderView(headerView);
        this.list.setAdapter(this.contactsAdapter);
        this.list.setOnItemClickListener(this);
        // Applies whatever state the contact read started in onCreate has already reached, since
        // earlier calls were skipped while loading was null.
        setContactViewStatus();
        View favoriteListView = null;
        if (!"jambite".equalsIgnoreCase("examday2")) {
            // School favorites page, paged through its footer and onScroll in steps of 10.
            favoriteListView = inflater.inflate(R.layout.default_listing, null, false);
            View fheaderView = inflater.inflate(R.layout.default_list_header, null, false);
            ((TextView) fheaderView.findViewById(R.id.title)).setVisibility(View.GONE);
            ((TextView) fheaderView.findViewById(R.id.description)).setText(getString(R.string.school_following_contact_description));
            this.emptyFavoriteMessage = (TextView) fheaderView.findViewById(R.id.message);
            this.emptyFavoriteMessage.setText(getString(R.string.emptyFavouriteMessage));
            this.emptyFavoriteMessage.setVisibility(View.GONE);
            // The footer's spinner and network views are looked up again each time
            // setFavoriteViewStatus runs rather than being kept in fields.
            this.schoolFavoriteFooter = inflater.inflate(R.layout.default_loading_footer, null, false);
            this.schoolFavoriteUserList = (ListView) favoriteListView.findViewById(R.id.list);
            this.schoolFavoriteUserList.addHeaderView(fheaderView);
            this.schoolFavoriteUserList.addFooterView(this.schoolFavoriteFooter);
            this.schoolFavoriteUserList.setOnItemClickListener(this);
            this.schoolFavoriteUserList.setOnScrollListener(this);
            this.schoolFavoriteUserList.setAdapter(this.favoriteUsersAdapter);
            setFavoriteViewStatus();
        }
        // Followers page, paged through its footer in steps of 20.
        View followersListView = inflater.inflate(R.layout.default_listing, null, false);
        View followersheaderView = inflater.inflate(R.layout.default_list_header, null, false);
        View followersFooter = inflater.inflate(R.layout.default_loading_footer, null, false);
        this.followersProgress = (ProgressBar) followersFooter.findViewById(R.id.loading);
        this.followersNetworkLayout = (LinearLayout) followersFooter.findViewById(R.id.networkLayout);
        ((TextView) followersheaderView.findViewById(R.id.title)).setVisibility(View.GONE);
        ((TextView) followersheaderView.findViewById(R.id.description)).setText(getString(R.string.followers_description));
        this.emptyFollowersMessage = (TextView) followersheaderView.findViewById(R.id.message);
        this.emptyFollowersMessage.setText(R.string.emptyFollowersMessage);
        this.emptyFollowersMessage.setVisibility(View.GONE);
        this.followersUserList = (ListView) followersListView.findViewById(R.id.list);
        this.followersUserList.addHeaderView(followersheaderView);
        this.followersUserList.addFooterView(followersFooter);
        this.followersUserList.setOnItemClickListener(this);
        this.followersUserList.setOnScrollListener(this);
        this.followersUserList.setAdapter(this.followersUsersAdapter);
        setFollowersViewStatus();


        // One page holds both the following list and the search results. The search field toggles
        // which of them is visible.
        View searchView = inflater.inflate(R.layout.search_username_list, null, false);
        this.emptySearchMessage = (TextView) searchView.findViewById(R.id.empty);
        View fheaderView = inflater.inflate(R.layout.default_list_header, null, false);
        ((TextView) fheaderView.findViewById(R.id.title)).setVisibility(View.GONE);
        ((TextView) fheaderView.findViewById(R.id.description)).setText(getString(R.string.following_description));
        // The empty or error message of the following list lives in its header, so it scrolls with
        // the list.
        emptyUserMessage = (TextView) fheaderView.findViewById(R.id.message);
        searchText = (EditText) searchView.findViewById(R.id.search);
        View followingFooter = inflater.inflate(R.layout.default_loading_footer, null, false);
        this.followingProgress = (ProgressBar) followingFooter.findViewById(R.id.loading);
        this.followingNetworkLayout = (LinearLayout) followingFooter.findViewById(R.id.networkLayout);
        this.searchBar = (ProgressBar) searchView.findViewById(R.id.loadingSearch);
        final TextView heading = (TextView) searchView.findViewById(R.id.heading);
        final ImageView searchIcon = (ImageView) searchView.findViewById(R.id.searchIcon);
        final ImageView cancleSearch = (ImageView) searchView.findViewById(R.id.cancelSearch);
        this.searchListLayout = (LinearLayout) searchView.findViewById(R.id.searchListLayout);
        this.followingLoadingLayout = (LinearLayout) searchView.findViewById(R.id.followingLoadingLayout);
        this.emptySearchMessageHolder = (LinearLayout) searchView.findViewById(R.id.loadingLayout);
        final RelativeLayout FollowingListHolder = (RelativeLayout) searchView.findViewById(R.id.FollowingListHolder);
        // Input method manager used to force the keyboard open when search starts and to hide it
        // when search is cancelled.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);

        this.searchUserList = (CustomListView) searchView.findViewById(R.id.list);
        this.followingUserList = (CustomListView) searchView.findViewById(R.id.Followinglist);
        this.searchUserList.setAdapter(this.searchUsersAdapter);
        this.searchUserList.setOnItemClickListener(this);
        this.searchUserList.setOnScrollListener(this);
        // With searchViewStatus still at its initial 5, this hides the search message holder.
        setSearchUserViewStatus();

        emptyUserMessage.setText(getString(R.string.emptyFollowingMessage));
        emptyUserMessage.setVisibility(View.GONE);
        this.followingUserList.addHeaderView(fheaderView);
        this.followingUserList.addFooterView(followingFooter);
        this.followingUserList.setOnItemClickListener(this);
        this.followingUserList.setOnScrollListener(this);
        this.followingUserList.setAdapter(this.followingUsersAdapter);
        // Shows whatever the following load started in onCreate has reached; the following loading
        // layout stays visible until the status leaves loading and error.
        setFollowingViewStatus();

        // Switches the header into search mode: shows the cancel button and the text field with a
        // 400 ms slide-in, focuses it, forces the keyboard up, and swaps the heading for the
        // results layout.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancleSearch.setVisibility(View.VISIBLE);
                searchText.setVisibility(View.VISIBLE);

                YoYo.with(Techniques.SlideInRight)
                        .duration(400)
                        .playOn(searchText);
                searchText.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);


                heading.setVisibility(View.GONE);
                searchIcon.setVisibility(View.GONE);
                searchListLayout.setVisibility(View.VISIBLE);


            }
        });

        // Tapping the heading enters search mode exactly as the search icon does.
        heading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancleSearch.setVisibility(View.VISIBLE);
                searchText.setVisibility(View.VISIBLE);

                YoYo.with(Techniques.SlideInRight)
                        .duration(400)
                        .playOn(searchText);
                searchText.requestFocus();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);


                heading.setVisibility(View.GONE);
                searchIcon.setVisibility(View.GONE);
                searchListLayout.setVisibility(View.VISIBLE);


            }
        });

        // Leaves search mode and restores the following list. The results are cleared before the
        // text is emptied; the empty text then fires onTextChanged with length 0, which starts no
        // search.
        cancleSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                searchText.setVisibility(View.GONE);
                heading.setVisibility(View.VISIBLE);
                cancleSearch.setVisibility(View.GONE);
                FollowingListHolder.setVisibility(View.VISIBLE);
                searchListLayout.setVisibility(View.GONE);
                searchIcon.setVisibility(View.VISIBLE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);

                searchUsers.clear();
                searchText.setText("");
                searchUsersAdapter.notifyDataSetChanged();
            }
        });
        // Every qualifying change starts a fresh search from offset 0. Changes made while a search
        // is loading are skipped, so after quickly typing "abcd" the results may still be for
        // "abc".
        this.searchText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // search starts from the third character, unless a search is already running
                if (s.length() > 2 && FriendsFragment.this.searchViewStatus != FriendsFragment.LOADING_STATUS) {
                    FriendsFragment.this.getUsersByName(FriendsFragment.this.searchText.getText().toString(), true);
                    // Hides the following list so the search results take its place until search
                    // is cancelled.
                    FollowingListHolder.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Pages are added in tab order under the same condition as the school tab, so page index
        // and tab index match.
        adapter = new CustomPagerAdapter(getActivity());
        adapter.addView(this.contactLayout);

        if (!"jambite".equalsIgnoreCase("examday2")) {

            adapter.addView(favoriteListView);
        }

        adapter.addView(searchView);
        adapter.addView(followersListView);

        viewPager.setAdapter(adapter);

        // Swiping pages moves the selected tab; the listener below does the reverse when a tab is
        // tapped.
        viewPager.addOnPageChangeListener(
                new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Tab position is used directly as the page index, relying on the matching add
                // order above.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return view;
    }

    /**
     * Loads the next page of a list once its last item becomes visible.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // lastInScreen is one past the last visible row, so toLoad is 0 when the last row,
        // including the footer, is on screen. For example first 5, visible 10, total 15 gives
        // toLoad 0 and asks for the next page, provided no load is running and the last page was
        // full.
        if (view == this.schoolFavoriteUserList) {
            int lastInScreen = firstVisibleItem + visibleItemCount;
            int toLoad = totalItemCount - lastInScreen;
            if (toLoad == 0 && this.favoriteViewStatus != LOADING_STATUS && this.moreFavoriteUsers) {
                getSchoolFavoriteUsers();
            }
        } else if (view == this.searchUserList) {
            int lastInScreen = firstVisibleItem + visibleItemCount;
            int toLoad = totalItemCount - lastInScreen;
            if (toLoad == 0 && this.searchViewStatus != LOADING_STATUS && this.moreSearchUsers) {
                // Uses the stored keyword, not the current field text, so the next page continues
                // the query already shown.
                getUsersByName(this.keyword, false);
            }
        } else if (view == this.followingUserList) {
            int lastInScreen = firstVisibleItem + visibleItemCount;
            int toLoad = totalItemCount - lastInScreen;
            if (toLoad == 0 && this.followingViewStatus != LOADING_STATUS && this.moreFollowingUsers) {
                getFollowing();
            }
        } else if (view == this.followersUserList) {
            int lastInScreen = firstVisibleItem + visibleItemCount;
            int toLoad = totalItemCount - lastInScreen;
            if (toLoad == 0 && this.followersViewStatus != LOADING_STATUS && this.moreFollowersUsers) {
                getFollowers();
            }
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * The null check skips all work when this runs before onCreateView, as it does from
     * GetContact.onPreExecute started in onCreate. The status is applied again once the views
     * exist.
     */
    public void setContactViewStatus() {
        if (this.loading != null) {
            if (this.contactViewStatus == LOADING_STATUS) {
                this.loading.setVisibility(View.VISIBLE);
                this.networkLayout.setVisibility(View.GONE);
            } else if (this.contactViewStatus == ERROR_STATUS) {
                this.loading.setVisibility(View.GONE);
                this.networkLayout.setVisibility(View.VISIBLE);
            } else {
                this.loading.setVisibility(View.GONE);
                this.networkLayout.setVisibility(View.GONE);
                // On NO_CONTACT_STATUS the empty message is set as the list's empty view, which
                // ListView shows in place of the list while the adapter has no rows.
                if (this.contactViewStatus == NO_CONTACT_STATUS) {
                    this.list.setEmptyView(this.emptyContactMessage);
                }
            }
        }
    }

    /**
     * Shows the footer spinner while loading and the network layout on error. The empty message is
     * only ever shown here; hiding it again is left to a successful load.
     */
    public void setFavoriteViewStatus() {
        if (this.schoolFavoriteUserList != null) {
            ProgressBar loading = (ProgressBar) this.schoolFavoriteFooter.findViewById(R.id.loading);
            LinearLayout networkLayout = (LinearLayout) this.schoolFavoriteFooter.findViewById(R.id.networkLayout);
            if (this.favoriteViewStatus == LOADING_STATUS) {
                loading.setVisibility(View.VISIBLE);
                networkLayout.setVisibility(View.GONE);
            } else if (this.favoriteViewStatus == ERROR_STATUS) {
                loading.setVisibility(View.GONE);
                networkLayout.setVisibility(View.VISIBLE);
            } else {
                loading.setVisibility(View.GONE);
                networkLayout.setVisibility(View.GONE);
                if (this.favoriteViewStatus == NO_CONTACT_STATUS) {
                    this.emptyFavoriteMessage.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * followingLoadingLayout is hidden only once the status is loaded or empty, so it stays up
     * through loading and error.
     */
    public void setFollowingViewStatus() {
        if (this.followingUserList != null) {
            if (this.followingViewStatus == LOADING_STATUS) {
                this.followingProgress.setVisibility(View.VISIBLE);
                this.followingNetworkLayout.setVisibility(View.GONE);
            } else if (this.followingViewStatus == ERROR_STATUS) {
                this.followingProgress.setVisibility(View.GONE);
                this.followingNetworkLayout.setVisibility(View.VISIBLE);
            } else {
                this.followingLoadingLayout.setVisibility(View.GONE);
                this.followingProgress.setVisibility(View.GONE);
                this.followingNetworkLayout.setVisibility(View.GONE);
                if (this.followingViewStatus == NO_CONTACT_STATUS) {
                    this.emptyUserMessage.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Same mapping as the favorites method, driving the followers footer and the header's empty
     * message.
     */
    public void setFollowersViewStatus() {
        if (this.followersUserList != null) {
            if (this.followersViewStatus == LOADING_STATUS) {
                this.followersProgress.setVisibility(View.VISIBLE);
                this.followersNetworkLayout.setVisibility(View.GONE);
            } else if (this.followersViewStatus == ERROR_STATUS) {
                this.followersProgress.setVisibility(View.GONE);
                this.followersNetworkLayout.setVisibility(View.VISIBLE);
            } else {
                this.followersProgress.setVisibility(View.GONE);
                this.followersNetworkLayout.setVisibility(View.GONE);
                if (this.followersViewStatus == NO_CONTACT_STATUS) {
                    this.emptyFollowersMessage.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * LOADING and ERROR both show the message holder, with the spinner or the error text.
     * NO_CONTACT first hides the holder and then shows it again with the no-results text, while
     * LOADED leaves it hidden.
     */
    public void setSearchUserViewStatus() {
        if (this.searchUserList != null) {
            if (this.searchViewStatus == LOADING_STATUS) {
                this.searchBar.setVisibility(View.VISIBLE);
                this.emptySearchMessage.setVisibility(View.GONE);
                this.emptySearchMessageHolder.setVisibility(View.VISIBLE);
            } else if (this.searchViewStatus == ERROR_STATUS) {
                this.searchBar.setVisibility(View.GONE);
                this.emptySearchMessage.setVisibility(View.VISIBLE);
                this.emptySearchMessage.setText(R.string.searchResultError);
                this.emptySearchMessageHolder.setVisibility(View.VISIBLE);
            } else {
                this.emptySearchMessageHolder.setVisibility(View.GONE);
                if (this.searchViewStatus == NO_CONTACT_STATUS) {
                    this.searchBar.setVisibility(View.GONE);
                    this.emptySearchMessage.setVisibility(View.VISIBLE);
                    this.emptySearchMessage.setText(R.string.noSearchResult);
                    this.emptySearchMessageHolder.setVisibility(View.VISIBLE);
                }
            }
        }
    }



    /**
     * Called from GetContact.onPostExecute with the numbers of unregistered contacts while
     * contactViewStatus is already LOADING. Matched users returned by the server overwrite the
     * local copies and are saved. Either callback then sorts unsorted_contacts and copies it into
     * the shown list.
     */
    public void getContactFromServer(ArrayList<String> phones) {
        setContactViewStatus();
        this.application.apiService.loadContacts("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), phones, new Callback<List<UserContactRS>>() {
            public void success(List<UserContactRS> result, Response response) {
                FriendsFragment.this.contactViewStatus = FriendsFragment.LOADED_STATUS;
                FriendsFragment.this.loadedContactFromServer = true;
                // Each returned user is matched to the first local contact whose stripped real
                // number equals its phone, ignoring case. Returned users with no local match are
                // ignored.
                for (UserContactRS r : result) {
                    UserContactRS existing = null;
                    for (UserContactRS e : FriendsFragment.this.unsorted_contacts) {
                        // \p{C} removes invisible control and format characters that can sit
                        // inside stored numbers, so this compares the same cleaned form that
                        // onPostExecute sent in phones.
                        String exist = e.getRealNumber().replaceAll("\\p{C}", "");
                        if (exist.equalsIgnoreCase(r.getPhone())) {
                            existing = e;
                            break;
                        }
                    }
                    if (existing != null) {
                        existing.setBio(r.getBio());
                        existing.setUid(r.getUid());
                        existing.setIsFollowing(r.isFollowing());
                        existing.setIsBlocked(r.isBlocked());
                        existing.setFirstName(r.getFirstName());
                        existing.setLastName(r.getLastName());
                        existing.setPhoto(r.getPhoto());
                        // A contact that turned out to be registered no longer counts as invited;
                        // the invite button is shown only for unregistered rows anyway.
                        existing.setInviteSent(false);
                        UserContactRS.updateUser(existing, FriendsFragment.this.dbHelper);
                    }
                }
                // registered users first
                Collections.sort(FriendsFragment.this.unsorted_contacts, new Comparator<UserContactRS>() {
                    public int compare(UserContactRS lhs, UserContactRS rhs) {
                        // A uid counts as a registered user only when it is non-null and neither 0
                        // nor -1, the same test used everywhere else in this class.
                        int lb = lhs.getUid() != null && lhs.getUid().intValue() != 0 && lhs.getUid().intValue() != -1 ? 1 : 0;
                        int rb = rhs.getUid() != null && rhs.getUid().intValue() != 0 && rhs.getUid().intValue() != -1 ? 1 : 0;
                        if (lb != rb) {
                            return lb > rb ? -1 : 1;
                        } else {
                            return 0;
                        }
                    }
                });
                // contacts was cleared in onPreExecute, so this addAll does not duplicate rows
                // when the contacts are reloaded.
                FriendsFragment.this.contacts.addAll(FriendsFragment.this.unsorted_contacts);
                FriendsFragment.this.contactsAdapter.notifyDataSetChanged();
                FriendsFragment.this.setContactViewStatus();
            }

            // A failed lookup still shows the local contacts, sorted the same way. ERROR_STATUS
            // and its retry button appear only when there is nothing local to show.
            public void failure(RetrofitError error) {
                if (FriendsFragment.this.unsorted_contacts.size() > 0) {
                    FriendsFragment.this.contactViewStatus = FriendsFragment.LOADED_STATUS;
                    Collections.sort(FriendsFragment.this.unsorted_contacts, new Comparator<UserContactRS>() {
                        public int compare(UserContactRS lhs, UserContactRS rhs) {
                            int lb = lhs.getUid() != null && lhs.getUid().intValue() != 0 && lhs.getUid().intValue() != -1 ? 1 : 0;
                            int rb = rhs.getUid() != null && rhs.getUid().intValue() != 0 && rhs.getUid().intValue() != -1 ? 1 : 0;
                            if (lb != rb) {
                                return lb > rb ? -1 : 1;
                            } else {
                                return 0;
                            }
                        }
                    });
                    FriendsFragment.this.contacts.addAll(FriendsFragment.this.unsorted_contacts);
                    FriendsFragment.this.contactsAdapter.notifyDataSetChanged();
                } else {
                    FriendsFragment.this.contactViewStatus = FriendsFragment.ERROR_STATUS;
                }
                FriendsFragment.this.setContactViewStatus();
            }
        });
    }

    /**
     * Requests school favorites in pages of 10 at schoolFavoriteUserOffset. The status is set to
     * LOADING first, which also keeps onScroll from starting a second request before this one
     * returns.
     */
    public void getSchoolFavoriteUsers() {
        this.favoriteViewStatus = LOADING_STATUS;
        setFavoriteViewStatus();
        this.application.apiService.getSchoolFavoriteUsers("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), this.schoolFavoriteUserOffset, new Callback<List<UserContactRS>>() {
            public void success(List<UserContactRS> result, Response response) {
                FriendsFragment.this.favoriteViewStatus = FriendsFragment.LOADED_STATUS;
                // List data is always updated, but views are touched only while
                // Utils.isFragmentUIActive reports the fragment's UI usable; otherwise the next
                // setFavoriteViewStatus from onCreateView shows the result.
                if (Utils.isFragmentUIActive(FriendsFragment.this)) {
                    FriendsFragment.this.emptyFavoriteMessage.setVisibility(View.GONE);
                }
                FriendsFragment.this.favoriteUsers.addAll(result);
                // Only a full page of 10 advances the offset and keeps paging on. For example, 10
                // rows at offset 0 move it to 10; a following page of 4 rows sets
                // moreFavoriteUsers false and leaves the offset at 10.
                if (result.size() == 10) {
                    FriendsFragment.this.schoolFavoriteUserOffset += 10;
                    FriendsFragment.this.moreFavoriteUsers = true;
                } else {
                    FriendsFragment.this.moreFavoriteUsers = false;
                }
                FriendsFragment.this.favoriteUsersAdapter.notifyDataSetChanged();
                // The total is still zero only when the very first page came back empty, which
                // shows the "no favorites" message.
                if (FriendsFragment.this.favoriteUsers.size() == 0) {
                    FriendsFragment.this.favoriteViewStatus = FriendsFragment.NO_CONTACT_STATUS;
                }
                if (Utils.isFragmentUIActive(FriendsFragment.this)) {
                    FriendsFragment.this.setFavoriteViewStatus();
                }
            }

            // On failure the offset is unchanged, so the next scroll to the bottom asks for the
            // same page again. The server error text goes into the empty message.
            public void failure(RetrofitError error) {
                FriendsFragment.this.favoriteViewStatus = FriendsFragment.ERROR_STATUS;
                if (Utils.isFragmentUIActive(FriendsFragment.this)) {
                    FriendsFragment.this.emptyFavoriteMessage.setVisibility(View.VISIBLE);
                    FriendsFragment.this.emptyFavoriteMessage.setText(FriendsFragment.this.rs.returnError(FriendsFragment.this.rs, error));
                    FriendsFragment.this.setFavoriteViewStatus();
                }
            }
        });
    }

    /**
     * Same flow as the school favorites load, but with pages of 20 and the following list's header
     * message and footer.
     */
    public void getFollowing() {
        this.followingViewStatus = LOADING_STATUS;
        setFollowingViewStatus();
        this.application.apiService.loadFollowing("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), this.followingUserOffset, new Callback<List<UserContactRS>>() {
            public void success(List<UserContactRS> result, Response response) {
                FriendsFragment.this.followingViewStatus = FriendsFragment.LOADED_STATUS;
                if (Utils.isFragmentUIActive(FriendsFragment.this)) {
                    FriendsFragment.this.emptyUserMessage.setVisibility(View.GONE);
                }
                FriendsFragment.this.followingUsers.addAll(result);
                // A full page of 20 moves the offset on by 20; any shorter page ends paging for
                // this list.
                if (result.size() == 20) {
                    FriendsFragment.this.followingUserOffset += 20;
                    FriendsFragment.this.moreFollowingUsers = true;
                } else {
                    FriendsFragment.this.moreFollowingUsers = false;
                }
                FriendsFragment.this.followingUsersAdapter.notifyDataSetChanged();
                if (FriendsFragment.this.followingUsers.size() == 0) {
                    FriendsFragment.this.followingViewStatus = FriendsFragment.NO_CONTACT_STATUS;
                }
                if (Utils.isFragmentUIActive(FriendsFragment.this)) {
                    FriendsFragment.this.setFollowingViewStatus();
                }
            }

            public void failure(RetrofitError error) {
                FriendsFragment.this.followingViewStatus = FriendsFragment.ERROR_STATUS;
                if (Utils.isFragmentUIActive(FriendsFragment.this)) {
                    FriendsFragment.this.emptyUserMessage.setVisibility(View.VISIBLE);
                    FriendsFragment.this.emptyUserMessage.setText(FriendsFragment.this.rs.returnError(FriendsFragment.this.rs, error));
                    FriendsFragment.this.setFollowingViewStatus();
                }
            }
        });
    }

    /**
     * Same paging flow with pages of 20. The success path does not hide emptyFollowersMessage, so
     * a message shown after an earlier failure stays visible.
     */
    public void getFollowers() {
        this.followersViewStatus = LOADING_STATUS;
        setFollowersViewStatus();
        this.application.apiService.loadFollowers("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), this.followersUserOffset, new Callback<List<UserContactRS>>() {
            public void success(List<UserContactRS> result, Response response) {
                FriendsFragment.this.followersViewStatus = FriendsFragment.LOADED_STATUS;
                FriendsFragment.this.followersArray.addAll(result);
                if (result.size() == 20) {
                    FriendsFragment.this.followersUserOffset += 20;
                    FriendsFragment.this.moreFollowersUsers = true;
                } else {
                    FriendsFragment.this.moreFollowersUsers = false;
                }
                FriendsFragment.this.followersUsersAdapter.notifyDataSetChanged();
                if (FriendsFragment.this.followersArray.size() == 0) {
                    FriendsFragment.this.followersViewStatus = FriendsFragment.NO_CONTACT_STATUS;
                }
                if (Utils.isFragmentUIActive(FriendsFragment.this)) {
                    FriendsFragment.this.setFollowersViewStatus();
                }
            }

            public void failure(RetrofitError error) {
                FriendsFragment.this.followersViewStatus = FriendsFragment.ERROR_STATUS;
                if (Utils.isFragmentUIActive(FriendsFragment.this)) {
                    FriendsFragment.this.emptyFollowersMessage.setVisibility(View.VISIBLE);
                    FriendsFragment.this.emptyFollowersMessage.setText(FriendsFragment.this.rs.returnError(FriendsFragment.this.rs, error));
                    FriendsFragment.this.setFollowersViewStatus();
                }
            }
        });
    }


    /**
     * resetOffset is true for a new query from the text watcher and false for the next page from
     * onScroll. Resetting clears the old results before the request, so rows from two queries are
     * never mixed.
     */
    public void getUsersByName(String enteredkeyword, boolean resetOffset) {
        this.keyword = enteredkeyword;
        this.searchViewStatus = LOADING_STATUS;
        setSearchUserViewStatus();
        if (resetOffset) {
            this.searchUserOffset = 0;
            this.searchUsers.clear();
            this.searchUsersAdapter.notifyDataSetChanged();
        }
        this.application.apiService.searchUsersByName("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), this.searchUserOffset, this.keyword, new Callback<List<UserContactRS>>() {
            public void success(List<UserContactRS> result, Response response) {
                FriendsFragment.this.searchViewStatus = FriendsFragment.LOADED_STATUS;
                FriendsFragment.this.searchUsers.addAll(result);
                // Search pages hold 10 rows; only a full page sets moreSearchUsers and advances
                // the offset.
                if (result.size() == 10) {
                    FriendsFragment.this.searchUserOffset += 10;
                    FriendsFragment.this.moreSearchUsers = true;
                } else {
                    FriendsFragment.this.moreSearchUsers = false;
                }
                FriendsFragment.this.searchUsersAdapter.notifyDataSetChanged();
                if (FriendsFragment.this.searchUsers.size() == 0) {
                    FriendsFragment.this.searchViewStatus = FriendsFragment.NO_CONTACT_STATUS;
                }
                if (Utils.isFragmentUIActive(FriendsFragment.this)) {
                    FriendsFragment.this.setSearchUserViewStatus();
                }
            }

            // Failure shows the search error text and keeps the current offset and results.
            public void failure(RetrofitError error) {
                FriendsFragment.this.searchViewStatus = FriendsFragment.ERROR_STATUS;
                if (Utils.isFragmentUIActive(FriendsFragment.this)) {
                    FriendsFragment.this.setSearchUserViewStatus();
                }
            }
        });
    }


    /**
     * Sends one contact as element 0 of a contacts list in form fields. The row's button stays
     * disabled until a callback runs, so taps during the request do not send a second invite.
     */
    public void inviteContact(final Button button, final UserContactRS user) {
        button.setEnabled(false);
        Map<String, String> fields = new HashMap();
        fields.put("contacts[0].name", user.getName());
        fields.put("contacts[0].phoneNumber", user.getRealNumber());
        // A single progress dialog is created on first use and reused for later invites; it cannot
        // be cancelled by the user, only by the callbacks.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(getActivity());
            this.progressDialog.setMessage(getString(R.string.progress_dialog_title));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setIndeterminate(false);
        }
        this.progressDialog.show();
        this.application.apiService.inviteFriends("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), fields, new Callback<MessageRS>() {
            public void success(MessageRS result, Response response) {
                // The button is re-enabled on every success before the fragment check, since the
                // row may already be gone from view.
                button.setEnabled(true);
                if (Utils.isFragmentUIActive(FriendsFragment.this)) {
                    FriendsFragment.this.progressDialog.cancel();
                }
                // A null body changes nothing except the redraw at the end. A body with success
                // false shows the could-not-invite toast.
                if (result != null) {
                    if (result.getSuccess()) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, FriendsFragment.this.getString(R.string.phoneInvite));
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, FriendsFragment.this.getResources().getString(R.string.mobile_page));
                        bundle.putInt("value", 1);
                        FirebaseAnalytics.getInstance(FriendsFragment.this.getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        // The sent flag is saved to the database, so after the redraw
                        // ContactAdapter shows the "invite sent" label instead of the button, and
                        // taps on the row no longer invite.
                        user.setInviteSent(true);
                        UserContactRS.updateUser(user, FriendsFragment.this.dbHelper);
                        if (Utils.isFragmentUIActive(FriendsFragment.this)) {
                            Toast.makeText(FriendsFragment.this.getActivity().getApplicationContext(), FriendsFragment.this.getString(R.string.invite_successful_your_friend) + user.getName() + FriendsFragment.this.getString(R.string.invite_successful_invited_successfully), Toast.LENGTH_LONG).show();
                        }
                    } else if (Utils.isFragmentUIActive(FriendsFragment.this)) {
                        Toast.makeText(FriendsFragment.this.getActivity().getApplicationContext(), FriendsFragment.this.getString(R.string.could_notcomplete_invite), Toast.LENGTH_LONG).show();
                    }
                }
                FriendsFragment.this.contactsAdapter.notifyDataSetChanged();
            }

            // On failure the button is re-enabled only while the UI is active, and the sent flag
            // stays unset so the contact can be invited again.
            public void failure(RetrofitError error) {
                if (Utils.isFragmentUIActive(FriendsFragment.this)) {
                    button.setEnabled(true);
                }
                FriendsFragment.this.contactsAdapter.notifyDataSetChanged();
                if (Utils.isFragmentUIActive(FriendsFragment.this)) {
                    FriendsFragment.this.progressDialog.cancel();
                    Toast.makeText(FriendsFragment.this.getActivity().getApplicationContext(), FriendsFragment.this.getString(R.string.could_notcomplete_invite), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Reads the phone contacts and adds those whose number is not in full international
     * form to unsorted_contacts, storing them in the local database.
     */
    private void getContacts() {
        try {
            // These are ContactsContract column names; on phone rows data1 holds the number. The
            // query keeps rows that have a phone number, ordered by display name, which gives the
            // by-name order the later stable sort keeps.
            String[] projection = new String[]{"display_name", "has_phone_number", "_id", "data1"};
            Cursor cur = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, projection[1] + "=?", new String[]{"1"}, projection[0]);
            while (cur.moveToNext()) {
                Contact contact = new Contact();
                contact.setContactName(cur.getString(cur.getColumnIndex(projection[0])));
                contact.setPhonenumber(cur.getString(cur.getColumnIndex(projection[3])));
                if (!this.mcontacts.contains(contact)) {
                    this.mcontacts.add(contact);
                }
            }
            cur.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Matches a plus sign followed by 7 to 15 digits, with at most one space between digits.
        // For example "+12 345 6789" matches and is kept as it is, while "012 345 678" does not
        // match and is formatted.
        Pattern pattern = Pattern.compile("^\\+(?:[0-9] ?){6,14}[0-9]$");
        // Each distinct device contact becomes a UserContactRS, looked up in the local database by
        // its number as stored on the device. Numbers already in plus form pass through unchanged,
        // while the rest go through formatNumber.
        for (Contact c : this.mcontacts) {
            UserContactRS user = UserContactRS.getUser(c.getPhonenumber(), this.dbHelper);
            String ph = c.getPhonenumber();
            // Spaces are removed before the pattern test, so "+12 345 6789" is tested as
            // "+123456789"; the pattern's optional spaces only matter if this line changes.
            ph = ph.replaceAll(" ", "");
            {
                String phone = pattern.matcher(ph).matches() ? ph : formatNumber(ph);
                // A contact not yet in the database is stored with no uid, so it counts as
                // unregistered until a server match fills in its uid.
                if (user == null) {
                    user = new UserContactRS();
                    user.setPhone(c.getPhonenumber());
                    user.setRealNumber(phone);
                    user.setIsBlocked(false);
                    user.setIsFollowing(false);
                    user.setBio("");
                    user.setInviteSent(false);
                    UserContactRS.insertUser(user, this.dbHelper);
                } else {
                    user.setRealNumber(phone);
                    UserContactRS.updateUser(user, this.dbHelper);
                }
                // The display name always comes from the device contact, on both paths.
                user.setName(c.getContactName());
                this.unsorted_contacts.add(user);
            }
        }
    }

    /**
     * Replaces a leading 0 with the user's country code and strips dashes and spaces.
     */
    private String formatNumber(String phone) {
        // Example with countryCode "44 ": "080-1234" loses its leading 0, giving "80-1234". The
        // code is trimmed to "44" and gets a plus, giving "+4480-1234", and removing dashes leaves
        // "+44801234". Numbers already starting with "+" only have dashes and spaces removed.
        String formmatedNumber = "" + phone;
        if (!formmatedNumber.startsWith("+")) {
            if (formmatedNumber.startsWith("0")) {
                try {
                    formmatedNumber = formmatedNumber.substring(1);
                } catch (Exception e) {
                }
            }
            // The country code is looked up once and cached in countryCode for every later number.
            if (this.countryCode == null) {
                this.countryCode = Utils.getUserCountryCode(this.application, this.application);
            }
            this.countryCode = this.countryCode.replaceAll(" ", "").trim();
            // An empty country code gets no plus, so the number is returned without any prefix.
            if (!(this.countryCode.isEmpty() || this.countryCode.startsWith("+"))) {
                this.countryCode = "+" + this.countryCode;
            }
            formmatedNumber = this.countryCode + formmatedNumber;
        }
        return formmatedNumber.replaceAll("-", "").replaceAll(" ", "").trim();
    }

    public void onClick(View v) {
    }

    /**
     * Positions count header rows, and getItemAtPosition returns null for headers and footers
     * added without data, which the null check skips. Unregistered contacts get an invite unless
     * one was already sent; registered users open their profile, with a photo URL when one is set.
     */
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        final UserContactRS contact = (UserContactRS) parent.getItemAtPosition(position);
        if (contact != null) {
            String picturePath;
            if (contact.getUid() == null || contact.getUid().intValue() == 0 || contact.getUid().intValue() == -1) {
                if (!contact.isInviteSent()) {
                    // The row's own invite button is passed along so it is disabled for the
                    // duration of the request.
                    final Button invite = (Button) itemView.findViewById(R.id.invite);
                    inviteContact(invite, contact);
                }
            } else {
                picturePath = null;
                if (!(contact.getPhoto() == null || contact.getPhoto().isEmpty())) {
                    picturePath = getString(R.string.base_url) + getString(R.string.loginuser_loadprofile_photo) + contact.getPhoto();
                }
                if (!(contact.getUid() == null || contact.getUid().intValue() == 0 || contact.getUid().intValue() == -1)) {
                    this.application.openProfile(this, contact.getName(), contact.getUid().longValue(), getActivity(), picturePath, this.imageLoader);
                }

            }
        }
    }

    /**
     * Returns an empty string when the key has never been saved.
     */
    private String loadSavedPreferences(String key) {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(key, "");
    }

    /**
     * Inflates the shared menu and hides its search, refresh and submit items, leaving only the
     * home navigation handled below.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.review_add_menu, menu);
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
            menu.findItem(R.id.action_submit).setVisible(false);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button acts like the system back button.
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Row adapter for school favorites; each call to getView inflates a new row for the given
     * position.
     */
    public class FavoriteUserAdapter extends ArrayAdapter<UserContactRS> {
        HashMap<String, Integer> alphaIndexer;
        LayoutInflater inflater;
        String[] sections;

        public FavoriteUserAdapter(Context context, ArrayList<UserContactRS> items) {
            super(context, android.R.layout.simple_list_item_1, items);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getPositionForSection(int section) {
            return this.alphaIndexer.get(this.sections[section]).intValue();
        }

        public int getSectionForPosition(int position) {
            return 1;
        }

        public Object[] getSections() {
            return this.sections;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final UserContactRS contact = getItem(position);
            View view = this.inflater.inflate(R.layout.user_contact_favorite_row, parent, false);
            ((TextView) view.findViewById(R.id.user)).setText(contact.getName());
            TextView bio = (TextView) view.findViewById(R.id.bio);
            // Unregistered users show their phone number instead of a bio. A registered user with
            // an empty bio leaves the layout's own text.
            if (contact.getUid() == null || contact.getUid().intValue() == 0 || contact.getUid().intValue() == -1) {
                bio.setText(contact.getPhone());
            } else if (!(contact.getBio() == null || contact.getBio().isEmpty())) {
                bio.setText(contact.getBio());
            }
            TextView school = (TextView) view.findViewById(R.id.school);
            // Only the first school in the user's list is shown.
            if (contact.getSchools().size() > 0) {
                school.setText("Following " + contact.getSchools().get(0));
            }
            ImageView pictureView = (ImageView) view.findViewById(R.id.imageViewProfilePix);
            // Tapping the photo opens the profile only for registered users; for others the tap
            // does nothing.
            pictureView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String picturePath = null;
                    if (!(contact.getPhoto() == null || contact.getPhoto().isEmpty())) {
                        picturePath = FriendsFragment.this.getString(R.string.base_url) + FriendsFragment.this.getString(R.string.loginuser_loadprofile_photo) + contact.getPhoto();
                    }
                    if (!(contact.getUid() == null || contact.getUid().intValue() == 0 || contact.getUid().intValue() == -1)) {
                        FriendsFragment.this.application.openProfile(FriendsFragment.this, contact.getName(), contact.getUid().longValue(), FriendsFragment.this.getActivity(), picturePath, FriendsFragment.this.imageLoader);
                    }
                }
            });
            // The photo URL is the base URL, then the profile photo path, then the stored photo
            // name; rows without a photo keep the layout's default image.
            if (!(contact.getPhoto() == null || contact.getPhoto().isEmpty())) {
                FriendsFragment.this.imageLoader.DisplayImage(FriendsFragment.this.getString(R.string.base_url) + FriendsFragment.this.getString(R.string.loginuser_loadprofile_photo) + contact.getPhoto(), pictureView);
            }
            return view;
        }
    }

    /**
     * Row adapter for followers; unlike the favorites adapter, it clears the bio when it is empty.
     */
    public class FollowersUserAdapter extends ArrayAdapter<UserContactRS> {
        HashMap<String, Integer> alphaIndexer;
        LayoutInflater inflater;
        String[] sections;

        public FollowersUserAdapter(Context context, ArrayList<UserContactRS> items) {
            super(context, android.R.layout.simple_list_item_1, items);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getPositionForSection(int section) {
            return this.alphaIndexer.get(this.sections[section]).intValue();
        }

        public int getSectionForPosition(int position) {
            return 1;
        }

        public Object[] getSections() {
            return this.sections;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final UserContactRS contact = getItem(position);
            View view = this.inflater.inflate(R.layout.user_following_follower_row, parent, false);
            ((TextView) view.findViewById(R.id.user)).setText(contact.getName());
            TextView bio = (TextView) view.findViewById(R.id.bio);
            if (contact.getUid() == null || contact.getUid().intValue() == 0 || contact.getUid().intValue() == -1) {
                bio.setText(contact.getPhone());
            } else if (contact.getBio() == null || contact.getBio().isEmpty()) {
                bio.setText("");
            } else {
                bio.setText(contact.getBio());
            }
            ImageView pictureView = (ImageView) view.findViewById(R.id.imageViewProfilePix);
            pictureView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String picturePath = null;
                    if (!(contact.getPhoto() == null || contact.getPhoto().isEmpty())) {
                        picturePath = FriendsFragment.this.getString(R.string.base_url) + FriendsFragment.this.getString(R.string.loginuser_loadprofile_photo) + contact.getPhoto();
                    }
                    if (!(contact.getUid() == null || contact.getUid().intValue() == 0 || contact.getUid().intValue() == -1)) {
                        FriendsFragment.this.application.openProfile(FriendsFragment.this, contact.getName(), contact.getUid().longValue(), FriendsFragment.this.getActivity(), picturePath, FriendsFragment.this.imageLoader);
                    }
                }
            });
            if (!(contact.getPhoto() == null || contact.getPhoto().isEmpty())) {
                FriendsFragment.this.imageLoader.DisplayImage(FriendsFragment.this.getString(R.string.base_url) + FriendsFragment.this.getString(R.string.loginuser_loadprofile_photo) + contact.getPhoto(), pictureView);
            }
            return view;
        }
    }

    /**
     * Row adapter for the following list and its search results.
     */
    public class FollowingUserAdapter extends ArrayAdapter<UserContactRS> {
        HashMap<String, Integer> alphaIndexer;
        LayoutInflater inflater;
        String[] sections;

        public FollowingUserAdapter(Context context, ArrayList<UserContactRS> items) {
            super(context, android.R.layout.simple_list_item_1, items);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getPositionForSection(int section) {
            return this.alphaIndexer.get(this.sections[section]).intValue();
        }

        public int getSectionForPosition(int position) {
            return 1;
        }

        public Object[] getSections() {
            return this.sections;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final UserContactRS contact = getItem(position);
            View view = this.inflater.inflate(R.layout.user_following_follower_row, parent, false);
            ((TextView) view.findViewById(R.id.user)).setText(contact.getName());
            TextView bio = (TextView) view.findViewById(R.id.bio);
            if (contact.getUid() == null || contact.getUid().intValue() == 0 || contact.getUid().intValue() == -1) {
                bio.setText(contact.getPhone());
            } else if (contact.getBio() == null || contact.getBio().isEmpty()) {
                bio.setText("");
            } else {
                bio.setText(contact.getBio());
            }

            // shows that the followed user also follows back
            TextView followTag = (TextView) view.findViewById(R.id.followTag);
            followTag.setVisibility(contact.getFollower() ? View.VISIBLE : View.GONE);

            ImageView pictureView = (ImageView) view.findViewById(R.id.imageViewProfilePix);
            pictureView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String picturePath = null;
                    if (!(contact.getPhoto() == null || contact.getPhoto().isEmpty())) {
                        picturePath = FriendsFragment.this.getString(R.string.base_url) + FriendsFragment.this.getString(R.string.loginuser_loadprofile_photo) + contact.getPhoto();
                    }
                    if (!(contact.getUid() == null || contact.getUid().intValue() == 0 || contact.getUid().intValue() == -1)) {
                        FriendsFragment.this.application.openProfile(FriendsFragment.this, contact.getName(), contact.getUid().longValue(), FriendsFragment.this.getActivity(), picturePath, FriendsFragment.this.imageLoader);
                    }
                }
            });
            if (!(contact.getPhoto() == null || contact.getPhoto().isEmpty())) {
                FriendsFragment.this.imageLoader.DisplayImage(FriendsFragment.this.getString(R.string.base_url) + FriendsFragment.this.getString(R.string.loginuser_loadprofile_photo) + contact.getPhoto(), pictureView);
            }
            return view;
        }

    }

    /**
     * Row adapter for phone contacts and search results. Unregistered rows show either an invite
     * button or an "invite sent" label, chosen from the stored invite flag.
     */
    public class ContactAdapter extends ArrayAdapter<UserContactRS> {
        HashMap<String, Integer> alphaIndexer;
        LayoutInflater inflater;
        String[] sections;

        public ContactAdapter(Context context, ArrayList<UserContactRS> items) {
            super(context, android.R.layout.simple_list_item_1, items);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getPositionForSection(int section) {
            return this.alphaIndexer.get(this.sections[section]).intValue();
        }

        public int getSectionForPosition(int position) {
            return 1;
        }

        public Object[] getSections() {
            return this.sections;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final UserContactRS contact = getItem(position);
            View view = this.inflater.inflate(R.layout.user_contact_row, parent, false);
            ((TextView) view.findViewById(R.id.user)).setText(contact.getName());
            TextView bio = (TextView) view.findViewById(R.id.bio);
            if (contact.getUid() == null || contact.getUid().intValue() == 0 || contact.getUid().intValue() == -1) {
                bio.setText(contact.getPhone());
            } else if (!(contact.getBio() == null || contact.getBio().isEmpty())) {
                bio.setText(contact.getBio());
            }
            final Button invite = (Button) view.findViewById(R.id.invite);
            TextView inviteSent = (TextView) view.findViewById(R.id.inviteSent);
            // The invite controls apply only to unregistered users; registered rows hide the
            // button and leave the label as the layout defines it.
            if (contact.getUid() == null || contact.getUid().intValue() == 0 || contact.getUid().intValue() == -1) {
                if (contact.isInviteSent()) {
                    inviteSent.setVisibility(View.VISIBLE);
                    invite.setVisibility(View.GONE);
                } else {
                    invite.setVisibility(View.VISIBLE);
                    inviteSent.setVisibility(View.GONE);
                    // Inviting from the button is the same as tapping the row, using this row's
                    // button for the disable and re-enable.
                    invite.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            FriendsFragment.this.inviteContact(invite, contact);
                        }
                    });
                }
            } else {
                invite.setVisibility(View.GONE);
            }
            ImageView pictureView = (ImageView) view.findViewById(R.id.imageViewProfilePix);
            pictureView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String picturePath = null;
                    if (!(contact.getPhoto() == null || contact.getPhoto().isEmpty())) {
                        picturePath = FriendsFragment.this.getString(R.string.base_url) + FriendsFragment.this.getString(R.string.loginuser_loadprofile_photo) + contact.getPhoto();
                    }
                    if (!(contact.getUid() == null || contact.getUid().intValue() == 0 || contact.getUid().intValue() == -1)) {
                        FriendsFragment.this.application.openProfile(FriendsFragment.this, contact.getName(), contact.getUid().longValue(), FriendsFragment.this.getActivity(), picturePath, FriendsFragment.this.imageLoader);
                    }
                }
            });
            if (!(contact.getPhoto() == null || contact.getPhoto().isEmpty())) {
                FriendsFragment.this.imageLoader.DisplayImage(FriendsFragment.this.getString(R.string.base_url) + FriendsFragment.this.getString(R.string.loginuser_loadprofile_photo) + contact.getPhoto(), pictureView);
            }
            return view;
        }
    }

    /**
     * Reads device contacts off the UI thread. onPreExecute and onPostExecute run on the UI
     * thread, before and after getContacts.
     */
    @SuppressLint({"NewApi"})
    class GetContact extends AsyncTask<String, Integer, String> {
        GetContact() {
        }

        protected String doInBackground(String... params) {
            FriendsFragment.this.getContacts();
            return "";
        }

        // All three contact lists are emptied first, so a retry rebuilds them from scratch instead
        // of appending duplicates.
        protected void onPreExecute() {
            super.onPreExecute();
            FriendsFragment.this.contacts.clear();
            FriendsFragment.this.mcontacts.clear();
            FriendsFragment.this.unsorted_contacts.clear();
            FriendsFragment.this.contactViewStatus = FriendsFragment.LOADING_STATUS;
            FriendsFragment.this.setContactViewStatus();
        }

        // Runs after getContacts has filled unsorted_contacts. Unregistered numbers go to the
        // server lookup, while already known users need no request.
        protected void onPostExecute(String re) {
            FriendsFragment.this.loadedContact = true;
            if (FriendsFragment.this.unsorted_contacts.size() > 0) {
                ArrayList<String> phones = new ArrayList();
                for (UserContactRS user : FriendsFragment.this.unsorted_contacts) {
                    if (user.getUid() == null || user.getUid().intValue() == 0 || user.getUid().intValue() == -1) {
                        // Numbers are stripped of \p{C} characters here so they match the cleaned
                        // local numbers compared in getContactFromServer.
                        phones.add(user.getRealNumber().replaceAll("\\p{C}", ""));
                    }
                }
                // When no number needs a lookup (all are known users), or without an API service, the
                // local contacts are shown at once, sorted the same way.
                {
                    if (phones.size() > 0 && FriendsFragment.this.application != null && FriendsFragment.this.application.apiService != null) {
                        FriendsFragment.this.getContactFromServer(phones);
                    } else {
                        Collections.sort(FriendsFragment.this.unsorted_contacts, new Comparator<UserContactRS>() {
                            public int compare(UserContactRS lhs, UserContactRS rhs) {
                                int lb = lhs.getUid() != null && lhs.getUid().intValue() != 0 && lhs.getUid().intValue() != -1 ? 1 : 0;
                                int rb = rhs.getUid() != null && rhs.getUid().intValue() != 0 && rhs.getUid().intValue() != -1 ? 1 : 0;
                                if (lb != rb) {
                                    return lb > rb ? -1 : 1;
                                } else {
                                    return 0;
                                }
                            }
                        });
                        FriendsFragment.this.contacts.addAll(FriendsFragment.this.unsorted_contacts);
                        FriendsFragment.this.contactViewStatus = FriendsFragment.LOADED_STATUS;
                        FriendsFragment.this.contactsAdapter.notifyDataSetChanged();
                        FriendsFragment.this.setContactViewStatus();
                    }
                }
            } else {
                // No readable contacts at all, including the case where reading failed, ends with
                // the empty-contacts message and no server request.
                FriendsFragment.this.contactViewStatus = FriendsFragment.NO_CONTACT_STATUS;
                FriendsFragment.this.setContactViewStatus();
            }
        }
    }

}
