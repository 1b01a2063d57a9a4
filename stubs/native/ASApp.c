/* Stand-in for the native library ASApp behind com.bririmex.core.ASNativeCore (its C++ core is
 * not part of this repository): the three natives that the built Java calls (preloadCore,
 * sensorChanged, setInterstitialFinished). Each does nothing. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_preloadCore(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_sensorChanged(
        JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z)
{
}

JNIEXPORT void JNICALL Java_com_bririmex_core_ASNativeCore_setInterstitialFinished(
        JNIEnv *env, jclass cls)
{
}
