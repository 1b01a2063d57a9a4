// Stand-in for the AppLovin mediation adapter (not served on Maven Central): extras for an ad request.
package com.applovin.mediation;

import android.os.Bundle;

public class AppLovinExtras {
    public static class Builder {
        private boolean muteAudio = false;

        public Builder setMuteAudio(boolean mute) {
            muteAudio = mute;
            return this;
        }

        public Bundle build() {
            Bundle extras = new Bundle();
            extras.putBoolean("mute_audio", muteAudio);
            return extras;
        }
    }
}
