/*
 * Blocks use of an app version the server no longer supports: onCreate shows the
 * version-not-supported layout and, over it, a force-upgrade dialog that cannot be dismissed by
 * tapping outside it. Upgrade opens the app's store listing, while never, the back key in the
 * dialog and onBackPressed all send the user to the home screen instead of into the app.
 * checkServerVersionApi asks the server whether clientVersion is supported, records the answer and
 * any newer release in saved preferences, and opens IndexActivity when supported. The
 * AppStartTrace calls in onCreate, onStart and onResume record launch timing for this launcher
 * activity.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.ServerVersionRS;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.perf.metrics.AppStartTrace;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AppLockActivity extends Activity {
    /**
     * Static, so the RestClient taken from the first onCreate is reused by every later instance
     * and by the HTTP callback.
     */
    public static RestClient application;
    /**
     * Sent to the server and compared case-insensitively with the version number the server
     * returns.
     */
    String clientVersion;
    Bundle bundle;
    Boolean fromCache = false;
    public String message_too_old;
    TextView too_old;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so the recorded launch time marks the start of this
        // activity's creation.
        AppStartTrace.setLauncherActivityOnCreateTime("com.gardemex.jambite.AppLockActivity");

        super.onCreate(savedInstanceState);
        setTitle("");
        if (application == null) {
            application = (RestClient) getApplication();
        }
        setContentView(R.layout.version_not_supported);
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.force_upgrade);
        message_too_old = getString(R.string.versionTooOld);
        if ("jambite".equals("examday2")) {
            message_too_old = getString(R.string.versionTooOldExamday);
        }
        too_old = (TextView) dialog.findViewById(R.id.pl);
        too_old.setText(message_too_old);

        dialog.setTitle("Version too old");
        // Only blocks cancelling by touch or the default back behaviour; the back key itself is
        // handled by the key listener below.
        dialog.setCancelable(false);
        Button upgrade = (Button) dialog.findViewById(R.id.upgrade);
        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                final String appPackageName = getPackageName();
                try {
                    // Tries the store app's market URI first and falls back to the web listing
                    // only when no activity can handle it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));

                }
            }
        });
        Button never = (Button) dialog.findViewById(R.id.never);
        never.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Launching the home screen in a new task leaves this activity alive underneath,
                // so returning to the app shows the lock screen again.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();

                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                }
                return true;
            }
        });
        dialog.show();

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back never finishes this activity and simply moves
        // the user to the home screen.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }


    /*********************************************************************************************************
     * HTTP CALLS
     *****************************************************************/

    public void checkServerVersionApi() {
        // Sends the saved credentials as a Basic authorization header; on failure nothing is
        // saved, so the preferences keep their previous values.
        application.apiService.checkForServerVersion("Basic " + Utils.loadCredentials(getApplicationContext()), clientVersion, new Callback<ServerVersionRS>() {
            @Override
            public void failure(RetrofitError error) {
            }

            @Override
            public void success(ServerVersionRS result, Response response) {
                if (result.isSuccess()) {
                    application.savePreferences(AppLockActivity.this, "is_supported", "true");
                    //version supported, check if we have a new version to offer
                    if (clientVersion.equalsIgnoreCase(result.getClientVersionNumber())) {
                        application.savePreferences(AppLockActivity.this, "new_version", "false");
                    } else {
                        // When the flag is already set, an existing new_version_time is kept, so
                        // it holds when the newer release was first seen; for example a time saved
                        // yesterday is not overwritten today.
                        String isNewVersionSaved = Utils.loadSavedPreferences(AppLockActivity.this, "new_version");
                        if (isNewVersionSaved != null && isNewVersionSaved.equals("true")) {
                            //already flagged, only record the time stamp if it is missing
                            String isNewVersionTimeSaved = Utils.loadSavedPreferences(AppLockActivity.this, "new_version_time");
                            if (isNewVersionTimeSaved == null) {
                                application.savePreferences(AppLockActivity.this, "new_version_time", Long.toString(System.currentTimeMillis()));
                            }
                        } else {
                            //not flagged yet, save the flag and the time stamp
                            application.savePreferences(AppLockActivity.this, "new_version", "true");
                            application.savePreferences(AppLockActivity.this, "new_version_time", Long.toString(System.currentTimeMillis()));

                        }
                    }
                    // CLEAR_TOP removes activities above an existing IndexActivity in the task;
                    // the attached bundle is empty.
                    Intent i = new Intent(getApplicationContext(), IndexActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle b = new Bundle();
                    i.putExtras(b);
                    startActivity(i);
                } else {
                    // An unsupported answer only records the flag; the user stays on this screen.
                    application.savePreferences(AppLockActivity.this, "is_supported", "false");
                }
            }
        });
    }


    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.gardemex.jambite.AppLockActivity");

        super.onResume();
    }


    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.gardemex.jambite.AppLockActivity");

        super.onStart();
    }
}
