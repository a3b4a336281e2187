/* ralsato-jni: the app's native library (audio mixer, ETC1 encoder, framebuffer copy). */
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

/* ---------------------------------------------------------------------------------------------
 * Audio mixer. Each track queues its data already converted to the output format, 48 kHz stereo
 * signed 16-bit; audioMix sums the queues. The UI thread (volume, mute, delete all) and the audio
 * thread both call in, so one lock guards the whole table.
 */

#define OUT_RATE 48000
#define MAX_FRAME 32 /* bytes of one input frame: up to 8 channels of 4 bytes */

typedef struct {
    int id;
    int rate;
    int encoding; /* AudioFormat: 2 = PCM 16-bit, 3 = PCM 8-bit unsigned, 4 = PCM float */
    int channels;
    int volume;   /* 20 is unity */
    int mute;
    short *q;     /* queued output samples, interleaved left/right */
    int head, len, cap;
    unsigned char part[MAX_FRAME]; /* the bytes of a frame split between two calls */
    int partLen;
    double step, frac; /* resampling: input frames per output frame, position after prev */
    int hasPrev, prevL, prevR;
} Track;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Track **tracks = NULL;
static int trackCount = 0, trackCap = 0;
static int nextId = 1; /* handles are never reused, stale ones stay unknown */

static Track *findTrack(int id) {
    for (int i = 0; i < trackCount; i++)
        if (tracks[i]->id == id)
            return tracks[i];
    return NULL;
}

static void freeTrack(Track *t) {
    free(t->q);
    free(t);
}

static int bytesPerSample(int encoding) {
    return encoding == 3 ? 1 : encoding == 4 ? 4 : 2;
}

static int readSample(int encoding, const unsigned char *p) {
    if (encoding == 3)
        return ((int) p[0] - 128) << 8;
    if (encoding == 4) {
        float f;
        memcpy(&f, p, 4);
        f *= 32767.0f;
        return f > 32767.0f ? 32767 : f < -32768.0f ? -32768 : (int) f;
    }
    return (short) (p[0] | (p[1] << 8));
}

static void reserve(Track *t, int samples) {
    if (t->head + t->len + samples <= t->cap)
        return;
    memmove(t->q, t->q + t->head, t->len * sizeof(short));
    t->head = 0;
    if (t->len + samples > t->cap) {
        t->cap = (t->len + samples) * 2;
        t->q = realloc(t->q, t->cap * sizeof(short));
    }
}

static void push(Track *t, int l, int r) {
    t->q[t->head + t->len++] = (short) l;
    t->q[t->head + t->len++] = (short) r;
}

/* One input frame: mono is doubled, more than two channels keep the first two, and any rate
 * other than 48 kHz is resampled linearly, keeping the phase between calls. */
static void putFrame(Track *t, const unsigned char *p) {
    int bps = bytesPerSample(t->encoding);
    int l = readSample(t->encoding, p);
    int r = t->channels > 1 ? readSample(t->encoding, p + bps) : l;
    if (t->rate == OUT_RATE) {
        push(t, l, r);
        return;
    }
    if (!t->hasPrev) {
        t->hasPrev = 1;
    } else {
        while (t->frac < 1.0) {
            push(t, t->prevL + (int) ((l - t->prevL) * t->frac), t->prevR + (int) ((r - t->prevR) * t->frac));
            t->frac += t->step;
        }
        t->frac -= 1.0;
    }
    t->prevL = l;
    t->prevR = r;
}

static void feed(Track *t, const unsigned char *p, int n) {
    int fs = bytesPerSample(t->encoding) * t->channels;
    reserve(t, (int) (((long long) (t->partLen + n) / fs + 2) * OUT_RATE / t->rate + 2) * 2);
    while (t->partLen > 0 && n > 0) {
        t->part[t->partLen++] = *p++;
        n--;
        if (t->partLen == fs) {
            putFrame(t, t->part);
            t->partLen = 0;
        }
    }
    for (; n >= fs; p += fs, n -= fs)
        putFrame(t, p);
    memcpy(t->part + t->partLen, p, n);
    t->partLen += n;
}

/* Called as (sample rate, AudioFormat encoding, channel count); returns a new handle. */
JNIEXPORT jint JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioAddTrack(JNIEnv *env, jclass cls, jint sampleRate, jint encoding, jint channels) {
    Track *t = calloc(1, sizeof(Track));
    t->rate = sampleRate > 0 ? sampleRate : OUT_RATE;
    t->encoding = (encoding == 3 || encoding == 4) ? encoding : 2;
    t->channels = channels < 1 ? 1 : channels > MAX_FRAME / 4 ? MAX_FRAME / 4 : channels;
    t->volume = 20;
    t->step = (double) t->rate / OUT_RATE;
    pthread_mutex_lock(&lock);
    if (trackCount == trackCap) {
        trackCap = trackCap ? trackCap * 2 : 8;
        tracks = realloc(tracks, trackCap * sizeof(Track *));
    }
    t->id = nextId++;
    tracks[trackCount++] = t;
    pthread_mutex_unlock(&lock);
    return t->id;
}

