/*
 * Builds in onCreate the database helper, Branch, the Retrofit service for the configured API URL
 * and, from Android O, a notification channel, and serves them through public fields. Login state
 * and the current user are kept as strings in the default SharedPreferences: saveLoginUserDetails
 * writes them, getCurrentUser rebuilds a User from them and logout clears them. Follow and block
 * requests run asynchronously and update the passed button, and for follows the count label, in
 * their callbacks; errorMessage words the failures. The permission callback, the profile callback
 * and the media session's callback each occupy one slot, so a later call replaces an earlier one.
 */
package com.gardemex.jambite.messaging;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.AtmCardPaymentFragment;
import com.gardemex.jambite.BankPaymentInfoFragment;
import com.gardemex.jambite.DbHelper;
import com.gardemex.jambite.FirebaseVerificationFragment;
import com.gardemex.jambite.IndexActivity;
import com.gardemex.jambite.ProfileFragment;
import com.gardemex.jambite.R;
import com.gardemex.jambite.RecharchCardPaymentFragment;
import com.gardemex.jambite.client.JambwebApi;
import com.gardemex.jambite.domain.HomeListObject;
import com.gardemex.jambite.domain.User;
import com.gardemex.jambite.domain.UserContactRS;
import com.gardemex.jambite.service.LessonFileDownloadService;
import com.gardemex.jambite.utils.Constants;
import com.gardemex.jambite.utils.EnvironmentResourceLoader;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.gardemex.utils.PermissionGrantedCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import io.branch.referral.Branch;
import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

/**
 * The application object. It holds the REST service, the database helper and the logged-in user,
 * keeps every preference in the default SharedPreferences file, and offers the dialogs, error
 * display and small helpers the screens share.
 */
public class RestClient extends Application {

    private static final String TAG = "RestClient";

    public static final Integer MAX_CONTENT_TO_LOAD = 10;

    /**
     * Payment method picked last: 1 bank transfer, 2 bank/ATM card, 3 recharge card.
     */
    public static int payType = 1;

    /**
     * The id under which onCreate registers the notification channel that notifications on Android
     * O and later must name.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "10001";
    /**
     * Request codes handed to requestPermissions, 123 for a single permission and 124 for several,
     * which the activity gets back in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private static final String QUESTION_TEMPLATE_ASSET = "question_template.html";
    private static final String EXPLANATION_ROW_TEMPLATE_ASSET = "explanation_row_template.html";

    /**
     * Both are assigned in onCreate, so they are null only before the application's onCreate has
     * run; apiService calls given a Callback return at once and answer later.
     */
    public JambwebApi apiService;
    public DbHelper dbHelper;

    /**
     * Lists put an ad row before every adsDisplayRate-th item. It must not be zero.
     */
    public int adsDisplayRate = 5;

    /**
     * Null after logout and before first use; getCurrentUser refills it from the preferences.
     */
    private User currentUser;
    /**
     * initPermission fills this slot and runPermissionGrantedCallback empties it, so only the
     * latest request's callback runs.
     */
    private PermissionGrantedCallback permissionGrantedCallback;
    /**
     * Set together with profileDialogUser by the callback form of openProfile and cleared by the
     * plain form. Follow results are reported only when both are set and the uid matches.
     */
    private ProfileDialogEventCallback profileDialogEventCallback;
    private UserContactRS profileDialogUser;
    /**
     * Created by the first initMediaSession call and kept for the life of the process.
     */
    private MediaSessionCompat mediaSession;
    /**
     * Null until the matching load method runs; an unreadable asset leaves an empty string
     * instead.
     */
    private String questionTemplate;
    private String explanationRowTemplate;

    /**
     * Told when a user opened through openProfile is followed or unfollowed.
     */
    public interface ProfileDialogEventCallback {
        void onProfileDialogDismiss();

        /**
         * Called after a successful follow or unfollow of the user opened through openProfile,
         * with isFollowing already set to match.
         */
        void followUser(UserContactRS user);

