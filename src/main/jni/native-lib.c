/*
 * Stand-in for the game's native library native-lib: the three lifecycle hooks of
 * GalrotixUnityPlayerActivity, each writing to android.util.Log that it ran.
 */
#include <jni.h>

static void log_ran(JNIEnv *env, const char *what) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "[ native-lib ]"),
                                (*env)->NewStringUTF(env, what));
}

JNIEXPORT void JNICALL
Java_com_galrotix_GalrotixUnityPlayerActivity_nativeGalrotixDestroy(JNIEnv *env, jobject thiz) {
    log_ran(env, "nativeGalrotixDestroy");
}

JNIEXPORT void JNICALL
Java_com_galrotix_GalrotixUnityPlayerActivity_nativeGalrotixPause(JNIEnv *env, jobject thiz) {
    log_ran(env, "nativeGalrotixPause");
}

JNIEXPORT void JNICALL
Java_com_galrotix_GalrotixUnityPlayerActivity_nativeGalrotixResume(JNIEnv *env, jobject thiz) {
    log_ran(env, "nativeGalrotixResume");
}
