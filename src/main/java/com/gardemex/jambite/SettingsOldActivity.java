/*
 * Preference screen whose values are kept in a named shared preferences file, with two entries
 * that share the app's tell-a-friend message, one by email and one by text message.
 */
package com.gardemex.jambite;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

public class SettingsOldActivity extends PreferenceFragment implements Preference.OnPreferenceClickListener {
	  @Override
	  public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Set before addPreferencesFromResource so the inflated preferences read and save values
	    // in this named file rather than the default one.
	    this.getPreferenceManager().setSharedPreferencesName("HomePref.cfg");
	    addPreferencesFromResource(R.xml.settings);
	    
	    Preference emailPref = (Preference) findPreference("email");
	    emailPref.setOnPreferenceClickListener(this);
	    Preference textPref = (Preference) findPreference("textMsg");
	    textPref.setOnPreferenceClickListener(this) ;
	    
	  }

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Stays false for any key other than the two handled below, which leaves the click
		// unconsumed.
		boolean handled = false;
		if ("email".equals(preference.getKey())) {
		    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		    emailIntent.setType("plain/text");

		    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Cool Android App");
		    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.textTellAFriendMsg));

		    // The chooser lets the user pick which installed app sends the message.
		    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				handled = true;
		}
		
		else if ("textMsg".equals(preference.getKey())) {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("sms_body", getString(R.string.textTellAFriendMsgShort)); 
			sendIntent.setType("vnd.android-dir/mms-sms");
			startActivity(sendIntent);
			handled = true;
		}
		
		return handled;
	}
}
