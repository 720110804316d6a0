/*
 * Lets a user request a password reset by phone number. The screen preloads the saved phone, fills
 * a country spinner from a raw comma-separated resource and preselects a country. On submit it
 * validates the number and normalizes it into international form before calling the reset
 * endpoint. Selecting a country shows its dialing code beside the phone field. While the request
 * runs, resetFields(false) locks the inputs; either callback unlocks them, and success opens
 * LoginActivity with this activity's intent extras.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.domain.directory.Country;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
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

public class ResetPasswordActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {
	private static final String TAG = ResetPasswordActivity.class
			.getSimpleName();
	private Button summit;
	/**
	 * Normalized international number built by onClick and sent by resetPassword.
	 */
	private String phoneNumber;

	private TextView phone;
	private TextView code;
	private Spinner country;
	/**
	 * Intent extras passed on to LoginActivity after a successful reset.
	 */
	private Bundle bundle;

	RestClient rs;

	@Override
	public void onCreate(Bundle bundle) {
		// Reported before super.onCreate under this class name, so Firebase Performance's app
		// start trace records this activity's launch; onStart and onResume do the same.
		AppStartTrace
				.setLauncherActivityOnCreateTime("com.gardemex.jambite.ResetPasswordActivity");
		super.onCreate(bundle);
		this.setContentView(R.layout.reset_password);
		this.bundle = getIntent().getExtras();

		phone = (TextView) this.findViewById(R.id.phone);
		code = (TextView) this.findViewById(R.id.code);
		country = (Spinner) this.findViewById(R.id.country);
		country.setOnItemSelectedListener(this);
		summit = (Button) this.findViewById(R.id.buttonResetPassword);
		summit.setOnClickListener(this);
		rs = (RestClient) getApplication();
		// The saved phone is shown as stored; normalization happens only on submit.
		String phoneNumber = Utils.loadSavedPreferences(
				getApplicationContext(), "phone");
		phone.setText(phoneNumber);

		// A saved ISO code, when present, takes precedence over the SIM country in the selection
		// loop below.
		String saved_iso_code = Utils.loadSavedPreferences(
				getApplicationContext(), "iso_code");
		try {
			ArrayList<Country> countries = getCountries();

			TelephonyManager tMgr = (TelephonyManager) getApplicationContext()
					.getSystemService(Context.TELEPHONY_SERVICE);

			CountryAdaptor adaptor = new CountryAdaptor(
					getApplicationContext(), countries, 0);

			adaptor.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);

			country.setAdapter(adaptor);

			String iso_code = tMgr.getSimCountryIso();

			// With no SIM country ISO, matching falls back to "NG".
			if (iso_code == null || iso_code.trim().isEmpty()) {
				iso_code = "NG";
			}

			int position = 0;
			// Stops at the first match. If nothing matches, position ends at the last index and
			// the last country is selected; an empty list leaves 0. A saved code must equal the
			// whole ISO field, while the SIM code may match either part of the field split on ":",
			// so that field must contain a colon.
			for (int i = 0; i< country.getCount(); i++) {
				position = i;
				Country c = (Country) country.getItemAtPosition(position);
				if (saved_iso_code != null && saved_iso_code.trim().length() > 0) {
					if (saved_iso_code.equalsIgnoreCase(c.getCountryIsoCode())) {
						break;
					}
				} else {
					String[] iso = c.getCountryIsoCode().split(":");

					String firstIso = iso[0].trim();
					String secIso = iso[1].trim();

					if (iso_code.equalsIgnoreCase(firstIso)
							|| iso_code.equalsIgnoreCase(secIso)) {
						break;
					}
				}
			}
			country.setSelection(position);

		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	/**
	 * Reads the raw countries resource line by line. Each line holds a name, an ISO field and an
	 * optional dialing code, separated by commas. A line with three fields sets all three, while a
	 * line with two leaves the code unset.
	 */
	public ArrayList<Country> getCountries() throws IOException {
		ArrayList<Country> countries = new ArrayList<Country>();
		InputStream inputStream = this.getApplicationContext().getResources()
				.openRawResource(R.raw.countries);

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));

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
		
		List<String> errors = new LinkedList<String>();
		Matcher matcher;

		// Blank input adds the required error; otherwise the number is normalized against the
		// selected country.
		if (phone.getText().toString() == null
				|| phone.getText().toString().trim().length() == 0) {
			errors.add(getResources().getString(
					R.string.registration_phonenumber_required));
		} else {
			Country c = (Country) country.getSelectedItem();
			phoneNumber = phone.getText().toString();
			// One leading trunk zero is dropped. A number that still starts with 0, such as "00…",
			// is reported as missing.
			if (phoneNumber.startsWith("0")) {
				phoneNumber = phoneNumber.substring(1);
			}
			if (!phoneNumber.startsWith("0")) {
				// Example: code 44 with input 07123456789 gives +447123456789. The pattern accepts
				// a plus sign followed by 7 to 15 digits, each but the last optionally followed by
				// a single space.
				phoneNumber = "+" + c.getCode() + phoneNumber;
				Pattern pattern = Pattern.compile("^\\+(?:[0-9] ?){6,14}[0-9]$");
				matcher = pattern.matcher(phoneNumber);
				if (!matcher.matches()) {
					errors.add(getResources().getString(
							R.string.registration_phonenumber_invalid));
				}
			} else {
				errors.add(getResources().getString(
						R.string.registration_phonenumber_required));
			}
		}

		// Errors are joined with <br /> markup into one message; with no errors, the normalized
		// number is submitted.
		if (errors.size() > 0) {
			String error = "";
			for (String er : errors) {
				error += er + "<br />";
			}
			rs.displayError(this, error);
		} else {
			resetPassword(phoneNumber);
		}
	}

	/**
	 * false shows the progress title and disables the button, phone and country, so no second
	 * request starts; true restores the label and the inputs.
	 */
	public void resetFields(Boolean reset) {
		summit.setText(reset ? getString(R.string.reset_password)
				: getString(R.string.progress_dialog_title));
		summit.setEnabled(reset);
		phone.setEnabled(reset);
		country.setEnabled(reset);
	}

	/**
	 * Perform the reset operation for the user using the given parameters.
	 * 
	 * @param params
	 *            The param to use to perform the reset operation.
	 * 
	 */
	public void resetPassword(String... params) {
		// Only the first argument, the normalized phone number, is sent.
		resetFields(false);
		rs.apiService.resetPassword(params[0], new Callback<MessageRS>() {

			@Override
			public void failure(RetrofitError error) {
				// Both callbacks unlock the form first, so the user can retry after any outcome.
				resetFields(true);
				error.printStackTrace();
				rs.displayError(ResetPasswordActivity.this, error.getMessage());
			}

			@Override
			public void success(MessageRS result, Response response) {
				resetFields(true);
				if (result.getSuccess()) {
					Intent i = new Intent(ResetPasswordActivity.this,
							LoginActivity.class);
					// The intent extras this activity was started with travel on to the login
					// screen.
					i.putExtras(bundle);
					startActivity(i);
					Toast.makeText(getApplicationContext(),
							getString(R.string.new_pass_sent_to_phone),
							Toast.LENGTH_LONG).show();
				} else {
					// Server-side errors are joined with <br /> markup into one message.
					StringBuilder displayErrorBuilder = new StringBuilder();
					for (String err : result.getErrors()) {
						displayErrorBuilder.append(err + "<br />");
					}
					rs.displayError(ResetPasswordActivity.this,
							displayErrorBuilder.toString());
				}
			}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Shows the dialing code prefixed with "+", or a bare "+" when the country has no code.
		Country country = (Country) parent.getItemAtPosition(position);
		code.setText("+"
				+ (country.getCode() == null ? "" : country.getCode()));
	}

	/**
	 * Spinner adapter that renders each country's name through country_row and reuses convertView
	 * when one is given; the dropdown layout is set separately in onCreate.
	 */
	class CountryAdaptor extends ArrayAdapter<Country> implements
			SectionIndexer, View.OnClickListener {
		LayoutInflater inflater;
		String[] sections;
		HashMap<String, Integer> alphaIndexer;

		public CountryAdaptor(Context ctx, ArrayList<Country> countries,
				int sortType) {

			super(ctx, android.R.layout.simple_list_item_1, countries);

			inflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			Country country;
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.country_row, parent, false);
			}
			country = this.getItem(position);
			TextView countryNameView = (TextView) view
					.findViewById(R.id.countryView);
			countryNameView.setText(country.getName());
			return view;
		}

		@Override
		public void onClick(View v) {
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	protected void onResume() {
		// Resume time for the same app start trace.
		AppStartTrace
				.setLauncherActivityOnResumeTime("com.gardemex.jambite.ResetPasswordActivity");
		super.onResume();
	}

	@Override
	protected void onStart() {
		AppStartTrace
				.setLauncherActivityOnStartTime("com.gardemex.jambite.ResetPasswordActivity");
		super.onStart();
	}
}
