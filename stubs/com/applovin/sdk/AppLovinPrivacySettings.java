// Stand-in for the AppLovin SDK (not served on Maven Central): privacy flags of the user.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    static boolean ageRestrictedUser = false;

    public static void setIsAgeRestrictedUser(boolean restricted, Context context) {
        ageRestrictedUser = restricted;
    }
}
