/*
 * Charts the user's score percentage per test for one tag within a subject, and offers a spinner
 * that narrows the chart to a single year. onCreate reads the tag, subject and summary ids and the
 * display names from the arguments, then seeds the year list with an all-years entry of id 0.
 * onCreateView binds the spinner, whose selection listener sets yearId, null for id 0, and calls
 * getTagPerformanceFromServer; no other code starts a request. The first successful response adds
 * the server's years to the spinner. Every response is kept in tags and drawn by
 * doSettingOfResults into a HorizontalBarChart that is created once and then reused.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.jambite.messaging.PerformanceItemRS;
import com.gardemex.jambite.messaging.PerformanceRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.YearsItemRS;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TagPerformanceFragment extends Fragment {

    SimpleDateFormat sdf;
    SimpleDateFormat sdf2;
    protected String[] mMonths;
    /**
     * Last server response; doSettingOfResults reads its performance and years lists.
     */
    PerformanceRS tags;
    Long subjectId;
    String selectedSubject;
    String type;
    private Bundle bundle;
    ProgressDialog progressDialog;
    RestClient rs;
    String selectedYear;
    private TextView subjectTitle;
    private TextView tagTitle;
    private TextView messageTitle;
    ListView tagsList;
    private Spinner year;
    private Spinner tagn;
    ArrayAdapter<YearsItemRS> yearAdapter;
    ImageLoader imageLoader;
    Spinner yearS;
    String schoolName;
    String testType;
    HorizontalBarChart mChart;
    LinearLayout layout;
    String tagName;
    ArrayAdapter<String> tagNameAdapter;
    List<String> tagNames;
    List<YearsItemRS> years;

    Long tagId;
    Long summaryId;
    /**
     * null means all years and is passed to the server as the year filter.
     */
    Long yearId = null;
    private Menu optionsMenu;
    boolean stillSending = true;
    /**
     * Becomes true after the first successful response, so the server's years are added to the
     * spinner only once.
     */
    boolean firstLoad = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rs = ((RestClient) getActivity().getApplication());
        sdf = new SimpleDateFormat(getString(R.string.date_format_datetime));
        sdf2 = new SimpleDateFormat(getString(R.string.date_format_year));
        mMonths = getResources().getStringArray(R.array.months);
        bundle = getArguments();
        // Bundle.getLong returns 0 for a missing key, so absent ids are sent as 0.
        subjectId = bundle.getLong("subjectId");
        summaryId = bundle.getLong("summaryId");
        tagId = bundle.getLong("tagId");
        selectedSubject = bundle.getString("subject");
        schoolName = bundle.getString("schoolName");

        testType = bundle.getString("testType");

        years = new ArrayList<YearsItemRS>();
        // Placeholder entry with id 0 that stands for all years; the spinner listener turns id 0
        // into a null yearId.
        YearsItemRS yr = new YearsItemRS();
        yr.setId(0);
        yr.setYear(getString(R.string.all_years));
        years.add(yr);
        yearAdapter = new ArrayAdapter<YearsItemRS>(getActivity(),
                android.R.layout.simple_spinner_item, years);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);


        progressDialog = new ProgressDialog(getActivity());
        tagName = bundle.getString("tagName");


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.optionsMenu = menu;
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }
    }


    /**
     * Shows a blocking spinner unless one is already up, then requests performance for tagId and
     * subjectId, filtered by yearId when it is not null.
     */
    public void getTagPerformanceFromServer() {
        if (!progressDialog.isShowing()) {
            progressDialog.setMessage(getString(R.string.loading_please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }
        rs.apiService.getTagPerformance("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), tagId, subjectId, yearId, new Callback<PerformanceRS>() {

            @Override
            public void failure(RetrofitError arg0) {
                progressDialog.cancel();
                rs.displayError(getActivity(), arg0);
            }

            @Override
            public void success(PerformanceRS result, Response arg1) {
                progressDialog.cancel();
                // A response that arrives after the fragment has left the screen is dropped before
                // it touches the adapter or the chart.
                if (!Utils.isFragmentUIActive(TagPerformanceFragment.this)) {
                    return;
                }
                if (result != null) {
                    tags = result;

                    // Later, year-filtered responses skip this step, so their years are not added
                    // to the spinner again.
                    if (!firstLoad) {
                        firstLoad = true;
                        years.addAll(result.getYears());
                        yearAdapter.notifyDataSetChanged();
                    }
                    doSettingOfResults();

                } else {
                    // A null body is reported as a load error rather than clearing the chart, so
                    // the previous chart stays.
                    String myString = getString(R.string.could_not_load_performace);
                    rs.displayError(getActivity(), "" + myString);

                }
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.tag_performance, container,
                false);
        getActivity().setTitle(getString(R.string.test_performace));

        subjectTitle = (TextView) rootView.findViewById(R.id.testTitle1);
        layout = (LinearLayout) rootView.findViewById(R.id.linearLayout5);

        // The label prefix comes from testType: jamb and waec match case-insensitively, and any
        // other value shows Post UTME.
        if (bundle.getString("testType").equalsIgnoreCase("jamb")) {
            type = "Jamb";
        } else if (bundle.getString("testType").equalsIgnoreCase("waec")) {
            type = "Waec";
        } else {
            type = "Post UTME";
        }


        yearS = (Spinner) rootView.findViewById(R.id.selectSubject);


        yearS.setAdapter(yearAdapter);

        yearS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                // Reads the selected entry rather than the position argument; the all-years entry,
                // id 0, clears the filter, and every selection starts a new request.
                YearsItemRS yrs = (YearsItemRS) yearS.getSelectedItem();
                if (yrs.getId() == 0) {
                    yearId = null;
                } else {
                    yearId = Long.valueOf(yrs.getId());
                }

                getTagPerformanceFromServer();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


        String subject = type + " " + bundle.getString("subject");
        subjectTitle.setText(subject);

        messageTitle = (TextView) rootView.findViewById(R.id.testMessage);
        // Html.fromHtml turns the two br tags into line breaks, with the tag name inserted
        // mid-sentence.
        String message = "<html>This is how you have perfomed in " + tagName + " for all the test that you have taken in the selected Year. <br /><br />Select a year to view your performance for that year.</html>";
        messageTitle.setText(Html.fromHtml(message));

        tagTitle = (TextView) rootView.findViewById(R.id.testHeading);
        tagTitle.setText(tagName);

        // -----------------------------Firebase-----------------------------------------

        Bundle params = new Bundle();
        // The analytics event is named after the displayed subject title, e.g. Jamb Physics.
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, subject);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.mobile_page));
        params.putInt(FirebaseAnalytics.Param.VALUE, 1);
        FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Builds one bar per performance item, in server order, labels each bar, converts each score
     * to a percentage and pushes the result into the chart.
     */
    public void doSettingOfResults() {
        List<String> xVals = new ArrayList<String>();

        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();

        for (int i = 0; i < tags.getPerformance().size(); i++) {
            PerformanceItemRS item = tags.getPerformance().get(i);
            Date d = new Date(item.getDate());
            // With a year chosen, the label is the test date and time with spaces turned into line
            // breaks; with all years, it shows the year at the same index in tags.getYears() and
            // the item total, so those two lists are read in parallel.
            if (yearId != null) {
                String val = sdf.format(d);
                val = val.replace(" ", "\n");
                xVals.add(val);
            } else {
                xVals.add("Year : " + tags.getYears().get(i).getYear() + "\nTotal : " + item.getTotal());
            }

            // Score as a percentage of total, e.g. 7 out of 20 gives 35.0.
            float percentage = (item.getScore() * 100.0f / item.getTotal());


            // Rounds to at most one decimal, e.g. 2 out of 3 gives 66.666… and is formatted as
            // 66.7.
            DecimalFormat df = new DecimalFormat("#.#");
            String formatted = df.format(percentage);
            // Locales with a decimal comma must still parse as a float
            formatted = formatted.replaceAll(",", ".");
            // The x index i ties each bar to the label at xVals.get(i).
            yVals1.add(new BarEntry(Float.valueOf(formatted), i));
        }

        BarDataSet set1 = new BarDataSet(yVals1, tagName);
        // Leaves 10 percent of each bar slot as space between bars.
        set1.setBarSpacePercent(10f);


        List<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(set1);

        BarData data = new BarData(xVals);
        data.addDataSet(set1);
        data.setValueTextSize(10f);
        data.setValueFormatter(new PercentFormatter());
        // The chart is created and added to the layout only on the first call; later calls only
        // give it new data and settings.
        if (mChart == null) {
            mChart = new HorizontalBarChart(getActivity());
            layout.addView(mChart);
        }


        int total = tags.getPerformance().size();


        // The height grows with the number of bars at 100 pixels each, e.g. 5 tests make the chart
        // 500 pixels tall.
        mChart.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, total * 100));

        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);
        // Value labels are drawn only while no more than 60 entries are visible.
        mChart.setMaxVisibleValueCount(60);

        // scaling can now only be done on x- and y-axis separately
        mChart.setPinchZoom(false);

        mChart.setDrawGridBackground(false);

        XAxis xl = mChart.getXAxis();
        xl.setPosition(XAxis.XAxisPosition.BOTTOM);
        xl.setDrawAxisLine(true);
        xl.setDrawGridLines(false);
        xl.setGridLineWidth(0.3f);

        YAxis yl = mChart.getAxisLeft();
        yl.setDrawAxisLine(true);
        yl.setDrawLabels(true);
        yl.setDrawLimitLinesBehindData(true);
        yl.setValueFormatter(new PercentFormatter());
        yl.setGridLineWidth(0.3f);
        // The value axis is capped at 100 because every bar is a percentage.
        yl.setAxisMaxValue(100);

        // The right axis is hidden entirely, leaving only the left percentage axis.
        YAxis yr = mChart.getAxisRight();
        yr.setDrawAxisLine(false);
        yr.setDrawGridLines(false);
        yr.setDrawLabels(false);
        yr.setDrawLimitLinesBehindData(false);

        mChart.setData(data);

        // Bars grow in over 2500 ms each time new data is set.
        mChart.animateY(2500);

        mChart.invalidate();
        layout.invalidate();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_submit:
                return true;
            case android.R.id.home:
                ((FragmentContainerActivity) getActivity()).setHomeActive(false);
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
