/*
 * Lets a user ask for support by email from a help form, and offers a WhatsApp invite link.
 * onCreate fills the phone field from saved preferences, loads the country list from a raw
 * resource into the spinner, and preselects a country by the saved ISO code or else the SIM's
 * country. Picking a country shows its dialling code. onClick checks the phone number, adds the
 * dialling code, builds a subject and body from the checked radio button, and then either shows
 * the collected errors or opens an email chooser.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.jambite.domain.directory.Country;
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

public class UserHelpPageActivity extends Activity implements View.OnClickListener, android.widget.AdapterView.OnItemSelectedListener{

private Button email, invitetoWhatsApp;
private TextView phone, code;
private String phoneNumber, appEmail;
private TextView message;
private RadioButton radio_forgetPW, radio_confirmationCodeHelp, radio_registrationHelp, radio_accountLockedHelp, radio_othersHelp;
private Spinner country;
RestClient rs;
Uri uri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reports the create time to Firebase Performance's app start trace before the superclass
		// runs; onStart and onResume do the same for their own stages.
		AppStartTrace.setLauncherActivityOnCreateTime("com.gardemex.jambite.UserHelpPageActivity");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_help_page);
		
		// The Application object is cast to RestClient, so it is used here only to show validation
		// errors.
		rs = (RestClient) getApplication();
		
		email = (Button) findViewById(R.id.HelpButton); 
		email.setOnClickListener(this); //implements OnclickListener for the emailBtn
		
		radio_forgetPW = (RadioButton) findViewById(R.id.radio_forgetPW);
		radio_confirmationCodeHelp = (RadioButton) findViewById(R.id.radio_confirmationCodeHelp);
		radio_registrationHelp = (RadioButton) findViewById(R.id.radio_registrationHelp);
		radio_accountLockedHelp = (RadioButton) findViewById(R.id.radio_accountLockedButtonHelp);
		radio_othersHelp = (RadioButton) findViewById(R.id.radio_othersHelp);
		
		phone = (TextView) findViewById(R.id.editHelpPhone);
		country = (Spinner) findViewById(R.id.country);
		country.setOnItemSelectedListener(this);
		code = (TextView) findViewById(R.id.code);
		message = (TextView) findViewById (R.id.editHelpPersonalMessage);
		
		invitetoWhatsApp = (Button) findViewById(R.id.invitetowhatsapp);
		invitetoWhatsApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The invite URL comes from a string resource and opens in whatever app handles
				// ACTION_VIEW for it.
				uri = Uri.parse(getString(R.string.inviteUrlUnverifiedUsersWhatsApp));
			    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    startActivity(intent);
			}
		});
		
		String phoneNumber = Utils.loadSavedPreferences(getApplicationContext(), "phone");
		phone.setText(phoneNumber);
		
		String saved_iso_code = Utils.loadSavedPreferences(getApplicationContext(), "iso_code");
		
		try {
			ArrayList<Country> countries = getCountries();
			TelephonyManager tMgr = (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			// Rows use country_row through getView, while the open dropdown uses
			// custom_spinner_dropdown_item set on the next line.
			CountryAdaptor adaptor = new CountryAdaptor(getApplicationContext(), countries, 0);
			adaptor.setDropDownViewResource(R.layout.custom_spinner_dropdown_item);
			country.setAdapter(adaptor);
			String iso_code = tMgr.getSimCountryIso();
			String firstIso, secIso;
			
			int position = 0;
			
			// A missing or blank SIM country falls back to the iso_code_ng resource, so the loop
			// always has a code to compare.
			if(iso_code == null || iso_code.trim().isEmpty()){
				iso_code = getResources().getString(R.string.iso_code_ng);
			}
			
			// Preselect the saved country, otherwise the one matching the SIM's country
			for(int i=0; i<country.getCount(); i++){
				// Position is set before the match test, so a break leaves it on the matching row;
				// with no match it ends on the last row.
				position = i;
				Country c = (Country) country.getItemAtPosition(position);
				// A saved ISO code is compared with the whole ISO field. Only without one is the
				// field split on ':' and the SIM code matched against either half.
				if(saved_iso_code != null && saved_iso_code.trim().length() > 0){
					if(saved_iso_code.equalsIgnoreCase(c.getCountryIsoCode())){
						break;
					}
				}else{
					String[] iso = c.getCountryIsoCode().split(":");
					firstIso = iso[0].trim();
					secIso = iso[1].trim();
					if(iso_code.equalsIgnoreCase(firstIso) || iso_code.equalsIgnoreCase(secIso)){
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
	 * Reads one country per line as comma-separated name, ISO field and an optional dialling code.
	 * A line with only two fields leaves the code unset, and onItemSelected then shows just "+".
	 */
	public ArrayList<Country> getCountries() throws IOException {
	    ArrayList<Country> countries = new ArrayList<Country>();
	    Country country;
	    String line;
	    InputStream inputStream = getApplicationContext().getResources().openRawResource(R.raw.countries);
	    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

	    while((line = reader.readLine()) != null){
	       country = new Country();     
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
	
	/**
	 * Handles only the help button: the phone check runs for any view, but the email part is
	 * inside the HelpButton test.
	 */
	@Override
	public void onClick(View v) {
		List<String> errors = new LinkedList<String>();
		
		boolean flag = false;
		
		Country c = null;
		if(phone.getText().toString() == null || phone.getText().toString().trim().length() == 0){
			errors.add(getResources().getString(R.string.registration_phonenumber_required));
		}else{
			c = (Country) country.getSelectedItem();
			phoneNumber = phone.getText().toString();
			// One leading zero is dropped. A number that still starts with zero, such as "00...",
			// is rejected, and flag stays false.
			if(phoneNumber.startsWith("0")){
				phoneNumber = phoneNumber.substring(1);
			}
			
			if(phoneNumber.startsWith("0")){
				errors.add(getResources().getString(R.string.registration_phonenumber_required));
			}else{
				flag = true;		
			  }
		}
		if(v.getId() == R.id.HelpButton){
			
			String intentMessage = "";
			String subject = "";
			
			if(flag){
				// Builds the international form. For example, "08031234567" with code 44 becomes
				// "+448031234567".
				phoneNumber = "+" + c.getCode() + phoneNumber;
				// Requires '+' and then 7 to 15 digits, with single spaces allowed between digits.
				// The example above has 12 digits and passes.
				Pattern pattern = Pattern.compile("^\\+(?:[0-9] ?){6,14}[0-9]$");
				Matcher matcher = pattern.matcher(phoneNumber);
				if(!matcher.matches()){
					errors.add(getResources().getString(R.string.registration_phonenumber_invalid));
				}		
			}
			
			    // The checks are independent ifs, so if several buttons were checked the last one
			    // would set the text. With none checked, subject and body stay empty.
			    if(radio_forgetPW.isChecked()){
				    subject = getResources().getString(R.string.forgot_password);
				    intentMessage = getResources().getString(R.string.the_user) + phoneNumber + getResources().getString(R.string.forgotten_password_requesting_help) + message.getText() + "\"";
			     }
			    if(radio_confirmationCodeHelp.isChecked()){
				    subject = getResources().getString(R.string.no_confirmation_code_recieved);
				    intentMessage = getResources().getString(R.string.the_user) + phoneNumber + getResources().getString(R.string.no_confirmation_code_requesting_help) + message.getText() + "\"";
			     }
			    if(radio_registrationHelp.isChecked()){
				    subject = getResources().getString(R.string.registration_not_successful);
				    intentMessage = getResources().getString(R.string.the_user) + phoneNumber + getString(R.string.registration_not_successful_requesting_help) + message.getText() + "\"";			    
			     }
			    if(radio_accountLockedHelp.isChecked()){
				    subject = getResources().getString(R.string.account_locked);
				    intentMessage = getResources().getString(R.string.the_user) + phoneNumber + getString(R.string.account_locked_requesting_help) + message.getText() + "\"";
			     }
			    if(radio_othersHelp.isChecked()){
				    subject= "";
				    // Unlike the other cases, "others" puts the user's own message first and sends
				    // no subject.
				    intentMessage = message.getText() + getResources().getString(R.string.from) + phoneNumber;
			    }
			    
			// Every error is joined with "<br />" into one string and passed to the application's
			// displayError. No email is sent while any error exists.
			if(errors.size() > 0){
				String error = "";
				for(String er : errors){
					error = error + er + "<br />";
				}
				rs.displayError(this, error);
				
			}else{
				
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				
				emailIntent.setType("plain/text");
		        
				// The two literals differ, so the jambite_email address is the recipient.
				if("jambite".equalsIgnoreCase("examday2"))
			        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.examday_email)});
				else
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.jambite_email)});
			    
			    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			    emailIntent.putExtra(Intent.EXTRA_TEXT, intentMessage);
			   
			    // createChooser lets the user pick the app that sends the prepared message.
			    this.startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.sending_mail)));
			}
		    
		}    
	}

	/**
	 * Feeds Country items to the spinner. Each row shows only the country name.
	 */
	@SuppressLint("NewApi")
	class CountryAdaptor extends ArrayAdapter<Country> implements SectionIndexer, View.OnClickListener{
		
		LayoutInflater inflater;
		HashMap<String, Integer> alphaIndexer;
		String[] sections;
		
		public CountryAdaptor(Context context, ArrayList<Country> items, int sortType) {
			
			super(context, android.R.layout.simple_list_item_1, items);
			
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
		}
		    
		@Override
		public int getPositionForSection(int section){
			
			// Looks up the start row of a section through alphaIndexer, using the name held in
			// sections at that index.
			return alphaIndexer.get(sections[section]);
			
		}

		@Override
		public int getSectionForPosition(int position) {
			// Puts every position in section 1, whatever the row.
			return 1;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	Country country = getItem(position);
        	
        	// Inflates a row only when no recycled view is supplied, and otherwise rewrites the
        	// name on the reused one.
        	if( convertView == null){
        		convertView = inflater.inflate(R.layout.country_row, parent, false);
        	}
        	TextView countryNameView = (TextView)convertView.findViewById(R.id.countryView);
        	countryNameView.setText(country.getName());   
        	return convertView;
        }
        
		@Override
		public void onClick(View v) {
			  			   
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long arg3) {
		// The selected item's dialling code is shown with a '+' in the code view. A country
		// without a code shows "+" alone.
		Country country = (Country) parent.getItemAtPosition(pos);
    	code.setText("+"+(country.getCode() == null ? "" : country.getCode()));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
		
	}
	
	@Override
	protected void onResume() {
		
		AppStartTrace.setLauncherActivityOnResumeTime("com.gardemex.jambite.UserHelpPageActivity");
		
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		
		AppStartTrace.setLauncherActivityOnStartTime("com.gardemex.jambite.UserHelpPageActivity");
		
		super.onStart();
	}
	
}
