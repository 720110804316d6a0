package com.gardemex.jambite.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.gardemex.jambite.IndexActivity;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Keeps the device's push registration id and sends it to the server, which needs it to push to
 * this user.
 */
public class RegisterDevice {

    private static final String TAG = "RegisterDevice";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private RestClient rs;
    private Context context;
    private String regId;

    public void setRs(RestClient rs) {
        this.rs = rs;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    /**
     * Sends the registration id to the server's GCM registration endpoint. An empty id (none
     * stored yet) is not sent.
     *
     * @param authorization the full Authorization header value
     */
    public void execute(String authorization) {
        if (regId == null || regId.isEmpty()) {
            Log.i(TAG, "No registration id to send.");
            return;
        }
        rs.apiService.registerDevice(authorization, regId, new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {
                Log.w(TAG, "Could not send the registration id: " + error.getMessage());
            }

            @Override
            public void success(MessageRS result, Response response) {
                Log.i(TAG, "Registration id sent.");
            }
        });
    }

    /**
     * @return the stored registration id, or "" when none is stored or the app was updated since
     */
    public static String getRegistrationId(Context context) {
        return Utils.getRegistrationId(context);
    }

    /**
     * Stores the registration id with the current app version, in the preferences that
     * Utils.getRegistrationId and IndexActivity read it from.
     */
    public static void storeRegistrationId(Context context, String regId) {
        SharedPreferences prefs = context.getSharedPreferences(IndexActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
        prefs.edit()
                .putString(Utils.PROPERTY_REG_ID, regId)
                .putInt(PROPERTY_APP_VERSION, IndexActivity.getAppVersion(context))
                .apply();
    }
}
