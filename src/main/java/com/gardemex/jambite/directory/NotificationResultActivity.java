/*
 * Shows the "message" string from its launching intent's extras in a single text view, and reports
 * its create, start and resume times to the Firebase Performance app start trace before each
 * lifecycle call.
 */
package com.gardemex.jambite.directory;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.gardemex.jambite.R;
import com.google.firebase.perf.metrics.AppStartTrace;

public class NotificationResultActivity extends Activity {

	private TextView message;

	@Override
	protected void onCreate(Bundle bundle) {
		AppStartTrace.setLauncherActivityOnCreateTime("com.gardemex.jambite.directory.NotificationResultActivity");
		super.onCreate(bundle);
		setContentView(R.layout.notification_result);
		
		// The intent must carry extras; the message text is shown exactly as given.
		String rmessage = getIntent().getExtras().getString("message");  
		
		message = (TextView) findViewById(R.id.textView1);
		message.setText(rmessage);
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.gardemex.jambite.directory.NotificationResultActivity");
		super.onResume();
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.gardemex.jambite.directory.NotificationResultActivity");
		super.onStart();
	}

	
}
