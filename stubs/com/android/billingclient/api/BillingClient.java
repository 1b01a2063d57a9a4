// Stand-in for the Play Billing Library's client (not served on Maven Central). There is no store
// here to pay in, so every billing flow ends unpaid: the client answers as the store does after a
// cancelled purchase, with a purchases-updated broadcast that has response code USER_CANCELED and
// no purchases. Only a broadcast that a test sends itself carries a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingClient {
    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    private final Context context;

    public BillingClient(Context context) {
        this.context = context;
    }

    /**
     * Activity and productId are ignored here, while the real client opens the store's purchase
     * screen.
     */
    public BillingResult launchBillingFlow(Activity activity, String productId) {
        Intent answer = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        answer.setPackage(context.getPackageName());
        answer.putExtra("RESPONSE_CODE", BillingResponseCode.USER_CANCELED);
        context.sendBroadcast(answer);
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }
}
