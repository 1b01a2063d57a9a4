/* Stand-in for the native library ASApp behind com.bririmex.core.ASNativeCore (its C++ core is
 * not part of this repository): one JNI function per native method. sensorChanged keeps the last
 * values; queries answer false; every other call does nothing. */
#include <jni.h>

static float lastSensorX, lastSensorY, lastSensorZ;

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_setAdVisible(
        JNIEnv *env, jclass cls, jboolean visible)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_preloadCore(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_init(
        JNIEnv *env, jclass cls, jint startUpID, jstring sdCardPath)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_destroy(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_start(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_resume(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_stop(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_sensorChanged(
        JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
    lastSensorX = x;
    lastSensorY = y;
    lastSensorZ = z;
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_continueApp(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_setInterstitialFinished(
        JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_updatePro(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jboolean JNICALL Java_com_bririmex_core_ASNativeCore_hasInAppInterstitial(
        JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_bririmex_core_ASNativeCore_hasASInterstitial(
        JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_showInAppInterstitial(
        JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_showASInterstitial(
        JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_setConfig(
        JNIEnv *env, jclass cls, jstring key, jstring value)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_setIsPayable(
        JNIEnv *env, jclass cls, jboolean payable)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_setIsPayed(
        JNIEnv *env, jclass cls, jboolean payed)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_setPlayPassUser(
        JNIEnv *env, jclass cls, jboolean payed)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_setOfferPrice(
        JNIEnv *env, jclass cls, jstring price)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_addParameter(
        JNIEnv *env, jclass cls, jstring parameter)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_setPositionInput(
        JNIEnv *env, jclass cls, jint pointerID, jint x, jint y, jint flags)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_keyInput(
        JNIEnv *env, jclass cls, jint keyID, jint flags)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_setImageData(
        JNIEnv *env, jclass cls, jint imageID, jint type, jint x, jint y, jintArray data)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_HTTPRequestResult(
        JNIEnv *env, jclass cls, jint id, jint result, jstring stuff)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_onSurfaceCreated(
        JNIEnv *env, jclass cls, jint x, jint y)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_configChanged(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_sizeChanged(
        JNIEnv *env, jclass cls, jint x, jint y, jint w, jint h, jint sx, jint sy, jint sw, jint sh)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_uploadCamImage(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_setCamImageData(
        JNIEnv *env, jclass cls, jint w, jint h, jobject y, jint yByteSize)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_setRewardedAdLoadedState(
        JNIEnv *env, jclass cls, jint type, jboolean state)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_rewardedAdCallback(
        JNIEnv *env, jclass cls, jint type, jint verified, jstring name, jint amount)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_customIAPavailable(
        JNIEnv *env, jclass cls, jstring item_id, jstring price, jdouble price_value)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_customIAPisPayed(
        JNIEnv *env, jclass cls, jstring item_id)
{
}

JNIEXPORT jboolean JNICALL Java_com_bririmex_core_ASNativeCore_customIAPprocessPayment(
        JNIEnv *env, jclass cls, jstring item_id)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_bririmex_core_ASNativeCore_handleBackKey(
        JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_setBannerHeight(
        JNIEnv *env, jclass cls, jint height)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_draw(
        JNIEnv *env, jclass cls, jboolean vmResume, jboolean isOwningVersion, jboolean firstVersion)
{
}
