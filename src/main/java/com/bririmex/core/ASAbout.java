/*
 * Builds and shows the app's about dialog. showAbout posts the dialog's creation to the main
 * thread. onCreate fills the layout with the app label, icon and the text from aboutText, and
 * wires buttons that close the dialog, open the privacy policy page, open the store, update ad
 * consent or buy an unlock, and open social pages. aboutText joins the package version with a
 * build timestamp read through DateUtils, in HTML or plain-text form. Every method reaches the
 * engine through AsgardEngine.instance and its activity, so that instance must exist before any of
 * them runs.
 */
package com.bririmex.core;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.AsgardEngine;
import unnamed.SocialMediaHelper;

public class ASAbout extends Dialog
{
    /**
     * Uses the device-default light dialog theme and a transparent window background, so only what
     * the layout itself draws is visible.
     */
    public ASAbout(Context ctx)
    {
        super(ctx, android.R.style.Theme_DeviceDefault_Light_Dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        PackageManager pM = AsgardEngine.instance.getActivity().getPackageManager();
        // The HTML variant is built here because the text is later rendered with Html.fromHtml.
        String about = aboutText(true);

        setContentView(R.layout.as_about);

        RelativeLayout ok = (RelativeLayout) findViewById(R.id.ok);

        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        RelativeLayout policy = (RelativeLayout) findViewById(R.id.policy);

        policy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });

        RelativeLayout moreGames = (RelativeLayout) findViewById(R.id.more_games);

