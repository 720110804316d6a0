/*
 * Confirms a phone sign-up and logs the user in. onCreate loads the saved phone and password and
 * wires a button that opens a WhatsApp invite link. verifyUser sends a verification code and
 * header to digitVerify. On success it fills the application's current User, saves the profile
 * fields, the login flag, Base64 credentials and a profile picture path to preferences, then shows
 * an alert whose OK opens FragmentContainerActivity. The destroyed flag, set in onDestroy, keeps
 * request callbacks from touching dialogs once the activity is gone, and the lifecycle methods
 * record startup timing before calling the superclass.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardemex.jambite.domain.User;
import com.gardemex.jambite.messaging.LoginRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.google.firebase.perf.metrics.AppStartTrace;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TwitterDigitConfirmationActivity extends Activity
{
    /**
     * Application object cast to RestClient: source of apiService, saved preferences, error
     * display and the current User.
     */
    RestClient application;
    private Button resend;
    private Button inviteToWhatsApp;
    private Button summit,helpButton;
    private Button getcode;
    private TextView verificationCode;
    ProgressDialog progressDialog;
    /**
     * Both are read from saved preferences in onCreate; phone is sent to digitVerify, and code
     * becomes the password half of the stored credentials after a successful login.
     */
    String phone, code;
    private boolean isBound;
    private Bundle bundle;
    ImageLoader imageLoader;
    LinearLayout layout;
    /**
     * Set in onDestroy; request callbacks check it before touching dialogs or views, since a
     * response may arrive after the activity is gone.
     */
    boolean destroyed = false;
    Uri uri;

    @Override
    protected void onResume() {
        // Records the resume time for startup tracing before the superclass call; onCreate and
        // onStart do the same for their phases.
        AppStartTrace.setLauncherActivityOnResumeTime("com.gardemex.jambite.TwitterDigitConfirmationActivity");
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppStartTrace.setLauncherActivityOnCreateTime("com.gardemex.jambite.TwitterDigitConfirmationActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_confirmation);
         // Extras must be present, because the registration check below calls getString on this
         // bundle.
         bundle = getIntent().getExtras();


        application = (RestClient)getApplication();

        inviteToWhatsApp = (Button) findViewById(R.id.invitetowhatsapp);
        inviteToWhatsApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the configured WhatsApp invite link with ACTION_VIEW, so the system
                // chooses which app handles it.
                uri = Uri.parse(getString(R.string.inviteUrlUnverifiedUsersWhatsApp));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        getcode = (Button) findViewById(R.id.getcode);

        initiateDialog();


        phone = application.loadSavedPreferences(getApplicationContext(), "userphone");
        code = application.loadSavedPreferences(getApplicationContext(), "password");

        //Checks if the user came here from registration
        String user_just_registered = bundle.getString("from_registraion");
        if(user_just_registered!=null) {
            if (user_just_registered.equals("yes")) {

            }
        }
    }

    /**
     * Builds the spinner only when none exists, so repeated calls reuse one dialog; after
     * onDestroy sets it to null a call would build a new one, but destroyed then keeps it from
     * being shown.
     */
    private void initiateDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please wait ...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
        }
    }

    @Override
    protected void onDestroy() {
        // A showing dialog is dismissed before the activity goes away so its window does not
        // outlive the activity; the reference is then cleared and destroyed is set, so later
        // callbacks skip UI work.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
        progressDialog = null;
        destroyed = true;
        System.out.println("destroyed called");

        super.onDestroy();

    }


    /**
     * codeNumber and DigitHeader are sent with the saved phone to digitVerify; the outcome is
     * handled asynchronously in the callback below.
     */
    public void verifyUser(final String codeNumber,String DigitHeader) {

        initiateDialog();
        if(!destroyed)
        {

            // show it
            progressDialog.show();

        }
        application.apiService.digitVerify(codeNumber,DigitHeader,phone, new Callback<LoginRS>() {
            @Override
            public void failure(RetrofitError error) {
                if (!destroyed) {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                    }
                }
                // The logged-out state is saved even after the activity is destroyed, since
                // preferences outlive it; only the dialog and the error message are skipped then.
                application.savePreferences(application.getApplicationContext(),"loggedin", Boolean.FALSE.toString());
                if (!destroyed) {
                    application.displayError(TwitterDigitConfirmationActivity.this, error.getMessage());
                }
            }

            @Override
            public void success(LoginRS loginRS, Response response) {
                if (!destroyed) {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                    }
                }
                // A response can arrive without a transport error and still report failure; that
                // case goes to the else branch and shows the server's message.
                if (loginRS.getSuccess()) {
                    saveLoginUserDetails(loginRS.getId(), loginRS.getCountry(), loginRS.getEmail(), loginRS.getFirstName(), loginRS.getLastName(), loginRS.getSchoolAttended(), loginRS.getPhone());
                    application.savePreferences(application.getApplicationContext(), "loggedin", Boolean.TRUE.toString());
                    // The credentials are the phone from the response and the saved password
                    // joined by a colon, Base64 encoded without line breaks, e.g. "0801:pw"
                    // becomes "MDgwMTpwdw==".
                    String login = loginRS.getPhone() + ":" + code;
                    String base64login = Base64.encodeToString(login.getBytes(), Base64.NO_WRAP);
                    application.savePreferences(application.getApplicationContext(), "credentials", base64login);

                    String image_url = loginRS.getPhoto();
                    if (image_url != null) {
                        // The stored picture path is base_url followed by the profile-photo
                        // endpoint, e.g. photo "a.jpg" gives base_url +
                        // loginUser/loadProfilePhoto?image=a.jpg; with no photo an empty string is
                        // stored, overwriting any earlier value.
                        String fullpath = getString(R.string.base_url) +"loginUser/loadProfilePhoto?image=" + image_url;
                        application.savePreferences(application.getApplicationContext(), "profile_pic", fullpath);
                    } else {
                        application.savePreferences(application.getApplicationContext(), "profile_pic", "");
                    }
                    RestClient.deleteSavedPreferences(application.getApplicationContext(), "completed_verification");
                    
                    if (!destroyed)
                    {
                        // Any exception while building or showing the alert is caught and dropped,
                        // so the saved login state stays but no alert appears.
                        try {
                        AlertDialog alertDialog = new AlertDialog.Builder(TwitterDigitConfirmationActivity.this).create();
                        alertDialog.setMessage(getResources().getString(R.string.registration_succesful));

                        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts FragmentContainerActivity with just_registered=yes in
                                // a new extras bundle, which also replaces this activity's bundle
                                // field.
                                Intent i = new Intent(TwitterDigitConfirmationActivity.this, FragmentContainerActivity.class);
                                bundle = new Bundle();
                                bundle.putString("just_registered", "yes");
                                i.putExtras(bundle);
                                startActivity(i);
                            }
                        });

                        alertDialog.show();
                    }
                        catch (Exception ex)
                        {

                        }
                    }
                } else {
                    try {
                        if (!destroyed) {
                            application.displayError(TwitterDigitConfirmationActivity.this, loginRS.getMessage());
                        }
                    }
                    catch (Exception ex)
                    {

                    }

                }

            }
        });
    }





    /**
     * A fresh User becomes the application's current user and is filled through getCurrentUser;
     * each field is also saved under a user_ key so it can be read back from preferences. id must
     * be non-null because it is converted with toString.
     */
    public void saveLoginUserDetails(Long id, String country, String email, String firstName, String lastName, String school, String phone) {
        User user = new User();
        application.setCurrentUser(user);
        application.getCurrentUser().setId(id);
        application.getCurrentUser().setCountry(country);
        application.getCurrentUser().setEmail(email);
        application.getCurrentUser().setFirstName(firstName);
        application.getCurrentUser().setLastName(lastName);
        application.getCurrentUser().setSchoolAttended(school);
        application.getCurrentUser().setPhone(phone);

        application.savePreferences(getApplicationContext(), "user_id", id.toString());
        application.savePreferences(getApplicationContext(), "user_country", country);
        application.savePreferences(getApplicationContext(), "user_email", email);
        application.savePreferences(getApplicationContext(), "user_firstName", firstName);
        application.savePreferences(getApplicationContext(), "user_lastName", lastName);
        application.savePreferences(getApplicationContext(), "user_schoolAttended", school);
        application.savePreferences(getApplicationContext(), "user_phone", phone);

    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.gardemex.jambite.TwitterDigitConfirmationActivity");
        super.onStart();
    }
}
