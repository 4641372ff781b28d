/*
 * STAND-IN for the device library's JNI side: the native methods of
 * com.brineza.jseapi.device.JniImpl that the project calls (the console's testOne: initialize, open,
 * login, exportPubkey, getCodeFormat, genP10, close, finalize), run on the stand-in device (smes.c).
 * The device handle is kept in JniImpl's devHandle field.
 */
#include <iconv.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include "smes.h"

static jfieldID handle_field(JNIEnv *env, jobject self)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "devHandle", "J");
}

static void *handle(JNIEnv *env, jobject self)
{
	return (void *) (intptr_t) (*env)->GetLongField(env, self, handle_field(env, self));
}

/* throws a JseException for a failed call, worded as JnaImpl words it */
static int fail(JNIEnv *env, void *h, int code)
{
	if (!code) return 0;
	char desc[256], msg[300];
	SMS_GetErrorDesc(h, code, desc, sizeof desc);
	snprintf(msg, sizeof msg, "%s (%d)", desc, code);
	(*env)->ThrowNew(env, (*env)->FindClass(env, "com/brineza/jseapi/JseException"), msg);
	return 1;
}

static jbyteArray to_java(JNIEnv *env, const PKI_DATA *d)
{
	jbyteArray a = (*env)->NewByteArray(env, d->size);
	(*env)->SetByteArrayRegion(env, a, 0, d->size, (const jbyte *) d->value);
	return a;
}

JNIEXPORT void JNICALL Java_com_brineza_jseapi_device_JniImpl__1initialize(JNIEnv *env, jobject self)
{
	fail(env, NULL, SMS_Initlize());
}

JNIEXPORT void JNICALL Java_com_brineza_jseapi_device_JniImpl__1finalize(JNIEnv *env, jobject self)
{
	fail(env, NULL, SMS_Finalize());
}

JNIEXPORT void JNICALL Java_com_brineza_jseapi_device_JniImpl__1openDevice(JNIEnv *env, jobject self, jint devId)
{
	void *h = NULL;
	if (!fail(env, NULL, SMS_OpenDevice(devId, &h)))
		(*env)->SetLongField(env, self, handle_field(env, self), (jlong) (intptr_t) h);
}

JNIEXPORT void JNICALL Java_com_brineza_jseapi_device_JniImpl__1closeDevice(JNIEnv *env, jobject self)
{
	void *h = handle(env, self);
	if (!fail(env, h, SMS_CloseDevice(h))) (*env)->SetLongField(env, self, handle_field(env, self), 0);
}

JNIEXPORT void JNICALL Java_com_brineza_jseapi_device_JniImpl__1loginDevice(JNIEnv *env, jobject self, jbyteArray pin)
{
	jbyte *p = (*env)->GetByteArrayElements(env, pin, NULL);
	PKI_DATA d = { (*env)->GetArrayLength(env, pin), (unsigned char *) p };
	int r = SMS_LoginDevice(handle(env, self), d);
	(*env)->ReleaseByteArrayElements(env, pin, p, JNI_ABORT);
	fail(env, handle(env, self), r);
}

JNIEXPORT jobject JNICALL Java_com_brineza_jseapi_device_JniImpl_exportPubkey(JNIEnv *env, jobject self, jint type)
{
	PKI_DATA out = { 0, NULL };
	if (fail(env, handle(env, self), SMS_ExportPubkey(handle(env, self), type, &out))) return NULL;
	jclass c = (*env)->FindClass(env, "com/brineza/jseapi/base/data/key/PublicKey");
	return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([B)V"), to_java(env, &out));
}

JNIEXPORT jint JNICALL Java_com_brineza_jseapi_device_JniImpl_getCodeFormat(JNIEnv *env, jobject self)
{
	int format = 0;
	fail(env, handle(env, self), SMS_GetCodeFormat(&format));
	return format;
}

JNIEXPORT jbyteArray JNICALL Java_com_brineza_jseapi_device_JniImpl_genP10(JNIEnv *env, jobject self, jobject name,
		jobject pk, jint nPubformat, jint bModuleLE, jint type)
{
	static const char *FIELDS[18] = { "_C", "_ST", "_L", "_O", "_OU", "_CN", "_MAIL", "_PMAIL", "_T", "_D", "_G",
		"_I", "_NAME", "_S", "_QUAL", "_STN", "_PW", "_ADD" };
	st_cert_req req;
	memset(&req, 0, sizeof req);
	jclass nc = (*env)->GetObjectClass(env, name);
	iconv_t cd = iconv_open("GBK", "UTF-8");
	for (int i = 0; i < 18; i++) {
		jstring v = (*env)->GetObjectField(env, name, (*env)->GetFieldID(env, nc, FIELDS[i], "Ljava/lang/String;"));
		if (!v) continue;
		const char *utf = (*env)->GetStringUTFChars(env, v, NULL);
		char *in = (char *) utf, *out = (char *) &req + 64 * i;
		size_t inl = strlen(utf), outl = 64;
		iconv(cd, &in, &inl, &out, &outl);
		(*env)->ReleaseStringUTFChars(env, v, utf);
	}
	iconv_close(cd);
	jbyteArray data = (*env)->CallObjectMethod(env, pk,
			(*env)->GetMethodID(env, (*env)->GetObjectClass(env, pk), "getData", "()[B"));
	jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
	PKI_DATA key = { (*env)->GetArrayLength(env, data), (unsigned char *) p }, out = { 0, NULL };
	void *h = handle(env, self);
	int r = SMS_GenP10(h, type, &req, key, nPubformat, bModuleLE, &out);
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return fail(env, h, r) ? NULL : to_java(env, &out);
}
