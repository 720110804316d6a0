/*
 * Shows one course's modules and lessons, with per-lesson download controls, a download summary
 * card and the subscription state, and sends taps on to other fragments through
 * FragmentContainerActivity. When the network is available, modules come from the REST API in
 * pages of ten; otherwise GetModulesFromDB reads the cached CourseModule rows. Both paths end in
 * doStuffWithCollectedModules, which caches the modules, totals lesson counts and sizes, and
 * appends them to the shared moduleList behind CourseModuleAdaptor. Downloads are handed to
 * RestClient, and local broadcasts named download_success and download_failed update each lesson's
 * status and the summary. The receiver is registered in onResume and unregistered in onPause, and
 * the instance is retained so loaded data outlives view recreation.
 */
package com.gardemex.jambite;

import android.Manifest;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.domain.CourseLesson;
import com.gardemex.jambite.domain.CourseModule;
import com.gardemex.jambite.gist.CourseDiscussionListFragment;
import com.gardemex.jambite.gist.CourseReviewListFragment;
import com.gardemex.jambite.messaging.CourseModuleWrapper;
import com.gardemex.jambite.messaging.JambiteCourseModuleItemRS;
import com.gardemex.jambite.messaging.JambiteCourseModuleLesson;
import com.gardemex.jambite.messaging.JambiteCourseModuleRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.service.LessonFileDownloadService;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.gardemex.utils.PermissionGrantedCallback;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the list's scroll listener, which drives paging, and as the activity's back handler
 * while the fragment is resumed.
 */
