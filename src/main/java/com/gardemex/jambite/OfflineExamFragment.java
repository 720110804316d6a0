/*
 * Lets the user pick past-question tests, grouped in named lists, see running totals of count,
 * cost and size, then pay for and download them for offline use. Data comes through the REST
 * client on the application object as an OfflineExamsRS. parseAndGenerateData turns it into
 * OfflineExamData groups held in examData, which the inner expandable adapter displays. The
 * exam-type spinner reloads the list by type. Checking rows flips flags on the model, and
 * generateTotals recomputes the summary bar from those flags. Submit subscribes the selected ids
 * with the server and hands them to OfflineDownloadService, whose local broadcast marks the tests
 * downloaded; the flags pageDataLoading and isDownloading decide what the views show.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.jambite.messaging.ExamTypeItemRS;
import com.gardemex.jambite.messaging.ExamsWrapper;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.OfflineDownloadResult;
import com.gardemex.jambite.messaging.OfflineDownloadResultWrapper;
import com.gardemex.jambite.messaging.OfflineExamData;
import com.gardemex.jambite.messaging.OfflineExamsRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.SubjectItemRS;
import com.gardemex.jambite.service.OfflineDownloadService;
import com.gardemex.jambite.utils.Utils;
import com.gardemex.utils.PermissionGrantedCallback;
import com.google.gson.Gson;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OfflineExamFragment extends Fragment {

    /**
     * The application object cast to RestClient; it supplies the API service, permission helpers
     * and error dialogs, and serves as the Context for drawables and colours.
     */
    RestClient rs;
    TextView fileSize, amount, exams, downloaded;
    ExpandableListView list;
    ExpandableListAdapter offlineExamAdaptor;
    LinearLayout linearLayout;
    ImageButton submit;
    Spinner selectTestType;
    ArrayAdapter<ExamTypeItemRS> testTypeAdapter;
    TextView message;
    ProgressBar progress;

    /**
     * The last full response; its cost per exam feeds the header and totals, and loadExamsByType
     * replaces only its exam list, so the cost from the full load stays in use.
     */
    OfflineExamsRS offlineExamData;
    /**
     * True from the start of any load until its callback runs; while true, generateTotals blanks
     * the totals instead of filling them. Starts true because onCreate begins loading at once.
     */
    boolean pageDataLoading = true;
    /**
     * Backing list of the expandable adapter, changed in place; assigning a new list would leave
     * the adapter showing the old one.
     */
    ArrayList<OfflineExamData> examData;

    private Menu optionsMenu;
    private Bundle bundle;

    Gson gson;

    /**
     * Backing list of the spinner adapter, cleared and refilled in place on each full load.
     */
    ArrayList<ExamTypeItemRS> examTypes;
    /**
     * Id of the exam type whose exams are shown; 0 means none is current. It is also sent to the
     * download service with the selected tests.
     */
    long sexamType = 0;
    /**
     * True from submit until the server refuses or the service broadcasts its result;
     * setDownloadStatus reads it to choose between progress bar and button.
     */
    private boolean isDownloading = false;
    private static final int REQUEST_INVITE = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getArguments();
        rs = (RestClient) getActivity().getApplication();
        gson = new Gson();

        // Adapters must exist before loadPageData, which clears and notifies them. Loading starts
        // here, before any view exists, so the callbacks check isFragmentUIActive before touching
        // views.
        createAdapters();
        loadPageData();
        bManager = LocalBroadcastManager.getInstance(getActivity());
        // The receiver listens from onCreate until onDestroy, so results broadcast while paused
        // are still delivered. Only intents with this action string reach it.
        bManager.registerReceiver(receiver, new IntentFilter("com.vogella.android.service.receiver"));

    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so no broadcast reaches this fragment after it
        // is destroyed.
        bManager.unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        // This can run again for the same instance; views are looked up anew each time while the
        // lists and adapters carry over from onCreate.
        View rootView = inflater.inflate(R.layout.offline_exam, container, false);
        list = (ExpandableListView) rootView.findViewById(R.id.mainList);

        fileSize = (TextView) rootView.findViewById(R.id.fileSize);
        amount = (TextView) rootView.findViewById(R.id.amount);
        exams = (TextView) rootView.findViewById(R.id.exams);
        downloaded = (TextView) rootView.findViewById(R.id.downloaded);

        linearLayout = (LinearLayout) rootView.findViewById(R.id.linearLayout);
        message = (TextView) rootView.findViewById(R.id.message);
        progress = (ProgressBar) rootView.findViewById(R.id.progress);

        selectTestType = (Spinner) rootView.findViewById(R.id.selectTestType);
        selectTestType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reloads only when the chosen type differs
                // from the current one, which also absorbs the programmatic setSelection(0) after
                // a full load.
                if (position != AdapterView.INVALID_POSITION) {
                    ExamTypeItemRS type = (ExamTypeItemRS) parent.getSelectedItem();
                    if (type.getId() != sexamType) {
                        loadExamsByType(type);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        selectTestType.setAdapter(testTypeAdapter);

        list.setAdapter(offlineExamAdaptor);

        list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {

            }
        });

        list.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {

            }
        });

        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Group and child positions index examData and each group's exam list directly, in
                // the same order the adapter serves them.
                final SubjectItemRS sc = (SubjectItemRS) examData.get(groupPosition).getExams()
                        .get(childPosition);
                // Already-downloaded tests stay fixed; any other test flips its checked flag, then
                // the list rebinds and the totals follow. Returning false leaves the click
                // unconsumed.
                if (!sc.getAlreadyDownloaded()) {
                    if (sc.isChecked()) {
                        sc.setChecked(false);
                    } else {
                        sc.setChecked(true);
                    }
                }
                offlineExamAdaptor.notifyDataSetChanged();
                generateTotals();
                return false;
            }
        });

        submit = (ImageButton) rootView.findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // checkPermissionAndDownload returns true when it has started a permission
                // request, and the callback then downloads after the grant; false means nothing
                // had to be asked, so the download runs at once. Before Android 6 permissions come
                // with the install, so no check is made.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!checkPermissionAndDownload(new PermissionGrantedCallback() {
                        @Override
                        public void onPermissionGranted() {
                            downloadExams();
                        }
                    })) downloadExams();
                } else downloadExams();
            }
        });

        // Keeps the button disabled when the view is rebuilt during a download.
        if (isDownloading) {
            submit.setEnabled(false);
        }

        // refresh data
        if (pageDataLoading) resetTotals();
        // If the view is rebuilt mid-load, resetTotals first shows placeholders; generateTotals
        // then fills the totals from the kept data, or blanks them again while still loading.
        generateTotals();

        // reset the submit button
        setDownloadStatus();

        setHeader();

        return rootView;
    }

    /**
     * rs.addPermission is given an empty list and the write-storage permission; if it appends
     * anything, rs.initPermission receives the list and callback and true is returned. A list
     * still empty returns false, and the caller downloads itself.
     */
    public boolean checkPermissionAndDownload(PermissionGrantedCallback permissionGrantedCallback) {
        ArrayList<String> permissionsList = new ArrayList<>();
        rs.addPermission(getActivity(), permissionsList, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionsList.size() > 0) {
            rs.initPermission(getActivity(), permissionsList, permissionGrantedCallback);
            return true;
        }
        return false;

    }

    private void setHeader() {
        // linearLayout is null until onCreateView has run, and load callbacks can call this
        // earlier. The header is shown only while offlineExamData is set, so a refresh hides it;
        // the text is parsed as HTML so the cost appears in bold.
        if (Utils.isFragmentUIActive(this) && linearLayout != null) {
            if (offlineExamData != null) {
                String mes = "To take Past Questions Offline select from the list below and Click the download button (Each test cost <b>&#8358;" + offlineExamData.getCostPerExam() + "</b>)";
                message.setText(Html.fromHtml(mes));
                linearLayout.setVisibility(View.VISIBLE);
            } else {
                linearLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Exactly one of progress bar and submit button is visible: progress while isDownloading,
     * submit otherwise, and submit is enabled only when shown.
     */
    private void setDownloadStatus() {
        if (Utils.isFragmentUIActive(this)) {
            progress.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
            submit.setVisibility(!isDownloading ? View.VISIBLE : View.GONE);
            submit.setEnabled(!isDownloading ? true : false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so setRefreshActionButtonState can reach the refresh item later from network
        // callbacks.
        this.optionsMenu = menu;
        inflater.inflate(R.menu.review_menu, menu);
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_add_review).setVisible(false);
            menu.findItem(R.id.action_add_topic).setVisible(false);
        }
        // The menu may be created after a load has started, so the refresh item's progress state
        // is taken from pageDataLoading.
        if (pageDataLoading) setRefreshActionButtonState(true);
        else setRefreshActionButtonState(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                ((FragmentContainerActivity) getActivity()).setHomeActive(true);
                getActivity().onBackPressed();
                return true;
            case R.id.action_menu_refresh:
                // Nulling offlineExamData first makes the header hide; loadPageData then empties
                // the types and reloads everything.
                offlineExamData = null;
                loadPageData();
                return true;
            case R.id.action_submit:
                // Consumed without any action; downloads start from the submit button.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void createAdapters() {
        // Both adapters wrap these lists directly, so later code adds to and clears the lists and
        // calls notifyDataSetChanged instead of replacing them.
        examTypes = new ArrayList<ExamTypeItemRS>();
        testTypeAdapter = new ArrayAdapter<ExamTypeItemRS>(getActivity(), R.layout.my_spinner_item, examTypes);
        testTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        examData = new ArrayList<OfflineExamData>();
        offlineExamAdaptor = new ExpandableListAdapter(getActivity(), examData);
    }

    private void loadPageData() {
        // clear the test types
        examTypes.clear();
        // No type is current until the success callback of loadExams sets the first type's id.
        sexamType = 0;
        testTypeAdapter.notifyDataSetChanged();

        // set the flag
        pageDataLoading = true;

        // get the exams from backend
        loadExams();
    }

    private void resetTotals() {
        // Empties the exam groups as well as blanking the four totals, so every caller,
        // generateTotals during a load included, drops the shown list. The view part is skipped
        // before onCreateView has bound the text views.
        examData.clear();
        offlineExamAdaptor.notifyDataSetChanged();
        if (Utils.isFragmentUIActive(this) && exams != null) {
            exams.setText(Html.fromHtml("<b>Total</b><br />--"));
            amount.setText(Html.fromHtml("<b>Cost</b><br />--"));
            fileSize.setText(Html.fromHtml("<b>Size</b><br />--"));
            downloaded.setText(Html.fromHtml("<b>Downloads</b><br />--"));

            submit.setImageDrawable(ContextCompat.getDrawable(rs, R.drawable.ic_get_app_black_24dp));
            submit.setBackgroundColor(Color.parseColor("#e2dfdf"));
            // The button stays disabled until generateTotals runs with loading finished.
            submit.setEnabled(false);
        }
    }

    private void loadExams() {
        // clear current data
        offlineExamData = null;
        setHeader();
        resetTotals();

        //set loading indicator
        pageDataLoading = true;
        setRefreshActionButtonState(true);

        // load exam data
        rs.apiService.loadOfflineExamsWithType("Basic " + Utils.loadCredentials(rs), new Callback<OfflineExamsRS>() {
            @Override
            public void failure(RetrofitError error) {
                if (Utils.isFragmentUIActive(OfflineExamFragment.this)) {
                    rs.displayError(getActivity(), error);
                }
                // The list stays empty because resetTotals ran when the load began; only the
                // loading state is cleared.
                pageDataLoading = false;
                setRefreshActionButtonState(false);
            }

            @Override
            public void success(OfflineExamsRS result, Response response) {
                setRefreshActionButtonState(false);

                // First set the test types
                sexamType = result.getExamTypes().get(0).getId();
                for (ExamTypeItemRS type : result.getExamTypes()) {
                    examTypes.add(type);
                }
                testTypeAdapter.notifyDataSetChanged();

                //set flag
                pageDataLoading = false;

                // load the  rest of the data
                offlineExamData = result;
                // pageDataLoading is cleared above before the groups are added, because
                // generateTotals at the end would otherwise call resetTotals and wipe them. The
                // new groups are appended to examData, which resetTotals emptied when the load
                // began.
                ArrayList<OfflineExamData> res = offlineExamData.parseAndGenerateData(rs);
                for (OfflineExamData r : res) {
                    examData.add(r);
                }

                //update the list
                offlineExamAdaptor.notifyDataSetChanged();
                // selectTestType is null until onCreateView has run; the guard also skips it when
                // the fragment has no live UI.
                if (Utils.isFragmentUIActive(OfflineExamFragment.this) && selectTestType != null) {
                    selectTestType.setSelection(0);
                }
                generateTotals();

                setHeader();
            }
        });

    }

    /**
     * Fetches the exams of one type by its name and shows them in place of the current list;
     * sexamType takes the new id only when the call succeeds.
     */
    private void loadExamsByType(final ExamTypeItemRS examType) {
        // clear current data
        resetTotals();

        //set loading indicator
        pageDataLoading = true;
        setRefreshActionButtonState(true);

        // load exam data
        rs.apiService.loadOfflineExams("Basic " + Utils.loadCredentials(rs), examType.getName(), new Callback<OfflineExamsRS>() {
            @Override
            public void failure(RetrofitError error) {
                if (Utils.isFragmentUIActive(OfflineExamFragment.this)) {
                    rs.displayError(getActivity(), error);
                }
                // The list was cleared, so no type is current any more.
                sexamType = 0;
                pageDataLoading = false;
                setRefreshActionButtonState(false);
            }

            @Override
            public void success(OfflineExamsRS result, Response response) {
                setRefreshActionButtonState(false);

                // set the test type
                sexamType = examType.getId();

                //set flag
                pageDataLoading = false;

                // load the  rest of the data
                offlineExamData.setExams(result.getExams());
                ArrayList<OfflineExamData> res = offlineExamData.parseAndGenerateData(rs);
                for (OfflineExamData r : res) {
                    examData.add(r);
                }

                //update the list
                offlineExamAdaptor.notifyDataSetChanged();
                generateTotals();
            }
        });
    }

    /**
     * The progress state is shown before the selection is checked; the empty-selection branch
     * below undoes it.
     */
    private void downloadExams() {
        isDownloading = true;
        setDownloadStatus();

        final ArrayList<SubjectItemRS> sexams = new ArrayList<SubjectItemRS>();
        StringBuilder exams = new StringBuilder();
        // Without a live UI nothing is collected, so the empty-selection branch ends the call.
        if (Utils.isFragmentUIActive(this)) {
            for (OfflineExamData r : examData) {
                for (SubjectItemRS e : r.getExams()) {
                    // A test is sent only if checked, not yet enabled for offline access and not
                    // already in the list by equals. Ids are joined with a trailing comma, for
                    // example ids 12 and 40 give "12,40,".
                    if (e.isChecked() && !e.getOfflineAccessEnabled() && !sexams.contains(e)) {
                        sexams.add(e);
                        exams.append(e.getId()).append(",");
                    }
                }
            }
        }

        // With nothing selected the download state is undone, a message shown, and no request
        // made.
        if (sexams.size() == 0) {
            if (Utils.isFragmentUIActive(this)) {
                isDownloading = false;
                setDownloadStatus();
                rs.displayError(getActivity(), "Select at least one test to download");
            }
            return;
        }

        // set the refresh action button to on
        setRefreshActionButtonState(true);

        // Status 1 starts the download service, status 0 gets the wallet message, and any other
        // status shows the server's own error text.
        rs.apiService.subscribeForOfflineExams("Basic " + Utils.loadCredentials(rs), exams.toString(), new Callback<MessageRS>() {

            @Override
            public void failure(RetrofitError error) {
                isDownloading = false;
                setDownloadStatus();

                setRefreshActionButtonState(false);
                if (Utils.isFragmentUIActive(OfflineExamFragment.this)) {
                    rs.displayError(getActivity(), "There was an error while contacting our server");
                }
            }

            @Override
            public void success(MessageRS result, Response response) {
                // On status 1 isDownloading and the refresh progress stay on; only the receiver
                // clears them once the service broadcasts its result.
                if (result.getStatus() == 1) {
                    //Create a new intent to start the download service
                    Intent intent = new Intent(rs.getApplicationContext(), OfflineDownloadService.class);


                    // The service gets the current type and the selected SubjectItemRS objects as
                    // one Gson JSON string under "download_data".
                    ExamsWrapper wrapper = new ExamsWrapper();
                    wrapper.setType(sexamType);
                    wrapper.setExams(sexams);
                    Gson gson = new Gson();
                    String wrapperString = gson.toJson(wrapper);

                    intent.putExtra("download_data", wrapperString);

                    //Start the download service with the prepared intent
                    rs.getApplicationContext().startService(intent);
                } else if (result.getStatus() == 0) {
                    setRefreshActionButtonState(false);
                    isDownloading = false;
                    setDownloadStatus();
                    if (Utils.isFragmentUIActive(OfflineExamFragment.this)) {
                        rs.displayError(getActivity(),
                                "You do not have enough money in your wallet to download. Go to your profile page and refill/load your wallet.");
                    }
                } else {
                    setRefreshActionButtonState(false);
                    isDownloading = false;
                    setDownloadStatus();
                    if (Utils.isFragmentUIActive(OfflineExamFragment.this)) {
                        rs.displayError(getActivity(), result.getError());
                    }
                }
            }
        });
    }

    /**
     * Groups are the OfflineExamData entries of examData and children are each group's exams, all
     * read live from the shared list. Ids are plain positions and not stable, so every change
     * needs notifyDataSetChanged.
     */
    class ExpandableListAdapter extends BaseExpandableListAdapter {

        private Context context;
        ArrayList<OfflineExamData> data;

        public ExpandableListAdapter(Context context,
                                     ArrayList<OfflineExamData> examData) {
            this.context = context;
            this.data = examData;
        }

        /**
         * Any exception, such as a position past the end, yields null; the view methods then
         * return the given convertView unchanged.
         */
        public Object getChild(int listPosition, int expandedListPosition) {
            Object child = null;
            try {
                child = data.get(listPosition).getExams()
                        .get(expandedListPosition);
            } catch (Exception e) {
            }
            return child;
        }

        public long getChildId(int listPosition, int expandedListPosition) {
            return expandedListPosition;
        }

        /**
         * Rows are recycled: a row is inflated only when convertView is null, and text, checked
         * and enabled state and the click listener are rebound every time so a reused row never
         * keeps another test's values.
         */
        public View getChildView(final int listPosition,
                                 final int expandedListPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            final SubjectItemRS sc;
            Object item = getChild(listPosition, expandedListPosition);
            if (item != null) {
                sc = (SubjectItemRS) item;
                if (convertView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) this.context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(
                            R.layout.ofline_exam_row_item, null);
                }
                CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                // Label is the year followed by the size in brackets, such as "(20 KB)".
                checkBox.setText(sc.getYear() + " (" + sc.getFileSize() + ")");
                checkBox.setChecked(sc.isChecked());
                checkBox.setEnabled(!sc.getAlreadyDownloaded());

                // The CheckBox flips its own display when clicked; this listener mirrors the
                // change into the model, then rebinding redraws from the model and generateTotals
                // updates the bar.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!sc.getAlreadyDownloaded()) {
                            if (sc.isChecked()) {
                                sc.setChecked(false);
                            } else {
                                sc.setChecked(true);
                            }
                        }
                        offlineExamAdaptor.notifyDataSetChanged();
                        generateTotals();
                    }
                });

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }
            return convertView;
        }

        /**
         * Returns 0 on any exception, so a bad group position shows no children.
         */
        public int getChildrenCount(int listPosition) {
            int count = 0;
            try {
                count = data.get(listPosition).getExams().size();
            } catch (Exception e) {
            }
            return count;
        }

        public Object getGroup(int listPosition) {
            Object group = null;
            try {
                group = data.get(listPosition);
            } catch (Exception e) {
            }
            return group;
        }

        public int getGroupCount() {
            return this.data.size();
        }

        public long getGroupId(int listPosition) {
            return listPosition;
        }

        /**
         * Recycled like the child rows. The title is the group name, plus an italic count line
         * once anything in the group was downloaded: 1 gives "1 Download", 3 gives "3 Downloads".
         */
        public View getGroupView(final int listPosition,
                                 boolean isExpanded, View convertView, ViewGroup parent) {
            final OfflineExamData listTitle;
            Object item = getGroup(listPosition);
            if (item != null) {
                listTitle = (OfflineExamData) item;
                if (convertView == null) {
                    LayoutInflater layoutInflater = (LayoutInflater) this.context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = layoutInflater.inflate(R.layout.ofline_exam_row,
                            null);
                }

                TextView listTitleTextView = (TextView) convertView
                        .findViewById(R.id.textschoolfollow);
                if (listTitle.getTotalDownloaded() == 0) {
                    listTitleTextView.setText(Html.fromHtml(listTitle.getName() + "<br />"));
                } else {
                    String title = listTitle.getName() + "<br /><i><span style='color:blue; font-size:6px;'>" + listTitle.getTotalDownloaded() + " Download" + (listTitle.getTotalDownloaded() > 1 ? "s" : "") + "</span></i>";
                    listTitleTextView.setText(Html.fromHtml(title));
                }
                ImageView toggleButton = (ImageView) convertView.findViewById(R.id.toggleButton);
                // The icon follows isExpanded, which the list passes on each bind.
                if (isExpanded) {
                    toggleButton.setImageDrawable(ContextCompat.getDrawable(rs, R.drawable.collapse_24dp));
                    toggleButton.setBackgroundColor(ContextCompat.getColor(rs, R.color.md_white_1000));
                } else {
                    toggleButton.setImageDrawable(ContextCompat.getDrawable(rs, R.drawable.expand_24dp));
                    toggleButton.setBackgroundColor(ContextCompat.getColor(rs, R.color.md_white_1000));
                }
            }
            return convertView;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int listPosition, int expandedListPosition) {
            return true;
        }
    }

    class ViewHolder {
        LinearLayout offlineExamLayout;
        RelativeLayout subjectHeader;
        TextView textschoolfollow;
        ImageButton toggleButton;
    }

    /**
     * Replaces the refresh item's view with an indeterminate progress layout while refreshing and
     * restores the plain item with null. Before the menu exists it does nothing, and
     * onCreateOptionsMenu applies the current state instead.
     */
    public void setRefreshActionButtonState(final boolean refreshing) {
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
     * Set in onCreate and used for both registering and unregistering the receiver.
     */
    LocalBroadcastManager bManager;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Download state is cleared before the extras are read, so any broadcast with this
            // action ends the progress display, even one with no extras.
            Bundle bundle = intent.getExtras();
            isDownloading = false;
            setRefreshActionButtonState(false);
            setDownloadStatus();

            if (bundle != null) {
                // The "result" extra holds a JSON OfflineDownloadResultWrapper; each ok result is
                // matched by id against every exam in every group.
                String resultWrapperString = (String) bundle.getString("result");
                OfflineDownloadResultWrapper wrapper = gson.fromJson(resultWrapperString, OfflineDownloadResultWrapper.class);

                ArrayList<OfflineDownloadResult> qr = wrapper.getResults();
                for (OfflineDownloadResult q : qr) {
                    if (q.isOk()) {
                        for (OfflineExamData r : examData) {
                            for (SubjectItemRS e : r.getExams()) {
                                if (q.getId() == e.getId()) {
                                    // A matched test becomes downloaded, checked and
                                    // offline-enabled, and its group's count rises by one;
                                    // generateTotals then moves it from the to-download totals
                                    // into the downloads totals.
                                    e.setAlreadyDownloaded(true);
                                    r.setTotalDownloaded(r.getTotalDownloaded() + 1);
                                    e.setChecked(true);
                                    e.setOfflineAccessEnabled(true);
                                }
                            }
                        }
                    }
                }
                offlineExamAdaptor.notifyDataSetChanged();
                generateTotals();

                if (wrapper.isAllOK()) {
                    rs.displayError(getActivity(), "Your download was successful. Go back to the previous(test selection) page to take the Test");
                } else {
                    if (Utils.isFragmentUIActive(OfflineExamFragment.this)) {
                        rs.displayError(getActivity(), "There was an error while downloading the test(s). Please try again.");
                    }
                }

            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Expands or collapses one group and rebinds the rows, so the group's toggle icon follows.
     */
    public void toggleView(boolean isExpanded, int groupPosition) {
        if (isExpanded) {
            list.expandGroup(groupPosition);
        } else {
            list.collapseGroup(groupPosition);
        }
        offlineExamAdaptor.notifyDataSetChanged();
    }

    /**
     * One pass over all exams: an undownloaded checked test adds 1 to the count, the per-exam cost
     * and its parsed size; a downloaded test adds to the download count and size. Two checked
     * tests of "20 KB" and "1 MB" at a cost of 50 each give Total 2, Cost 100 and 1020000 bytes,
     * shown as "1.0 MB".
     */
    public void generateTotals() {
        int totalToDownload = 0;
        int totalAmount = 0;
        long totalFile = 0;
        int totalDownloaded = 0;
        long totalDownloadedSize = 0;

        for (OfflineExamData data : examData) {
            for (SubjectItemRS exam : data.getExams()) {
                if (!exam.getAlreadyDownloaded()) {
                    if (exam.isChecked()) {
                        totalToDownload++;
                        totalAmount += offlineExamData.getCostPerExam();
                        totalFile += generateBytesFromReadableFileSize(exam.getFileSize());
                    }
                } else {
                    totalDownloaded++;
                    totalDownloadedSize += generateBytesFromReadableFileSize(exam.getFileSize());
                }
            }
        }

        if (Utils.isFragmentUIActive(this) && exams != null) {
            if (pageDataLoading) {
                resetTotals();
            } else {
                // The button is enabled even with nothing checked; downloadExams then reports the
                // empty selection, and the icon and colour alone show whether anything is
                // selected.
                submit.setEnabled(true);
                exams.setText(Html.fromHtml("<b>Total</b><br />" + Integer.toString(totalToDownload)));
                amount.setText(Html.fromHtml("<b>Cost</b><br />&#8358;" + totalAmount));
                fileSize.setText(Html.fromHtml("<b>Size</b><br />" + generateReadableFileSizeFromByte(totalFile, true)));
                downloaded.setText(Html.fromHtml("<b>Downloads</b><br />" + totalDownloaded + " (<i>" + generateReadableFileSizeFromByte(totalDownloadedSize, true) + "</i>)"));

                if (totalToDownload == 0) {
                    submit.setImageDrawable(ContextCompat.getDrawable(rs, R.drawable.ic_get_app_black_24dp));
                    submit.setBackgroundColor(Color.parseColor("#e2dfdf"));
                } else {
                    submit.setImageDrawable(ContextCompat.getDrawable(rs, R.drawable.ic_get_app_white_dis_24dp));
                    submit.setBackgroundColor(Color.parseColor("#1565C0"));
                }
            }
        }
    }

    /**
     * Expects a whole number, one space, then B, KB, MB or GB in any case; the unit is the text
     * after the first space. The number before the unit letters is scaled by powers of 1000, so
     * "20 KB" gives 20 × 1000 = 20000; any other unit counts as 0.
     */
    private long generateBytesFromReadableFileSize(String byteDATA) {
        String unit = byteDATA.substring(byteDATA.indexOf(" "));
        unit = unit.trim();

        if (unit.equalsIgnoreCase("B")) {
            return Long.parseLong(byteDATA.substring(0, byteDATA.toLowerCase().indexOf("b")).trim());
        } else if (unit.equalsIgnoreCase("KB")) {
            return Long.parseLong(byteDATA.substring(0, byteDATA.toLowerCase().indexOf("kb")).trim()) * 1000;
        } else if (unit.equalsIgnoreCase("MB")) {
            return Long.parseLong(byteDATA.substring(0, byteDATA.toLowerCase().indexOf("mb")).trim()) * 1000000;
        } else if (unit.equalsIgnoreCase("GB")) {
            return Long.parseLong(byteDATA.substring(0, byteDATA.toLowerCase().indexOf("gb")).trim()) * 1000000000;
        } else {
            return 0;
        }
    }

    /**
     * Picks the exponent by logarithm in the chosen base and prints one decimal; si uses 1000 and
     * plain prefixes, otherwise 1024 and prefixes ending in "i". 1500000 with si gives exponent 2
     * and "1.5 MB", 2048 without si gives "2.0 KiB", and anything below the base prints as whole
     * bytes, like "999 B".
     */
    public static String generateReadableFileSizeFromByte(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal mark can be a comma on some
        // devices.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }
}