JNIEXPORT jboolean JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioDelTrack(JNIEnv *env, jclass cls, jint track) {
    jboolean found = JNI_FALSE;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < trackCount; i++) {
        if (tracks[i]->id == track) {
            freeTrack(tracks[i]);
            tracks[i] = tracks[--trackCount];
            found = JNI_TRUE;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    return found;
}

JNIEXPORT void JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioDelAllTracks(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < trackCount; i++)
        freeTrack(tracks[i]);
    trackCount = 0;
    pthread_mutex_unlock(&lock);
}

/* Appends length bytes from the absolute offset of the buffer (position and limit are ignored);
 * returns the bytes taken, or -1 for an unknown handle. */
JNIEXPORT jint JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioBufferData(JNIEnv *env, jclass cls, jint track, jobject buffer, jint offset, jint length) {
    unsigned char *src = (*env)->GetDirectBufferAddress(env, buffer);
    unsigned char *copy = NULL;
    if (offset < 0 || length < 0)
        return 0;
    if (src != NULL) {
        jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
        if ((jlong) offset + length > capacity)
            length = offset < capacity ? (jint) (capacity - offset) : 0;
        src += offset;
    } else {
        /* a heap buffer: read its backing array */
        jclass c = (*env)->GetObjectClass(env, buffer);
        jbyteArray array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, c, "array", "()[B"));
        jint arrayOffset = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, c, "arrayOffset", "()I"));
        if ((*env)->ExceptionCheck(env) || array == NULL)
            return -1;
        jint available = (*env)->GetArrayLength(env, array) - arrayOffset;
        if ((jlong) offset + length > available)
            length = offset < available ? available - offset : 0;
        copy = malloc(length > 0 ? length : 1);
        (*env)->GetByteArrayRegion(env, array, arrayOffset + offset, length, (jbyte *) copy);
        src = copy;
    }

    pthread_mutex_lock(&lock);
    Track *t = findTrack(track);
    if (t != NULL)
        feed(t, src, length);
    pthread_mutex_unlock(&lock);
    free(copy);
    return t != NULL ? length : -1;
}

/* The bytes queued, counted in the output format. */
JNIEXPORT jint JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioDataLength(JNIEnv *env, jclass cls, jint track) {
    pthread_mutex_lock(&lock);
    Track *t = findTrack(track);
    jint length = t != NULL ? t->len * 2 : 0;
    pthread_mutex_unlock(&lock);
    return length;
}

/* Mixes up to size bytes: as much as the fullest queue holds. A shorter queue adds silence for the
 * rest, a muted one is consumed unheard. Returns the bytes written, 0 when nothing is queued. */
JNIEXPORT jint JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioMix(JNIEnv *env, jclass cls, jbyteArray dataBuffer, jint size) {
    jint n = (*env)->GetArrayLength(env, dataBuffer);
    if (size < n)
        n = size;
    n &= ~3;
    if (n <= 0)
        return 0;

    int *sum = calloc(n / 2, sizeof(int));
    pthread_mutex_lock(&lock);
    int queued = 0;
    for (int i = 0; i < trackCount; i++)
        if (tracks[i]->len > queued)
            queued = tracks[i]->len;
    int samples = queued < n / 2 ? queued : n / 2;
    for (int i = 0; i < trackCount; i++) {
        Track *t = tracks[i];
        int k = t->len < samples ? t->len : samples;
        if (!t->mute)
            for (int j = 0; j < k; j++)
                sum[j] += t->q[t->head + j] * t->volume / 20;
        t->head += k;
        t->len -= k;
        if (t->len == 0)
            t->head = 0;
    }
    pthread_mutex_unlock(&lock);

    jbyte *out = malloc(samples * 2 + 1);
    for (int j = 0; j < samples; j++) {
        int v = sum[j] > 32767 ? 32767 : sum[j] < -32768 ? -32768 : sum[j];
        out[2 * j] = (jbyte) (v & 0xff);
        out[2 * j + 1] = (jbyte) ((v >> 8) & 0xff);
    }
    (*env)->SetByteArrayRegion(env, dataBuffer, 0, samples * 2, out);
    free(out);
    free(sum);
    return samples * 2;
}

JNIEXPORT jint JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioGetVolume(JNIEnv *env, jclass cls, jint track) {
    pthread_mutex_lock(&lock);
    Track *t = findTrack(track);
    jint volume = t != NULL ? t->volume : 0;
    pthread_mutex_unlock(&lock);
    return volume;
}

