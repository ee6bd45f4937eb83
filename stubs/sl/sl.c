/*
 * Stand-in for the closed native audio fingerprint engine "sl" that Receiver loads
 * (System.loadLibrary("sl")). Not the real engine: a small one of its own that computes from the
 * audio it is given. A fingerprint is one 32-bit word every HOP samples: the signs of the change,
 * from one frame to the next, of the energy differences between 33 neighbouring frequency bands
 * (300..3000 Hz) of a Hann-windowed FRAME-sample FFT. A database is "SLDB", the movie id, the
 * sample rate, HOP, the word count and the words of a whole soundtrack; a search slides the
 * fingerprint along them and takes the place with the fewest differing bits.
 *
 * Built with -DSL_TOOL it is the tool that makes the sample soundtrack and the databases:
 *   sltool track <seed> <out.pcm>             100 s of 16-bit mono 44100 Hz sound, the same for a seed
 *   sltool db <movie id> <in.pcm> <out.bin>   the database of a soundtrack
 */
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define FRAME 4096
#define HOP 512
#define BANDS 33
#define MAX_BER 0.35

static int rate = 44100;
static short *block = NULL;
static int blockLength = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* In place, n = FRAME. */
static void fft(double *re, double *im, int n) {
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    static double twiddle[2][FRAME / 2];
    if (twiddle[0][1] == 0) {
        for (int k = 0; k < FRAME / 2; k++) {
            twiddle[0][k] = cos(-2 * M_PI * k / FRAME);
            twiddle[1][k] = sin(-2 * M_PI * k / FRAME);
        }
    }
    for (int len = 2; len <= n; len <<= 1) {
        for (int i = 0; i < n; i += len) {
            for (int k = 0; k < len / 2; k++) {
                double wr = twiddle[0][k * (FRAME / len)], wi = twiddle[1][k * (FRAME / len)];
                double xr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi;
                double xi = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr;
                re[i + k + len / 2] = re[i + k] - xr; im[i + k + len / 2] = im[i + k] - xi;
                re[i + k] += xr; im[i + k] += xi;
            }
        }
    }
}

static void bandEnergies(const short *samples, int sampleRate, double *energy) {
    static double re[FRAME], im[FRAME];
    for (int i = 0; i < FRAME; i++) {
        re[i] = samples[i] * (0.5 - 0.5 * cos(2 * M_PI * i / (FRAME - 1)));
        im[i] = 0;
    }
    fft(re, im, FRAME);
    for (int b = 0; b < BANDS; b++) {
        double lo = 300 * pow(10.0, (double) b / BANDS), hi = 300 * pow(10.0, (double) (b + 1) / BANDS);
        int from = (int) (lo * FRAME / sampleRate), to = (int) (hi * FRAME / sampleRate);
        energy[b] = 0;
        for (int k = from; k <= to; k++) energy[b] += re[k] * re[k] + im[k] * im[k];
    }
}

/* The words of samples[0..length): one for every frame after the first; returns their count. */
static int fingerprint(const short *samples, int length, int sampleRate, uint32_t **words) {
    int frames = length < FRAME ? 0 : (length - FRAME) / HOP + 1;
    if (frames < 2) { *words = NULL; return 0; }
    *words = malloc(sizeof(uint32_t) * (frames - 1));
    double previous[BANDS], current[BANDS];
    bandEnergies(samples, sampleRate, previous);
    for (int f = 1; f < frames; f++) {
        bandEnergies(samples + f * HOP, sampleRate, current);
        uint32_t word = 0;
        for (int b = 0; b < BANDS - 1; b++) {
            if ((current[b] - current[b + 1]) - (previous[b] - previous[b + 1]) > 0) word |= 1u << b;
        }
        (*words)[f - 1] = word;
        memcpy(previous, current, sizeof previous);
    }
    return frames - 1;
}

/* {movie id, offset in seconds} of the best place, {0, 0} for none, {-4, 0} for no database. */
static void search(const uint32_t *fp, int count, const char *file, int result[2]) {
    result[0] = 0; result[1] = 0;
    FILE *in = fopen(file, "rb");
    if (in == NULL) { result[0] = -4; return; }
    char magic[4];
    int32_t header[4];
    if (fread(magic, 1, 4, in) != 4 || memcmp(magic, "SLDB", 4) != 0 || fread(header, 4, 4, in) != 4
            || header[2] != HOP || header[3] < count || count == 0) {
        fclose(in);
        return;
    }
    uint32_t *db = malloc(sizeof(uint32_t) * header[3]);
    int total = (int) fread(db, 4, header[3], in);
    fclose(in);
    int best = -1, bestBits = 32 * count + 1;
    for (int p = 0; p + count <= total; p++) {
        int bits = 0;
        for (int k = 0; k < count && bits < bestBits; k++) bits += __builtin_popcount(fp[k] ^ db[p + k]);
        if (bits < bestBits) { bestBits = bits; best = p; }
    }
    free(db);
    if (best >= 0 && bestBits < MAX_BER * 32 * count) {
        result[0] = header[0];
        result[1] = (int) ((long) best * HOP / header[1]);
    }
}

