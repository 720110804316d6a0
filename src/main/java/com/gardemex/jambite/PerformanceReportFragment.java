/*
 * Shows a per-subject, per-tag performance summary fetched from the server for the id in the
 * arguments. onCreate creates the adapter over the data list and calls getPerformanceReport, which
 * requests the report with Basic credentials behind a non-cancelable progress dialog. On success,
 * Utils.generatePerformanceData converts the response, the result is appended to data, and the
 * adapter is told to redraw. onCreateView sets the title, and onResume attaches the same adapter
 * to the list of each new view. HomeAdaptor draws title rows for subjects and data rows for tags,
 * colors each data row by its rating, and offers a quiz or payment button for rating-0 tags that
 * have an id.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gardemex.jambite.messaging.PerformanceData;
import com.gardemex.jambite.messaging.PerformanceReportRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PerformanceReportFragment extends Fragment {

    /**
     * Held in a field so that onDestroy can dismiss it if the request is still pending.
     */
    ProgressDialog progressDialog;
    private Bundle bundle;
    private static final String TAG = "PerformanceReportFragment";
    RestClient rs;
    ImageLoader imageLoader;
    int updateOffset = 0;
    int totalFavorites = 0;
    int totalUpdates = 0;
    private HomeAdaptor homeAdaptor;
    private ListView homeListView;
    private Menu optionsMenu;
    /**
     * Backing list shared with homeAdaptor; only the success callback adds to it.
     */
    private ArrayList<PerformanceData> data = new ArrayList<>();
    private TextView titleView;
    Boolean completedSchoolsByFavorite = false;
    Boolean isUpdateComplete = false;
    public int index = 0;

    private boolean stillMoreUpdates = false;
    private int nameListIndex = -1;
    private int nameListTop = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rs = (RestClient) getActivity().getApplication();
        // Created before any view exists so it can receive data while the request runs; the
        // application context is used for inflation.
        homeAdaptor = new HomeAdaptor(getActivity().getApplicationContext(), data);
        bundle = getArguments();

        // The request starts only if Utils.isFragmentUIActive reports the fragment as active at
        // this point.
        if (Utils.isFragmentUIActive(this)) {
            getPerformanceReport(bundle.getLong("id"));
        }
    }

    /**
     * Only asks the adapter to redraw from data; the order of items is not changed here.
     */
    public void reOrderList() {
        homeAdaptor.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.performance_report, container, false);

        homeListView = (ListView) rootView.findViewById(R.id.listData);

        titleView = (TextView) rootView.findViewById(R.id.summaryTitle);

        // The title argument is appended directly after the fixed text, so any spacing between
        // them must come from the string resource.
        titleView.setText(getString(R.string.your_performace_smmary_part_text) + bundle.getString("title"));

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Attaching the adapter on each resume also binds it to a list view inflated after a
        // recreation. Its data survives because it lives in the fragment, not the view.
        homeListView.setAdapter(homeAdaptor);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A dialog still showing when the fragment is destroyed is dismissed here so that it does
        // not outlive its window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                getActivity().onBackPressed();
                break;


            default:
                result = super.onOptionsItemSelected(item);
                break;

        }

        return result;

    }


    /**
     * Writes nothing into the outgoing state, so nothing of this fragment is restored from it.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }

    /**
     * Needs a live activity, because it builds a dialog on it and reads credentials through its
     * context.
     */
    public void getPerformanceReport(Long id) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading_report));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        progressDialog.show();
        int updateOffset = this.updateOffset;
        // The stored credentials are sent as an HTTP Basic authorization value. Retrofit delivers
        // this callback on the main thread, so the dialog and the adapter are touched directly.
        rs.apiService.getPerformanceReport("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), id, new Callback<PerformanceReportRS>() {
            // On failure only the dialog is closed; the list stays as it was and no message is
            // shown.
            @Override
            public void failure(RetrofitError error) {
                //error!
                progressDialog.cancel();
            }

            @Override
            public void success(PerformanceReportRS result, Response response) {
                progressDialog.cancel();
                // Appends rather than replaces, so each successful call adds its rows after any
                // rows already present.
                data.addAll(Utils.generatePerformanceData(result));
                homeAdaptor.notifyDataSetChanged();
            }
        });
    }

    /**
     * Renders two kinds of rows from PerformanceData: subject titles and tag results.
     * getSectionForPosition returns 1 for every position.
     */
    @SuppressLint("NewApi")
    class HomeAdaptor extends ArrayAdapter<PerformanceData> {
        String[] sections;
        HashMap<String, Integer> alphaIndexer;
        ArrayList<PerformanceData> items;
        LayoutInflater inflater;

        public HomeAdaptor(Context context, ArrayList<PerformanceData> items) {
            // The base layout passed here is never used for rows, because getView inflates its
            // own. The adapter works on the same list object as the fragment, so appended items
            // appear after notifyDataSetChanged.
            super(context, android.R.layout.simple_list_item_1, items);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        public int getSectionForPosition(int position) {
            return 1;
        }

        public Object[] getSections() {
            return sections;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // A new row is inflated on every call; convertView is not reused.
            final PerformanceData object = getItem(position);

            View rowView;

            // Title rows show only the subject name in upper case.
            if (object.isTitle()) {
                rowView = inflater.inflate(R.layout.performance_title_row, null);
                TextView subjectName = (TextView) rowView.findViewById(R.id.tagName);

                subjectName.setText(object.getSubject().toUpperCase());


            } else {
                rowView = inflater.inflate(R.layout.performance_data_row, null);

                LinearLayout layout = (LinearLayout) rowView.findViewById(R.id.report_background);

                TextView tagName = (TextView) rowView.findViewById(R.id.tagName);
                tagName.setText(object.getTag());

                Button button = (Button) rowView.findViewById(R.id.actionButton);
                TextView message = (TextView) rowView.findViewById(R.id.message);

                // Rating 0 gets the study message. When the tag also has an id, it gets a button
                // whose text depends on whether the user has paid.
                if (object.getRating() == 0) {
                    message.setText(getString(R.string.recommend_study_in_details_meaasge));

                    if (object.getId() != null) {
                        button.setVisibility(View.VISIBLE);
                        if (object.isHasPaid()) {
                            button.setText(getString(R.string.take_quiz_in_this_section));
                        } else {
                            button.setText(getString(R.string.pay_to_take_quiz_in_this_section));
                        }

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Every value is passed as a string under the keys the target
                                // fragments read.
                                Bundle b = new Bundle();
                                b.putString("subject", object.getSubject());
                                b.putString("tag", object.getTag());
                                b.putString("id", object.getId().toString());
                                b.putString("total", object.getTotalQuestions().toString());
                                b.putString("amount", object.getAmount().toString());
                                b.putString("plan", object.getPlan().toString());
                                // Paid users go straight to the quiz start screen; others go to
                                // the payment screen.
                                if (object.isHasPaid()) {
                                    QuizStartFragment frag = new QuizStartFragment();
                                    frag.setArguments(b);
                                    ((FragmentContainerActivity) getActivity()).setHomeActive(true);
                                    ((FragmentContainerActivity) getActivity()).replaceFragment(frag);

                                } else {
                                    QuizPaymentFragment frag = new QuizPaymentFragment();
                                    frag.setArguments(b);
                                    ((FragmentContainerActivity) getActivity()).setHomeActive(true);
                                    ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
                                }

                            }

                        });
                    } else {
                        button.setVisibility(View.GONE);
                    }

                } else if (object.getRating() == 1) {
                    message.setText(getString(R.string.review_wrong_question));
                    button.setVisibility(View.GONE);
                } else if (object.getRating() == 2) {
                    message.setText(getString(R.string.doing_well_message));
                    button.setVisibility(View.GONE);
                }


                TextView score = (TextView) rowView.findViewById(R.id.score);
                // A score of 66.5 displays as "66.5%".
                score.setText(Float.toString(object.getScore()) + "%");


                // arc proportional to the score, drawn over a full grey ring
                RectF rect = new RectF(10, 10, 50, 50);
                Path path = new Path();
                // The sweep is the score's percent of a full circle, starting at 90 degrees, which
                // on Android is the bottom because angles run clockwise from the right. A score of
                // 75 gives a 270-degree arc. The 10-to-50 box inside the 60-by-60 shape centers a
                // ring with a diameter of 40.
                path.addArc(rect, 90, (float) (360 * object.getScore() / 100));
                // PathShape scales the path from this 60-by-60 standard size to the drawable's
                // bounds.
                ShapeDrawable shape = new ShapeDrawable(new PathShape(path, 60, 60));
                shape.setIntrinsicHeight(60);
                shape.setIntrinsicWidth(60);
                shape.getPaint().setStrokeWidth(3);
                shape.getPaint().setStyle(Paint.Style.STROKE);


                // A full 360-degree ring in a fixed grey forms the track under the score arc.
                RectF rect2 = new RectF(10, 10, 50, 50);
                Path path2 = new Path();
                path2.addArc(rect2, 90, 360);
                ShapeDrawable shapeb = new ShapeDrawable(new PathShape(path2, 60, 60));
                shapeb.setIntrinsicHeight(60);
                shapeb.setIntrinsicWidth(60);
                shapeb.getPaint().setStrokeWidth(3);
                shapeb.getPaint().setStyle(Paint.Style.STROKE);
                shapeb.getPaint().setColor(Color.parseColor("#dbdbdb"));

                // Ratings 0 and 1 each get their own color, and every other rating, 2 included,
                // takes the third. The chosen color is shared by the row background, the arc and
                // the score text.
                if (object.getRating() == 0) {
                    shape.getPaint().setColor(Color.parseColor("#990000"));
                    layout.setBackgroundColor(Color.parseColor("#990000"));
                    score.setTextColor(Color.parseColor("#990000"));

                } else if (object.getRating() == 1) {
                    layout.setBackgroundColor(Color.parseColor("#F2EA16"));
                    shape.getPaint().setColor(Color.parseColor("#F2EA16"));
                    score.setTextColor(Color.parseColor("#F2EA16"));
                } else {
                    layout.setBackgroundColor(Color.parseColor("#63ac11"));
                    shape.getPaint().setColor(Color.parseColor("#63ac11"));
                    score.setTextColor(Color.parseColor("#63ac11"));
                }

                // Layers draw in array order, so the grey ring sits under the colored arc.
                ShapeDrawable[] layers = {shapeb, shape};
                LayerDrawable layer = new LayerDrawable(layers);
                // The layered ring becomes the background behind the score text.
                score.setBackground(layer);


            }

            return rowView;
        }

    }

}
