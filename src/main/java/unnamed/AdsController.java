package unnamed;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bririmex.core.ASGetProDialog;

import java.text.NumberFormat;
import java.util.List;

/**
 * The unlock: its tiers and prices, the billing flow that buys one, and the purchases that the
 * store's broadcast reports. Any bought tier unlocks the app for good.
 */
public class AdsController implements PurchaseListener {
    public static final String[] PRODUCT_IDS = {"cookie", "coffee", "cake", "sundae", "pizza"};
    /**
     * Parallel to PRODUCT_IDS: PRICES[i] belongs to PRODUCT_IDS[i], so both need the same length
     * and order.
     */
    public static final float[] PRICES = {0.99F, 1.99F, 2.99F, 4.99F, 9.99F};
    public AsgardEngine engine;
    public BillingBroadcastConfig broadcastConfig;
    public BillingClient billingClient;
    public boolean unlocked = false;

    public void init(AsgardEngine engine) {
        this.engine = engine;
        // The unlock is kept as the int 1 under AS_UNLOCKED; any other stored value means locked.
        unlocked = engine.loadInt("AS_UNLOCKED", 0) == 1;
        billingClient = new BillingClient(engine.getActivity());
        broadcastConfig = new BillingBroadcastConfig(this);
        broadcastConfig.register(engine.getActivity());
    }

    public void destroy() {
        broadcastConfig.unregister(engine.getActivity());
    }

    /**
     * Purchases made while the app was away arrive through the same broadcast, so a resume only
     * re-reads the stored state.
     */
    public void resume() {
        // This only ever turns unlocked on; a stored 0 never locks a running app again.
        unlocked = unlocked || engine.loadInt("AS_UNLOCKED", 0) == 1;
    }

    public void startUnlock() {
        ASGetProDialog.showGetPro();
    }

    public boolean canUnlock() {
        // False once unlocked, so no further tier is offered after a purchase.
        return !unlocked && getItemCount() > 0;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public int getItemCount() {
        return PRODUCT_IDS.length;
    }

    public float getPriceValue(int item) {
        return PRICES[item];
    }

    public String getPrice(int item) {
        // The price comes from PRICES, not from the store, in the device locale's currency: 2.99
        // shows as $2.99 in a US locale.
        return NumberFormat.getCurrencyInstance().format(PRICES[item]);
    }

    /**
     * Starts the billing flow for a tier; its outcome comes back through onPurchasesUpdated.
     */
    public void getPro(int item) {
        engine.sendEvent(7, 21, PRODUCT_IDS[item]);
        billingClient.launchBillingFlow(engine.getActivity(), PRODUCT_IDS[item]);
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A failed response or a null list changes nothing.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            // Pending purchases are skipped; only a completed one unlocks. Several in one list
            // repeat the save and the events, which leaves the same state.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                unlocked = true;
                engine.saveInt("AS_UNLOCKED", 1);
                engine.sendEvent(7, 22);
                engine.requestUnlockCheck();
            }
        }
    }
}
