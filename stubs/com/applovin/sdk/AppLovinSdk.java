// Stand-in for the AppLovin SDK (not served on Maven Central): its version, as logged by the app.
package com.applovin.sdk;

public class AppLovinSdk {
    public static final String VERSION = "0.0.0-stand-in";
    public static final int VERSION_CODE = 0;
}
