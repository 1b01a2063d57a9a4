/*
 * Manages a Google Mobile Ads banner and interstitials, with AppLovin settings and custom
 * networks. A banner is created on first placement and loaded only once the SDK is initialized.
 * The initialization callback sets the shared static flags and then creates the interstitial
 * manager, so interstitial calls are no-ops before that. Load failures schedule at most one
 * delayed retry per ad type. The static soundOn value is stored at any time but applied to the SDK
 * only after initialization, and it is re-applied whenever an ad loads, shows or resumes.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.applovin.mediation.AppLovinExtras;
import com.applovin.mediation.ApplovinAdapter;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.bririmex.core.ASAge;
import com.bririmex.core.ASInterstitial;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.Map;

public class AdManager
{
    /**
     * The single AdView, created lazily by addBannerToLayout and reused on every later placement;
     * the null checks elsewhere treat a null value as "no banner configured yet".
     */
    public AdView bannerView = null;
    public boolean bannerShown = false;
    public boolean bannerLoaded = false;

    /**
     * Ad unit ids given to the constructor; an empty string for both makes initialize log an error
     * and stop before any SDK setup.
     */
    public String bannerAdUnitId = "";
    public String interstitialAdUnitId = "";

    public InterstitialManager interstitial = null;
    /**
     * Guards the banner retry so that repeated load failures keep at most one delayed
     * tryLoadBanner pending; the runnable clears it before retrying. The default delay is 20000
     * ms.
     */
    public boolean retryScheduled = false;
    public int retryDelayMillis = 1000 * 20;

    /**
     * Static, so these flags are shared by every AdManager instance, and the constructor resets
     * both even if an earlier instance already initialized the SDK.
     */
    public static boolean sdkInitialized = false;
    public static boolean initializing = false;

    // the SDKs are muted while this is false
    public static boolean soundOn = false;

    /**
     * Pixel height of the adaptive size chosen for the current view; while it is 0,
     * getBannerHeight falls back to 50 dp.
     */
    public int bannerHeight = 0;

    public AdManager(String bannerId, String interstitialId)
    {
        sdkInitialized = false;
        initializing = false;

        bannerAdUnitId = bannerId;
        interstitialAdUnitId = interstitialId;

        // In debug mode both ids are replaced with fixed ad unit ids before any view or request
        // uses them.
        if(AsgardEngine.isDebugEnabled())
        {
            bannerAdUnitId = "ca-app-pub-3940256099942544/6300978111";
            interstitialAdUnitId = "ca-app-pub-3940256099942544/1033173712";
        }
    }

    public void addBannerToLayout(RelativeLayout bannerContainer, int position)
    {
        // A null id, or one of 10 characters or fewer, is treated as no banner: no view is created
        // and nothing loads.
        if( bannerAdUnitId == null || bannerAdUnitId.length() <= 10 ) return;

        // newView ensures that the size, listener and initial visibility are set only once per
        // AdView, so later calls only reposition it.
        boolean newView = false;
        if (bannerView == null)
        {
            AsgardEngine.logInfo("AdManager","Init ad view");
            bannerView = new AdView(AsgardEngine.instance.getActivity());
            bannerView.setAdUnitId(bannerAdUnitId);

            // The size is fixed when the view is created; later calls for a new position reuse it
            // and do not recompute the width.
            AdSize adSize = getAdaptiveBannerSize();
            bannerHeight = adSize.getHeightInPixels(AsgardEngine.instance.getActivity());
            int bannerWidth = adSize.getWidthInPixels(AsgardEngine.instance.getActivity());

            bannerView.setAdSize(adSize);
            AsgardEngine.logInfo("AdManager","set new banner size = " + bannerHeight + "x" + bannerWidth);

            newView = true;
        }

        // New layout params are built on each call, so top and bottom placement can be switched on
        // an existing view.
        RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Position 0 means top; any other value places the banner at the bottom. With a safe
        // inset, an explicit margin replaces the parent-edge rule.
        if(position == 0) //top
        {
            if(AsgardEngine.instance.getSafeTop() > 0)
            {
                bannerLayoutParams.leftMargin = 0;
                bannerLayoutParams.topMargin = AsgardEngine.instance.getSafeTop();
            }
            else
            {
                bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
        }
        else
        {
            if(AsgardEngine.instance.getSafeBottom() > 0)
            {
                bannerLayoutParams.leftMargin = 0;
                // The banner is placed by a top margin rather than a bottom rule. Example: layout
                // height 2000, banner 150 and safe bottom 40 give a top margin of 2000 - 150 - 40
                // = 1810.
                bannerLayoutParams.topMargin = AsgardEngine.instance.getActivity().layout().getHeight() - getBannerHeight() - AsgardEngine.instance.getSafeBottom();
            }
            else
            {
                bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }

        // Overrides the WRAP_CONTENT height with the computed banner height so the view reserves
        // its full height before an ad arrives.
        bannerLayoutParams.height = getBannerHeight();
        bannerLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // With a null container the view is not added again; only its params change in its current
        // parent, which is how refreshBanner repositions it.
        if(bannerContainer != null)
            bannerContainer.addView(bannerView, bannerLayoutParams);
        else
            bannerView.setLayoutParams(bannerLayoutParams);

        if(newView)
        {
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    try
                    {
                        // Codes outside the four listed keep "UNKNOW" and "NA"; the name is the
                        // value sent with event 11.
                        String errName = "UNKNOW";
                        String errCode = "NA";
                        switch (loadAdError.getCode())
                        {
                            case AdRequest.ErrorCode.ERROR_CODE_INTERNAL_ERROR: {
                                errName = "INTERNAL_ERROR";
                                errCode = "Something happened internally; for instance, an invalid response was received from the ad server.";
                            }
                            break;

                            case AdRequest.ErrorCode.ERROR_CODE_INVALID_REQUEST: {
                                errName = "INVALID_REQUEST";
                                errCode = "The ad request was invalid; for instance, the ad unit ID was incorrect.";
                            }
                            break;

                            case AdRequest.ErrorCode.ERROR_CODE_NETWORK_ERROR: {
                                errName = "NETWORK_ERROR";
                                errCode = "The ad request was unsuccessful due to network connectivity.";
                            }
                            break;

                            case AdRequest.ErrorCode.ERROR_CODE_NO_FILL: {
                                errName = "NO_FILL";
                                errCode = "The ad request was successful, but no ad was returned due to lack of ad inventory.";
                            }
                            break;

                            default:
                                break;
                        }

                        AsgardEngine.logInfo("AdManager", "banner ad failed to load \nName: " + errName + "\nDomain: " + loadAdError.getDomain() + "\nMessage: " + loadAdError.getMessage() + "\nCode: " + loadAdError.getCode() + "\nDescription: " + errCode);
                        AsgardEngine.instance.sendEvent(11,0,errName);
                    }
                    catch (Exception ex) {
                        AsgardEngine.logError("AdManager","error while getting LoadAdError");
                    }

                    // Clearing the flag lets tryLoadBanner and loadBannerAd request again; on the
                    // banner path, only this failure callback clears it.
                    bannerLoaded = false;

                    try {
                        // Several failures within the 20 s window schedule just one retry;
                        // tryLoadBanner then skips the load if the view is hidden, loading,
                        // already loaded, or the SDK is not initialized.
                        if (!retryScheduled) {
                            retryScheduled = true;
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    retryScheduled = false;
                                    tryLoadBanner();
                                }
                            };
                            AsgardEngine.instance.getActivity().postRunnableDelayed(myRunnable, retryDelayMillis);
                        }
                    }
                    catch (Exception ex)
                    {
                        AsgardEngine.reportError(ex);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    // Re-applies the mute state, which may have changed while the request was in
                    // flight.
                    setSoundOn(soundOn);

                    bannerView.bringToFront();
                    bannerShown = true;
                    // Once set, loadBannerAd and tryLoadBanner skip any further request for this
                    // view.
                    bannerLoaded = true;

                    AsgardEngine.instance.sendEvent(11,0,"LOADED");

                    if(AsgardEngine.isDebugEnabled()) {
                        AsgardEngine.logInfo("AdManager","Banner view visible : " + (bannerView.getVisibility() == View.VISIBLE));

                        Rect visibleRect = new Rect();
                        bannerView.getGlobalVisibleRect(visibleRect);
                        AsgardEngine.logInfo("AdManager","Banner view rect : " + visibleRect.left + ", " + visibleRect.top + ", "+ visibleRect.width() +", "+ visibleRect.height());
                    }
                }
            });
        }

        // On devices without the test flag a new banner starts GONE and must be shown through
        // setBannerHidden(false); a reposition keeps its visibility. tryLoadBanner and the
        // post-init load skip views that are not VISIBLE.
        if(newView && !AsgardEngine.instance.isFeatureEnabled()) {
            bannerView.setVisibility(View.GONE);
        }

        // Before initialization nothing loads here; the initialization callback and
        // initInterstitial load the banner later.
        if(isSdkInitialized())
            loadBannerAd();
    }

    /**
     * Runs the SDK setup once; the first guard covers completed initialization, the second covers
     * a call made while the asynchronous initialization is still pending.
     */
    public void initialize()
    {
        if( isSdkInitialized() ) return;

        if(initializing) return;

        // Set before the id check, so when both ids are missing, later calls also return at the
        // previous guard and sdkInitialized stays false.
        initializing = true;

        if( bannerAdUnitId.length() == 0 && interstitialAdUnitId.length() == 0 )
        {
            AsgardEngine.logError("AdManager","Missing Ad ids");
            return;
        }

        AsgardEngine.logInfo("AdManager","init Ad networks");

        try {

            // When ASAge.isAdult() is false, mediation adapters are not initialized, AdMob content
            // is capped at the G rating and AppLovin is told the user is age restricted.
            boolean enableMediation = ASAge.isAdult();

            if(!enableMediation) { //run admob without the mediation networks
                AsgardEngine.logInfo("AdManager","disable mediation");
                MobileAds.disableMediationAdapterInitialization(AsgardEngine.instance.getActivity());
            }

            try {
                RequestConfiguration.Builder adMobConfigBuilder = new RequestConfiguration.Builder();

                if(!enableMediation)
                    adMobConfigBuilder.setMaxAdContentRating("G");

                MobileAds.setRequestConfiguration(adMobConfigBuilder.build());
            }
            catch (Exception ex) {
                AsgardEngine.reportError(ex);
            }

            try {

                if(!enableMediation)
                    AppLovinPrivacySettings.setIsAgeRestrictedUser(true, AsgardEngine.instance.getActivity());

                AsgardEngine.logVerbose("AppLovin SDK", "Version " + AppLovinSdk.VERSION + " (" + AppLovinSdk.VERSION_CODE + ")");
            }
            catch (Exception ex)
            {
                AsgardEngine.reportError(ex);
            }

            // Each SDK step has its own try block, so a failure in one still lets the later steps
            // and MobileAds.initialize run.
            try {
                AsgardEngine.logInfo("AdManager","init custom networks");

                //initialize all custom networks
                AsgardEngine.instance.customNetworks.initNetworks();
            }
            catch (Exception ex) {
                AsgardEngine.reportError(ex);
            }

            AsgardEngine.logInfo("AdManager","init AdMob");

            // Initialize the Google Mobile Ads SDK.
            MobileAds.initialize(AsgardEngine.instance.getActivity(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {

                    AsgardEngine.logInfo("AdManager","AdMob initialization complete");

                    try {
                        {
                            // Loads only a visible, idle banner; a GONE banner waits for
                            // setBannerHidden(false) and a later tryLoadBanner.
                            if( bannerView != null )
                                if( !bannerView.isLoading() )
                                    if(bannerView.getVisibility() == View.VISIBLE)
                                        loadBannerAd();
                        }
                    }
                    catch (Exception ex) {
                        AsgardEngine.reportError(ex);
                    }

                    //debug status
                    try {
                        if(AsgardEngine.isDebugEnabled()) {
                            Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                            for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
                                String adapterClass = entry.getKey();
                                String description = entry.getValue().getDescription();
                                String latency = String.valueOf(entry.getValue().getLatency()) + "ms";
                                String initializationState = "NOT_READY";
                                if (entry.getValue().getInitializationState() == AdapterStatus.State.READY)
                                    initializationState = "READY";
                                AsgardEngine.logInfo("AdManager", "Network state => Network: " + adapterClass + " State:" + initializationState + " Latency:" + latency + " Description:" + description);
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        AsgardEngine.logError("AdManager","error while show status");
                    }

                    // This is set only after the banner check above. setSoundOn and isSdkInitialized
                    // report false until this point.
                    sdkInitialized = true;

                    // Creates the interstitial manager and calls loadBannerAd again; that call is
                    // skipped if the load started above is still running.
                    initInterstitial();
                }
            });

        }
        catch (Exception ex)
        {
            AsgardEngine.reportError(ex);
        }
    }

    /**
     * Precondition: bannerView must be non-null; every caller shown checks this or has just
     * created the view. The request is built and sent on the UI thread.
     */
    public void loadBannerAd()
    {
        AsgardEngine.instance.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try {
                    // isLoading and bannerLoaded together prevent a second request while one is
                    // pending or after an ad has loaded.
                    if (!bannerView.isLoading())
                    {
                        if(!bannerLoaded)
                            bannerView.loadAd(createAdRequest());
                    }
                    else
                    {
                        AsgardEngine.logInfo("AdManager","ad banner is already loading an ad");
                    }

                }
                catch (Exception ex) {
                    AsgardEngine.reportError(ex);
                }
            }
        });
    }

    public void initInterstitial()
    {
        // Interstitials are created only for ids longer than 5 characters; otherwise interstitial
        // stays null and requestInterstitial does nothing.
        if(interstitialAdUnitId.length() > 5)
        {
            AsgardEngine.instance.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run() {

                    try {
                        AsgardEngine.logInfo("AdManager", "init InterstitialAds");
                        interstitial = new InterstitialManager(interstitialAdUnitId);
                    }
                    catch (Exception ex) {
                        AsgardEngine.reportError(ex);
                    }
                }
            });

        }

        if(bannerView != null)
            loadBannerAd();
    }

    /**
     * Returns the adaptive height once a view has been sized, else 50 dp in pixels. Example: at
     * density 2.0 the fallback is 100 px; an adaptive height of 131 px returns 131.
     */
    public int getBannerHeight() {
        int bHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, AsgardEngine.instance.getActivity().getResources().getDisplayMetrics());
        if(bannerHeight > 0) bHeight = bannerHeight;

        AsgardEngine.logInfo("AdManager","ret banner size = " + String.valueOf(bHeight));
        return bHeight;
    }

    public boolean isBannerShown() {
        return bannerShown;
    }

    /**
     * The adaptive width is the screen width in dp. Example: 1080 px at density 2.75 gives 392.7,
     * truncated to 392.
     */
    public final AdSize getAdaptiveBannerSize() {
        try {
            Display display = AsgardEngine.instance.getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float widthPixels = outMetrics.widthPixels;
            float density = outMetrics.density;
            int adWidth = (int) (widthPixels / density);

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(AsgardEngine.instance.getActivity(), adWidth);
        } catch (Exception ex) {
            AsgardEngine.reportError(ex);
        }
        // Reached only when the adaptive lookup throws; the standard fixed banner size is used
        // instead.
        return AdSize.BANNER;
    }

    /**
     * Drops the loaded interstitial and destroys the AdView; each step is isolated so a failure in
     * one does not skip the other.
     */
    public void destroy() {

        AsgardEngine.logInfo("AdManager","destroy ad view");

        try {
            if( interstitial != null )
                interstitial.reset();
        }
        catch (Exception ex) {
            AsgardEngine.reportError(ex);
        }

        try {
            if (bannerView != null)
                bannerView.destroy();
        }
        catch (Exception ex) {
            AsgardEngine.reportError(ex);
        }
    }

    public void refreshBanner(RelativeLayout bannerContainer, int position)
    {
        if(bannerView == null)
            return;

        // Passing null reuses addBannerToLayout only for new layout params and a possible load,
        // without adding the view again.
        addBannerToLayout(null, position);
    }

    public void pause()
    {
        AsgardEngine.logInfo("AdManager","pause ad view");

        try {
            if( interstitial != null )
                interstitial.onPause();
        }
        catch (Exception ex) {
            AsgardEngine.reportError(ex);
        }

        try {
            if (bannerView != null)
                bannerView.pause();
        }
        catch (Exception ex) {
            AsgardEngine.reportError(ex);
        }
    }

    /**
     * preloadInterstitial also resets showing and lastShowTime, so a show left pending when the
     * app paused is cleared on resume.
     */
    public void resume()
    {
        AsgardEngine.logInfo("AdManager","resume ad view");

        try {
            if( interstitial != null )
                interstitial.preloadInterstitial();
        }
        catch (Exception ex) {
            AsgardEngine.reportError(ex);
        }

        try {

            if (bannerView != null)
                bannerView.resume();

            // Re-applies the stored mute state after resume; it is a no-op until the SDK is
            // initialized.
            setSoundOn(soundOn);
        }
        catch (Exception ex) {
            AsgardEngine.reportError(ex);
        }
    }

    /**
     * Entry point for the delayed banner retry; it returns without loading unless a visible, idle,
     * not yet loaded view exists after initialization.
     */
    public void tryLoadBanner()
    {
        if(bannerView == null) return;
        if(!isSdkInitialized()) return;

        try {
            if(bannerView.getVisibility() != View.VISIBLE) return;

            if (bannerView.isLoading()) return;

            if(bannerLoaded) return;

            AsgardEngine.logInfo("AdManager","try to load banner");

            loadBannerAd();

        }
        catch (Exception ex) {
            AsgardEngine.reportError(ex);
        }
    }

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }

    /**
     * Builds a fresh request for each load; if the AppLovin extras or the custom network extras
     * throw, a request is still returned without them.
     */
    public AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        try
        {
            AppLovinExtras.Builder applovinExtras = new AppLovinExtras.Builder();
            // AppLovin mutes audio while sound is off.
            applovinExtras.setMuteAudio(!soundOn);

            builder.addNetworkExtrasBundle(ApplovinAdapter.class, applovinExtras.build());
        }
        catch (Exception ex) {
            AsgardEngine.reportError(ex);
        }

        try
        {
            AsgardEngine.instance.customNetworks.addRequestExtras(builder);
        }
        catch (Exception ex) {
            AsgardEngine.reportError(ex);
        }

        return builder.build();
    }

    /**
     * Inner class, so it uses the outer createAdRequest and the static soundOn; it holds at most
     * one loaded InterstitialAd at a time.
     */
    public class InterstitialManager
    {
        public InterstitialAd interstitialAd = null;
        public String adUnitId = null;

        /**
         * showing and lastShowTime mark a show as requested; fallbackPending marks that the
         * controller took over the show with its own fallback ad.
         */
        public boolean showing = false;
        public boolean fallbackPending = false;

        /**
         * lastShowTime is in milliseconds from currentMillis, while lastCheckTime is in whole
         * seconds of uptime; only lastCheckTime gates the minimum interval.
         */
        public long lastShowTime = 0;
        public int triggerDelay = 2000;

        /**
         * The minimum gap between show checks is 180 s, and a failed load is retried after 30000
         * ms.
         */
        public int minIntervalSeconds = 60 * 3;
        public int retryDelayMillis = 1000 * 30;

        public int shownCount = 0;
        public int lastCheckTime = 0;
        public boolean retryScheduled = false;

        public InterstitialManager(String adUnitId) {

            this.adUnitId = adUnitId;
            interstitialAd = null;

            // The trigger count persists across sessions under "ad_interstitial_count"; a stored
            // negative value is clamped to 0.
            shownCount = AsgardEngine.instance.loadInt("ad_interstitial_count",0);
            if( shownCount < 0 )
                shownCount = 0;

            // Starts the first load at construction, which initInterstitial runs on the UI thread.
            loadInterstitial();
        }

        /**
         * Discards the loaded ad and the show state; it does not cancel a load already in
         * progress, whose callback can set interstitialAd again.
         */
        public void reset() {
            showing = false;
            lastShowTime = 0;
            interstitialAd = null;
        }

        public void loadInterstitial() {
            // Returns when an ad is already held, so repeated calls from resume, retries and show
            // callbacks never stack requests for a held ad.
            if (interstitialAd != null) return;

            AdRequest adRequest = createAdRequest();

            InterstitialAd.load(AsgardEngine.instance.getActivity(), adUnitId, adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd ad) {
                            interstitialAd = ad;
                            AsgardEngine.logInfo("AdManager","interstitial ad loaded");
                            AsgardEngine.instance.sendEvent(10,0,"LOADED");
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Handle the error
                            interstitialAd = null;

                            try
                            {
                                // Same mapping as the banner failure path, reported with event 10
                                // instead of 11.
                                String errName = "UNKNOW";
                                String errCode = "NA";
                                switch (loadAdError.getCode())
                                {
                                    case AdRequest.ErrorCode.ERROR_CODE_INTERNAL_ERROR: {
                                        errName = "INTERNAL_ERROR";
                                        errCode = "Something happened internally; for instance, an invalid response was received from the ad server.";
                                    }
                                    break;

                                    case AdRequest.ErrorCode.ERROR_CODE_INVALID_REQUEST: {
                                        errName = "INVALID_REQUEST";
                                        errCode = "The ad request was invalid; for instance, the ad unit ID was incorrect.";
                                    }
                                    break;

                                    case AdRequest.ErrorCode.ERROR_CODE_NETWORK_ERROR: {
                                        errName = "NETWORK_ERROR";
                                        errCode = "The ad request was unsuccessful due to network connectivity.";
                                    }
                                    break;

                                    case AdRequest.ErrorCode.ERROR_CODE_NO_FILL: {
                                        errName = "NO_FILL";
                                        errCode = "The ad request was successful, but no ad was returned due to lack of ad inventory.";
                                    }
                                    break;

                                    default:
                                        break;
                                }

                                AsgardEngine.logInfo("AdManager","interstitial ad failed to load \nName: " + errName + "\nDomain: " + loadAdError.getDomain() + "\nMessage: " + loadAdError.getMessage() + "\nCode: " + loadAdError.getCode() + "\nDescription: " + errCode);
                                AsgardEngine.instance.sendEvent(10,0,errName);
                            }
                            catch (Exception ex) {
                                AsgardEngine.logError("AdManager","error while getting LoadAdError");
                            }

                            try {
                                // At most one retry is pending at a time; its runnable clears the
                                // flag before calling loadInterstitial again.
                                if (!retryScheduled) {
                                    retryScheduled = true;
                                    // A Handler built without arguments uses the looper of the
                                    // thread running this callback, so the retry is posted back to
                                    // that thread.
                                    Handler mainHandler = new Handler();
                                    Runnable myRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            retryScheduled = false;
                                            loadInterstitial();
                                        }
                                    };
                                    mainHandler.postDelayed(myRunnable, retryDelayMillis);
                                }
                            }
                            catch (Exception ex)
                            {
                                AsgardEngine.reportError(ex);
                            }
                        }
                    });
        }

        /**
         * Shows the held ad on the UI thread; when a fallback is pending or no ad is held, nothing
         * is shown.
         */
        public void showInterstitial()
        {
            // The controller is showing its own fallback, so the pending show state is cleared
            // instead of showing an AdMob ad.
            if( fallbackPending )
            {
                showing = false;
                lastShowTime = 0;
                return;
            }

            if (interstitialAd == null) {
                return;
            }

            // Recording lastCheckTime here starts the 180 s window that onInterstitialTrigger
            // checks.
            showing = true;
            lastCheckTime = getUptimeSeconds();

            AsgardEngine.instance.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() { //try to show

                    try {

                        // Checked again on the UI thread because reset or a show callback may have
                        // cleared the ad after the first check; the flag is cleared and a new load
                        // starts.
                        if (interstitialAd == null) {
                            showing = false;
                            loadInterstitial();
                            return;
                        }

                        AsgardEngine.logInfo("AdManager", "show interstitial ad");

                        setSoundOn(soundOn);

                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdShowedFullScreenContent() {
                                // Code to be invoked when the ad showed full screen content.
                                OverlayState.showing = true;
                                // The shown ad is not kept; the reference is cleared and the next
                                // ad starts loading while this one is still on screen.
                                interstitialAd = null;
                                loadInterstitial();
                            }

                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // Clears both the shared overlay flag and this manager's flag once
                                // the user closes the ad.
                                OverlayState.showing = false;
                                showing = false;
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(AdError adError) {
                            }
                        });

                        interstitialAd.show(AsgardEngine.instance.getActivity());
                    }
                    catch (Exception ex) {
                        showing = false;
                        lastShowTime = 0;
                        AsgardEngine.reportError(ex);
                    }

                }
            });
        }

        /**
         * Uptime in whole seconds, truncated. Example: 125400 ms gives 125. The clock stops during
         * deep sleep, so sleep time does not count toward the interval.
         */
        public int getUptimeSeconds() {
            return (int) (SystemClock.uptimeMillis() / 1000);
        }

        /**
         * Called from resume; the load itself is posted to the UI thread and runs only when no ad
         * is held.
         */
        public void preloadInterstitial() {
            showing = false;
            lastShowTime = 0;

            try {
                AsgardEngine.instance.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (interstitialAd == null) {
                                loadInterstitial();
                            }
                        } catch (Exception ex) {
                            AsgardEngine.reportError(ex);
                        }
                    }
                });
            }
            catch (Exception ex) {
                AsgardEngine.reportError(ex);
            }
        }

        public void onPause() {
        }

        /**
         * During the first 3 triggers, the install flow can replace the ad with the install
         * dialog. After that, the trigger is allowed only if 180 seconds have passed since the
         * last show check. It then marks an AdMob show, or asks the game for a fallback ad and
         * uses ASInterstitial as the last resort.
         */
        public void onInterstitialTrigger(int triggerDelay) {
            // fallbackPending is cleared on each trigger, so a fallback from an earlier trigger
            // does not block this one.
            this.triggerDelay = triggerDelay;
            fallbackPending = false;

            // Example: a stored count of 2 becomes 3 and is saved; from then on this block is
            // skipped on every trigger.
            if (shownCount < 3) {
                shownCount = shownCount + 1;
                AsgardEngine.instance.saveInt("ad_interstitial_count", shownCount);

                try {
                    // In an instant app, each of these early triggers shows the install dialog and
                    // returns before the interval check.
                    if (AsgardEngine.instance.isInstantApp()) {
                        AsgardEngine.logInfo("AdManager", "ignore interstitial and ask for install");
                        AsgardEngine.instance.showInstallDialog("");
                        return;
                    }
                }
                catch (Exception ex) {
                    AsgardEngine.reportError(ex);
                }
            }

            // Example: with lastCheckTime 0 and an uptime of 100 s, checkDelta is 100 < 180, so it
            // logs a wait of 80 s and returns.
            int currentCheckTime = getUptimeSeconds();
            int checkDelta = (currentCheckTime - lastCheckTime);
            if (checkDelta < minIntervalSeconds)
            {
                AsgardEngine.logInfo("AdManager","wait " + String.valueOf(minIntervalSeconds - checkDelta) + " sec before showing the next interstitial ad");
                return;
            }

            // With an ad held, only the show state is set here; this method does not call
            // showInterstitial, and lastCheckTime is not updated on this branch.
            if (interstitialAd != null) {
                showing = true;
                lastShowTime = AsgardEngine.instance.currentMillis();
            }
            else {

                // If the controller reports showing a fallback ad, the interval clock restarts
                // now; otherwise ASInterstitial.showInterstitial is called without updating any
                // timing fields.
                if(AsgardEngine.instance.getController().showFallbackAd())
                {
                    fallbackPending = true;
                    showing = true;
                    lastShowTime = AsgardEngine.instance.currentMillis();
                    lastCheckTime = getUptimeSeconds();
                }
                else
                    ASInterstitial.showInterstitial();
            }
        }
    }

    /**
     * The flag is always stored; it is applied to the SDK only after initialization, and
     * createAdRequest reads it for AppLovin's mute extra.
     */
    public static void setSoundOn(boolean soundOn)
    {
        AdManager.soundOn = soundOn;

        if( !isSdkInitialized() ) return;

        try
        {
            // The app-wide mute is the inverse of the sound flag: soundOn false mutes ads.
            MobileAds.setAppMuted(!soundOn);
        }
        catch (Exception ex) {
            AsgardEngine.logVerbose("AdManager", "ERROR " + ex.getMessage());
        }
    }

    /**
     * Visibility changes are posted to the view's handler, so they run on the UI thread even when
     * called from another thread.
     */
    public void setBannerHidden(boolean hidden)
    {
        try {
            if(bannerView == null) return;
            // getHandler is null while the view is not attached to a window; the call then returns
            // without changing visibility.
            if(bannerView.getHandler() == null) return;

            synchronized (bannerView)
            {
                if( hidden )
                {
                    bannerView.getHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            try
                            {
                                bannerView.setVisibility(View.GONE);
                            }
                            catch (Exception ex) {
                                AsgardEngine.reportError(ex);
                            }

                        }
                    });
                }
                else
                {
                    bannerView.getHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            try
                            {
                                // Showing the banner does not start a load by itself; the stored
                                // mute state is re-applied at the same time.
                                bannerView.setVisibility(View.VISIBLE);

                                setSoundOn(soundOn);
                            }
                            catch (Exception ex) {
                                AsgardEngine.reportError(ex);
                            }

                        }
                    });
                }
            }
        }
        catch (Exception ex)
        {
            AsgardEngine.logError("AdManager","Error while hiding/showing ad view");
            AsgardEngine.reportError(ex);
        }
    }

    /**
     * Does nothing until initInterstitial has created the manager, that is, after SDK
     * initialization and only for an interstitial id longer than 5 characters.
     */
    public void requestInterstitial(int triggerDelay)
    {
        if( interstitial != null )
            interstitial.onInterstitialTrigger(triggerDelay);
    }
}
