/*
 * Runs the game's MainActivity under Robolectric and calls its GL renderer by hand, since no GL
 * thread draws here. start() sets the activity up and feeds the renderer, which it reads by
 * reflection from the view, the surface callbacks. Every step then goes through frames(), which
 * advances the main looper's clock, waits while the engine's lock is held, draws one frame and
 * records the activities started meanwhile. AsgardEngine.instance is cleared by start() and
 * expected to be set again by the new activity, so app(), page() and shows() always read the
 * engine of the latest start. shows() sums up the App's fields, the latest showing dialog (saved
 * as an image) and the recorded intents, then empties that list.
 */
package com.bririmex.invasion;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.bririmex.core.ASView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.games.GamesSignInClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.AsgardEngine;
import unnamed.Bounds;

/**
 * The start: runs the launcher under Robolectric and plays the GL thread's part, frame by frame.
 * Input (-Dstart=...), steps separated by spaces: size=WxH (first), frames=N (16 ms each),
 * tap=X,Y, back, press=NAME (a shown dialog's button: positive, negative, neutral, or a view id
 * name such as ok), restart (stops the app and starts it anew). After each step it prints what
 * the game shows; shown dialogs are saved as PNG files in target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Set by each start(); every step but size= needs it, which run() ensures by putting a size
     * step first.
     */
    public ActivityController<MainActivity> controller;
    /**
     * Together with height, passed to onSurfaceChanged and used as the bound when measuring
     * dialogs in save(); a size= step overwrites both before it starts the app.
     */
    public int width = 480;
    public int height = 800;
    /**
     * One description per started activity, added after each drawn frame and emptied by shows()
     * once printed, so each step reports only its own intents.
     */
    public final List<String> intents = new ArrayList<>();
    /**
     * Numbers saved dialog images from 1 for each Start, so a later Start writes over the files of
     * an earlier one.
     */
    int pictures = 0;

    /**
     * A new device and process: the stand-ins' static state is cleared to what a new process has.
     */
    public Start() {
        // The fields are package-private statics in other packages, so reflection puts them back
        // to the values they are declared with, whatever an earlier run set.
        try {
            set(MobileAds.class, "mediationDisabled", false);
            set(MobileAds.class, "requestConfiguration", new RequestConfiguration.Builder().build());
            set(AppLovinPrivacySettings.class, "ageRestrictedUser", false);
        } catch (ReflectiveOperationException e) {
            // A renamed or removed field fails construction rather than leaving old state in
            // place.
            throw new IllegalStateException(e);
        }
        GamesSignInClient.signedIn = true;
        AsgardEngine.monkeyTestMode = false;
    }

    /**
     * Works only for static fields (the target is null) and only for fields declared on type
     * itself, since getDeclaredField skips inherited ones.
     */
    static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void run() {
        // No property gives an empty string, so only the prepended size step runs.
        String input = System.getProperty("start", "");
        // trim and a whitespace split keep runs of spaces from making empty steps: with no input,
        // "size=480x800 " becomes the single step size=480x800; -Dstart="frames=3 tap=10,20" gives
        // three steps, and a size= in the input starts the app a second time at that size.
        for (String step : ("size=480x800 " + input).trim().split("\\s+")) {
            step(step);
            System.out.println(step + " -> " + shows());
        }
    }

    public void step(String step) {
        // Everything after the first '=': tap=10,20 gives "10,20"; back and restart get an empty
        // value they never read.
        String value = step.contains("=") ? step.substring(step.indexOf('=') + 1) : "";
        if (step.startsWith("size=")) {
            // Splits on x, so size=720x1280 gives 720 and 1280; a malformed size throws from
            // parseInt or the array index.
            width = Integer.parseInt(value.split("x")[0]);
            height = Integer.parseInt(value.split("x")[1]);
            start();
        } else if (step.startsWith("frames=")) {
            frames(Integer.parseInt(value));
        } else if (step.startsWith("tap=")) {
            tap(Integer.parseInt(value.split(",")[0]), Integer.parseInt(value.split(",")[1]));
        } else if (step.equals("back")) {
            // Back goes straight to the activity; one frame then lets the engine react.
            controller.get().onBackPressed();
            frames(1);
        } else if (step.startsWith("press=")) {
            press(value);
        } else if (step.equals("restart")) {
            // The running activity is taken through pause, stop and destroy before start() builds
            // a fresh one.
            controller.pause().stop().destroy();
            start();
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /**
     * Starts the launcher with the engine of an earlier start cleared, as a new process would be.
     */
    public void start() {
        start(Robolectric.buildActivity(MainActivity.class));
    }

    /** The same with a launcher that the caller built (a test may give it its own App). */
    public void start(ActivityController<MainActivity> built) {
        // Cleared before setup so the wait below watches the engine this setup creates, not one
        // from an earlier start whose appLoaded is already true.
        AsgardEngine.instance = null;
        controller = built.setup();
        // No GL thread or context exists, so the surface callbacks get null GL handles and the
        // size chosen by size=.
        renderer().onSurfaceCreated(null, null);
        renderer().onSurfaceChanged(null, width, height);
        // At most 50 frames, 800 ms of looper time; a load taking longer is not an error, the
        // method just carries on.
        for (int i = 0; i < 50 && !AsgardEngine.instance.appLoaded; i++) {
            frames(1);
        }
        // Loading can end during the renderer's CREATE stage; four more frames reach DRAW.
        frames(4);
    }

    public com.bririmex.core.ASRenderer renderer() {
        return (com.bririmex.core.ASRenderer) rendererOf(controller.get().view());
    }

    static Object rendererOf(ASView view) {
        try {
            // mRenderer is private in GLSurfaceView, so this relies on ASView being a
            // GLSurfaceView.
            java.lang.reflect.Field field = android.opengl.GLSurfaceView.class.getDeclaredField("mRenderer");
            field.setAccessible(true);
            return field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each frame lets 16 ms pass on the main looper, then draws; the engine's loading thread and
     * the helper thread run on their own, so a frame waits until neither holds work back.
     */
    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Runs the main-thread tasks that fall due within the next 16 ms of the looper's
            // clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Must come before the draw so the frame sees what the loading thread finished.
            waitForLoading();
            renderer().onDrawFrame(null);
            collectIntents();
        }
        // Runs what the last draw posted to the main thread, so a dialog shown from a frame is
        // already showing when frames() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitForLoading() {
        AsgardEngine engine = AsgardEngine.instance;
        // Polls for at most 500 rounds of about 2 ms, roughly a second of real time, then gives up
        // without error.
        for (int i = 0; i < 500 && engine.lock.isLocked(); i++) {
            SystemClock.sleep(0);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once and skips the final idle.
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A first start with the age question answered (positive or negative) and consent given.
     */
    public static Start firstStart(String age) {
        Start s = new Start();
        s.step("size=480x800");
        // Ten frames before answering; press throws if the age dialog is not showing by then.
        s.frames(10);
        s.press(age);
        s.frames(5);
        s.press("positive");
        s.frames(5);
        return s;
    }

    /** Taps the centre of one of App's buttons. */
    public void tapButton(int index) {
        Bounds rect = app().buttonRects[index];
        // Integer halves: a button at x=40 with width 101 is tapped at x=90.
        tap(rect.x + rect.width / 2, rect.y + rect.height / 2);
    }

    public void tap(int x, int y) {
        ASView view = controller.get().view();
        long now = SystemClock.uptimeMillis();
        // Both events share the down time; the up is stamped 50 ms later, but the looper clock
        // does not move between them.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(1);
    }

    public void press(String name) {
        // Only the most recently created dialog is looked at, so an older one still showing behind
        // a dismissed newer one cannot be pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            throw new IllegalStateException("no dialog shows");
        }
        // The three button names go to AlertDialog buttons; any other name, or those names on
        // another kind of dialog, is looked up as a view id.
        if (dialog instanceof AlertDialog && name.matches("positive|negative|neutral")) {
            int which = name.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                    : name.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            Application app = RuntimeEnvironment.getApplication();
            // getIdentifier gives 0 for an unknown name; performClick then runs on whatever
            // findViewById returns, failing with a NullPointerException when nothing matches.
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            dialog.findViewById(id).performClick();
        }
        frames(1);
    }

    void collectIntents() {
        Intent intent;
        // Drains Robolectric's queue of started activities, so each intent is described once.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            intents.add(describe(intent));
        }
    }

    static String describe(Intent intent) {
        // A chooser is unwrapped to the intent it carries and printed as chooser(...) around that
        // intent's own description.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            return "chooser(" + describe(intent) + ")";
        }
        // Action, then data if any: a VIEW with data d prints as android.intent.action.VIEW d.
        String text = intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "");
        if (intent.getType() != null) {
            text += " " + intent.getType();
        }
        if (intent.getExtras() != null) {
            // Only extra keys, sorted by the TreeSet so the text does not depend on Bundle order;
            // values are left out.
            text += " " + new java.util.TreeSet<>(intent.getExtras().keySet());
        }
        return text;
    }

    public App app() {
        // Any controller other than App throws ClassCastException here.
        return (App) AsgardEngine.instance.getController();
    }

    public String page() {
        String[] pages = {"menu", "play", "paused", "lost", "won"};
        // App.state indexes the table, 0 menu to 4 won; a state outside 0..4 throws.
        return pages[app().state];
    }

    public String shows() {
        App app = app();
        // The cast truncates energy, so 12.9 shows as 12.
        String text = "page=" + page() + " screen=" + AsgardEngine.instance.currentScreenName
                + " score=" + app.score + " energy=" + (int) app.energy + " best=" + app.highScore
                + " enemies=" + app.enemyCount + " buttons=" + buttons(app);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Saves an image each time shows() runs while the dialog is showing, one file per
            // step.
            text += " dialog=" + dialog.getClass().getSimpleName() + "(" + save(dialog) + ")";
        }
        if (shadowOf(controller.get()).isTaskMovedToBack()) {
            text += " task=moved to the back";
        }
        if (!intents.isEmpty()) {
            text += " intents=" + intents;
            // Cleared so the next step prints only the intents it caused.
            intents.clear();
        }
        return text;
    }

    static String buttons(App app) {
        // Indexed by button number; indexes without a name here print as an empty name before the
        // @.
        String[] names = {"", "pause/leave/menu", "unlock", "moregames", "continue", "leaderboard", "", "", "share",
                "", "exit", "play/replay", "about", "", ""};
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            // Button 2 counts only while the engine still offers the unlock, even if its visible
            // flag is set.
            if (app.buttonVisible[i] && (i != 2 || AsgardEngine.instance.canBuyUnlock())) {
                // Printed as name@x,y, e.g. exit@40,600.
                shown.add(names[i] + "@" + app.buttonRects[i].x + "," + app.buttonRects[i].y);
            }
        }
        return shown.toString();
    }

    String save(Dialog dialog) {
        View view = dialog.getWindow().getDecorView();
        // A dialog not yet laid out (width 0) is measured with the surface size as an upper bound
        // and laid out at its measured size; one already laid out keeps its size.
        if (view.getWidth() <= 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        File file = new File("target/start/dialog" + (++pictures) + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A zero width or height makes createBitmap throw; the catch turns that into the
            // exception text, which shows() prints in place of a path.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return e.toString();
        }
        return file.getPath();
    }
}
