/*
 * Builds a per-tag performance screen for an exam the user has just taken. onCreate decodes the
 * stored exam JSON into the downloaded questions and the user's answers, logs an analytics event,
 * and starts ReportTask. The task's background step counts, for each tag, how many questions
 * carried it and how many were answered correctly, and stores the counts in tagReport. When the
 * task finishes, addTagReport turns each count into a table row holding a pie chart from addChart
 * and a button that opens TagPerformanceFragment for that tag. isReportRunning and rowsShown
 * together let onResume rebuild the rows when a new view with an empty table is created after the
 * task has finished.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.domain.ExamLoaded;
import com.gardemex.jambite.messaging.PerformanceReport;
import com.gardemex.jambite.messaging.QuestionItemRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.TestSummaryWrapper;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

public class PerformanceFragment extends Fragment {

    ProgressDialog progressDialog;
    private Bundle bundle;
    private static final String TAG = "PerformanceFrg";
    private TableLayout summaryTable;
    private TextView subjectTitle;
    String[] tagNames;
    String type;
    Long subjectId;
    Long summaryId;
    RestClient rs;
    /**
     * Holds one entry per tag. Only ReportTask's background step fills it, and addTagReport and
     * checkToShowRecommended read it after the task completes.
     */
    ArrayList<PerformanceReport> tagReport = new ArrayList<>();
    boolean stillSending = true;
    /**
     * Starts true so that onResume adds no rows before the counts exist.
     */
    boolean isReportRunning = true;
    /** True once the tag rows have been added to the table of the current view. */
    private boolean rowsShown;
    /**
     * Slice colors for addChart, in Passed then Failed order.
     */
    ArrayList<Integer> colors = new ArrayList<>();
    Gson gson = new Gson();
    ImageLoader imageLoader;
    private Menu optionsMenu;

    public ArrayList<QuestionItemRS> downloadedQuestions = new ArrayList<QuestionItemRS>();
    /**
     * Maps a question id to the answer the user gave; onCreate replaces it with the map held in
     * the stored wrapper.
     */
    HashMap<Long, String> answerMap = new HashMap<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Application object is cast to RestClient, which supplies the database helper used
        // below.
        rs = (RestClient) getActivity().getApplication();

        bundle = getArguments();
        // Bundle.getLong returns 0 when a key is absent, so a missing id shows up as 0, for
        // example in the analytics parameters.
        subjectId = bundle.getLong("subjectId");
        summaryId = bundle.getLong("summaryId");

        // Loads the saved exam as a JSON string and decodes it with Gson into the questions and
        // answers that the count works on.
        String wrapperString = ExamLoaded.find(rs.dbHelper);

        TestSummaryWrapper wrapper = gson.fromJson(wrapperString, TestSummaryWrapper.class);

        downloadedQuestions = wrapper.getDownloadedQuestions();

        answerMap = wrapper.getAnswerMap();

        // The counting runs off the main thread, and its rows are added in onPostExecute on the
        // main thread.
        new ReportTask().execute("");
        // Reports the opening of this page as a SELECT_CONTENT event keyed by the summary id.
        Bundle params1 = new Bundle();
        params1.putString(FirebaseAnalytics.Param.ITEM_ID, summaryId.toString());
        params1.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.test_performace));
        params1.putLong("subjectId", subjectId);
        params1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.mobile_page));
        params1.putInt(FirebaseAnalytics.Param.VALUE, 1);

        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params1);

    }

    private class ReportTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            isReportRunning = true;
            // If a dialog already exists, no new one is created or shown.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.generating_report));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.setIndeterminate(false);
                progressDialog.show();
            }

        }

        @Override
        protected void onPostExecute(Object result) {
            // Rows are added before the flag is cleared. From then on, an onResume after a new
            // view is created rebuilds the rows into its table.
            progressDialog.cancel();
            addTagReport();
            isReportRunning = false;
        }


        @Override
        protected Object doInBackground(Object... params) {
            // Example: two questions tagged Algebra, one answered correctly and one wrong, end as
            // a single Algebra entry with count 2 and score 1.
            for (QuestionItemRS q : downloadedQuestions) {
                // Questions without tags add to no row.
                if (q.getTags().size() > 0) {
                    int sc = 0;
                    int qcount = 1;
                    String ans = answerMap.get(q.getId());
                    // An unanswered question, with no entry in answerMap, counts as wrong. The
                    // comparison ignores case, so "b" matches "B".
                    if (ans != null && ans.equalsIgnoreCase(q.getAnswer())) {
                        sc = 1;
                    }

                    for (HashMap<String, Object> qt : q.getTags()
                            ) {
                        PerformanceReport rp = new PerformanceReport();

                        // Gson reads untyped JSON numbers as Double, so an id arriving as 7.0 is
                        // parsed and truncated to 7.
                        rp.setTagId((long) Double.parseDouble(qt.get("id").toString()));
                        rp.setName(qt.get("name").toString());
                        // contains and indexOf match through PerformanceReport.equals, so reports
                        // that are equal by that method share one running count.
                        if (tagReport.contains(rp)) {
                            PerformanceReport prr = tagReport.get(tagReport.indexOf(rp));
                            prr.setCount(prr.getCount() + qcount);
                            prr.setScore(prr.getScore() + sc);
                        } else {
                            rp.setCount(qcount);
                            rp.setScore(sc);
                            tagReport.add(rp);
                        }

                    }
                }
            }
            return null;
        }
    }


    /**
     * Returns true when any tag scored under half. Integer arithmetic truncates: 1 right out of 3
     * gives 100/3 = 33, which counts, while 1 out of 2 gives 50, which does not. Every count is at
     * least 1, since each entry starts with qcount 1.
     */
    private boolean checkToShowRecommended() {

        boolean contains = false;
        for (PerformanceReport pr : tagReport) {
            if (pr.getScore() * 100 / pr.getCount() < 50) {
                contains = true;
            }
        }
        return contains;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Needed for onCreateOptionsMenu below to be called.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.performance, container, false);

        getActivity().setTitle(getString(R.string.test_performace));

        summaryTable = (TableLayout) rootView.findViewById(R.id.tableLayout);
        // A freshly inflated table is empty, so onResume must know to refill it.
        rowsShown = false;

        subjectTitle = (TextView) rootView.findViewById(R.id.testTitle1);
        String school = "";
        if (bundle.getString("schoolName") != null) {
            school = bundle.getString("schoolName");
        }
        // Any test type other than jamb or waec, compared without regard to case, is shown as Post
        // UTME.
        if (bundle.getString("testType").equalsIgnoreCase("jamb")) {
            type = "Jamb";
        } else if (bundle.getString("testType").equalsIgnoreCase("waec")) {
            type = "Waec";
        } else {
            type = "Post UTME";
        }

        // Index 0 colors the Passed slice and index 1 the Failed slice, matching the entry order
        // in addChart.
        colors.add(Color.rgb(0, 100, 0));
        colors.add(Color.rgb(128, 0, 0));

        subjectTitle.setText(bundle.getString("subject") + " " + bundle.getString("year") + " " + type + " " + school);

        return rootView;

    }


    @Override
    public void onResume() {
        super.onResume();
        // Skips while the task runs, because onPostExecute will add the rows. Also skips when this
        // view's table already has the rows, which would otherwise be added twice.
        if (!isReportRunning && !rowsShown) {
            addTagReport();
        }
    }

    private void addTagReport() {
        rowsShown = true;
        // Each tag becomes one row: an inflated layout with its chart and a View button.
        for (final PerformanceReport rp : tagReport) {
            TableRow rowData = new TableRow(getActivity());

            View layoutView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.tag_performance_row, null);

            addChart(layoutView, rp.getName(), rp.getScore(), rp.getCount());

            Button button = (Button) layoutView.findViewById(R.id.btnView);


            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    TagPerformanceFragment pfragment = new TagPerformanceFragment();

                    // These keys are written into this fragment's own argument bundle, and the
                    // bundle is passed on whole. The new fragment therefore also receives
                    // subjectId, summaryId and the test details, and each click overwrites the
                    // previous tag.
                    bundle.putString("tagName", rp.getName());
                    bundle.putLong("tagId", rp.getTagId());

                    pfragment.setArguments(bundle);
                    ((FragmentContainerActivity) getActivity()).setHomeActive(false);
                    ((FragmentContainerActivity) getActivity()).replaceFragment(pfragment);
                }
            });

            rowData.addView(layoutView);
            summaryTable.addView(rowData);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        if (menu != null) {
            // Search and refresh are hidden on this page.
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

            // Clears the home state on the activity before going back.
            case android.R.id.home:
                ((FragmentContainerActivity) getActivity()).setHomeActive(false);
                getActivity().onBackPressed();
                break;

            // Submit is consumed with no action and returns true.
            case R.id.action_submit:

                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;

        }

        return result;

    }


    /**
     * Draws a two-slice pie in which Passed is the score and Failed is total minus score, shown as
     * percentages. For a score of 3 out of a total of 4, the slices read 75% and 25%, the center
     * shows the tag name over "4 question(s)", and the dataset label is "Score : 3/4".
     */
    private void addChart(View layoutView, String tag, int score, int total) {
        PieChart mChart = (PieChart) layoutView.findViewById(R.id.chart1);
        mChart.setUsePercentValues(true);
        mChart.setDescription("");


        mChart.setDragDecelerationFrictionCoef(0.95f);

        mChart.setDrawHoleEnabled(true);
        mChart.setTransparentCircleColor(Color.WHITE);

        // Radii are percentages of the chart radius, so the translucent ring extends 3 points past
        // the hole.
        mChart.setHoleRadius(58f);
        mChart.setTransparentCircleRadius(61f);

        mChart.setDrawCenterText(true);

        mChart.setRotationAngle(0);
        mChart.setRotationEnabled(true);

        mChart.setCenterText(tag + "\n" + total + " question(s)");

        ArrayList<Entry> yVals1 = new ArrayList<Entry>();

        // IMPORTANT: In a PieChart, no values (Entry) should have the same
        // xIndex (even if from different DataSets), since no values can be
        // drawn above each other.
        ArrayList<String> xVals = new ArrayList<String>();

        // The x-index of each entry selects its label in xVals and its color in colors.
        yVals1.add(new Entry(score, 0));
        xVals.add("Passed");

        yVals1.add(new Entry(total - score, 1));
        xVals.add("Failed");


        PieDataSet dataSet = new PieDataSet(yVals1, "Score : " + score + "/" + total);
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        // passed / failed colors
        dataSet.setColors(colors);

        PieData data = new PieData(xVals, dataSet);
        // Formats values with a percent sign to match setUsePercentValues above.
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(13f);

        data.setValueTextColor(Color.WHITE);

        mChart.setData(data);

        // undo all highlights
        mChart.highlightValues(null);

        mChart.invalidate();


        Legend l = mChart.getLegend();
        l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
        l.setTextSize(16);
        l.setXEntrySpace(7f); // set the space between the legend entries on the x-axis
        l.setYEntrySpace(10f); // set the space between the legend entries on the y-axis
        l.setYOffset(0f);

    }

}
