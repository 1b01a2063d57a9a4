package unnamed;

import android.os.SystemClock;

/**
 * The game clock: it only advances by the time between calls of update, so it stands still while
 * nothing updates it.
 */
public class GameTimer {
    public int time = 0;
    public long lastUpdate = SystemClock.uptimeMillis();

    public void update() {
        long now = SystemClock.uptimeMillis();
        // Adds the time since the last update: updates at 1000 and 1016 ms add 16. uptimeMillis
        // does not advance in deep sleep.
        time += (int) (now - lastUpdate);
        lastUpdate = now;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
        // lastUpdate is reset as well, so the time before this call is not added on the next
        // update.
        resume();
    }

    public void reset() {
        setTime(0);
    }

    /**
     * Drops the time since the last update, so a pause is not counted.
     */
    public void resume() {
        lastUpdate = SystemClock.uptimeMillis();
    }
}
