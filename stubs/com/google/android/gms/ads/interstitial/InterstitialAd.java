// Stand-in for Google Mobile Ads (not served on Maven Central): a full-screen ad. A load for an ad
// unit id answers loaded on the main looper; one without an id answers an invalid-request error;
// show reports shown, then dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Real InterstitialAd is abstract; this one is built directly.
 */
public class InterstitialAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String adUnitId, AdRequest request,
            InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                loadCallback.onAdFailedToLoad(new LoadAdError(AdRequest.ErrorCode.ERROR_CODE_INVALID_REQUEST,
                        "Missing ad unit id", "com.google.android.gms.ads"));
            } else {
                loadCallback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        FullScreenContentCallback shownTo = callback;
        if (shownTo == null) return;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(shownTo::onAdShowedFullScreenContent);
        // Dismissed follows at once here; the real ad waits for the user to close it.
        handler.post(shownTo::onAdDismissedFullScreenContent);
    }
}
