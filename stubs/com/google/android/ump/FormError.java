// Stand-in for the User Messaging Platform consent SDK (not served on Maven Central): an error of
// the consent flow (this stand-in's flow does not fail, so it makes none).
package com.google.android.ump;

public abstract class FormError {
    public abstract int getErrorCode();

    public abstract String getMessage();
}
