/*
 * Stand-in for the Kausway native library (libkausway_client), which can't be had here. It only
 * forwards NativeBridge's two external functions to kausway.stub.KauswayNative, plain Kotlin in
 * stubs/kausway that does the work. The class is looked up on each call so that it resolves
 * through the calling class's loader (Robolectric's sandbox).
 */
#include <jni.h>

static jclass stub(JNIEnv *env) {
    return (*env)->FindClass(env, "kausway/stub/KauswayNative");
}

JNIEXPORT void JNICALL Java_io_github_privafen_kausway_NativeBridge_initializeTls(
        JNIEnv *env, jobject self, jobject context) {
    jclass cls = stub(env);
    if (cls == NULL) return;
    jmethodID method = (*env)->GetStaticMethodID(env, cls, "initializeTls", "(Ljava/lang/Object;)V");
    if (method == NULL) return;
    (*env)->CallStaticVoidMethod(env, cls, method, context);
}

JNIEXPORT jstring JNICALL Java_io_github_privafen_kausway_NativeBridge_invoke(
        JNIEnv *env, jobject self, jlong handle, jstring operation, jstring argument) {
    jclass cls = stub(env);
    if (cls == NULL) return NULL;
    jmethodID method = (*env)->GetStaticMethodID(
        env, cls, "invoke", "(JLjava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (method == NULL) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, cls, method, handle, operation, argument);
}
