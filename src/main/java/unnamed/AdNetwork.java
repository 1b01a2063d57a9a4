package unnamed;

import com.google.android.gms.ads.AdRequest;

/**
 * The ad networks of the program beside AdMob and AppLovin; this program adds none.
 */
public class AdNetwork {
    public static void initialize() {
    }

    public void initNetworks() {
    }

    /**
     * All three hooks are empty, so ad requests go out with nothing added.
     */
    public void addRequestExtras(AdRequest.Builder builder) {
    }
}
