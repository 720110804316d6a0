/*
 * Collects profile details for a user who arrives with names and an fb_uid in the intent extras,
 * then submits them through the RestClient application's registerUserOld call. onCreate fills the
 * form: the country spinner comes from a raw CSV resource and is preselected by the SIM country,
 * the phone field is taken from telephony, and a remote config fetch is started. onClick validates
 * the fields and builds an international number in phoneNumber, which the success callback later
 * reads back when it builds the User. The remote config value for the verification method is read
 * at submit time, so it is whatever value is active when the button is pressed.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.domain.User;
import com.gardemex.jambite.domain.directory.Country;
import com.gardemex.jambite.messaging.RegistrationRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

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
 * Acts as listener for the submit button, the country spinner and the timeline checkbox, so every
 * callback shares this instance's fields.
 */
public class FbUserEditProfileActivity extends Activity implements android.view.View.OnClickListener,
        android.widget.AdapterView.OnItemSelectedListener,CompoundButton.OnCheckedChangeListener{

	private TextView email, firstName, lastName, schoolAttended, code,phone;
	private Spinner country;
	private Button summit;
	private Bundle bundle;
	/**
	 * Read from the launch extras and passed unchanged as a registration argument.
	 */
	String fb_uid;
	private CheckBox facebookCheckBox;
	private TableRow facebookRow;
    /**
     * Holds the number in "+<code><digits>" form built by onClick, and the success callback stores
     * that value on the User.
     */
    private String phoneNumber;
	ProgressDialog progressDialog;
	RestClient application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.gardemex.jambite.FbUserEditProfileActivity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fbuser_edit_profile);
		email = (TextView)findViewById(R.id.editEmailAdd);
		firstName = (TextView)findViewById(R.id.editFirstName);
		lastName = (TextView)findViewById(R.id.editLastName);
		schoolAttended = (TextView)findViewById(R.id.editSchoolAttended);
		country = (Spinner)findViewById(R.id.country);
		country.setOnItemSelectedListener(this);
		phone = (TextView)findViewById(R.id.editPhone);
		facebookCheckBox = (CheckBox)findViewById(R.id.facebookCheckbox);
		facebookRow = (TableRow)findViewById(R.id.tableRow12);
		String post_to_facebook_timeline = Utils.loadSavedPreferences(getApplicationContext(),
                "post_to_facebook_timeline");
		String is_facebook_user = Utils.loadSavedPreferences(getApplicationContext(),
                "is_facebook_user");
		// Must be assigned before setChecked below, because a state change fires onCheckedChanged,
		// which calls application.savePreferences.
		application = (RestClient)getApplication();
		facebookCheckBox.setOnCheckedChangeListener(this);
		// The checkbox row shows only when is_facebook_user is "true", compared
		// case-insensitively; null or any other value hides the row with INVISIBLE, so it still
		// takes up layout space.
		if(is_facebook_user != null && is_facebook_user.equalsIgnoreCase("true")){
			 // Restores the saved choice; null or anything but "true" leaves the box unchecked.
			 facebookCheckBox.setChecked(post_to_facebook_timeline != null && post_to_facebook_timeline.equalsIgnoreCase("true"));
		} else {
			facebookRow.setVisibility(View.INVISIBLE);
		}
		code = (TextView)findViewById(R.id.code);
		summit = (Button)findViewById(R.id.editUserprofile);
		summit.setOnClickListener(this);
		// Assumes extras are present: firstName, lastName and fb_uid are read here, and "app" is
		// read later in the success callback.
		bundle = getIntent().getExtras();
		firstName.setText(bundle.getString("firstName"));
		lastName.setText(bundle.getString("lastName"));
		fb_uid = bundle.getString("fb_uid");


		application = (RestClient)getApplication();
		try {
			ArrayList<Country> countries = getCountries();
			TelephonyManager tMgr =(TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

			CountryAdaptor adaptor = new CountryAdaptor(
					getApplicationContext(), countries, 0);
			adaptor.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);

			country.setAdapter(adaptor);
			String iso_code = tMgr.getSimCountryIso();
			// With no SIM country, the preselection falls back to the "NG" code.
			if(iso_code == null || iso_code.trim().isEmpty()){
				iso_code = "NG";
			}
			int position = 0;
			// Each ISO field holds two codes split by a colon, and a match on either ends the
			// loop; for example "ab:abc" matches a SIM code of "AB". When nothing matches,
			// position ends at the last index, so the last country is selected.
			for(int i=0; i < country.getCount(); i++){
				position = i;
				Country c =(Country)country.getItemAtPosition(i);
				String[] iso = c.getCountryIsoCode().split(":");
				String firstIso = iso[0].trim();
				String secIso = iso[1].trim();
				if(iso_code.equalsIgnoreCase(firstIso) || iso_code.equalsIgnoreCase(secIso)){
					break;
				}
			}
			// Selecting an item fires onItemSelected, which fills the dialing code label.
			country.setSelection(position);
		} catch (IOException e) {
			e.printStackTrace();
		}

		TelephonyManager tMgr =(TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// The prefilled number may be empty, in which case the user must type one before onClick
		// accepts the form.
		phone.setText(tMgr.getLine1Number());

        // Must be set before fetchVerificationConfig runs and before editProfile reads
        // VERIFICATION_CONFIG_KEY.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        // Default values come from remote_config_defaults.xml.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
        fetchVerificationConfig();
	}

    private static final String VERIFICATION_CONFIG_KEY = "phone_verification_method";
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    // Fetch the config that holds the phone verification method.
    private void fetchVerificationConfig() {
        // Developer mode is built as false in onCreate, so the zero-expiration branch is not taken
        // here and fetches may be served from a cache up to an hour old.
        long cacheExpiration = 3600; // 1 hour in seconds.
        // If in developer mode cacheExpiration is set to 0 so each fetch will retrieve values from
        // the server.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Once the config is successfully fetched it must be activated before newly fetched
                            // values are returned.
                            mFirebaseRemoteConfig.activateFetched();

                            System.out.println(mFirebaseRemoteConfig.getString(VERIFICATION_CONFIG_KEY));
                        }

                    }
                });
    }

	/**
	 * Each line is "name,iso" or "name,iso,code"; with only two fields the country's code stays
	 * unset, and onItemSelected then shows a bare "+".
	 */
	private ArrayList<Country> getCountries() throws IOException {
		ArrayList<Country> countries = new ArrayList<Country>();

		InputStream inputStream = getApplicationContext().getResources().openRawResource(
				R.raw.countries);

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		String line;
		while ((line = reader.readLine()) != null) {
			Country country = new Country();
			String[] countryFields = line.split(",");
			country.setName(countryFields[0]);
			country.setCountryIsoCode(countryFields[1]);
			if(countryFields.length == 3){
			  country.setCode(countryFields[2]);
			}
			countries.add(country);
		}
		reader.close();
		return countries;
	}
    @Override
    public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
        // Stores the current state as "true" or "false" under the key that onCreate reads back.
        application.savePreferences(getApplicationContext(),"post_to_facebook_timeline", Boolean.toString(facebookCheckBox.isChecked()));
    }

	@Override
	public void onClick(View v) {
		// Whitespace-only fields count as missing, and every problem is collected so they can all
		// be shown together.
		List<String> errors = new LinkedList<String>();
		if (firstName.getText().toString() == null
				|| firstName.getText().toString().trim().length() == 0) {

			errors.add("first name is required");
		}
		if (lastName.getText().toString() == null
				|| lastName.getText().toString().trim().length() == 0) {

			errors.add("last name is required");
		}

		if (phone.getText().toString() == null
				|| phone.getText().toString().trim().length() == 0) {

			errors.add("Phone Number is required");
		} else {

			Country c =(Country)country.getSelectedItem();
			phoneNumber= phone.getText().toString();
			// One leading zero is dropped as a trunk prefix, and a second leading zero is
			// rejected. For example, "08031234567" becomes "8031234567", and with code 234 this
			// gives "+2348031234567".
			if(phoneNumber.startsWith("0"))
			{
				phoneNumber=phoneNumber.substring(1);
			}
			    if(phoneNumber.startsWith("0"))
				{
					errors.add(getResources().getString(R.string.registration_phonenumber_required));
				}else{
				phoneNumber = "+" +c.getCode()+phoneNumber;
				// Requires a plus sign and then 7 to 15 digits, each of which may be followed by
				// one space except the last; the 13 digits of the example above pass.
				Pattern pattern = Pattern.compile("^\\+(?:[0-9] ?){6,14}[0-9]$");
				Matcher matcher = pattern.matcher(phoneNumber);
				if(!matcher.matches())
				{
					errors.add(getResources().getString(R.string.registration_phonenumber_invalid));
				}
			}
		}
		if (errors.size() > 0) {
			// Each message is followed by "<br />", so displayError receives one markup string.
			String error = "";
			for (String er : errors) {
				error += (er + "<br />");
			}
			application.displayError(this, error);

		} else {
			// Argument order matters: editProfile reads params[0..5] as email, first name, last
			// name, school, phone and country name.
			editProfile(email.getText().toString(), firstName.getText().toString(), lastName.getText().toString(),
					schoolAttended.getText().toString(),phoneNumber,
					((Country)country.getSelectedItem()).getName());
		}
	}

	public void editProfile(String... params) {
		// A non-cancelable dialog blocks repeat submits until a callback cancels it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Please wait ...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.show();


		// params[4], the phone, fills two argument slots. The constant comparison "jambite" vs
		// "examday2" is false, so "1" is always sent.
		application.apiService.registerUserOld(
				params[0],
				params[1],params[2],params[3],params[4],params[4],params[5],null,fb_uid, "jambite".equalsIgnoreCase("examday2")?"0":"1","false",
                mFirebaseRemoteConfig.getString(VERIFICATION_CONFIG_KEY),"","",
				new Callback<RegistrationRS>(){
					@Override
					public void failure(RetrofitError error) {
						// The dialog is cancelled first on both paths, because the user cannot
						// dismiss it.
						progressDialog.cancel();
						error.printStackTrace();
						application.displayError(FbUserEditProfileActivity.this, error);
					}

					@Override
					public void success(RegistrationRS result, Response response) {
						progressDialog.cancel();
						// The User is built from the form widgets as they read when the callback
						// runs, not from params, while the phone comes from the phoneNumber field.
						if (result.getSuccess()) {
							User user = new User();
							user.setFirstName(firstName.getText().toString());
							user.setLastName(lastName.getText().toString());
							user.setSchoolAttended(schoolAttended
                                    .getText().toString());
							user.setEmail(email.getText().toString());
							user.setCountry(((Country)country.getSelectedItem()).getName());
							user.setPhone(phoneNumber);
							application.setCurrentUser(user);
							// Clears the shared session flag held by FragmentContainerActivity
							// before moving on.
							FragmentContainerActivity.isSessionExpired = false;
							Intent i = new Intent(FbUserEditProfileActivity.this,ConfirmationActivity.class);
							Bundle b = new Bundle();
							b.putString("fragment", "userviewprofile");
							// Forwards the "app" extra received at launch so the confirmation
							// screen gets the same value.
							b.putString("app", bundle.getString("app"));
							i.putExtras(b);
							startActivity(i);


					} else {
							// Server errors are joined with "<br />", in the same format onClick
							// uses for local errors.
							StringBuilder displayErrorBuilder = new StringBuilder();
							for(String err : result.getErrors()){
								displayErrorBuilder.append(err).append("<br />");
							}
						application.displayError(FbUserEditProfileActivity.this, displayErrorBuilder.toString());
					}
				}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		 Country country = (Country)parent.getItemAtPosition(position);

         // Shows "+" followed by the dialing code, or only "+" when the country has no code.
         code.setText("+" + (country.getCode() == null ? "" : country.getCode()));
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	/**
	 * Supplies the spinner rows: getView inflates country_row to show only the name, and the
	 * dropdown uses the resource set in onCreate.
	 */
	class CountryAdaptor extends ArrayAdapter<Country> implements SectionIndexer, android.view.View.OnClickListener{

		HashMap<String, Integer> alphaIndexer;
		LayoutInflater inflater;
		String[] sections;

		public CountryAdaptor(Context context, ArrayList<Country> items,int sortType) {
			super(context, android.R.layout.simple_list_item_1,items);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getPositionForSection(int section) {
			return alphaIndexer.get(sections[section]);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 1;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

		@Override
		public View getView(int position, View convertView,ViewGroup parent) {
			// Reuses the recycled row when one is given, and inflates a new one only when
			// convertView is null.
			Country country = getItem(position);

			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.country_row, parent, false);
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
    @Override
    protected void onResume() {
        // The trace call runs before super.onResume, as it does in onCreate and onStart.
        AppStartTrace.setLauncherActivityOnResumeTime("com.gardemex.jambite.FbUserEditProfileActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.gardemex.jambite.FbUserEditProfileActivity");
        super.onStart();
    }
}
