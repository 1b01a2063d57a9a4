/*
 * Shows a self-promotion dialog with the app's name and icon, an upgrade button for the cheapest
 * payment item, a store link and social media links. showInterstitial first checks whether an
 * unlock can be bought, and if not it reports the interstitial as finished at once and shows
 * nothing. Otherwise it posts the dialog to the activity's main looper, reports it finished right
 * after showing it, and sends an engine event. Clicking the store, social or buy buttons switches
 * the OK label to the close string through updateOK.
 */
package com.bririmex.core;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import unnamed.AdsController;
import unnamed.AsgardEngine;
import unnamed.SocialMediaHelper;

public class ASInterstitial extends Dialog {

	 static final String TAG = "ASInterstitial";

	/**
	 * Label of the OK button, changed by updateOK after a store, social or buy click.
	 */
	TextView m_ok;
	
	public ASInterstitial(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}

	public static void showInterstitial() {
		
		// The early return also skips the event below, so the event is sent only when a dialog is
		// scheduled.
		if(!AsgardEngine.instance.canBuyUnlock()) {
			// to prevent queueing we need to finish interstitial directly
			// user can't buy pro version
			ASNativeCore.setInterstitialFinished();
			return;
		}

		new android.os.Handler(AsgardEngine.instance.getActivity().getMainLooper()).post(
				new Runnable() {
					public void run() {
						Dialog dialog = new ASInterstitial(AsgardEngine.instance.getActivity());
						dialog.setTitle("This Game");
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.show();
						
						// Finished is reported as soon as the dialog is on screen, without waiting
						// for it to be dismissed.
						ASNativeCore.setInterstitialFinished();
					}
				});
		// Runs on the calling thread right after posting, so it may happen before the dialog
		// appears.
		AsgardEngine.instance.sendEvent(3, 28,"", 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.as_interstitial);
		
		m_ok = (TextView) findViewById(R.id.ok_text);

		RelativeLayout buttonOk = (RelativeLayout) findViewById(R.id.ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		RelativeLayout buttonMoreGames = (RelativeLayout) findViewById(R.id.more_games);
		buttonMoreGames.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AsgardEngine.instance.openStore();
				updateOK();
			}
		});

		RelativeLayout buttonBuy = (RelativeLayout) findViewById(R.id.buy);
		TextView buyText = (TextView) findViewById(R.id.buy_text);
		
		// Any exception while reading items or prices is reported to the engine and hides the buy
		// button, and the rest of the dialog is still set up.
		try {
			
			ArrayList<Integer> items = new ArrayList<Integer>();
			AdsController paymentManager = AsgardEngine.instance.getAdsController();
			if(paymentManager != null) {
				// A null controller leaves items empty, which hides the buy button below. With
				// several items the price-keyed map puts the cheapest first, and equal prices keep
				// only the later index.
				TreeMap<Float, Integer> sorted = new TreeMap<Float, Integer>();
				
				for (int i=0; i<paymentManager.getItemCount(); i++){
					sorted.put(paymentManager.getPriceValue(i), i);
				}
				//Iterate through the map
				for (Map.Entry<Float, Integer> e : sorted.entrySet()) {
					items.add(e.getValue());
				}
			}
			
			if(items.size() == 0) {
				// no items available, no buy button, no price
				buttonBuy.setVisibility(View.GONE);
			}
			else {
				// only use first item (cheapest one)
				final int item = items.get(0);

				// The label is the fixed word followed by the controller's price string for that
				// item.
				buyText.setText("Upgrade " + paymentManager.getPrice(item));
				buttonBuy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						paymentManager.getPro(item);
						updateOK();
						dismiss();
					}
				});
			}

		}
		catch (Exception e) {
			AsgardEngine.reportError(e);
			buttonBuy.setVisibility(View.GONE);
		}
		
		TextView aboutTitle = (TextView) findViewById(R.id.about_title);
		String appName = "This Game";
		
		// Keeps the default name when the lookup throws or the label is empty.
		try {
			PackageManager packageManager = AsgardEngine.instance.getActivity().getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(AsgardEngine.instance.getActivity().getApplicationInfo().packageName, 0);
			if(applicationInfo != null) {
				String label = packageManager.getApplicationLabel(applicationInfo).toString();
				if(label.length() > 0) {
					appName = label;
				}
			}
		} catch (Exception e) {}

		aboutTitle.setText(appName);

		// replace default android icon with actual icon
		try {
			// If the lookup fails, the icon from the layout stays.
			ImageView icon = (ImageView)findViewById(R.id.about_icon);
			Drawable d = AsgardEngine.instance.getActivity().getPackageManager().getApplicationIcon(AsgardEngine.instance.getActivity().getApplicationContext().getPackageName());
			icon.setImageDrawable(d);
		} catch (Exception e) {}

		// Each social button opens its target and updates the OK label but leaves the dialog open.
		ImageView twitterButton = (ImageView)findViewById(R.id.twitter);
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialMediaHelper.openTwitter();
				updateOK();
			}
		});

		ImageView youtubeButton = (ImageView)findViewById(R.id.youtube);
		youtubeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialMediaHelper.openYouTube();
				updateOK();
			}
		});

		ImageView facebookButton = (ImageView)findViewById(R.id.facebook);
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialMediaHelper.openFacebook();
				updateOK();
			}
		});

		ImageView instagramButton = (ImageView)findViewById(R.id.instagram);
		instagramButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialMediaHelper.openInstagram();
				updateOK();
			}
		});
	}

	/**
	 * One-way within this dialog instance: nothing sets the label back.
	 */
	void updateOK() {
		m_ok.setText(R.string.close);
	}
}
