/*
 * IntentService that passes each intent, on its worker thread, to IntentServiceBase.handleIntent
 * along with this service.
 */
package com.gardemex.jambite.service;

import android.app.IntentService;
import android.content.Intent;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        IntentServiceBase.handleIntent(intent, this);
    }
}
