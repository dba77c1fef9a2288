/*
 * Stand-in for libxavc2, the SDK's native codec library, which can't be had here: the JNI of
 * AmrNbCodec, MEncoder, Muxer, Transcoder.exec, HRecorder.readMagicData and
 * VideoFile.parse. No real codec: each encoder turns a frame into a small frame computed from it,
 * with the start codes and headers of its format. Files are in this stand-in's own container, not
 * MP4: "XAVC", then vcodec, width, height, fps, acodec, rate, channels, then one record a frame:
 * type (1 video, 0 audio), timestamp, length, bytes; all numbers 32-bit little-endian.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Appends a start code of sc bytes and a unit, escaping 00 00 0x and a last 00 as H.264 does. */
static int unit(unsigned char *o, int n, int sc, const unsigned char *p, int len)
{
	int z = 0;
	memset(o + n, 0, sc - 1);
	o[n + sc - 1] = 1;
	n += sc;
	for (int i = 0; i < len; i++) {
		if (z >= 2 && p[i] <= 3) {
			o[n++] = 3;
			z = 0;
		}
		z = p[i] ? 0 : z + 1;
		o[n++] = p[i];
	}
	if (z)
		o[n++] = 3;
	return n;
}

/* A picture of the frame: the mean of each 16x16 block of its luma plane, after two head bytes. */
static int picture(unsigned char *o, const unsigned char *y, int len, int w, int h)
{
	int n = 2;
	for (int by = 0; by + 16 <= h; by += 16)
		for (int bx = 0; bx + 16 <= w; bx += 16) {
			unsigned s = 0;
			for (int j = 0; j < 16; j++)
				for (int i = 0; i < 16; i++) {
					int k = (by + j) * w + bx + i;
					s += k < len ? y[k] : 0;
				}
			o[n++] = s >> 8;
		}
	return n;
}

/* One video encoder's state: size, key frame interval and the frame count. */
struct enc { int w, h, fps, count; unsigned char *pic; };
static struct enc mp4v;

static int enc_init(struct enc *e, int w, int h, int fps)
{
	free(e->pic);
	e->w = w; e->h = h; e->fps = fps > 0 ? fps : 25; e->count = 0;
	e->pic = w > 0 && h > 0 ? malloc(w / 16 * (h / 16) + 2) : NULL;
	return e->pic ? 0 : -1;
}

/* Runs enc on the frame in `in` and writes what fmt makes of it to `out`; returns its length. */
static jint enc_run(JNIEnv *env, struct enc *e, jbyteArray in, jint len, jbyteArray out,
		int (*fmt)(struct enc *, int, unsigned char *, int, unsigned char *))
{
	if (!e->pic || (*env)->GetArrayLength(env, out) < e->w / 16 * (e->h / 16) * 3 / 2 + 64)
		return -1;
	jbyte *y = (*env)->GetByteArrayElements(env, in, NULL);
	int size = (*env)->GetArrayLength(env, in);
	int plen = picture(e->pic, (unsigned char *)y, len < size ? len : size, e->w, e->h);
	(*env)->ReleaseByteArrayElements(env, in, y, JNI_ABORT);
	unsigned char *o = (unsigned char *)(*env)->GetByteArrayElements(env, out, NULL);
	int n = fmt(e, e->count++ % e->fps == 0, e->pic, plen, o);
	(*env)->ReleaseByteArrayElements(env, out, (jbyte *)o, 0);
	return n;
}

/* MPEG-4: a key frame has the sequence and object layer headers, then a VOP (I or P). */
static int mp4v_frame(struct enc *e, int key, unsigned char *pic, int plen, unsigned char *o)
{
	int n = 0;
	if (key) {
		unsigned char vos[] = { 0xb0, 0x01 };
		unsigned char vol[] = { 0x20, e->w >> 8, e->w, e->h >> 8, e->h, e->fps };
		n = unit(o, n, 3, vos, sizeof vos);
		n = unit(o, n, 3, vol, sizeof vol);
	}
	pic[0] = 0xb6;
	pic[1] = key ? 0x00 : 0x40;
	return unit(o, n, 3, pic, plen);
}

JNIEXPORT jint JNICALL Java_cn_com_zalviza_core_MEncoder_init(JNIEnv *env, jobject o, jint w, jint h, jint channels, jint outputLen, jint fps)
{
	return enc_init(&mp4v, w, h, fps);
}

