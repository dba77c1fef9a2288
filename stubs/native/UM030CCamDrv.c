/*
 * Stand-in for libUM030CCamDrv, the UM030C camera's driver, which can't be had here: the JNI of
 * com.synetec.um030cviewor.UM030CCamera. The camera is found unless the system property
 * um030c.unplugged is set. While it captures, each GetVideoBuf waits one frame time (25 fps) and
 * hands out a frame of its own making: a 320x192 RGB565 preview picture, a gradient that moves
 * with the frame count, one face box on it, and the same picture as H.264 at the capture size (a
 * key frame with its parameter sets once a second, P frames between).
 */
#include <jni.h>
#include <string.h>
#include <unistd.h>

static jobject camera;
static int found, capturing, width, height, frame;
static unsigned short preview[320 * 192];
static unsigned char h264[16384], pic[3601];

JNIEXPORT jint JNICALL Java_com_synetec_um030cviewor_UM030CCamera_NativeSetup(JNIEnv *env, jobject o, jobject weak_this)
{
	camera = (*env)->NewGlobalRef(env, weak_this);
	return 0;
}

JNIEXPORT void JNICALL Java_com_synetec_um030cviewor_UM030CCamera_NativeRelease(JNIEnv *env, jobject o)
{
	if (camera)
		(*env)->DeleteGlobalRef(env, camera);
	camera = NULL;
}

JNIEXPORT jint JNICALL Java_com_synetec_um030cviewor_UM030CCamera_FindCamera(JNIEnv *env, jobject o)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	found = !(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "um030c.unplugged"));
	return found ? 0 : -1;
}

/* UmCamera passes its capture size index (0 1280x720, 1 640x480, 2 320x240) as the width. */
JNIEXPORT jint JNICALL Java_com_synetec_um030cviewor_UM030CCamera_StartCapture(JNIEnv *env, jobject o, jint type, jint w, jint h, jint length)
{
	static const int sizes[3][2] = { { 1280, 720 }, { 640, 480 }, { 320, 240 } };
	if (!found || w < 0 || w > 2)
		return -1;
	width = sizes[w][0];
	height = sizes[w][1];
	frame = 0;
	capturing = 1;
	return 0;
}

static int put(unsigned char *o, int n, const unsigned char *p, int len)
{
	memcpy(o + n, "\0\0\0\1", 4);
	memcpy(o + n + 4, p, len);
	return n + 4 + len;
}

/* The picture's level at (x, y) of a w-wide frame, kept above 3 so H.264 needs no escaping. */
static int level(int x, int y, int w)
{
	return 4 + ((x + y) * 320 / w + frame * 4) % 252;
}

JNIEXPORT jint JNICALL Java_com_synetec_um030cviewor_UM030CCamera_GetVideoBuf(JNIEnv *env, jobject o, jint mode, jbyteArray raw, jintArray lenBuf, jintArray frameInfo, jbyteArray img, jintArray lenImg, jintArray auxInfo)
{
	if (!capturing)
		return -1;
	usleep(40000);
	for (int i = 0; i < 320 * 192; i++) {
		int v = level(i % 320, i / 320, 320);
		preview[i] = (v >> 3) << 11 | (v >> 2) << 5 | v >> 3;
	}
	int raw_len = (*env)->GetArrayLength(env, raw) < (int)sizeof preview ? (*env)->GetArrayLength(env, raw) : (int)sizeof preview;
	(*env)->SetByteArrayRegion(env, raw, 0, raw_len, (jbyte *)preview);
	jint face[5] = { frame * 2 % (320 - 48), 72, 48, 48, 0 }, sizes[4] = { raw_len, 320, 192, 1 };
	(*env)->SetIntArrayRegion(env, frameInfo, 0, 5, face);
	(*env)->SetIntArrayRegion(env, lenBuf, 0, 4, sizes);

	int n = 0, mbs = width / 16 * (height / 16), key = frame % 25 == 0;
	if (key) {
		unsigned char sps[] = { 0x67, 66, 0xc0, 30, width >> 8, width, height >> 8, height, 25 };
		unsigned char pps[] = { 0x68, 0xce, 0x38, 0x80 };
		n = put(h264, n, sps, sizeof sps);
		n = put(h264, n, pps, sizeof pps);
	}
	pic[0] = key ? 0x65 : 0x41;
	for (int i = 0; i < mbs; i++)
		pic[i + 1] = level(i % (width / 16) * 16 + 8, i / (width / 16) * 16 + 8, width);
	n = put(h264, n, pic, mbs + 1);
	jint lens[4] = { n, 0, 0, 0 };
	(*env)->SetByteArrayRegion(env, img, 0, n, (jbyte *)h264);
	(*env)->SetIntArrayRegion(env, lenImg, 0, 4, lens);
	frame++;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_synetec_um030cviewor_UM030CCamera_StopCapture(JNIEnv *env, jobject o)
{
	capturing = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_synetec_um030cviewor_UM030CCamera_CloseCamera(JNIEnv *env, jobject o)
{
	capturing = found = 0;
	return 0;
}
