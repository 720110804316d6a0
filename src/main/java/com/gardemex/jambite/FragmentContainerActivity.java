/*
 * Builds the app's main screen: a toolbar, an account header and a navigation drawer, with a
 * single content area whose fragment is swapped through the inherited replaceFragment. Drawer
 * clicks pass the item identifier to selectFragmentFromSelectedMenu, which maps each number to a
 * fragment or to a share intent. Incoming bundles, many of them notification payloads carrying
 * numbers as strings, go through selectFragmentFromBundle, which reads the "fragment" key and
 * builds a new argument bundle for the chosen screen. Most state is inherited from IndexActivity
 * (mToolbar, drawer, headerResult, user, application, bundle, selectedFragment), and initMenu must
 * run before anything that reads mToolbar or drawer.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.gardemex.jambite.directory.FilterFragment;
import com.gardemex.jambite.directory.MyReviewListFragment;
import com.gardemex.jambite.directory.SchoolListFragment;
import com.gardemex.jambite.gist.DirectMessagingListFragment;
import com.gardemex.jambite.gist.DirectMessagingMessagesFragment;
import com.gardemex.jambite.gist.DiscussionTopicListAndReplyListFragment;
import com.gardemex.jambite.gist.GeneralDiscussionListFragment;
import com.gardemex.jambite.gist.PrivateTopicFragment;
import com.gardemex.jambite.gist.ShareContentForumListFragment;
import com.gardemex.jambite.messaging.DirectMessageThreadRS;
import com.gardemex.jambite.messaging.JambiteCourseItemRS;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.gson.Gson;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SectionDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.util.ArrayList;

public class FragmentContainerActivity extends IndexActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the create time under this activity's full class name before the parent onCreate
        // runs, so the timestamp comes before any setup the parent does.
        AppStartTrace.setLauncherActivityOnCreateTime("com.gardemex.jambite.FragmentContainerActivity");
        super.onCreate(savedInstanceState);
    }

    /**
     * Walks the toolbar's direct children in order and returns the first one whose runtime class
     * simple name is "AppCompatImageButton", ignoring case. Returns null when no child matches or
     * the toolbar has no children. mToolbar is assigned in initMenu, so calling this earlier fails
     * on a null toolbar.
     */
    public View getDrawerIconView() {
        View localView = null;
        int count = mToolbar.getChildCount();
        for (int i = 0; i < count; i++) {
            View item = mToolbar.getChildAt(i);
            // Matching by simple class name rather than instanceof means a subclass with a
            // different name is not picked up, even if it extends that button type.
            if (item.getClass().getSimpleName().equalsIgnoreCase("AppCompatImageButton")) {
                localView = item;
                break;
            }
        }
        return localView;
    }

    /**
     * Diagnostic only: prints the child count, then the index and runtime class name of each
     * toolbar child to standard output. It changes no state.
     */
    public void getToolbarViews() {
        int count = mToolbar.getChildCount();
        System.out.println("toolbar views total = " + count);
        for (int i = 0; i < count; i++) {
            System.out.println("item at " + i);
            View item = mToolbar.getChildAt(i);
            System.out.println(item.getClass().getSimpleName());
        }
    }

    @Override
    public void initMenu() {
        // The parent menu setup runs first, so its state exists before the toolbar and drawer
        // built here use it.
        super.initMenu();

        //setup the toolbar for use with the activity
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the support action bar before the drawer is built with withToolbar
        // below, so the drawer's toggle attaches to the action bar now in use.
        setSupportActionBar(mToolbar);

        String imageUri = "profile_pic";
        // The saved preference under "profile_pic" is passed straight to withIcon as the profile
        // image, so whatever string was saved is treated as the image source.
        String userImage = Utils.loadSavedPreferences(getApplicationContext(), imageUri);

        // Create the AccountHeader
        IProfile<ProfileDrawerItem> mainProfile = new ProfileDrawerItem().withName(
                user.getLastName() + ", " + user.getFirstName())
                .withEmail(user.getEmail()).withIcon(userImage).withIdentifier(1);

        // The header holds one profile with identifier 1, named "last, first" from the inherited
        // user. Clicking it opens UserViewProfileFragment with app set to "directory", the same
        // fragment and argument that drawer identifier 7 opens.
        headerResult = new AccountHeaderBuilder().withActivity(this)
                .withHeaderBackground(R.drawable.greenbackground5).addProfiles(mainProfile)
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean currentProfile) {
                        Bundle abundle = new Bundle();
                        abundle.putString("app", "directory");
                        Fragment fragment = new UserViewProfileFragment();
                        fragment.setArguments(abundle);
                        replaceFragment(fragment);
                        return true;
                    }
                }).build();

        // load drawer Menu items
        navMenuTitles = getResources().getStringArray(R.array.items);
        // nav drawer icons from resources
        navMenuIcons = getResources().obtainTypedArray(R.array.menuIcons);

        // The messages item lives in a field so it stays reachable after the drawer is built. In
        // the list below, each selectable item's identifier is the case number that
        // selectFragmentFromSelectedMenu handles. For example, 14 opens the direct-message list
        // and 17 opens the share chooser. Section headers and the two expandable groups have no
        // identifier, and the groups are marked non-selectable. No item here carries identifier 3
        // or 12, so those switch cases are reached only through other callers.
        messagesDrawerItem = new SecondaryDrawerItem().withIdentifier(14).withName(navMenuTitles[13]).withIcon(navMenuIcons.getResourceId(16, -1));

        // add all menu items
        drawer = new DrawerBuilder().addDrawerItems(
                new SecondaryDrawerItem().withIdentifier(0).withName(navMenuTitles[0]).withIcon(navMenuIcons.getResourceId(0, -1)),
                new SecondaryDrawerItem().withIdentifier(1).withName(navMenuTitles[1]).withIcon(navMenuIcons.getResourceId(1, -1)),
                new SectionDrawerItem().withName(navMenuTitles[3]),
                new SecondaryDrawerItem().withIdentifier(15).withName(navMenuTitles[16]).withIcon(navMenuIcons.getResourceId(21, -1)),
                new SecondaryDrawerItem().withIdentifier(4).withName(navMenuTitles[15]).withIcon(navMenuIcons.getResourceId(20, -1)),
                new SecondaryDrawerItem().withIdentifier(16).withName(navMenuTitles[17]).withIcon(navMenuIcons.getResourceId(18, -1)),
                new SectionDrawerItem().withName(navMenuTitles[19]),
                new SecondaryDrawerItem().withIdentifier(10).withName(navMenuTitles[11]).withIcon(navMenuIcons.getResourceId(14, -1)),
                new SecondaryDrawerItem().withIdentifier(11).withName(navMenuTitles[10]).withIcon(navMenuIcons.getResourceId(12, -1)),
                messagesDrawerItem,
                new SecondaryDrawerItem().withIdentifier(13).withName(navMenuTitles[12]).withIcon(navMenuIcons.getResourceId(15, -1)),
                new DividerDrawerItem(),
                new ExpandableDrawerItem().withArrowColor(Color.WHITE).withName(navMenuTitles[18]).withIcon(navMenuIcons.getResourceId(19, -1)).withSelectable(false).withSubItems(
                        new SecondaryDrawerItem().withIdentifier(2).withName(navMenuTitles[2]).withIcon(navMenuIcons.getResourceId(2, -1)),
                        new SecondaryDrawerItem().withIdentifier(9).withName(navMenuTitles[4]).withIcon(navMenuIcons.getResourceId(4, -1))
                ),
                new ExpandableDrawerItem().withArrowColor(Color.WHITE).withName(navMenuTitles[21]).withIcon(navMenuIcons.getResourceId(3, -1)).withSelectable(false).withSubItems(
                        new SecondaryDrawerItem().withIdentifier(7).withName(navMenuTitles[7]).withIcon(navMenuIcons.getResourceId(7, -1)),
                        new SecondaryDrawerItem().withIdentifier(5).withName(navMenuTitles[5]).withIcon(navMenuIcons.getResourceId(5, -1)),
                        new SecondaryDrawerItem().withIdentifier(18).withName(navMenuTitles[20]).withIcon(navMenuIcons.getResourceId(23, -1))
                ),
                new DividerDrawerItem(),
                new SecondaryDrawerItem().withIdentifier(8).withName(R.string.buttonInvite).withIcon(navMenuIcons.getResourceId(9, -1)),
                new SecondaryDrawerItem().withIdentifier(17).withName(R.string.shareapp).withIcon(navMenuIcons.getResourceId(22, -1)),
                new SecondaryDrawerItem().withIdentifier(6).withName(navMenuTitles[6]).withIcon(navMenuIcons.getResourceId(6, -1))
        )
                .withAccountHeader(headerResult)
                .withToolbar(mToolbar)
                .withOnDrawerNavigationListener(new Drawer.OnDrawerNavigationListener() {
                    // When the drawer indicator is disabled, the toolbar navigation button acts as
                    // back and the click is reported as handled. Otherwise it returns false and
                    // leaves the click to the drawer's default handling.
                    @Override
                    public boolean onNavigationClickListener(View clickedView) {
                        // Handle the menu button clicks
                        boolean doFinish = false;
                        // when the drawer indicator is off the button acts as back
                        if (!drawer.getActionBarDrawerToggle().isDrawerIndicatorEnabled()) {

                            // Back navigation runs first, then doFinish marks the click as
                            // consumed so the drawer does not also react to it.
                            onBackPressed();
                            doFinish = true;
                        }
                        return doFinish;
                    }
                })
                .withActivity(this)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem item) {
                        if (item != null) {
                            // The identifier arrives as a long and is cast to int in the switch. A
                            // null item is ignored, and returning false lets the drawer handle the
                            // click normally after the fragment swap.
                            selectFragmentFromSelectedMenu(item.getIdentifier());
                        }
                        return false;
                    }
                })
                .withActivity(this)
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Runs on every drawer open, re-reading unseen direct-message
                        // notifications through the application's database helper.
                        getAllNotSeenDmNotifications(application.getDbHelper());
                    }

                    // No action on close or slide; the listener interface requires these methods.
                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }

                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {

                    }
                }).build();


        // Both the current title and the drawer title start as the activity title.
        mTitle = mDrawerTitle = getTitle();
        // navDrawerItems starts empty here. The icon TypedArray is recycled only after every
        // getResourceId call above, so any icon lookup must stay above the recycle.
        navDrawerItems = new ArrayList<>();

        // Recycle the typed array
        navMenuIcons.recycle();
    }

    /**
     * set the fragment based on the incoming bundle.
     */
    @Override
    public void selectFragmentFromBundle(Bundle bundle) {
        // The parent handles the bundle first. Then the "fragment" key decides the screen, and a
        // null bundle fails at getString.
        super.selectFragmentFromBundle(bundle);

        selectedFragment = bundle.getString("fragment");

        // A missing "fragment" key opens the home screen through identifier 0. At the end of the
        // chain, any unmatched value also goes home, except "fromBranch", which leaves the current
        // fragment in place.
        if (selectedFragment == null) {
            selectFragmentFromSelectedMenu(0L);
        } else if (selectedFragment
                .equalsIgnoreCase("schoollist")) {
            // The whole incoming bundle is forwarded, so the school list sees every key the caller
            // sent.
            SchoolListFragment SchoolListActivityFragment =
                    new SchoolListFragment();
            // add the incoming bundle as an argument too
            SchoolListActivityFragment.setArguments(bundle);

            // Insert the fragment by replacing any existing fragment
            replaceFragment(SchoolListActivityFragment);
        } else if (selectedFragment
                .equalsIgnoreCase("branch_course")
                ) {

            // Only course_title is forwarded, renamed to "title". All other incoming keys are
            // dropped.
            Bundle b = new Bundle();
            b.putString("title", bundle.getString("course_title"));

            PayForCourseCampaignFragment lc = new PayForCourseCampaignFragment();
            lc.setArguments(b);

            replaceFragment(lc);


        } else if (selectedFragment.equalsIgnoreCase("notificationList")) {
            // Notification list and subscription history both receive the incoming bundle
            // unchanged.
            NotificationListFragment histFragment = new NotificationListFragment();
            histFragment.setArguments(bundle);
            replaceFragment(histFragment);
        } else if (selectedFragment.equalsIgnoreCase("subscriptionHistoryView")) {
            SubscriptionHistoryFragment histFragment = new SubscriptionHistoryFragment();
            histFragment.setArguments(bundle);
            replaceFragment(histFragment);
        } else if (selectedFragment.equalsIgnoreCase("changepassword")) {
            // The incoming bundle is ignored. The fragment gets only app set to "jambite".
            ChangePasswordFragment changePasswordActivity = new ChangePasswordFragment();

            Bundle cbundle = new Bundle();
            cbundle.putString("app", "jambite");
            changePasswordActivity.setArguments(cbundle);
            replaceFragment(changePasswordActivity);
        } else if (selectedFragment.equalsIgnoreCase("myreviews")) {
            // The reviews list gets an empty bundle, whatever the caller sent.
            MyReviewListFragment myReviewListActivity = new MyReviewListFragment();

            Bundle mbundle = new Bundle();
            myReviewListActivity.setArguments(mbundle);

            replaceFragment(myReviewListActivity);

        } else if (selectedFragment.equalsIgnoreCase("payment")) {
            // The payment screen receives the incoming bundle as is.
            PaymentFragment fragment = new PaymentFragment();
            fragment.setArguments(bundle);
            replaceFragment(fragment);
        } else if (selectedFragment.equalsIgnoreCase("hasFavorite")) {

            // The two string literals differ, so this test is always false and hasFavorite always
            // opens HomeLandingFragment with no arguments.
            if ("jambite".equalsIgnoreCase("examday2")) {
                LearnCourseListFragment homeActivity = new LearnCourseListFragment();
                Bundle lbundle = new Bundle();
                lbundle.putString("load_all_courses", "yes");
                homeActivity.setArguments(lbundle);
                replaceFragment(homeActivity);
            } else {
                HomeLandingFragment homeActivity = new HomeLandingFragment();

                replaceFragment(homeActivity);
            }

        } else if (selectedFragment.equalsIgnoreCase("globalView")) {

            // nid is parsed with Long.valueOf, so a missing or non-numeric nid throws
            // NumberFormatException and nothing is shown. For example, "42" becomes topicID 42.
            // cid is added only when present. The key is spelled "notifcation_type", and the
            // receiving fragment must read that exact spelling.
            DiscussionTopicListAndReplyListFragment frag = new DiscussionTopicListAndReplyListFragment();

            Bundle mbundle = new Bundle();
            // the topic id comes in as 'nid'
            mbundle.putLong("topicID", Long.valueOf(bundle.getString("nid")));
            mbundle.putString("title", bundle.getString("title"));
            mbundle.putString("notification", "notify");
            mbundle.putString("notifcation_type", "global_notification");
            if (bundle.getString("cid") != null) {
                mbundle.putInt("cid", Integer.valueOf(bundle.getString("cid")));
            }
            if(bundle.getString("like-key")!=null){

                // In every topic branch the preference entry removed is the like-key when present,
                // otherwise the topic id, so one notification record is cleared when the topic
                // opens.
                removeTopicFromPreferences(bundle.getString("like-key"));
            } else {
                removeTopicFromPreferences(bundle.getString("nid"));
            }

            frag.setArguments(mbundle);
            replaceFragment(frag);
        } else if (selectedFragment.equalsIgnoreCase("subject_forum_topic")) {
            // Unlike the other topic branches, forumId is read with getInt. An absent or non-int
            // forumId becomes 0 instead of throwing.
            DiscussionTopicListAndReplyListFragment frag = new DiscussionTopicListAndReplyListFragment();

            Bundle mbundle = new Bundle();
            // the topic id comes in as 'nid'
            mbundle.putLong("topicID", Long.valueOf(bundle.getString("nid")));
            mbundle.putString("title", bundle.getString("title"));
            mbundle.putString("notification", "notify");
            mbundle.putString("subjectName", bundle.getString("subjectName"));
            mbundle.putString("notifcation_type", "subject_topic_notification");
            mbundle.putInt("forumId", bundle.getInt("forumId"));
            if (bundle.getString("like-key") != null) {

                removeTopicFromPreferences(bundle.getString("like-key"));
            } else {
                removeTopicFromPreferences(bundle.getString("nid"));
            }

            frag.setArguments(mbundle);
            replaceFragment(frag);

        } else if (selectedFragment.equalsIgnoreCase("share_content")) {

            // The shared-content forum list receives the incoming bundle unchanged.
            ShareContentForumListFragment frag = new ShareContentForumListFragment();

            frag.setArguments(bundle);
            replaceFragment(frag);

        } else if (selectedFragment.equalsIgnoreCase("notification_content")) {

            // Shows the content in a popup over the current screen; no fragment is replaced.
            this.displayContentInPopup(bundle);

        } else if (selectedFragment
                .equalsIgnoreCase("courses")) {

            // Opens the full course list by setting load_all_courses to "yes".
            LearnCourseListFragment homeActivity = new LearnCourseListFragment();
            Bundle lbundle = new Bundle();
            lbundle.putString("load_all_courses", "yes");
            homeActivity.setArguments(lbundle);
            replaceFragment(homeActivity);

        } else if (selectedFragment.equalsIgnoreCase("general_discussion_topic")) {

            // General topics carry no cid, only topic id, title and notification markers.
            DiscussionTopicListAndReplyListFragment frag = new DiscussionTopicListAndReplyListFragment();

            Bundle mbundle = new Bundle();
            // the topic id comes in as 'nid'
            mbundle.putLong("topicID", Long.valueOf(bundle.getString("nid")));
            mbundle.putString("title", bundle.getString("title"));
            mbundle.putString("notification", "notify");
            mbundle.putString("notifcation_type", "general_topic_notification");
            if (bundle.getString("like-key") != null) {
                removeTopicFromPreferences(bundle.getString("like-key"));
            } else {
                removeTopicFromPreferences(bundle.getString("nid"));
            }
            frag.setArguments(mbundle);
            replaceFragment(frag);
        } else if (selectedFragment.equalsIgnoreCase("private_discussion")) {

            // Here the id goes under "id", not "topicID". status is 0 when a cid is present,
            // otherwise 1, and startStatus is always 1. The preference fallback key is "id", not
            // "nid", so when like-key is missing the incoming bundle must carry "id" for the right
            // entry to be removed.
            PrivateTopicFragment frag = new PrivateTopicFragment();

            Bundle mbundle = new Bundle();
            mbundle.putLong("id", Long.valueOf(bundle.getString("nid")));
            mbundle.putString("title", bundle.getString("title"));
            mbundle.putString("notification", "notify");
            mbundle.putInt("startStatus", 1);
            if (bundle.getString("cid") != null) {
                mbundle.putInt("cid", Integer.valueOf(bundle.getString("cid")));
                mbundle.putInt("status", 0);
            } else {
                mbundle.putInt("status", 1);
            }
            if (bundle.getString("like-key") != null) {
                removeTopicFromPreferences(bundle.getString("like-key"));
            } else {
                removeTopicFromPreferences(bundle.getString("id"));
            }

            frag.setArguments(mbundle);
            replaceFragment(frag);

        } else if (selectedFragment.equalsIgnoreCase("course_discussion")) {

            // course is parsed with Integer.parseInt and nid with Long.valueOf, so both must be
            // numeric strings or the branch throws before the fragment is shown.
            DiscussionTopicListAndReplyListFragment frag = new DiscussionTopicListAndReplyListFragment();

            Bundle mbundle = new Bundle();
            // the topic id comes in as 'nid'
            mbundle.putLong("topicID", Long.valueOf(bundle.getString("nid")));
            mbundle.putString("title", bundle.getString("title"));
            mbundle.putString("notification", "notify");
            mbundle.putString("notifcation_type", "course_discussion");
            mbundle.putInt("courseId", Integer.parseInt(bundle.getString("course")));
            mbundle.putString("courseTitle", bundle.getString("courseTitle"));
            if (bundle.getString("cid") != null) {
                mbundle.putInt("cid", Integer.valueOf(bundle.getString("cid")));
            }

            if (bundle.getString("like-key") != null) {
                removeTopicFromPreferences(bundle.getString("like-key"));
            } else {
                removeTopicFromPreferences(bundle.getString("nid"));
            }

            frag.setArguments(mbundle);
            replaceFragment(frag);
        } else if (selectedFragment
                .equalsIgnoreCase("jambite_course")) {

            LearnCourseDetailFragment frag = new LearnCourseDetailFragment();

            Bundle mbundle = new Bundle();
            String courseString = bundle.getString("courseString");
            Gson gson = new Gson();
            // courseString must hold the course as JSON. Gson maps it to JambiteCourseItemRS, and
            // Utils builds the detail arguments from that object.
            JambiteCourseItemRS fti = gson.fromJson(courseString, JambiteCourseItemRS.class);

            Bundle b = Utils.getCourseDetailBundle(fti);
            // keep the course rating settings on the application object
            application.setCourseRatingSettings(fti);

            // The detail entries are copied first and the notification flag second, so
            // "notification" is always "notify" even if the detail bundle had that key.
            mbundle.putAll(b);

            mbundle.putString("notification", "notify");
            frag.setArguments(mbundle);
            replaceFragment(frag);

        } else if (selectedFragment
                .equalsIgnoreCase("jambite_course_module")) {

            // Every incoming key is copied, then "notification" is set to "notify", replacing any
            // incoming value for that key.
            LearnCourseListModuleFragment frag = new LearnCourseListModuleFragment();

            Bundle mbundle = new Bundle();
            mbundle.putAll(bundle);
            mbundle.putString("notification", "notify");
            frag.setArguments(mbundle);
            replaceFragment(frag);

        } else if (selectedFragment.equalsIgnoreCase("performanceReport")) {

            // id is parsed from a string to a long; a missing or non-numeric id throws.
            PerformanceReportFragment frag = new PerformanceReportFragment();

            Bundle mbundle = new Bundle();
            mbundle.putLong("id", Long.valueOf(bundle.getString("id")));
            mbundle.putString("title", bundle.getString("title"));
            frag.setArguments(mbundle);
            replaceFragment(frag);

        } else if (selectedFragment.equalsIgnoreCase("directmessage")) {

            DirectMessagingMessagesFragment frag = new DirectMessagingMessagesFragment();

            Bundle mbundle = new Bundle();
            String directMessagingString = bundle.getString("directMessagingString");
            Gson gson = new Gson();
            // directMessagingString must be thread JSON. The user ids, usernames and type come
            // from its message response, and nid is parsed as an int. from_notification tells the
            // message screen it was opened from a notification.
            DirectMessageThreadRS fti = gson.fromJson(directMessagingString, DirectMessageThreadRS.class);

            mbundle.putIntegerArrayList("uids", fti.getMessageResponse().getUids());
            mbundle.putStringArrayList("usernames", fti.getMessageResponse().getUsernames());
            mbundle.putInt("type", fti.getMessageResponse().getType());
            mbundle.putInt("nid", Integer.valueOf(bundle.getString("nid")));
            mbundle.putBoolean("from_notification", true);

            frag.setArguments(mbundle);
            replaceFragment(frag);
        } else if (selectedFragment.equalsIgnoreCase("profile")) {

            // Profile, wallet and verification screens all get the incoming bundle. load_wallet
            // and account_verified both open UserViewProfileFragment.
            ProfileFragment fragment = new ProfileFragment();
            fragment.setArguments(bundle);
            replaceFragment(fragment);
        } else if (selectedFragment.equalsIgnoreCase("load_wallet")) {

            UserViewProfileFragment fragment = new UserViewProfileFragment();
            fragment.setArguments(bundle);
            replaceFragment(fragment);
        } else if (selectedFragment.equalsIgnoreCase("account_verified")) {

            UserViewProfileFragment fragment = new UserViewProfileFragment();
            fragment.setArguments(bundle);
            replaceFragment(fragment);
        } else if (selectedFragment.equalsIgnoreCase("load_wallet_failed")) {

            // A failed wallet load reopens the wallet-loading screen with the incoming bundle.
            LoadWalletFragment fragment = new LoadWalletFragment();
            fragment.setArguments(bundle);
            replaceFragment(fragment);
        } else if (selectedFragment.equalsIgnoreCase("quiz")) {

            // Quiz and promo screens receive the incoming bundle unchanged.
            QuizStartFragment frag = new QuizStartFragment();
            frag.setArguments(bundle);
            replaceFragment(frag);

        } else if (selectedFragment.equalsIgnoreCase("promo")) {

            PromoPaymentFragment frag = new PromoPaymentFragment();
            frag.setArguments(bundle);
            replaceFragment(frag);

        } else if (selectedFragment.equalsIgnoreCase("normal_topic_view")) {

            // A plain topic view: numeric nid, title, notification marker and optional cid, with
            // no notification type.
            DiscussionTopicListAndReplyListFragment frag = new DiscussionTopicListAndReplyListFragment();

            Bundle mbundle = new Bundle();
            // the topic id comes in as 'nid'
            mbundle.putLong("topicID", Long.valueOf(bundle.getString("nid")));
            mbundle.putString("title", bundle.getString("title"));
            mbundle.putString("notification", "notify");
            if (bundle.getString("cid") != null) {
                mbundle.putInt("cid", Integer.valueOf(bundle.getString("cid")));
            }

            if (bundle.getString("like-key") != null) {
                removeTopicFromPreferences(bundle.getString("like-key"));
            } else {
                removeTopicFromPreferences(bundle.getString("nid"));
            }

            frag.setArguments(mbundle);
            replaceFragment(frag);
        } else if (selectedFragment.equalsIgnoreCase("updateView")) {

            // nid and schoolId are both required numeric strings. schoolId becomes "rid". The
            // school's text fields are copied as is, with null when absent.
            DiscussionTopicListAndReplyListFragment frag = new DiscussionTopicListAndReplyListFragment();

            Bundle mbundle = new Bundle();
            mbundle.putLong("topicID", Long.valueOf(bundle.getString("nid")));
            mbundle.putLong("rid", Long.valueOf(bundle.getString("schoolId")));
            mbundle.putString("schoolName", bundle.getString("schoolName"));
            mbundle.putString("schoolAddress", bundle.getString("schoolAddress"));
            mbundle.putString("schoolWebsite", bundle.getString("schoolWebsite"));
            mbundle.putString("schoolTelephone", bundle.getString("schoolTelephone"));
            mbundle.putBoolean("schoolFavorite", bundle.getBoolean("schoolFavorite"));
            mbundle.putString("schoolCity", bundle.getString("schoolCity"));
            mbundle.putString("schoolState", bundle.getString("schoolState"));
            mbundle.putString("notifcation_type", "update_notification");
            if (bundle.getString("cid") != null) {
                mbundle.putInt("cid", Integer.valueOf(bundle.getString("cid")));
            }
            // Any parse failure, whether a missing value or a decimal such as "4.5" that
            // Integer.valueOf rejects, stores 0 instead of aborting the branch. The rating uses
            // the same fallback.
            try {
                mbundle.putInt("schoolReviewCount", Integer.valueOf(bundle.getString("schoolReviewCount")));
            } catch (Exception e) {
                mbundle.putInt("schoolReviewCount", 0);
            }
            try {
                mbundle.putInt("schoolReviewRating", Integer.valueOf(bundle.getString("schoolReviewRating")));
            } catch (Exception e) {
                mbundle.putInt("schoolReviewRating", 0);
            }
            mbundle.putString("notification", "notify");

            mbundle.putString("title", bundle.getString("title"));

            if (bundle.getString("like-key") != null) {
                removeTopicFromPreferences(bundle.getString("like-key"));
            } else {
                removeTopicFromPreferences(bundle.getString("nid"));
            }

            frag.setArguments(mbundle);
            replaceFragment(frag);

        } else if (selectedFragment.equalsIgnoreCase("discussionView")) {

            // Same school fields as updateView. Here forumId and cid are optional: a parse failure
            // leaves the key out of the bundle instead of storing 0.
            DiscussionTopicListAndReplyListFragment frag = new DiscussionTopicListAndReplyListFragment();

            Bundle mbundle = new Bundle();
            mbundle.putLong("topicID", Long.valueOf(bundle.getString("nid")));
            mbundle.putLong("rid", Long.valueOf(bundle.getString("schoolId")));
            mbundle.putString("schoolName", bundle.getString("schoolName"));
            mbundle.putString("schoolAddress", bundle.getString("schoolAddress"));
            mbundle.putString("schoolWebsite", bundle.getString("schoolWebsite"));
            mbundle.putString("schoolTelephone", bundle.getString("schoolTelephone"));
            mbundle.putBoolean("schoolFavorite", bundle.getBoolean("schoolFavorite"));
            mbundle.putString("schoolCity", bundle.getString("schoolCity"));
            mbundle.putString("schoolState", bundle.getString("schoolState"));
            try {
                mbundle.putInt("forumId", Integer.valueOf(bundle.getString("forumId")));
            } catch (Exception e) {

            }

            try {
                mbundle.putInt("cid", Integer.valueOf(bundle.getString("cid")));
            } catch (Exception e) {

            }

            // Unlike the other topic branches, "notification" is set to "notification" rather than
            // "notify", and the category title is taken from the incoming "forumtitle".
            mbundle.putString("parentFragment", "TopicListFragment");
            mbundle.putString("notifcation_type", "discussion_notification");
            mbundle.putString("notification", "notification");
            mbundle.putString("categorytitle", bundle.getString("forumtitle"));
            try {
                mbundle.putInt("schoolReviewCount", Integer.valueOf(bundle.getString("schoolReviewCount")));
            } catch (Exception e) {
                mbundle.putInt("schoolReviewCount", 0);
            }
            try {
                mbundle.putInt("schoolReviewRating", Integer.valueOf(bundle.getString("schoolReviewRating")));
            } catch (Exception e) {
                mbundle.putInt("schoolReviewRating", 0);
            }

            if (bundle.getString("like-key") != null) {
                removeTopicFromPreferences(bundle.getString("like-key"));
            } else {
                removeTopicFromPreferences(bundle.getString("nid"));
            }
            frag.setArguments(mbundle);
            replaceFragment(frag);
        } else if (!selectedFragment.equalsIgnoreCase("fromBranch")) {
            selectFragmentFromSelectedMenu(0L);
        }

    }

    @Override
    public void selectFragmentFromSelectedMenu(long position) {
        // The parent runs first. abundle, with app set to "directory", is shared by most cases,
        // while cases 0, 1, 2 and 8 give their fragment a fresh empty bundle.
        super.selectFragmentFromSelectedMenu(position);

        Bundle abundle = new Bundle();
        abundle.putString("app", "directory");

        // This reads the inherited bundle field, not a parameter, so that field must be non-null
        // whenever a drawer click arrives. The value is stored but not used in this method.
        justregistered = bundle.getString("just_registered");

        // The long identifier is cast to int. There is no default case, so an unmatched value
        // makes no change beyond the parent call.
        switch ((int) position) {
            case 0:
                Fragment fragment = new HomeLandingFragment();
                Bundle hbundle = new Bundle();
                fragment.setArguments(hbundle);
                replaceFragment(fragment);
                break;
            case 1:
                Fragment fragment1 = new FilterFragment();
                Bundle fbundle = new Bundle();
                fragment1.setArguments(fbundle);
                replaceFragment(fragment1);
                break;
            case 2:
                Fragment fragment2 = new SchoolListFragment();
                Bundle sbundle = new Bundle();
                fragment2.setArguments(sbundle);
                replaceFragment(fragment2);
                break;
            case 3:
                // Only the learning menu adds "learningMenu" to the shared bundle, which is
                // created fresh on each call, so it never leaks into other cases.
                abundle.putString("learningMenu", "menu");
                Fragment fragment3 = new LearningMenuListFragment();
                fragment3.setArguments(abundle);
                replaceFragment(fragment3);
                break;
            case 4:
                Fragment fragment4 = new LearnCourseListFragment();
                fragment4.setArguments(abundle);
                replaceFragment(fragment4);
                break;
            case 5:
                Fragment fragment5 = new SettingsFragment();
                fragment5.setArguments(abundle);
                replaceFragment(fragment5);
                break;
            case 6:
                Fragment fragment6 = new HelpFragment();
                fragment6.setArguments(abundle);
                replaceFragment(fragment6);
                break;
            case 7:
                Fragment fragment7 = new UserViewProfileFragment();
                fragment7.setArguments(abundle);
                replaceFragment(fragment7);
                break;
            case 8:
                Fragment fragment8 = new EarnCreditFragment();
                Bundle fbundle1 = new Bundle();
                fragment8.setArguments(fbundle1);
                replaceFragment(fragment8);
                break;
            case 9:
                Fragment fragment9 = new CutoffMarkFragment();
                fragment9.setArguments(abundle); //pass the bundle
                replaceFragment(fragment9);
                break;
            case 10:
                Fragment fragment10 = new NotificationListFragment();
                fragment10.setArguments(abundle); //pass the bundle
                replaceFragment(fragment10);
                break;
            case 11:
                Fragment fragment11 = new DiscussionMenuListFragment();
                fragment11.setArguments(abundle); //pass the bundle
                replaceFragment(fragment11);
                break;
            case 12:
                Fragment fragment12 = new GeneralDiscussionListFragment();
                fragment12.setArguments(abundle); //pass the bundle
                replaceFragment(fragment12);
                break;
            case 13:
                Fragment fragment13 = new FriendsFragment();
                fragment13.setArguments(abundle); //pass the bundle
                replaceFragment(fragment13);
                break;
            case 14:
                Fragment fragment14 = new DirectMessagingListFragment();
                fragment14.setArguments(abundle); //pass the bundle
                replaceFragment(fragment14);
                break;
            case 15:
                Fragment fragment15 = new TestSelectionFragment();
                fragment15.setArguments(abundle); //pass the bundle
                replaceFragment(fragment15);
                break;
            case 16:
                Fragment fragment16 = new FlashCardSubjectListFragment();
                fragment16.setArguments(abundle); //pass the bundle
                replaceFragment(fragment16);
                break;
            case 17:
                // Case 17 opens a system chooser to share the invite text as plain text, with the
                // app name as subject; the current fragment stays.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.tellafriendMess));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_android));
                startActivity(Intent.createChooser(sendIntent,
                        getString(R.string.tell_a_friend_via)));
                break;
            case 18:
                Fragment fragment18 = new SubscriptionMenuListFragment();
                fragment18.setArguments(abundle); //pass the bundle
                replaceFragment(fragment18);
                break;
        }
    }

    @Override
    protected void onResume() {
        // Records the resume time under this activity's name before the parent onResume runs.
        AppStartTrace.setLauncherActivityOnResumeTime("com.gardemex.jambite.FragmentContainerActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Records the start time under this activity's name before the parent onStart runs.
        AppStartTrace.setLauncherActivityOnStartTime("com.gardemex.jambite.FragmentContainerActivity");
        super.onStart();
    }

}
