package com.gardemex.jambite.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound service: onHandleIntent only notifies a listener that a bound client registered through
 * the binder.
 */
public class SmsNotificationService extends IntentService {

    private final ServiceBinder binder = new ServiceBinder();

    private ServiceListener serviceListener;

    public SmsNotificationService() {
        super("SmsNotificationService");
    }

    public SmsNotificationService(String name) {
        super(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Dropping the listener keeps the service from calling a client that is gone. Returning
        // true asks the system to call onRebind on the next bind.
        serviceListener = null;
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // With no client bound, the intent does nothing.
        ServiceListener listener = serviceListener;
        if (listener != null) {
            listener.updateActivity();
        }
    }

    /**
     * Set service listener
     */
    public void setServiceListener(ServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }


    /**
     * Interface for listener
     */
    public interface ServiceListener {
        public void updateActivity();
    }

    /**
     * Class used for the client Binder. Because we know this service always runs in the same
     * process as its clients, we don't need to deal with IPC.
     */
    public class ServiceBinder extends Binder {
        public SmsNotificationService getSevice() {
            return SmsNotificationService.this;
        }
    }
}