JNIEXPORT void JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioSetVolume(JNIEnv *env, jclass cls, jint track, jint value) {
    pthread_mutex_lock(&lock);
    Track *t = findTrack(track);
    if (t != NULL)
        t->volume = value;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioGetMute(JNIEnv *env, jclass cls, jint track) {
    pthread_mutex_lock(&lock);
    Track *t = findTrack(track);
    jboolean mute = t != NULL && t->mute ? JNI_TRUE : JNI_FALSE;
    pthread_mutex_unlock(&lock);
    return mute;
}

JNIEXPORT void JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_audioSetMute(JNIEnv *env, jclass cls, jint track, jboolean value) {
    pthread_mutex_lock(&lock);
    Track *t = findTrack(track);
    if (t != NULL)
        t->mute = value ? 1 : 0;
    pthread_mutex_unlock(&lock);
}

/* ---------------------------------------------------------------------------------------------
 * ETC1. A block covers 4x4 pixels in 8 big-endian bytes: two half-blocks (side by side, or one
 * above the other when the flip bit is set), each with a base colour and one of eight modifier
 * tables; every pixel picks one of the table's four modifiers with a 2-bit index.
 */

static const int modifiers[8][4] = {
    {2, 8, -2, -8}, {5, 17, -5, -17}, {9, 29, -9, -29}, {13, 42, -13, -42},
    {18, 60, -18, -60}, {24, 80, -24, -80}, {33, 106, -33, -106}, {47, 183, -47, -183}};

static int clamp255(int v) {
    return v < 0 ? 0 : v > 255 ? 255 : v;
}

/* Picks the table and indices for the 8 pixels of one half-block; returns the squared error. */
static int fitHalf(const int rgb[16][3], const int *pixels, const int base[3], int *table, int indices[16]) {
    int best = -1;
    for (int tb = 0; tb < 8; tb++) {
        int error = 0, chosen[8], colour[4][3];
        for (int m = 0; m < 4; m++)
            for (int ch = 0; ch < 3; ch++)
                colour[m][ch] = clamp255(base[ch] + modifiers[tb][m]);
        for (int k = 0; k < 8; k++) {
            const int *c = rgb[pixels[k]];
            int min = -1;
            for (int m = 0; m < 4; m++) {
                int e = 0;
                for (int ch = 0; ch < 3; ch++) {
                    int d = colour[m][ch] - c[ch];
                    e += d * d;
                }
                if (min < 0 || e < min) {
                    min = e;
                    chosen[k] = m;
                }
            }
            error += min;
        }
        if (best < 0 || error < best) {
            best = error;
            *table = tb;
            for (int k = 0; k < 8; k++)
                indices[pixels[k]] = chosen[k];
        }
    }
    return best;
}

/* rgb holds the block's pixels as rgb[x * 4 + y], the order of the index bits. */
static void encodeBlock(const int rgb[16][3], unsigned char out[8]) {
    int bestError = -1;
    for (int flip = 0; flip < 2; flip++) {
        int half[2][8], count[2] = {0, 0};
        double avg[2][3] = {{0, 0, 0}, {0, 0, 0}};
        for (int p = 0; p < 16; p++) {
            int h = flip ? (p & 3) >= 2 : p >= 8;
            half[h][count[h]++] = p;
            for (int ch = 0; ch < 3; ch++)
                avg[h][ch] += rgb[p][ch] / 8.0;
        }
        for (int diff = 0; diff < 2; diff++) {
            int q[2][3], base[2][3], table[2], indices[16];
            unsigned char header[4];
            int valid = 1;
            for (int h = 0; h < 2; h++) {
                for (int ch = 0; ch < 3; ch++) {
                    if (diff) {
                        q[h][ch] = (int) (avg[h][ch] * 31 / 255 + 0.5);
                        base[h][ch] = (q[h][ch] << 3) | (q[h][ch] >> 2);
                    } else {
                        q[h][ch] = (int) (avg[h][ch] * 15 / 255 + 0.5);
                        base[h][ch] = (q[h][ch] << 4) | q[h][ch];
                    }
                }
            }
            for (int ch = 0; ch < 3; ch++) {
                int d = q[1][ch] - q[0][ch];
                if (diff && (d < -4 || d > 3))
                    valid = 0;
                header[ch] = diff ? (unsigned char) ((q[0][ch] << 3) | (d & 7)) : (unsigned char) ((q[0][ch] << 4) | q[1][ch]);
            }
            if (!valid)
                continue;
            int error = fitHalf(rgb, half[0], base[0], &table[0], indices) + fitHalf(rgb, half[1], base[1], &table[1], indices);
            if (bestError >= 0 && error >= bestError)
                continue;
            bestError = error;
            unsigned int bits = 0;
            for (int p = 0; p < 16; p++)
                bits |= ((unsigned int) (indices[p] >> 1) << (16 + p)) | ((unsigned int) (indices[p] & 1) << p);
            memcpy(out, header, 3);
            out[3] = (unsigned char) ((table[0] << 5) | (table[1] << 2) | (diff << 1) | flip);
            for (int b = 0; b < 4; b++)
                out[4 + b] = (unsigned char) (bits >> (24 - 8 * b));
        }
    }
}

/* Encodes an ARGB_8888 bitmap (alpha dropped) into ETC1 blocks, row by row from the top, into a
 * direct buffer of ((w+3)&~3) * ((h+3)&~3) / 2 bytes. Edge blocks repeat the last row/column. */
JNIEXPORT jboolean JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_encodeBitmap(JNIEnv *env, jclass cls, jobject bitmap, jobject buffer) {
    jclass c = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    jmethodID getPixels = (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V");
    unsigned char *dst = (*env)->GetDirectBufferAddress(env, buffer);
    int blocksX = (w + 3) / 4, blocksY = (h + 3) / 4;
    if ((*env)->ExceptionCheck(env) || dst == NULL || w <= 0 || h <= 0
            || (*env)->GetDirectBufferCapacity(env, buffer) < (jlong) blocksX * blocksY * 8)
        return JNI_FALSE;

    jintArray row = (*env)->NewIntArray(env, w * 4);
    jint *argb = malloc(sizeof(jint) * w * 4);
    for (int by = 0; by < blocksY; by++) {
        int rows = h - by * 4 < 4 ? h - by * 4 : 4;
        (*env)->CallVoidMethod(env, bitmap, getPixels, row, 0, w, 0, by * 4, w, rows);
        if ((*env)->ExceptionCheck(env)) {
            free(argb);
            return JNI_FALSE;
        }
        (*env)->GetIntArrayRegion(env, row, 0, w * rows, argb);
        for (int bx = 0; bx < blocksX; bx++) {
            int rgb[16][3];
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    int px = bx * 4 + x < w ? bx * 4 + x : w - 1;
                    int py = y < rows ? y : rows - 1;
                    jint v = argb[py * w + px];
                    rgb[x * 4 + y][0] = (v >> 16) & 0xff;
                    rgb[x * 4 + y][1] = (v >> 8) & 0xff;
                    rgb[x * 4 + y][2] = v & 0xff;
                }
            }
            encodeBlock(rgb, dst + ((size_t) by * blocksX + bx) * 8);
        }
    }
    free(argb);
    (*env)->DeleteLocalRef(env, row);
    return JNI_TRUE;
}

