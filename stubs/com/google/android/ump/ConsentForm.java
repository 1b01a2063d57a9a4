// Stand-in for the User Messaging Platform consent SDK (not served on Maven Central): the consent
// form, shown as a dialog with the buttons "Consent" and "Do not consent". Either choice closes
// it; consent then counts as obtained and the dismissed listener is told (without an error).
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;

public class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Consent")
                .setMessage("This app and its ad partners ask for your consent to use your data for ads.")
                .setPositiveButton("Consent", null)
                .setNegativeButton("Do not consent", null)
                .setCancelable(false)
                .setOnDismissListener(dialog -> {
                    information.setObtained();
                    listener.onConsentFormDismissed(null);
                })
                .show();
    }
}
