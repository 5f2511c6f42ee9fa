/*
 * Stand-in for the game's native library (lib<android.app.lib_name>.so, not part of this
 * repository): every native method the shell declares. Each records its name and arguments through
 * org.cocos2dx.lib.NativeCalls.record(String, String[]) and returns false where a value is due.
 * Built by build/resources.sh with gcc and the JDK's JNI headers.
 */
#include <jni.h>
#include <stdio.h>

static void record(JNIEnv *env, const char *name, int n, jstring *args)
{
    jclass str = (*env)->FindClass(env, "java/lang/String");
    jobjectArray arr = (*env)->NewObjectArray(env, n, str, NULL);
    for (int i = 0; i < n; i++)
        (*env)->SetObjectArrayElement(env, arr, i, args[i]);
    jclass rec = (*env)->FindClass(env, "org/cocos2dx/lib/NativeCalls");
    jmethodID m = (*env)->GetStaticMethodID(env, rec, "record", "(Ljava/lang/String;[Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, rec, m, (*env)->NewStringUTF(env, name), arr);
}

static jstring num(JNIEnv *env, jint v)
{
    char buf[16];
    snprintf(buf, sizeof buf, "%d", (int) v);
    return (*env)->NewStringUTF(env, buf);
}

static jstring flag(JNIEnv *env, jboolean v)
{
    return (*env)->NewStringUTF(env, v ? "true" : "false");
}

#define REC(name, n, ...) record(env, #name, n, (jstring[]) { __VA_ARGS__ })
#define V0(cls, name) JNIEXPORT void JNICALL Java_##cls##_##name(JNIEnv *env, jclass c) \
    { record(env, #name, 0, NULL); }
#define VS(cls, name) JNIEXPORT void JNICALL Java_##cls##_##name(JNIEnv *env, jclass c, jstring a) \
    { REC(name, 1, a); }
#define VI(cls, name) JNIEXPORT void JNICALL Java_##cls##_##name(JNIEnv *env, jclass c, jint a) \
    { REC(name, 1, num(env, a)); }
#define BI(cls, name) JNIEXPORT jboolean JNICALL Java_##cls##_##name(JNIEnv *env, jclass c, jint a) \
    { REC(name, 1, num(env, a)); return JNI_FALSE; }

#define PAY com_brilano_paymentsmall_ZenPaymentChannelManager
#define MAIN com_brilano_crosspromotion_ZenCrossPromotionMainGameView
#define MORE com_brilano_crosspromotion_ZenCrossPromotionMoreGamesView
#define JNIB com_prilevio_jni_WTCJNIBridge
#define XV(m, cls, name) m(cls, name)

JNIEXPORT void JNICALL Java_com_brilano_paymentsmall_ZenPaymentChannelManager_NativeDidCompletedTransaction(
    JNIEnv *env, jclass c, jint result, jstring json)
{
    REC(NativeDidCompletedTransaction, 2, num(env, result), json);
}
XV(VS, PAY, NativeOnGetProductList)
XV(VS, PAY, NativeOnGetUnverifiedReceiptList)
XV(VI, PAY, NativeOnConsumeTransaction)
XV(VS, PAY, NativeOnRestore)
XV(VI, PAY, NativeOnRestoreFinish)
XV(VS, PAY, NativeOnGetSubscriptionList)

XV(BI, MAIN, hasAMainGameBeenCrossPromoted)
JNIEXPORT void JNICALL Java_com_brilano_crosspromotion_ZenCrossPromotionMainGameView_showCrossPromotionMoreGamesDialog(
    JNIEnv *env, jclass c, jboolean wasCalledByMainGame)
{
    REC(showCrossPromotionMoreGamesDialog, 1, flag(env, wasCalledByMainGame));
}
XV(VI, MAIN, informCrossPromotionMainGameClosed)
XV(VI, MAIN, informCrossPromotionMainGameDownloaded)

XV(BI, MORE, hasAMoreGameBeenCrossPromoted)
XV(V0, MORE, informCrossPromotionMoreGamesClosed)
XV(VI, MORE, informCrossPromotionOneOfMoreGamesDownloaded)

V0(com_prilevio_irate_RateInterface, getRateGift)

XV(VS, JNIB, onGetNotification)
XV(VS, JNIB, onFcmNewToken)
XV(VS, JNIB, openAppByRewardKey)
XV(VI, JNIB, onGalleryImageSaved)
XV(VI, JNIB, onGalleryVideoSaved)
XV(VI, JNIB, onGalleryPermissionRequested)
XV(VS, JNIB, setUrlParameters)
XV(V0, JNIB, onScreenOrientationChanged)
