// Stand-in for Instance ID (play-services-iid, not served): the id and tokens are made on the device and kept in SharedPreferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Tokens are random UUIDs saved locally, so getToken never throws, whereas the library fetches
 * each token from a server.
 */
public class InstanceID {

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getId() {
        return stored("id");
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        return stored("token|" + authorizedEntity + "|" + scope);
    }

    private String stored(String key) {
        synchronized (InstanceID.class) {
            String value = prefs.getString(key, null);
            if (value == null) {
                value = UUID.randomUUID().toString();
                prefs.edit().putString(key, value).commit();
            }
            return value;
        }
    }
}
