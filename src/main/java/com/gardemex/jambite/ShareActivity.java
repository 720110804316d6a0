/*
 * Receives text shared from other apps and at once forwards it to FragmentContainerActivity, which
 * is asked to show the share_content fragment. onCreate reads the shared subject and text from the
 * incoming extras, packs them with routing keys into a new bundle and starts the container. The
 * other lifecycle methods only report timing to Firebase Performance's app-start trace and log.
 */
package com.gardemex.jambite;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.mikepenz.materialdrawer.AccountHeader;

public class ShareActivity extends BaseActivity{
	
	private static final String TAG = "ShareActivity";
	AccountHeader headerResult; 
	Bundle bundle;

	

	@Override
	protected void onPause() {
		super.onPause();
	}

@Override
protected void onRestoreInstanceState (Bundle savedInstanceState){
	super.onRestoreInstanceState(savedInstanceState);
}

@Override
protected void onResume() {
	AppStartTrace.setLauncherActivityOnResumeTime("com.gardemex.jambite.ShareActivity" );
	super.onResume();
	Log.i("System", "on resume called");

}


	 @Override
	 protected void onCreate(Bundle savedInstanceState){
		 AppStartTrace.setLauncherActivityOnCreateTime("com.gardemex.jambite.ShareActivity" );
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.activity_main);
		 Log.i("System", "on create called");

		 
		 // The incoming share intent normally carries EXTRA_TEXT. Without it, the content
		 // stays empty.
		 bundle = getIntent().getExtras();
		 
			Intent mIntent = new Intent(ShareActivity.this, FragmentContainerActivity.class);
			Bundle arguments = new Bundle();			
		   // A null bundle means the intent had no extras at all, and it is handled the same way
		   // as a missing text extra.
		   Object text = bundle != null ? bundle.get(Intent.EXTRA_TEXT) : null;
		   String content = text != null ? text.toString() : "";
           String title = "";
           // If the bundle or the subject extra is null, the thrown exception is swallowed and
           // title stays empty.
           try{
           title = (bundle.get(Intent.EXTRA_SUBJECT)).toString(); 
       	}catch(Exception ex){}

		arguments.putString("title", title);
		arguments.putString("subject", content);
		// These keys tell the container which fragment to show and where the content came from;
		// "subject" carries the shared text, while the shared subject goes under "title".
		arguments.putString("fragment", "share_content");
		arguments.putString("parentActivity", "ShareActivity");
		arguments.putString("app", "directory");
		mIntent.putExtras(arguments);
		startActivity(mIntent);
}


		
	 @Override
	 protected void onStart() {
		 AppStartTrace.setLauncherActivityOnStartTime("com.gardemex.jambite.ShareActivity" );
		 super.onStart();
		
	}
}
