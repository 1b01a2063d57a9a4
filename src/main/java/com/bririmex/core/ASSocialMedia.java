/*
 * Drives the app's rating prompts, sharing and outbound store and social links on Android. init
 * stores the package name and label in static fields and, on system() code 0, creates a Play
 * ReviewManager, enabling it once enough days have passed since a stored start day. pollRate is
 * called repeatedly and counts polls in a persisted setting. When the count is high enough it
 * either runs the two-step in-app review flow or posts ASRateDialog to the UI thread. The static
 * helpers build share text and fire ACTION_VIEW intents, most falling back to a web page when the
 * first target cannot be opened.
 */
package com.bririmex.core;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class ASSocialMedia
{
    final static String TAG = "AS SocialMedia";

    private static final int RATING_DISABLED = -10000;//stored as start count to stop asking for a rating

    /**
     * Defaults kept until init replaces them with the installed package's label and name;
     * getShareText and the intent builders read these statics directly.
     */
    static String APP_TITLE = "this app";
    static String APP_PNAME = "com.bririmex.core";

    // number of polls before we ask the user to rate the game
    // can be overridden by remote config
    private static final int POLLS_UNTIL_RATE = 15;

    // We use the review manager after this many days
    static int USE_INAPP_RATING_FOR_DAYS = 30;

    ReviewManager m_reviewManager = null;
    /**
     * Set only inside init after the day threshold passes; pollRate takes the in-app path only
     * when this flag and m_reviewManager are both set.
     */
    boolean m_useReviewManager = false;
    ReviewInfo m_reviewInfo = null;
    /**
     * Review flow state: 0 means no request is outstanding, 1 means requestReviewFlow was sent and
     * its listener has not run yet, 2 means the listener stored its result (m_reviewInfo, or null
     * after failure) for the next pollRate to consume.
     */
    int m_reviewState = 0;

    public void init()
    {
        APP_PNAME = ASCore.core.context().getApplicationContext().getPackageName();
        final PackageManager pm = ASCore.core.context().getPackageManager();
        try
        {
            ApplicationInfo ai = pm.getApplicationInfo(APP_PNAME, 0);
            // getApplicationLabel returns a CharSequence, styled text included; it is turned into a
            // String here. If the lookup throws, the default title is kept.
            APP_TITLE = (ai != null ? pm.getApplicationLabel(ai) : "this game").toString();
        } catch (final PackageManager.NameNotFoundException e) { }

        // Reset first so that a failed or non-code-0 init leaves pollRate on the classic dialog
        // path.
        m_useReviewManager = false;
        if (m_reviewManager == null)
        {
            try
            {
                if (ASCore.core.system() == 0) // Google Play
                {
                    final int now_day_id = ASCore.core.dayID();
                    // Day the count started, defaulting to today. With the default threshold of
                    // 30, the flag is set after 31 days but not after exactly 30, because the test
                    // is strictly greater. Negative remote values are clamped to 0.
                    final int inApp = ASCore.loadSetting("social_media_start_rate_day_id", now_day_id, true);
                    final int days_passed = ASCore.core.days(inApp, now_day_id);
                    if (days_passed > Math.max(ASCore.getRemoteConfigValue("USE_INAPP_RATING_FOR_DAYS", USE_INAPP_RATING_FOR_DAYS), 0))
                        m_useReviewManager = true;

                    // On code 0 the manager is created whether or not the day test passed;
                    // m_useReviewManager alone decides whether pollRate uses it.
                    m_reviewManager = ReviewManagerFactory.create(ASCore.core.context());
                }
            }
            catch(Exception e)
            {
                // A creation failure leaves the manager null, so pollRate falls back to
                // ASRateDialog.
                m_reviewManager = null;
                ASCore.sendBug(e);
            }
        }
    }

    //pollRate is a recurring task, that asks the user to rate the game
    public boolean pollRate()
    {
        if(ASCore.core==null)
        {
            return false;
        }
        if(ASCore.isPayed())
        {
            return false;
        }
        if(ASCore.isMonkey())
        {
            return false;
        }
        // The default for a missing counter is POLLS_UNTIL_FIRST_RATE (10 unless configured, at
        // least 1), so a fresh install starts part way up. With the defaults it loads 10, saves
        // 11, and reaches 15 on the fifth poll.
        int num = Math.max(ASCore.getRemoteConfigValue("POLLS_UNTIL_FIRST_RATE", 10), 1);
        num=ASCore.core.loadSetting("social_media_start_counts", num);
        // dontShowRateAgain stores -10000, and returning here before the increment keeps that
        // value from creeping back up.
        if(num<=RATING_DISABLED)
        {
            return false;
        }

        num ++;
        // The counter is saved before the same-day check, so polls on a day that already showed a
        // prompt still count toward the next one.
        ASCore.saveSetting("social_media_start_counts", num);
        ASCore.log(TAG, "Rate dialog counter: "+(num));

        int last_rate_day = ASCore.core.loadSetting("social_media_rate_day", -1);
        final int day_id = ASCore.core.dayID();
        if(day_id==last_rate_day)
        {
            ASCore.log(TAG, "we already asked for rating today");
            return false;
        }
        if(num>=Math.max(ASCore.getRemoteConfigValue("POLLS_UNTIL_RATE", POLLS_UNTIL_RATE), 0))
        {
            // Once this path is chosen it never falls through to the classic dialog. While a
            // request is pending (state 1), each qualifying poll just returns false.
            if(m_reviewManager != null && m_useReviewManager)
            {
                try
                {
                    if(m_reviewState == 0)
                    {
                        // The first qualifying poll only requests the ReviewInfo. If the request
                        // fails, the listener drops the manager, so later polls use the classic
                        // dialog.
                        Task<ReviewInfo> request = m_reviewManager.requestReviewFlow();
                        request.addOnCompleteListener(task ->
                        {
                            if (task.isSuccessful())
                            {
                                // We got the ReviewInfo object
                                m_reviewInfo = task.getResult();
                            }
                            else
                            {
                                m_reviewInfo = null;
                                m_reviewManager = null;
                            }
                            m_reviewState = 2;
                        });
                        m_reviewState = 1;
                    }
                    else if(m_reviewState == 2)
                    {
                        // Second step: consume the stored result and return to state 0, so a later
                        // prompt requests fresh info.
                        m_reviewState = 0;
                        if(m_reviewInfo != null)
                        {
                            final int POLLS_UNTIL_NEXT_PLAY_RATE = Math.max(ASCore.getRemoteConfigValue("POLLS_UNTIL_NEXT_PLAY_RATE", 15), 0);
                            // The counter is set negative. With the default of 15 it climbs from
                            // -15 to the threshold of 15, which takes thirty polls before the next
                            // prompt.
                            ASCore.saveSetting("social_media_start_counts", -POLLS_UNTIL_NEXT_PLAY_RATE);
                            ASCore.saveSetting("social_media_rate_day", day_id);
                            Task<Void> flow = m_reviewManager.launchReviewFlow(ASCore.core.context(), m_reviewInfo);
                            // The listener counts every completed launch, whether or not a rating
                            // was given.
                            flow.addOnCompleteListener(task ->
                            {
                                //count the in-app ratings and stop asking after too many
                                int in_app_num = ASCore.core.loadSetting("social_media_in_app_rating_count", 0);
                                in_app_num++;
                                ASCore.saveSetting("social_media_in_app_rating_count", in_app_num);
                                // With MAX_PLAY_RATE at 3, the fourth completed launch disables
                                // prompts permanently.
                                if(in_app_num>Math.max(ASCore.getRemoteConfigValue("MAX_PLAY_RATE", 3), 1))
                                    dontShowRateAgain();
                                ASCore.setTrackEvent("SocialMedia", "RateApp", "InAppPlay", 0L);
                            });
                            //return true we showed a rating dialog
                            return true;
                        }
                    }
                }
                catch(Exception e)
                {
                    ASCore.sendBug(e);
                }
                return false;
            }

            // we show a rating since we have enough counts
            ASCore.saveSetting("social_media_start_counts", 0);
            ASCore.saveSetting("social_media_rate_day", day_id);
            ASCore.log(TAG, "show rate dialog");
            if(!ASCore.isPayed())
            {
                // The dialog is built on the UI thread. pollRate returns true as soon as it is
                // posted, before it is shown.
                ASCore.core.context().runOnUiThread(this::showRateDialog);
                return true;
            }
        }
        return false;
    }

    void showRateDialog()
    {
        // Checked again because the posted call runs after pollRate has returned.
        if(ASCore.core==null)return;
        //show simple rating
        try
        {
            ASRateDialog.showRateDialog();
        }
        catch(Exception e)
        {
            ASCore.logE(TAG, "error while showing the rate dialog");
            ASCore.sendBug(e);
        }
    }

    public static String getShareText()
    {
        String linkTemplate = "https://examplestudio.example/?id=";
        String linkSuffix = "";
        // Codes 4, 1 and 5 get the generic link with the package id plus a store tag. Other
        // systems use a host named after the last package segment (a package ending in .mygame
        // uses mygame). They fall back to the untagged generic link when the name has no dot or
        // ends with one.
        if(ASCore.core.system() == 4) // Huawei
        {
            linkSuffix = "&sys=hu";
        }
        else if(ASCore.core.system() == 1) // Amazon
        {
            linkSuffix = "&sys=amz";
        }
        else if(ASCore.core.system() == 5) // Samsung
        {
            linkSuffix = "&sys=sa";
        }
        else
        {
            final int dot = APP_PNAME.lastIndexOf(".");
            if(dot>=0)
            {
                String ext = APP_PNAME.substring(dot+1);
                if(ext.length()>0)
                {
                    return "Try "+APP_TITLE+" from #ExampleStudio : https://"+ext+".examplestudio.example";
                }
            }
        }
        return "Try "+APP_TITLE+" from #ExampleStudio : "+linkTemplate+APP_PNAME+linkSuffix;
    }

    public void shareGame()
    {
        if(ASCore.core == null)
        {
            return;
        }

        try
        {
            // Plain-text ACTION_SEND shown through a chooser; FLAG_ACTIVITY_NEW_DOCUMENT gives the
            // share target its own entry in recents.
            Intent myIntent = new Intent(Intent.ACTION_SEND);
            myIntent.setType("text/plain");
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            final String shareBody = getShareText();
            myIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            Intent shareIntent = Intent.createChooser(myIntent, "Share");
            ASCore.core.context().startActivity(shareIntent);
        }
        catch(Exception e)
        {
            ASCore.logE(TAG, "share error");
            try
            {
                // If no share target starts, a web share page for this package opens instead; only
                // a failure there is reported.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://examplestudio.example/share.php?id=" + APP_PNAME));
                ASCore.core.context().startActivity(i);
            }
            catch(Exception e2)
            {
                ASCore.sendBug(e2);
                ASCore.logE(TAG, "share default android error");
            }
        }
    }

    public void showMoreGames(boolean store, boolean banner)
    {
        if (ASCore.core == null)
            return;

        // Each branch first tries its store app scheme or store page. The code 1, code 5 and
        // default branches then retry with a web page.
        if (ASCore.core.system() == 1) // Amazon
        {
            try
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + APP_PNAME + "&showAll=1"));
                ASCore.core.context().startActivity(i);
            }
            catch (Exception e)
            {
                try
                {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://examplestudio.example/GetPage.php?page=amazon"));
                    ASCore.core.context().startActivity(i);
                }
                catch (Exception e1)
                {
                    ASCore.logE(TAG, "show more games on amazon error");
                }
            }
        }
        else if(ASCore.core.system() == 4) // Huawei
        {
            try
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://examplestudio.example/GetPage.php?page=huawei"));
                ASCore.core.context().startActivity(i);
            }
            catch (Exception e)
            {
                ASCore.logE(TAG, "show more games on huawei error");
            }
        }
        else if (ASCore.core.system() == 5) // Samsung
        {
            try
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://SellerDetail/YOUR_SELLER_ID"));
                ASCore.core.context().startActivity(i);
            }
            catch (Exception e)
            {
                try
                {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.samsungapps.com/appquery/sellerProductList.as?SellerID=YOUR_SELLER_ID"));
                    ASCore.core.context().startActivity(i);
                }
                catch (Exception e1)
                {
                    ASCore.logE(TAG, "show more games on samsung error");
                }
            }
        }
        else
        {
            String more_params = "";
            // The referrer is URL-encoded inside the query, with dots turned into underscores
            // (a.b.c gives a_b_c). The medium is Banner whenever banner is set, even if store is
            // also true, otherwise Store, otherwise More Games. Its space is encoded twice so it
            // survives decoding of both the link and the referrer.
            String utm_linkto_params = "&referrer=utm_source%3D" + APP_PNAME.replace('.', '_');
            if(banner)
                more_params = utm_linkto_params + "%26utm_medium%3DBanner";
            else if(store)
                more_params = utm_linkto_params + "%26utm_medium%3DStore";
            else
                more_params = utm_linkto_params + "%26utm_medium%3DMore%2520Games";

            try
            {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID" + more_params));
                ASCore.core.context().startActivity(i);
            }
            catch (Exception e)
            {
                try
                {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://examplestudio.example/GetPage.php?page=android" + more_params));
                    ASCore.core.context().startActivity(i);
                }
                catch (Exception e1)
                {
                    ASCore.sendBug(e1);
                    ASCore.logE(TAG, "show more games an android error");
                }
            }
        }
    }

    /**
     * Writes the sentinel into the poll counter. pollRate then exits before incrementing, so
     * neither kind of prompt appears again unless the setting is overwritten.
     */
    static void dontShowRateAgain()
    {
        ASCore.saveSetting("social_media_start_counts", RATING_DISABLED);
    }

    static void openRate()
    {
        if(ASCore.core==null)
        {
            return;
        }
        try
        {
            // Tracking failures are ignored so they never block opening the rating page.
            ASCore.setTrackEvent("SocialMedia", "RateApp", "", 0L);
        } catch (Exception ignore) {}
        // Labels the store in the web fallback URL, keeping "android" for codes without their own
        // branch.
        String sys = "android";

        try
        {
            // Codes 1 and 0 return once their store app opens. Other codes and failed launches
            // fall through to the web rating page below.
            if (ASCore.core.system() == 5) // Samsung
            {
                sys = "samsung";
                try
                {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/" + APP_PNAME));
                    ASCore.core.context().startActivity(i);
                }
                catch (Exception e)
                {
                    try
                    {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.samsungapps.com/appquery/appDetail.as?appId=" + APP_PNAME));
                        ASCore.core.context().startActivity(i);
                    }
                    catch (Exception e2)
                    {
                        ASCore.logE(TAG, "rate games on samsung error");
                    }
                }
            }
            else if (ASCore.core.system() == 4) // Huawei
            {
                sys = "huawei";
            }
            else if (ASCore.core.system() == 1) // Amazon
            {
                sys = "amazon";
                try
                {
                    ASCore.core.context().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + APP_PNAME)));
                    return;
                }
                catch (Exception e) { }
            }
            else if (ASCore.core.system() == 0) // Google Play
            {
                try
                {
                    ASCore.core.context().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                    return;
                }
                catch (Exception e)
                {
                    // The failure is reported, then control continues to the web fallback.
                    ASCore.sendBug(e);
                }
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://examplestudio.example/rate.php?id=" + APP_PNAME + "&sys=" + sys));
            ASCore.core.context().startActivity(i);
        } catch (Exception e3)
        {
            ASCore.sendBug(e3);
            ASCore.logE(TAG, "error while rating");
        }
    }

    static void openFacebook()
    {
        try
        {
            PackageManager pm = ASCore.core.context().getPackageManager();
            // Throws NameNotFoundException when the app is not installed, which sends control to
            // the web profile.
            pm.getPackageInfo("com.facebook.katana", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/ExampleStudio"));
            ASCore.core.context().startActivity(intent);
        } catch (Exception e)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleStudio"));
                ASCore.core.context().startActivity(intent);
            }
            catch (Exception ex)
            {
                ASCore.sendBug(ex);
            }
        }
    }

    static void openTwitter()
    {
        try
        {
            // Tries the app's URI scheme first; if no activity handles it, the catch opens the web
            // profile.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=ExampleStudio"));
            ASCore.core.context().startActivity(intent);
        }
        catch (Exception e)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleStudio"));
                ASCore.core.context().startActivity(intent);
            }
            catch (Exception ex)
            {
                ASCore.sendBug(ex);
            }
        }
    }

    static void openYouTube()
    {
        try
        {
            // No fallback here; a failure is only reported.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.youtube.com/c/ExampleStudio"));
            ASCore.core.context().startActivity(intent);
        }
        catch (Exception e)
        {
            ASCore.sendBug(e);
        }
    }

    static void openInstagram()
    {
        try
        {
            Uri uri = Uri.parse("http://instagram.com/_u/examplestudio");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Restricting the intent to the app package makes startActivity throw when that app is
            // missing. The inner catch then opens the plain web profile without a package
            // restriction.
            intent.setPackage("com.instagram.android");
            try
            {
                ASCore.core.context().startActivity(intent);
            }
            catch (Exception e)
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/examplestudio"));
                ASCore.core.context().startActivity(intent);
            }
        }
        catch (Exception e)
        {
            ASCore.sendBug(e);
        }
    }

}
