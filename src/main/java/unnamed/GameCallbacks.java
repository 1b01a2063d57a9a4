package unnamed;

/**
 * The game that the engine runs: the engine calls these from its GL and loading threads.
 */
public abstract class GameCallbacks {
    /**
     * Every hook is empty by default, so a game overrides only the ones it needs.
     */
    public void onConfigure() {
    }

    public void onLoad() {
    }

    public void onStart() {
    }

    public void onSurfaceCreated() {
    }

    public void onResize(int width, int height) {
    }

    public void onDraw() {
    }

    public void onSetup3d() {
    }

    public void onRender3d() {
    }

    public void onTouch() {
    }

    public void onKey(int pressedKey, int releasedKey) {
    }

    public void onBack() {
    }

    public void saveState() {
    }

    public void restoreState() {
    }

    public void showPage(int page) {
    }

    public void onScreenChangeAfterAd(int page) {
        // By default, a screen change held back for an ad just shows the page once the ad is done.
        showPage(page);
    }

    public void onScreenshot(String path) {
    }

    public void onRefresh() {
    }

    public void onMessage(int id, String message) {
    }

    /**
     * Return true when the game shows an ad of its own in place of a missing interstitial.
     */
    public boolean showFallbackAd() {
        return false;
    }

    public boolean isInGame() {
        return false;
    }

    public abstract GameCallbacks newInstance();
}
