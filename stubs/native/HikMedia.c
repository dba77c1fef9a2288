/*
 * Stand-in for libHikMedia, the Hik capture device's media client, which can't be had here: the JNI
 * of com.hikvision.hikmediaclient.MediaClientHelper. It keeps the parameters set on it and, while a
 * live stream runs, makes frames of its own at the set size (20, "w*h"), frame rate (21) and
 * I-frame interval (24): H.264 key frames with their parameter sets, P frames between, and AAC
 * frames (ADTS, 8000 Hz mono). It hands each to HikRecorder.getStreamBuffer as the device does: a
 * little-endian timestamp in microseconds in bytes 0-7, the frame type (0 I, 1 P, 2 audio) in
 * byte 8, the frame from byte 16.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static JavaVM *vm;
static jobject recorder;
static char params[64][32];
static pthread_t thread;
static volatile int running;
static int session;

JNIEXPORT void JNICALL Java_com_hikvision_hikmediaclient_MediaClientHelper_initial(JNIEnv *env, jobject o, jobject handler)
{
	(*env)->GetJavaVM(env, &vm);
	recorder = (*env)->NewGlobalRef(env, handler);
}

/* HikRecorder passes the channel first, then the parameter's key and its value. */
JNIEXPORT jint JNICALL Java_com_hikvision_hikmediaclient_MediaClientHelper_setParameter(JNIEnv *env, jobject o, jint channel, jint key, jstring value)
{
	if (key < 0 || key >= 64 || !value)
		return -1;
	const char *s = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(params[key], sizeof params[key], "%s", s);
	(*env)->ReleaseStringUTFChars(env, value, s);
	return 0;
}

/* The value set for the key, or null if none was. */
JNIEXPORT jstring JNICALL Java_com_hikvision_hikmediaclient_MediaClientHelper_getParameter(JNIEnv *env, jobject o, jint channel, jint key)
{
	return key >= 0 && key < 64 && params[key][0] ? (*env)->NewStringUTF(env, params[key]) : NULL;
}

static int put(unsigned char *o, int n, const unsigned char *p, int len)
{
	memcpy(o + n, "\0\0\0\1", 4);
	memcpy(o + n + 4, p, len);
	return n + 4 + len;
}

/* Gives f (a 16-byte head, then len bytes) to the recorder. */
static void hand_out(JNIEnv *env, jmethodID cb, unsigned char *f, int len, long long us, int type)
{
	for (int i = 0; i < 16; i++)
		f[i] = i < 8 ? us >> (8 * i) : i == 8 ? type : 0;
	jbyteArray a = (*env)->NewByteArray(env, 16 + len);
	(*env)->SetByteArrayRegion(env, a, 0, 16 + len, (jbyte *)f);
	(*env)->CallVoidMethod(env, recorder, cb, a);
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionDescribe(env);
	(*env)->DeleteLocalRef(env, a);
}

static void *stream(void *arg)
{
	JNIEnv *env;
	(*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
	jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, recorder), "getStreamBuffer", "([B)V");
	int w = 640, h = 480, fps = atoi(params[21]), gop = atoi(params[24]), k = 0;
	sscanf(params[20], "%d*%d", &w, &h);
	fps = fps > 0 ? fps : 25;
	gop = gop > 0 ? gop : fps;
	unsigned char *f = malloc(16 + 64 + w / 16 * (h / 16) + 1), *pic = malloc(w / 16 * (h / 16) + 1);
	for (long n = 0; running; n++) {
		long long us = n * 1000000LL / fps;
		int len = 0;
		if (n % gop == 0) {
			unsigned char sps[] = { 0x67, 66, 0xc0, 30, w >> 8, w, h >> 8, h, fps };
			unsigned char pps[] = { 0x68, 0xce, 0x38, 0x80 };
			len = put(f + 16, len, sps, sizeof sps);
			len = put(f + 16, len, pps, sizeof pps);
		}
		/* the picture: a gradient over the 16x16 blocks that moves with the frame count; its
		 * bytes stay above 3, so no start code can show up in it */
		pic[0] = n % gop ? 0x41 : 0x65;
		for (int i = 0; i < w / 16 * (h / 16); i++)
			pic[i + 1] = 4 + (i % (w / 16) * 8 + i / (w / 16) * 8 + n * 4) % 252;
		len = put(f + 16, len, pic, w / 16 * (h / 16) + 1);
		hand_out(env, cb, f, len, us, n % gop ? 1 : 0);
		/* AAC frames of 1024 samples up to this time: a 7-byte ADTS head, then 32 bytes */
		for (; k * 1024 * 1000000LL / 8000 <= us; k++) {
			unsigned char adts[] = { 0xff, 0xf1, 0x6c, 0x40, 39 >> 3, (39 & 7) << 5 | 0x1f, 0xfc };
			memcpy(f + 16, adts, 7);
			for (int i = 0; i < 32; i++)
				f[16 + 7 + i] = k * 13 + i * 7;
			hand_out(env, cb, f, 39, k * 1024 * 1000000LL / 8000, 2);
		}
		usleep(1000000 / fps);
	}
	free(f);
	free(pic);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

/* Starts the stream; returns its session id (from 1 on), or -1 if one runs or none could start. */
JNIEXPORT jint JNICALL Java_com_hikvision_hikmediaclient_MediaClientHelper_startLiveStream(JNIEnv *env, jobject o, jint channel, jint streamType)
{
	if (running || !recorder)
		return -1;
	running = 1;
	if (pthread_create(&thread, NULL, stream, NULL)) {
		running = 0;
		return -1;
	}
	return ++session;
}

JNIEXPORT jint JNICALL Java_com_hikvision_hikmediaclient_MediaClientHelper_stopLiveStream(JNIEnv *env, jobject o, jint id)
{
	if (!running || id != session)
		return -1;
	running = 0;
	pthread_join(thread, NULL);
	return 0;
}
