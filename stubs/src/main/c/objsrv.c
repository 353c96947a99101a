/*
 * Stand-in for the platform runtime's native library: the store's native methods, each handed on
 * to the object server's notifier table, com.lanbeto.platform.ObjSrv.  An exception thrown there
 * is left pending, so it reaches the Java caller.
 */
#include <jni.h>

#define STRING "Ljava/lang/String;"

/* Read a String field of a notifier. */
static jobject field(JNIEnv *env, jobject self, const char *name)
{
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, STRING);
    return (*env)->GetObjectField(env, self, id);
}

/* ObjSrv.install(kind, m_className, m_keyName or null, self). */
static void install(JNIEnv *env, jobject self, const char *kind, jboolean keyed)
{
    jclass srv = (*env)->FindClass(env, "com/lanbeto/platform/ObjSrv");
    jmethodID id = (*env)->GetStaticMethodID(env, srv, "install",
                                             "(" STRING STRING STRING "Ljava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, srv, id, (*env)->NewStringUTF(env, kind),
                                 field(env, self, "m_className"),
                                 keyed ? field(env, self, "m_keyName") : NULL, self);
}

/* ObjSrv.notifier(kind, className, keyName). */
static jobject notifier(JNIEnv *env, const char *kind, jstring className, jstring keyName)
{
    jclass srv = (*env)->FindClass(env, "com/lanbeto/platform/ObjSrv");
    jmethodID id = (*env)->GetStaticMethodID(env, srv, "notifier",
                                             "(" STRING STRING STRING ")Ljava/lang/Object;");
    return (*env)->CallStaticObjectMethod(env, srv, id, (*env)->NewStringUTF(env, kind),
                                          className, keyName);
}

/* ObjSrv.clear(kind, className, notifierName). */
static void clear(JNIEnv *env, const char *kind, jstring className, jstring notifierName)
{
    jclass srv = (*env)->FindClass(env, "com/lanbeto/platform/ObjSrv");
    jmethodID id = (*env)->GetStaticMethodID(env, srv, "clear", "(" STRING STRING STRING ")V");
    (*env)->CallStaticVoidMethod(env, srv, id, (*env)->NewStringUTF(env, kind),
                                 className, notifierName);
}

JNIEXPORT void JNICALL Java_com_lanbeto_store_ExtentBase_install(JNIEnv *env, jobject self)
{
    install(env, self, "Extent", JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_lanbeto_store_RecordBase_install(JNIEnv *env, jobject self)
{
    install(env, self, "Record", JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_lanbeto_store_QueryBase_install(JNIEnv *env, jobject self)
{
    install(env, self, "Query", JNI_TRUE);
}

JNIEXPORT jobject JNICALL Java_com_lanbeto_store_StoreUtil_getExtentNotifier(
    JNIEnv *env, jclass cls, jstring className)
{
    return notifier(env, "Extent", className, NULL);
}

JNIEXPORT jobject JNICALL Java_com_lanbeto_store_StoreUtil_getQueryNotifier(
    JNIEnv *env, jclass cls, jstring className, jstring keyName)
{
    return notifier(env, "Query", className, keyName);
}

JNIEXPORT jobject JNICALL Java_com_lanbeto_store_StoreUtil_getRecordNotifier(
    JNIEnv *env, jclass cls, jstring className)
{
    return notifier(env, "Record", className, NULL);
}

JNIEXPORT void JNICALL Java_com_lanbeto_store_StoreUtil_shutdownClearExtentNotifier(
    JNIEnv *env, jclass cls, jstring className, jstring notifierName)
{
    clear(env, "Extent", className, notifierName);
}

JNIEXPORT void JNICALL Java_com_lanbeto_store_StoreUtil_shutdownClearQueryNotifier(
    JNIEnv *env, jclass cls, jstring className, jstring notifierName)
{
    clear(env, "Query", className, notifierName);
}

JNIEXPORT void JNICALL Java_com_lanbeto_store_StoreUtil_shutdownClearRecordNotifier(
    JNIEnv *env, jclass cls, jstring className, jstring notifierName)
{
    clear(env, "Record", className, notifierName);
}