public class LearnCourseListModuleFragment extends Fragment implements
        AbsListView.OnScrollListener, IndexActivity.BackClickedCallbacks {
    private static final String TAG = "TopicListFragment";
    private static final int[] EMPTY_STATE_SET = {};
    private static final int[] GROUP_EXPANDED_STATE_SET = {android.R.attr.state_expanded};
    private static final int[][] GROUP_STATE_SETS = {EMPTY_STATE_SET, GROUP_EXPANDED_STATE_SET};
    ListView list;
    List<String> listDataHeader;
    HashMap<String, List<String>> listDataChild;
    RestClient rs;
    /**
     * Static, so every instance shares one list; onCreate clears it before loading. The adaptor
     * renders straight from this list, so anything appended shows up after notifyDataSetChanged.
     */
    public static ArrayList<JambiteCourseModuleItemRS> moduleList = new ArrayList<JambiteCourseModuleItemRS>();

    ImageLoader imageLoader;
    private List<JambiteCourseModuleItemRS> forumItemList = new ArrayList<JambiteCourseModuleItemRS>();
    CourseModuleAdaptor adaptor;
    Boolean isTopicStillLoading = false;
    Boolean isCategoryStillLoading = false;
    /**
     * True while a network or database load is in flight. onScroll checks it so that reaching the
     * bottom doesn't start a second request, and onCreateOptionsMenu uses it to restore the
     * spinner.
     */
    boolean isMyCourseStillLoading = false;
    /**
     * Offset sent with the next API request; it grows by 10 after each handled batch and is reset
     * to 0 by refresh.
     */
    int myCourseOffset = 0;
    /**
     * Set only when the last batch held exactly 10 modules, which means another page may exist.
     */
    boolean myCourseMoreReplies = false;
    Menu optionsMenu;
    private int lastExpandedPosition = -1;
    /**
     * Set once a load finishes, so a recreated view can apply the subscription state straight away
     * in onCreateView.
     */
    boolean loadedCourse=false;
    private Bundle bundle;
    private TextView courseTitle;
    private TextView courseDescription;
    private Button paybutton;
    private Spinner spinner;
    private TextView moduleDiscussion;
    private TextView moduleNotes;
    private TextView moduleQuiz;
    /**
     * Subscription status from the arguments, reread in onResume; compared with Active to decide
     * whether lessons and the bottom bar are unlocked.
     */
    private String status;
    Gson gson = new Gson();
    private boolean isFree=false;
    private boolean canPreview=false;
    List<CourseLesson> downloadedLessons= new ArrayList<>();
    CardView downloadSum;
    TextView lessSum;
    TextView fileSum;
    TextView downloadAllText;
    String cred;
    /**
     * Count of non-quiz lessons across loaded modules, whether or not they have a size string;
     * generateDownloadSummary compares it with the downloaded count from the database.
     */
    Integer totalLessons =0;
    /**
     * Sum, in bytes, of the size strings of non-quiz lessons, parsed by
     * generateBytesFromReadableFileSize using decimal units.
     */
    Long totalDownloadSize =0l;
    Long downloadedSize= 0l;
    boolean downloadSummaryGenerated = false;
    /**
     * Holds one of the three constants below and decides how the Download All button looks and
     * whether it is enabled.
     */
    int downloadAllStatus =0;
    final int ALL_LESSON_NOT_DOWNLOADED =0;
    final int ALL_LESSON_DOWNLOADED =1;
    final int ALL_LESSON_DOWNLOADING =2;
    LinearLayout downloadAll ;
    ImageView downloadAllImg;
    /**
     * Subscription status captured when the view is built; setPaymentView and
     * displayDownloadSummary read this copy.
     */
    String pstatus;
    public LearnCourseListModuleFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is the RestClient, which supplies the API service, the database
        // helper, the network check and the download and permission helpers.
        rs = (RestClient) getActivity().getApplication();
        bundle = getArguments();
        isFree=bundle.getBoolean("isFree");

        status=bundle.getString("subStatus");
         cred = Utils.loadCredentials(getActivity().getApplicationContext());
        // Clearing the static list drops any modules a previous instance left behind.
        this.moduleList.clear();
        canPreview=bundle.getBoolean("isCanPreview");
        // The instance is retained across configuration changes, so lists, counters and flags
        // survive. onCreateView then rebuilds the views and restores their state from loadedCourse
        // and downloadSummaryGenerated.
        setRetainInstance(true);
        imageLoader = new ImageLoader(getActivity().getApplicationContext());
        adaptor = new CourseModuleAdaptor(getActivity().getApplicationContext(),moduleList);
        bManager= LocalBroadcastManager.getInstance(getActivity());
        // Online, the first page is fetched from the API; offline, the modules cached by an
        // earlier doStuffWithCollectedModules are replayed.
        if(rs.isNetworkAvailable()){
            getCourseModules();
        }else{
            if(getModulesFromDB==null){
                getModulesFromDB = new GetModulesFromDB();
            }
            getModulesFromDB.execute();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        // Reuses the review menu and hides its search, add-review and add-topic items; the refresh
        // item is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.review_menu, menu);
        if (menu != null) {
            MenuItem reload = menu.findItem(R.id.action_search);
            reload.setVisible(false);
            MenuItem ratings = menu.findItem(R.id.action_add_review);
            ratings.setVisible(false);
            MenuItem newitem = menu.findItem(R.id.action_add_topic);
            newitem.setVisible(false);
        }
        // The menu can be built after a load has started, so the spinner state is restored from
        // the loading flag.
        if (isMyCourseStillLoading) {
            setRefreshActionButtonState(true);
        }else{
            setRefreshActionButtonState(false);
        }
    }
    /**
     * While loading, shows a progress layout as the refresh item's action view, and clears it
     * afterwards. Does nothing before the menu exists.
     */
    public void setRefreshActionButtonState(boolean refreshing) {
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

    @Override
    public void onPause() {

        super.onPause();
        FragmentContainerActivity.currentFragment = null;
        // Pairs with registerReceiver in onResume. Broadcasts sent while paused are missed;
        // onResume makes up for this by regenerating the summary from the database.
        bManager.unregisterReceiver(broadcastReceiver);
        System.out.println("on pause called now");
    }
    @Override
    public void onDestroyView(){
        super.onDestroyView();
        FragmentContainerActivity.currentFragment = null;
        ((FragmentContainerActivity) getActivity()).setBackClickedCallback(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        // Set while resumed; onPause and onDestroyView clear it again.
        FragmentContainerActivity.currentFragment = "LEARN_COURSE_LIST_FRAGMENT";
        status=bundle.getString("subStatus");
        System.out.println("status in module list is : "+bundle.getString("subStatus"));
        ((FragmentContainerActivity)getActivity()).setBackClickedCallback(this);
        System.out.println("on resume called now");
        try {
            adaptor.notifyDataSetChanged();
            // The summary is rebuilt from database counts so that downloads finished while paused
            // are shown. Any exception thrown while refreshing is ignored.
            generateDownloadSummary();
        }catch (Exception e){

        }
    }
    @Override
    public void onBackPressedCallback() {

        // When the screen was opened from a notification, back goes to the course detail screen
        // with the same arguments instead of returning to the previous screen.
        String notify =  bundle.getString("notification");
        if(notify!=null){
            Fragment frag = new LearnCourseDetailFragment();
            frag.setArguments(bundle);
            ((FragmentContainerActivity)getActivity()).replaceFragment(frag);
        }else{
            ((FragmentContainerActivity)getActivity()).goBack();
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView listView, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        if (listView == list) {
            // Zero when the last row is on screen. For example, 12 rows in total with row 5 first
            // visible and 7 rows visible gives 12 - (5 + 7) = 0. The header view counts as a row.
            final int lastItem = totalItemCount - (firstVisibleItem + visibleItemCount);
            // Requests the next page only when no load is running and the last batch was full.
            if (lastItem == 0 && !isMyCourseStillLoading && myCourseMoreReplies) {
                getCourseModules();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_menu_refresh:
                // Refresh starts from scratch: the offset, the list and the size counters are
                // reset, so doStuffWithCollectedModules does not add the same lessons to the
                // totals twice.
                myCourseOffset = 0;
                moduleList.clear();
                totalDownloadSize =0l;
                downloadedSize= 0l;
                totalLessons =0;
                downloadSummaryGenerated = false;
                // Stays hidden until setDiscussionView shows it again for the reloaded modules.
                bottomView.setVisibility(View.GONE);
                if(rs.isNetworkAvailable()){
                    getCourseModules();
                }else{
                    // A new task is created every time, because an AsyncTask instance can execute
                    // only once.
                    getModulesFromDB = new GetModulesFromDB();
                    getModulesFromDB.execute();
                }
            break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    LinearLayout bottomView;
    Button discussion;
    Button rateCourse;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.learn_course_modules_list, container, false);
        // Inflated without a parent because addHeaderView attaches it to the list, where it
        // becomes the first row.
        final View headerView = inflater.inflate(R.layout.course_list_module_header, null, false);
        bottomView=(LinearLayout)rootView.findViewById(R.id.bottomView);
        bottomView.setVisibility(View.GONE);
        discussion=(Button)rootView.findViewById(R.id.discussion);
        discussion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The discussion screen gets a new bundle holding only the course id and title,
                // while the review and enroll screens receive this fragment's own arguments.
                Bundle b = new Bundle();
                b.putInt("courseId", bundle.getInt("course"));
                b.putString("courseTitle", bundle.getString("courseTitle"));
                Fragment frag = new CourseDiscussionListFragment();
                frag.setArguments(b);
                ((FragmentContainerActivity) getActivity()).setHomeActive(false);
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag);

            }
        });
        rateCourse=(Button)rootView.findViewById(R.id.rateCourse);
        rateCourse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment frag = new CourseReviewListFragment();
                frag.setArguments(bundle);
                ((FragmentContainerActivity)getActivity()).replaceFragment(frag);
            }
        });


        list = (ListView) rootView.findViewById(R.id.lvExp);
        courseTitle = (TextView) headerView.findViewById(R.id.title);
        // Requires courseTitle in the arguments; calling toUpperCase on a missing title would
        // throw.
        courseTitle.setText(Html.fromHtml(Utils.returnHtmlVersionOfString(bundle.getString("courseTitle").toUpperCase())));
        courseDescription = (TextView) headerView.findViewById(R.id.description);

        paybutton= (Button) headerView.findViewById(R.id.actionButton);
        pstatus =  bundle.getString("subStatus");
        paybutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment frag = new EnrollCourseDetailFragment();
                frag.setArguments(bundle);
                ((FragmentContainerActivity)getActivity()).replaceFragment(frag);
            }
        });
        // Hidden by default; setPaymentView sets its visibility once modules have loaded, and it
        // runs here directly when a retained instance has already loaded them.
        paybutton.setVisibility(View.GONE);
        if(loadedCourse){
                setPaymentView();
        }


        list.addHeaderView(headerView);
        list.setAdapter(adaptor);
        list.setOnScrollListener(this);
        // Reapplies the bottom bar for a retained instance that already holds modules.
        setDiscussionView();
        downloadSum = (CardView)rootView.findViewById(R.id.downloadSum);
        lessSum = (TextView)rootView.findViewById(R.id.lessSum);
        fileSum= (TextView)rootView.findViewById(R.id.fileSum);
        downloadAll = (LinearLayout)rootView.findViewById(R.id.downloadAll);
        downloadAllText = (TextView)rootView.findViewById(R.id.downloadAllText);
        downloadAllImg =(ImageView)rootView.findViewById(R.id.downloadAllImg);

        downloadAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From Android 6.0 storage access is a runtime permission.
                // checkPermissionAndDownload returns true when it had to ask, so the download
                // waits for the granted callback; false means nothing was asked and the download
                // runs now.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!checkPermissionAndDownload(
                            new PermissionGrantedCallback() {
                                @Override
                                public void onPermissionGranted() {
                                    runDownloadAll();
                                }
                            })) {
                        runDownloadAll();
                    }
                } else {
                    runDownloadAll();
                }

            }
        });
        // The card appears only for free courses or Active subscriptions, and only after a summary
        // has counted at least one downloaded lesson.
        if(downloadSummaryGenerated){
            if(isFree || pstatus.equalsIgnoreCase("Active")){
                displayDownloadSummary();
            }else{
                downloadSum.setVisibility(View.GONE);
            }

        }else{
            downloadSum.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * Starts a download for each non-quiz lesson that has a size string and status 0, and marks it
     * 1 so the row shows progress and a second tap skips it. Lessons at status 1 or 2 are left
     * alone.
     */
    private void runDownloadAll() {
        for (int i = 0 ; i < moduleList.size() ; i++)
        {
            for(int j=0 ; j<moduleList.get(i).getLessons().size();j++){
                JambiteCourseModuleLesson lesson =moduleList.get(i).getLessons().get(j);
                if(!lesson.getType().equals("Quiz")) {
                    if (lesson.getFileSize() != null && !lesson.getFileSize().isEmpty()) {
                        if(lesson.getDownloadStatus()==0){
                            String s = getString(R.string.base_url) + "jambiteCourse/downloadLesson?id="+lesson.getId();
                            rs.downloadLessonFile(lesson,bundle);
                            lesson.setDownloadStatus(1);
                            adaptor.notifyDataSetChanged();
                        }
                    }
                }

            }

        }
        // 2 is ALL_LESSON_DOWNLOADING. The button stays disabled until generateDownloadSummary
        // reports all lessons downloaded, none downloaded, or none still downloading.
        downloadAllStatus = 2;
        downloadAllImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_get_app_black_dis_24dp));
        downloadAll.setEnabled(false);
        downloadAllText.setTextColor(Color.parseColor("#b3afaf"));
        downloadAllText.setText("Downloading");
    }

    /**
     * Asks RestClient to add WRITE_EXTERNAL_STORAGE to the list if it is needed; a non-empty list
     * starts the request, with the callback to run once it is granted. Returns whether a request
     * was made.
     */
    public boolean checkPermissionAndDownload(PermissionGrantedCallback permissionGrantedCallback) {
        ArrayList<String> permissionsList = new ArrayList<>();
        rs.addPermission(getActivity(),permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean requested = false;
        if(permissionsList.size()>0){
            rs.initPermission(getActivity(),permissionsList, permissionGrantedCallback);
            requested = true;
        }
        return requested;
    }
    /**
     * Shows the discussion and rating bar only when modules are loaded and the course is free or
     * the subscription is Active. It also sets a bottom margin of 125 on the list so the bar
     * doesn't cover the last rows.
     */
    private void setDiscussionView() {
        if (moduleList.size() > 0) {
            if(status.equalsIgnoreCase("Active")||isFree) {

                if (bottomView != null) {
                    bottomView.setVisibility(View.VISIBLE);
                    final ViewGroup.MarginLayoutParams params =
                            (ViewGroup.MarginLayoutParams) list.getLayoutParams();
                    params.setMargins(0, 0, 0, 125);
                } else if (list != null) {
                    list.setPadding(0,0,0,0);

                    ViewGroup.MarginLayoutParams params =
                            (ViewGroup.MarginLayoutParams) list.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Returns true if any lesson in any loaded module is marked seen.
     */
    private boolean checkSeenALesson() {
        boolean someSeen = false;
        for (int i = 0; i < moduleList.size(); i++) {
            for (int j = 0; j < moduleList.get(i).getLessons().size(); j++) {
                if (moduleList.get(i).getLessons().get(j).isSeen()) {
                    someSeen = true;
                    break;
                }
            }
        }
        return someSeen;
    }
    /**
     * Chooses the header message and pay button from pstatus. Active hides both; Pending or
     * Confirm shows the pending message; any other status shows the subscribe message and the pay
     * button, unless the arguments carry disablePayment set to yes. Free courses hide both.
     */
    private void setPaymentView(){
        if(Utils.isFragmentUIActive(this)) {
            if (paybutton != null) {
                if (!isFree) {

                    if (pstatus.equalsIgnoreCase("Active")) {
                        courseDescription.setVisibility(View.GONE);
                        paybutton.setVisibility(View.GONE);
                    } else if (pstatus.equalsIgnoreCase("Pending") || pstatus.equalsIgnoreCase("Confirm")) {
                        courseDescription.setText(getString(R.string.course_subscription_pending_message));
                        paybutton.setVisibility(View.GONE);
                    } else {
                        String disablePayment = bundle.getString("disablePayment");
                        if(disablePayment!=null && disablePayment.equals("yes")) {
                            paybutton.setVisibility(View.GONE);
                        }else{
                            paybutton.setVisibility(View.VISIBLE);
                        }
                        courseDescription.setText(getString(R.string.need_to_subscribe_message));
                    }
                } else {
                    courseDescription.setVisibility(View.GONE);
                    paybutton.setVisibility(View.GONE);
                }
            }
        }
    }


    //Preparing the list data
    private void prepareListData() {
        listDataHeader = new ArrayList<String>();

    }

    public void onClick(View v) {

    }


    // Loads the cached modules of the course from the local database
    private class GetModulesFromDB extends AsyncTask<String, Void, String> {
        /**
         * Parsed modules are collected apart from the fragment's static list, so the shown list
         * changes only in onPostExecute on the UI thread.
         */
        List<JambiteCourseModuleItemRS> moduleList = new ArrayList<JambiteCourseModuleItemRS>();
        @Override
        protected String doInBackground(String... params) {
            // Rows are filtered by course id and by the saved credentials, which keeps each user's
            // cache separate.
            List<CourseModule> modules = CourseModule.getModulesForCourse(rs.getDbHelper(),bundle.getInt("course"),cred);
            for(CourseModule c : modules ){
                // Each row stores a whole module as the JSON that doStuffWithCollectedModules
                // wrote.
                JambiteCourseModuleItemRS item = gson.fromJson(c.getModuleBody(),JambiteCourseModuleItemRS.class);
                moduleList.add(item);
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
            setRefreshActionButtonState(false);
            isMyCourseStillLoading = false;
            loadedCourse = true;
            setPaymentView();
            // An empty cache leaves the list unchanged; the spinner and loading flag have already
            // been cleared above.
            if(moduleList.size()>0){
                // Passing true advances the offset and sets myCourseMoreReplies when exactly ten
                // modules came back, so scrolling to the end then calls getCourseModules.
                doStuffWithCollectedModules(moduleList,true);
            }
            isMyCourseStillLoading = false;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work and empties the task's own list.
            moduleList.clear();
            isMyCourseStillLoading = true;
            setRefreshActionButtonState(true);
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }
    }
    GetModulesFromDB getModulesFromDB;
    /**
     * Hands the lesson and the arguments to RestClient's downloadLessonFile, then swaps the row's
     * download button for its progress bar. The lesson's own status is not changed here; the
     * result arrives later as a broadcast.
     */
    public void downloadLesson(final ProgressBar progress,final ImageButton downloadButton, final JambiteCourseModuleLesson item) {
        String s = getString(R.string.base_url) + "jambiteCourse/downloadLesson?id="+item.getId();
        rs.downloadLessonFile(item,bundle);
        if(progress != null) {

            progress.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
        }
    }

    LocalBroadcastManager bManager;
    /**
     * Applies download results to the lesson in moduleList with the matching id: success sets
     * status 2, and failure resets it to 0 so the download button comes back. The break exits only
     * the lesson loop, so the remaining modules are still scanned.
     */
    private BroadcastReceiver broadcastReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("download notification gotten");
            if(intent.getAction().equals("download_success")){
                System.out.println("download success");
                // The DownloadRequest parcel carries the id of the lesson to match.
                LessonFileDownloadService.DownloadRequest download = intent.getParcelableExtra("download");

                for(JambiteCourseModuleItemRS module : moduleList){
                    for(JambiteCourseModuleLesson lesson : module.getLessons()){
                        if(lesson.getId() == download.getId()){
                            lesson.setDownloadStatus(2);
                            break;
                        }
                    }
                }
                // Redraws the rows and recomputes the summary, which reads the downloaded count
                // from the database.
                adaptor.notifyDataSetChanged();
                generateDownloadSummary();
            }else if(intent.getAction().equals("download_failed")){
                System.out.println("download failed");
                String message = intent.getStringExtra("message");
                LessonFileDownloadService.DownloadRequest download = intent.getParcelableExtra("download");
                for(JambiteCourseModuleItemRS module : moduleList){
                    for(JambiteCourseModuleLesson lesson : module.getLessons()){
                        if(lesson.getId() == download.getId()){
                            lesson.setDownloadStatus(0);
                            if(Utils.isFragmentUIActive(LearnCourseListModuleFragment.this)) {
                                // A failure message containing "space left" gets a storage toast;
                                // any other failure is reported as a connection problem. No toast
                                // appears when the fragment's UI isn't active.
                                if (message.contains("space left")) {
                                    Toast.makeText(getActivity().getApplicationContext(), "No space left on device to save " + lesson.getTitle(), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity().getApplicationContext(), "Could not download " + lesson.getTitle() + " Please check your connection", Toast.LENGTH_LONG).show();
                                }
                            }
                            break;
                        }
                    }
                }
                adaptor.notifyDataSetChanged();
                generateDownloadSummary();
            }
        }
    };
    /**
     * Listens on the app-local broadcast manager for the two download actions the receiver
     * handles.
     */
    private void registerReceiver(){
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("download_success");
        intentFilter.addAction("download_failed");
        bManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Rebuilds downloadedSize and downloadAllStatus from the lessons the database marks as
     * downloaded for this course and user, then redraws the card. For example, with totalLessons
     * at 4 and two downloaded lessons of 10 MB and 5 MB, downloadedSize becomes 15,000,000 and the
     * card reads "2/4 lessons downloaded".
     */
    private void generateDownloadSummary() {

        // Reset on every call so sizes from earlier calls are not added again.
        downloadedSize= 0l;
        downloadedLessons = CourseLesson.getLessonsDownloaded(rs.getDbHelper(),bundle.getInt("course"),cred);
        if(downloadedLessons.size()>0){
            // When every lesson is downloaded, the stored total is used as is, so the two sizes
            // shown match exactly. Partial progress sums each lesson's parsed size. It keeps
            // downloadAllStatus while a lesson is still downloading, so a running download-all
            // keeps showing "Downloading".
            if(downloadedLessons.size()== totalLessons.intValue()){
                downloadedSize = totalDownloadSize;
                downloadAllStatus = ALL_LESSON_DOWNLOADED;
            }else{
                for(CourseLesson lesson : downloadedLessons){
                    downloadedSize=  downloadedSize + generateBytesFromReadableFileSize(lesson.getFileSize());
                }
                if(!isAnyLessonDownloading()){
                    downloadAllStatus = ALL_LESSON_NOT_DOWNLOADED;
                }
            }
            downloadSummaryGenerated =true;
        }else{
            // With nothing downloaded, the button goes back to Download All and
            // downloadSummaryGenerated keeps its previous value.
            downloadAllStatus = ALL_LESSON_NOT_DOWNLOADED;
        }
        displayDownloadSummary();
    }

    /**
     * A lesson at status 1 has had a download started and no result broadcast yet.
     */
    private boolean isAnyLessonDownloading() {
        for (JambiteCourseModuleItemRS module : moduleList) {
            for (JambiteCourseModuleLesson lesson : module.getLessons()) {
                if (lesson.getDownloadStatus() == 1) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Draws the card from the current counters. A null lessSum means the views aren't built yet,
     * and the card stays hidden.
     */
    public void displayDownloadSummary(){
        if(Utils.isFragmentUIActive(this)) {
            if (!isFree && !pstatus.equalsIgnoreCase("Active")) {
                downloadSum.setVisibility(View.GONE);
            } else {
                if (lessSum != null) {
                    lessSum.setText(downloadedLessons.size() + "/" + totalLessons + " lessons downloaded");
                    fileSum.setText(generateReadableFileSizeFromByte(downloadedSize) + "/" + generateReadableFileSizeFromByte(totalDownloadSize));
                    // Courses with no sized lessons hide the card.
                    downloadSum.setVisibility(totalDownloadSize > 0 ? View.VISIBLE : View.GONE);
                    // Downloaded and Downloading both disable the button and grey it out; any
                    // other status enables it in blue.
                    if (downloadAllStatus == ALL_LESSON_DOWNLOADED) {
                        downloadAllImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_check_black_24dp));
                        downloadAll.setEnabled(false);
                        downloadAllText.setTextColor(Color.parseColor("#b3afaf"));
                        downloadAllText.setText("Downloaded");
                    } else if (downloadAllStatus == ALL_LESSON_DOWNLOADING) {
                        downloadAllImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_get_app_black_dis_24dp));
                        downloadAll.setEnabled(false);
                        downloadAllText.setTextColor(Color.parseColor("#b3afaf"));
                        downloadAllText.setText("Downloading");
                    } else {
                        downloadAllImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_get_app_black_24dp));
                        downloadAll.setEnabled(true);
                        downloadAllText.setTextColor(Color.parseColor("#1565C0"));
                        downloadAllText.setText("Download All");
                    }
                } else {
                    downloadSum.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The parameter shadows the static field, and this.moduleList is the shown list. For each
     * module, a CourseModule row holding the module's JSON is inserted or updated, keyed by server
     * id and user, so GetModulesFromDB can replay it offline.
     */
    private void doStuffWithCollectedModules(List<JambiteCourseModuleItemRS> moduleList, boolean running) {
       for (JambiteCourseModuleItemRS module : moduleList){
           int modId = module.getId();
           String modAsString = gson.toJson(module);
           CourseModule mod = CourseModule.find(module.getId(),rs.getDbHelper(),cred);
           if(mod == null){
               mod = new CourseModule();
               mod.setServerId(module.getId());
               mod.setModuleBody(modAsString);
               mod.setCourseId(bundle.getInt("course"));
               mod.setUser(cred);
               CourseModule.insert(mod,rs.getDbHelper());
           }else{
               mod.setModuleBody(modAsString);
               CourseModule.update(mod,rs.getDbHelper());
           }
           // Each non-quiz lesson adds one to totalLessons. Only lessons with a size string add
           // bytes and get a CourseLesson row, created with status 0 if missing. The stored status
           // is copied back onto the lesson so that a reload still shows earlier downloads,
           // finished or in progress.
           for (JambiteCourseModuleLesson lesson : module.getLessons()) {
               if (!lesson.getType().equals("Quiz")) {
                   // The null checks set the boxed counters to zero before they are incremented.
                   if(totalLessons == null){
                       totalLessons =0;
                   }
                   totalLessons++;
                   if(totalDownloadSize == null){
                       totalDownloadSize=0l;
                   }
                   if (lesson.getFileSize() != null && !lesson.getFileSize().isEmpty()) {

                       this.totalDownloadSize = totalDownloadSize + generateBytesFromReadableFileSize(lesson.getFileSize());
                       CourseLesson courseLesson = CourseLesson.find(lesson.getId(), cred, rs.getDbHelper());
                       if(courseLesson == null){
                           courseLesson = new CourseLesson();
                           courseLesson.setCanPreview(lesson.isCanPreview());
                           courseLesson.setServerId(lesson.getId());
                           courseLesson.setFileSize(lesson.getFileSize());
                           courseLesson.setFolderPath("");
                           courseLesson.setHasQuiz(lesson.isHasQuiz());
                           courseLesson.setIndex(lesson.getIndex());
                           courseLesson.setModuleServerId(modId);
                           courseLesson.setCourseServerId(bundle.getInt("course"));
                           courseLesson.setQuiz(lesson.getQuiz());
                           courseLesson.setSeen(lesson.isSeen());
                           courseLesson.setDownloaded(false);
                           courseLesson.setUser(cred);
                           courseLesson.setDownloadStatus(0);
                           CourseLesson.insert(courseLesson,rs.getDbHelper());
                       }
                       lesson.setDownloadStatus(courseLesson.getDownloadStatus());
                   }
               }
           }
       }
       // The summary is computed before the new modules join the shown list, so at this point
       // isAnyLessonDownloading checks only modules that were already there.
       this.generateDownloadSummary();
       this.moduleList.addAll(moduleList);
       setDiscussionView();
       if (running) {
           myCourseOffset += 10;
           // A full page of 10 suggests there are more modules. For example, 10 returned sets the
           // flag and the next request uses offset 10, while 7 returned clears it.
           myCourseMoreReplies = !(moduleList == null || moduleList.size() != 10);
       } else {
           myCourseMoreReplies = false;
       }

       // Rows are redrawn only when there is something to show and both the list view and the
       // activity exist.
       if (this.moduleList != null && this.moduleList.size() > 0) {

           if (list != null) {

               if(getActivity() != null) {
                   adaptor.notifyDataSetChanged();
               }
           }
       }

    }
    /**
     * Requests the page at myCourseOffset for this course, with a Basic authorization header built
     * from the saved credentials. Failure only clears the loading state; the list and offset are
     * unchanged, so the same page can be requested again.
     */
    public void getCourseModules() {

        isMyCourseStillLoading = true;

        setRefreshActionButtonState(true);
        rs.apiService.getCourseModule("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),  bundle.getInt("course"), myCourseOffset,new Callback<JambiteCourseModuleRS>() {
            @Override
            public void failure(RetrofitError arg0) {
                setRefreshActionButtonState(false);
                isMyCourseStillLoading = false;
            }

            @Override
            public void success(JambiteCourseModuleRS result, Response arg1) {
                setRefreshActionButtonState(false);
                isMyCourseStillLoading = false;
                loadedCourse = true;
                // Payment state is applied once the load ends, even when the response reports no
                // success.
                setPaymentView();
                // Only a successful response is cached and appended.
                if(result.getSuccess()) {
                    doStuffWithCollectedModules(result.getModules(),true);
                }
                isMyCourseStillLoading = false;
            }
        });

    }

    /**
     * Parses strings such as "12 MB": the text before the first space must be a whole number, and
     * the rest is the unit. KB, MB and GB multiply by powers of 1000, so "12 MB" gives 12,000,000;
     * any other unit leaves the number as bytes. With no space, substring(0, -1) throws, and a
     * decimal such as 1.5 makes parseLong throw.
     */
    private long generateBytesFromReadableFileSize(String byteDATA) {

        String data = byteDATA.substring(0,byteDATA.indexOf(" "));
         data =data.trim();
        String unit = byteDATA.substring(byteDATA.indexOf(" "));
        unit= unit.trim();
        long mainData = Long.parseLong(data);
        if(unit.equalsIgnoreCase("KB")){
            mainData = mainData*1000l;
        }else if(unit.equalsIgnoreCase("MB")){
            mainData = mainData* 1000000l;
         }else if(unit.equalsIgnoreCase("GB")){
        mainData = mainData* 1000000000l;
        }
        return mainData;

    }
    /**
     * Formats bytes with decimal units and no fractional digits; values under 1000 print as bytes,
     * such as "999 B". Otherwise the exponent is the floor of the base-1000 logarithm and picks a
     * prefix from kMGTPE: 25,000,000 gives exponent 2, prefix M and "25 MB". Kilobytes print with
     * a lowercase k.
     */
    public static String generateReadableFileSizeFromByte(long bytes) {
        int unit = 1000;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ("") + "kMGTPE".charAt(exp-1);
        return String.format("%.0f %sB", bytes / Math.pow(unit, exp), pre);
    }


    /**
     * Renders one row per module with a child view for each lesson; every getView call builds the
     * row from scratch instead of reusing convertView.
     */
    public class CourseModuleAdaptor extends ArrayAdapter<JambiteCourseModuleItemRS> {
        HashMap<String, Integer> alphaIndexer;
        String[] sections;
        LayoutInflater inflater;

        public CourseModuleAdaptor(Context context, ArrayList<JambiteCourseModuleItemRS> items) {
            super(context, android.R.layout.simple_list_item_1, items);
             inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Returns 1 for every position.
         */
        public int getSectionForPosition(int position) {
            return 1;
        }


        public Object[] getSections() {
            return sections;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

           final JambiteCourseModuleItemRS res = getItem(position);
            View view = inflater.inflate(R.layout.learn_course_module_row, parent, false);
            Gson gson = new Gson();
            // The whole loaded module list is serialized once per row and given to the lesson
            // screen, so that screen receives every module, not only this one.
            CourseModuleWrapper wrapper = new CourseModuleWrapper();
            wrapper.setModuleList(moduleList);
            final String modules = gson.toJson(wrapper);
            TextView courseTitle = (TextView) view.findViewById(R.id.courseTitle);
            courseTitle.setText(res.getTitle());
            LinearLayout holder = (LinearLayout) view
                    .findViewById(R.id.moduleContentHolder);
            if (res.getLessons().size()!=0) {
                int ind = 0;
                for (final JambiteCourseModuleLesson item : res.getLessons()) {
                    // A lesson that hasn't been checked against the database and isn't seen takes
                    // the seen flag stored in its CourseLesson row, if one exists.
                    if(!item.isCheckedWithDb() && !item.isSeen()){// check the seen status of the lesson in the db and apply it
                        CourseLesson clesson = CourseLesson.find(item.getId(),cred,rs.getDbHelper());
                        if(clesson != null){
                            item.setSeen(clesson.isSeen());
                        }
                    }
                    View view1 = inflater.inflate(R.layout.learn_course_module_items, null);
                    ImageView icon= (ImageView)view1.findViewById(R.id.iconView);
                    TextView nameView= (TextView)view1.findViewById(R.id.moduleName);
                    // Quizzes are labelled with their quiz text and other lessons with their
                    // title.
                    if(item.getType().equals("Quiz")){
                        nameView.setText(Html.fromHtml(Utils.returnHtmlVersionOfString(item.getQuiz())));
                    }else {
                        nameView.setText(Html.fromHtml(Utils.returnHtmlVersionOfString(item.getTitle())));
                    }
                    TextView downloadSize = (TextView)view1.findViewById(R.id.downloadSize);

                    downloadSize.setVisibility(View.VISIBLE);
                    final ImageButton downloadButton = (ImageButton)view1.findViewById(R.id.downloadButton);
                    final ProgressBar progress=(ProgressBar)view1.findViewById(R.id.progress);
                    // Uses the same permission flow as Download All before downloading this one
                    // lesson.
                    downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                                if(!checkPermissionAndDownload(new PermissionGrantedCallback() {
                                    @Override
                                    public void onPermissionGranted() {
                                        downloadLesson(progress,downloadButton, item);
                                    }
                                })) {
                                    downloadLesson(progress, downloadButton, item);
                                }
                            }else{
                                downloadLesson(progress,downloadButton, item);
                            }
                        }
                    });
                    ImageView downloaded = (ImageView)view1.findViewById(R.id.downloaded);
                    // Download controls appear only for non-quiz lessons with a size. Status 1
                    // shows the progress bar and status 0 the download button, each with a check
                    // only if the lesson is seen; status 2 shows a refresh icon and a check,
                    // doubled when the lesson is also seen.
                    if(!item.getType().equals("Quiz") && item.getFileSize() != null && !item.getFileSize().isEmpty()) {
                        downloadSize.setText(item.getFileSize());
                        if (item.getDownloadStatus() != 2) {
                            if (item.getDownloadStatus() == 1) {
                                downloadButton.setVisibility(View.GONE);
                                progress.setVisibility(View.VISIBLE);
                            }else if(item.getDownloadStatus() == 0){
                                progress.setVisibility(View.GONE);
                                downloadButton.setVisibility(View.VISIBLE);
                                downloadButton.setImageResource(R.drawable.ic_get_app_black_24dp);
                            }
                            if (item.isSeen()) {
                                downloaded.setVisibility(View.VISIBLE);
                                downloaded.setImageResource(R.drawable.ic_check_24dp);
                            } else {
                                downloaded.setVisibility(View.INVISIBLE);
                            }
                        }else{
                            progress.setVisibility(View.GONE);
                            downloadButton.setImageResource(R.drawable.ic_refresh_app_black_24dp);
                            downloaded.setVisibility(View.VISIBLE);
                            if (item.isSeen()) {
                                downloaded.setImageResource(R.drawable.ic_done_all_black_24dp);
                            } else {
                                downloaded.setImageResource(R.drawable.ic_check_black_24dp);
                            }
                        }

                    }else{
                        downloadSize.setVisibility(View.INVISIBLE);
                        downloadButton.setVisibility(View.INVISIBLE);
                        progress.setVisibility(View.GONE);
                        downloaded.setVisibility(View.INVISIBLE);
                    }
                    // Types not listed here keep the layout's default icon.
                    if(item.getType().equals("Note")){
                        icon.setImageResource(R.drawable.ic_insert_drive_file_24dp);
                    }else if(item.getType().equals("Audio")){
                        icon.setImageResource(R.drawable.ic_volume_up_24dp);
                    }else if(item.getType().equals("SlideShow")){
                        icon.setImageResource(R.drawable.ic_slideshow_24dp);
                    }else if(item.getType().equals("NoteAndAudio")){
                        icon.setImageResource(R.drawable.ic_volume_up_24dp);
                    }else if(item.getType().equals("Quiz")){
                        icon.setImageResource(R.drawable.ic_border_color_24dp);
                    }else if(item.getType().equals("Discussion")){
                        icon.setImageResource(R.drawable.ic_comment_24dp);
                    }

                    // The lesson's position among all of this module's lessons, quizzes included,
                    // passed on as lesson_index.
                    final int innerIndex = ind;
                    // Lessons open when the subscription is Active, the course is free or the
                    // lesson allows preview; otherwise the row is greyed out and its download
                    // controls are hidden.
                    if(status.equalsIgnoreCase("Active") || isFree||item.isCanPreview()){
                        view1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                    // These keys are written into this fragment's own arguments
                                    // bundle, which is then passed to the lesson screen.
                                    bundle.putLong("module_id", res.getId());
                                    bundle.putInt("lesson_index", innerIndex);
                                    bundle.putString("modules", modules);
                                    Fragment frag = new LearningCourseMainFragment();
                                    frag.setArguments(bundle);
                                    ((FragmentContainerActivity) getActivity()).setHomeActive(true);
                                    ((FragmentContainerActivity) getActivity()).replaceFragment(frag);

                            }
                        });
                    }else{
                        // Locked rows get no click listener, and the icon chosen above is replaced
                        // with its disabled variant.
                        downloadButton.setVisibility(View.GONE);
                        downloaded.setVisibility(View.GONE);
                        view1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        nameView.setTextColor(Color.parseColor("#dadada"));
                        if(item.getType().equals("Note")){
                            icon.setImageResource(R.drawable.ic_insert_drive_file_24dp_disabled);
                        }else if(item.getType().equals("Audio")){
                            icon.setImageResource(R.drawable.ic_volume_up_24dp_disabled);
                        }else if(item.getType().equals("SlideShow")){
                            icon.setImageResource(R.drawable.ic_slideshow_24dp_disabled);
                        }else if(item.getType().equals("NoteAndAudio")){
                            icon.setImageResource(R.drawable.ic_volume_up_24dp_disabled);
                        }else if(item.getType().equals("Quiz")){
                            icon.setImageResource(R.drawable.ic_border_color_24dp_disabled);
                        }else if(item.getType().equals("Discussion")){
                            icon.setImageResource(R.drawable.ic_comment_24dp_disabled);
                        }
                    }
                    ind++;
                    holder.addView(view1,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                }

            }
            return view;
        }
    }

}