        moreGames.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AsgardEngine.instance.openStore();
            }
        });

        // INVISIBLE rather than GONE keeps the button's space, so the other buttons keep their
        // positions for premium users.
        if (AsgardEngine.instance.premium)
            moreGames.setVisibility(View.INVISIBLE);

        RelativeLayout unlock = (RelativeLayout) findViewById(R.id.unlock);

        // The unlock slot starts hidden. When the app is not unlocked, an existing consent form
        // takes priority and turns the slot into an "Update Ad Consent" button. Otherwise it
        // offers the purchase when one is possible, and if neither applies it stays hidden.
        unlock.setVisibility(View.INVISIBLE);

        if (!AsgardEngine.instance.isUnlocked())
        {
            if (AsgardEngine.instance.getActivity().hasConsentDialog())
            {
                unlock.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.unlock_text)).setText("Update Ad Consent");
                unlock.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AsgardEngine.instance.getActivity().showConsentDialog();
                    }
                });
            }
            else if (AsgardEngine.instance.canBuyUnlock())
            {
                unlock.setVisibility(View.VISIBLE);
                unlock.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AsgardEngine.instance.buyUnlock();
                    }
                });
            }
        }

        TextView aboutTitle = (TextView) findViewById(R.id.about_title);
        // Fallback title, kept when the label lookup throws or returns an empty label.
        String name = "About this App";

        try
        {
            ApplicationInfo appInfo = pM.getApplicationInfo(AsgardEngine.instance.getActivity().getApplicationInfo().packageName, 0);

            if (appInfo != null)
            {
                String newName = pM.getApplicationLabel(appInfo).toString();

                if (newName.length() > 0)
                    name = newName;
            }
        }
        catch (Exception e)
        {
        }

        aboutTitle.setText(name);

        try
        {
            // Any failure here is swallowed, so the layout's default image stays in place.
            ImageView icon = (ImageView) findViewById(R.id.about_icon);
            Drawable d = AsgardEngine.instance.getActivity().getPackageManager().getApplicationIcon(AsgardEngine.instance.getActivity().getApplicationContext().getPackageName());

            icon.setImageDrawable(d);
        }
        catch (Exception e)
        {
        }

        ImageView twitter = (ImageView) findViewById(R.id.twitter);

        twitter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SocialMediaHelper.openTwitter();
            }
        });

        ImageView youtube = (ImageView) findViewById(R.id.youtube);

        youtube.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SocialMediaHelper.openYouTube();
            }
        });

        ImageView fb = (ImageView) findViewById(R.id.facebook);

        fb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SocialMediaHelper.openFacebook();
            }
        });

        ImageView ig = (ImageView) findViewById(R.id.instagram);

        ig.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SocialMediaHelper.openInstagram();
            }
        });

        TextView aboutText = (TextView) findViewById(R.id.about_text);
        aboutText.setText(Html.fromHtml(about));
        // Runs after setText so that plain web addresses in the rendered text, such as the site
        // line at the end, become clickable.
        Linkify.addLinks(aboutText, Linkify.WEB_URLS);
    }

    public static String aboutText(boolean html)
    {
        PackageManager pM = AsgardEngine.instance.getActivity().getPackageManager();
        String ret = "";
        String br = html ? "<br>" : "\n";
        String year = "2016";

        try
        {
            PackageInfo pkgInfo = pM.getPackageInfo(AsgardEngine.instance.getActivity().getApplicationInfo().packageName, 0);
            ret += "Version: " + pkgInfo.versionName;
            ret += " (" + pkgInfo.versionCode + "_";
            ret += BuildConfig.GIT_SHA + ")" + br;

            long buildDate = DateUtils.getBuildDate(AsgardEngine.instance.getActivity());

            // getBuildDate returns 0 on any failure, so this check drops the Build line and keeps
            // the default year.
            if (buildDate > 1)
            {
                String df = DateUtils.getDate("yyyy_MM_dd_HH_mm_ss", buildDate);
                ret += "Build: " + df + br;
                year = DateUtils.getDate("yyyy", buildDate);
            }

            ret += br;
        }
        catch (Exception e)
        {
        }

        if (html)
        {
            // Only the HTML form gets the © sign and the bold site line.
            ret += "Copyright \u00a9 " + year + ", Example Studio GmbH. All rights reserved. " + br + br + "<b>https://studio.example</b>";
        }
        else
        {
            ret += "Copyright " + year + ", Example Studio GmbH. All rights reserved. " + br + br + "https://studio.example";
        }

        return ret;
    }

    /**
     * Opens the privacy-policy anchor of the studio site with ACTION_VIEW. If starting the
     * activity throws, for example when no app handles the link, the error is reported and a toast
     * is shown instead.
     */
    public static void openPrivacyPolicy()
    {
        try
        {
            String url = "https://studio.example/index.php?page=impressum#" + "PrivacyPolicy";
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);

            AsgardEngine.instance.getActivity().startActivity(intent);
        }
        catch (Exception e)
        {
            AsgardEngine.reportError(e);
            AsgardEngine.instance.showToast("Can't open https://studio.example/index.php?page=impressum. ");
        }
    }

    /**
     * Safe to call from any thread, since creation is posted to the main looper. It is skipped
     * when the activity is finishing, so no dialog window is attached to an activity that is going
     * away.
     */
    public static void showAbout()
    {
        new Handler(AsgardEngine.instance.getActivity().getMainLooper()).post(() -> {
            if (!AsgardEngine.instance.getActivity().isFinishing()) {
                Dialog dlg = new ASAbout(AsgardEngine.instance.getActivity());
                dlg.setTitle("About");
                // Must be called before show, because show runs onCreate and setContentView, after
                // which window features can no longer be requested.
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.show();
            }
        });
    }

    public static class DateUtils {

        /**
         * Looks up the string resource AS_BUILD_TIMESTAMP by name at runtime and parses it as
         * epoch milliseconds. It returns 0 when the resource is missing, is not numeric, or any
         * other error occurs.
         */
        public static long getBuildDate(Context context) {
            long buildDate;

            try {
                int resourcesIdentifier = context.getResources().getIdentifier(
                        "AS_BUILD_TIMESTAMP", "string", context.getPackageName());

                String value = context.getResources().getString(resourcesIdentifier).trim();

                buildDate = Long.parseLong(value);
            } catch (Exception e) {
                AsgardEngine.logInfo("ASAbout", "error while getting build time");
                buildDate = 0;
            }

            return buildDate;
        }

        /**
         * The long is boxed to a Number, which SimpleDateFormat formats as epoch milliseconds in
         * the device's default locale.
         */
        public static String getDate(String pattern, long dateMillis) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
            return format.format(dateMillis);
        }
    }
}
