// Stand-in for the User Messaging Platform consent SDK (not served on Maven Central): the
// parameters of a consent info update (none are set by the app).
package com.google.android.ump;

public class ConsentRequestParameters {
    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
