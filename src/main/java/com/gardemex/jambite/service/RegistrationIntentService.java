/*
 * Obtains a GCM registration token for this app instance on a worker thread and stores it in
 * shared preferences through RegisterDevice. It then passes the token to a RegisterDevice task
 * together with a basic authorization header built from stored credentials. Any exception in these
 * steps is logged and swallowed, so the caller receives no result.
 */
package com.gardemex.jambite.service;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.RegisterDevice;
import com.gardemex.jambite.utils.Utils;
import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";


    /**
     * Filled lazily from getApplication the first time a token is to be sent.
     */
    public RestClient application;

    /**
     * The no-argument constructor lets the system create the service; TAG names its worker thread.
     */
    public RegistrationIntentService() {
        super(TAG);
    }

    public RegistrationIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // Get regid saved in shared preference
            RegisterDevice.getRegistrationId(getApplicationContext());

            InstanceID instanceID = InstanceID.getInstance(this);
            // getToken blocks on the network, which is allowed here because onHandleIntent runs
            // off the main thread.
            String token = instanceID.getToken(SENDER_ID,
                    "GCM", null);
            System.out.println("id is : "+ instanceID.getId());
            Log.i(TAG, "GCM Registration Token received");
            // Store the registration ID in the application's shared preferences.
            RegisterDevice.storeRegistrationId(getApplicationContext(), token);


            boolean sendToServer = true;
            if(sendToServer){
                if(application == null){
                    application = (RestClient) getApplication();
                }
                //Send the regId to the server
                RegisterDevice rd = new RegisterDevice();
                // The task is given the application, the context and the token before execute,
                // which receives the authorization header as its argument.
                rd.setRs(application);
                rd.setContext(this);
                rd.setRegId(token);
                String basicAuth = Utils.loadCredentials(this);
                rd.execute("Basic "+basicAuth);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Failed to complete token refresh", e);
        }

    }

}
