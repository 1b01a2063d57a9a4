package unnamed;

/**
 * Whether a full-screen ad is on the screen; no interstitial is asked for meanwhile.
 */
public class OverlayState {
    /**
     * Static, so it is one flag for the whole process.
     */
    public static boolean showing = false;

    public static boolean isShowing() {
        return showing;
    }
}
