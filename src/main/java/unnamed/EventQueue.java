package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A background thread that runs posted work one after another while the app is started.
 */
public class EventQueue {
    public HandlerThread thread;
    public Handler handler;

    public void start() {
        // A second start keeps the running thread.
        if (thread != null) {
            return;
        }
        thread = new HandlerThread("ASEvents");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void stop() {
        if (thread == null) {
            return;
        }
        // quitSafely still runs the work already due before the looper ends; the handler is
        // dropped with it.
        thread.quitSafely();
        thread = null;
        handler = null;
    }
}
