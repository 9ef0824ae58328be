/*
 * Stand-in for the native library libFeiyun, which is not available here. Each native method of
 * Endpoint, Speed and KAdaptureDelay is handed, with its object, to the static method of the same
 * name in the Java class feiyun.Library (stubs/java), which does the work against the server
 * stand-in. Built by the Maven build with gcc.
 */
#include <jni.h>

#define EP "Lcom/sellano/service/Endpoint;"
#define SP "Lcom/sellano/service/Speed;"
#define KD "Lcom/sellano/service/KAdaptureDelay;"
#define STR "Ljava/lang/String;"

static jclass library(JNIEnv *env, const char *name, const char *sig, jmethodID *method)
{
	jclass cls = (*env)->FindClass(env, "feiyun/Library");
	*method = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
	return cls;
}

#define CALL(ctype, kind, name, sig, ...) \
	jmethodID m; \
	jclass c = library(env, name, sig, &m); \
	if (m == NULL) return (ctype)0; \
	return (ctype)(*env)->CallStatic##kind##Method(env, c, m, __VA_ARGS__)

#define FN(ret, cls, name) JNIEXPORT ret JNICALL Java_com_sellano_service_##cls##_##name

#define VCALL(name, sig, ...) \
	jmethodID m; \
	jclass c = library(env, name, sig, &m); \
	if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, __VA_ARGS__)

FN(void, Endpoint, initEndpoint)(JNIEnv *env, jobject self) { VCALL("initEndpoint", "(" EP ")V", self); }
FN(void, Endpoint, destroyEndpoint)(JNIEnv *env, jobject self) { VCALL("destroyEndpoint", "(" EP ")V", self); }
FN(void, Endpoint, register)(JNIEnv *env, jobject self, jstring user, jstring pwd, jstring proxy, jint port, jstring sid)
{ VCALL("register", "(" EP STR STR STR "I" STR ")V", self, user, pwd, proxy, port, sid); }
FN(void, Endpoint, callTo)(JNIEnv *env, jobject self, jstring number, jboolean video) { VCALL("callTo", "(" EP STR "Z)V", self, number, video); }
FN(void, Endpoint, sendText)(JNIEnv *env, jobject self, jstring peer, jstring text) { VCALL("sendText", "(" EP STR STR ")V", self, peer, text); }
FN(void, Endpoint, sendDTMF)(JNIEnv *env, jobject self, jchar digit) { VCALL("sendDTMF", "(" EP "C)V", self, digit); }
FN(void, Endpoint, setNetType)(JNIEnv *env, jobject self, jint type, jstring name) { VCALL("setNetType", "(" EP "I" STR ")V", self, type, name); }
FN(void, Endpoint, keepNetwork)(JNIEnv *env, jobject self) { VCALL("keepNetwork", "(" EP ")V", self); }
FN(void, Endpoint, keepAlive)(JNIEnv *env, jobject self) { VCALL("keepAlive", "(" EP ")V", self); }
FN(void, Endpoint, clearCall)(JNIEnv *env, jobject self) { VCALL("clearCall", "(" EP ")V", self); }
FN(void, Endpoint, AcceptCall)(JNIEnv *env, jobject self) { VCALL("AcceptCall", "(" EP ")V", self); }
FN(void, Endpoint, regOut)(JNIEnv *env, jobject self) { VCALL("regOut", "(" EP ")V", self); }
FN(jint, Endpoint, SendRTPMedia)(JNIEnv *env, jobject self, jbyteArray bytes, jint length, jint offset)
{ CALL(jint, Int, "SendRTPMedia", "(" EP "[BII)I", self, bytes, length, offset); }
FN(jint, Endpoint, ReadRTPMedia)(JNIEnv *env, jobject self, jbyteArray bytes) { CALL(jint, Int, "ReadRTPMedia", "(" EP "[B)I", self, bytes); }
FN(jstring, Endpoint, getMobileLocation)(JNIEnv *env, jclass cls, jstring phoneDb, jstring areaDb, jstring prefix)
{ CALL(jstring, Object, "getMobileLocation", "(" STR STR STR ")" STR, phoneDb, areaDb, prefix); }
FN(jstring, Endpoint, getMobileLocationCode)(JNIEnv *env, jclass cls, jstring phoneDb, jstring areaDb, jstring prefix)
{ CALL(jstring, Object, "getMobileLocationCode", "(" STR STR STR ")" STR, phoneDb, areaDb, prefix); }
FN(jstring, Endpoint, getEncryptString)(JNIEnv *env, jclass cls, jstring s) { CALL(jstring, Object, "getEncryptString", "(" STR ")" STR, s); }

FN(jint, Speed, testTo)(JNIEnv *env, jobject self, jstring host, jint count, jint timeout)
{ CALL(jint, Int, "testTo", "(" SP STR "II)I", self, host, count, timeout); }
FN(void, Speed, stopTest)(JNIEnv *env, jobject self, jint id) { VCALL("stopTest", "(" SP "I)V", self, id); }

FN(jlong, KAdaptureDelay, init)(JNIEnv *env, jobject self) { CALL(jlong, Long, "init", "(" KD ")J", self); }
FN(void, KAdaptureDelay, destroy)(JNIEnv *env, jobject self, jlong id) { VCALL("destroy", "(" KD "J)V", self, id); }
FN(jint, KAdaptureDelay, delay)(JNIEnv *env, jobject self, jlong id, jlong ms) { CALL(jint, Int, "delay", "(" KD "JJ)I", self, id, ms); }
FN(void, KAdaptureDelay, clear)(JNIEnv *env, jobject self, jlong id) { VCALL("clear", "(" KD "J)V", self, id); }
