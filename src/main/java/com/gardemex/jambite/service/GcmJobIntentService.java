/*
 * JobIntentService that runs queued intents through IntentServiceBase.handleIntent. enqueueWork
 * submits work under one fixed job id, which JobIntentService expects to stay constant for this
 * class.
 */
package com.gardemex.jambite.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

public class GcmJobIntentService extends JobIntentService {
    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, GcmJobIntentService.class, 91232923, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        IntentServiceBase.handleIntent(intent, this);
    }
}
