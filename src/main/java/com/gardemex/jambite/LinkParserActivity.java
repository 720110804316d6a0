/*
 * Receives app links and closes at once when there is no link data. For a logged-in user it opens
 * the fragment container; otherwise it opens login with "app" set to "directory" and drops the
 * link. In every case it finishes itself after starting the next screen.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.gardemex.jambite.messaging.RestClient;
import com.google.firebase.perf.metrics.AppStartTrace;

public class LinkParserActivity extends Activity
{
	public static final String SEARCH_DEEP_LINK = "/search";
	RestClient application;
	Bundle bundle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Start-up times for Firebase Performance Monitoring are recorded before each super call.
		AppStartTrace.setLauncherActivityOnCreateTime("com.gardemex.jambite.LinkParserActivity");
		super.onCreate(savedInstanceState);

		
		application = (RestClient) getApplication();
		Intent appLinkIntent = getIntent();
		if (appLinkIntent == null || appLinkIntent.getData() == null) {
			this.finish();
			return;
		}

		if (application.isLoggedIn()) {
			openDeepLink(appLinkIntent.getData());
		} else {
			Intent in = new Intent(this, LoginActivity.class);
			Bundle b = new Bundle();
			b.putString("app", "directory");
			in.putExtras(b);
			startActivity(in);
		}
		this.finish();
	}
	
	private void openDeepLink(Uri data)
	{
		// Only the "/search" path adds extras, so any other path opens the container with an empty
		// bundle.
		String deepLinkUri = data.getPath();
		Bundle b = new Bundle();
		Intent in = new Intent(this, FragmentContainerActivity.class);
		if (SEARCH_DEEP_LINK.equals(deepLinkUri)) {
			String name = data.getQueryParameter("name");
			String level = data.getQueryParameter("level");
			String type = data.getQueryParameter("type");

			// Missing parameters become empty strings, so "/search?name=abc" yields name "abc",
			// type "" and level "".
			if (name == null)
				name = "";
			b.putString("name", name);
			
			if (type == null)
				type = "";
			b.putString("type", type);

			if (level == null)
				level = "";
			b.putString("level", level);

			b.putString("fragment", "schoollist");
			b.putBoolean("searchSchools", true);
		}

		in.putExtras(b);
		startActivity(in);
	}
	
	@Override
	protected void onResume()
	{
		AppStartTrace.setLauncherActivityOnResumeTime("com.gardemex.jambite.LinkParserActivity");
		super.onResume();
	}
	
	@Override
	protected void onStart()
	{
		AppStartTrace.setLauncherActivityOnStartTime("com.gardemex.jambite.LinkParserActivity");
		super.onStart();
	}
}
