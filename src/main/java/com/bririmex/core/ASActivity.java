/*
 * Hosts the game's GL surface and ties the Android lifecycle to the engine. onCreate starts a
 * helper thread, installs the crash handler and theme, then coreOnCreate configures the renderer
 * and view, creates the AsgardEngine singleton and queues the age check as the first init step.
 * Init steps form a queue that runInitStep drains one at a time, each step scheduling the next on
 * the helper thread. ageCheckFinished starts the consent flow through checkConsent, loadForm and
 * showConsentDialog, whose skip and error branches call consentCheckFinished, which initialises
 * analytics. Lifecycle callbacks toggle the renderer's wait-for-resume flag and the crash handler,
 * and forward to the engine.
 */
package com.bririmex.core;

import android.content.Intent;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;

import unnamed.AsgardEngine;
import unnamed.CrashHandler;
import unnamed.GameCallbacks;

/**
 * Main activity: hosts the GL view, sets up the engine, runs the init steps in order, and drives the
 * ad consent flow before ads start.
 */
public class ASActivity extends AppCompatActivity
{
    /**
     * Set to this in onCreate and passed as the Activity to the consent form calls.
     */
    ASActivity m_context;
    /**
     * Null until loadForm succeeds. hasConsentDialog reports whether it is set, which the about
     * dialog uses to offer a consent update.
     */
    private ConsentForm m_consentForm;
    private ConsentInformation m_consentInformation;

    ASView m_view = null;
    ASRenderer m_renderer = null;
    RelativeLayout m_relativeLayout;
    boolean m_fullscreen = false;
    /**
     * Pending init steps in order. runInitStep removes them from the front.
     */
    ArrayList<Runnable> m_initSteps = new ArrayList<Runnable>();
    protected GameCallbacks controller;

    static final String TAG = "ASActivity";
    /**
     * Set false when a consent check starts and true in consentCheckFinished.
     */
    private boolean m_consentCheckFinished = false;

    /**
     * Created lazily by getUiHandler on the main looper.
     */
    Handler m_uiHandler = null;

    /**
     * The 10 ms post through the main-thread handler makes the consent check start after the
     * current call has returned.
     */
    void ageCheckFinished() {
        // Consent is checked only after the age check.
        postRunnableDelayed(this::checkConsent, 10);
    }

    void checkConsent()
    {
        AsgardEngine.logInfo("ConsentDlg", "check consent");

        // Cleared so that a repeated check reads as unfinished until it completes again.
        m_consentCheckFinished = false;

        try
        {
            // Test mode bypasses the consent platform entirely and goes straight to finishing.
            if (AsgardEngine.isTestMode())
            {
                consentCheckFinished();
                return;
            }

            ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .build();

            m_consentInformation = UserMessagingPlatform.getConsentInformation(this);

            if (m_consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                consentCheckFinished();
                return;
            }

            // With no stored value the default is today, giving 0 days, so no reset happens.
            // Example: a stored date 361 days before today gives days = 361 ≥ 360, so today is
            // saved and the consent information is reset, clearing the user's earlier choice.
            int today = AsgardEngine.instance.getDateCode();
            int lastCheck = AsgardEngine.instance.loadInt("lastConsentCheck", AsgardEngine.instance.getDateCode(), true);
            int days = Math.abs(AsgardEngine.instance.daysBetween(lastCheck, today));
            final int RESET_AFTER_DAYS = 360;
            AsgardEngine.logInfo("ConsentDlg", "next reset in " + (RESET_AFTER_DAYS - days) + " days");

            if (days >= RESET_AFTER_DAYS) {
                AsgardEngine.instance.saveInt("lastConsentCheck", today);
                m_consentInformation.reset();
            }

            // Runs asynchronously. On success a form is loaded only when one is available,
            // otherwise the check finishes. On error the check finishes first and the error is
            // logged after.
            m_consentInformation.requestConsentInfoUpdate(
                    this,
                    params,
                    () -> {
                        if (m_consentInformation.isConsentFormAvailable()) {
                            loadForm();
                        } else {
                            consentCheckFinished();
                        }
                    },
                    error -> {
                        consentCheckFinished();
                        logConsentError(error);
                    });
        }
        catch (Exception e)
        {
            AsgardEngine.reportError(e);
            // Any failure still ends the check, so analytics is initialised even when consent
            // handling breaks.
            consentCheckFinished();
        }
    }