/* ---------------------------------------------------------------------------------------------
 * Framebuffer copy: glReadPixels of the bound framebuffer into the bitmap through its setPixels.
 * GL is looked up at run time; with no current EGL context nothing is read and false returned.
 */

typedef void *(*GetCurrentContextFn)(void);
typedef void (*ReadPixelsFn)(int, int, int, int, unsigned int, unsigned int, void *);

static void *findSymbol(const char *const *libraries, const char *name) {
    for (; *libraries != NULL; libraries++) {
        void *library = dlopen(*libraries, RTLD_LAZY);
        if (library != NULL)
            return dlsym(library, name);
    }
    return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_ralsato_ghostlens_jni_JniUtil_copyToBitmap(JNIEnv *env, jclass cls, jobject bitmap) {
    static const char *const egl[] = {"libEGL.so", "libEGL.so.1", NULL};
    static const char *const gles[] = {"libGLESv2.so", "libGLESv2.so.2", NULL};
    GetCurrentContextFn currentContext = (GetCurrentContextFn) findSymbol(egl, "eglGetCurrentContext");
    ReadPixelsFn readPixels = (ReadPixelsFn) findSymbol(gles, "glReadPixels");
    if (currentContext == NULL || readPixels == NULL || currentContext() == NULL)
        return JNI_FALSE;

    jclass c = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, c, "getHeight", "()I"));
    if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0)
        return JNI_FALSE;
    unsigned char *rgba = malloc((size_t) w * h * 4);
    jint *argb = malloc(sizeof(jint) * w * h);
    readPixels(0, 0, w, h, 0x1908 /* GL_RGBA */, 0x1401 /* GL_UNSIGNED_BYTE */, rgba);
    for (int i = 0; i < w * h; i++) {
        /* GL gives premultiplied colour, setPixels takes it unpremultiplied */
        unsigned char *p = rgba + 4 * i;
        int a = p[3], rgb[3];
        for (int ch = 0; ch < 3; ch++)
            rgb[ch] = a == 0 ? 0 : clamp255((p[ch] * 255 + a / 2) / a);
        argb[i] = (jint) (((unsigned int) a << 24) | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2]);
    }
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, pixels, 0, w * h, argb);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    free(rgba);
    free(argb);
    (*env)->DeleteLocalRef(env, pixels);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}
