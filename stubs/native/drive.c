/*
 * Stand-in for the native libraries of the optical drive's two network transports:
 * IodRUSBControl (jp.wellavio.lib.IodRUSBControl, the remote USB of a Wi-Fi drive) and sxsdk with
 * SxUvlClient (com.evrenia.oddcore.SXSDK, an older Wi-Fi drive). Built into
 * libIodRUSBControl.so, libsxsdk.so and an empty libSxUvlClient.so.
 *
 * The remote USB is a plain protocol of this stand-in, not the drive maker's: rusb_open connects
 * to the drive the app's finder found (its address) at RUSB_PORT, where the stand-in drive here
 * (DeviceDrive) answers. Each call is six big-endian ints (op, four arguments, length), then the
 * data the device is sent; the answer is the call's result, then the data read (as many bytes as
 * the result says). Ops: 1 control transfer (type, request, value, index), 2 bulk write,
 * 3 bulk read, 4 clear halt (endpoint). A handle is the socket plus one.
 *
 * sxsdk answers as if no such drive were on the network: searches find nothing, opens and
 * transfers fail.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <stdint.h>
#include <sys/socket.h>
#include <unistd.h>

#define RUSB_PORT 18482
#define RUSB(ret, name) JNIEXPORT ret JNICALL Java_jp_wellavio_lib_IodRUSBControl_##name
#define SX(ret, name) JNIEXPORT ret JNICALL Java_com_evrenia_oddcore_SXSDK_##name

static int whole(int fd, void *b, int n, int sending) {
    for (int done = 0; done < n; ) {
        int k = sending ? (int) send(fd, (char *) b + done, n - done, MSG_NOSIGNAL) : (int) recv(fd, (char *) b + done, n - done, 0);
        if (k <= 0) return 0;
        done += k;
    }
    return 1;
}

/* One call to the drive: data (len bytes) is sent when sending, else filled with the answer. */
static int call(JNIEnv *e, jlong h, int op, int a, int b, int c, int d, jbyteArray data, int len, int sending) {
    int fd = (int) h - 1;
    int32_t head[6] = {htonl(op), htonl(a), htonl(b), htonl(c), htonl(d), htonl(len)}, ret;
    if (h <= 0 || len < 0 || (len > 0 && (data == NULL || (*e)->GetArrayLength(e, data) < len))) return -1;
    jbyte *bytes = data == NULL ? NULL : (*e)->GetByteArrayElements(e, data, NULL);
    int ok = whole(fd, head, sizeof head, 1) && (!sending || len == 0 || whole(fd, bytes, len, 1)) && whole(fd, &ret, 4, 0);
    ret = ok ? (int32_t) ntohl(ret) : -1;
    if (ok && !sending && ret > 0 && (ret > len || !whole(fd, bytes, ret, 0))) ret = -1;
    if (bytes != NULL) (*e)->ReleaseByteArrayElements(e, data, bytes, sending ? JNI_ABORT : 0);
    return ret;
}

RUSB(jint, rusb_1CheckConnection)(JNIEnv *e, jclass c, jlong h, jint l, jint t) { return h > 0 ? 0 : -1; }
RUSB(jint, rusb_1GetRecommendedTimeout)(JNIEnv *e, jclass c, jlong h, jint f, jbyteArray o) { return 30000; }
RUSB(jint, rusb_1_1ctrl)(JNIEnv *e, jclass c, jlong h, jint cmd, jbyteArray i, jint io, jbyteArray o, jint oo, jint t) { return -1; }
RUSB(jint, rusb_1bulk_1read)(JNIEnv *e, jclass c, jlong u, jint ep, jbyteArray d, jint s, jint t) { return call(e, u, 3, 0, 0, 0, 0, d, s, 0); }
RUSB(jint, rusb_1bulk_1write)(JNIEnv *e, jclass c, jlong u, jint ep, jbyteArray d, jint s, jint t) { return call(e, u, 2, 0, 0, 0, 0, d, s, 1); }
RUSB(jint, rusb_1clear_1halt)(JNIEnv *e, jclass c, jlong u, jint ep) { return call(e, u, 4, ep, 0, 0, 0, NULL, 0, 1); }
RUSB(jint, rusb_1close)(JNIEnv *e, jclass c, jlong u) { return u > 0 ? close((int) u - 1) : 0; }
RUSB(jint, rusb_1control_1msg)(JNIEnv *e, jclass c, jlong u, jint ct, jint k, jint r, jint es, jbyteArray d, jint s, jint t) {
    return call(e, u, 1, ct, k, r, es, d, s, (ct & 0x80) == 0);
}
RUSB(jint, rusb_1get_1string_1simple)(JNIEnv *e, jclass c, jlong u, jint i, jbyteArray d, jint s) { return -1; }
RUSB(jint, rusb_1init)(JNIEnv *e, jclass c) { return 0; }
RUSB(jlong, rusb_1open)(JNIEnv *e, jclass c, jstring d) {
    struct sockaddr_in to = {.sin_family = AF_INET, .sin_port = htons(RUSB_PORT)};
    const char *address = (*e)->GetStringUTFChars(e, d, NULL);
    int fd = inet_pton(AF_INET, address, &to.sin_addr) == 1 ? socket(AF_INET, SOCK_STREAM, 0) : -1;
    (*e)->ReleaseStringUTFChars(e, d, address);
    if (fd >= 0 && connect(fd, (struct sockaddr *) &to, sizeof to) != 0) {
        close(fd);
        fd = -1;
    }
    return fd + 1;
}
RUSB(jint, rusb_1term)(JNIEnv *e, jclass c) { return 0; }
SX(jint, Initialize)(JNIEnv *e, jobject o) { return 0; }
SX(jint, Uninitialize)(JNIEnv *e, jobject o) { return 0; }
SX(jstring, GetHardwareId)(JNIEnv *e, jobject o) { return NULL; }
SX(jint, Search)(JNIEnv *e, jobject o, jstring s) { return -1; }
SX(jint, SearchTemporarily)(JNIEnv *e, jobject o, jstring s) { return -1; }
SX(jint, Open)(JNIEnv *e, jobject o) { return -1; }
SX(jint, Close)(JNIEnv *e, jobject o) { return 0; }
SX(jint, ClearFeature)(JNIEnv *e, jobject o, jint t) { return -1; }
SX(jint, ControlTransfer)(JNIEnv *e, jobject o, jbyteArray b, jint l, jint t, jint r, jint lt) { return -1; }
SX(jint, BulkTransfer)(JNIEnv *e, jobject o, jbyteArray b, jint l, jint t, jint to) { return -1; }
SX(void, DeviceSearch)(JNIEnv *e, jobject o, jbyteArray b) { }
