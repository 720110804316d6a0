/*
 * Background service that, when started while the user is logged in, asks the API for the active
 * subscription and stores its balance in preferences under wallet_balance. onCreate casts
 * getApplication to RestClient once, and onStart reuses it. A failed request is ignored, so the
 * stored balance keeps its earlier value.
 */
package com.gardemex.jambite.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.SubscriptionItemRS;
import com.gardemex.jambite.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CheckExpirationService extends Service
{
    private static final String TAG = "CheckExpirationSrv";

    RestClient application;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        if(application==null)
        {
            application =(RestClient)(getApplication());
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // The request is sent on every start, including repeated starts; a logged-out user
        // triggers nothing.
        if(application!=null && application.isLoggedIn())
        getSubscriptionStatus();
    }

    public void getSubscriptionStatus()
    {
        application.apiService.getActiveSubscription("Basic " + Utils.loadCredentials(getApplicationContext()), new Callback<SubscriptionItemRS>() {
            @Override
            public void failure(RetrofitError arg0){

            }

            @Override
            public void success(SubscriptionItemRS subscription, Response arg1) {
                // A null balance is saved as an empty string, so readers see a cleared value
                // instead of the old one.
                if(subscription.getBalance()==null)
                {
                    application.savePreferences(application,"wallet_balance","");
                }else
                {
                    application.savePreferences(application,"wallet_balance",subscription.getBalance().toString());
                }
            }
        });
    }

}
