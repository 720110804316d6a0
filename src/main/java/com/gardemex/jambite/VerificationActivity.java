package com.gardemex.jambite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.gardemex.jambite.messaging.LoginRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Constants;
import com.gardemex.jambite.utils.Utils;

/**
 * Base of the phone verification screens. It loads the saved phone number and verification state,
 * and once the server accepts the verification it logs the user in the way LoginActivity does.
 */
public class VerificationActivity extends BaseActivity {

    /**
     * The phone number being verified, as saved under "userphone".
     */
    public String phone;

    /**
     * The screen state the subclasses drive; it starts from "current_verification_state".
     */
    public int currentState = Constants.VERIFICATION_STATE_NOT_INITIALISED;

    /**
     * Set in onDestroy, so late callbacks can skip showing dialogs.
     */
    boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity sets application only in onResume, and the subclasses use it in onCreate.
        application = (RestClient) getApplication();
        phone = application.loadSavedPreferences(getApplicationContext(), "userphone");
        if ((phone == null || phone.isEmpty()) && application.getCurrentUser() != null) {
            phone = application.getCurrentUser().getPhone();
        }
        currentState = application.loadVerificationState();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    public void goToLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Saves the verified user's login as LoginActivity does after a successful login, then opens
     * the main screen as a new task.
     *
     * @param result the server's answer to the verification
     * @param password the password stored with the phone number as the Basic credentials
     */
    public void goToHomePage(LoginRS result, String password) {
        Context context = getApplicationContext();
        RestClient.deleteSavedPreferences(context, "completed_verification");
        FragmentContainerActivity.isSessionExpired = false;
        application.savePreferences(context, "current_verification_state",
                result.getVerified() ? Integer.toString(Constants.VERIFICATION_STATE_COMPLETE) : Integer.toString(Constants.VERIFICATION_STATE_NOT_VERIFIED));
        application.saveLoginUserDetails(context, result);

        application.savePreferences(context, "invite_code", result.getInviteCode());
        application.savePreferences(context, "myschool_id",
                (result.getSchoolId() != null) ? result.getSchoolId().toString() : "");
        application.savePreferences(context, "myschool_name", result.getSchoolName());
        application.savePreferences(context, "university_pref", result.getSchoolPref());
        application.savePreferences(context, "my_location", result.getSchoolLocation());
        application.savePreferences(context, "loggedin", Boolean.TRUE.toString());

        String credentials = result.getPhone() + ":" + password;
        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        application.savePreferences(context, "credentials", base64EncodedCredentials);

        String imagePath = result.getPhoto();
        if (imagePath != null) {
            application.savePreferences(context, "profile_pic",
                    getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + imagePath);
        } else {
            application.savePreferences(context, "profile_pic", "");
        }

        Intent i = new Intent(this, FragmentContainerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle b = new Bundle();
        b.putString("just_registered", "yes");
        if (result.getPasswordReset()) {
            b.putString("fragment", "changepassword");
        } else if (Boolean.TRUE.equals(result.getHasFavorite())) {
            String deepFrag = Utils.loadSavedPreferences(context, "deepFrag");
            b.putString("fragment", deepFrag.isEmpty() ? "hasFavorite" : deepFrag);
        }
        i.putExtras(b);
        startActivity(i);
    }
}