JNIEXPORT jint JNICALL Java_cn_com_zalviza_core_MEncoder_encode(JNIEnv *env, jobject o, jbyteArray in, jint len, jbyteArray out)
{
	return enc_run(env, &mp4v, in, len, out, mp4v_frame);
}

JNIEXPORT void JNICALL Java_cn_com_zalviza_core_MEncoder_free(JNIEnv *env, jobject o)
{
	free(mp4v.pic);
	mp4v.pic = NULL;
}

/* AMR-NB: payload bytes of each mode's frame, without its header byte. */
static const int amr_size[] = { 12, 13, 15, 17, 19, 20, 26, 31, 5 };
static int amr_mode = 7;

JNIEXPORT void JNICALL Java_cn_com_zalviza_core_AmrNbCodec_init(JNIEnv *env, jobject o, jint mode_index, jint dtx, jint mode, jint sid_val)
{
	amr_mode = mode >= 0 && mode <= 8 ? mode : 7;
}

/* One frame: the header (mode, quality bit), then per byte the mean loudness of a run of samples. */
JNIEXPORT jint JNICALL Java_cn_com_zalviza_core_AmrNbCodec_encode(JNIEnv *env, jobject o, jbyteArray in, jint off, jint len, jbyteArray out)
{
	int size = amr_size[amr_mode], ns = len / 2;
	unsigned char f[32];
	jbyte *p = (*env)->GetByteArrayElements(env, in, NULL);
	unsigned char *s = (unsigned char *)p + off;
	f[0] = amr_mode << 3 | 0x04;
	for (int k = 0; k < size; k++) {
		int a = k * ns / size, b = (k + 1) * ns / size, sum = 0;
		for (int i = a; i < b; i++) {
			short v = (short)(s[2 * i] | s[2 * i + 1] << 8);
			sum += v < 0 ? -v : v;
		}
		f[k + 1] = b > a ? sum / (b - a) >> 8 : 0;
	}
	(*env)->ReleaseByteArrayElements(env, in, p, JNI_ABORT);
	(*env)->SetByteArrayRegion(env, out, 0, size + 1, (jbyte *)f);
	return size + 1;
}

JNIEXPORT void JNICALL Java_cn_com_zalviza_core_AmrNbCodec_exit(JNIEnv *env, jobject o)
{
	amr_mode = 7;
}

/* The container. */
static void put32(FILE *f, int v)
{
	unsigned char b[4] = { v, v >> 8, v >> 16, v >> 24 };
	fwrite(b, 1, 4, f);
}

static int get32(FILE *f, int *v)
{
	unsigned char b[4];
	if (fread(b, 1, 4, f) != 4)
		return -1;
	*v = b[0] | b[1] << 8 | b[2] << 16 | (unsigned)b[3] << 24;
	return 0;
}

/* Opens a container file and reads its header into h[7]; NULL if it is not one. */
static FILE *open_file(const char *name, int h[7])
{
	char magic[4];
	FILE *f = fopen(name, "rb");
	if (f && fread(magic, 1, 4, f) == 4 && !memcmp(magic, "XAVC", 4)) {
		int i = 0;
		while (i < 7 && !get32(f, &h[i]))
			i++;
		if (i == 7)
			return f;
	}
	if (f)
		fclose(f);
	return NULL;
}

/* Reads the next frame into *buf, grown as needed; returns its length, or -1 at the end. */
static int next_frame(FILE *f, int *type, int *ts, unsigned char **buf, int *cap)
{
	int len;
	if (get32(f, type) || get32(f, ts) || get32(f, &len) || len < 0)
		return -1;
	if (len > *cap) {
		free(*buf);
		*buf = malloc(*cap = len);
	}
	return *buf && fread(*buf, 1, len, f) == (size_t)len ? len : -1;
}

static FILE *muxed[16];

JNIEXPORT jint JNICALL Java_cn_com_zalviza_core_Muxer_nOpen(JNIEnv *env, jclass c, jstring name, jint vcodec, jint w, jint h, jint fps, jint acodec, jint rate, jint channels)
{
	int i = 0;
	while (i < 16 && muxed[i])
		i++;
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	FILE *f = i < 16 ? fopen(path, "wb") : NULL;
	(*env)->ReleaseStringUTFChars(env, name, path);
	if (!f)
		return -1;
	int hdr[7] = { vcodec, w, h, fps, acodec, rate, channels };
	fwrite("XAVC", 1, 4, f);
	for (int k = 0; k < 7; k++)
		put32(f, hdr[k]);
	muxed[i] = f;
	return i;
}