        void unFollowUser(UserContactRS user);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dbHelper = new DbHelper(this);
        // The screens reach Branch through Branch.getInstance(), which needs this first.
        Branch.getAutoInstance(this);
        // Retrofit adapter with a plain Gson converter; the endpoint comes from loadApiUrl, so the
        // environment properties decide which server every call reaches.
        apiService = new RestAdapter.Builder()
                .setEndpoint(loadApiUrl())
                .setConverter(new GsonConverter(new Gson()))
                .build()
                .create(JambwebApi.class);
        // Notification channels exist only from Android O; registering an id that already exists
        // does not create a second channel, so this repeats harmlessly on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * The api_url of the current environment in assets/application.properties, or base_url when
     * that cannot be read.
     */
    private String loadApiUrl() {
        try {
            String url = new EnvironmentResourceLoader(getAssets()).getPropForCurrentEnvironment("api_url");
            if (url != null) {
                return url;
            }
        } catch (IOException e) {
            // The IOException is logged instead of thrown, so the app still starts, pointed at
            // base_url.
            Log.w(TAG, "application.properties could not be read", e);
        }
        return getString(R.string.base_url);
    }

    public DbHelper getDbHelper() {
        return dbHelper;
    }

    // ---- preferences

    public void savePreferences(Context context, String key, String value) {
        // All writes go to the one default preferences file, so keys from every screen share one
        // namespace. commit writes synchronously and blocks the calling thread, unlike apply.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // SharedPreferences treats a null value like remove, so a later load of that key returns
        // the empty default.
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns "" when the key is not saved.
     */
    public String loadSavedPreferences(Context context, String key) {
        // getString throws ClassCastException if the key holds a non-string value; every writer in
        // this class stores strings.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    /**
     * Static, unlike its neighbours, so it works without the application instance; removing a key
     * that is absent changes nothing.
     */
    public static void deleteSavedPreferences(Context context, String key) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(key);
        editor.commit();
    }

    // ---- session and user

    public boolean isLoggedIn() {
        // Only the exact string "true" counts, so a missing key, which loads as "", or "TRUE"
        // means logged out.
        return Boolean.TRUE.toString().equals(loadSavedPreferences(this, "loggedin"));
    }

    /**
     * Clears every preference except whether the tour was seen, so the next start asks for a
     * login.
     */
    public void logout() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The tour flag is read before the clear, which would otherwise drop it; an unset flag is
        // written back as "".
        String tourState = prefs.getString("shown_tour_key", "");
        // The editor performs clear before the puts of the same commit, whatever the call order,
        // so the restored tour key survives.
        prefs.edit().clear().putString("shown_tour_key", tourState).commit();
        // With the cache dropped, the next getCurrentUser builds a User from the emptied
        // preferences, with empty strings and a null id.
        currentUser = null;
    }

    /**
     * The user kept in memory, read from the user_* preferences the first time.
     */
    public User getCurrentUser() {
        // Never returns null: a missing cache runs setLoginUserDetails, which always assigns a
        // fresh User even when nothing is saved.
        if (currentUser == null) {
            setLoginUserDetails(this);
        }
        return currentUser;
    }

    public void setCurrentUser(User user) {
        currentUser = user;
    }

    /**
     * Reloads the current user from the user_* preferences.
     */
    public void setLoginUserDetails(Context context) {
        User user = new User();
        // parseLong turns an empty or non-numeric id into null, so a user who never logged in gets
        // a null id instead of an exception.
        user.setId(parseLong(loadSavedPreferences(context, "user_id")));
        // Unsaved text fields load as empty strings, not null, unlike id and birthday.
        user.setCountry(loadSavedPreferences(context, "user_country"));
        user.setSchoolLevel(loadSavedPreferences(context, "user_schoolLevel"));
        user.setEmail(loadSavedPreferences(context, "user_email"));
        user.setFirstName(loadSavedPreferences(context, "user_firstName"));
        user.setLastName(loadSavedPreferences(context, "user_lastName"));
        user.setSchoolAttended(loadSavedPreferences(context, "user_schoolAttended"));
        user.setGender(loadSavedPreferences(context, "user_gender"));
        user.setState(loadSavedPreferences(context, "user_state"));
        user.setTown(loadSavedPreferences(context, "user_town"));
        // The birthday is saved as epoch milliseconds in text: "86400000" becomes a Date one day
        // after the epoch, and "" becomes null.
        Long birthday = parseLong(loadSavedPreferences(context, "user_birthday"));
        user.setBirthday(birthday == null ? null : new Date(birthday));
        user.setBio(loadSavedPreferences(context, "user_bio"));
        user.setSchoolApplying(loadSavedPreferences(context, "user_schoolApplying"));
        user.setPhone(loadSavedPreferences(context, "user_phone"));
        currentUser = user;
    }

