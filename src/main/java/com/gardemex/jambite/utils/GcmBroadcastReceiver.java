/*
 * Receives a broadcast, rebroadcasts its extras inside the app under the action "Msg", then hands
 * the original intent to a background service. An intent without extras is ignored and no result
 * code is set.
 */
package com.gardemex.jambite.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.gardemex.jambite.service.GcmIntentService;
import com.gardemex.jambite.service.GcmJobIntentService;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("recieving");
        Intent msgrcv = new Intent("Msg");
        if (intent != null && intent.getExtras() != null) {
            msgrcv.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(context).sendBroadcast(msgrcv);
            // From Android O, apps cannot start background services freely, so work goes to the
            // job service under the fixed job id 91232923. Older versions start the intent service
            // while holding a wake lock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ComponentName comp = new ComponentName(context.getPackageName(),
                        GcmJobIntentService.class.getName());
                JobIntentService.enqueueWork(context, GcmJobIntentService.class, 91232923, (intent.setComponent(comp)));
            } else {
                ComponentName comp = new ComponentName(context.getPackageName(),
                        GcmIntentService.class.getName());
                startWakefulService(context, (intent.setComponent(comp)));
            }
            // RESULT_OK is set only on the path where extras were present.
            setResultCode(Activity.RESULT_OK);
        }

    }
}
