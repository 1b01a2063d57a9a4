/*
 * Opens store, rating, social and share screens through Android intents, and decides when to ask
 * the player for a rating. The static appName and packageId feed the share, rating and store URLs;
 * init fills them from the running package and, for system type 0, creates the ReviewManager used
 * for in-app reviews. shouldShowRateDialog keeps a call counter and the last prompt day in the
 * engine's saved ints. Once the counter reaches 15 on a new day, it either runs the in-app review
 * over two calls, with onReviewInfoReady completing the request in between, or posts ASRateDialog
 * to the UI thread. Store links for system types 0, 1 and 5 fall back to a web page when
 * startActivity throws.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.bririmex.core.ASRateDialog;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.Task;

public class SocialMediaHelper {
    /**
     * Calls made before init use these literals; init overwrites appName and packageId with the
     * running app's label and package name.
     */
    public static String appName = "this app";
    public static String packageId = "com.example.core";
    public static String logTag = "AS SocialMedia";
    public static int ratedDay = -1;


    public ReviewManager reviewManager = null;
    public ReviewInfo reviewInfo = null;
    /**
     * Review progress: 0 idle, 1 while requestReviewFlow is pending, 2 once onReviewInfoReady has
     * stored a result; isActive reports state 1.
     */
    public int reviewState = 0;

    // system types: 0 Google Play, 1 Amazon, 4 Huawei, 5 Samsung
    public static String buildShareText() {
        // Other system types, including 0, add no sys parameter.
        String sysParam = "";
        if (AsgardEngine.instance.getSystemType() == 4)
            sysParam = "&sys=hu";
        if (AsgardEngine.instance.getSystemType() == 1)
            sysParam = "&sys=amz";
        if (AsgardEngine.instance.getSystemType() == 5)
            sysParam = "&sys=sa";
        return "Try " + appName + " from #ExampleGames : https://examplegames.example/?id=" + packageId + sysParam;
    }

    /**
     * The stored -10000 meets the cutoff in shouldShowRateDialog, which returns before
     * incrementing, so the value stays and no prompt follows; it is also written after the third
     * completed in-app review flow.
     */
    public static void resetStartCount() {
        AsgardEngine.instance.saveInt("social_media_start_counts", -10000);
    }

    /**
     * startActivity throws when no activity handles the link; the catch then passes the exception
     * to reportError and the event is not sent. The three page openers below follow the same
     * pattern.
     */
    public static void openTwitter() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://twitter.com/ExampleGames"));
            AsgardEngine.instance.getActivity().startActivity(intent);
            AsgardEngine.instance.sendEvent(2, 25, "Twritter");
        } catch (Exception e) {
            AsgardEngine.reportError(e);
        }
    }

    public static void openFacebook() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.facebook.com/ExampleGames"));
            AsgardEngine.instance.getActivity().startActivity(intent);
            AsgardEngine.instance.sendEvent(2, 25, "Facebook");
        } catch (Exception e) {
            AsgardEngine.reportError(e);
        }
    }

    public static void openInstagram() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.instagram.com/examplegames/"));
            AsgardEngine.instance.getActivity().startActivity(intent);
            AsgardEngine.instance.sendEvent(2, 25, "Instagram");
        } catch (Exception e) {
            AsgardEngine.reportError(e);
        }
    }

    public static void openYouTube() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.youtube.com/c/ExampleGames"));
            AsgardEngine.instance.getActivity().startActivity(intent);
            AsgardEngine.instance.sendEvent(2, 25, "YouTube");
        } catch (Exception e) {
            AsgardEngine.reportError(e);
        }
    }

    public static void rateApp() {
        if (AsgardEngine.instance == null)
            return;
        try {
            // Kept in its own try, so a failing event call cannot stop the rating link from
            // opening.
            AsgardEngine.instance.sendEvent(2, 5);
        } catch (Exception ex) {

        }

        String sys = "android";
        try {
            // Each store branch returns once startActivity succeeds. A failed or absent store link
            // leaves sys set and falls through to the web rating page: type 4 goes straight there
            // with sys=huawei, and a type such as 2 keeps sys=android.
            if (AsgardEngine.instance.getSystemType() != 0) {
                if (AsgardEngine.instance.getSystemType() == 5) {
                    sys = "samsung";
                    try {
                        Intent i = new Intent();
                        i.setData(Uri.parse("samsungapps://ProductDetail/" + packageId));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        AsgardEngine.instance.getActivity().startActivity(i);
                        return;
                    } catch (Exception et) {
                        // This second Samsung attempt uses a web product page; if it throws as
                        // well, the generic web rating page below still runs.
                        try {
                            Intent i = new Intent();
                            i.setData(Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + packageId));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                            AsgardEngine.instance.getActivity().startActivity(i);
                            return;
                        } catch (Exception et_) {
                            Log.e(logTag, "rate games on samsung error", et);
                        }
                    }
                } else if (AsgardEngine.instance.getSystemType() == 4) {
                    sys = "huawei";
                } else if (AsgardEngine.instance.getSystemType() == 1) {
                    sys = "amazon";
                    try {
                        AsgardEngine.instance.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + packageId)));
                        return;
                    } catch (Exception et2) {
                    }
                }
            } else {
                try {
                    AsgardEngine.instance.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageId)));
                    return;
                } catch (Exception et2) {
                    AsgardEngine.reportError(et2);
                }
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://examplegames.example/rate.php?id=" + packageId + "&sys=" + sys));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                AsgardEngine.instance.getActivity().startActivity(intent);
            } catch (Exception e2) {
                AsgardEngine.reportError(e2);
                Log.e(logTag, "error while rating", e2);
            }
        } catch (Exception e) {
            AsgardEngine.reportError(e);
            Log.e(logTag, "error while rating", e);
        }
    }

    /**
     * The first two statements run outside any try, so getActivity must already be usable. If the
     * package lookup throws NameNotFoundException, appName keeps its previous value.
     */
    public void init() {
        packageId = AsgardEngine.instance.getActivity().getApplicationContext().getPackageName();
        PackageManager pm = AsgardEngine.instance.getActivity().getPackageManager();
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageId, 0);
            appName = (String) (appInfo != null ? pm.getApplicationLabel(appInfo) : "this game");
        } catch (PackageManager.NameNotFoundException e) {

        }

        try {
            // A ReviewManager is created only for system type 0 on API 21 or later, and only when
            // ratedDay is negative or before today's date code. When none is created, or creation
            // throws, reviewManager stays null and shouldShowRateDialog uses ASRateDialog instead.
            if (AsgardEngine.instance.getSystemType() == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int currentDay = AsgardEngine.instance.getDateCode();
                if (currentDay > ratedDay || ratedDay < 0) {
                    reviewManager = ReviewManagerFactory.create(AsgardEngine.instance.getActivity());
                }
            }
        } catch (Exception e) {
            reviewManager = null;
            AsgardEngine.reportError(e);
        }
    }

    /**
     * Completion callback of requestReviewFlow. On failure it drops reviewManager as well as
     * reviewInfo, so later prompts take the ASRateDialog path. In every case it sets state 2,
     * which the next shouldShowRateDialog call consumes.
     */
    private void onReviewInfoReady(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            reviewInfo = task.getResult();
        } else {
            reviewInfo = null;
            reviewManager = null;
        }
        reviewState = 2;
    }

    /**
     * Offers the share text through a system chooser; if building or starting it throws, the web
     * share page for packageId opens instead, and a failure there is reported.
     */
    public void shareApp() {
        if (AsgardEngine.instance == null)
            return;
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.putExtra(Intent.EXTRA_TEXT, buildShareText());
            AsgardEngine.instance.getActivity().startActivity(Intent.createChooser(intent, "Share"));

        } catch (Exception e) {
            Log.e(logTag, "share error", e);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://examplegames.example/share.php?id=" + packageId));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                AsgardEngine.instance.getActivity().startActivity(intent);
            } catch (Exception et) {
                AsgardEngine.reportError(et);
                Log.e(logTag, "share default android error", et);
            }
        }
    }

    /**
     * Returns true only when a prompt has started, either an in-app review launch or ASRateDialog
     * posted to the UI thread. Unlocked engines and test mode never prompt, and each call that
     * passes those checks and the -10000 cutoff counts one toward the threshold.
     */
    public boolean shouldShowRateDialog() {
        if (AsgardEngine.instance == null)
            return false;
        if (AsgardEngine.instance.isUnlocked())
            return false;
        if (AsgardEngine.isTestMode())
            return false;
        // An unset counter reads as 10, so a fresh install reaches 15 on its fifth counted call:
        // 11, 12, 13, 14, 15.
        int startCounts = AsgardEngine.instance.loadInt("social_media_start_counts", 10);

        // Rating prompts have been switched off for good
        if (startCounts <= -10000)
            return false;


        // The counter is saved before the day checks, so calls on the install day or on a day
        // already prompted still count.
        startCounts += 1;
        AsgardEngine.instance.saveInt("social_media_start_counts", startCounts);
        AsgardEngine.logInfo(logTag, "Rate dialog counter: " + String.valueOf(startCounts));

        int lastRate = AsgardEngine.instance.loadInt("social_media_rate_day", -1);
        int currentDay = AsgardEngine.instance.getDateCode();

        // The stored -1, which is also the default, means no day is recorded yet, so the first
        // call records today.
        if (lastRate == -1) {
            AsgardEngine.instance.saveInt("social_media_rate_day", currentDay);
            AsgardEngine.logInfo(logTag, "ignore rate on install day");
            return false;
        }

        if (currentDay == lastRate) {
            AsgardEngine.logInfo(logTag, "we already asked for rating today or it is the install day");
            return false;
        }

        // Below 15 the call only counts. At 15 or more, on a day other than the last recorded one,
        // the prompt path runs.
        if (startCounts >= 15) {

            if (reviewManager != null) {
                try {
                    // The in-app review takes at least two calls. State 0 starts requestReviewFlow
                    // and then falls through to return false, and calls during state 1 also return
                    // false. The first call after onReviewInfoReady has set state 2 resets the
                    // state to 0, then returns false if reviewInfo is null or launches the flow.
                    if (reviewState == 0) {
                        reviewState = 1;
                        reviewManager.requestReviewFlow().addOnCompleteListener(task -> onReviewInfoReady(task));
                    } else if (reviewState == 2) {
                        reviewState = 0;

                        if (reviewInfo == null)
                            return false;

                        // Stored before launching: -15 needs 30 counted calls to reach 15 again,
                        // and today becomes the last prompt day.
                        AsgardEngine.instance.saveInt("social_media_start_counts", -15);
                        AsgardEngine.instance.saveInt("social_media_rate_day", currentDay);

                        Task<Void> flow = reviewManager.launchReviewFlow(AsgardEngine.instance.getActivity(), reviewInfo);
                        // Runs when the launched flow completes; the third and any later
                        // completion write -10000 through resetStartCount, which ends all later
                        // prompts.
                        flow.addOnCompleteListener(task -> {
                            int inAppRateCount = AsgardEngine.instance.loadInt("social_media_in_app_rating_count", 0);
                            inAppRateCount += 1;
                            AsgardEngine.instance.saveInt("social_media_in_app_rating_count", inAppRateCount);
                            if (inAppRateCount >= 3) {
                                resetStartCount();
                            }
                            AsgardEngine.instance.sendEvent(2, 5, "InAppPlay");
                        });

                        return true;
                    }
                } catch (Exception ex) {
                    AsgardEngine.reportError(ex);
                }
            } else {
                // Without a review manager the counter drops to 0, so the next ASRateDialog needs
                // 15 more counted calls and a different day.
                AsgardEngine.instance.saveInt("social_media_start_counts", 0);
                AsgardEngine.instance.saveInt("social_media_rate_day", currentDay);
                AsgardEngine.logInfo(logTag, "show rate dialog");
                if (!AsgardEngine.instance.isUnlocked()) {
                    AsgardEngine.instance.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showRateDialog();
                        }
                    });
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * showStore and fromBanner only shape the referrer on the final branch, used for system types
     * other than 1, 4 and 5; fromBanner wins when both are true.
     */
    public void openMoreGames(boolean showStore, boolean fromBanner) {
        if (AsgardEngine.instance == null)
            return;
        if (AsgardEngine.instance.getSystemType() == 1) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("amzn://apps/android?p=" + packageId + "&showAll=1"));
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                AsgardEngine.instance.getActivity().startActivity(i);
            } catch (Exception e2) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://examplegames.example/GetPage.php?page=amazon"));
                    i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    AsgardEngine.instance.getActivity().startActivity(i);
                } catch (Exception et) {
                    Log.e(logTag, "show more games on amazon error", e2);
                }
            }
        } else if (AsgardEngine.instance.getSystemType() == 4) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://examplegames.example/GetPage.php?page=huawei"));
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                AsgardEngine.instance.getActivity().startActivity(intent);
            } catch (Exception e2) {
                Log.e(logTag, "show more games on huawei error", e2);
            }
        } else if (AsgardEngine.instance.getSystemType() == 5) {
            try {
                Intent i = new Intent();
                i.setData(Uri.parse("samsungapps://SellerDetail/YOUR_SELLER_ID"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                AsgardEngine.instance.getActivity().startActivity(i);
            } catch (Exception et) {
                try {
                    Intent i = new Intent();
                    i.setData(Uri.parse("http://www.samsungapps.com/appquery/sellerProductList.as?SellerID=YOUR_SELLER_ID"));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    AsgardEngine.instance.getActivity().startActivity(i);
                } catch (Exception et_) {
                    Log.e(logTag, "show more games on samsung error", et);
                }
            }

        } else {
            // For packageId com.example.core and fromBanner true, the suffix is
            // &referrer=utm_source%3Dcom_example_core%26utm_medium%3DBanner. %3D and %26
            // percent-encode = and &, which keeps the utm pairs inside the single referrer value,
            // and %2520 encodes %20 so the space survives a second decoding.
            String ref = "&referrer=utm_source%3D" + packageId.replace('.', '_');
            if (fromBanner) {
                ref += "%26utm_medium%3DBanner";
            } else if (showStore) {
                ref += "%26utm_medium%3DStore";
            } else {
                ref += "%26utm_medium%3DMore%2520Games";
            }
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID" + ref));
                AsgardEngine.instance.getActivity().startActivity(i);
            } catch (Exception ex) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://examplegames.example/GetPage.php?page=android" + ref));
                    AsgardEngine.instance.getActivity().startActivity(i);
                } catch (Exception e) {
                    AsgardEngine.reportError(e);
                    Log.e(logTag, "show more games an android error", e);
                }
            }
        }
    }

    /**
     * True while an in-app review is being prepared.
     */
    public boolean isActive() {
        return reviewState == 1;
    }

    /**
     * shouldShowRateDialog posts this through runOnUiThread; an exception from the dialog is
     * logged and reported rather than thrown.
     */
    public void showRateDialog() {
        if (AsgardEngine.instance == null)
            return;
        try {
            ASRateDialog.showRateDialog();
        } catch (Exception e) {
            Log.e(logTag, "error while showing the rate dialog", e);
            AsgardEngine.reportError(e);
        }
    }
}
