/*
 * Home screen activity that seeds a course-pricing setting from saved preferences or a string
 * default, then refreshes it from Firebase Remote Config and posts it to the server. It also
 * starts a one-time download of a past-question onboarding lesson, then shows login and sign-up
 * buttons, the intro screen, or the logged-in toolbar layout. Each resume copies subscription
 * details into preferences, restarts the GCM registration service and refreshes the unread-message
 * drawer badge. Fragments are swapped into frame_container on a back stack, and back presses go
 * through registered media and back callbacks first.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.gardemex.jambite.directory.FilterFragment;
import com.gardemex.jambite.domain.NotificationObject;
import com.gardemex.jambite.domain.User;
import com.gardemex.jambite.mediaplayer.MediaContent;
import com.gardemex.jambite.mediaplayer.MediaController;
import com.gardemex.jambite.mediaplayer.MediaWidget;
import com.gardemex.jambite.messaging.JambiteCourseModuleLessonItem;
import com.gardemex.jambite.messaging.JambiteCourseModuleSlides;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.NavMenuTitleAndIcon;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.SubscriptionItemRS;
import com.gardemex.jambite.messaging.gist.TopicItemWrapperRS;
import com.gardemex.jambite.service.RegistrationIntentService;
import com.gardemex.jambite.utils.Constants;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.MediaPlayerTool;
import com.gardemex.jambite.utils.NotificationAdapter;
import com.gardemex.jambite.utils.RegisterDevice;
import com.gardemex.jambite.utils.UtilFunctions;
import com.gardemex.jambite.utils.Utils;
import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements View.OnClickListener so the login and sign-up buttons of the logged-out layout can
 * use the activity itself as their click handler.
 */
public class IndexActivity extends BaseActivity implements View.OnClickListener {
    final static String TAG = "IndexActivity";
    public static Long topicId;
    public static String currentFragment;
    public static ListView notificationList;
    public static NotificationAdapter notificationAdaptor;
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    /**
     * Only this request code is handled in onRequestPermissionsResult, where a first granted
     * result runs the application's permission-granted callback.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    GoogleCloudMessaging gcm;
    public String selectedFragment;
    /**
     * Holds the extras of the launching intent, or those of the latest intent delivered to
     * onNewIntent; both paths replace a missing extras bundle with an empty one, so later reads
     * never see null.
     */
    Bundle bundle;
    public CharSequence mTitle;
    public CharSequence mDrawerTitle;
    /**
     * Guards registerReceiver so the same receiver is not added twice; onPause clears it after
     * unregistering, which lets the next onResume register again.
     */
    public boolean isReceiverRegistered;
    public BroadcastReceiver mRegistrationBroadcastReceiver;
    public TypedArray navMenuIcons;
    public TypedArray profiIcons;
    public String justregistered;
    public String explanationRowTemplate;
    public String questionTemplate;
    /**
     * Static, so the flag set by Logout is visible to any code reading
     * IndexActivity.isSessionExpired, whichever activity instance it comes from.
     */
    public static boolean isSessionExpired = false;
    public String[] navMenuTitles;
    /**
     * Shared static list that Logout empties together with writing the per-phone hasFavorite
     * preference as false.
     */
    public static List<Long> favoriteList = new ArrayList<Long>();
    public ArrayList<NavMenuTitleAndIcon> navDrawerItems;
    ProgressDialog progressDialog;
    String encodedImage;
    public Drawer drawer;
    private TextView appName;
    public Toolbar mToolbar;
    String clientVersion;
    Context context;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    Gson gson = new Gson();
    ImageLoader imageLoader;
    HashMap<String, Bitmap> bitmaps = new HashMap<>();
    AccountHeader headerResult;
    AccountHeader inbox;
    /**
     * Drawer entry whose badge getAllNotSeenDmNotifications updates; while it is null, that method
     * does nothing.
     */
    SecondaryDrawerItem messagesDrawerItem;
    /**
     * Key of the stored GCM registration ID inside the preferences returned by getGCMPreferences.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Key of the versionCode saved next to the registration ID; getRegistrationId compares it with
     * the running version to decide whether the ID is still usable.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the Play Services error dialog shown by checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    CallbackManager callbackManager;
    private Button login;
    private Button signUp;
    private String regid;
    /**
     * Read from a string resource in onCreate and used both as the Remote Config key and as the
     * local preference key for the pricing setting.
     */
    private String COURSE_PRICING_CONFIG_KEY;
    String coursePricingConfig;
    String coursePricingConfigSaved;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Preference key set to "yes" once the server accepts the pricing setting posted by
     * sendcoursesubscriptionmodel.
     */
    private String COURSE_PRICING_CONFIG_KEY_SAVED = "COURSE_PRICING_CONFIG_KEY_SAVED";
    public User user;

