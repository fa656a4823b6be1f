/*
 * Stand-in for the app's native CD image builder (CddaBuilder, com.evrenia.oddcore.CddaBuilder),
 * which the CD maker's authoring task fills and the burn reads: OpenDisc(raw file, cue sheet file,
 * normalise) starts the image; each track's decoded samples (44.1 kHz, 16-bit, stereo) go in
 * between StartTrack and EndTrack, padded to whole 2352-byte sectors and to at least four seconds;
 * EndWrite writes the disc's session-at-once cue sheet as MMC's SEND CUE SHEET takes it (8-byte
 * entries: CTL/ADR, track and index in BCD, data form, SCMS, then the absolute time as minutes,
 * seconds and frames, the lead-in and track 1's two-second pre-gap first, the lead-out last); with
 * normalising asked for, ExecuteNormalize raises (or lowers) each track to the same peak level, a
 * second of sectors per call, GetNormalizeTotal and GetNormalizedCount telling the sectors to do
 * and done. The raw image holds the sectors from track 1's start (LBA 0).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SECTOR 2352
#define MIN_TRACK 300
#define MAX_TRACKS 99

static FILE *sRaw;
static char sCue[4096];
static int sNormalize, sTracks, sInTrack;
static long sStart[MAX_TRACKS + 1], sBytes;
static int sPeak[MAX_TRACKS];
static long sNormalized;

static int bcd(int v) {
    return (v / 10) << 4 | (v % 10);
}

JNIEXPORT jint JNICALL Java_com_evrenia_oddcore_CddaBuilder_OpenDisc(JNIEnv *e, jobject o, jstring raw, jstring cue, jboolean normalize) {
    const char *r = (*e)->GetStringUTFChars(e, raw, NULL), *c = (*e)->GetStringUTFChars(e, cue, NULL);
    if (sRaw) fclose(sRaw);
    sRaw = fopen(r, "w+b");
    snprintf(sCue, sizeof sCue, "%s", c);
    (*e)->ReleaseStringUTFChars(e, raw, r);
    (*e)->ReleaseStringUTFChars(e, cue, c);
    sNormalize = normalize;
    sTracks = sInTrack = 0;
    sBytes = sNormalized = 0;
    return sRaw ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_evrenia_oddcore_CddaBuilder_StartTrack(JNIEnv *e, jobject o, jint seed) {
    if (!sRaw || sInTrack || sTracks == MAX_TRACKS) return -1;
    sStart[sTracks] = sBytes / SECTOR;
    sPeak[sTracks] = 0;
    sInTrack = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evrenia_oddcore_CddaBuilder_WriteData(JNIEnv *e, jobject o, jbyteArray buffer, jint size) {
    if (!sRaw || !sInTrack || size < 0 || size > (*e)->GetArrayLength(e, buffer)) return -1;
    jbyte *b = (*e)->GetByteArrayElements(e, buffer, NULL);
    for (int i = 0; i + 1 < size; i += 2) {
        int v = abs((short) ((b[i] & 0xFF) | b[i + 1] << 8));
        if (v > sPeak[sTracks]) sPeak[sTracks] = v;
    }
    size_t n = fwrite(b, 1, size, sRaw);
    (*e)->ReleaseByteArrayElements(e, buffer, b, JNI_ABORT);
    sBytes += n;
    return n == (size_t) size ? size : -1;
}

JNIEXPORT jint JNICALL Java_com_evrenia_oddcore_CddaBuilder_EndTrack(JNIEnv *e, jobject o) {
    if (!sRaw || !sInTrack) return -1;
    long end = (sBytes + SECTOR - 1) / SECTOR * SECTOR;
    if (end < (sStart[sTracks] + MIN_TRACK) * SECTOR) end = (sStart[sTracks] + MIN_TRACK) * SECTOR;
    static const char zero[SECTOR];
    while (sBytes < end) {
        long k = end - sBytes < SECTOR ? end - sBytes : SECTOR;
        if (fwrite(zero, 1, k, sRaw) != (size_t) k) return -1;
        sBytes += k;
    }
    sInTrack = 0;
    sStart[++sTracks] = sBytes / SECTOR;
    return 0;
}

static void entry(FILE *f, int ctladr, int tno, int index, int form, long lba) {
    long t = lba + 150;
    unsigned char b[8] = {ctladr, tno == 0xAA ? 0xAA : bcd(tno), bcd(index), form, 0, t / 75 / 60, t / 75 % 60, t % 75};
    fwrite(b, 1, 8, f);
}

JNIEXPORT jint JNICALL Java_com_evrenia_oddcore_CddaBuilder_EndWrite(JNIEnv *e, jobject o) {
    if (!sRaw || sInTrack || sTracks == 0 || fflush(sRaw) != 0) return -1;
    FILE *f = fopen(sCue, "wb");
    if (!f) return -1;
    entry(f, 0x01, 0, 0, 0x01, -150); /* lead-in */
    entry(f, 0x01, 1, 0, 0x00, -150); /* track 1's pre-gap */
    for (int i = 0; i < sTracks; i++) entry(f, 0x01, i + 1, 1, 0x00, sStart[i]);
    entry(f, 0x01, 0xAA, 1, 0x01, sStart[sTracks]); /* lead-out */
    return fclose(f) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_evrenia_oddcore_CddaBuilder_GetNormalizeTotal(JNIEnv *e, jobject o) {
    return sNormalize && sRaw ? (jint) (sBytes / SECTOR) : 0;
}

JNIEXPORT jint JNICALL Java_com_evrenia_oddcore_CddaBuilder_GetNormalizedCount(JNIEnv *e, jobject o) {
    return (jint) sNormalized;
}

/* One second of sectors brought to the level of the others: each track's peak to 98 % of full scale. */
JNIEXPORT jint JNICALL Java_com_evrenia_oddcore_CddaBuilder_ExecuteNormalize(JNIEnv *e, jobject o) {
    static unsigned char buf[75 * SECTOR];
    long total = sBytes / SECTOR;
    if (!sRaw) return -1;
    if (sNormalized >= total) return 1;
    long n = total - sNormalized < 75 ? total - sNormalized : 75;
    if (fseek(sRaw, sNormalized * SECTOR, SEEK_SET) != 0 || fread(buf, SECTOR, n, sRaw) != (size_t) n) return -1;
    for (long s = 0; s < n; s++) {
        int t = 0;
        while (t + 1 < sTracks && sStart[t + 1] <= sNormalized + s) t++;
        if (sPeak[t] == 0) continue;
        double gain = 32767 * 0.98 / sPeak[t];
        for (int i = 0; i < SECTOR; i += 2) {
            unsigned char *p = buf + s * SECTOR + i;
            long v = (long) ((short) (p[0] | p[1] << 8) * gain);
            v = v > 32767 ? 32767 : v < -32768 ? -32768 : v;
            p[0] = v & 0xFF;
            p[1] = (v >> 8) & 0xFF;
        }
    }
    if (fseek(sRaw, sNormalized * SECTOR, SEEK_SET) != 0 || fwrite(buf, SECTOR, n, sRaw) != (size_t) n) return -1;
    sNormalized += n;
    return sNormalized >= total ? 1 : 0;
}

JNIEXPORT void JNICALL Java_com_evrenia_oddcore_CddaBuilder_CloseDisc(JNIEnv *e, jobject o) {
    if (sRaw) fclose(sRaw);
    sRaw = NULL;
}
