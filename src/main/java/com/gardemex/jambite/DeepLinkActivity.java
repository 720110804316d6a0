package com.gardemex.jambite;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.gardemex.jambite.messaging.RestClient;
import com.google.firebase.perf.metrics.AppStartTrace;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

/**
 * Entry point for Branch deep links. It waits for the link data, then routes to the course screen,
 * the login screen or the index.
 */
public class DeepLinkActivity extends BaseActivity {

	RestClient application;
	Context context;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Reported before super so the Firebase performance start timing covers the whole
		// callback.
		AppStartTrace.setLauncherActivityOnCreateTime("com.gardemex.jambite.DeepLinkActivity");
		super.onCreate(savedInstanceState);

		application = (RestClient) getApplication();
		setContentView(R.layout.deep_link);

		context = getApplicationContext();
	}

	@Override
	public void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.gardemex.jambite.DeepLinkActivity");
		super.onStart();
		// Extras shared by every route into FragmentContainerActivity. The course fragment keys
		// are added only when the link carries a title.
		final Intent launchIntent = new Intent(this,
				FragmentContainerActivity.class);

		final Bundle b = new Bundle();
		b.putString("parentActivity", "IndexActivity");
		b.putString("app", "directory");
		
		this.progressDialog = new ProgressDialog(DeepLinkActivity.this);
		progressDialog.setMessage("Please wait loading...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user waits until Branch answers; every callback path hides the
		// dialog.
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.show();

		Branch branch = Branch.getInstance();
		// Link data comes from the current intent. onNewIntent replaces that intent, so a link
		// opened while this activity exists is read on the next onStart.
		branch.initSession(new Branch.BranchReferralInitListener() {
			@Override
			public void onInitFinished(JSONObject referringParams,
					BranchError error) {
				progressDialog.hide();
				if (error == null) {
					// params are the deep linked params associated with the
					// link that the user clicked -> was re-directed to this app
					// params will be empty if no data found
					String title = referringParams.optString("title");
					
					System.out.println("title " + title);
					// optString returns "" for a missing key, so the empty check also covers links
					// without a title.
					if (title != null && !title.isEmpty()) {
						if (application.isLoggedIn()) {
							b.putString("fragment", "branch_course");
							b.putString("course_title", title);
							
							launchIntent.putExtras(b);
							startActivity(launchIntent);
						}else{
							Intent intent = new Intent(DeepLinkActivity.this, LoginActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("app", "directory");
							
							// Saved to preferences so the target fragment survives the trip
							// through login, which receives only course_title.
							application.savePreferences(
									getApplicationContext(),
									"deepFrag", "branch_course");
							
							bundle.putString("course_title",title);
							intent.putExtras(bundle);
							startActivity(intent); 
						}
					} else {
						if (application.isLoggedIn()) {
							launchIntent.putExtras(b);
							startActivity(launchIntent);
						} else {
							Intent intent = new Intent(DeepLinkActivity.this,
									IndexActivity.class);
							startActivity(intent);
						}

					}

				} else {
					// On a Branch error the user is routed the same way as a link with no title.
					Log.i("MyApp", error.getMessage());
					if (application.isLoggedIn()) {
						launchIntent.putExtras(b);
						startActivity(launchIntent);
					} else {
						Intent intent = new Intent(DeepLinkActivity.this,
								IndexActivity.class);
						startActivity(intent);
					}
				}
				// Routed onward: Back from there must not come here and route again.
				finish();
			}
		}, getIntent().getData(), this);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Without this, getIntent() in onStart would still return the launch intent, and the new
		// link would be ignored.
		this.setIntent(intent);
	}

	/**
	 * Called when an activity launched exits, giving you the requestCode you
	 * started it with, the resultCode it returned, and any additional data from
	 * it. The <var>resultCode</var> will be {@link #RESULT_CANCELED} if the
	 * activity explicitly returned that, didn't return any result, or crashed
	 * during its operation.
	 * 
	 * <p>
	 * You will receive this call immediately before onResume() when your
	 * activity is re-starting.
	 * 
	 * @param requestCode
	 *            The integer request code originally supplied to
	 *            startActivityForResult(), allowing you to identify who this
	 *            result came from.
	 * @param resultCode
	 *            The integer result code returned by the child activity through
	 *            its setResult().
	 * @param data
	 *            An Intent, which can return result data to the caller (various
	 *            data can be attached to Intent "extras").
	 * 
	 * @see #startActivityForResult
	 * @see #createPendingResult
	 * @see #setResult(int)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.gardemex.jambite.DeepLinkActivity");
		super.onResume();
	}

}
