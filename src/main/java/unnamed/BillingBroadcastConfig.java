/*
 * Builds the receiver that passes the store's purchase broadcasts to a PurchaseListener, and
 * registers it for the ACTION_PURCHASES_UPDATED action. register and unregister are meant to be
 * called in pairs with the same context.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;

import com.android.billingclient.api.PendingPurchasesParams;

/**
 * Holds the receiver of the store's purchase broadcasts and registers it.
 */
public class BillingBroadcastConfig {
    public static final String ACTION_PURCHASES_UPDATED = "com.android.vending.billing.PURCHASES_UPDATED";
    public final BillingReceiver receiver;

    public BillingBroadcastConfig(PurchaseListener listener) {
        // The receiver is told that pending purchases are allowed for one-time products.
        receiver = new BillingReceiver(this, listener, PendingPurchasesParams.newBuilder().enableOneTimeProducts().build());
    }

    /**
     * Static accessor for the receiver of the given config.
     */
    public static BillingReceiver getReceiver(BillingBroadcastConfig config) {
        return config.receiver;
    }

    public void register(Context context) {
        receiver.register(context, new IntentFilter(ACTION_PURCHASES_UPDATED));
    }

    public void unregister(Context context) {
        receiver.unregister(context);
    }
}