    /**
     * Passed to Branch.initSession in onNewIntent; its callback body is empty, so the object, link
     * properties and error it receives are not read here.
     */
    private Branch.BranchUniversalReferralInitListener branchReferralInitListener = new Branch.BranchUniversalReferralInitListener() {
        @Override
        public void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties, BranchError branchError) {
        }
    };

    /**
     * When set, onBackPressed hands the back press to it instead of popping the back stack; if the
     * callback throws, goBack runs as a fallback.
     */
    public BackClickedCallbacks mCallbacks;

    public interface BackClickedCallbacks {
        public void onBackPressedCallback();
    }

    /**
     * Notified at the end of getSubscriptionStatus on both success and failure, so a waiting
     * screen can continue either way.
     */
    public StatusCallbacks sCallbacks;

    public interface StatusCallbacks {
        public void onStatusGottenCallback();
    }

    public static final String HOME_PREF_FILE = "HomePref.cfg";

    /**
     * Called from onPause; displayContentInPopup installs its MediaPlayerTool here, and if the
     * callback throws, onPause falls back to goBack.
     */
    public MediaPlayerActivityPauseHandler mPauseHandler;

    public interface MediaPlayerActivityPauseHandler {
        public void onPauseCallback();
    }

    /**
     * Called first in onBackPressed, before mCallbacks, with any exception swallowed;
     * displayContentInPopup installs its MediaPlayerTool here too.
     */
    public MediaPlayerActivityBackClickHandler mBackClickHandler;

    public interface MediaPlayerActivityBackClickHandler {
        public void onBackPressedCallback();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("create called");

        try{
            // Window features must be requested before any content view is set, so this runs ahead
            // of super.onCreate and the later setContentView; a failure is printed and creation
            // continues.
            getWindow().requestFeature(Window.FEATURE_PROGRESS);

        }catch (Exception e){
            e.printStackTrace();
        }
        View decorView =getWindow().getDecorView();
        // Only logs whether the fullscreen flag is cleared, meaning the system bars are showing;
        // it does not change the layout.
        decorView.setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Detect when the system bars are shown
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    System.out.println("system bars are visible now");
                } else {
                    System.out.println("system bars not visible anymore");
                }
            }
        });


        super.onCreate(savedInstanceState);

        // Defaulting to an empty Bundle keeps the containsKey check below and
        // selectFragmentFromBundle free of null checks.
        bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // The application field comes from BaseActivity; if it has not been set yet it is filled
        // from getApplication, which this code requires to be a RestClient, otherwise the cast
        // throws.
        if(application == null){
            application = (RestClient)getApplication();
        }

        imageLoader = new ImageLoader(getApplicationContext());
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        context = getApplicationContext();

        COURSE_PRICING_CONFIG_KEY = getString(R.string.COURSE_PRICING_CONFIG_KEY);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Developer mode is off, so Remote Config applies its normal fetch throttling to the fetch
        // in fetchVerificationConfig.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        // The last pricing setting saved locally is used until a Remote Config fetch succeeds and
        // overwrites both this field and the preference.
        coursePricingConfig = application.loadSavedPreferences(this, COURSE_PRICING_CONFIG_KEY);
        coursePricingConfigSaved = application.loadSavedPreferences(this, COURSE_PRICING_CONFIG_KEY_SAVED);

        // With no saved value, the string-resource default is used and persisted at once, so later
        // launches read a value even if every fetch fails.
        if(coursePricingConfig==null || coursePricingConfig.isEmpty()){
            coursePricingConfig = getString(R.string.COURSE_PRICING_CONFIG_DEFAULT);
            application.savePreferences(this,COURSE_PRICING_CONFIG_KEY,coursePricingConfig);
        }

        // Both calls start asynchronous work and return at once; their results arrive on callbacks
        // after the view is built by initView.
        fetchVerificationConfig();
        getPasquestionOnboarding();
        initView();

        // Only the presence of the key matters, not its value; it shows the registration-success
        // message once the layout is in place.
        if(bundle.containsKey("just_completed_registration")){
            application.displaySuccessVerify(this,getResources().getString(R.string.registration_succesful));
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Only REQUEST_CODE_ASK_PERMISSIONS is handled here; any other code, including
        // REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS, goes to the superclass.
        switch(requestCode){
            case REQUEST_CODE_ASK_PERMISSIONS:
                // An empty grantResults array, which a cancelled request produces, is treated like
                // a denial and runs no callback.
                if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    application.runPermissionGrantedCallback();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Also called again from onNewIntent when a "fragment" extra arrives, which calls
     * setContentView again and rebuilds the chosen layout.
     */
    private void initView(){
        System.out.println("init view");
        if(application.isLoggedIn()) {
            System.out.println("logged in ");
            initLoggedInView();

        }else{
            System.out.println("not logged in ");
            initNotLoggedInView();
        }
    }

    private void initNotLoggedInView(){
        // Any non-empty saved value means the intro tour was already shown; otherwise the user is
        // sent to IntroActivity and this activity closes.
        String tourState = application.loadSavedPreferences(getApplicationContext(),"shown_tour_key");
        if(tourState!=null && !tourState.isEmpty()){
            setContentView(R.layout.index);
            login =(Button)findViewById(R.id.buttonLogin);
            login.setOnClickListener(IndexActivity.this);
            signUp =(Button)findViewById(R.id.signUpbutton);
            signUp.setOnClickListener(IndexActivity.this);
            login.setVisibility(View.VISIBLE);
            signUp.setVisibility(View.VISIBLE);
        }else{
            Bundle bundle = new Bundle();
            Intent i = new Intent(this, IntroActivity.class);
            i.putExtras(bundle);
            // finish only marks this activity to close, so the startActivity call after it still
            // launches IntroActivity.
            finish();
            startActivity(i);
        }
    }

    private void initLoggedInView(){
        // getCurrentUser is dereferenced directly, so a logged-in state with no stored user would
        // throw here.
        user = application.getCurrentUser();
        Crashlytics.setUserIdentifier(user.getUsername());

        setContentView(R.layout.activity_main);

        // initMenu installs the toolbar as the support action bar, which setHomeActive and
        // updateTitle rely on, before completeCreate does the shared setup.
        initMenu();
        completeCreate();
    }

    public void initMenu(){
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
    }

    /**
     * this method does all the common stuff during the creation of the activity
     */
    private void completeCreate(){

        ColorDrawable cd=new ColorDrawable(this.getResources().getColor(android.R.color.transparent));
        cd.setBounds(0,0,0,0);

        // Its onReceive only fetches the default shared preferences and changes nothing;
        // registerReceiver subscribes it with an empty IntentFilter.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PreferenceManager.getDefaultSharedPreferences(context);
            }
        };

        selectFragmentFromBundle(bundle);
        // Must follow the creation of mRegistrationBroadcastReceiver above, because it registers
        // that exact instance.
        registerReceiver();
        // Passes the saved "phone" preference and the application's database helper to
        // NotificationObject.updateAllWithoutPhone.
        NotificationObject.updateAllWithoutPhone(Utils.loadSavedPreferences(getApplicationContext(), "phone"), application.getDbHelper());
        String loginForTheFirstime = Utils.loadSavedPreferences(getApplicationContext(), "loginForTheFirstime");
        String schoolval = Utils.loadSavedPreferences(getApplicationContext(), "university_pref");
        // First-login handling runs only while the saved flag reads "true", ignoring case. The
        // drawer opens only when university_pref is "1" and a drawer exists. The welcome popup is
        // then requested, and the flag is written as "false" so the same user sees this once.
        if (loginForTheFirstime.equalsIgnoreCase("true")) {
            if("1".equals(schoolval) && drawer != null){
                drawer.openDrawer();
            }
            showDialogOnFirstLogin();
            application.savePreferences(getApplicationContext(), "loginForTheFirstime", "false");
        }
    }

    /**
     * Selecting the actual entry point from the bundle passed.....
     *
     * @param bundle
     */
    public void selectFragmentFromBundle(Bundle bundle) {
    }

    /**
     * Decides what to show on the content frame.
     *
     * @param position
     */
    public void selectFragmentFromSelectedMenu(long position) {

    }

    public void dogcm(){
        // Registration proceeds only when Play Services is usable; checkPlayServices may itself
        // show a fix-it dialog or finish the activity.
        if(checkPlayServices()){
            Log.d("Checking", "google play service");
            gcm = GoogleCloudMessaging.getInstance(this);// Play services reg
            // Returns an empty string when no ID is stored or the app version changed, and
            // RegisterDevice receives that value as it is.
            regid = getRegistrationId(getApplicationContext());
            RegisterDevice rd = new RegisterDevice();
            rd.setRs(application);
            rd.setContext(this);
            rd.setRegId(regid);
            // The argument is an HTTP Basic authorization header built from the saved credentials;
            // RegisterDevice runs it as an AsyncTask.
            rd.execute("Basic " + Utils.loadCredentials(this));
        } else{
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }


    /**
     * Returns true only for ConnectionResult.SUCCESS. Errors the user can fix show Google's dialog
     * and return false. Any other error logs, finishes this activity and also returns false.
     * onResume calls this on every resume, so the dialog can reappear.
     */
    public boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)){
                apiAvailability.getErrorDialog(this, resultCode,IndexActivity.PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }  else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the stored ID only when it is non-empty and was saved under the current versionCode;
     * in every other case it returns an empty string.
     */
    public String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()){
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Uses a private preferences file named after this class's simple name, "IndexActivity"; the
     * context argument is not used to pick the file.
     */
    public SharedPreferences getGCMPreferences(Context context) {

        return getSharedPreferences(IndexActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Reads this package's own versionCode; NameNotFoundException is rethrown as an unchecked
     * RuntimeException rather than returned as a default.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public void updateUserProfile(){
        user = application.getCurrentUser();
        String profilePic = Utils.loadSavedPreferences(getApplicationContext(),"profile_pic");
        // Shows the name as "Last, First", for example "Doe, Jane", and replaces the drawer
        // profile with identifier 1; headerResult is dereferenced directly and must already be
        // built.
        headerResult.updateProfile(new ProfileDrawerItem().withName(user.getLastName()+", "+user.getFirstName()).withEmail(user.getEmail()).withIcon(profilePic).withIdentifier(1L));
    }

    private void fetchVerificationConfig(){

        // A cache expiration of zero asks Remote Config to fetch fresh values rather than reuse
        // cached ones. On failure nothing happens, and the saved or default pricing setting stays
        // in place.
        mFirebaseRemoteConfig.fetch(0)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // The fetched values must be activated before getString can return
                            // them; the new value is saved locally and then posted to the server.
                            mFirebaseRemoteConfig.activateFetched();

                            coursePricingConfig = mFirebaseRemoteConfig.getString(COURSE_PRICING_CONFIG_KEY);

                            application.savePreferences(IndexActivity.this,COURSE_PRICING_CONFIG_KEY,coursePricingConfig);

                            sendcoursesubscriptionmodel();

                        }

                    }
                });
    }

    private void sendcoursesubscriptionmodel(){
        // Posts the current pricing setting with a Basic authorization header. A failure is
        // ignored, leaving the saved-flag preference as it was, so a later successful fetch posts
        // again.
        application.apiService.setSubscriptionModel("Basic " + Utils.loadCredentials(getApplicationContext()),coursePricingConfig, new retrofit.Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {

            }

            @Override
            public void success(MessageRS result, Response response) {
                application.savePreferences(IndexActivity.this,COURSE_PRICING_CONFIG_KEY_SAVED,"yes");
            }
        });
    }

    private String getCoursePricingConfig(){
        return coursePricingConfig;
    }

    private void showDialogOnFirstLogin(){
        // Fetches the welcome topic and shows it only when the response is non-null, reports
        // success and carries a node. The bundle keys below are the ones displayContentInPopup
        // reads.
        application.apiService.getWelcomeMessage("Basic " + Utils.loadCredentials(getApplicationContext()), new retrofit.Callback<TopicItemWrapperRS>() {
            @Override
            public void failure(RetrofitError error) {

            }

            @Override
            public void success(TopicItemWrapperRS result, Response response) {
                if(result!=null){
                    if(result.getSuccess() && result.getNode()!=null){
                        Bundle b = new Bundle();
                        b.putString("title",result.getNode().getTitle());
                        b.putString("name",result.getNode().getName());
                        b.putString("body",result.getNode().getBody());
                        b.putString("picture",result.getNode().getImage());
                        b.putString("audio",result.getNode().getAudio());
                        displayContentInPopup(b);
                    }
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("resume called");
        // Refreshes the question template and the logged-in user details on every resume, then
        // checks rating, subscription status and invite links.
        questionTemplate = application.getQuestionTemplate();

        Utils.setActivityInUse("BaseActivity");
        application.setLoginUserDetails(getApplicationContext());
        checkToshowRating();
        if(application.isLoggedIn()){
            // Subscription status is requested only for a logged-in user; its results arrive later
            // as preferences and the sCallbacks notification.
            getSubscriptionStatus();
        }
        checkIfAppOpenedFromFaceBookInvite();
        checkIfAppOpenedFromGoogleInvite();
        // onPause unregistered the receiver and cleared the flag, so this call registers it again
        // on each resume.
        registerReceiver();

        if(application.isLoggedIn()) {
            // The GCM service and the drawer badge refresh need both a login and available Play
            // Services; the badge refresh needs only the login.
            if (checkPlayServices()) {
                startGcmRegService();
            }
            getAllNotSeenDmNotifications(application.getDbHelper());
        }
    }

    private void startGcmRegService(){
        System.out.println("starting service");
        // An already running registration service is stopped first, so each resume starts a fresh
        // instance through startService.
        boolean isServiceRunning = UtilFunctions.isServiceRunning(RegistrationIntentService.class.getName(),application.getApplicationContext());

        if(isServiceRunning)
            stopGcmRegService();

        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }

    private void stopGcmRegService(){
        System.out.println("stopping service");
        // Stops the service only when UtilFunctions reports it running; onPause calls this after
        // unregistering the receiver.
        boolean isServiceRunning = UtilFunctions.isServiceRunning(RegistrationIntentService.class.getName(),application.getApplicationContext());
        if(isServiceRunning) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            stopService(intent);
        }
    }

    @Override
    protected void onPause() {
        // Unregistering and clearing the flag together keep isReceiverRegistered in step with the
        // real registration, which registerReceiver relies on.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();
        stopGcmRegService();
        if(mPauseHandler!=null){
            // The media pause handler, when one is installed, runs after super.onPause; if it
            // throws, goBack pops the fragment back stack instead.
            try{
                mPauseHandler.onPauseCallback();
            }catch (Exception e){
                goBack();
            }
        }
    }

    @Override
    public void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Replaces the stored launch bundle with the new intent's extras, defaulting to an empty
        // bundle like onCreate does.
        bundle = i.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        selectedFragment = bundle.getString("fragment");
        // The screen is rebuilt only when the new intent names a fragment; intents without one
        // keep the current layout.
        if (selectedFragment != null) {
            initView();
        }
        // Every new intent restarts the Branch session with the intent's data URI, which carries
        // any deep link that reopened the activity.
        Branch.getInstance().initSession(branchReferralInitListener, i.getData(), this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void registerReceiver() {
        // Repeated calls are no-ops while the flag is set, so both completeCreate and onResume can
        // call this without doubling the registration.
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter());
            isReceiverRegistered = true;
        }
    }

    public void getAllNotSeenDmNotifications(DbHelper db){
        if (messagesDrawerItem != null) {
            // Counts not-seen direct-message notifications for the saved phone number. For
            // example, 3 entries give a badge "3" on the circle drawable with white text, while
            // zero clears the badge with a null StringHolder.
            List<NotificationObject> dmNotSeenNotificationsList = NotificationObject.dmListNotSeen(Utils.loadSavedPreferences(getApplicationContext(), "phone"), db);
            if (dmNotSeenNotificationsList.size() != 0) {
                messagesDrawerItem.withBadge("" + dmNotSeenNotificationsList.size()).withBadgeStyle(new BadgeStyle().withBadgeBackground(getApplication().getResources().getDrawable(R.drawable.comment_notification_circle)).withTextColor(getResources().getColor(R.color.md_white_1000)));

                // drawer is dereferenced directly, so it must exist whenever messagesDrawerItem
                // has been set.
                drawer.updateItem(messagesDrawerItem);
            } else {
                messagesDrawerItem.withBadge(new StringHolder(null));
                drawer.updateItem(messagesDrawerItem);
            }

        }
    }

    /* following is the slide menu and onclicklistener when an item in the menu is clicked*/
    class MenuListAdaptor extends BaseAdapter {
        private Context context;
        private ArrayList<NavMenuTitleAndIcon>navDrawerItems;

        /**
         * Keeps the caller's list reference itself, so items added to that list show up after
         * notifyDataSetChanged.
         */
        public MenuListAdaptor(Context context, ArrayList<NavMenuTitleAndIcon> navDrawerItems){
            this.context = context;
            this.navDrawerItems = navDrawerItems;
        }

        @Override
        public int getCount() {
            return navDrawerItems.size();
        }

        @Override
        public Object getItem(int position) {
            return navDrawerItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its ID, so IDs are not stable if the list order changes.
            return position;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is; inflation passes attachToRoot false because the
            // ListView adds the row to itself.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.drawer_listview_item, parent, false);
            }
            ImageView imgIcon = (ImageView)convertView.findViewById(R.id.menuIcons);
            TextView txtTitle = (TextView)convertView.findViewById(R.id.menuitem);
            imgIcon.setImageResource(navDrawerItems.get(position).getIcon());
            txtTitle.setText(navDrawerItems.get(position).getTitle());
            return convertView;
        }
    }

    public class SlideMenuClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // display view for selected nav drawer item
            bundle.putString("parentActivity", null);
            // The parentActivity entry is cleared in the shared bundle before the clicked position
            // is passed on as the menu selection.
            selectFragmentFromSelectedMenu(position);
        }
    }

    public void displayContentInPopup(final Bundle bundle) {
        final MediaPlayerTool mediaPlayerTool = new MediaPlayerTool(this);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_server_notification_layout);
        TextView topicName = (TextView) dialog.findViewById(R.id.topicName);
        topicName.setText(bundle.getString("title"));
        TextView description = (TextView) dialog.findViewById(R.id.description);
        // The body is rendered as HTML; the title is set as plain text.
        description.setText(Html.fromHtml(bundle.getString("body")));
        final ImageView imageView2 = (ImageView) dialog.findViewById(R.id.imageView2);
        String url = bundle.getString("picture");
        // The picture value is a file name, not a URL; a full address is built from base_url and
        // the loadProfilePhoto endpoint, and nothing is loaded when the value is null or empty.
        if (url != null && !url.isEmpty()) {
            url = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + url;
            imageLoader.DisplayImage(url, imageView2);
        }

        final String audio = bundle.getString("audio");

        final CardView mediaPlayerLayout = (CardView) dialog.findViewById(R.id.mediaPlayer);
        // With an audio name, the media card is wired up with a new MediaPlayer, the dialog's
        // controls and a URL built from base_url and the getAudio endpoint. The seek bar starts
        // disabled and the play button's tag starts FALSE. Without audio the card is hidden.
        if (audio != null && !audio.isEmpty()) {
            mediaPlayerTool.mediaPlayer = new MediaPlayer();
            mediaPlayerTool.currentTime = (TextView) dialog.findViewById(R.id.currentTime);
            mediaPlayerTool.audioTitle = (TextView) dialog.findViewById(R.id.audioTitle);
            mediaPlayerTool.audioTitle.setText(audio);
            mediaPlayerTool.seekbar = (SeekBar) dialog.findViewById(R.id.seekBar);
            mediaPlayerTool.seekbar.setEnabled(false);
            mediaPlayerTool.duration = (TextView) dialog.findViewById(R.id.finalTime);
            mediaPlayerTool.play = (ImageButton) dialog.findViewById(R.id.play);
            mediaPlayerTool.play.setTag(Boolean.FALSE);
            mediaPlayerTool.progress = (ProgressBar) dialog.findViewById(R.id.progress);
            String path = getString(R.string.base_url) + "discussion/getAudio?fileName=" + audio;
            mediaPlayerTool.url = path;
            mediaPlayerTool.setMediaPlayerControlEventsListeners();
            // Installing the tool as both back and pause handler makes onBackPressed and onPause
            // forward to it while this popup's audio is in use.
            setMediaPlayerActivityBackClickHandler(mediaPlayerTool);
            setMediaPlayerActivityPauseHandler(mediaPlayerTool);
            mediaPlayerLayout.setVisibility(View.VISIBLE);
        } else {
            mediaPlayerLayout.setVisibility(View.GONE);
        }


        Button close = (Button) dialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Every way of closing, the close button or a cancel, goes through this listener, which
        // calls the tool's back callback.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mediaPlayerTool.onBackPressedCallback();
            }
        });

        dialog.show();
    }

    public void loadOnboardingForPastquestionVideo(){
        if(application!=null) {

            // The preference holds the path of a JSON file written by DownloadOnboardingAudioFile.
            // Nothing is shown when the path, the file text or the parsed lesson's audio file is
            // missing, and parse errors are printed and ignored.
            String filePath = application.loadSavedPreferences(application, "onboarding_pastquestion_video_path");

            if(filePath!=null && !filePath.trim().isEmpty()) {

                String lessonAsString = application.loadFromFile(filePath);
                if (lessonAsString != null && !lessonAsString.isEmpty()) {
                    try {
                        JambiteCourseModuleLessonItem lesson = gson.fromJson(lessonAsString, JambiteCourseModuleLessonItem.class);
                        if(lesson!=null && lesson.getAudioFile()!=null){
                            displayOnboardingForPastquestionVideo(lesson);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void getPasquestionOnboarding(){
        // The preference named "yes" is written as "yes" when the onboarding dialog is shown;
        // until then, and while no lesson file path is saved, the lesson is downloaded.
        String shownpasquestion = application.loadSavedPreferences(application,"yes");

        if(shownpasquestion==null || shownpasquestion.trim().isEmpty()){

            String filePath = application.loadSavedPreferences(application, "onboarding_pastquestion_video_path");

            if(filePath==null || filePath.trim().isEmpty()){
                // A download failure is ignored, so the next onCreate tries again because no path
                // has been saved.
                application.apiService.downloadPastQuestionOnboarding(new retrofit.Callback<JambiteCourseModuleLessonItem>() {
                    @Override
                    public void failure(RetrofitError error) {

                    }

                    @Override
                    public void success(JambiteCourseModuleLessonItem lesson, Response response) {
                        DownloadOnboardingAudioFile task = new DownloadOnboardingAudioFile();
                        task.setLesson(lesson);
                        // The "all" argument is not read by doInBackground, which works only on
                        // the lesson passed to setLesson.
                        task.execute("all");
                    }
                });
            }
        }
    }

    private List<String> extractImages(JambiteCourseModuleLessonItem lesson){
        List<String> images = new ArrayList<String>();
        for(JambiteCourseModuleSlides slide : lesson.getSlides()){
            String content = slide.getSlideContent();
            String s = "<img";
            int ix = content.indexOf(s);
            // A missing step at any point skips the slide, so slides without a well-formed image
            // tag add nothing.
            if(ix<0) continue;
            String url = content.substring(ix+s.length());
            s = "src";
            ix =url.indexOf(s);
            if(ix<0) continue;
            url = url.substring(ix+s.length());
            s="=";
            ix = url.indexOf(s);
            if(ix<0) continue;
            url = url.substring(ix+s.length());
            s = "\"";
            ix = url.indexOf(s);
            if(ix<0) continue;
            url = url.substring(ix+s.length());
            ix = url.indexOf("\"");
            if(ix<0) continue;
            url = url.substring(0,ix);
            // Duplicate URLs are dropped, and only values containing "http" are kept, which leaves
            // out relative paths.
            if(url!=null && !images.contains(url) && url.contains("http")){
                images.add(url);
            }
        }
        return images;
    }

    public void displayOnboardingForPastquestionVideo(JambiteCourseModuleLessonItem lesson) {

        final MediaPlayerTool mediaPlayerTool = new MediaPlayerTool(this);
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither touching outside nor the back key dismisses this dialog; only the close button
        // does, which also guarantees the analytics event is logged.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.onboarding_pastquestion);
        MediaContent content = null;

        // The lesson type is matched ignoring case. A SlideShow with a non-empty gif uses content
        // mode 1, a SlideShow without one uses mode 2 filled with every slide's id, time and
        // content, and Audio or NoteAndAudio use mode 0.
        if(lesson.getType().equalsIgnoreCase("SlideShow")){
            if(lesson.getGif()!=null && !lesson.getGif().isEmpty()){
                content = new MediaContent(1);
                content.setGif(lesson.getGif());
            }else{
                content = new MediaContent(2);
                for(JambiteCourseModuleSlides slide : lesson.getSlides()){
                    content.addSlide(slide.getId(),slide.getSlideTime(),slide.getSlideContent());
                }
            }
        }else if(lesson.getType().equalsIgnoreCase("Audio")){
            content = new MediaContent(0);
        }else if(lesson.getType().equalsIgnoreCase("NoteAndAudio")){
            content = new MediaContent(0);
        }

        content.setAudioFile(lesson.getAudioFile());
        content.setAudioDuration(lesson.getAudioDuration());
        content.setAlbum("Jambite Tips");
        content.setTitle("About Past question");
        final MediaController controller = new MediaController(application,this);
        controller.setContent(content);
        MediaWidget mediaWidget = (MediaWidget)dialog.findViewById(R.id.mediaWidget);

        final Button close = (Button) dialog.findViewById(R.id.cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text decides the event: text containing "skip" logs the skipped
                // event, and anything else logs the completed event.
                if(close.getText().toString().contains("skip")){

                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(IndexActivity.this);
                    String eventName = getString(R.string.skipedOnboardingPQ);
                    // The event name comes from a string resource with spaces and colons turned
                    // into underscores and the result lower-cased. For example, "Skipped
                    // Onboarding: PQ" becomes "skipped_onboarding__pq".
                    eventName = eventName.replaceAll(" ", "_");
                    eventName = eventName.toLowerCase();
                    eventName = eventName.replaceAll(":", "_");
                    eventName = eventName.toLowerCase();
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", 1);
                    analytics.logEvent(eventName, bundle);

                }else{
                    FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(IndexActivity.this);
                    String eventName = getString(R.string.completedOnboardingPQ);
                    eventName = eventName.replaceAll(" ", "_");
                    eventName = eventName.toLowerCase();
                    eventName = eventName.replaceAll(":", "_");
                    eventName = eventName.toLowerCase();
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", 1);
                    analytics.logEvent(eventName, bundle);
                }
                dialog.dismiss();
            }
        });

        // Dismissal releases the playback objects: the tool's back callback runs, then the
        // controller is destroyed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mediaPlayerTool.onBackPressedCallback();
                controller.destroy();
            }
        });

        // Writes the shown flag before the dialog appears, so getPasquestionOnboarding stops
        // downloading the lesson from the next launch on.
        application.savePreferences(application,"yes","yes");

        // The widget is bound to the controller before playback starts, and playback begins before
        // the dialog becomes visible.
        mediaWidget.initVar(application,controller);
        mediaWidget.doclickPlay(application);
        dialog.show();
    }

    /**
     * method to check the version of the application against the server compatible version;
     * only done here while the user is not logged in
     */
    @Override
    public void checkServerVersionApi() {
        // The server-compatibility check runs only when no user is logged in; logged-in users skip
        // it on this screen.
        if(!application.isLoggedIn()){
            super.checkServerVersionApi();
        }
    }

    @Override
    public void onClick(View v) {

        // Both buttons open their screen with the extra "app" set to "directory" and leave this
        // activity on the stack.
        if(v.getId() == R.id.buttonLogin){
            Intent i = new Intent(this, LoginActivity.class);
            Bundle b = new Bundle();
            b.putString("app", "directory");
            i.putExtras(b);
            startActivity(i);
        }else if(v.getId() == R.id.signUpbutton){
            Intent i = new Intent(this, UserRegistrationActivity.class);
            Bundle b = new Bundle();
            b.putString("app", "directory");
            i.putExtras(b);
            startActivity(i);
        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @SuppressWarnings("ConstantConditions")
    public void setHomeActive(Boolean active) {
        // With a drawer, active shows the drawer indicator and hides the up arrow, and inactive
        // does the reverse; without a drawer nothing changes.
        if (drawer != null) {
            if (active) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
            } else {
                drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Only stores the title in mTitle without calling the superclass; updateTitle is what
        // writes a title to the action bar.
        mTitle = title;
    }
    public void updateTitle(CharSequence title){
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressWarnings("UnusedParameters")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    public void doThis(MenuItem item) {
    }

    @SuppressWarnings("UnusedDeclaration")
    public static String returnFormattedString(String text) {

        // Splits the text at word boundaries and title-cases every non-blank segment, punctuation
        // included, joining them with single spaces. For example, "hello, WORLD" gives "Hello ,
        // World".
        BreakIterator wordBreaker = BreakIterator.getWordInstance();
        wordBreaker.setText(text);
        StringBuilder str = new StringBuilder();
        int start = wordBreaker.first();
        for (int end = wordBreaker.next(); end != BreakIterator.DONE; start = end, end = wordBreaker.next()) {
            String word = text.substring(start, end);
            if (word.trim().length() > 0) {
                String formatted = Character.toUpperCase(word.charAt(0)) + word.toLowerCase().substring(1);
                str.append(formatted).append(" ");
            }
        }
        // The trailing space is removed; when no segment was kept, the result is an empty string.
        return (str.length() > 0) ? str.toString().substring(0, str.length() - 1) : (text.length() > 0 ? "" : text);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static String returnFormattedWebsiteUrl(String url){

        if (url.startsWith("http://")) {
            url = url.substring(url.indexOf("/") + 2);
        }
        // The last character is read unconditionally, so url must be non-empty; one trailing slash
        // is removed before lower-casing.
        String endChar = url.substring(url.length() - 1);
        url =  endChar.equals("/") ? url.substring(0, url.length()-1) : url;
        return url.toLowerCase();
    }

    /**
     * This clears out the app. preferences and forces the user to reLogin
     */
    public void Logout() {
        // Clears the static session state and favorites before application.logout. setHasFavorite
        // still needs user, so it runs first.
        IndexActivity.isSessionExpired = true;
        IndexActivity.favoriteList.clear();
        setHasFavorite(false);
        application.logout();
        Intent intent = new Intent(getApplicationContext(), FragmentContainerActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so back cannot return to
        // screens of the logged-out user.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void setHasFavorite(Boolean hasFavorite) {
        // The key is prefixed with the user's phone, for example "0801.hasFavorite", so each
        // account keeps its own flag in the default preferences.
        savePreferences(user.getPhone() + ".hasFavorite", hasFavorite.toString());
    }

    public void getSubscriptionStatus(){
        application.apiService.getActiveSubscription("Basic " + Utils.loadCredentials(getApplicationContext()), new retrofit.Callback<SubscriptionItemRS>() {
            @Override
            public void failure(RetrofitError error) {
                if (sCallbacks != null){
                    sCallbacks.onStatusGottenCallback();
                }
            }

            @Override
            public void success(SubscriptionItemRS subscription, Response response) {

                // A null balance is stored as an empty string rather than left at its old value.
                if(subscription.getBalance() == null)
                    application.savePreferences(IndexActivity.this, "wallet_balance","");
                else
                    application.savePreferences(IndexActivity.this, "wallet_balance",subscription.getBalance().toString());

                // Verification, YouTube subscription, ban state and discussion-notification level
                // are all written to preferences; the YouTube flag is stored as "yes" or "No" with
                // that exact casing.
                if(subscription.getVerified()){
                    application.savePreferences(application,"current_verification_state", Integer.toString(Constants.VERIFICATION_STATE_COMPLETE));
                }else{
                    application.savePreferences(application,"current_verification_state", Integer.toString(Constants.VERIFICATION_STATE_NOT_VERIFIED));
                }

                if(subscription.isSubscribedToYoutube()){
                    application.savePreferences(application,"youtube_subscription", "yes");
                }else{
                    application.savePreferences(application,"youtube_subscription", "No");
                }

                application.savePreferences(IndexActivity.this, "user_banned",subscription.isBan()?"true":"false");

                application.savePreferences(IndexActivity.this, "general_discussion_notification_status",Integer.toString(subscription.getGeneralDicussionNotification()));

                if (sCallbacks != null){
                    sCallbacks.onStatusGottenCallback();
                }
            }
        });
    }

    /**
     * Replaces the contents of the content frame with the specified fragment.
     *
     * @param fragment The fragment to display
     */
    public void replaceFragment(Fragment fragment) {
        // The drawer indicator is shown only for TopNavigationFragment screens; other fragments
        // get the up arrow.
        setHomeActive(fragment instanceof TopNavigationFragment);
        FragmentManager fragmentManager = getFragmentManager();
        // The back stack entry is named after the fragment's class, so goBackToFragment can return
        // to it by class name. commitAllowingStateLoss lets the commit run after state is saved,
        // at the cost of the change being lost if the activity is then recreated.
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(fragment.getClass().getName()).commitAllowingStateLoss();
    }

    public void goBackToFragment(String tag) {
        // Flag 0 pops every entry above the named one and leaves that entry on top; a name not on
        // the stack pops nothing.
        getFragmentManager().popBackStackImmediate(tag, 0);
    }

    /**
     * Replaces the contents of the content frame with the specified fragment.
     * @param fragment The fragment to display
     * @param tag tag used when popping fragment from stack
     */
    public void replaceFragment(Fragment fragment, String tag) {
        setHomeActive(fragment instanceof TopNavigationFragment);
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(tag).commitAllowingStateLoss();
    }

    public void replaceFragmentAndPop(Fragment fragment) {
        setHomeActive(fragment instanceof TopNavigationFragment);
        FragmentManager fragmentManager = getFragmentManager();
        try{
            // Popping with a null name and flag 0 removes only the top entry before the new
            // fragment is added; any exception from the pop is swallowed, and the replace still
            // runs.
            fragmentManager.popBackStackImmediate(null, 0);
        }catch (Exception e){

        }

        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Lets registered handlers react to the back button before going back
     */
    @Override
    public void onBackPressed() {
        if(mBackClickHandler!=null){//sometimes you may not want to use events in two activities to manages the media player
            //  in that case you register this handler in all the activities that need to manage media player
            try {
                mBackClickHandler.onBackPressedCallback();
            }catch (Exception e){

            }
        }
        // A registered back callback takes over the back press fully, so goBack runs only when no
        // callback is set or the callback throws.
        if(mCallbacks!=null){
            try {
                mCallbacks.onBackPressedCallback();
            }catch (Exception e){
                goBack();
            }
        }else
            goBack();
    }

    public void goBack() {
        // close the drawer if it is open, then pop the back stack
        if ((drawer != null && (drawer.isDrawerOpen()))) {
            drawer.closeDrawer();
        }
        // On an empty back stack nothing is popped, and the activity is not finished here.
        getFragmentManager().popBackStackImmediate();
    }

    public void removeTopicFromPreferences(String key) {
        // Works on a private preferences file named "Activity", separate from the default
        // preferences used by savePreferences and the "IndexActivity" file used for GCM data.
        SharedPreferences sharedPreferences = getSharedPreferences(Activity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public void savePreferences(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread; its success result is not checked.
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.base_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every menu title is re-wrapped with an opaque white span each time the menu is prepared,
        // so titles changed elsewhere are recolored too.
        for(int i=0; i <menu.size(); i++){

            MenuItem mi =menu.getItem(i);

            String title = mi.getTitle().toString();
            Spannable newTitle = new SpannableString(title);
            newTitle.setSpan(new ForegroundColorSpan(0xFFFFFFFF), 0, newTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(newTitle);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                // The toolbar home button goes through the full onBackPressed chain, including the
                // media and back callbacks.
                onBackPressed();
                break;

            case R.id.action_search:
                // Search opens FilterFragment with an empty argument bundle through
                // replaceFragment, so back returns to the previous screen.
                Fragment fragment = new FilterFragment();
                Bundle mBundle  = new Bundle();
                fragment.setArguments(mBundle);
                replaceFragment(fragment);
                break;

            case R.id.action_settings:
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public StatusCallbacks getsCallbacks() {
        return sCallbacks;
    }

    /**
     * Only one status listener is kept; setting a new one replaces the previous one.
     */
    public void setStatusRetrievedCallback(StatusCallbacks sCallbacks) {
        this.sCallbacks = sCallbacks;
    }

    public BackClickedCallbacks getmCallbacks() {
        return mCallbacks;
    }

    public void setBackClickedCallback(BackClickedCallbacks mCallbacks) {
        this.mCallbacks = mCallbacks;
    }

    public void setMediaPlayerActivityPauseHandler(MediaPlayerActivityPauseHandler mPause) {
        this.mPauseHandler = mPause;
    }

    public void setMediaPlayerActivityBackClickHandler(MediaPlayerActivityBackClickHandler mBackClickHandler) {
        this.mBackClickHandler = mBackClickHandler;
    }


    /**
     * The lesson must be set with setLesson before execute. The background step downloads the
     * lesson's files, and the main-thread step saves the rewritten lesson as JSON.
     */
    public class DownloadOnboardingAudioFile extends AsyncTask<String, Void, String>{
        JambiteCourseModuleLessonItem lesson;
        public void setLesson(JambiteCourseModuleLessonItem lesson){
            this.lesson = lesson;
        }

        @Override
        protected void onPreExecute(){

        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }


        @Override
        protected String doInBackground(String... params) {
            // downloadAudio serves both the audio file and the slide images; the lesson keeps its
            // remote audio address when the download returns null.
            String localpath = application.downloadAudio( lesson.getAudioFile());
            if(localpath!=null){
                lesson.setAudioFile(localpath);
            }

            List<String> images = extractImages(lesson);
            for(String image : images){
                String imagePath = application.downloadAudio(image);
                if(imagePath!=null) {
                    for(JambiteCourseModuleSlides slide : lesson.getSlides()){
                        slide.setSlideContent(slide.getSlideContent().replace(image, "file://"+imagePath));
                    }
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result){
            // Runs on the main thread after the downloads; the saved file path lets
            // getPasquestionOnboarding skip future downloads and lets
            // loadOnboardingForPastquestionVideo find the lesson.
            String lessonAsString = gson.toJson(lesson);
            String lessonPath = application.saveToFile(lessonAsString);
            if(lessonPath!=null){
                application.savePreferences(application,"onboarding_pastquestion_video_path",lessonPath);
            }
        }
    }
}
