/*
 * Signs a user in by phone number and passcode, or jumps straight to FragmentContainerActivity
 * when a saved "loggedin" flag is "true". onCreate reads the country list from a raw resource into
 * a spinner and preselects a country from the saved ISO code or the SIM country. onClick checks
 * the entered number against the selected country's dial code and calls login, which sends the
 * request and handles the reply asynchronously. A successful reply is written to many preferences
 * that later launches read back, including "phone" and "iso_code" for refilling this form, and
 * then the main screen opens.
 */
package com.gardemex.jambite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.jambite.domain.directory.Country;
import com.gardemex.jambite.messaging.LoginRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Constants;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers itself for its own button clicks and spinner selections, so onClick and onItemSelected
 * receive the events wired in onCreate.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener{
	/**
	 * Launch extras, which may be null; "app" is passed on at auto-login and "course_title" after
	 * a successful login.
	 */
	private Bundle bundle;
	private Spinner country;
	private TextView code;
	private TextView phone;
	private TextView password;
	private Button summit;
	private Button resetPassword;
	private TextView helpPassword;
	/**
	 * The local number with no leading zero, spaces, dashes or country code. onClick sets it and
	 * the success callback saves it as "phone", so it must be set before login runs.
	 */
	String phoneNumber;
	ImageLoader imageLoader;
	private static final String TAG = "LoginActivity";
	/**
	 * The application cast to RestClient; it supplies the API service, preference saving and error
	 * display, so it must be assigned before any click is handled.
	 */
	RestClient application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Records this launcher activity's creation time for the Firebase Performance app start
		// trace before anything else runs.
		AppStartTrace.setLauncherActivityOnCreateTime("com.gardemex.jambite.LoginActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlogin);

		bundle = this.getIntent().getExtras();

		// A stored "true" (in any case) means an earlier login succeeded, so the main screen is
		// started at once; setup of this activity's views still continues below.
		String loggedin = Utils.loadSavedPreferences(this.getApplicationContext(), "loggedin");
		if (loggedin != null && loggedin.equalsIgnoreCase("true")) {
			Intent i = new Intent(this, FragmentContainerActivity.class);
			Bundle b = new Bundle();
			// Passes on the "app" extra when there are launch extras, otherwise null.
			b.putString("app", bundle != null ? bundle.getString("app") : null);
			i.putExtras(b);
			this.startActivity(i);
		}
		password = (TextView)this.findViewById(R.id.j_password);
		summit = (Button) this.findViewById(R.id.buttonSubmit);
		summit.setOnClickListener(this);
		
		resetPassword = (Button) this.findViewById(R.id.resetPWbuttonlabel);
		resetPassword.setOnClickListener(this);
		
		helpPassword = (TextView) this.findViewById(R.id.buttonHelpPassword);
		helpPassword.setOnClickListener(this);
		
		phone = (TextView)this.findViewById(R.id.phone);
		country = (Spinner) this.findViewById(R.id.country);
		country.setOnItemSelectedListener(this);
		// Bound before setAdapter and setSelection below, because selecting a country calls
		// onItemSelected, which writes the dial code into this view.
		code = (TextView)this.findViewById(R.id.code);
		
		// Refills the field with the local number saved by the last successful login; this local
		// variable is separate from the phoneNumber field, which only onClick sets.
		String phoneNumber = Utils.loadSavedPreferences(this.getApplicationContext(), "phone");
		phone.setText(phoneNumber);
		
		// The full ISO string saved at login, compared unchanged in the loop below.
		String saved_iso_code = Utils.loadSavedPreferences(this.getApplicationContext(), "iso_code");

		try {
			ArrayList<Country> countries = this.getCountries();
			// get SIM Country iso_2_code ~ Nigeria
			TelephonyManager tMgr = (TelephonyManager) this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			
			CountryAdaptor adaptor = new CountryAdaptor(this.getApplicationContext(), countries, 0);
			adaptor.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
			country.setAdapter(adaptor);
			// SIM country code; a missing or blank value falls back to "NG".
			String iso_code = tMgr.getSimCountryIso();
			
			if (iso_code == null || iso_code.trim().isEmpty()) {
				iso_code = "NG";
			}
			// Stops at the first match and selects it; if nothing matches, position ends on the
			// last entry, and it stays 0 for an empty list.
			int position = 0;
			for (int i = 0; i < country.getCount(); i++) {
				position = i;
				Country c = (Country) country.getItemAtPosition(position);
				// A saved code takes precedence and is compared with the whole stored ISO string,
				// since login saves that same string.
				if (saved_iso_code != null && saved_iso_code.trim().length() > 0) {
					if (saved_iso_code.equalsIgnoreCase(c.getCountryIsoCode())) break;
				} else {
					// Without a saved code, each entry is expected to hold two ISO forms joined by
					// ':', and the SIM code may equal either one.
					String[] iso = c.getCountryIsoCode().split(":");
					String firstIso = iso[0].trim();
					String secIso = iso[1].trim();
					if (iso_code.equalsIgnoreCase(firstIso) || iso_code.equalsIgnoreCase(secIso)) {
						break;
					}
				}
			}
			country.setSelection(position);
		} catch (IOException e) {
			e.printStackTrace();
		}
		imageLoader = new ImageLoader(this.getApplicationContext());
		this.application = (RestClient)this.getApplication();
	}
	
	@Override
	protected void onResume() {
		// Records the resume time for the same app start trace.
		AppStartTrace.setLauncherActivityOnResumeTime("com.gardemex.jambite.LoginActivity");
		super.onResume();
	}

	/**
	 * Each line of the raw countries resource is "name,isoCode" with an optional ",dialCode". The
	 * dial code is set only when there are exactly three fields and stays null otherwise, and a
	 * line with fewer than two fields throws. For example, "Name,XX:XXX,123" gives ISO "XX:XXX"
	 * and code 123. File order becomes spinner order.
	 */
	public ArrayList<Country> getCountries() throws IOException {
		ArrayList<Country> countries = new ArrayList<Country>();
		InputStream inputStream = this.getApplicationContext().getResources().openRawResource(R.raw.countries);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		while ((line = reader.readLine()) != null) {
			Country country = new Country();
			String[] countryFields = line.split(",");
			country.setName(countryFields[0]);
			country.setCountryIsoCode(countryFields[1]);
			if (countryFields.length == 3) {
				country.setCode(countryFields[2]);
			}
			countries.add(country);
		}
		reader.close();
		return countries;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Collects every validation message before deciding, so the user sees all the problems at
		// once.
		case R.id.buttonSubmit:
			List<String> errors = new LinkedList<String>();
			String matchNumber = "";
			if (phone.getText().toString() == null || phone.getText().toString().trim().length() == 0) {
				errors.add(this.getResources().getString(R.string.registration_phonenumber_required));
			} else {
				Country c = (Country)country.getSelectedItem();
				// trap entered phone number
				phoneNumber = phone.getText().toString();
				// clean up number
				phoneNumber = phoneNumber.trim();
				// drop a single leading 0
				phoneNumber = (phoneNumber.startsWith("0")) ? phoneNumber.substring(1) : phoneNumber;
				// Only one zero is stripped, so a number such as "00234..." still starts with 0
				// and is rejected with the required-number message.
				if (phoneNumber.startsWith("0")) {
					errors.add(this.getResources().getString(R.string.registration_phonenumber_required));
				} else {
					// Removes whitespace and dashes, so the pattern's optional spaces never apply;
					// for example, "803 123-4567" becomes "8031234567".
					phoneNumber = phoneNumber.replaceAll("\\s+","");
					phoneNumber = phoneNumber.replaceAll("-", "");
					phoneNumber = phoneNumber.replaceAll(" ", "");

					// submitting phone number as +countrycode+phonenumber
					String codePrefix = "+" + c.getCode();
					// For example, code 234 with "08031234567" gives "+2348031234567", which has
					// 13 digits after the '+'.
					matchNumber = codePrefix + phoneNumber;
					// Accepts '+' followed by 7 to 15 digits in total: six to fourteen, then one
					// final digit.
					String regEx = "^\\+(?:[0-9] ?){6,14}[0-9]$";
					Pattern pattern = Pattern.compile(regEx);
					Matcher matcher = pattern.matcher(matchNumber);
					
					if (!matcher.matches()) {
						errors.add(this.getResources().getString(R.string.registration_phonenumber_invalid));
					}
				}
			}
			// The passcode is checked whatever the phone check found.
			if (password.getText().toString() == null || password.getText().toString().trim().length() == 0) {
				errors.add("Passcode is required");
			}
			
			// Adds "<br />" after each message and shows them all together. Only a form with no
			// errors reaches login, with the full international number and the trimmed passcode.
			if (errors.size() > 0) {
				String error = "";
				for (String er : errors) {
					error += er + "<br />"; 
		        }
				application.displayError(this, error);
			} else {
				login(matchNumber, password.getText().toString().trim());
			}
			break;
		// Each of the remaining cases opens another screen with an empty extras bundle.
		case R.id.buttonRegister:
			Intent j = new Intent(this, UserRegistrationActivity.class);
            j.putExtras(new Bundle());
            this.startActivity(j);
            break;
		case R.id.resetPWbuttonlabel:
			Intent k = new Intent(this, ResetPasswordActivity.class);
            k.putExtras(new Bundle());
            this.startActivity(k);
			break;
		case R.id.buttonHelpPassword:
			Intent l = new Intent(this, UserHelpPageActivity.class);
			l.putExtras(new Bundle());
			this.startActivity(l);
			default:
		}
	}

	/**
	 * Spinner adapter over the parsed countries; each row shows only the country name.
	 */
	class CountryAdaptor extends ArrayAdapter<Country> implements SectionIndexer, View.OnClickListener {
		HashMap<String, Integer> alphaIndexer;
		String[] sections;
		LayoutInflater inflater;

		public CountryAdaptor(Context context, ArrayList<Country> items, int sortType) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		public int getPositionForSection(int section) {
			return alphaIndexer.get(sections[section]);
		}

		public int getSectionForPosition(int position) {
			return 1;
		}

		public Object[] getSections() {
			return sections;
		}

		/**
		 * Reuses convertView when one is given, otherwise inflates country_row, and writes only
		 * the name into countryView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (convertView == null) {
				view = inflater.inflate(R.layout.country_row, parent, false);
			} else {
				view = convertView;
			}
			Country country = getItem(position);
			TextView countryNameView = (TextView) view.findViewById(R.id.countryView);
			countryNameView.setText(country.getName());
			return view;
		} 

		public void onClick(View v) {

		}

	}
	
	/**
	 * With false, the submit, number, reset and country controls are disabled and the button shows
	 * "Please wait.."; true brings back "Login" and enables them again.
	 */
	public void resetLoginForm(Boolean value){
		summit.setText(value == true ? "Login" : "Please wait..");
		summit.setEnabled(value);
		phone.setEnabled(value);
		resetPassword.setEnabled(value);
		country.setEnabled(value);
	}

	/**
	 * params[0] is the '+'-prefixed international number and params[1] the trimmed passcode. The
	 * form stays disabled until one of the callbacks enables it again.
	 */
	public void login(final String... params) {

		this.resetLoginForm(false);

		// Runs asynchronously; both callbacks run later and use this activity's views and its
		// phoneNumber field.
		this.application.apiService.login(params[0], params[1], "true", new Callback<LoginRS>() {
			@Override
			public void failure(RetrofitError error) {
				error.printStackTrace();
				resetLoginForm(true);
                // A failed request also sets "loggedin" to false, so the next launch shows this
                // form.
                application.savePreferences(LoginActivity.this.getApplicationContext(), "loggedin", Boolean.FALSE.toString());
                application.displayError(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.network_error_message));
			}

			@Override
			public void success(LoginRS result, Response response) {
				resetLoginForm(true);
                application.savePreferences(LoginActivity.this.getApplicationContext(), "hasUpdatedFavorite", "true");

                // Marks a first login only when nothing is stored yet, so later logins leave the
                // value as it is.
                if (Utils.loadSavedPreferences(LoginActivity.this.getApplicationContext(), "loginForTheFirstime").isEmpty()) {
                    application.savePreferences(LoginActivity.this.getApplicationContext(), "loginForTheFirstime", "true");
                }
				// When the server rejects the login, the else branch shows its errors; on success
				// the session is saved below.
				if (result.getSuccess()) {
					RestClient.deleteSavedPreferences(LoginActivity.this.getApplicationContext(), "completed_verification");
					FragmentContainerActivity.isSessionExpired = false;
					// Saves the verification state as the string of the Constants value that
					// result.getVerified() picks.
					application.savePreferences(application, "current_verification_state", 
							result.getVerified() ? Integer.toString(Constants.VERIFICATION_STATE_COMPLETE) : Integer.toString(Constants.VERIFICATION_STATE_NOT_VERIFIED));
					application.saveLoginUserDetails(LoginActivity.this.getApplicationContext(), result);
					// Two numbers are kept: "phone" is the local part that onCreate refills, and
					// "userphone" is the full number sent to the server.
					application.savePreferences(LoginActivity.this.getApplicationContext(), "phone", phoneNumber);
					
					application.savePreferences(LoginActivity.this.getApplicationContext(), "userphone", params[0]);
					Country c = (Country)country.getSelectedItem();
					// Saves the whole ISO string of the chosen country, which onCreate later
					// compares directly to preselect it.
					application.savePreferences(LoginActivity.this.getApplicationContext(), "iso_code", c.getCountryIsoCode());
					application.savePreferences(LoginActivity.this.getApplicationContext(), "is_facebook_user", Boolean.FALSE.toString());
					application.savePreferences(LoginActivity.this.getApplicationContext(), "login_with_fb", Boolean.FALSE.toString());

					// invite_code, myschool_id, myschool_name, university_pref, my_location
					application.savePreferences(LoginActivity.this.getApplicationContext(), "invite_code", result.getInviteCode());
					// A missing school id is saved as an empty string.
					application.savePreferences(LoginActivity.this.getApplicationContext(), "myschool_id", 
							(result.getSchoolId() != null) ? result.getSchoolId().toString() : "");
					application.savePreferences(LoginActivity.this.getApplicationContext(), "myschool_name", result.getSchoolName());
					application.savePreferences(LoginActivity.this.getApplicationContext(), "university_pref", result.getSchoolPref());
					application.savePreferences(LoginActivity.this.getApplicationContext(), "my_location", result.getSchoolLocation());
					application.savePreferences(LoginActivity.this.getApplicationContext(), "post_to_facebook_timeline", Boolean.FALSE.toString());
					// With "loggedin" set to "true", the next onCreate skips straight to the main
					// screen.
					application.savePreferences(LoginActivity.this.getApplicationContext(), "loggedin", Boolean.TRUE.toString());

					// save user encoded credentials
					String credentials = result.getPhone() + ":" + password.getText().toString().trim();
					// The phone and trimmed passcode, joined by ':', are Base64-encoded with
					// NO_WRAP so the result has no line breaks, the layout of an HTTP Basic
					// authorization value.
					String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

	                application.savePreferences(LoginActivity.this.getApplicationContext(), "credentials", base64EncodedCredentials);
	                
	                String imagePath = result.getPhoto(); 
					if (imagePath != null) {
						// When there is a photo name, the stored URL is base_url plus the
						// loadProfilePhoto path and that name; otherwise an empty string is
						// stored.
						String picturePath = getString(R.string.base_url) + "loginUser/loadProfilePhoto?image=" + imagePath;
						application.savePreferences(LoginActivity.this.getApplicationContext(), "profile_pic", picturePath);
					}else{
						application.savePreferences(LoginActivity.this.getApplicationContext(), "profile_pic", "");
					}
					Intent i = new Intent(LoginActivity.this, FragmentContainerActivity.class);
					// NEW_TASK together with CLEAR_TASK clears the current task, so Back from the
					// main screen does not return here.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    Bundle b = new Bundle();
                    if ("jambite".equalsIgnoreCase("examday2")) b.putString("load_all_courses", "yes");

					// A required password reset wins and opens "changepassword". Otherwise a user
					// with favourites goes to the saved "deepFrag" fragment with the launch
					// course_title, or to "hasFavorite" when nothing is saved.
					if(result.getPasswordReset()){
	                	b.putString("fragment", "changepassword");
	                }else {

						Utils.loadSavedPreferences(LoginActivity.this.getApplicationContext(), application.getCurrentUser().getPhone() + ".hasFavorite");
						Boolean hasFavorite = result.getHasFavorite();
						if (hasFavorite) {
							String v = Utils.loadSavedPreferences(LoginActivity.this.getApplicationContext(),"deepFrag");
							String courseTitle = bundle != null ? bundle.getString("course_title") : null;
							if(!v.isEmpty()){
								b.putString("fragment", v);
								b.putString("course_title", courseTitle);
							}else{
								b.putString("fragment", "hasFavorite");
							}
						}
	                }
					i.putExtras(b);

					LoginActivity.this.startActivity(i);
				} else {
					// Logs each server error and shows them all, with "<br />" after each; the
					// form was already enabled again at the top of the callback.
					StringBuilder displayErrorBuilder = new StringBuilder();
					for (String err : result.getErrors()) {
                        Log.d(TAG, err);
						displayErrorBuilder.append(err).append("<br />");
					}
					application.displayError(LoginActivity.this, displayErrorBuilder.toString());
				}
			}
		});
		
	}
	
	@Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		// Shows "+" followed by the dial code, or "+" alone when the country line had no code.
		Country country = (Country)parent.getItemAtPosition(position);
		code.setText("+" + (country.getCode() == null ? "" : country.getCode()));

	}

	@Override
    public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	protected void onStart() {
		// Records the start time for the app start trace.
		AppStartTrace.setLauncherActivityOnStartTime("com.gardemex.jambite.LoginActivity");
		super.onStart();
	}

}