#ifndef SL_TOOL
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_galvadex_services_Receiver_fingerprintOpen(JNIEnv *env, jclass c, jint sampleRate) {
    rate = sampleRate;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_galvadex_services_Receiver_fingerprintReset(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    free(block); block = NULL; blockLength = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_galvadex_services_Receiver_fingerprintClose(JNIEnv *env, jclass c) {
    return Java_com_galvadex_services_Receiver_fingerprintReset(env, c);
}

/* Keeps the latest block of 16-bit little-endian mono samples. */
JNIEXPORT jint JNICALL Java_com_galvadex_services_Receiver_fingerprintPrepare(JNIEnv *env, jclass c, jbyteArray pcm) {
    int length = (*env)->GetArrayLength(env, pcm) / 2;
    jbyte *bytes = (*env)->GetByteArrayElements(env, pcm, NULL);
    short *samples = malloc(sizeof(short) * length);
    for (int i = 0; i < length; i++) {
        samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
    }
    (*env)->ReleaseByteArrayElements(env, pcm, bytes, JNI_ABORT);
    pthread_mutex_lock(&lock);
    free(block); block = samples; blockLength = length;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* The fingerprint of the latest prepared block, or null before any. */
JNIEXPORT jbyteArray JNICALL Java_com_galvadex_services_Receiver_fingerprintMake(JNIEnv *env, jclass c) {
    uint32_t *words = NULL;
    pthread_mutex_lock(&lock);
    int count = block == NULL ? 0 : fingerprint(block, blockLength, rate, &words);
    pthread_mutex_unlock(&lock);
    if (count == 0) return NULL;
    jbyteArray result = (*env)->NewByteArray(env, count * 4);
    (*env)->SetByteArrayRegion(env, result, 0, count * 4, (jbyte *) words);
    free(words);
    return result;
}

JNIEXPORT jintArray JNICALL Java_com_galvadex_services_Receiver_fingerprintLocalSearch(JNIEnv *env, jclass c,
        jbyteArray fingerprint, jstring path, jstring name) {
    int count = (*env)->GetArrayLength(env, fingerprint) / 4;
    uint32_t *fp = malloc(sizeof(uint32_t) * (count + 1));
    (*env)->GetByteArrayRegion(env, fingerprint, 0, count * 4, (jbyte *) fp);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    char *file = malloc(strlen(p) + strlen(n) + 1);
    strcpy(file, p); strcat(file, n);
    (*env)->ReleaseStringUTFChars(env, path, p);
    (*env)->ReleaseStringUTFChars(env, name, n);
    int result[2];
    search(fp, count, file, result);
    free(file); free(fp);
    jintArray answer = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, answer, 0, 2, result);
    return answer;
}

#else

#define TRACK_SECONDS 100

static uint32_t seedState;
static double random01(void) {
    seedState = seedState * 1664525u + 1013904223u;
    return (seedState >> 8) / 16777216.0;
}

static int track(unsigned seed, const char *out) {
    int length = TRACK_SECONDS * rate, step = rate / 4;
    short *samples = malloc(sizeof(short) * length);
    seedState = seed;
    double freq[3] = {0}, amp[3] = {0}, phase[3] = {0};
    for (int i = 0; i < length; i++) {
        if (i % step == 0) {
            for (int t = 0; t < 3; t++) {
                freq[t] = 250 * pow(2.0, random01() * 3.5);
                amp[t] = 2000 + 6000 * random01();
            }
        }
        double envelope = 1 - 0.6 * (double) (i % step) / step, v = 300 * (random01() - 0.5);
        for (int t = 0; t < 3; t++) {
            phase[t] += 2 * M_PI * freq[t] / rate;
            v += amp[t] * envelope * sin(phase[t]);
        }
        samples[i] = (short) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
    }
    FILE *f = fopen(out, "wb");
    if (f == NULL) return 1;
    fwrite(samples, sizeof(short), length, f);
    fclose(f);
    free(samples);
    return 0;
}

static int database(int movieId, const char *pcm, const char *out) {
    FILE *f = fopen(pcm, "rb");
    if (f == NULL) return 1;
    fseek(f, 0, SEEK_END);
    int length = (int) (ftell(f) / 2);
    fseek(f, 0, SEEK_SET);
    short *samples = malloc(sizeof(short) * length);
    length = (int) fread(samples, sizeof(short), length, f);
    fclose(f);
    uint32_t *words;
    int32_t header[4] = {movieId, rate, HOP, fingerprint(samples, length, rate, &words)};
    f = fopen(out, "wb");
    if (f == NULL) return 1;
    fwrite("SLDB", 1, 4, f);
    fwrite(header, 4, 4, f);
    fwrite(words, 4, header[3], f);
    fclose(f);
    return 0;
}

int main(int argc, char **argv) {
    if (argc == 4 && strcmp(argv[1], "track") == 0) return track((unsigned) atoi(argv[2]), argv[3]);
    if (argc == 5 && strcmp(argv[1], "db") == 0) return database(atoi(argv[2]), argv[3], argv[4]);
    fprintf(stderr, "usage: sltool track <seed> <out.pcm> | sltool db <movie id> <in.pcm> <out.bin>\n");
    return 2;
}
#endif
