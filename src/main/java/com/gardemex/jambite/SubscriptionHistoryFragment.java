/*
 * Shows the signed-in user's subscription history as a list of rows, each with the plan, status,
 * start date and amount. onCreate builds the adapter over the shared summaries list and, when the
 * network is up, starts the server request. onCreateView inflates the list with a header whose two
 * table rows start hidden. The Retrofit callback shows those rows only for a non-empty result,
 * appends the entries to summaries and notifies the adapter, so the list refreshes in place. The
 * fragment registers itself as the activity's back handler in onCreate and unregisters in
 * onDestroyView, and both back and the home button lead to HomeLandingFragment.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.domain.SubscriptionHistory;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SubscriptionHistoryFragment extends Fragment implements
		IndexActivity.BackClickedCallbacks {
	SummaryAdaptor summaryAdaptor;
	RestClient rs;
	ProgressDialog progressDialog;
	ListView summaryView;
	/**
	 * Backing list shared with summaryAdaptor; the success callback appends to it with addAll, so
	 * each request adds rows rather than replacing earlier ones.
	 */
	ArrayList<SubscriptionHistory> summaries = new ArrayList<SubscriptionHistory>();
	SimpleDateFormat sdf;
	private Bundle bundle;
	/**
	 * Header rows that stay GONE until a response with at least one entry arrives; the failure
	 * path hides them again.
	 */
	TableRow tb4;
	TableRow tb5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Application object is cast to RestClient, whose apiService field makes the server
		// call used below.
		rs = ((RestClient) getActivity().getApplication());
		sdf = new SimpleDateFormat(getString(R.string.date_format_date));
		bundle = getArguments();

		summaryAdaptor = new SummaryAdaptor(getActivity()
				.getApplicationContext(), summaries);
		progressDialog = new ProgressDialog(getActivity());

		// The history is fetched only when the network is available and the fragment UI is active;
		// otherwise no request is made and the list stays empty.
		if (Utils.isNetworkAvailable(getActivity())) {
			if (Utils.isFragmentUIActive(this)) {
				getExamHistoryFromServer();
			}
		}
		((FragmentContainerActivity) getActivity())
				.setBackClickedCallback(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.subscription_history,
				container, false);
		((FragmentContainerActivity) getActivity()).setHomeActive(false);
        // The header is inflated without a parent and attached with addHeaderView, so it scrolls
        // with the list and takes ListView position 0 ahead of the adapter rows.
        View headerView = inflater.inflate(R.layout.subscription_history_header, null, false);
        tb4 = (TableRow) headerView.findViewById(R.id.tableRow4);
        tb5 = (TableRow) headerView.findViewById(R.id.tableRow5);
        tb4.setVisibility(View.GONE);
        tb5.setVisibility(View.GONE);
		summaryView = (ListView) rootView.findViewById(R.id.listHistory);
        summaryView.addHeaderView(headerView);
		getActivity().setTitle(getString(R.string.app_name));

		setHasOptionsMenu(true);

		setStatusView();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is attached on each resume, after the header was added in onCreateView.
		summaryView.setAdapter(summaryAdaptor);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The submit action is consumed here and has no effect.
		case R.id.action_submit:

			return true;
		case android.R.id.home:
			goHome();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Shows a non-cancelable spinner unless one is already up, then requests the history with a
	 * Basic authorization header built from the stored credentials.
	 */
	public void getExamHistoryFromServer() {
		if (!progressDialog.isShowing()) {
			progressDialog.setMessage(getString(R.string.progress_dialog_title));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		rs.apiService.getSubscriptionHistory(
				"Basic "
						+ Utils.loadCredentials(getActivity()
								.getApplicationContext()),
				new Callback<ArrayList<SubscriptionHistory>>() {

					@Override
					public void failure(RetrofitError arg0) {
						// The dialog is cancelled before anything else so it never stays on screen
						// after an error; the error message is shown only while the fragment UI is
						// still active.
						progressDialog.cancel();
						arg0.printStackTrace();
						if (Utils.isFragmentUIActive(SubscriptionHistoryFragment.this)) {
							rs.displayError(getActivity(), arg0);
						}
                        tb4.setVisibility(View.GONE);
                        tb5.setVisibility(View.GONE);
					}

					@Override
					public void success(
							ArrayList<SubscriptionHistory> result,
							Response arg1) {
						progressDialog.cancel();
                        // Header rows depend on the size of the result: an empty list keeps both
                        // hidden, and one or more entries shows both.
                        if (result.size() == 0) {
                            tb4.setVisibility(View.GONE);
                            tb5.setVisibility(View.GONE);
                        } else {
                            tb4.setVisibility(View.VISIBLE);
                            tb5.setVisibility(View.VISIBLE);
                        }
						summaries.addAll(result);
						summaryAdaptor.notifyDataSetChanged();

					}
				});
	}
	public void setStatusView () {

	}

	/**
	 * Adapter that turns each SubscriptionHistory into one subscription_history_row view.
	 */
	@SuppressLint("NewApi")
	class SummaryAdaptor extends ArrayAdapter<SubscriptionHistory> {
		LayoutInflater inflater;
		String[] sections;
		HashMap<String, Integer> alphaIndexer;

		public SummaryAdaptor(Context context,
				ArrayList<SubscriptionHistory> items) {

			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getSectionForPosition(int position) {
			return 1;
		}

		public Object[] getSections() {
			return sections;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SubscriptionHistory object = getItem(position);

			// Each call inflates a new row view; convertView is not used.
			View view = inflater.inflate(R.layout.subscription_history_row,
					null);
			TextView planTitle = (TextView) view.findViewById(R.id.planField);
			// The plan and status are joined as plan(status) with no space, e.g. a plan Basic with
			// status Active reads Basic(Active).
			planTitle.setText(object.getPaymentPlan() + "(" + object.getStatus() + ")");
			TextView dateTitle = (TextView) view.findViewById(R.id.dateField);
			// getStartDate is used as epoch milliseconds and formatted with the date_format_date
			// pattern set up in onCreate.
			dateTitle.setText(sdf.format(new Date(object.getStartDate())));
			TextView durationTitle = (TextView) view
					.findViewById(R.id.amountField);
			// intValue drops any fraction of the amount, e.g. 1500.75 shows as 1500, and the HTML
			// entity prefix is turned by Html.fromHtml into the naira sign.
			durationTitle.setText(Html.fromHtml("&#8358;" +Integer.toString(object.getAmount().intValue())));
			return view;
		}

	}

	@Override
	public void onDestroyView() {
		// Clears the back callback so the activity no longer routes back presses to this fragment
		// once its view is gone.
		super.onDestroyView();
		// Unregister the call back interface
		((FragmentContainerActivity) getActivity())
				.setBackClickedCallback(null);
	}

	@Override
	public void onBackPressedCallback() {
		
		goHome();

	}

	/**
	 * Replaces this fragment with HomeLandingFragment, passing it an empty argument bundle.
	 */
	public void goHome() {
		
        HomeLandingFragment homeActivity = new HomeLandingFragment();
        Bundle mbundle = new Bundle();
        homeActivity.setArguments(mbundle);
        ((FragmentContainerActivity) getActivity()).replaceFragment(homeActivity);
				

	}
}
