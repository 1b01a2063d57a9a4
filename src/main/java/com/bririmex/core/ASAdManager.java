/*
 * Manages the mobile ad SDK's banner and interstitial ads for the app, routing every SDK call
 * through ASCore's activity and a shared background HandlerThread. init() configures content
 * rating and test devices, initializes MobileAds, and only in its completion callback sets
 * m_isInit and schedules banner view creation and the interstitial helper, so most other methods
 * return early until then. The banner goes through initAdView, addToLayout and loadAdIntoView;
 * ASFullScreenAd keeps one interstitial loaded, retries failed loads on a delay and falls back to
 * in-house interstitials when none is ready. Ad freshness is measured in whole minutes from
 * getCurrentTime() and loaded ads expire after 50 minutes.
 */
package com.bririmex.core;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Holds static flags shared by all instances (init state, sound, banner placement, helper thread)
 * plus per-instance banner view, sizes and the interstitial helper.
 */
public class ASAdManager {

   /**
    * Called from the constructor, so the adaptive size is fixed for this instance's lifetime.
    * m_adWidth actually receives the banner's height in pixels, and bannerSize() later uses that
    * value as the layout height; the log line prints that height first and then the width.
    */
   void initBannerSize () {
        log("initBannerSize");
        m_adSize = getAdaptiveAdSize();
        m_adWidth = m_adSize.getHeightInPixels(ASCore.core.context());
        int width = m_adSize.getWidthInPixels(ASCore.core.context());
        ASCore.log(TAG,"banner size = "+m_adWidth + "x" + width );
    }

    public static boolean isInit() {
        return m_isInit;
    }
    public static boolean isUseSound() {return m_useSound;}