JNIEXPORT jint JNICALL Java_cn_com_zalviza_core_Muxer_nWriteFrame(JNIEnv *env, jclass c, jint handle, jint type, jbyteArray data, jint pos, jint len, jint ts)
{
	if (handle < 0 || handle >= 16 || !muxed[handle] || len < 0)
		return -1;
	jbyte *p = (*env)->GetByteArrayElements(env, data, NULL);
	put32(muxed[handle], type);
	put32(muxed[handle], ts);
	put32(muxed[handle], len);
	size_t n = fwrite(p + pos, 1, len, muxed[handle]);
	(*env)->ReleaseByteArrayElements(env, data, p, JNI_ABORT);
	return n == (size_t)len ? 0 : -2;
}

JNIEXPORT void JNICALL Java_cn_com_zalviza_core_Muxer_nRelease(JNIEnv *env, jclass c, jint handle)
{
	if (handle >= 0 && handle < 16 && muxed[handle]) {
		fclose(muxed[handle]);
		muxed[handle] = NULL;
	}
}

/* Length of the headers (parameter sets, VOS/VOL) that start a frame, before its picture: all of
 * it if it starts with a start code and has no picture. */
static int head_len(const unsigned char *p, int len)
{
	for (int i = 0; i + 3 < len; i++)
		if (!p[i] && !p[i + 1] && p[i + 2] == 1
		    && (p[i + 3] == 0xb6 || (p[i + 3] & 0x1f) == 1 || (p[i + 3] & 0x1f) == 5))
			return i > 0 && !p[i - 1] ? i - 1 : i;
	return len > 2 && !p[0] && !p[1] ? len : 0;
}

/* Reads a container file and calls VideoFile back as the real parse does: onOpen, a call per
 * frame, onClose. Returns 0, -1 if the file can't be read, or a callback's negative answer. */
JNIEXPORT jint JNICALL Java_cn_com_zalviza_core_VideoFile_parse(JNIEnv *env, jobject vf, jstring name)
{
	int h[7], type, ts, len, cap = 0, last = 0, counts[2] = { 0, 0 }, bytes = 0, ret = 0;
	unsigned char *buf = NULL;
	jbyteArray extra = NULL;
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	FILE *f = open_file(path, h);
	(*env)->ReleaseStringUTFChars(env, name, path);
	if (!f)
		return -1;
	long start = ftell(f);
	while ((len = next_frame(f, &type, &ts, &buf, &cap)) >= 0) {
		last = ts > last ? ts : last;
		if (type == 1 && !extra && head_len(buf, len) > 0) {
			extra = (*env)->NewByteArray(env, head_len(buf, len));
			(*env)->SetByteArrayRegion(env, extra, 0, head_len(buf, len), (jbyte *)buf);
		}
	}
	fseek(f, 0, SEEK_END);
	int size = ftell(f);
	fseek(f, start, SEEK_SET);
	jclass c = (*env)->GetObjectClass(env, vf);
	jmethodID on_open = (*env)->GetMethodID(env, c, "onOpen", "(IIIII[BIIII)I");
	jmethodID on_data[2] = { (*env)->GetMethodID(env, c, "onAudioData", "(I[BI)I"),
				 (*env)->GetMethodID(env, c, "onVideoData", "(I[BI)I") };
	jmethodID on_close = (*env)->GetMethodID(env, c, "onClose", "(III)V");
	ret = (*env)->CallIntMethod(env, vf, on_open, h[0], h[4], h[3], h[1], h[2], extra, h[6], h[5], last, size);
	while (ret >= 0 && !(*env)->ExceptionCheck(env) && (len = next_frame(f, &type, &ts, &buf, &cap)) >= 0) {
		jbyteArray data = (*env)->NewByteArray(env, len);
		(*env)->SetByteArrayRegion(env, data, 0, len, (jbyte *)buf);
		counts[type == 1]++;
		bytes += len;
		ret = (*env)->CallIntMethod(env, vf, on_data[type == 1], ts, data, len);
		(*env)->DeleteLocalRef(env, data);
	}
	if (ret >= 0 && !(*env)->ExceptionCheck(env))
		(*env)->CallVoidMethod(env, vf, on_close, counts[1], counts[0], bytes);
	fclose(f);
	free(buf);
	return ret < 0 ? ret : 0;
}