    /**
     * Long.valueOf rejects "", spaces and decimals with NumberFormatException, which becomes null:
     * "42" gives 42 and "4.2" gives null.
     */
    private static Long parseLong(String value) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Writes the current user to the user_* preferences.
     */
    public void saveCurrentLoginUserDetails(Context context) {
        // Goes through getCurrentUser, so when nothing is cached it first reloads from the
        // preferences and then writes the same values back.
        User user = getCurrentUser();
        // A null id or birthday is saved as "" so parseLong reads it back as null; the other
        // fields pass null to savePreferences, which removes their keys.
        savePreferences(context, "user_id", user.getId() == null ? "" : user.getId().toString());
        // Each savePreferences call commits on its own, so this makes fourteen synchronous writes
        // in turn.
        savePreferences(context, "user_country", user.getCountry());
        savePreferences(context, "user_schoolLevel", user.getSchoolLevel());
        savePreferences(context, "user_email", user.getEmail());
        savePreferences(context, "user_firstName", user.getFirstName());
        savePreferences(context, "user_lastName", user.getLastName());
        savePreferences(context, "user_schoolAttended", user.getSchoolAttended());
        savePreferences(context, "user_gender", user.getGender());
        savePreferences(context, "user_state", user.getState());
        savePreferences(context, "user_town", user.getTown());
        // getTime gives epoch milliseconds, the form setLoginUserDetails parses back.
        savePreferences(context, "user_birthday",
                user.getBirthday() == null ? "" : Long.toString(user.getBirthday().getTime()));
        savePreferences(context, "user_bio", user.getBio());
        savePreferences(context, "user_schoolApplying", user.getSchoolApplying());
        savePreferences(context, "user_phone", user.getPhone());
    }

    /**
     * Makes the user who just logged in the current user and saves them.
     */
    public void saveLoginUserDetails(Context context, LoginRS result) {
        // A new User replaces the cached one, so User fields that LoginRS does not carry start at
        // their defaults.
        User user = new User();
        user.setId(result.getId());
        user.setCountry(result.getCountry());
        user.setEmail(result.getEmail());
        user.setFirstName(result.getFirstName());
        user.setLastName(result.getLastName());
        user.setSchoolAttended(result.getSchoolAttended());
        user.setPhone(result.getPhone());
        user.setSchoolLevel(result.getSchoolLevel());
        user.setGender(result.getGender());
        user.setState(result.getState());
        user.setTown(result.getTown());
        // null stays null instead of becoming the epoch.
        user.setBirthday(result.getBirthday() == null ? null : new Date(result.getBirthday()));
        user.setBio(result.getBio());
        user.setSchoolApplying(result.getSchoolApplying());
        currentUser = user;
        // Saving reads getCurrentUser, so currentUser must be assigned first or the previous user
        // would be written.
        saveCurrentLoginUserDetails(context);
    }

    /**
     * Updates the current user with an edited profile and saves it.
     */
    public void saveLoginUserDetails(Context context, Long id, String country, String schoolLevel,
                                     String email, String firstName, String lastName,
                                     String schoolAttended, String gender, String state,
                                     String town, Date birthday, String bio,
                                     String schoolApplying, boolean isPrivate, String phone) {
        // Edits the cached user in place, so any screen holding the same User object sees the new
        // values at once.
        User user = getCurrentUser();
        user.setId(id);
        user.setCountry(country);
        user.setSchoolLevel(schoolLevel);
        user.setEmail(email);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setSchoolAttended(schoolAttended);
        user.setGender(gender);
        user.setState(state);
        user.setTown(town);
        user.setBirthday(birthday);
        user.setBio(bio);
        user.setSchoolApplying(schoolApplying);
        user.setPhone(phone);
        saveCurrentLoginUserDetails(context);
        // isPrivate is not set on the User; it goes to its own key as "true" or "false", written
        // after the user fields.
        savePreferences(context, "user_isPrivate", Boolean.toString(isPrivate));
    }

    public void saveFollowCountDetails(Context context, FollowCountRs result) {
        // Counts are stored as decimal strings, so 12 becomes "12".
        savePreferences(context, "totalFollowed", Integer.toString(result.getTotalFollowed()));
        savePreferences(context, "totalFollowing", Integer.toString(result.getTotalFollowing()));
    }

