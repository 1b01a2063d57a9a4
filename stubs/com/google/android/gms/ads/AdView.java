// Stand-in for Google Mobile Ads (not served on Maven Central): the banner view. A load for an ad
// unit id answers loaded on the main looper; one without an id answers an invalid-request error.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener listener;
    private boolean loading;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        handler.post(() -> {
            loading = false;
            if (listener == null) return;
            if (adUnitId == null || adUnitId.isEmpty() || adSize == null) {
                listener.onAdFailedToLoad(new LoadAdError(AdRequest.ErrorCode.ERROR_CODE_INVALID_REQUEST,
                        "Missing ad unit id or ad size", AdError.DOMAIN));
            } else {
                listener.onAdLoaded();
            }
        });
    }

    /**
     * Empty here, while the real AdView pauses its extra processing until resume is called.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        loading = false;
        listener = null;
    }
}
