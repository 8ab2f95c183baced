/*
 * Stand-in for the native core escore_jni (see escore.h): handle registry and the helpers that
 * write the Kotlin holder objects field by field.
 */
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include "escore.h"

#define MAX_HANDLES 64

static void *handles[MAX_HANDLES];
static pthread_mutex_t handles_lock = PTHREAD_MUTEX_INITIALIZER;

jlong handle_add(void *object) {
    jlong result = 0;
    pthread_mutex_lock(&handles_lock);
    for (int i = 0; i < MAX_HANDLES; i++) {
        if (!handles[i]) {
            handles[i] = object;
            result = (jlong)(intptr_t)object;
            break;
        }
    }
    pthread_mutex_unlock(&handles_lock);
    return result;
}

void *handle_find(jlong handle, int tag) {
    void *found = 0;
    pthread_mutex_lock(&handles_lock);
    for (int i = 0; handle && i < MAX_HANDLES; i++) {
        /* Every registered struct starts with its int tag. */
        if (handles[i] && (jlong)(intptr_t)handles[i] == handle && *(int *)handles[i] == tag)
            found = handles[i];
    }
    pthread_mutex_unlock(&handles_lock);
    return found;
}

void handle_remove(jlong handle) {
    pthread_mutex_lock(&handles_lock);
    for (int i = 0; i < MAX_HANDLES; i++)
        if (handles[i] && (jlong)(intptr_t)handles[i] == handle) handles[i] = 0;
    pthread_mutex_unlock(&handles_lock);
}

double clamp(double v, double lo, double hi) {
    if (isnan(v)) return lo;
    return v < lo ? lo : v > hi ? hi : v;
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig) {
    if (!o || (*env)->ExceptionCheck(env)) return 0;
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID id = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return id;
}

void put_int(JNIEnv *env, jobject o, const char *f, jint v) {
    jfieldID id = field(env, o, f, "I");
    if (id) (*env)->SetIntField(env, o, id, v);
}

void put_long(JNIEnv *env, jobject o, const char *f, jlong v) {
    jfieldID id = field(env, o, f, "J");
    if (id) (*env)->SetLongField(env, o, id, v);
}

void put_double(JNIEnv *env, jobject o, const char *f, jdouble v) {
    jfieldID id = field(env, o, f, "D");
    if (id) (*env)->SetDoubleField(env, o, id, v);
}

void put_float(JNIEnv *env, jobject o, const char *f, jfloat v) {
    jfieldID id = field(env, o, f, "F");
    if (id) (*env)->SetFloatField(env, o, id, v);
}

void put_bool(JNIEnv *env, jobject o, const char *f, int v) {
    jfieldID id = field(env, o, f, "Z");
    if (id) (*env)->SetBooleanField(env, o, id, v ? JNI_TRUE : JNI_FALSE);
}

void put_string(JNIEnv *env, jobject o, const char *f, const char *v) {
    jfieldID id = field(env, o, f, "Ljava/lang/String;");
    if (!id) return;
    jstring s = (*env)->NewStringUTF(env, v);
    (*env)->SetObjectField(env, o, id, s);
    (*env)->DeleteLocalRef(env, s);
}

jint get_int(JNIEnv *env, jobject o, const char *f) {
    jfieldID id = field(env, o, f, "I");
    return id ? (*env)->GetIntField(env, o, id) : 0;
}

jdouble get_double(JNIEnv *env, jobject o, const char *f) {
    jfieldID id = field(env, o, f, "D");
    return id ? (*env)->GetDoubleField(env, o, id) : NAN;
}

/* Looks up an array field and returns it with n cut down to its length. */
static jarray array_field(JNIEnv *env, jobject o, const char *f, const char *sig, int *n) {
    jfieldID id = field(env, o, f, sig);
    jarray a = id ? (jarray)(*env)->GetObjectField(env, o, id) : 0;
    if (!a) return 0;
    jsize length = (*env)->GetArrayLength(env, a);
    if (*n > length) *n = length;
    return a;
}

void put_ints(JNIEnv *env, jobject o, const char *f, const jint *v, int n) {
    jarray a = array_field(env, o, f, "[I", &n);
    if (a) (*env)->SetIntArrayRegion(env, (jintArray)a, 0, n, v);
    if (a) (*env)->DeleteLocalRef(env, a);
}

void put_doubles(JNIEnv *env, jobject o, const char *f, const jdouble *v, int n) {
    jarray a = array_field(env, o, f, "[D", &n);
    if (a) (*env)->SetDoubleArrayRegion(env, (jdoubleArray)a, 0, n, v);
    if (a) (*env)->DeleteLocalRef(env, a);
}

void put_floats(JNIEnv *env, jobject o, const char *f, const jfloat *v, int n) {
    jarray a = array_field(env, o, f, "[F", &n);
    if (a) (*env)->SetFloatArrayRegion(env, (jfloatArray)a, 0, n, v);
    if (a) (*env)->DeleteLocalRef(env, a);
}

void put_bools(JNIEnv *env, jobject o, const char *f, const int *v, int n) {
    jarray a = array_field(env, o, f, "[Z", &n);
    for (int i = 0; a && i < n; i++) {
        jboolean b = v[i] ? JNI_TRUE : JNI_FALSE;
        (*env)->SetBooleanArrayRegion(env, (jbooleanArray)a, i, 1, &b);
    }
    if (a) (*env)->DeleteLocalRef(env, a);
}

void put_bytes(JNIEnv *env, jobject o, const char *f, const jbyte *v, int n) {
    jarray a = array_field(env, o, f, "[B", &n);
    if (a) (*env)->SetByteArrayRegion(env, (jbyteArray)a, 0, n, v);
    if (a) (*env)->DeleteLocalRef(env, a);
}
