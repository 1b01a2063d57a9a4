/*
 * Shows a premium purchase dialog with up to five fixed buttons, each bound to one payment item
 * from the engine's ads controller. showGetPro posts the dialog's creation to the activity's main
 * looper and skips it if the activity is finishing. onCreate collects the buttons and the price
 * labels in matching order, sorts item indices by price, fills buttons cheapest first and hides
 * any buttons left over. Clicking a button starts the purchase for its item and closes the dialog.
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

import unnamed.AdsController;
import unnamed.AsgardEngine;

public class ASGetProDialog extends Dialog {

	/**
	 * Buttons and price labels share indices: position i in m_buttons pairs with position i in
	 * m_prices, so both lists must be filled in the same order.
	 */
	final ArrayList<RelativeLayout> m_buttons = new ArrayList<RelativeLayout>();
	final ArrayList<TextView> m_prices = new ArrayList<TextView>();

	/**
	 * Payment item indices ordered by ascending price, filled once in onCreate.
	 */
	final ArrayList<Integer> m_items = new ArrayList<Integer>();

	public ASGetProDialog(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}

	public static void showGetPro() {
		// Posting to the main looper lets callers on any thread request the dialog, and the
		// finishing check avoids opening a window on an activity that is going away.
		new android.os.Handler(AsgardEngine.instance.getActivity().getMainLooper()).post(
				new Runnable() {
					public void run() {
						if(AsgardEngine.instance.getActivity().isFinishing()) {
							return;
						}

						Dialog dialog = new ASGetProDialog(AsgardEngine.instance.getActivity());
						dialog.setTitle("Premium");
						// Must come before show, because show runs onCreate and setContentView,
						// after which window features can no longer be requested.
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.show();
					}
				});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.as_get_pro);

		RelativeLayout buttonCookie = (RelativeLayout) findViewById(R.id.cookie);
		RelativeLayout buttonCoffee = (RelativeLayout) findViewById(R.id.coffee);
		RelativeLayout buttonCake = (RelativeLayout) findViewById(R.id.cake);
		RelativeLayout buttonSundae = (RelativeLayout) findViewById(R.id.sundae);
		RelativeLayout buttonPizza = (RelativeLayout) findViewById(R.id.pizza);
		
		m_buttons.add(buttonCookie);
		m_buttons.add(buttonCoffee);
		m_buttons.add(buttonCake);
		m_buttons.add(buttonSundae);
		m_buttons.add(buttonPizza);

		TextView priceCookie = (TextView) findViewById(R.id.cookiePrice);
		TextView priceCoffee = (TextView) findViewById(R.id.coffeePrice);
		TextView priceCake = (TextView) findViewById(R.id.cakePrice);
		TextView priceSundae = (TextView) findViewById(R.id.sundaePrice);
		TextView pricePizza = (TextView) findViewById(R.id.pizzaPrice);
		
		m_prices.add(priceCookie);
		m_prices.add(priceCoffee);
		m_prices.add(priceCake);
		m_prices.add(priceSundae);
		m_prices.add(pricePizza);
		
		AdsController paymentManager = AsgardEngine.instance.getAdsController();
		
		// Prices are the keys, so iteration runs from cheapest to dearest, and two items with the
		// same price share one key, with the later index replacing the earlier. For example,
		// prices 2.99, 0.99 and 4.99 for indices 0, 1 and 2 give m_items [1, 0, 2].
		TreeMap<Float, Integer> sorted = new TreeMap<Float, Integer>();
		
		for (int i=0; i<paymentManager.getItemCount(); i++){
			sorted.put(paymentManager.getPriceValue(i), i);
		}
		
		//Iterate through the map
		for (Map.Entry<Float, Integer> e : sorted.entrySet()) {
			m_items.add(e.getValue());
		}
		
		// With three items, buttons 0 to 2 get prices and click handlers and buttons 3 and 4 are
		// hidden; with more than five items the extra items get no button.
		for(int i=0; i<m_buttons.size(); i++) {
			if (i<m_items.size()) {
				final int item = m_items.get(i);
				m_prices.get(i).setText(paymentManager.getPrice(item));
				m_buttons.get(i).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						paymentManager.getPro(item);
						dismiss();
					}
				});
			}
			else {
				// no payment option, hide button
				m_buttons.get(i).setVisibility(View.GONE);
			}
		}
		
		// Closes the dialog without starting any purchase.
		RelativeLayout buttonOk = (RelativeLayout) findViewById(R.id.ok);
		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}
}
