// Stand-in for Google Mobile Ads (not served on Maven Central): an ad request and its error codes.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public interface ErrorCode {
        int ERROR_CODE_INTERNAL_ERROR = 0;
        int ERROR_CODE_INVALID_REQUEST = 1;
        int ERROR_CODE_NETWORK_ERROR = 2;
        int ERROR_CODE_NO_FILL = 3;
    }

    final Map<Class<?>, Bundle> networkExtras;

    AdRequest(Map<Class<?>, Bundle> networkExtras) {
        this.networkExtras = networkExtras;
    }

    public static class Builder {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new HashMap<>(networkExtras));
        }
    }
}
