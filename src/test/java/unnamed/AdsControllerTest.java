/*
 * Sends billing purchases-updated broadcasts straight to the app. Four incomplete ones (code 1, no
 * code, a pending purchase, no purchase) must leave the unlock buyable and AS_UNLOCKED at 0, and a
 * completed one must unlock for good.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bririmex.invasion.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsControllerTest {

    static void broadcast(Start s, Integer code, String purchase) {
        Intent intent = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
        // A null code or purchase leaves that extra out, covering broadcasts that lack it.
        if (code != null) {
            intent.putExtra("RESPONSE_CODE", code);
        }
        if (purchase != null) {
            intent.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(purchase)));
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // One frame lets the main looper deliver the broadcast before the next one is sent.
        s.frames(1);
    }

    @Test
    public void onlyACompletedPurchaseUnlocksAndTheUnlockStays() {
        Start s = new Start();
        s.step("size=480x800");
        AsgardEngine engine = AsgardEngine.instance;
        String bought = "{\"productId\":\"cake\",\"purchaseToken\":\"t\",\"purchaseState\":0}";

        broadcast(s, 1, bought);
        broadcast(s, null, bought);
        broadcast(s, 0, "{\"productId\":\"cake\",\"purchaseToken\":\"t\",\"purchaseState\":4}");
        broadcast(s, 0, null);
        assertTrue(engine.canBuyUnlock());
        // AS_UNLOCKED defaults to 0 here, so a stored 0 and no stored value both pass.
        assertEquals(0, engine.loadInt("AS_UNLOCKED", 0));

        broadcast(s, 0, bought);

        // The restart builds a new engine, so the checks below ask an engine that never took the
        // broadcast.
        s.step("restart");
        assertTrue(AsgardEngine.instance.isUnlocked());
        assertFalse(AsgardEngine.instance.canBuyUnlock());
    }
}
