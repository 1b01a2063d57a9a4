// Stand-in for the Play Billing Library's internal helper (not served on Maven Central): logging
// and reading a purchase broadcast's extras. Extras:
//   "RESPONSE_CODE"             int, the result code (0 OK); missing: 6 (ERROR)
//   "INAPP_PURCHASE_DATA_LIST"  ArrayList<String>, one purchase JSON each (see Purchase)
//   "INAPP_DATA_SIGNATURE_LIST" ArrayList<String>, their signatures (optional)
// Nothing here makes a purchase: only JSON that a caller puts in the extras becomes one.
package com.google.android.gms.internal.play_billing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public final class zza {
    public static void zzb(String tag, String message) {
        Log.w(tag, message);
    }

    public static BillingResult zzc(Intent intent, String tag) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null || !extras.containsKey("RESPONSE_CODE")) {
            zzb(tag, "Broadcast without a response code.");
            return BillingResult.newBuilder().setResponseCode(6).build();
        }
        return BillingResult.newBuilder().setResponseCode(extras.getInt("RESPONSE_CODE")).build();
    }

    public static List<Purchase> zzf(Bundle extras) {
        List<Purchase> purchases = new ArrayList<>();
        if (extras == null) return purchases;
        ArrayList<String> data = extras.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = extras.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (data == null) return purchases;
        for (int i = 0; i < data.size(); i++) {
            String signature = signatures != null && i < signatures.size() ? signatures.get(i) : "";
            try {
                purchases.add(new Purchase(data.get(i), signature));
            } catch (JSONException e) {
                zzb("BillingStandIn", "Purchase JSON skipped, it does not parse: " + e);
            }
        }
        return purchases;
    }
}