    /**
     * Picks the anchored adaptive size from ASCore's orientation setting: 0 uses the shorter
     * screen side, 1 the longer side, any other value the current width, each converted to dp. For
     * example a 1080x2400 screen at density 2.625 in mode 0 gives 1080 / 2.625 = 411 dp after
     * truncation. Any exception is reported and the standard BANNER size is returned instead.
     */
    private AdSize getAdaptiveAdSize() {
        AdSize ret = AdSize.BANNER;
        try {
            Display display = ASCore.core.context().getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            float density = outMetrics.density;

            if (ASCore.core.m_screenOrientation == 0) {
                // Portrait mode
                float adWidthPixels = (float)Math.min(outMetrics.widthPixels,outMetrics.heightPixels);
                int adWidth = (int) (adWidthPixels / density);
                ret = AdSize.getPortraitAnchoredAdaptiveBannerAdSize(ASCore.core.context(), adWidth);
            } else if (ASCore.core.m_screenOrientation == 1) {
                // Landscape mode
                float adWidthPixels = (float)Math.max(outMetrics.widthPixels,outMetrics.heightPixels);
                int adWidth = (int) (adWidthPixels / density);
                ret = AdSize.getLandscapeAnchoredAdaptiveBannerAdSize(ASCore.core.context(), adWidth);
            } else {
                // Both mode
                // Use the current screen width for the ad width.
                float adWidthPixels = (float)outMetrics.widthPixels;
                int adWidth = (int) (adWidthPixels / density);
                ret = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ASCore.core.context(), adWidth);
            }

        } catch (Exception e) {
            ASCore.sendBug(e);
        }
        return ret;
    }

    /**
     * Every banner and interstitial load builds a fresh, empty request; no targeting or extras are
     * added here.
     */
    public AdRequest getRequest() {
        AdRequest adRequest = new AdRequest.Builder().build();
        return adRequest;
    }

    /**
     * Creates the banner view at most once and only for ad unit ids longer than 10 characters. The
     * view is not placed yet: m_isBannerViewInit stays false until addToLayout attaches it, which
     * in turn lets loadAdIntoViewIntern start requests. Attaching happens through ASCore on the UI
     * thread at the end.
     */
    void initAdView () {
        if (m_view != null) {
            return;
        }
        if (m_adId.length() <= 10) {
            return;
        }
        m_isBannerViewInit = false;

        ASCore.log(TAG,"Init banner view");

        m_view = new AdView(ASCore.core.context());
        m_view.setAdUnitId(m_adId);
        m_view.setAdSize(m_adSize);

        m_view.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                ASCore.core.setAdVisible(false);
                if (ASCore.isDebug()) {
                    try {
                        String name = "UNKNOW";
                        switch (adError.getCode()) {
                            case 0:
                                name = "INTERNAL_ERROR";
                                break;
                            case 1:
                                name = "INVALID_REQUEST";
                                break;
                            case 2:
                                name = "NETWORK_ERROR";
                                break;
                            case 3:
                                name = "NO_FILL";
                                break;
                        }
                        ASCore.log(TAG, "banner ad failed to load \nName: " + name + "\nDomain: " + adError.getDomain() + "\nMessage: " + adError.getMessage() + "\nCode: " + adError.getCode());
                    } catch (Exception e) {
                        ASCore.logE(TAG, "error while getting LoadAdError");
                    }
                }
                m_adBannerLoaded = false;
                m_lastBannerLoadedTime = -1L;
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                useSound(m_useSound);

                m_lastBannerLoadedTime = getCurrentTime();
                m_adBannerLoaded = true;
                ASCore.core.setAdVisible(true);
                if (ASCore.isDebug()) {
                    try {
                        if (m_view != null && m_view.getResponseInfo() != null && m_view.getResponseInfo().getMediationAdapterClassName() != null) {
                            ASCore.log(TAG,"banner ad loaded ("+m_view.getResponseInfo().getMediationAdapterClassName()+")");
                            ASCore.log(TAG,"Banner view visible : "+ (m_view.getVisibility() == View.VISIBLE));

                            Rect bounds = new Rect();
                            m_view.getGlobalVisibleRect(bounds);

                            ASCore.log(TAG,"Banner view rect : "
                                +bounds.left+", "
                                +bounds.top+", "
                                +bounds.width()+", "
                                +bounds.height()
                            );
                        }
                    } catch (Exception e) {}
                }
            }
        });

        runOnUiThread(() -> ASCore.core.addAdMobToView());
    }

    /**
     * Returns the wall clock in whole minutes: dividing milliseconds by 20000 and then by 3 equals
     * dividing by 60000, so 120000 ms gives 6 and then 2. Integer division truncates, so two times
     * in the same minute compare equal.
     */
    long getCurrentTime() {
        try {
            return Calendar.getInstance().getTimeInMillis() / 20000 / 3;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A loaded banner counts as valid for 50 minutes; for example loaded at minute 1000 and
     * checked at minute 1051 gives 51, which is over the limit, so loadAdIntoViewIntern requests a
     * new ad. The absolute value keeps a clock moved backwards from producing a negative age.
     */
    boolean isBannerAdValid() {

        if (!m_adBannerLoaded) {
            return false;
        }

        long timeInMinutes = getCurrentTime();
        timeInMinutes = Math.abs(timeInMinutes-m_lastBannerLoadedTime);
        ASCore.log(TAG, "banner ad loaded before "+timeInMinutes+" min");

        if (timeInMinutes > 50) {
            return false;
        }
        return true;
    }

    /**
     * Inner helper that owns one interstitial for a given ad unit id. It starts loading from its
     * constructor, retries failures through reloadAd, drops ads older than 50 minutes, and reports
     * each show, dismiss or failure to ASCore.setInterstitialFinished so the caller can continue.
     */
    class ASFullScreenAd {

        static final String TAG = "AdManagerInterstitial";
        /**
         * Default retry delay in milliseconds, overridden in seconds by remote config in reloadAd.
         */
        final int INTERSTITIAL_AD_TIME_TO_WAIT_BEFORE_TRY_AGAIN = 30000;
        /**
         * Set while a delayed retry is pending so repeated failures schedule only one retry at a
         * time; resume() clears it.
         */
        boolean m_reloadInterstitialActive = false;
        long m_lastLoadedTime = -1;
        /**
         * Minute of the last show or dismiss; -1 makes the first resume() treat the last show as
         * long ago.
         */
        long m_lastShowTime = -1;

        InterstitialAd m_ad;
        String m_adID;

        /**
         * Same 50 minute freshness rule as the banner, measured from m_lastLoadedTime.
         */
        boolean isInterstitialAdValid() {

            if (m_ad == null ) {
                return false;
            }

            long timeInMinutes = getCurrentTime();
            timeInMinutes = Math.abs(timeInMinutes-m_lastLoadedTime);
            ASCore.log(TAG, "interstitial ad loaded before "+timeInMinutes+" min");

            if (timeInMinutes > 50) {
                return false;
            }
            return true;
        }

        /**
         * Moves the load onto the UI thread and reports any exception instead of letting it escape
         * the runnable.
         */
        void loadAd() {
            ASCore.log(TAG, "loadAd");
            runOnUiThread(() -> {
                try {
                    loadAdInt();
                } catch (Exception e) {
                    ASCore.sendBug(e);
                }

            });
        }

        /**
         * Does nothing before SDK init or while an ad is already held, so repeated calls never
         * stack up a second loaded ad.
         */
        void loadAdInt() {

            if (!m_isInit) {
                return;
            }

            if (m_ad != null) {
                return;
            }

            ASCore.log(TAG, "loadAdInt");

            InterstitialAd.load(
                    ASCore.core.context(),
                    m_adID,
                    getRequest(),
                    new InterstitialAdLoadCallback() {

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            m_ad = null;
                            if (ASCore.isDebug()) {
                                try {
                                    String name = "UNKNOW";
                                    String description = "NA";
                                    switch (loadAdError.getCode()) {
                                        case 0:
                                            name = "INTERNAL_ERROR";
                                            description = "Something happened internally; for instance, an invalid response was received from the ad server.";
                                            break;
                                        case 1:
                                            name = "INVALID_REQUEST";
                                            description = "The ad request was invalid; for instance, the ad unit ID was incorrect.";
                                            break;
                                        case 2:
                                            name = "NETWORK_ERROR";
                                            description = "The ad request was unsuccessful due to network connectivity.";
                                            break;
                                        case 3:
                                            name = "NO_FILL";
                                            description = "The ad request was successful, but no ad was returned due to lack of ad inventory.";
                                            break;
                                    }
                                    ASCore.log(TAG,"interstitial ad failed to load \nName: "+name+"\nDomain: "+loadAdError.getDomain()+"\nMessage: "+loadAdError.getMessage()+"\nCode: "+loadAdError.getCode() + "\nDescription: " + description);
                                } catch (Exception e) {
                                    ASCore.logE(TAG,"error while getting LoadAdError");
                                }
                            }

                            reloadAd();
                        }

                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            m_ad = interstitialAd;
                            m_lastLoadedTime = getCurrentTime();
                            if (ASCore.isDebug()) {
                                try {
                                    if (m_ad.getResponseInfo().getMediationAdapterClassName() != null) {
                                        ASCore.log(TAG,"interstitial ad loaded ("+m_ad.getResponseInfo().getMediationAdapterClassName()+")");
                                    }
                                } catch (Exception e) {}
                            }
                        }
                    });
        }

        /**
         * Schedules one delayed loadAd on the helper thread. Remote config gives the delay in
         * seconds, which is converted to milliseconds and clamped to at least 10 seconds: the
         * default 30000 ms is sent as 30, a remote value of 30 gives 30000 ms and a remote value
         * of 5 gives 5000 and then 10000.
         */
        void reloadAd() {
            ASCore.log(TAG,"reloadAd");
            try {
                if (!m_reloadInterstitialActive) {
                    m_reloadInterstitialActive = true;
                    ASCore.log(TAG,"reloadAd start");

                    int timeToWait = INTERSTITIAL_AD_TIME_TO_WAIT_BEFORE_TRY_AGAIN;
                    timeToWait = ASCore.getRemoteConfigValue("INTERSTITIAL_AD_TIME_TO_WAIT_BEFORE_TRY_AGAIN",timeToWait/1000) * 1000;
                    timeToWait = Math.max(timeToWait,10000);
                    postRunnableDelayed("ASFullScreenAd reloadAd",() -> {
                        // The flag is cleared before loading so a failure from this load can
                        // schedule the next retry.
                        m_reloadInterstitialActive = false;
                        loadAd();
                    },timeToWait);

                }
            } catch (Exception e) {
                ASCore.sendBug(e);
            }
        }

        /**
         * Loading starts immediately on construction; init() creates this helper only after
         * MobileAds has finished initializing, so m_isInit is already true.
         */
        ASFullScreenAd(@NonNull String adID) {
            m_adID = adID;
            m_ad = null;
            loadAd();
        }

        /**
         * On app resume a stale ad is dropped. If no ad is held and the last show was more than
         * one minute ago (or never happened, since m_lastShowTime is -1), it loads at once;
         * otherwise it waits the retry delay so an ad is not requested right after one was shown.
         */
        public void resume() {
            try {
                ASCore.log(TAG,"resume");
                m_reloadInterstitialActive = false;
                if (m_ad != null) {
                    if (!isInterstitialAdValid()) {
                        m_ad = null;
                        ASCore.log(TAG, "invalidate interstitial ad");
                    }
                }
                if (m_ad == null) {
                    long diff = getCurrentTime() - m_lastShowTime;
                    if (Math.abs(diff) > 1) {
                        loadAd();
                    } else {
                        reloadAd();
                    }
                }
            } catch (Exception e) {
                ASCore.sendBug(e);
            }
        }

        /**
         * A stale ad is dropped and a reload is posted to the helper thread with a 1 ms delay,
         * after which the method falls through to the fallback interstitial. Only a fresh ad
         * reaches the UI thread.
         */
        public void showFullscreenAd () {

            if (m_ad != null ) {
                if (!isInterstitialAdValid()) {
                    ASCore.log(TAG, "invalidate interstitial ad");
                    m_ad = null;
                    postRunnableDelayed("ASFullScreenAd showFullscreenAd",() -> loadAd(),1);
                }
            }

            if (m_ad == null) {
                noInterstitialLoaded();
                return;
            }

            runOnUiThread(() -> {

                    try {

                        // Checked again on the UI thread because a callback may have cleared m_ad
                        // between posting and running.
                        if (m_ad == null) {
                            loadAd();
                            noInterstitialLoaded();
                            return;
                        }

                        ASCore.log(TAG,"show interstitial ad");
                        useSound(m_useSound);

                        m_ad.setFullScreenContentCallback(
                                new FullScreenContentCallback() {
                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        ASCore.log(TAG,"onAdDismissedFullScreenContent");
                                        ASCore.core.setInterstitialFinished();
                                        m_lastShowTime = ASAdManager.this.getCurrentTime();
                                    }

                                    @Override
                                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                        ASCore.log(TAG,"onAdFailedToShowFullScreenContent");
                                        // A failed show keeps the game flowing by still reporting
                                        // the interstitial as finished; the broken ad is dropped
                                        // and a new load is scheduled.
                                        m_ad = null;
                                        reloadAd();
                                        ASCore.core.setInterstitialFinished();
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        ASCore.log(TAG,"onAdShowedFullScreenContent");
                                        m_ad = null;
                                        m_lastShowTime = ASAdManager.this.getCurrentTime();
                                    }
                                });

                                // Any exception while showing still reports the interstitial as
                                // finished so the caller is not left waiting.
                                m_ad.show(ASCore.core.context());

                    } catch (Exception e) {
                        ASCore.sendBug(e);
                        ASCore.core.setInterstitialFinished();
                    }
            });
        }

        /**
         * Only releases the reference; a pending retry posted by reloadAd still runs later.
         */
        public void destroy() {
              m_ad = null;
        }
    }

   
    /**
     * Forwards to the optional plugin's applyAge method; nothing happens when the plugin class is
     * absent.
     */
    public static void applyAge() {
        try {
            callPlugin("applyAge");
        } catch (Exception e) {
            ASCore.sendBug(e);
        }
    }

    /**
     * Forwards to the optional plugin's applyConsent method in the same way.
     */
    public static void applyConsent() {
        try {
            callPlugin("applyConsent");
        } catch (Exception e) {
            ASCore.sendBug(e);
        }
    }

    /**
     * Looks up ASAdManagerPlugin by name, creates a new instance with its no-argument constructor
     * and calls the named public no-argument method. Every exception, including a missing class or
     * method, is swallowed here, so the try blocks around callers never see plugin errors.
     */
    static void callPlugin(String methodName) {
        try {
            Class<?> pluginClass = Class.forName("com.bririmex.core.ASAdManagerPlugin");
            Method method = pluginClass.getMethod(methodName);
            Object object = pluginClass.newInstance();
            method.invoke(object);
        } catch (Exception e) {
        }
    }


    // ############################################################################################
    // internals
    // ############################################################################################

      static Handler m_helperHandler;
      /**
       * Background thread and its Handler shared by all instances; created lazily under
       * Handler_LOCK and torn down by destroy().
       */
      static HandlerThread m_handlerThread;
      static final Object Handler_LOCK = new Object();


    static void log(String method) {
        ASCore.logV(TAG,method);
    }

    static final String TAG = "AdManager";

    static boolean m_isInit= false;
    /**
     * True between the start of init() and the SDK completion callback, so a second init() call
     * during that window is ignored.
     */
    static boolean m_isInitintializing= false;
    /**
     * Stored even before init so later calls from load callbacks and resume can apply it to the
     * SDK.
     */
    static boolean m_useSound= false;
    /**
     * Set by addToLayout once the banner view is placed; loadAdIntoViewIntern requests nothing
     * while it is false.
     */
    static boolean m_isBannerViewInit = false;

    private AdView  m_view = null;
    private boolean m_adBannerLoaded = false;
    long m_lastBannerLoadedTime = -1L;
    int m_adWidth = 0;
    AdSize  m_adSize = null;
    ASFullScreenAd m_fullscreen = null;
    String m_adId;
    String m_fullscreenAdID;

    /**
     * Stores both ad unit ids, sizes the banner and starts the helper thread; the SDK itself is
     * not touched until init() is called. The static init flags are reset here for every new
     * instance.
     */
    public ASAdManager(String adID_banner,String adID_fullscreen) {
        log("create");
        m_isInit= false;
        m_isInitintializing= false;
        m_adId = adID_banner;
        m_fullscreenAdID = adID_fullscreen;
        initBannerSize ();
        initHelperHandler();
    }

    /**
     * The null check inside the lock makes concurrent callers create only one thread;
     * getHelperHandler checks without the lock first and relies on this second check.
     */
    static void initHelperHandler() {
        synchronized (Handler_LOCK) {
            if (m_helperHandler != null) {
                return;
            }
            log("initHelperHandler");
            m_handlerThread = new HandlerThread("ASCoreAds");
            m_handlerThread.start();
            m_helperHandler = new Handler(m_handlerThread.getLooper());
        }
    }

    static Handler getHelperHandler() {
        if (m_helperHandler == null) {
            initHelperHandler();
        }
        return m_helperHandler;
    }

    /**
     * Wraps the runnable so an exception inside it is reported with errorDescription in the
     * message. When no handler exists or postDelayed returns false, the wrapped runnable runs at
     * once on the caller's thread instead of being lost.
     */
    public static void postRunnableDelayed(String errorDescription,Runnable runnable, int time) {
       try {
           Runnable runnable1 = () -> {
               try {
                   runnable.run();
               } catch (Exception e) {
                   ASCore.sendBug(new Exception("Error at " + errorDescription + "\n Message:" + e.getMessage(), e));
               }
           };
           Handler handler = getHelperHandler();
           if (handler == null) {
               runnable1.run();
           } else {
               if (!handler.postDelayed(runnable1, time)) {
                   runnable1.run();
               }
           }
       } catch (Exception e) {
           ASCore.sendBug(e);
       }
    }

    /**
     * The SDK's app-muted flag is the inverse of useSound, so passing false mutes ads. Before init
     * only the stored value changes; the plugin is also notified afterwards.
     */
    public static void useSound(boolean useSound) {

        m_useSound = useSound;

        if (!m_isInit) {
            return;
        }

        boolean hasSound = !useSound;

        try {
            MobileAds.setAppMuted(hasSound);
        } catch (Exception e) {
            ASCore.logV(TAG,"ERROR "+e.getMessage());
        }

        try {
            callPlugin("updateSoundSettings");

        } catch (Exception e) {
            ASCore.sendBug(e);
        }
    }

    /**
     * Places the banner view into the given layout, or only updates its layout params when layout
     * is null. The first call after init merely creates the view and returns, so placement needs a
     * later call once m_view exists.
     */
    public void addToLayout(RelativeLayout layout,int align) {
                
        log("addToLayout");

        if (m_adId == null) {
            return;
        }
        if (m_adId.length() <= 10) {
            return;
        }
        if (!m_isInit) {
            return;
        }

        if (m_view == null) {
            initAdView();
            return;
        }

        RelativeLayout.LayoutParams rel = new RelativeLayout.LayoutParams (
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Align 0 puts the banner at the top, any other value at the bottom. When a bottom safe
        // inset exists the banner is positioned by top margin instead of a bottom rule: a 2000 px
        // tall view, 150 px banner and 80 px inset give a top margin of 1770.
        if (align == 0) {
            if (ASCore.core.safeAreaTop() > 0) {
                rel.leftMargin = 0;
                rel.topMargin = ASCore.core.safeAreaTop();
            } else {
                rel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
        } else {
            if (ASCore.core.safeAreaBottom() > 0) {
                rel.leftMargin = 0;
                int basePosY = ASCore.core.safeAreaBottom();
                rel.topMargin = ASCore.core.context().view().getHeight()-bannerSize()-basePosY;
            } else {
                rel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }
        rel.height = bannerSize();
        rel.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        if (layout != null) {
            layout.addView(m_view, rel);
        } else {
            m_view.setLayoutParams(rel);
        }
        // Marks the view as placed so loads may start; it stays hidden when the app is not
        // configured to start with a banner, and the load below is deferred 50 ms on the helper
        // thread.
        m_isBannerViewInit = true;
        if (!ASCore.core.isStartWithAdBanner()) {
            m_view.setVisibility(View.GONE);
        }
        loadAdIntoView();
    }

    /**
     * Only acts once a banner view exists, reapplying alignment and safe-area margins through
     * addToLayout with a null layout.
     */
    public void resetBanner (RelativeLayout layout, int align) {
        if (m_view == null) {
            return;
        }
        addToLayout(null,align);
    }

    /**
     * Uses the adaptive height stored in m_adWidth, or 50 dp when it is not positive, for example
     * 150 px at density 3.
     */
    public int bannerSize() { 
        int size = m_adWidth;
        if (size <= 0) {
            size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, ASCore.core.context().getResources().getDisplayMetrics());
        }
        ASCore.log(TAG,"ret banner size = "+size);
        return size;
        
    }

    /**
     * Prefers the activity's UI thread; without an activity it posts to the banner view's handler,
     * and if that is also unavailable it runs the action on the current thread.
     */
    void runOnUiThread(Runnable action) {
        if (ASCore.core != null) {
            if (ASCore.core.context() != null) {
                ASCore.core.context().runOnUiThread(action);
                return;
            }
        }

        if (!runWithViewHandler(action)) {
           try {
               action.run();
           } catch (Exception e) {
               ASCore.sendBug(e);
           }
       }
    }

    /**
     * Returns false when the view is missing or not attached to a window, since a detached view
     * has no handler.
     */
    boolean runWithViewHandler(Runnable action) {
        if (m_view == null) {
            return false;
        }
        if (m_view.getHandler() == null) {
            return false;
        }
        m_view.getHandler().post(action);
        return true;
    }

    /**
     * Starts SDK initialization once; both flags guard against repeat calls and at least one ad id
     * must be non-empty. Request configuration and the plugin's preInit run before
     * MobileAds.initialize, because they must be in place for the SDK's first requests.
     */
    public void init() {
        log("init");

       if (m_isInit) {
           return;
       }

       if (m_isInitintializing) {
           return;
       }

        m_isInitintializing = true;

        if (m_adId.length() == 0 && m_fullscreenAdID.length() == 0) {
           ASCore.logE(TAG,"Missing Ad ids");
            m_isInitintializing = false;
           return;
        }

        log("init Ad networks");

        try {

            RequestConfiguration.Builder frcb = new RequestConfiguration.Builder();
            // Content rating is G unless ASAge reports an adult, which raises it to MA.
            frcb.setMaxAdContentRating("G");
            if (!ASAge.isAdult()) {
                frcb.setMaxAdContentRating("G");
            } else {
                frcb.setMaxAdContentRating("MA");
            }

            if (ASCore.isDebug()) {
                List<String> include = Arrays.asList("DC2FFEDA56285F09C195126874923812");
                frcb.setTestDeviceIds(include);
            }
            RequestConfiguration requestConfiguration = frcb.build();
            MobileAds.setRequestConfiguration(requestConfiguration);

        } catch (Exception e) {
            ASCore.sendBug(e);
        }

        try {

            try {
                callPlugin("preInit");
            } catch (Exception e) {
                ASCore.sendBug(e);
            }

            log("MobileAds.initialize");
            // Everything that needs the SDK is started from this completion callback: the plugin's
            // postInit, adapter status logging in debug builds, the init flags, then banner view
            // creation after 50 ms and the interstitial helper after 100 ms. The interstitial
            // needs an id longer than 5 characters, while the banner's own check requires more
            // than 10.
            MobileAds.initialize(ASCore.core.context(), initializationStatus -> {
                log("MobileAds initialization complete");

                try {
                    callPlugin("postInit");
                } catch (Exception e) {
                    ASCore.sendBug(e);
                }

                try {
                    if (ASCore.isDebug()) {
                        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                        for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
                            try {
                                String adapter = entry.getKey();
                                String description = entry.getValue().getDescription();
                                int latency = entry.getValue().getLatency();
                                String state = "NOT_READY";
                                if (entry.getValue().getInitializationState() == AdapterStatus.State.READY) {
                                    state = "READY";
                                }
                                ASCore.log(TAG, "Network state => Network: " + adapter + " State:" + state + " Latency:" + latency + "ms Description:" + description);
                            } catch (Exception e) {
                                ASCore.logE(TAG, "error while show status");
                            }
                        }
                    }
                }
                catch (Exception e) {
                    ASCore.logE(TAG, "error while show status");
                }
                m_isInitintializing = false;
                m_isInit = true;
                postRunnableDelayed("initAdView after MobileAds.initialize",() -> initAdView(),50);
                if (m_fullscreenAdID.length() > 5) {
                    postRunnableDelayed("initFullScreenAd after MobileAds.initialize", () -> initFullScreenAd(), 100);
                }
            });
        } catch (Exception e) {
            // A synchronous failure clears the in-progress flag so init() can be tried again.
            m_isInitintializing = false;
            ASCore.sendBug(e);
        }
    }

    /**
     * Checks the id length itself as well, so a direct call with a short id creates nothing.
     */
    void initFullScreenAd() {
        if (m_fullscreenAdID.length() > 5) {
            try {
                ASCore.log(TAG,"init InterstitialAds");
                m_fullscreen = new ASFullScreenAd(m_fullscreenAdID);
            } catch (Exception e) {
                ASCore.sendBug(e);
            }
        }
    }

    /**
     * Defers the load by 50 ms on the helper thread so callers on the UI thread return first.
     */
    void loadAdIntoView() {
        postRunnableDelayed("loadAdIntoViewIntern",() -> loadAdIntoViewIntern(),50);
    }

    /**
     * Requests a banner only after init and placement, and only when the view is not already
     * loading and has no ad younger than 50 minutes, so repeated calls do not replace a fresh ad.
     */
    void loadAdIntoViewIntern() {
        if (!m_isInit) {
            return;
        }
        if (!m_isBannerViewInit) {
            return;
        }
        runOnUiThread(() -> {
            try {
                if (m_view == null) {
                    return;
                }
                if (!m_view.isLoading()) {
                    if (!isBannerAdValid()) {
                        m_view.loadAd(getRequest());
                    }
                } else {
                    ASCore.log(TAG, "ad banner is already loading an ad");
                }
            } catch (Exception e) {
                ASCore.sendBug(e);
            }
        });
    }

    /**
     * Fallback chain when no network interstitial is ready: the in-house interstitial, then an
     * in-app interstitial, otherwise ASInterstitial.showInterstitial.
     */
    void noInterstitialLoaded() {
        if (ASNativeCore.hasASInterstitial()) {
            ASCore.core.showASInterstitial();
        } else
        if (ASNativeCore.hasInAppInterstitial()) {
            ASCore.core.showInAppInterstitial();
        } else {
            ASInterstitial.showInterstitial();
        }
    }

    /**
     * Before the interstitial helper exists the fallback interstitial is shown directly.
     */
    public void showFullscreenAd() {
        if (m_fullscreen != null) {
            m_fullscreen.showFullscreenAd();
        } else {
            noInterstitialLoaded();
        }
    }

    /**
     * Pauses only the banner view; the interstitial helper has no pause handling.
     */
    public void pause() {
        log("pause");
        try {
            if (m_view != null) {
                m_view.pause();
            }
        } catch (Exception e) {
            ASCore.sendBug(e);
        }
    }

    /**
     * Lets the interstitial helper refresh or reload its ad, then resumes the banner and clears
     * its loaded state so a visible banner always requests a new ad after returning to the app.
     * Sound settings are reapplied last.
     */
    public void resume() {
        if (!m_isInit) {
            return;
        }
        log("resume");
        try {
            if (m_fullscreen != null) {
                m_fullscreen.resume();
            }
        } catch (Exception e) {
            ASCore.sendBug(e);
        }
        try {
            if (m_view != null) {
                runOnUiThread(() -> {
                    if (m_view == null) {
                        return;
                    }
                    m_view.resume();
                    m_lastBannerLoadedTime = -1;
                    m_adBannerLoaded = false;
                    if (m_view.getVisibility() == View.VISIBLE) {
                        loadAdIntoView();
                    }
                });
            }
            useSound(m_useSound);
        } catch (Exception e) {
            ASCore.sendBug(e);
        }
    }

    /**
     * Hiding only changes visibility. Showing also brings the banner to the front, requests an ad
     * if the current one is missing or stale, and reapplies sound.
     */
    public void hideAdView(boolean hide) { 

        try {
            if (hide) {
                runOnUiThread(() -> {
                    try {
                        if (m_view != null) {
                            m_view.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        ASCore.sendBug(e);
                    }
                });
            } else {
                runOnUiThread(() -> {
                    try {
                        if (m_view != null) {
                            m_view.setVisibility(View.VISIBLE);
                            m_view.bringToFront();
                            loadAdIntoView();
                        }
                        useSound(m_useSound);
                    } catch (Exception e) {
                        ASCore.sendBug(e);
                    }
                });
            }
        } catch (Exception e) {
            ASCore.logE(TAG, "Error while hiding/showing ad view");
            ASCore.sendBug(e);
        }
    }

    /**
     * Releases the interstitial and banner, then quits the shared helper thread. Because the
     * handler fields are static, later posts from any instance see a null handler and create a new
     * thread through getHelperHandler.
     */
    public void destroy() {
        log("destroy");

        try {
            if (m_fullscreen != null) {
                m_fullscreen.destroy();
                m_fullscreen = null;
            }
        } catch (Exception e) {
            ASCore.log(TAG,"can't destroy fullscreen ad");
        }

        try {
            m_isBannerViewInit = false;
            if (m_view != null) {
                m_view.destroy();
                m_view = null;
            }
        } catch (Exception e) {
            ASCore.log(TAG,"can't destroy ad view");
        }

        try {
            m_handlerThread.quit();
            m_handlerThread = null;
            m_helperHandler = null;
        } catch (Exception e) {
            ASCore.logE(TAG,"can not stop helper thread");
        }
    }
   
}
