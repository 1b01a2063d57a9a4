/*
 * Delivers purchase-update broadcasts to a PurchaseListener: onReceive reads a BillingResult and a
 * purchase list from each received intent through the zza helpers and passes both to
 * listener.onPurchasesUpdated. register and unregister hand the receiver held by the
 * BillingBroadcastConfig to the Context, and the registered flag makes repeated calls act only
 * once.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.zza;

import java.util.List;

public final class BillingReceiver extends BroadcastReceiver {

    public final PurchaseListener listener;
    public final BillingBroadcastConfig manager;
    /**
     * True from a register until the next unregister; a second register does nothing, and an
     * unregister without a prior register only logs a message.
     */
    public boolean registered;

    BillingReceiver(BillingBroadcastConfig broadcastManager, PurchaseListener listener, PendingPurchasesParams params) {
        this.manager = broadcastManager;
        this.listener = listener;

    }

    public static PurchaseListener getListener(BillingReceiver receiver) {
        return receiver.listener;
    }

    public final void register(Context context, IntentFilter intentFilter) {
        if (!registered) {
            context.registerReceiver(BillingBroadcastConfig.getReceiver(manager), intentFilter);
            registered = true;
        }
    }

    public final void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(BillingBroadcastConfig.getReceiver(manager));
            registered = false;
        } else {
            zza.zzb("BillingBroadcastManager", "Receiver is not registered.");
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        BillingResult billingResult = zza.zzc(intent, "BillingBroadcastManager");
        List<Purchase> purchases = zza.zzf(intent.getExtras());
        // Every delivered broadcast reaches the listener, with no filtering here.
        listener.onPurchasesUpdated(billingResult, purchases);
    }
}
