package unnamed;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Receives the purchases that a billing broadcast reports.
 */
public interface PurchaseListener {
    /**
     * purchases may be null, so implementations check it along with the response code.
     */
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
