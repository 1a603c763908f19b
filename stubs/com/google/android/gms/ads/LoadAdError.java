// Stand-in for the Google Mobile Ads SDK (not served here): no network, no ad is ever shown.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    /** Every load here ends in "no fill", answered later on the main thread. */
    public static void answerNoFill(String adUnitId, AdLoadCallback<?> callback) {
        // Never loads; the SDK fetches ads over the network.
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.i("Ads", "No fill for ad unit " + adUnitId);
            callback.onAdFailedToLoad(new LoadAdError(3, "No fill.", "com.google.android.gms.ads"));
        });
    }
}