    /**
     * This can run more than once, for example after a form is shown again, so initAnalytics is
     * called again each time.
     */
    void consentCheckFinished()
    {
        AsgardEngine.logInfo("ConsentDlg", "consent check finished");

        m_consentCheckFinished = true;

        AsgardEngine.instance.initAnalytics();
    }

    /**
     * Must run after setContentView(R.layout.as_main), because it looks up main_layout and glview.
     * It requests an OpenGL ES 2 context and keeps that context across pauses, so GL resources
     * survive onPause.
     */
    void coreOnCreate()
    {
        m_relativeLayout = (RelativeLayout) findViewById(R.id.main_layout);

        m_renderer = new ASRenderer();
        m_view = (ASView) findViewById(R.id.glview);

        m_view.setActivity(this);
        m_view.setEGLContextClientVersion(2);
        m_view.setRenderer(m_renderer);
        m_view.setPreserveEGLContextOnPause(true);
        m_view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        m_view.setFocusableInTouchMode(true);
        try
        {
            // switch on the flag KEEP_SCREEN_ON
            m_view.setKeepScreenOn(true);
        }
        catch (Exception e)
        {
        }

        if (m_fullscreen)
            enableFullscreen();

        m_renderer.setWaitForResume(false);

        AsgardEngine.logVerbose("AS ASActivity", "load core");

        // Loads the native core before the engine is constructed.
        ASNativeCore.loadApp();

        // The engine must exist before the init steps are queued; every step dereferences
        // AsgardEngine.instance.
        new AsgardEngine(m_context, controller);
        AsgardEngine.instance.init();
        AsgardEngine.instance.updateSafeArea();

        // ASAge is initialised before its check is queued, because the step calls into it.
        ASAge.init();

        // This only queues the age check to run on the main thread. Nothing runs until runInitStep
        // is called.
        addInitStep(()-> ASAge.checkAge(), true);

        m_renderer.configure();
        m_renderer.setWaitForResume(false);
    }

    /**
     * Resumes the GL view, reapplies the system UI flags one second later, then resumes the engine
     * and releases the renderer's wait. The view and engine parts are independent, so a failure in
     * the first try block still lets the engine resume.
     */
    void coreOnResume()
    {
        try
        {
            if (m_view != null)
            {
                m_view.onResume();
                postRunnableDelayed(()-> {
                    try
                    {
                        if (m_view != null)
                        {
                            AsgardEngine.logVerbose(TAG, "onResume updateSystemUiVisibility");
                            m_view.updateSystemUiVisibility();
                        }
                    }
                    catch (Exception e)
                    {
                        AsgardEngine.reportError(e);
                    }
                }, 1000);
                AsgardEngine.logVerbose(TAG, "GLSurfaceView resumed");
            }
        }
        catch (Exception e)
        {
            AsgardEngine.reportError(e);
        }

        if (AsgardEngine.instance != null)
        {
            AsgardEngine.instance.onResume();

            if (m_renderer != null)
            {
                m_renderer.setWaitForResume(false);
            }
        }
    }

    void coreOnStart()
    {
        // The renderer waits from start until coreOnResume clears the flag.
        if (m_renderer != null)
            m_renderer.setWaitForResume(true);

        if (AsgardEngine.instance != null)
        {
            AsgardEngine.instance.onStart();
        }
    }

    void enableFullscreen()
    {
        AsgardEngine.logInfo("ASActivity", "Switch to full screen");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // On API 28 and above, lets the content extend into short-edge display cutouts, and
        // recomputes the engine's safe area whenever the window insets change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();

            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attrs);

