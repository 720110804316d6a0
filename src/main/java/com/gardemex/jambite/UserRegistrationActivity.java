/*
 * Runs the sign-up screen. It fills a country spinner and preselects the country that matches the
 * SIM, prefills email, names and phone from device data once phone-state permission is available,
 * and lets the user pick a profile picture. Pressing register checks the names, email, phone and
 * password on the device, turns the phone into an international number held in phoneNumber, and
 * sends everything to the REST service with a verification mode read from Firebase Remote Config.
 * On success the user is stored on the application object and in preferences, and the app restarts
 * into FragmentContainerActivity as a new task.
 */
package com.gardemex.jambite;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.domain.User;
import com.gardemex.jambite.domain.directory.Country;
import com.gardemex.jambite.messaging.RegistrationRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Constants;
import com.gardemex.jambite.utils.Utils;
import com.gardemex.utils.PermissionGrantedCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserRegistrationActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Device data filled by getUserDeviceInfo; prefillUserDetails reads index 0 as the email and
     * index 1 as a display name, and skips any index the array does not have.
     */
    String[] userDetails = null;
    private Bitmap bitmap;
    private String imagePath;
    private static final int PICK_IMAGE = 1;
    private static final int PICK_Camera_IMAGE = 2;

    private TextView email, firstName, lastName, phone, schoolAttended;
    private Spinner country;
    private Button summit;
    private Button profileUploadImg;
    private TextView code;
    private Uri imageUri;
    private ImageView profileImage;
    /**
     * International number built during register validation, such as "+2348031234567".
     * registerUser and its success callback read it, so validation must run before the request is
     * sent.
     */
    private String phoneNumber;
    private Bundle bundle;
    RestClient application;
    private static final String TAG = "UserRegistration";
    public static final String IMAGE_DIRECTORY_NAME = "jambite-pic";
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final Pattern EMAIL_ADDRESS
            = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+"
    );
    /**
     * promo code input
     */
    EditText promoCode;
    /**
     * jambite password
     */
    EditText j_password;
    /**
     * Base64 text of the chosen picture, set in onActivityResult and passed to registerUser; it
     * stays null if no picture was loaded.
     */
    String encodedImage;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * These hold the Remote Config key names, loaded from string resources in onCreate;
     * registerUser reads the flag and the string stored under them.
     */
    private String VERIFICATION_CONFIG_KEY;
    private String DIGIT_VERIFICATION_CONFIG_KEY;

    /**
     * Request codes that onRequestPermissionsResult switches on; any other code is passed to the
     * superclass.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * Views and the country list are wired before the permission branch runs, because
     * setPhoneNumber reads the selected country. Remote Config defaults are set before the fetch,
     * so registerUser gets a value even if the fetch fails or has not finished.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records the launcher onCreate time for Firebase Performance before the superclass runs.
        AppStartTrace.setLauncherActivityOnCreateTime(UserRegistrationActivity.class.getName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_registration);
        VERIFICATION_CONFIG_KEY = getString(R.string.VERIFICATION_CONFIG_KEY);
        DIGIT_VERIFICATION_CONFIG_KEY = getString(R.string.DIGIT_VERIFICATION_CONFIG_KEY);
        email = (TextView) findViewById(R.id.email);
        this.bundle = getIntent().getExtras();
        firstName = (TextView) findViewById(R.id.firstName);
        lastName = (TextView) findViewById(R.id.lastName);
        phone = (TextView) findViewById(R.id.phone);
        country = (Spinner) findViewById(R.id.country);
        country.setOnItemSelectedListener(this);

        summit = (Button) findViewById(R.id.buttonRegister);
        profileUploadImg = (Button) findViewById(R.id.profile_picture);
        j_password = (EditText) findViewById(R.id.j_password);
        // Compares two fixed strings that differ even when case is ignored, so this block does not
        // run and the promo code views stay visible; registerUser uses the same test.
        if ("jambite".equalsIgnoreCase("examday2")) {
            findViewById(R.id.promoCode).setVisibility(View.GONE);
            findViewById(R.id.promoCodeLabel).setVisibility(View.GONE);
        }
        profileImage = (ImageView) findViewById(R.id.profileImage);
        profileUploadImg.setOnClickListener(this);
        summit.setOnClickListener(this);
        code = (TextView) findViewById(R.id.code);
        application = (RestClient) getApplication();
        // If Utils.getCountries throws IOException, only the stack trace is printed and the
        // spinner keeps no adapter.
        try {
            ArrayList<Country> countries = Utils.getCountries(getApplicationContext());
            TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            CountryAdaptor adaptor = new CountryAdaptor(getApplicationContext(), countries, 0);
            adaptor.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
            country.setAdapter(adaptor);
            // An empty or missing SIM country falls back to the iso_code_ng resource.
            String iso_code = tMgr.getSimCountryIso();
            if (iso_code == null || iso_code.trim().isEmpty()) {
                iso_code = getResources().getString(R.string.iso_code_ng);
            }
            int position = 0;
            // Each country's ISO field must contain a ':' with text on both sides, because iso[1]
            // is read. The loop stops at the first entry whose either part matches the SIM code,
            // ignoring case. If nothing matches, position ends on the last index, so the last
            // country is selected.
            for (int i = 0; i < country.getCount(); i++) {
                position = i;
                Country c = (Country) country.getItemAtPosition(position);
                String[] iso = c.getCountryIsoCode().split(":");
                String firstIso = iso[0].trim();
                String secIso = iso[1].trim();
                if (iso_code.equalsIgnoreCase(firstIso) || iso_code.equalsIgnoreCase(secIso)) {
                    break;
                }
            }
            country.setSelection(position);

        } catch (IOException e) {
            e.printStackTrace();
        }
        // From Android M, permissions are granted at run time. Any that are missing are requested,
        // and the prefill runs from the granted callback. On older versions they are granted at
        // install, so device data is read straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // ask for the permissions that are still missing
            ArrayList<String> permissionsList = new ArrayList<>();
            application.addPermission(this, permissionsList, Manifest.permission.READ_PHONE_STATE);
            application.addPermission(this, permissionsList, Manifest.permission.READ_CONTACTS);
            if (permissionsList.size() == 0) {
                // if all permissions are granted, proceed
                doItemsNeedingPermission();
            } else {
                // else requestPermissions
                application.initPermission(this, permissionsList, new PermissionGrantedCallback() {
                    @Override
                    public void onPermissionGranted() {
                        doItemsNeedingPermission();
                    }
                });
            }
        } else {
            // proceed
            userDetails = application.getUserDeviceInfo(this);
            prefillUserDetails();
            setPhoneNumber();
        }

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        // Values from remote_config_defaults answer reads until a fetched config is activated.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        fetchVerificationConfig();
    }

    /**
     * Both branches check READ_PHONE_STATE. It can be reached after a partial grant in which only
     * READ_CONTACTS was allowed, and then neither prefill runs.
     */
    public void doItemsNeedingPermission() {
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // read the user details from the device
            userDetails = application.getUserDeviceInfo(this);
            prefillUserDetails();
        }

        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // prefill the phone number
            setPhoneNumber();

        }
    }

    /**
     * Splits the display name on a comma first, otherwise on a space, and uses the first two
     * parts. "Doe,John" gives first name Doe and last name John. "John Ronald Smith" gives John
     * and Ronald. "John," splits to one part, so neither field is set. A name with neither
     * separator fills only the first name.
     */
    private void prefillUserDetails() {
        if (userDetails != null && userDetails.length > 0) {
            email.setText(userDetails[0]);
        }
        String displayName = null;
        if (userDetails != null && userDetails.length > 1) {
            displayName = userDetails[1];

        }
        if (displayName != null && !displayName.isEmpty()) {

            if (displayName.contains(",")) {
                String[] names = displayName.split(",");
                if (names.length > 1) {
                    firstName.setText(names[0]);
                    lastName.setText(names[1]);
                }
            } else if (displayName.contains(" ")) {
                String[] names = displayName.split(" ");
                if (names.length > 1) {
                    firstName.setText(names[0]);
                    lastName.setText(names[1]);
                }
            } else {
                firstName.setText(displayName);
            }
        }
    }

    /**
     * Strips the selected country's code when the line number starts with it. With code "234",
     * "2348031234567" becomes "8031234567". A number that starts with a different prefix is shown
     * unchanged, and a missing number leaves the field empty.
     */
    public void setPhoneNumber() {
        TelephonyManager tMgr = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        String phoneNumber = tMgr.getLine1Number();
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            Country sCountry = (Country) country.getSelectedItem();
            String code = sCountry.getCode();
            if (phoneNumber.startsWith(code)) {
                phoneNumber = phoneNumber.substring(code.length());
            }
        }

        phone.setText(phoneNumber);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Calls the callback that the application stored for this activity once the system reports
        // the result.
        switch (requestCode) {
            // Single-permission requests look only at the first result.
            case REQUEST_CODE_ASK_PERMISSIONS:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    application.runPermissionGrantedCallback();
                }
                break;
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                System.out.println("here");
                // Both permissions start out as granted and are then overwritten by the actual
                // results. A permission left out of the request therefore counts as granted. For
                // example, a request for READ_CONTACTS alone that is denied still runs the
                // callback, because READ_PHONE_STATE keeps its default.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initialize the map with both permissions
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);

                // Fill with actual results from user
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                // Proceed when at least one of the permissions was granted
                if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        || perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    application.runPermissionGrantedCallback();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * fetch(0) sets a cache expiry of zero, so each call asks the server. Fetched values are
     * activated only when the task succeeds; otherwise the defaults stay in effect.
     */
    private void fetchVerificationConfig() {
        mFirebaseRemoteConfig.fetch(0).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // After config data is successfully fetched, it must be activated before newly fetched
                    // values are returned.
                    mFirebaseRemoteConfig.activateFetched();
                }
            }
        });
        // Runs at once, without waiting for the fetch to finish.
        j_password.setVisibility(View.VISIBLE);
    }


    /**
     * Accepts 1 to 20 ASCII letters, hyphens or spaces in total. "Mary-Ann" passes, while
     * "O'Neil", names with accents and names of 21 characters fail.
     */
    public boolean validate(final String name) {
        Pattern pattern;
        Matcher matcher;

        final String FIRSTNAME_PATTERN = "^[a-zA-Z- ]{1,20}$";

        pattern = Pattern.compile(FIRSTNAME_PATTERN);
        matcher = pattern.matcher(name);


        return matcher.matches();

    }

    @Override
    public void onClick(View v) {
        // Both branches add their messages to this list; only the register branch shows them.
        List<String> errors = new LinkedList<String>();
        switch (v.getId()) {
            case R.id.profile_picture:
                if (phone.getText().toString() == null
                        || phone.getText().toString().trim().length() == 0) {
                    errors.add(getResources().getString(R.string.registration_phonenumber_required));
                } else {

                    Country c = (Country) country.getSelectedItem();
                    phoneNumber = phone.getText().toString();
                    // Removes one leading trunk zero. A number that still starts with 0, such as
                    // "00803...", is rejected before the country code is added.
                    if (phoneNumber.startsWith("0")) {
                        phoneNumber = phoneNumber.substring(1);
                    }

                    if (phoneNumber.startsWith("0")) {
                        errors.add(getResources().getString(R.string.registration_phonenumber_required));
                    } else {
                        // The country code is prefixed and whitespace removed, then the pattern
                        // requires '+' and 7 to 15 digits. "0803 123 4567" with code 234 becomes
                        // "+2348031234567".
                        phoneNumber = "+" + c.getCode() + phoneNumber;
                        phoneNumber = phoneNumber.replaceAll("\\s+", "");
                        Pattern pattern = Pattern.compile("^\\+(?:[0-9] ?){6,14}[0-9]$");
                        Matcher matcher = pattern.matcher(phoneNumber);
                        if (!matcher.matches()) {
                            errors.add(getResources().getString(R.string.registration_phonenumber_invalid));
                        }
                    }
                }
                // The picture chooser opens whatever the phone check found; phoneNumber has
                // already been updated when the input is accepted.
                Utils.selectImage(this);
                break;

            case R.id.buttonRegister:
                if (firstName.getText().toString() == null
                        || firstName.getText().toString().trim().length() == 0) {
                    errors.add(getResources().getString(R.string.registration_firstname_required));
                } else {
                    if (!validate(firstName.getText().toString())) {
                        errors.add(getResources().getString(R.string.registration_invalidname));
                    }
                }
                // Email is optional: only non-blank text is checked against EMAIL_ADDRESS.
                if ((email.getText().toString() != null)) {
                    if (email.getText().toString().trim().length() > 0) {
                        Matcher matcher = EMAIL_ADDRESS.matcher(email.getText().toString());
                        if (!matcher.matches()) {
                            errors.add(getResources().getString(R.string.registration_email_invalid));
                        }
                    }
                }
                if (lastName.getText().toString() == null
                        || lastName.getText().toString().trim().length() == 0) {
                    errors.add(getResources().getString(R.string.registration_lastname_required));
                } else {
                    if (!validate(lastName.getText().toString())) {
                        errors.add(getResources().getString(R.string.registration_invalidname));
                    }
                }

                if (phone.getText().toString() == null
                        || phone.getText().toString().trim().length() == 0) {
                    errors.add(getResources().getString(R.string.registration_phonenumber_required));
                } else {

                    Country c = (Country) country.getSelectedItem();
                    phoneNumber = phone.getText().toString();
                    // Same normalising as the picture branch, but hyphens are also removed and a
                    // second leading zero is not rejected here; the pattern rules out neither
                    // case.
                    if (phoneNumber.startsWith("0")) {
                        phoneNumber = phoneNumber.substring(1);
                    }
                    phoneNumber = "+" + c.getCode() + phoneNumber;
                    phoneNumber = phoneNumber.replaceAll("\\s+", "");
                    phoneNumber = phoneNumber.replaceAll("-", "");
                    Pattern pattern = Pattern.compile("^\\+(?:[0-9] ?){6,14}[0-9]$");
                    Matcher matcher = pattern.matcher(phoneNumber);
                    if (!matcher.matches()) {
                        errors.add(getResources().getString(R.string.registration_phonenumber_invalid));
                    } else if (c.getCode().equalsIgnoreCase("234")) {
                        if (phoneNumber.length() != 14) {
                            errors.add(getResources().getString(R.string.registration_phonenumber_invalid));
                        }
                    }

                }

                if (j_password.getText().toString() == null) {
                    errors.add("Please provide your jambite password");
                } else if (j_password.getText().toString().trim().length() == 0) {
                    errors.add("Please provide your jambite password");
                }
                // All messages are joined with "<br />" for displayError, and the request is not
                // sent while any error remains.
                if (errors.size() > 0) {
                    String error = "";
                    for (String er : errors) {
                        error += er + "<br />";

                    }
                    application.displayError(this, error);
                    break;
                }
                // The button is disabled until a callback in registerUser turns it back on, so the
                // form cannot be sent twice at once.
                summit.setText(getResources().getString(R.string.registering));
                summit.setEnabled(false);
                registerUser();
                break;
            default:
                break;
        }
    }


    /**
     * Utils.getSelectedMediaUri returns null for results that are not picture picks or not
     * successful, and those are ignored. The path from Utils.getMediaPath is preferred, with the
     * raw Uri path as a fallback. The bitmap, its encoded form and the path are replaced only when
     * a bitmap loads. Any exception only shows the internal_error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri selectedMediaUri = Utils.getSelectedMediaUri(this, requestCode, resultCode, data);
        try {
            if (selectedMediaUri != null) {
                String mediaFilePath = null;
                String filemanagerstring = selectedMediaUri.getPath();
                String selectedImagePath = Utils.getMediaPath(this, selectedMediaUri);
                if (selectedImagePath != null) {
                    mediaFilePath = selectedImagePath;
                } else if (filemanagerstring != null) {
                    mediaFilePath = filemanagerstring;
                } else {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.unknown_path),
                            Toast.LENGTH_LONG).show();
                }
                if (mediaFilePath != null) {
                    bitmap = Utils.loadImageBitmapFromFilePath(mediaFilePath, 200);
                    if (bitmap != null) {
                        profileImage.setImageBitmap(bitmap);
                        encodedImage = Utils.getBitmapAsEncodedString(bitmap);
                        imagePath = mediaFilePath;
                    }
                } else {
                    bitmap = null;
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.internal_error),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Uses country_row for the closed spinner view. Drop-down rows come from ArrayAdapter with the
     * resource set in onCreate, since getDropDownView is not overridden.
     */
    @SuppressLint("NewApi")
    class CountryAdaptor extends ArrayAdapter<Country> implements
            SectionIndexer, View.OnClickListener {

        LayoutInflater inflater;
        HashMap<String, Integer> alphaIndexer;
        String[] sections;

        public CountryAdaptor(Context context, ArrayList<Country> items,
                              int sortType) {
            super(context, android.R.layout.simple_list_item_1, items);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getPositionForSection(int section) {
            return alphaIndexer.get(sections[section]);
        }

        @Override
        public int getSectionForPosition(int position) {
            // Returns section 1 for any position.
            return 1;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Country country = getItem(position);
            // Reuses a recycled row when the spinner supplies one and inflates country_row only
            // when it does not.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.country_row, parent,
                        false);
            }

            TextView countryNameView = (TextView) convertView
                    .findViewById(R.id.countryView);

            countryNameView.setText(country.getName());
            return convertView;
        }


        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Shows the selected country's dialing code with a '+' in front, for example "+234", or a bare
     * "+" when the code is null.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        Country country = (Country) parent.getItemAtPosition(position);
        code.setText("+" + (country.getCode() == null ? "" : country.getCode()));
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * The verification mode is "FIREBASE_THEN_NEXMO_VERIFICATION" when the digit flag is true, and
     * otherwise the Remote Config string. phoneNumber is sent in two positions and is assumed to
     * have been set by onClick. Both callbacks restore the button text and enable it again.
     */
    public void registerUser() {
        boolean isFirebase = mFirebaseRemoteConfig.getBoolean(DIGIT_VERIFICATION_CONFIG_KEY);
        final String password = j_password.getText().toString();
        final String fName = firstName.getText().toString();
        final String lName = lastName.getText().toString();
        final String em = email.getText().toString();
        application.apiService.registerUser(em, fName, lName,
                "", phoneNumber, phoneNumber, ((Country) country.getSelectedItem()).getName(),
                encodedImage, null, "jambite".equalsIgnoreCase("examday2") ? "0" : "1",
                "false",
                isFirebase ? "FIREBASE_THEN_NEXMO_VERIFICATION" : mFirebaseRemoteConfig.getString(VERIFICATION_CONFIG_KEY),
                password, "jambite".equalsIgnoreCase("examday2") ? "" : ((EditText) findViewById(R.id.promoCode)).getText().toString(),
                "1",
                new Callback<RegistrationRS>() {

                    @Override
                    public void failure(RetrofitError error) {
                        error.printStackTrace();
                        application.displayError(UserRegistrationActivity.this, error);
                        summit.setText(R.string.registerButton);
                        summit.setEnabled(true);

                    }

                    @Override
                    public void success(RegistrationRS result, Response response) {

                        // A response can arrive without an error and still report failure; its
                        // error list is then joined with "<br />" and shown.
                        if (result.getSuccess()) {
                            summit.setText(R.string.registerButton);
                            summit.setEnabled(true);
                            Country c = (Country) country.getSelectedItem();
                            String countryName = c.getName();
                            saveLoginUserDetails(result.getId(), countryName, em, fName, lName,
                                    "", phoneNumber, password);
                            // Keeps the phone as the user typed it, alongside the normalised
                            // number saved under "userphone".
                            application.savePreferences(getApplicationContext(), "phone", phone.getText().toString());
                            application.savePreferences(getApplicationContext(), "iso_code", c.getCountryIsoCode());
                            if (imagePath != null) {
                                application.savePreferences(getApplicationContext(), "profile_pic", imagePath);
                            }
                            application.savePreferences(application, "userphone", phoneNumber);
                            goToHomePage();
                        } else {
                            StringBuilder displayErrorBuilder = new StringBuilder();
                            for (String err : result.getErrors()) {
                                displayErrorBuilder.append(err).append("<br />");
                            }
                            application.displayError(UserRegistrationActivity.this, displayErrorBuilder.toString());
                            summit.setText(R.string.registerButton);
                            summit.setEnabled(true);
                        }
                    }
                });
    }

    /**
     * Replaces the application's current user with a new User holding these values. The fields,
     * apart from the password, are also written to preferences under "user_" keys. id must not be
     * null, because toString is called on it.
     */
    public void saveLoginUserDetails(Long id, String country, String email,
                                     String firstName, String lastName, String schoolAttended,
                                     String phone, String pass) {
        User user = new User();
        application.setCurrentUser(user);
        application.getCurrentUser().setId(id);
        application.getCurrentUser().setCountry(country);
        application.getCurrentUser().setEmail(email);
        application.getCurrentUser().setFirstName(firstName);
        application.getCurrentUser().setLastName(lastName);
        application.getCurrentUser().setSchoolAttended(schoolAttended);
        application.getCurrentUser().setPhone(phone);
        application.getCurrentUser().setPassword(pass);
        application.savePreferences(getApplicationContext(), "user_id", id.toString());
        application.savePreferences(getApplicationContext(), "user_country", country);
        application.savePreferences(getApplicationContext(), "user_email", email);
        application.savePreferences(getApplicationContext(), "user_firstName", firstName);
        application.savePreferences(getApplicationContext(), "user_lastName", lastName);
        application.savePreferences(getApplicationContext(), "user_schoolAttended", schoolAttended);
        application.savePreferences(getApplicationContext(), "user_phone", phone);

    }

    /**
     * Marks the user logged in and resets the verification state. The "phone:password" pair is
     * stored as Base64 without line breaks under "credentials". For example, "+2348031234567:abc"
     * is encoded as one line. The "profile_pic" value set by the success callback is overwritten
     * here.
     */
    private void goToHomePage() {
        application.savePreferences(application.getApplicationContext(), "loggedin", Boolean.TRUE.toString());
        User user = application.getCurrentUser();
        application.savePreferences(getApplicationContext(), "current_verification_state", Integer.toString(Constants.VERIFICATION_STATE_NOT_INITIALISED));
        String credentials = user.getPhone() + ":" + user.getPassword();
        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        application.savePreferences(application.getApplicationContext(), "credentials", base64EncodedCredentials);
        System.out.println("phone is  " + user.getPhone());
        String imagePath = user.getPhoto();
        if (imagePath != null) {
            // A photo name on the current user becomes a server URL. Otherwise the locally picked
            // path is used, or an empty string.
            String picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + imagePath;
            application.savePreferences(application.getApplicationContext(), "profile_pic", picturePath);
        } else {
            application.savePreferences(application.getApplicationContext(), "profile_pic", this.imagePath != null ? this.imagePath : "");
        }
        RestClient.deleteSavedPreferences(application.getApplicationContext(), "completed_verification");
        // NEW_TASK together with CLEAR_TASK clears the current task, so Back from the home screen
        // does not return to registration.
        Intent i = new Intent(this, FragmentContainerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle bundle = new Bundle();
        bundle.putString("just_registered", "yes");
        bundle.putString("just_completed_registration", "yes");
        i.putExtras(bundle);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        // Records the launcher resume time before the superclass handles onResume.
        AppStartTrace.setLauncherActivityOnResumeTime(UserRegistrationActivity.class.getName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(UserRegistrationActivity.class.getName());
        super.onStart();
    }
}
