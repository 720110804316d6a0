/*
 * Runs a server version check on every resume: it reads the installed version name, asks the
 * server whether that version is still supported, and then either locks the app through
 * AppLockActivity or records in shared preferences whether a newer version exists, offering an
 * upgrade dialog at most once a day. Invite handling reads a code and a timestamp from a Google
 * App Invite link or a Facebook app link, direct or deferred. It reports them to one of two server
 * endpoints chosen by build flavor. A rating prompt is timed through stored preferences in the
 * same way. All server calls go through the RestClient application's apiService with a Basic
 * credential loaded from storage.
 */
package com.gardemex.jambite;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import bolts.AppLinks;

import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.ServerVersionRS;
import com.gardemex.jambite.utils.Utils;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    /**
     * Passed as the type argument of the invite notification: "0" for the Google App Invite path
     * and "1" for the Facebook app link path below.
     */
    private static String GOOGLE_INVITE_TYPE = "0";
    private static String FACEBOOK_INVITE_TYPE = "1";
    /**
     * Set on the first onResume from getApplication(); every server call and preference write in
     * this class goes through it, so those methods need onResume to have run first.
     */
    public RestClient application;
    private FirebaseAnalytics mFirebaseAnalytics;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Version name of the installed package, filled by setClientVersion; it stays null if the
     * package lookup fails before the first successful read.
     */
    String clientVersion;
    @Override
    protected void onResume() {
        super.onResume();
        // The application object must be a RestClient, otherwise this cast throws
        // ClassCastException.
        if(application == null)
            application = (RestClient) getApplication();
        // The version has to be read before the server check, because checkServerVersionApi sends
        // clientVersion and later compares it with the server's number.
        setClientVersion();
        checkServerVersionApi();

    }

    /**
     * Asks App Invites for an invitation attached to the launch. With auto-launch enabled the
     * library may start the deep-link activity itself, and the callback then reports any invite
     * code to the server.
     */
    public void checkIfAppOpenedFromGoogleInvite(){

        // Create an auto-managed GoogleApiClient with access to App Invites.
        if(mGoogleApiClient == null) {
            // enableAutoManage ties connect and disconnect to this activity's lifecycle; the null
            // check keeps the builder from registering a second auto-managed client on the same
            // activity.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(AppInvite.API)
                    .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {

                        }
                    })
                    .build();
        }

        // Check for App Invite invitations and launch deep-link activity if possible.
        boolean autoLaunchDeepLink = true;
        AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, this, autoLaunchDeepLink)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(AppInviteInvitationResult result) {
                                // Each part of the invitation is checked for null before query
                                // parameters are read, so an empty result leaves without notifying
                                // anything.
                                if(result != null && result.getInvitationIntent() != null
                                        && result.getInvitationIntent().getData() != null) {
                                    String code = result.getInvitationIntent().getData().
                                            getQueryParameter("code");
                                    String timeGottenInvite = result.getInvitationIntent().getData().
                                            getQueryParameter("timeGottenInvite");
                                    // time stays null when the parameter is missing or not a whole
                                    // number; for example "abc" makes parseLong throw, the
                                    // exception is dropped, and the server receives a null time.
                                    Long time = null;
                                    if(timeGottenInvite != null){
                                        try{
                                            time = Long.parseLong(timeGottenInvite);
                                        } catch(Exception e){}
                                    }

                                    // Only a non-empty code triggers a notification; the
                                    // "examday2" flavor uses the Tldr endpoint and any other
                                    // flavor uses the general one.
                                    if(code != null && !code.isEmpty()){
                                        if (BuildConfig.FLAVOR.equals("examday2")){
                                            notifyServerUserHasInstalledTldrAppFromInvite(code, GOOGLE_INVITE_TYPE, time);

                                        }else {
                                            notifyServerUserHasInstalledAppFromInvite(code, GOOGLE_INVITE_TYPE, time);

                                        }
                                    }

                                }
                            }
                        });

    }

    /**
     * Reads the invite from the Facebook app link in the launching intent. When the intent carries
     * none, it falls back to an asynchronous deferred deep-link lookup.
     */
    public void checkIfAppOpenedFromFaceBookInvite(){
        Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {

            String code = targetUrl.getQueryParameter("code");
            String timeGottenInvite = targetUrl.getQueryParameter("timeGottenInvite");
            Long time = null;
            if(timeGottenInvite != null){
                try{
                     time = Long.parseLong(timeGottenInvite);
                } catch(Exception e){}
            }

            if(code != null && !code.isEmpty()){
                if (BuildConfig.FLAVOR.equals("examday2")){
                    notifyServerUserHasInstalledTldrAppFromInvite(code, FACEBOOK_INVITE_TYPE, time);

                }else {
                    notifyServerUserHasInstalledAppFromInvite(code, FACEBOOK_INVITE_TYPE, time);

                }
            }
        } else {
            // Test if this was a deferred deep link.
            AppLinkData.fetchDeferredAppLinkData(
                    this,
                    new AppLinkData.CompletionHandler() {
                        @Override
                        public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                            // The handler runs once the lookup completes and receives null when no
                            // deferred link exists; it then repeats the code and time extraction
                            // used for a direct link.
                            if(appLinkData != null){

                                appLinkData.getArgumentBundle();

                                Uri targetUrl = appLinkData.getTargetUri();
                                if (targetUrl != null) {

                                    String code = targetUrl.getQueryParameter("code");
                                    String timeGottenInvite = targetUrl.getQueryParameter("timeGottenInvite");
                                    Long time = null;
                                    if(timeGottenInvite != null){
                                        try{
                                            time = Long.parseLong(timeGottenInvite);
                                        } catch(Exception e){}
                                    }

                                    if(code != null && !code.isEmpty()){
                                        if (BuildConfig.FLAVOR.equals("examday2")){
                                            notifyServerUserHasInstalledTldrAppFromInvite(code, FACEBOOK_INVITE_TYPE, time);

                                        }else {
                                            notifyServerUserHasInstalledAppFromInvite(code, FACEBOOK_INVITE_TYPE, time);

                                        }
                                    }
                                }
                            }
                        }
                    }
            );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialised here, before later calls such as
        // AppLinkData.fetchDeferredAppLinkData that rely on it.
        FacebookSdk.sdkInitialize(getApplicationContext());

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }
    /**
     * Posts a device registration id to the server; a success is ignored and a failure only prints
     * its stack trace.
     */
    public void sendRegistrationIdToBackend(String registrationId) {
        // The Authorization value is "Basic " followed by the stored credential string, the same
        // form used by every request in this class.
        application.apiService.registerDevice("Basic " + Utils.loadCredentials(this), registrationId, new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
            }

            @Override
            public void success(MessageRS messageRS, Response response) {
            }
        });
    }

    /**
     * Reports an accepted invite to the general endpoint. On success the code is saved under
     * "facebook_invite_code" for both invite types; a failure stores nothing.
     */
    public void notifyServerUserHasInstalledAppFromInvite(final String code, String type, Long time){
        application.apiService.notifyInviteAccepted("Basic " + Utils.loadCredentials(this), code, type, time ,new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {

            }

            @Override
            public void success(MessageRS messageRS, Response response) {
                application.savePreferences(BaseActivity.this, "facebook_invite_code" , code);



            }
        });
    }
    /**
     * Works like the method above but posts to the Tldr invite endpoint, which is chosen only for
     * the "examday2" flavor.
     */
    public void notifyServerUserHasInstalledTldrAppFromInvite(final String code, String type, Long time){
        application.apiService.notifyInviteTldrAccepted("Basic " + Utils.loadCredentials(this), code, type, time ,new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {

            }

            @Override
            public void success(MessageRS messageRS, Response response) {
                application.savePreferences(BaseActivity.this, "facebook_invite_code" , code);

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

    }
    /**
     * Reads versionName of this package into clientVersion; on failure the exception is printed
     * and the previous value remains.
     */
    public void setClientVersion(){

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
             clientVersion = pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Asks the server whether clientVersion is supported and records the answer. "is_supported"
     * becomes "true" or "false". "new_version" and "new_version_time" record whether a newer
     * client exists and since when.
     */
    public void checkServerVersionApi() {
        Utils.loadSavedPreferences(this, "is_supported");
        application.apiService.checkForServerVersion("Basic " + Utils.loadCredentials(getApplicationContext()), clientVersion, new Callback<ServerVersionRS>() {
            @Override
            public void failure(RetrofitError error) {

            }

            @Override

            public void success(ServerVersionRS updateResp, Response response) {
                if(updateResp.isSuccess()){

                    application.savePreferences(BaseActivity.this, "is_supported", "true");
                    // A client at or above the server's number clears the newer-version flag; for
                    // example, client "1.2.10" against server "1.2.9" compares as 1, so
                    // "new_version" becomes "false".
                    if(compareVersions(clientVersion, updateResp.getClientVersionNumber()) >= 0){
                        application.savePreferences(BaseActivity.this, "new_version", "false");
                    }
                    else{
                        // When a newer version was already known, its first-seen time is kept and
                        // only filled in if missing; otherwise the flag is set and the time starts
                        // now.
                        String currVersion = Utils.loadSavedPreferences(BaseActivity.this, "new_version");
                        if(currVersion!=null && currVersion.equals("true")){
                            String version_time = Utils.loadSavedPreferences(BaseActivity.this, "new_version_time");
                            if(version_time == null)
                                application.savePreferences(BaseActivity.this, "new_version_time", Long.toString(System.currentTimeMillis()));
                        }else{
                            application.savePreferences(BaseActivity.this, "new_version", "true");
                            application.savePreferences(BaseActivity.this, "new_version_time", Long.toString(System.currentTimeMillis()));
                        }
                    }

                    checkToshowAppUpgrade();

                }
                else{

                    // An unsupported version opens AppLockActivity with from_cache false and the
                    // version name. FLAG_ACTIVITY_CLEAR_TOP closes any activities above an
                    // existing AppLockActivity in the task.
                    application.savePreferences(BaseActivity.this, "is_supported", "false");

                    Intent i = new Intent(getApplicationContext(), AppLockActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle b = new Bundle();
                    b.putBoolean("from_cache", false);
                    b.putString("clientVersion", clientVersion);
                    i.putExtras(b);

                    startActivity(i);

                }
            }
        });
    }
    /**
     * Compares dotted numeric versions part by part, treating missing parts as 0 and returning -1,
     * 0 or 1. For "1.2" against "1.10" the first parts tie at 1, then 2 < 10 gives -1; "1.2"
     * against "1.2.0" gives 0. A part that is not a plain integer, such as "2-beta", makes
     * Integer.parseInt throw NumberFormatException.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }
    /**
     * Shows the upgrade dialog at most once a day while "new_version" is "true".
     * "version_shown_loaded_before" marks that it has been shown since the flag was last cleared.
     * "new_version_time" holds the time of the last showing, or "0" once the user picked never.
     */
    public void checkToshowAppUpgrade(){

        String new_version = application.loadSavedPreferences(this, "new_version");

        String loadedbefore= application.loadSavedPreferences(this, "version_shown_loaded_before");
        if(new_version.equalsIgnoreCase("true")) {
            String version_time = Utils.loadSavedPreferences(this, "new_version_time");


            // The dialog is considered when the user has not chosen never, or when it has not yet
            // been shown in this newer-version period; in that second case the elapsed test below
            // passes as well.
            if (!version_time.equalsIgnoreCase("0") || (loadedbefore == null || loadedbefore.trim().isEmpty()) ) {
                long thatTime = Long.parseLong(version_time);
                long thisTime = System.currentTimeMillis();

                // Elapsed milliseconds are divided by 1000 and compared with 86400 seconds, one
                // day; for example, a time stored 90,000,000 ms ago gives 90000 s and passes.
                if (((thisTime - thatTime) / 1000) > 86400 || (loadedbefore == null || loadedbefore.trim().isEmpty())) {
                    // Storing the current time restarts the one-day wait, and setting the marker
                    // keeps a later never choice in force on following checks.
                    application.savePreferences(BaseActivity.this, "new_version_time", Long.toString(System.currentTimeMillis()));
                    application.savePreferences(this, "version_shown_loaded_before", "yes");


                    try {

                        final Dialog dialog = new Dialog(this);
                        dialog.setContentView(R.layout.upgrade_notice);
                        dialog.setTitle("Upgrade?");
                        // Not cancelable, so the dialog closes only through one of its three
                        // buttons.
                        dialog.setCancelable(false);

                        Button upgradeButton = (Button) dialog.findViewById(R.id.upgrade);
                        upgradeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                try {
                                    // The market: link opens the store app; when no activity
                                    // handles it, ActivityNotFoundException leads to the web store
                                    // page instead.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }

                            }
                        });
                        // Later only dismisses; the one-day wait restarted above decides the next
                        // showing.
                        Button notNowButton = (Button) dialog.findViewById(R.id.later);
                        notNowButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        Button neverButton = (Button) dialog.findViewById(R.id.never);
                        neverButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Never stores "0" as the time, so the check above skips the
                                // dialog until the server reports the client current again and the
                                // marker is cleared.
                                application.savePreferences(BaseActivity.this, "new_version_time", "0");
                            }
                        });
                        dialog.show();
                    }catch(Exception e){}
                }
            }
        }else {
            // A current client clears the shown marker, so the next newer version starts a new
            // period and may show the dialog at once.
            application.savePreferences(this, "version_shown_loaded_before", "");
        }
    }
    /**
     * Decides from stored preferences whether to show the rating dialog. With no thanks status,
     * the first call only stores "rate_time". Later calls show the dialog after 7 days if no
     * option was chosen, or after 1 day if the user picked later; "ok" or "never" stop it. A
     * "pending" status, set when the user chose to rate, is reported to the server and turned into
     * "done".
     */
    public void checkToshowRating(){
        String thankYouStatus  = Utils.loadSavedPreferences(this, "rate_thanks_status");
        if(thankYouStatus == null || thankYouStatus.trim().isEmpty() ){
            String rate_time = Utils.loadSavedPreferences(this, "rate_time");
            if(rate_time != null && !rate_time.trim().isEmpty()){
                Long thatTime = Long.parseLong(rate_time);
                Long thisTime = System.currentTimeMillis();
                Long diff =thisTime - thatTime;
                String rate_option = Utils.loadSavedPreferences(this, "rate_option");
                if(rate_option == null || rate_option.trim().isEmpty()) {
                    // For example, a rate_time stored 8 days ago gives a diff of 691200000 ms,
                    // above 604800000 (7 days), so the dialog shows.
                    if (diff > 604800000L) {
                        showRating(thisTime);
                    }
                }
                else
                if(rate_option.equalsIgnoreCase("later")){
                    if (diff > 86400000L) {
                        showRating(thisTime);
                    }

                }
            }else{
                Long thisTime = System.currentTimeMillis();
                application.savePreferences(this, "rate_time", thisTime.toString());

            }
        }else{
            if(thankYouStatus.equalsIgnoreCase("pending")){
                notifyServerAboutRatingApp();
                // The status becomes "done" right after the request is sent, without waiting for
                // the response, so this path notifies the server at most once.
                application.savePreferences(this, "rate_thanks_status", "done");
            }
        }

    }

    /**
     * Posts the rating notification and shows either the server's message or a fixed error text
     * through displayError.
     */
    private void notifyServerAboutRatingApp() {
        application.apiService.rateappnotification("Basic " + Utils.loadCredentials(getApplicationContext()),
                new Callback<MessageRS>() {
                    @Override
                    public void failure(RetrofitError error) {
                        application.displayError(BaseActivity.this, "A problem occurred try again or contact admin");
                    }

                    @Override
                    public void success(MessageRS account, Response response) {
                        application.displayError(BaseActivity.this, account.getMessage());

                    }
                });
    }

    /**
     * Saving rate_time first makes the next 1-day or 7-day interval count from this showing. Rate
     * stores option "ok" and status "pending" before opening the store, so the next
     * checkToshowRating reports it; later and never only store their option.
     */
    private void showRating(final Long thisTime) {

        application.savePreferences(this, "rate_time", thisTime.toString());
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.rating_notice);
        dialog.setTitle("Rate Us");
        dialog.setCancelable(false);

        Button upgradeButton = (Button) dialog.findViewById(R.id.upgrade);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                application.savePreferences(BaseActivity.this, "rate_option", "ok");
                application.savePreferences(BaseActivity.this, "rate_thanks_status", "pending");

                String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }

            }
        });
        Button notNowButton = (Button) dialog.findViewById(R.id.later);
        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.savePreferences(BaseActivity.this, "rate_option", "later");
                dialog.dismiss();
            }
        });
        Button neverButton = (Button) dialog.findViewById(R.id.never);
        neverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.savePreferences(BaseActivity.this, "rate_option", "never");
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
