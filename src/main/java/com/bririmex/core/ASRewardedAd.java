/*
 * Wraps one rewarded ad unit from Google Mobile Ads and reports its lifecycle to ASCore under
 * m_callbackID. load() waits 1000 ms, hops to the UI thread and calls loadInternal(), which
 * requests the ad; the load callbacks store or clear rewardedAd and update the core's loaded
 * state. show() first asks the user through a dialog while open() shows at once, and both end in
 * showAd(), which installs the full-screen callbacks and a reward listener. A shown ad is used
 * once: dismissal or a show failure drops it, so load() must run again for the next one.
 */
package com.bririmex.core;

import android.app.AlertDialog;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

public class ASRewardedAd {
    static final String TAG = "RewardedAd";
    /**
     * Identifies this ad to the core in every loaded-state update and callback.
     */
    final int m_callbackID;
    private RewardedAd rewardedAd = null;
    /**
     * m_loading covers the network request until its load callback; m_loadingStarted covers the
     * 1000 ms wait before loadInternal() runs.
     */
    boolean m_loading = false;
    boolean m_loadingStarted = false;
    String m_name;
    String m_adId;

    public ASRewardedAd(String name, String adId, int id) {
        m_name = name;
        m_callbackID = id;
        m_adId = adId;
    }

    /**
     * Runs on the UI thread after the delay and rechecks the preconditions, since the ad manager,
     * init state or purchase state may have changed while load() waited. Returns quietly if an ad
     * is held, a request is in flight, or the app is paid.
     */
    private void loadInternal()
    {
        if(m_loading)
            return;
        if(rewardedAd != null)
            return;
        if(!ASAdManager.isInit())
            return;
        ASCore.log(TAG, "init loading rewarded ad [" + m_adId + "]");
        if(ASCore.core == null)
            return;
        if(ASCore.core.m_adManager == null)
            return;
        if(!ASAdManager.isInit())
            return;
        if(ASCore.isPayed())
            return;
        ASCore.log(TAG, "start loading rewarded ad [" + m_adId + "]");

        m_loading = true;

        // The request is asynchronous; the failure or success callback below ends it and clears
        // m_loading.
        RewardedAd.load(ASCore.core.context(), m_adId,
                ASCore.core.m_adManager.getRequest(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        // Clearing both the ad and m_loading lets a later load() try again.
                        ASCore.setRewardedAdLoadedState(m_callbackID, false);
                        rewardedAd = null;
                        m_loading = false;

                        // Logging sits in its own try so a failure while reading the error cannot
                        // escape the SDK callback.
                        try
                        {
                            String errorName = "UNKNOW";
                            String errorDescription = "NA";
                            // Codes 0 to 3 get a name and description for the log; any other code
                            // keeps UNKNOW and NA.
                            switch(loadAdError.getCode())
                            {
                                case 0:
                                    errorName = "INTERNAL_ERROR";
                                    errorDescription = "Something happened internally; for instance, an invalid response was received from the ad server.";
                                    break;
                                case 1:
                                    errorName = "INVALID_REQUEST";
                                    errorDescription = "The ad request was invalid; for instance, the ad unit ID was incorrect.";
                                    break;
                                case 2:
                                    errorName = "NETWORK_ERROR";
                                    errorDescription = "The ad request was unsuccessful due to network connectivity.";
                                    break;
                                case 3:
                                    errorName = "NO_FILL";
                                    errorDescription = "The ad request was successful, but no ad was returned due to lack of ad inventory.";
                                    break;
                            }
                            ASCore.log(TAG, "rewarded ad failed to load \n"+
                                    "Name: " + errorName + "\n" +
                                    "Domain: " + loadAdError.getDomain() + "\n" +
                                    "Message: " + loadAdError.getMessage() + "\n" +
                                    "Code: " + loadAdError.getCode() + "\n" +
                                    "Description: " + errorDescription
                            );
                        }
                        catch(Exception ex)
                        {
                            ASCore.logE(TAG, "error while getting LoadAdError");
                        }
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        // The ad is stored before the core is told, so isLoaded() already returns
                        // true if the core checks it in response.
                        rewardedAd = ad;
                        ASCore.setRewardedAdLoadedState(m_callbackID, true);
                        m_loading = false;
                        ASCore.log(TAG, "rewarded ad loaded successfully [" + m_adId + "]");
                    }
                });
    }

    private void showAd()
    {
        // Needs a held ad and a context to show it in; otherwise nothing happens and no callback
        // is sent.
        if (!isLoaded())
            return;
        if (rewardedAd == null)
            return;
        if(ASCore.core == null)
            return;
        if(ASCore.core.m_context == null)
            return;

        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Dropping the ad first makes isLoaded() false at once, while the core learns of
                // the close only after a 500 ms delay.
                rewardedAd = null;
                ASCore.log(TAG, "onAdShowedFullScreenContent [" + m_adId + "]");
                ASActivity.postRunnableDelayedCore(new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            // 2: ad closed
                            ASCore.rewardedAdCallback(m_callbackID, 2, "", 0);
                            ASCore.setRewardedAdLoadedState(m_callbackID, false);
                        }
                        catch(Exception e)
                        {
                            ASCore.sendBug(e);
                        }
                    }
                }, 500);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                // As on dismissal, the ad is dropped and the core is told it closed and is no
                // longer loaded, so load() can fetch a new one.
                rewardedAd = null;
                try
                {
                    ASCore.rewardedAdCallback(m_callbackID, 2, "", 0);
                    ASCore.setRewardedAdLoadedState(m_callbackID, false);
                }
                catch(Exception e)
                {
                    ASCore.sendBug(e);
                }
                String errorName = "UNKNOW";
                String errorDescription = "NA";
                // Only codes 0 to 3 get a name for the log; other codes keep UNKNOW.
                switch(adError.getCode())
                {
                    case 0:
                        errorName = "INTERNAL_ERROR";
                        errorDescription = "Something happened internally.";
                        break;
                    case 1:
                        errorName = "AD_REUSED";
                        errorDescription = "The rewarded ad has already been shown. RewardedAd objects are one-time use objects and can only be shown once. Instantiate and load a new RewardedAd to display a new ad.";
                        break;
                    case 2:
                        errorName = "NOT_READY";
                        errorDescription = "The ad has not been successfully loaded.";
                        break;
                    case 3:
                        errorName = "APP_NOT_FOREGROUND";
                        errorDescription = "The ad can not be shown when the app is not in foreground.";
                        break;
                }
                ASCore.log(TAG, "rewarded ad failed to show \n"+
                        "Name: " + errorName + "\n" +
                        "Code: " + adError.getCode() + "\n" +
                        "Description: " + errorDescription
                );
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Only logs; the reward and the close are reported from the other callbacks.
                ASCore.log(TAG, "onAdShowedFullScreenContent [" + m_adId + "]");
            }
        });
        // The reward listener passes the type and amount from the SDK's reward item to the core
        // unchanged.
        rewardedAd.show(ASCore.core.m_context, item -> {
            try
            {
                ASCore.log(TAG, "onRewarded [" + m_adId + "] Type: " + item.getType() + " Amount: " + item.getAmount());
                // 4: reward earned
                ASCore.rewardedAdCallback(m_callbackID, 4, item.getType(), item.getAmount());
            }
            catch(Exception e)
            {
                ASCore.sendBug(e);
            }
        });
    }

    private void showDlg(String message)
    {
        // The asking code is sent before the dialog; if the activity is finishing, no dialog
        // appears and no answer follows it.
        if (!isLoaded())
            return;
        if(ASCore.core == null)
            return;
        if(ASCore.core.m_context == null)
            return;
        try
        {
            // 3: asking the user whether to show the ad
            ASCore.rewardedAdCallback(m_callbackID, 3, "", 0);
        }
        catch(Exception e)
        {
            ASCore.sendBug(e);
        }
        ASCore.log(TAG, "ask to show rewarded ad [" + m_adId + "]");

        if(!ASCore.core.context().isFinishing())
            new AlertDialog.Builder(ASCore.core.context())
                .setIcon(R.drawable.bonus_icon)
                .setTitle("Rewarded Ad")
                .setMessage(message)
                .setNegativeButton(android.R.string.cancel, (d, w) -> {
                    // Button presses dismiss rather than cancel the dialog, so a decline reports
                    // code 1 once, either here or in the cancel listener.
                    try
                    {
                        ASCore.log(TAG, "do not show rewarded ad [" + m_adId + "]");
                        // 1: user declined
                        ASCore.rewardedAdCallback(m_callbackID, 1, "", 0);
                    }
                    catch(Exception e)
                    {}
                })
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                        ASCore.log(TAG, "show rewarded ad [" + m_adId + "]");
                        // showAd() checks again that an ad is held, since it may already have been
                        // shown through open() while the dialog was open.
                        showAd();
                })
                .setOnCancelListener(d -> {
                    try
                    {
                        ASCore.log(TAG, "do not show rewarded ad [" + m_adId + "]");
                        // 1: user declined, with back or a touch outside
                        ASCore.rewardedAdCallback(m_callbackID, 1, "", 0);
                    }
                    catch(Exception e)
                    {}
                })
                .create()
                .show();
    }

    /**
     * Returns at once if an ad is held, a request or delayed start is pending, the ad manager is
     * missing or not initialised, or the app is paid. Otherwise it marks the start and schedules
     * loadInternal() on the UI thread after 1000 ms.
     */
    public void load()
    {
        if(m_loading)
            return;
        if(rewardedAd != null)
            return;
        if(ASCore.core == null)
            return;
        if(ASCore.core.m_adManager == null)
            return;
        if(!ASAdManager.isInit())
            return;
        if(ASCore.isPayed())
            return;
        if(m_loadingStarted)
            return;

        m_loadingStarted = true;

        try
        {
            ASCore.log(TAG, "post rewarded ad loading [" + m_adId + "]");
            ASActivity.postRunnableDelayedCore(() -> {
                try
                {
                    ASCore.log(TAG, "forward rewarded ad to ui thread [" + m_adId + "]");
                    ASCore.core.context().runOnUiThread(() -> {
                        try
                        {
                            // The start flag is cleared right before loadInternal(), which then
                            // sets m_loading only if it really starts a request.
                            m_loadingStarted = false;
                            loadInternal();
                        }
                        catch(Exception e2)
                        {
                            ASCore.sendBug(e2);
                        }
                    });
                }
                catch(Exception e)
                {
                    ASCore.sendBug(e);
                }
            }, 1000);
        }
        catch(Exception e)
        {
            ASCore.sendBug(e);
        }
    }

    /**
     * Shows the ad without asking, on the UI thread; whether an ad is held is checked when the
     * runnable runs, not when open() is called. A missing core throws inside the try and goes to
     * ASCore.sendBug.
     */
    public void open()
    {
        try {
            ASCore.core.context().runOnUiThread(() -> {
                try
                {
                    if(rewardedAd != null)
                        showAd();
                }
                catch(Exception e)
                {
                    ASCore.sendBug(e);
                }
            });
        } catch (Exception e) {
            ASCore.sendBug(e);
        }
    }

    /**
     * Works like open() but asks the user first, using the given message as the dialog text.
     */
    public void show(String description)
    {
        try {
            ASCore.core.context().runOnUiThread(() -> {
                try
                {
                    if(rewardedAd != null)
                        showDlg(description);
                }
                catch(Exception e)
                {
                    ASCore.sendBug(e);
                }
            });
        } catch (Exception e) {
            ASCore.sendBug(e);
        }
    }

    /**
     * True from a successful load until the shown ad is dismissed or fails to show.
     */
    public boolean isLoaded()
    {
        return rewardedAd != null;
    }
}
