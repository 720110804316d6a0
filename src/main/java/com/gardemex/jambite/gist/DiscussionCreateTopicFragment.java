/*
 * Collects a topic title and body in a form, checks that both are filled in, and passes them to
 * the AddReview task. Validation messages are joined with <br /> breaks and shown through the
 * RestClient application's displayError. While the task runs, the submit button is disabled. When
 * it finishes, the button is re-enabled and either an error is shown or a thank-you page that
 * carries the title and body replaces the form.
 */
package com.gardemex.jambite.gist;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.jambite.R;
import com.gardemex.jambite.directory.ThankYouPageFragment;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.directory.ReviewMessageRS;

import java.util.LinkedList;
import java.util.List;

public class DiscussionCreateTopicFragment extends Fragment implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {
	private TextView topicTitle;
	private TextView topicBody;
	private Spinner category;
	private Button attachment;
	private Button submit;
	/**
	 * The RestClient application object is assigned in onCreateView. onClick and the task both use
	 * it to show errors, so they depend on the view having been created first.
	 */
	RestClient rs;
	private Bundle bundle;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.reviews_add_form, container,
				false);
		topicTitle = (TextView) rootView.findViewById(R.id.reviewsFormTitle);
		submit = (Button) rootView.findViewById(R.id.reviewSubmitbutton);

		bundle = getArguments();

		submit.setOnClickListener(this);

		topicTitle.requestFocus();

		rs = (RestClient) getActivity().getApplication();

		getActivity().setTitle("Create Topic");
		return rootView;
	}

	@Override
	public void onClick(View sv) {
		List<String> errors = new LinkedList<String>();

		// Whitespace-only input counts as empty because of the trim; for example, "   " has
		// trimmed length 0 and adds the title error.
		if (topicTitle.getText().toString() == null
				|| topicTitle.getText().toString().trim().length() == 0) {
			errors.add("The Title is required");
		}

		if (topicBody.getText().toString() == null
				|| topicBody.getText().toString().trim().length() == 0) {
			errors.add("The body field is required");
		}

		// Each message ends in <br />, so two failures give "The Title is required<br />The body
		// field is required<br />", which is passed as one string.
		if (errors.size() > 0) {
			String error = "";
			for (String er : errors) {
				error = error + er + "<br />";
			}
			rs.displayError(getActivity(), error);
		} else {
			// The title and body are handed to the task as its parameters, in that order.
			new AddReview().execute(topicTitle.getText().toString(),
					topicBody.getText().toString());
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	@SuppressLint("NewApi")
	class AddReview extends AsyncTask<String, Integer, String> {
		ProgressDialog progressDialog;
		ReviewMessageRS result;
		private String error;

		@Override
		protected String doInBackground(String... params) {
			return null;
		}

		@Override
		protected void onPostExecute(String r) {
			// This runs on the UI thread after the task; the button is restored before any branch,
			// so each outcome leaves it usable again.
			submit.setEnabled(true);
			submit.setText("Submit");
			// A stored error message is checked before the result, and a missing result is also
			// reported through displayError.
			if (error != null) {
				rs.displayError(getActivity(), error);
			} else if (result == null) {
				rs.displayError(getActivity(), error);
			} else {
				if (result != null) {
					if (result.getSuccess()) {
						ThankYouPageFragment thankYouPage = new ThankYouPageFragment();
						Bundle bundle = new Bundle();
						bundle.putString("topicTitle", topicTitle.getText()
								.toString());
						bundle.putString("topicBody", topicBody.getText()
								.toString());
						thankYouPage.setArguments(bundle);
						// Replacing frame_container and adding the change to the back stack lets
						// the back button return to this form.
						FragmentManager fm = getFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						ft.replace(R.id.frame_container, thankYouPage);
						ft.addToBackStack(null);
						ft.commit();
					}
				} else {
					StringBuilder displayErrorBuilder = new StringBuilder();
					for (String err : result.getErrors()) {
						displayErrorBuilder.append(err + "<br />");
					}
					rs.displayError(getActivity(),
							displayErrorBuilder.toString());
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling the button before the work starts blocks a second submission until
			// onPostExecute enables it again.
			submit.setEnabled(false);
			submit.setText("Please wait ....");
		}
	}

}