    /**
     * The saved current_verification_state, 0 when none is saved. 5 means verified.
     */
    public int loadVerificationState() {
        try {
            // A missing key loads as "", which parseInt rejects like any other non-numeric text,
            // so the result falls back to the not-initialised constant.
            return Integer.parseInt(loadSavedPreferences(this, "current_verification_state"));
        } catch (NumberFormatException e) {
            return Constants.VERIFICATION_STATE_NOT_INITIALISED;
        }
    }

    public boolean isVerified() {
        return loadVerificationState() == Constants.VERIFICATION_STATE_COMPLETE;
    }

    /**
     * Records that the user now has a school, so the favourite schools are fetched afresh.
     */
    public void setSchoolSelected(Context context) {
        // The key is prefixed by the current user's phone, so phone "123" gives "123.hasFavorite"
        // and an empty phone gives ".hasFavorite".
        savePreferences(context, getCurrentUser().getPhone() + ".hasFavorite", Boolean.TRUE.toString());
        savePreferences(context, "hasUpdatedFavorite", Boolean.TRUE.toString());
    }

    /**
     * The device owner's e-mail (first Google account) and display name (profile contact), each
     * null when unknown.
     */
    public String[] getUserDeviceInfo(Activity activity) {
        String email = null;
        String name = null;
        try {
            // A SecurityException, like an empty account list, leaves email null.
            Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
            if (accounts.length > 0) {
                email = accounts[0].name;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "accounts are not readable", e);
        }
        try {
            // Reads only the DISPLAY_NAME column of the device profile; a null cursor is skipped,
            // and the finally block closes a non-null one even if reading fails.
            Cursor cursor = activity.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "the profile contact is not readable", e);
        }
        // Always two entries, email at index 0 and name at index 1.
        return new String[]{email, name};
    }

    // ---- errors and messages

