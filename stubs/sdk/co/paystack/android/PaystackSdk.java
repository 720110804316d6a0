// Stand-in for the Paystack Android SDK (not served): every charge is answered as unpaid.
package co.paystack.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import co.paystack.android.model.Charge;

public final class PaystackSdk {

    private PaystackSdk() {
    }

    public static void initialize(Context context) {
    }

    /**
     * The card is never charged: the callback gets onError on the main thread, as the real SDK
     * answers after its network round trip.
     */
    public static void chargeCard(Activity activity, Charge charge, final Paystack.TransactionCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new Exception("The card was not charged: payment is unavailable"), new Transaction());
            }
        });
    }
}
