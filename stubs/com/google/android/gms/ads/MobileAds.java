// Stand-in for Google Mobile Ads (not served on Maven Central): SDK start-up and settings.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class MobileAds {
    static boolean mediationDisabled = false;
    static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        long start = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> {
            Map<String, AdapterStatus> adapters = new HashMap<>();
            int latency = (int) (SystemClock.elapsedRealtime() - start);
            adapters.put(MobileAds.class.getName(), new AdapterStatus(AdapterStatus.State.READY, "", latency));
            listener.onInitializationComplete(new InitializationStatus(adapters));
        });
    }

    public static void disableMediationAdapterInitialization(Context context) {
        mediationDisabled = true;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /**
     * Does nothing in this stub, unlike Google Mobile Ads, where it mutes the audio of ads.
     */
    public static void setAppMuted(boolean muted) {
    }
}