    /**
     * Shows an HTML message in a dialog, or in a toast when the activity is gone.
     */
    public void displayError(Activity activity, String message) {
        String text = message == null ? "" : message;
        // An AlertDialog needs a live activity window, so a missing or finishing activity falls
        // back to a toast on the application context.
        if (activity == null || activity.isFinishing()) {
            Toast.makeText(this, Html.fromHtml(text), Toast.LENGTH_LONG).show();
            return;
        }
        // Html.fromHtml turns the <br /> separators that errorMessage inserts into line breaks.
        new AlertDialog.Builder(activity)
                .setMessage(Html.fromHtml(text))
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void displayError(Activity activity, RetrofitError error) {
        // Joins with <br /> because the text is rendered as HTML, while returnError uses newlines
        // for plain text.
        displayError(activity, errorMessage(error, "<br />"));
    }

    /**
     * The message for a failed request as plain text.
     */
    public String returnError(RestClient application, RetrofitError error) {
        return errorMessage(error, "\n");
    }

    /**
     * Without a response: the network message for transport failures, else the system message.
     * 401 asks for a new login. Otherwise the errors or message of a MessageRS body, else the
     * server message.
     */
    private String errorMessage(RetrofitError error, String separator) {
        // No response means no HTTP answer arrived. Only NETWORK-kind failures, such as an
        // unreachable host, get the network text; every other kind, and a null error, gets the
        // system text.
        if (error == null || error.getResponse() == null) {
            if (error != null && error.getKind() == RetrofitError.Kind.NETWORK) {
                return getString(R.string.network_error_message);
            }
            return getString(R.string.system_error_message);
        }
        // 401 is checked before the body is read, so its fixed text wins over any server message.
        if (error.getResponse().getStatus() == 401) {
            return "You are not authorised to make this request. Please try to login again";
        }
        try {
            // getBodyAs converts the error body with the adapter's Gson converter. A body that
            // does not fit MessageRS throws a RuntimeException, which is caught, and the generic
            // server text is returned.
            MessageRS body = (MessageRS) error.getBodyAs(MessageRS.class);
            if (body != null) {
                // Errors take precedence over the message: errors "a" and "b" with separator "<br
                // />" give "a<br />b" even when a message is set.
                if (body.getErrors() != null && !body.getErrors().isEmpty()) {
                    return TextUtils.join(separator, body.getErrors());
                }
                if (!TextUtils.isEmpty(body.getMessage())) {
                    return body.getMessage();
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "the error body is not a message", e);
        }
        return getString(R.string.server_error_message);
    }

    /**
     * Shows the message with an offer to verify the phone number now.
     */
    public void displaySuccessVerify(final IndexActivity activity, String message) {
        // Takes an IndexActivity because openVerification swaps fragments through it.
        new AlertDialog.Builder(activity)
                .setMessage(Html.fromHtml(message == null ? "" : message))
                .setPositiveButton("Verify now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openVerification(activity);
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Tells an unverified user that posting needs a verified phone number and offers the
     * verification screen.
     */
    public void showVerifyDialog(final Fragment fragment) {
        // Returns without a dialog when Utils.isFragmentUIActive reports the fragment inactive,
        // since the dialog needs the fragment's activity.
        if (!Utils.isFragmentUIActive(fragment)) {
            return;
        }
        final Activity activity = fragment.getActivity();
        new AlertDialog.Builder(activity)
                .setTitle("Verify your account")
                .setMessage("Please verify your phone number before you post.")
                .setPositiveButton("Verify", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        openVerification(activity);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * The cast below needs every caller's activity to be an IndexActivity, or a ClassCastException
     * follows; the fragment gets an empty argument Bundle.
     */
    private void openVerification(Activity activity) {
        FirebaseVerificationFragment frag = new FirebaseVerificationFragment();
        frag.setArguments(new Bundle());
        ((IndexActivity) activity).replaceFragment(frag);
    }

    /**
     * Asks before flagging, or unflagging when flagStatus is 1, a node (contentType 1) or a
     * comment (0).
     */
    public void flagDialog(final Fragment fragment, final RestClient application, final TextView flag,
                           Integer flagStatus, final Integer nid, final int contentType, final long uid) {
        if (!Utils.isFragmentUIActive(fragment)) {
            return;
        }
        // Only 1 counts as flagged; null or any other value offers to flag.
        boolean flagged = flagStatus != null && flagStatus == 1;
        new AlertDialog.Builder(fragment.getActivity())
                .setTitle(flagged ? "Remove flag" : "Flag")
                .setMessage(flagged ? "Remove your flag from this post?" : "Flag this post as inappropriate?")
                .setPositiveButton(flagged ? "Unflag" : "Flag", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // uid is narrowed to int here; values above the int range keep only their
                        // low 32 bits.
                        Utils.flagUnflagContent(fragment, application, flag, nid, contentType, (int) uid);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    // ---- profiles, following and blocking

    /**
     * Opens the profile of the user uid.
     */
    public void openProfile(String userName, long uid, Activity activity, String picturePath,
                            ImageLoader imageLoader) {
        // Clearing both slots keeps a callback from an earlier openProfile from being told about
        // follows made on this profile.
        profileDialogEventCallback = null;
        profileDialogUser = null;
        showProfile(userName, uid, activity, picturePath);
    }

    /**
     * Opens the profile of the user uid; following or unfollowing them there is reported to the
     * callback.
     */
    public void openProfile(ProfileDialogEventCallback callback, String userName, long uid,
                            Activity activity, String picturePath, ImageLoader imageLoader) {
        UserContactRS user = new UserContactRS();
        user.setUid(uid);
        user.setName(userName);
        // Only a picture path starting with base_url plus the profile photo path is cut to its
        // tail and kept as the photo, so prefix plus "x.jpg" gives "x.jpg". Any other path leaves
        // the photo unset.
        String photoPrefix = getString(R.string.base_url) + getString(R.string.loginuser_loadprofile_photo);
        if (picturePath != null && picturePath.startsWith(photoPrefix)) {
            user.setPhoto(picturePath.substring(photoPrefix.length()));
        }
        // Both slots are filled before the profile is shown, so a follow made on the opened screen
        // finds them.
        profileDialogEventCallback = callback;
        profileDialogUser = user;
        showProfile(userName, uid, activity, picturePath);
    }

    private void showProfile(String userName, long uid, Activity activity, String picturePath) {
        // A null activity shows nothing; otherwise the cast needs an IndexActivity. The id travels
        // as a string, so uid 42 becomes "42".
        if (activity == null) {
            return;
        }
        ProfileFragment fragment = new ProfileFragment();
        Bundle b = new Bundle();
        b.putString("id", Long.toString(uid));
        b.putString("userName", userName);
        b.putString("profilePic", picturePath);
        fragment.setArguments(b);
        ((IndexActivity) activity).replaceFragment(fragment);
    }

    private UserContactRS openedProfileUser(long uid) {
        // Matches only when a callback is registered and the stored user has the same uid; the
        // boxed uid is checked for null before unboxing for the comparison.
        if (profileDialogEventCallback != null && profileDialogUser != null
                && profileDialogUser.getUid() != null && profileDialogUser.getUid() == uid) {
            return profileDialogUser;
        }
        return null;
    }

    /**
     * The follow button's tag is {following, follower count}; both follow calls keep it, the
     * button and the count label up to date.
     */
    public void followUser(final Long id, final Activity activity, final Button button, final TextView count) {
        // The button stays disabled until the callback runs, which stops repeat taps while the
        // request is in flight; both outcomes enable it again.
        button.setEnabled(false);
        // The header is "Basic " followed by Utils.loadCredentials; following true makes a success
        // add one follower.
        apiService.followUser("Basic " + Utils.loadCredentials(this), id, followCallback(id, activity, button, count, true));
    }

    public void unfollowUser(final Long id, final Activity activity, final Button button, final TextView count) {
        button.setEnabled(false);
        apiService.unfollowUser("Basic " + Utils.loadCredentials(this), id, followCallback(id, activity, button, count, false));
    }

    private Callback<MessageRS> followCallback(final Long id, final Activity activity, final Button button,
                                               final TextView count, final boolean following) {
        return new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {
                // A failure re-enables the button and shows the Retrofit error, leaving the tag
                // and count as they were.
                button.setEnabled(true);
                displayError(activity, error);
            }

            @Override
            public void success(MessageRS result, Response response) {
                button.setEnabled(true);
                // A reply with success false shows its errors joined with <br />, and an empty
                // list shows an empty message.
                if (result.getSuccess()) {
                    showFollowing(activity, button, count, following);
                    // Only a user opened through the callback form of openProfile with this id
                    // gets isFollowing updated and the callback told.
                    UserContactRS user = openedProfileUser(id);
                    if (user != null) {
                        user.setIsFollowing(following);
                        if (following) {
                            profileDialogEventCallback.followUser(user);
                        } else {
                            profileDialogEventCallback.unFollowUser(user);
                        }
                    }
                } else {
                    displayError(activity, TextUtils.join("<br />", result.getErrors()));
                }
            }
        };
    }

    private void showFollowing(Activity activity, Button button, TextView count, boolean following) {
        int followers = 0;
        Object tag = button.getTag();
        // The tag must be an Object array whose second entry is a Number; any other tag counts as
        // 0 followers.
        if (tag instanceof Object[] && ((Object[]) tag)[1] instanceof Number) {
            followers = ((Number) ((Object[]) tag)[1]).intValue();
        }
        // Changes the count by one and never goes below 0: 3 becomes 4 on follow, and 0 stays 0 on
        // unfollow.
        followers = Math.max(0, followers + (following ? 1 : -1));
        // The tag is rebuilt as following and count, so the next call reads the updated count.
        button.setTag(new Object[]{following, followers});
        Drawable icon = getResources().getDrawable(following ? R.drawable.account_check : R.drawable.ic_person_add_24dp);
        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        button.setText(following ? "  Unfollow" : "  Follow");
        // 1 gives "1 Follower" and 2 gives "2 Followers".
        count.setText(followers + " Follower" + (followers > 1 ? "s" : ""));
    }

    /**
     * The block button's tag is whether the user is blocked.
     */
    public void blockUser(Long id, final Activity activity, final Button button) {
        // Same disable and re-enable pattern as followUser; on success the tag becomes the new
        // blocked state.
        button.setEnabled(false);
        apiService.blockUser("Basic " + Utils.loadCredentials(this), id, blockCallback(activity, button, true));
    }

    public void unblockUser(Long id, final Activity activity, final Button button) {
        button.setEnabled(false);
        apiService.unblockUser("Basic " + Utils.loadCredentials(this), id, blockCallback(activity, button, false));
    }

    private Callback<MessageRS> blockCallback(final Activity activity, final Button button, final boolean blocked) {
        return new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {
                button.setEnabled(true);
                displayError(activity, error);
            }

            @Override
            public void success(MessageRS result, Response response) {
                button.setEnabled(true);
                if (result.getSuccess()) {
                    button.setTag(blocked);
                    // A blocked user's button shows no icon and offers Unblock; an unblocked one
                    // shows the block icon and offers Block.
                    Drawable icon = blocked ? null : getResources().getDrawable(R.drawable.ic_block_24dp);
                    button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    button.setText(blocked ? "  Unblock" : "  Block");
                } else {
                    displayError(activity, TextUtils.join("<br />", result.getErrors()));
                }
            }
        };
    }

    // ---- payments and analytics

    /**
     * Lets the user pick a payment method and opens its screen with the given arguments.
     */
    public void openPaymentDialog(final Activity activity, final Bundle bundle) {
        // The order of this array fixes the mapping: position 0 is bank transfer, 1 the card and 2
        // the recharge card.
        final String[] methods = {getString(R.string.bank_transfer),
                getString(R.string.payment_type_bankatmcard), getString(R.string.payment_type_rechargecard)};
        new AlertDialog.Builder(activity)
                .setTitle("Choose a payment method")
                .setItems(methods, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is 0-based, so adding one gives the codes 1 to 3; tapping the card
                        // entry gives 2.
                        payType = which + 1;
                        // Copies the caller's bundle so the payment keys are added to the copy
                        // alone while the caller's arguments travel with them.
                        Bundle b = new Bundle(bundle);
                        b.putInt("paymentType", payType);
                        b.putString("paymentTypeDesc", methods[which]);
                        Fragment fragment;
                        // Any value other than 1 or 2 opens the recharge card screen; with three
                        // entries that value is 3.
                        if (payType == 1) {
                            fragment = new BankPaymentInfoFragment();
                        } else if (payType == 2) {
                            fragment = new AtmCardPaymentFragment();
                        } else {
                            fragment = new RecharchCardPaymentFragment();
                        }
                        fragment.setArguments(b);
                        ((IndexActivity) activity).replaceFragment(fragment);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    public void logPurchaseEvent(Context context, String paymentSource, int amount) {
        // Logs a custom ecommerce_purchase event, with the amount under Firebase's standard value
        // parameter and the source as a custom parameter.
        Bundle params = new Bundle();
        params.putString("payment_source", paymentSource);
        params.putInt(FirebaseAnalytics.Param.VALUE, amount);
        FirebaseAnalytics.getInstance(context).logEvent("ecommerce_purchase", params);
    }

    /**
     * Saves what the user rated the course, read by the course reviews screen.
     */
    public void setCourseRatingSettings(JambiteCourseItemRS course) {
        // Stores "yes" when the user's rating is above 0, else "no", under a key per course, so
        // course 7 rated 4 sets course_rating_set_7 to yes.
        savePreferences(this, "course_rating_set_" + course.getId(), course.getYourRating() > 0 ? "yes" : "no");
    }

    // ---- ads (no ad is shown in this build)

    public void buildGoogleAd(HomeListObject ad) {
    }

    public void displayGoogleAd(View adView, HomeListObject ad) {
        // GONE removes the view from layout, so it takes no space.
        adView.setVisibility(View.GONE);
    }

    // ---- permissions

    /**
     * Adds the permission to the list when it is not granted yet.
     */
    public void addPermission(Activity activity, ArrayList<String> permissions, String permission) {
        // Collects only missing permissions, so a later initPermission asks for none that are
        // already granted.
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission);
        }
    }

    /**
     * Requests the permissions; the activity's onRequestPermissionsResult runs the callback
     * through runPermissionGrantedCallback.
     */
    public void initPermission(Activity activity, ArrayList<String> permissions, PermissionGrantedCallback callback) {
        // The callback is stored before the request because the result arrives later in the
        // activity; a second call before then replaces it.
        permissionGrantedCallback = callback;
        // More than one permission uses code 124 and otherwise 123, so the activity can tell the
        // two kinds of request apart.
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]),
                permissions.size() > 1 ? REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS : REQUEST_CODE_ASK_PERMISSIONS);
    }

    public void runPermissionGrantedCallback() {
        // The slot is emptied before the call, so the callback runs at most once and can register
        // a new one through initPermission without it being cleared afterwards.
        PermissionGrantedCallback callback = permissionGrantedCallback;
        permissionGrantedCallback = null;
        if (callback != null) {
            callback.onPermissionGranted();
        }
    }

    // ---- HTML templates from the assets

    /**
     * Null until loadQuestionTemplate has run.
     */
    public String getQuestionTemplate() {
        return questionTemplate;
    }

    public void loadQuestionTemplate() {
        // Reads the asset on the calling thread and replaces any earlier copy; a read failure
        // stores "".
        questionTemplate = readAsset(QUESTION_TEMPLATE_ASSET);
    }

    /**
     * Null until loadExplanationRowTemplate has run.
     */
    public String getExplanationRowTemplate() {
        return explanationRowTemplate;
    }

    public void loadExplanationRowTemplate() {
        explanationRowTemplate = readAsset(EXPLANATION_ROW_TEMPLATE_ASSET);
    }

    private String readAsset(String name) {
        // An IOException is logged and turned into "", so callers can tell an unreadable asset
        // from an unloaded one only as empty versus null.
        try {
            return readFully(getAssets().open(name));
        } catch (IOException e) {
            Log.e(TAG, "could not read asset " + name, e);
            return "";
        }
    }

    private static String readFully(InputStream input) throws IOException {
        // Buffers the whole stream in memory and decodes it as UTF-8; the finally block closes the
        // input even if copying throws.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            copy(input, bytes);
            return bytes.toString("UTF-8");
        } finally {
            input.close();
        }
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        // Copies in 8 KB chunks until read returns -1, writing only the count actually read, since
        // the last chunk is usually partial.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }

    // ---- files and media

    /**
     * Writes the text to a new file in the app's files and returns its path, or null.
     */
    public String saveToFile(String content) {
        try {
            // createTempFile adds a random number to "saved" and ".txt", so each call makes a new
            // file in the app's files directory instead of overwriting one.
            File file = File.createTempFile("saved", ".txt", getFilesDir());
            OutputStream output = new FileOutputStream(file);
            try {
                // Written as UTF-8 so loadFromFile, which decodes UTF-8, returns the same text.
                output.write(content.getBytes("UTF-8"));
            } finally {
                output.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "could not save to a file", e);
            return null;
        }
    }

    /**
     * The text of the file at path, or null when it cannot be read.
     */
    public String loadFromFile(String path) {
        try {
            // readFully closes the stream; a missing file raises FileNotFoundException, an
            // IOException, and gives null.
            return readFully(new FileInputStream(path));
        } catch (IOException e) {
            Log.e(TAG, "could not read " + path, e);
            return null;
        }
    }

    /**
     * Downloads the URL into the app's files and returns the local path, or null. Blocks, so it
     * must run off the main thread.
     */
    public String downloadAudio(String address) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            // Each wait is 30000 ms, 30 seconds, for connecting and for every read.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            // getResponseCode sends the request; any status other than 200 returns null before a
            // file is created.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            File dir = new File(getFilesDir(), "media");
            // Creates the media folder on first use; if it is not a directory and cannot be made,
            // the result is null.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            // The name joins the hex hash of the full URL with the last segment of its path, so a
            // URL ending in /a/b.mp3 gives the hash, an underscore and b.mp3. Two URLs ending in
            // the same file name usually get different files, and downloading the same URL again
            // overwrites its earlier file.
            File file = new File(dir, Integer.toHexString(address.hashCode()) + "_"
                    + new File(new URL(address).getPath()).getName());
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file);
            try {
                // Output is closed before input, and the outer finally disconnects the connection
                // whatever happened.
                copy(input, output);
            } finally {
                output.close();
                input.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "could not download " + address, e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Starts LessonFileDownloadService for the lesson; it reports back through local broadcasts.
     */
    public void downloadLessonFile(JambiteCourseModuleLesson lesson, Bundle bundle) {
        Intent intent = new Intent(this, LessonFileDownloadService.class);
        // Only the lesson id goes to the service, inside a DownloadRequest under the extra key
        // download.
        intent.putExtra("download", new LessonFileDownloadService.DownloadRequest(lesson.getId()));
        startService(intent);
    }

    public boolean isNetworkAvailable() {
        return Utils.isNetworkAvailable(this);
    }

    /**
     * The media button PendingIntent is made here as immutable: the support library would make it
     * without flags, which Android 12 and later reject.
     */
    public void initMediaSession(MediaSessionCompat.Callback callback) {
        // The session is created once; later calls reuse it and only reset the flags and swap the
        // callback.
        if (mediaSession == null) {
            // setPackage limits the broadcast to this app, so media button intents go only here.
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(getPackageName());
            // FLAG_IMMUTABLE exists from API 23, so older versions pass no flags.
            PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            // The null receiver component leaves media button routing to the PendingIntent built
            // above.
            mediaSession = new MediaSessionCompat(this, "JambiteMediaSession", null, mediaButtonPendingIntent);
        }
        // The flags are set on every call, so each caller gets media button and transport control
        // handling.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // Only one callback is active, so the newest caller replaces the previous one.
        mediaSession.setCallback(callback);
    }

    public MediaSessionCompat getMediaSession() {
        // Null until initMediaSession has run.
        return mediaSession;
    }
}
