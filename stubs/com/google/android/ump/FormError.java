// Stand-in for the User Messaging Platform consent SDK (not served on Maven Central): an error of
// the consent flow (this stand-in's flow does not fail).
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
