/*
 * Shows a star-rating dialog and, on confirm, routes the user by rating. A rating at or above the
 * day's threshold calls SocialMediaHelper.rateApp(). A lower positive rating opens a feedback web
 * page whose query carries the app label, package, version, build tag and a platform name.
 * showRateDialog() builds the dialog on the main looper, onCreate wires the bar and buttons, and
 * updateByValue() recomputes three shared flags that both click handlers read. Rating, sending
 * feedback, or cancelling while unrated resets the start count; confirming while unrated or
 * cancelling after picking stars only closes.
 */
package com.bririmex.core;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;

import androidx.core.graphics.drawable.DrawableCompat;

import java.net.URLEncoder;

import unnamed.AsgardEngine;
import unnamed.SocialMediaHelper;

public class ASRateDialog extends Dialog {
    static final String TAG = "ASRateDialog";

    Button m_cancel;
    Button m_ok;
    RatingBar m_bar;

    /**
     * The three flags are mutually exclusive and rebuilt by updateByValue(): m_dontShowAgain holds
     * only for rating 0, and any positive rating sets exactly one of m_rate or m_sendFeedback;
     * m_value keeps the last whole-star rating.
     */
    boolean m_dontShowAgain = true;
    boolean m_rate = false;
    boolean m_sendFeedback = false;
    int m_value;

    public ASRateDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    static public void showRateDialog() {
        // Posting to the activity's main looper lets this be called from any thread; the finishing
        // check runs when the post executes and skips showing on a closing activity.
        new Handler(AsgardEngine.instance.getActivity().getMainLooper()).post(() -> {
            if(!AsgardEngine.instance.getActivity().isFinishing())
            {
                ASRateDialog dlg = new ASRateDialog(AsgardEngine.instance.getActivity());
                // Must come before show(), since show() runs onCreate and setContentView, after
                // which window features can no longer be requested.
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.show();
            }
        });
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.as_rate);

        m_cancel = (Button)findViewById(R.id.cancel);
        m_ok = (Button)findViewById(R.id.ok);
        m_bar = findViewById(R.id.ratingBar);
        // The cast truncates, so a half-star value such as 3.5 counts as 3.
        m_bar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> updateByValue((int)rating));
        // Tints the bar's background, secondary and progress layers; any exception, for example if
        // the drawable is not a three-layer LayerDrawable, is ignored and the default colours
        // stay.
        try {
            LayerDrawable starsDrawable = (LayerDrawable) m_bar.getProgressDrawable();
            DrawableCompat.setTint(starsDrawable.getDrawable(0), 0x33000000);
            DrawableCompat.setTint(starsDrawable.getDrawable(1),   0x000000);
            DrawableCompat.setTint(starsDrawable.getDrawable(2), 0xFFFED80A);
        }
        catch(Exception e)
        {}
        m_ok.setOnClickListener(v -> {
            // Both events are sent only when a star rating was chosen, first with the rating as a
            // value and then as a label.
            if(m_rate || m_sendFeedback) {
                try {
                    AsgardEngine.instance.sendEvent(2, 5, "Value", m_value);
                    AsgardEngine.instance.sendEvent(2, 5, String.valueOf(m_value), 0);
                }
                catch(Exception e) {}
            }
            if(m_rate) {
                SocialMediaHelper.resetStartCount();
                SocialMediaHelper.rateApp();
            }
            else if(m_sendFeedback)
            {
                SocialMediaHelper.resetStartCount();
                PackageManager pm = AsgardEngine.instance.getActivity().getPackageManager();
                // Falls back to App when the label is empty, then builds a string like "Name
                // (Package:pkg Version: 1.2 Code: 12 Tag: sha)" and URL-encodes it as one query
                // value.
                String appName = "App";
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(AsgardEngine.instance.getActivity().getApplicationInfo().packageName, 0);
                    if (ai != null) {
                        String applicationName = pm.getApplicationLabel(ai).toString();
                        if(applicationName.length() > 0)
                            appName = applicationName;
                    }
                    appName = appName + " (Package:" + AsgardEngine.instance.getActivity().getApplicationInfo().packageName;
                    PackageInfo pinfo = pm.getPackageInfo(AsgardEngine.instance.getActivity().getApplicationInfo().packageName, 0);
                    appName = appName + " Version: " + pinfo.versionName;
                    appName = appName + " Code: " + pinfo.versionCode;
                    appName = appName + " Tag: " + BuildConfig.GIT_SHA;
                    appName = appName + ")";
                    appName = URLEncoder.encode(appName, "UTF-8");
                }
                catch(Exception ex)
                {}
                String os = "Other";
                // Maps engine system types 0, 1, 4 and 5 to a store name; any other value keeps
                // Other.
                switch(AsgardEngine.instance.getSystemType())
                {
                    case 0:
                        os = "Android";
                        break;
                    case 1:
                        os = "Amazon";
                        break;
                    case 4:
                        os = "Huawei";
                        break;
                    case 5:
                        os = "Samsung";
                        break;
                }
                try {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse("https://feedback.example/index.php?page=feedback&app=" + appName + "&platform=" + os));
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    AsgardEngine.instance.getActivity().startActivity(intent);
                } catch (Exception e) {
                    AsgardEngine.reportError(e);
                    AsgardEngine.logError(TAG, "share default android error");
                }
            }
            this.dismiss();
        });
        m_cancel.setOnClickListener(v -> {
            // Only an unrated dialog resets the start count on cancel; after picking stars, cancel
            // just closes.
            if(m_dontShowAgain)
                SocialMediaHelper.resetStartCount();
            this.dismiss();
        });
        // Starts in the unrated state so both buttons get their initial labels.
        updateByValue(0);
    }

    /**
     * Rebuilds the flags and button labels from a rating. For example, 0 gives the decline and
     * cancel labels, 4 or 5 always selects rating, and 1 or 2 always selects feedback.
     */
    void updateByValue(int value)
    {
        m_value = value;
        m_dontShowAgain = true;
        m_rate = false;
        m_sendFeedback = false;

        if(value > 0)
        {
            m_dontShowAgain = false;
            int needToSend = 3;
            // The threshold alternates with the day: 3 stars on odd date codes, 4 on even. For
            // example, 3 stars opens the store on day 7 but asks for feedback on day 8.
            if(AsgardEngine.instance.getDateCode() % 2 == 0)
                needToSend = 4;
            if(value >= needToSend)
                m_rate = true;
            else
                m_sendFeedback = true;
        }
        if(m_dontShowAgain)
            m_cancel.setText(R.string.rta_dialog_no);
        else
            m_cancel.setText(android.R.string.cancel);
        if(m_rate)
            m_ok.setText(R.string.rta_dialog_ok);
        else if(m_sendFeedback)
            m_ok.setText(R.string.rta_dialog_send_feedback);
        else
            m_ok.setText(R.string.rta_dialog_cancel);
    }
}
