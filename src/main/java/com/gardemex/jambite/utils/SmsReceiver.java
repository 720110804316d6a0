/*
 * Listens for incoming SMS broadcasts, picks out messages whose sender contains "jambite" in any
 * case, extracts a five-character verification code and sends it with the current user's phone to
 * the server's verify call. On a successful reply it stores the returned profile, a Base64
 * phone:code credential and a profile photo URL in the app preferences and starts
 * SmsNotificationService; on a request failure it marks the user as not logged in. The RestClient
 * application object sits in a static field shared by all receiver instances and is set lazily
 * when the first code is found.
 */
package com.gardemex.jambite.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Base64;
import android.util.Log;

import com.gardemex.jambite.R;
import com.gardemex.jambite.domain.User;
import com.gardemex.jambite.messaging.LoginRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.service.SmsNotificationService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SmsReceiver extends BroadcastReceiver 
{
	/**
	 * Set from the application context on first use in onReceive; verifyUser and
	 * saveLoginUserDetails read it and need it set before they run.
	 */
	public static  RestClient application;
	private static final String TAG = SmsReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		//Retrieve the sms message received
		final Bundle bundle = intent.getExtras();
		// Any failure while parsing or verifying, such as a missing pdus extra, a null current
		// user or a short code, is caught below, logged, and the broadcast is dropped.
		try 
		{
			if (bundle != null) 
			{
				//Retrieve the PDUs (protocol data units) in the sms
				final Object[] pdusObj = (Object[]) bundle.get("pdus");
				for (Object aPdusObj : pdusObj) 
				{    
					//Get the individual sms message 
					SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) aPdusObj);
					//Get sender phone number
					String senderAddress = currentMessage.getDisplayOriginatingAddress();
					//Get sms message body
					String message = currentMessage.getDisplayMessageBody();             
					Log.d(TAG, "Received SMS, Sender: " + senderAddress);

					//if the SMS is not from our gateway, ignore
					if (!senderAddress.toLowerCase().contains("Jambite".toLowerCase())) {
						// Returns rather than continuing, so a non-matching sender also ends
						// handling of any later PDUs in the same broadcast.
						return;
					}
					//get verification code from message
					String verificationCode = getVerificationCode(message);
					if (verificationCode == null) {
						Log.w(TAG, "SMS from gateway did not contain a verification code");
						continue;
					}
					
					// Requires the Application class to be a RestClient; otherwise the cast throws
					// and the catch below logs it.
					if(application==null)
						application = (RestClient)context.getApplicationContext();
					
					verifyUser(application.getCurrentUser().getPhone(), verificationCode, context);
				}
			}
		} catch (Exception e){
			Log.e(TAG, "Failed to process received SMS", e);
		}
	}

	private String getVerificationCode(String message){
		// Skips the seven characters of "code is", trims, then keeps the first five characters:
		// "Your code is 48213." gives "48213". A remainder shorter than five characters makes
		// substring throw, which onReceive catches.
		int start = message.indexOf("code is");
		if (start < 0) {
			return null;
		}
		int index = start+7;
		String result = message.substring(index).trim();
		result= result.substring(0,5);
		return result;
	}
	
	
	public void verifyUser(String phoneNumber, final String code, final Context context) {
		// The third argument is the literal "true". The callbacks run later, after onReceive has
		// returned, and reach the app through the static application field.
		application.apiService.verify(phoneNumber, code, "true", new Callback<LoginRS>() {


			@Override
			public void failure(RetrofitError error) {
				application.savePreferences(context, "loggedin", Boolean.FALSE.toString());
			}

			@Override
			public void success(LoginRS result, Response response) {
				// A reply whose success flag is false stores nothing and starts no service.
				if(result.getSuccess()){
					saveLoginUserDetails(context, result.getId(), result.getCountry(), result.getEmail(), result.getFirstName(), result.getLastName(),
							result.getSchoolAttended(), result.getPhone());
					application.savePreferences(context, "loggedin", Boolean.TRUE.toString());


					// The credential is "phone:code" Base64-encoded with NO_WRAP so no line break
					// is appended, e.g. phone 0800 and code 12345 encode "0800:12345".
					String credentials = result.getPhone()+":"+code;
					String base64EncodedCredentials =  Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
					application.savePreferences(context, "credentials", base64EncodedCredentials);

					String imagePath = result.getPhoto();
					// A missing photo stores an empty string, so the profile_pic key is written
					// after every successful verify.
					if(imagePath != null){
						String picturePath = context.getResources().getString(R.string.base_url)+"loginUser/loadProfilePhoto?image="+imagePath;
						application.savePreferences(context, "profile_pic", picturePath);
					}
					else{
						application.savePreferences(context, "profile_pic", "");
					}

					Intent smsNotificationIntent = new Intent(context, SmsNotificationService.class);
					context.startService(smsNotificationIntent);
				}
			}
		});
	}
	
	
	/**
	 * Updates the in-memory current user first, then writes each field to preferences under its
	 * own key; a null id makes id.toString() throw.
	 */
	public void saveLoginUserDetails(Context context, Long id, String country, String email, String firstName,
			String lastName, String schoolAttended, String phone) {

		User user = new User();
		user.setId(id);
		user.setCountry(country);
		user.setEmail(email);
		user.setFirstName(firstName);
		user.setLastName(lastName);
		user.setSchoolAttended(schoolAttended);
		user.setPhone(phone);
		application.setCurrentUser(user);

		application.savePreferences(context, "user_id", id.toString());
		application.savePreferences(context, "user_country", country);
		application.savePreferences(context, "user_email", email);
		application.savePreferences(context, "user_firstName", firstName);
		application.savePreferences(context, "user_lastName", lastName);
		application.savePreferences(context, "user_schoolAttended", schoolAttended);
		application.savePreferences(context, "user_phone", phone);

	}
}
