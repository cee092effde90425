/*
 * Stand-in for the native IM core's JNI library libpelronix_jni: forwards NativeClient's three
 * native methods to the Kotlin core stand-in com.pelronix.standin.NativeCore.
 */
#include <jni.h>

static jclass core(JNIEnv *env) {
    return (*env)->FindClass(env, "com/pelronix/standin/NativeCore");
}

JNIEXPORT jlong JNICALL Java_com_pelronix_sdk_NativeClient_nativeCreate(JNIEnv *env, jobject client) {
    jclass cls = core(env);
    jmethodID create = (*env)->GetStaticMethodID(env, cls, "create", "(Ljava/lang/Object;)J");
    return (*env)->CallStaticLongMethod(env, cls, create, client);
}

JNIEXPORT jint JNICALL Java_com_pelronix_sdk_NativeClient_nativeSubmit(
    JNIEnv *env, jobject client, jlong handle, jlong requestId, jbyteArray bytes) {
    jclass cls = core(env);
    jmethodID submit = (*env)->GetStaticMethodID(env, cls, "submit", "(JJ[B)I");
    return (*env)->CallStaticIntMethod(env, cls, submit, handle, requestId, bytes);
}

JNIEXPORT void JNICALL Java_com_pelronix_sdk_NativeClient_nativeDestroy(JNIEnv *env, jobject client, jlong handle) {
    jclass cls = core(env);
    jmethodID destroy = (*env)->GetStaticMethodID(env, cls, "destroy", "(J)V");
    (*env)->CallStaticVoidMethod(env, cls, destroy, handle);
}
