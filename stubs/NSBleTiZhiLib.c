/*
 * Stand-in for the scale maker's native library NSBleTiZhiLib, not the real decoder: the frame
 * cipher is not known from this project's code. decodeData hands back a copy of the frame of the
 * asked index (1 to 4) as it was sent, and null for any other index.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL Java_com_ns_decode_TiZhiDecode_decodeData(JNIEnv *env, jobject self,
		jbyteArray package1, jbyteArray package2, jbyteArray package3, jbyteArray package4, jbyte index)
{
	jbyteArray packages[] = { package1, package2, package3, package4 };
	if (index < 1 || index > 4 || packages[index - 1] == NULL) return NULL;
	jbyteArray frame = packages[index - 1];
	jsize length = (*env)->GetArrayLength(env, frame);
	jbyteArray copy = (*env)->NewByteArray(env, length);
	jbyte *bytes = (*env)->GetByteArrayElements(env, frame, NULL);
	(*env)->SetByteArrayRegion(env, copy, 0, length, bytes);
	(*env)->ReleaseByteArrayElements(env, frame, bytes, JNI_ABORT);
	return copy;
}