/* Seconds given as "s.s" or "[hh:]mm:ss.s". */
static double seconds(const char *s)
{
	double v = 0;
	char *e;
	for (;;) {
		v = v * 60 + strtod(s, &e);
		if (*e != ':')
			return v;
		s = e + 1;
	}
}

/* Runs an ffmpeg-style "-i in -ss start [-t duration] ... out" over container files: copies the
 * frames from start on (for duration) into out, their times counted from start, reporting the
 * percent of the input read through onProgressUpdate. Returns 0, or -1 if a file can't be read or
 * written. */
JNIEXPORT jint JNICALL Java_cn_com_zalviza_core_Transcoder_exec(JNIEnv *env, jobject t, jobjectArray args)
{
	int n = (*env)->GetArrayLength(env, args), h[7], type, ts, len, cap = 0, done = -1;
	char in[4096] = "", out[4096] = "";
	double from = 0, span = -1;
	for (int i = 0; i < n; i++) {
		jstring a = (*env)->GetObjectArrayElement(env, args, i);
		jstring v = i + 1 < n ? (*env)->GetObjectArrayElement(env, args, i + 1) : NULL;
		const char *as = (*env)->GetStringUTFChars(env, a, NULL);
		const char *vs = v ? (*env)->GetStringUTFChars(env, v, NULL) : "";
		if (!strcmp(as, "-i"))
			snprintf(in, sizeof in, "%s", vs);
		else if (!strcmp(as, "-ss"))
			from = seconds(vs) * 1000;
		else if (!strcmp(as, "-t"))
			span = seconds(vs) * 1000;
		if (i == n - 1)
			snprintf(out, sizeof out, "%s", as);
		(*env)->ReleaseStringUTFChars(env, a, as);
		if (v)
			(*env)->ReleaseStringUTFChars(env, v, vs);
	}
	unsigned char *buf = NULL;
	FILE *f = open_file(in, h), *o = f ? fopen(out, "wb") : NULL;
	if (!o) {
		if (f)
			fclose(f);
		return -1;
	}
	long start = ftell(f), end = (fseek(f, 0, SEEK_END), ftell(f));
	fseek(f, start, SEEK_SET);
	fwrite("XAVC", 1, 4, o);
	for (int k = 0; k < 7; k++)
		put32(o, h[k]);
	jmethodID progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, t), "onProgressUpdate", "(I)I");
	while ((len = next_frame(f, &type, &ts, &buf, &cap)) >= 0) {
		if (ts >= from && (span < 0 || ts <= from + span)) {
			put32(o, type);
			put32(o, ts - (int)from);
			put32(o, len);
			fwrite(buf, 1, len, o);
		}
		int pct = (int)((ftell(f) - start) * 100 / (end - start));
		if (pct != done)
			(*env)->CallIntMethod(env, t, progress, done = pct);
	}
	fclose(f);
	free(buf);
	return fclose(o) ? -1 : 0;
}

/* The parameter sets of a 3GP/MP4 recording: its avcC box's SPS and PPS, each after a start code.
 * NULL if the file has none. */
JNIEXPORT jbyteArray JNICALL Java_cn_com_zalviza_core_HRecorder_readMagicData(JNIEnv *env, jclass c, jstring name)
{
	const char *path = (*env)->GetStringUTFChars(env, name, NULL);
	FILE *f = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, name, path);
	if (!f)
		return NULL;
	unsigned char w[4] = { 0 }, o[1024], b[2];
	int ch = 0, n = 0;
	while (memcmp(w, "avcC", 4) && (ch = fgetc(f)) != EOF) {
		memmove(w, w + 1, 3);
		w[3] = ch;
	}
	/* past version, profile, compatibility, level and length size: the SPSs, then the PPSs,
	 * each set a count, then a 16-bit length and the bytes for each */
	if (ch != EOF && fseek(f, 5, SEEK_CUR) == 0)
		for (int set = 0; set < 2; set++) {
			int count = fgetc(f) & (set ? 0xff : 0x1f);
			while (count-- > 0 && fread(b, 1, 2, f) == 2 && n + 4 + (b[0] << 8 | b[1]) <= (int)sizeof o) {
				memcpy(o + n, "\0\0\0\1", 4);
				n += 4 + fread(o + n + 4, 1, b[0] << 8 | b[1], f);
			}
		}
	fclose(f);
	if (n == 0)
		return NULL;
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)o);
	return a;
}