            if (m_view != null) {
                m_view.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {

                        if (AsgardEngine.instance != null)
                            AsgardEngine.instance.updateSafeArea();

                        // return the insets consumed, so that no child can receive them
                        return insets.consumeSystemWindowInsets();
                    }
                });
            }
        }
    }

    /**
     * The unsynchronised null check is only a fast path, and initUIHandler repeats the check under
     * the lock.
     */
    Handler getUiHandler() {
        if (m_uiHandler == null)
        {
            initUIHandler();
        }

        return m_uiHandler;
    }

    void initUIHandler()
    {
        // Locking on the activity with a second check means concurrent first callers create only
        // one handler.
        synchronized (this)
        {
            if (m_uiHandler != null)
            {
                return;
            }

            m_uiHandler = new Handler(getMainLooper());
        }
    }

    public void loadForm() {
        // Loads a consent form.
        try
        {
            UserMessagingPlatform.loadConsentForm(
                m_context,
                consentForm -> {
                    this.m_consentForm = consentForm;

                    // The form is shown only while consent is REQUIRED and a form was delivered.
                    // Any other status, such as consent already obtained, finishes the check.
                    if (m_consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED
                            && consentForm != null)
                    {
                        showConsentDialog();
                    }
                    else
                    {
                        consentCheckFinished();
                    }
                },
                error -> {
                    consentCheckFinished();
                    logConsentError(error);
                });
        }
        catch (Exception e)
        {
            AsgardEngine.reportError(e);
            consentCheckFinished();
        }
    }

    void logConsentError(FormError formError) {
        // A null error means there is nothing to log.
        if (formError == null)
            return;

        AsgardEngine.logInfo("ConsentDlg", "Consent Form Error [Code " + formError.getErrorCode() + "] '" + formError.getMessage() + "'");
    }

    @Override
    public void onBackPressed() {

        if (m_view != null)
            m_view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        AsgardEngine.logInfo("ASActivity", "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);

        if (AsgardEngine.instance != null)
        {
            // Recomputes the safe area and refreshes the banner after rotation or another
            // configuration change.
            AsgardEngine.instance.updateSafeArea();
            AsgardEngine.instance.refreshBanner();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AsgardEngine.logVerbose("AS ASActivity", "onCreate()");

        super.onCreate(savedInstanceState);

        // A non-null engine here means the process still holds one from an earlier activity
        // instance. The launch activity is restarted as a new task and the process exits with
        // status 0, instead of reusing that engine.
        if (AsgardEngine.instance != null)
        {
            try
            {
                AsgardEngine.logVerbose("AS ASActivity", "restart app");

                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                Intent mainIntent = Intent.makeRestartActivityTask(launchIntent.getComponent());

                startActivity(mainIntent);
                Runtime.getRuntime().exit(0);
            }
            catch (Exception e)
            {
                AsgardEngine.reportError(e);
            }
        }

        try
        {
            // The helper thread is started before anything posts work to it.
            initHelperHandler();
        }
        catch (Exception e)
        {
            AsgardEngine.logVerbose(TAG, "can't init Handler");
        }

        m_context = this;

        try
        {
            CrashHandler crashHandler = AsgardEngine.getCrashHandler();

            CrashHandler.setEnabled(true);

            if (crashHandler != null)
            {
                crashHandler.setAppData(this);
                Thread.setDefaultUncaughtExceptionHandler(crashHandler);
            }
        }
        catch (Exception ee)
        {
            AsgardEngine.logVerbose(TAG, "can't init bug tracker");
        }

        try
        {
            // Fullscreen comes from a boolean resource. The theme and window feature must be set
            // here, before setContentView.
            if (getResources().getBoolean(R.bool.IS_FULLSCREEN))
            {
                m_fullscreen = true;

                setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

                hideSystemUI();

                requestWindowFeature(Window.FEATURE_NO_TITLE);

            }
            else
            {
                m_fullscreen = false;
                setTheme(android.R.style.Theme_NoTitleBar);
            }
        }
        catch (Exception e)
        {
            AsgardEngine.logVerbose(TAG, "can't update title bar");
        }

        setContentView(R.layout.as_main);

        coreOnCreate();
    }

    @Override
    public void onDestroy()
    {
        // The crash handler is switched off first, so failures during shutdown are not reported
        // through it.
        CrashHandler.setEnabled(false);

        AsgardEngine.logInfo("ASActivity", "onDestroy()");

        if (AsgardEngine.instance != null)
        {
            AsgardEngine.instance.shutdown();
        }

        if (m_renderer != null)
        {
            m_renderer.setWaitForResume(true);
        }

        try
        {
            // The helper thread and its handler are static. Clearing them lets getHelperHandler
            // start a new thread on its next use.
            m_handlerThread.quit();
            m_handlerThread = null;
            m_helperHandler = null;
        }
        catch (Exception e)
        {
            AsgardEngine.logError(TAG, "can not stop helper thread");
        }

        super.onDestroy();
    }

    void hideSystemUI() {

        AsgardEngine.logInfo("ASActivity", "hideSystemUI");

        // Hides the navigation and status bars and lays content out as if they were absent. The
        // non-sticky immersive flag keeps fullscreen when the user taps the activity, while a
        // swipe from the edge still reveals the bars.
        int newUiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

        newUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;

        newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        // Stay in Fullscreen, if user taps on the activity
        newUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }

    @Override
    public void onPause()
    {
        AsgardEngine.logInfo("ASActivity", "onPause()");
        super.onPause();

        try
        {
            if (m_renderer != null)
            {
                m_renderer.setWaitForResume(true);
            }

            if (m_view != null)
            {
                m_view.onPause();
                AsgardEngine.logVerbose(TAG, "GLSurfaceView paused");
            }
        }
        catch (Exception e)
        {
            AsgardEngine.reportError(e);
        }

        if (AsgardEngine.instance != null)
        {
            AsgardEngine.instance.onPause();
        }

        CrashHandler.setEnabled(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume()
    {
        AsgardEngine.logInfo("ASActivity", "onResume()");
        super.onResume();
        CrashHandler.setEnabled(true);

        coreOnResume();
    }

    @Override
    protected void onStart()
    {
        AsgardEngine.logInfo("ASActivity", "onStart()");
        super.onStart();
        CrashHandler.setEnabled(true);

        coreOnStart();
    }

    @Override
    protected void onStop()
    {
        AsgardEngine.logInfo("ASActivity", "onStop()");

        if (AsgardEngine.instance != null)
            AsgardEngine.instance.onStop();

        if (m_renderer != null)
            m_renderer.setWaitForResume(true);

        CrashHandler.setEnabled(false);

        super.onStop();
    }

    /**
     * Posts to the main thread. Errors are reported and the runnable is dropped.
     */
    public void postRunnable(final Runnable runnable) {
        try
        {
            Handler h = getUiHandler();

            h.post(runnable);
        }
        catch (Exception e)
        {
            AsgardEngine.reportError(e);
        }
    }

    public void postRunnableDelayed(final Runnable runnable, int delayMS)
    {
        try
        {
            Handler h = getUiHandler();

            h.postDelayed(runnable, delayMS);
        }
        catch (Exception e)
        {
            AsgardEngine.reportError(e);
        }
    }

    /**
     * Pops the first step and posts it to the helper thread after 10 ms. An empty list ends the
     * chain. Example with steps A and B: A is posted, runs, then calls runInitStep, which posts B.
     * After B the list is empty and the call returns.
     */
    void runInitStep()
    {
        if (m_initSteps.size() <= 0)
            return;

        Runnable r = m_initSteps.get(0);

        m_initSteps.remove(0);

        postRunnableDelayedCore(r, 10);
    }

    static HandlerThread m_handlerThread;
    static Handler m_helperHandler;

    /**
     * Creates the helper thread on first use and returns null if that fails.
     */
    static Handler getHelperHandler()
    {
        try
        {
            if (m_helperHandler == null)
                initHelperHandler();

            return m_helperHandler;
        }
        catch (Exception e)
        {
            AsgardEngine.reportError(e);
            return null;
        }
    }

    /**
     * Starts a background looper thread named ASCoreHelper. Later calls return early while the
     * handler exists.
     */
    public static void initHelperHandler()
    {
        if (m_helperHandler != null)
            return;

        m_handlerThread = new HandlerThread("ASCoreHelper");
        m_handlerThread.start();
        m_helperHandler = new Handler(m_handlerThread.getLooper());
    }

    /**
     * Returns true only when the runnable was queued. It returns false when no handler exists or
     * post refuses it, for example after the looper has quit.
     */
    public static boolean postRunnableCore(Runnable r)
    {
        try
        {
            Handler h = getHelperHandler();

            if (h != null)
            {
                return h.post(r);
            }
        }
        catch (Exception ee)
        {
            AsgardEngine.reportError(ee);
        }

        return false;
    }

    public static void postRunnableDelayedCore(Runnable r, int delayMS)
    {
        try
        {
            Handler h = getHelperHandler();

            if (h != null && h.postDelayed(r, delayMS))
                return;
        }
        catch (Exception ee)
        {
            AsgardEngine.reportError(ee);;
        }

        // If posting is impossible, the runnable runs at once on the calling thread and the delay
        // is ignored.
        try
        {
            r.run();
        }
        catch (Exception e)
        {
            AsgardEngine.reportError(e);
        }
    }

    /**
     * Prefers the helper thread and falls back to running synchronously on the caller's thread. A
     * null runnable is ignored.
     */
    static void runAsync(Runnable r)
    {
        if (r == null)
            return;

        try
        {
            if (postRunnableCore(r))
                return;
        }
        catch (Exception e)
        {
            AsgardEngine.reportError(e);
        }


        try
        {
            r.run();
        }
        catch (Exception e2)
        {
            AsgardEngine.reportError(e2);
        }
    }

    public void appIsLoaded()
    {
        // The engine's orientation is applied on the UI thread.
        runOnUiThread(() -> AsgardEngine.instance.applyOrientation());
    }

    void addInitStep(Runnable r, boolean mainThread)
    {
        // The wrapper reports any exception from the step and then always advances the chain. With
        // mainThread true, runOnUiThread only posts r when called off the main thread, so the next
        // step can be scheduled before r has finished.
        m_initSteps.add(() -> {
            try
            {
                if (mainThread)
                    runOnUiThread(r);
                else
                    r.run();
            }
            catch (Exception e)
            {
                AsgardEngine.reportError(e);
            }

            runInitStep();});
    }

    public void showConsentDialog() {

        // With no loaded form there is nothing to show, so the check finishes.
        if (m_consentForm == null)
        {
            consentCheckFinished();
            return;
        }

        runOnUiThread(() -> {
        try
        {
            m_consentForm.show(m_context,
            formError -> {
                // When the form is dismissed, the form is reloaded. loadForm shows it again if
                // consent is still REQUIRED, otherwise it finishes the check.
                loadForm();
                logConsentError(formError);
            });
        }
        catch (Exception e)
        {
            AsgardEngine.reportError(e);
            consentCheckFinished();
        }
        });
    }

    public boolean hasConsentDialog()
    {
        return (m_consentForm != null);
    }

    public void setLoadProgress(int count, int max)
    {
        // Progress is only logged. Nothing on screen changes.
        AsgardEngine.logVerbose(TAG, "loaded " + count + " of " + max);
    }

    public RelativeLayout layout() {
        return m_relativeLayout;
    }

    public ASView view() {
        return m_view;
    }

    public boolean isFullscreen() {
        return m_fullscreen;
    }
}
