/*
 * Stand-in for the native 3D engine, which is not rebuilt here. It implements MyRenderer's native
 * methods plainly: each call writes one line with its name and arguments on stderr.
 * nativeUpdate returns false once the back key has been released, until nativeDeinit.
 */
#include <jni.h>
#include <stdio.h>

#define KEYCODE_BACK 4

static int back_released = 0;

JNIEXPORT jboolean JNICALL Java_com_cydevan_ka3d_MyRenderer_nativeInit(JNIEnv *env, jobject self,
	jobject appObject, jint width, jint height, jstring appDataPath)
{
	const char *path = (*env)->GetStringUTFChars(env, appDataPath, NULL);
	fprintf(stderr, "nativeInit %d %d %s\n", width, height, path);
	(*env)->ReleaseStringUTFChars(env, appDataPath, path);
	return width > 0 && height > 0;
}

JNIEXPORT void JNICALL Java_com_cydevan_ka3d_MyRenderer_nativeInput(JNIEnv *env, jobject self,
	jint type, jfloat x, jfloat y, jint index)
{
	fprintf(stderr, "nativeInput %d %g %g %d\n", type, x, y, index);
}

JNIEXPORT jboolean JNICALL Java_com_cydevan_ka3d_MyRenderer_nativeResize(JNIEnv *env, jobject self,
	jint width, jint height)
{
	fprintf(stderr, "nativeResize %d %d\n", width, height);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_cydevan_ka3d_MyRenderer_nativeUpdate(JNIEnv *env, jobject self)
{
	fprintf(stderr, "nativeUpdate\n");
	return !back_released;
}

JNIEXPORT void JNICALL Java_com_cydevan_ka3d_MyRenderer_nativeDeinit(JNIEnv *env, jobject self)
{
	fprintf(stderr, "nativeDeinit\n");
	back_released = 0;
}

JNIEXPORT void JNICALL Java_com_cydevan_ka3d_MyRenderer_nativeKeyInput(JNIEnv *env, jobject self,
	jint keyCode, jint event)
{
	fprintf(stderr, "nativeKeyInput %d %d\n", keyCode, event);
	if (keyCode == KEYCODE_BACK && event == 0) {
		back_released = 1;
	}
}
