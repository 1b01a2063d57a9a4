/*
 * Decides when to prompt an unpaid user to upgrade, and shows a purchase dialog for a single item.
 * askForPremiumUpgrade reads the day of the last prompt and a first-time flag from saved settings,
 * takes the waiting period from remote config with a floor of one day, and returns false while too
 * few days have passed. Once a prompt is allowed, it stores today as the new prompt day and clears
 * the flag. It then shows either the native in-app interstitial or this dialog, posted to the main
 * looper. onCreate offers only the cheapest payment item.
 */
package com.bririmex.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class ASGetProDialogAsk extends Dialog {

	 static final String TAG = "AS GetProDialogAsk";

	 /**
	  * Waiting periods in days: the shorter one applies until the first prompt has been shown, the
	  * longer one between later prompts.
	  */
	 private static final int DAYS_UNTIL_FIRST_SHOW = 7;
	 private static final int DAYS_UNTIL_SHOW = 14;

	RelativeLayout m_buyButton;

	TextView m_price;

	public ASGetProDialogAsk(Context context) {
		super(context, ASCore.getDefaultTheme());
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}

	public static boolean askForPremiumUpgrade() {
		if(ASCore.isPayed()) {
			// user already bought pro version
			return false;
		}
		
		if(!ASCore.isPayable()) {
			// user can't buy pro version
			return false;
		}

		int day = ASCore.core.dayID();

		// On the first call no day is stored yet, so today becomes the start, and the first prompt
		// comes at least the first-show period after that call, not at once.
		int lastDay = ASCore.core.loadSetting("AskForPremiumUpgradeDay",-1);
		if(lastDay == -1) {
			// first time, set current day
			lastDay = day;
			ASCore.saveSetting("AskForPremiumUpgradeDay", day);
		}

		boolean first = (ASCore.core.loadSetting("AskForPremiumUpgradeFirst",1) == 1);

		int days = DAYS_UNTIL_SHOW;

		// The remote value is floored at 1 and then truncated to int, so a remote value of 0 or
		// below still waits one day, and 2.7 becomes 2.
		days = (int)Math.max(ASCore.getRemoteConfigValue("ASK_FOR_PRO_DAYS_UNTIL_SHOW", days),1.0);

		if(first) {
			days = DAYS_UNTIL_FIRST_SHOW;
			days = (int)Math.max(ASCore.getRemoteConfigValue("ASK_FOR_PRO_DAYS_UNTIL_FIRST_SHOW", days),1.0);
		}

		// Example: on the first run the stored day is 100, today is 105 and the period is 7; 5 <
		// 7, so the call returns false and the stored day stays 100.
		if(ASCore.core.days(lastDay,day) < days) {
			// block showing the ask for premium dialog
			// not enough days played since first start or last ad
			ASCore.log(TAG,"Ask for premium dialog blocked: " + ASCore.core.days(lastDay,day) + " / " + days + " days");
			return false;
		}
		
		// Saving here, before anything is shown, makes the next prompt wait the full period even
		// if the posted dialog is later skipped because the activity is finishing.
		ASCore.saveSetting("AskForPremiumUpgradeDay", day); // save current day
		ASCore.saveSetting("AskForPremiumUpgradeFirst", 0); // not first start anymore
		
		if(ASNativeCore.hasInAppInterstitial()) {
			ASCore.core.showInAppInterstitial();
			return true;
		}

		new android.os.Handler(ASCore.core.context().getMainLooper()).post(
				new Runnable() {
					public void run() {
						if(ASCore.core.context().isFinishing()) {
							return;
						}

						Dialog dialog = new ASGetProDialogAsk(ASCore.core.context());
						dialog.setTitle("Premium");
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.show();

						// Queues the interstitial-finished notice right after showing the dialog,
						// not when the user closes it.
						ASCore.setInterstitialFinishedQueued();
					}
				});

		// Tracking errors are swallowed so they cannot change the returned result.
		try {
			ASCore.setTrackEvent("Payment", "Ask", "", 0);
		} catch (Exception e) {}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		setContentView(R.layout.as_get_pro_ask);
		
		m_buyButton = (RelativeLayout) findViewById(R.id.buy);
		m_price = (TextView) findViewById(R.id.buyPrice);

		ASPaymentManager paymentManager = ASCore.core.paymentManager();
		
		// Sorted by price as in the other dialogs; only the first, cheapest entry is used.
		TreeMap<Float, Integer> sorted = new TreeMap<Float, Integer>();
		
		for (int i=0; i<paymentManager.getItemCount(); i++){
			sorted.put(paymentManager.getPriceValue(i), i);
		}
		
		// only use first item (cheapest one)
		ArrayList<Integer> items = new ArrayList<Integer>();
		for (Map.Entry<Float, Integer> e : sorted.entrySet()) {
			items.add(e.getValue());
		}
		// With no payment items the dialog closes itself before any click handler is attached.
		if(items.size() == 0) {
			// no items available, no buy button, no price
			dismiss();
			return;
		}
		final int item = items.get(0);

		m_price.setText(paymentManager.getPrice(item));
		m_buyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				paymentManager.getPro(item);
				dismiss();
			}
		});

		RelativeLayout buttonOk = (RelativeLayout) findViewById(R.id.ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}
}
