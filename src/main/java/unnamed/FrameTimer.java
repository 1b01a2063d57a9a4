package unnamed;

/**
 * Milliseconds since the surface was created.
 */
public class FrameTimer {
    public long startTime;

    public void start(int startTime) {
        this.startTime = startTime;
    }

    public int getElapsed() {
        // Cast to int, which holds about 24.8 days of milliseconds.
        return (int) (System.currentTimeMillis() - startTime);
    }
}
