/*
 * Stand-in for the native libraries of the optical drive's two network transports, which cannot
 * be had here: IodRUSBControl (jp.wellavio.lib.IodRUSBControl, remote USB) and sxsdk with
 * SxUvlClient (com.evrenia.oddcore.SXSDK, the Wi-Fi drive). They load, so the app looks for a
 * drive as on a device, and answer as if no drive were on the network: searches find nothing,
 * opens and transfers fail, and nothing is sent anywhere. Built into libIodRUSBControl.so,
 * libsxsdk.so and an empty libSxUvlClient.so.
 */
#include <jni.h>

#define RUSB(ret, name) JNIEXPORT ret JNICALL Java_jp_wellavio_lib_IodRUSBControl_##name
#define SX(ret, name) JNIEXPORT ret JNICALL Java_com_evrenia_oddcore_SXSDK_##name

RUSB(jint, rusb_1CheckConnection)(JNIEnv *e, jclass c, jlong h, jint l, jint t) { return -1; }
RUSB(jint, rusb_1GetRecommendedTimeout)(JNIEnv *e, jclass c, jlong h, jint f, jbyteArray o) { return -1; }
RUSB(jint, rusb_1_1ctrl)(JNIEnv *e, jclass c, jlong h, jint cmd, jbyteArray i, jint io, jbyteArray o, jint oo, jint t) { return -1; }
RUSB(jint, rusb_1bulk_1read)(JNIEnv *e, jclass c, jlong u, jint ep, jbyteArray d, jint s, jint t) { return -1; }
RUSB(jint, rusb_1bulk_1write)(JNIEnv *e, jclass c, jlong u, jint ep, jbyteArray d, jint s, jint t) { return -1; }
RUSB(jint, rusb_1clear_1halt)(JNIEnv *e, jclass c, jlong u, jint ep) { return -1; }
RUSB(jint, rusb_1close)(JNIEnv *e, jclass c, jlong u) { return 0; }
RUSB(jint, rusb_1control_1msg)(JNIEnv *e, jclass c, jlong u, jint ct, jint k, jint r, jint es, jbyteArray d, jint s, jint t) { return -1; }
RUSB(jint, rusb_1get_1string_1simple)(JNIEnv *e, jclass c, jlong u, jint i, jbyteArray d, jint s) { return -1; }
RUSB(jint, rusb_1init)(JNIEnv *e, jclass c) { return 0; }
RUSB(jlong, rusb_1open)(JNIEnv *e, jclass c, jstring d) { return 0; }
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
