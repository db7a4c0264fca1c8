/*
 * STAND-IN for the native PKCS#11 library (libdypkcs11), which can't be had here. JNI glue only:
 * each native method of com.evderex.pkcs11.Library is handed to the static method of the same
 * name and signature of SoftToken (stubs/native/SoftToken.java), which keeps a software token.
 * Exceptions that SoftToken throws (CKException) reach the caller unchanged.
 */
#include <jni.h>

/* SoftToken and its method; NULL with an exception pending when either is missing. */
static jclass token(JNIEnv *env, const char *name, const char *sig, jmethodID *method)
{
	jclass cls = (*env)->FindClass(env, "SoftToken");
	*method = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
	return *method ? cls : NULL;
}

JNIEXPORT jlong JNICALL Java_com_evderex_pkcs11_Library_C_1GetMechanismList(JNIEnv *env, jclass lib, jint slot, jintArray mechs)
{
	jmethodID m;
	jclass c = token(env, "C_GetMechanismList", "(I[I)J", &m);
	return c ? (*env)->CallStaticLongMethod(env, c, m, slot, mechs) : 0;
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_findSlot(JNIEnv *env, jclass lib, jstring name)
{
	jmethodID m;
	jclass c = token(env, "findSlot", "(Ljava/lang/String;)I", &m);
	return c ? (*env)->CallStaticIntMethod(env, c, m, name) : -1;
}

JNIEXPORT jstring JNICALL Java_com_evderex_pkcs11_Library_getSlotName(JNIEnv *env, jclass lib, jint slot)
{
	jmethodID m;
	jclass c = token(env, "getSlotName", "(I)Ljava/lang/String;", &m);
	return c ? (*env)->CallStaticObjectMethod(env, c, m, slot) : NULL;
}

JNIEXPORT jintArray JNICALL Java_com_evderex_pkcs11_Library_findObjects(JNIEnv *env, jclass lib, jint slot, jint cls, jstring label, jlong uid)
{
	jmethodID m;
	jclass c = token(env, "findObjects", "(IILjava/lang/String;J)[I", &m);
	return c ? (*env)->CallStaticObjectMethod(env, c, m, slot, cls, label, uid) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_evderex_pkcs11_Library_getAttribute(JNIEnv *env, jclass lib, jint slot, jint handle, jint type)
{
	jmethodID m;
	jclass c = token(env, "getAttribute", "(III)[B", &m);
	return c ? (*env)->CallStaticObjectMethod(env, c, m, slot, handle, type) : NULL;
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_createObject(JNIEnv *env, jclass lib, jint slot, jint cls, jstring label, jbyteArray value, jint policy)
{
	jmethodID m;
	jclass c = token(env, "createObject", "(IILjava/lang/String;[BI)I", &m);
	return c ? (*env)->CallStaticIntMethod(env, c, m, slot, cls, label, value, policy) : 0;
}

JNIEXPORT void JNICALL Java_com_evderex_pkcs11_Library_destroyObject(JNIEnv *env, jclass lib, jint slot, jint handle)
{
	jmethodID m;
	jclass c = token(env, "destroyObject", "(II)V", &m);
	if (c) (*env)->CallStaticVoidMethod(env, c, m, slot, handle);
}

JNIEXPORT jbyteArray JNICALL Java_com_evderex_pkcs11_Library_digest(JNIEnv *env, jclass lib, jint slot, jint mech, jbyteArray data)
{
	jmethodID m;
	jclass c = token(env, "digest", "(II[B)[B", &m);
	return c ? (*env)->CallStaticObjectMethod(env, c, m, slot, mech, data) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_evderex_pkcs11_Library_selfSign(JNIEnv *env, jclass lib, jint slot, jint key, jint mech, jcharArray subject, jbyteArray serial, jint days)
{
	jmethodID m;
	jclass c = token(env, "selfSign", "(III[C[BI)[B", &m);
	return c ? (*env)->CallStaticObjectMethod(env, c, m, slot, key, mech, subject, serial, days) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_evderex_pkcs11_Library_derive(JNIEnv *env, jclass lib, jint slot, jint key, jint purpose, jbyteArray tweak, jint keyType, jint bits)
{
	jmethodID m;
	jclass c = token(env, "derive", "(III[BII)[B", &m);
	return c ? (*env)->CallStaticObjectMethod(env, c, m, slot, key, purpose, tweak, keyType, bits) : NULL;
}

JNIEXPORT void JNICALL Java_com_evderex_pkcs11_Library_setAttribute(JNIEnv *env, jclass lib, jint slot, jint handle, jint type, jbyteArray value)
{
	jmethodID m;
	jclass c = token(env, "setAttribute", "(III[B)V", &m);
	if (c) (*env)->CallStaticVoidMethod(env, c, m, slot, handle, type, value);
}

JNIEXPORT jint JNICALL Java_com_evderex_pkcs11_Library_generateKey(JNIEnv *env, jclass lib, jint slot, jint mech, jobject params, jstring label, jint policy)
{
	jmethodID m;
	jclass c = token(env, "generateKey", "(IILjava/lang/Object;Ljava/lang/String;I)I", &m);
	return c ? (*env)->CallStaticIntMethod(env, c, m, slot, mech, params, label, policy) : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_evderex_pkcs11_Library_operate(JNIEnv *env, jclass lib, jint slot, jint key, jint mech, jint usage, jobject params, jbyteArray data)
{
	jmethodID m;
	jclass c = token(env, "operate", "(IIIILjava/lang/Object;[B)[B", &m);
	return c ? (*env)->CallStaticObjectMethod(env, c, m, slot, key, mech, usage, params, data) : NULL;
}
