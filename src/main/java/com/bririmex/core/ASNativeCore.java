/*
 * Declares the Java side of the native app core as static native methods implemented in the ASApp
 * library, covering lifecycle, input, drawing, HTTP results, ads, camera images and in-app
 * purchases. loadApp must run before any other method here, because a native method whose library
 * is not loaded throws UnsatisfiedLinkError. Other classes call these methods to push events and
 * data into native code and to query it, for example whether an in-app interstitial is available.
 */
package com.bririmex.core;

import java.nio.ByteBuffer;

public class ASNativeCore {

	/**
	 * The library is loaded first, because preloadCore, like every native method here, can only be
	 * linked once ASApp is in memory.
	 */
	public static void loadApp() {
		System.loadLibrary("ASApp");
		preloadCore();
	}
	
	public static native void setAdVisible(boolean visible);
	public static native void preloadCore();
	public static native void init(int startUpID, String sdCardPath);
	public static native void destroy();
	public static native void start();
	public static native void resume();
	public static native void stop();
	public static native void sensorChanged(float x, float y, float z);
	
	public static native void continueApp();
	public static native void setInterstitialFinished();
	public static native void updatePro();
	public static native boolean hasInAppInterstitial();
	public static native boolean hasASInterstitial();
	public static native void showInAppInterstitial();
	public static native void showASInterstitial();
	public static native void setConfig(String key, String value);
	public static native void setIsPayable(boolean payable);
	public static native void setIsPayed(boolean payed);
	public static native void setPlayPassUser(boolean playPassUser);
	public static native void setOfferPrice(String price);
	public static native void addParameter(String parameter);

	public static native void setPositionInput(int pointerID,int x, int y, int flags);
	public static native void keyInput(int keyID, int flags);
	
	public static native void setImageData(int imageID,int type,int x, int y, int[] data);
	public static native void HTTPRequestResult(int id, int result, String description);
	public static native void onSurfaceCreated(int x,int y);
	public static native void configChanged();
	public static native void sizeChanged(int x, int y, int w, int h, int sx, int sy, int sw, int sh);
	
	public static native void uploadCamImage();
	public static native void setCamImageData(int w, int h, ByteBuffer y, int yByteSize);

	public static native void setRewardedAdLoadedState(int type, boolean state);
	public static native void rewardedAdCallback(int type, int verified, String name, int amount);

	public static native void customIAPavailable(String item_id, String price, double price_value);
	public static native void customIAPisPayed(String item_id);
	public static native boolean customIAPprocessPayment(String item_id);

	public static native boolean handleBackKey();
	public static native void setBannerHeight(int height);

	public static native void draw(boolean vmResume, boolean isOwningVersion, boolean firstVersion);

}
