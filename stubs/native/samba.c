/*
 * Stand-in for the native "samba" library behind com.evrenia.samba.ConnectSamba (the app's SMB
 * client for the NAS), which cannot be had here. It loads, so the app starts, and answers as if no
 * NAS could be reached: every call that reports a result fails (-1, no list, false), and nothing
 * is sent anywhere.
 */
#include <jni.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_evrenia_samba_ConnectSamba_##name

FN(jint, login)(JNIEnv *e, jclass c, jstring u, jstring p, jstring d) { return -1; }
FN(void, settext)(JNIEnv *e, jclass c, jstring t) { }
FN(void, logout)(JNIEnv *e, jclass c) { }
FN(jint, precheck)(JNIEnv *e, jclass c, jstring ip) { return -1; }
FN(jint, connectShare)(JNIEnv *e, jclass c, jstring s) { return -1; }
FN(jint, startServer)(JNIEnv *e, jclass c, jstring ip, jstring u, jstring p, jstring d, jint f) { return -1; }
FN(void, stopServer)(JNIEnv *e, jclass c) { }
FN(void, resetServer)(JNIEnv *e, jclass c) { }
FN(void, disconnectShare)(JNIEnv *e, jclass c) { }
FN(void, cancelFile)(JNIEnv *e, jclass c, jint id) { }
FN(jint, smbError)(JNIEnv *e, jclass c) { return -1; }
FN(jobject, getShareListFileInfo)(JNIEnv *e, jclass c) { return NULL; }
FN(jobject, getItemListFileInfo)(JNIEnv *e, jclass c, jstring f, jint t) { return NULL; }
FN(jint, makeItem)(JNIEnv *e, jclass c, jstring f, jstring n, jint t) { return -1; }
FN(jint, renameItem)(JNIEnv *e, jclass c, jstring f, jstring o, jstring n) { return -1; }
FN(jint, deleteItem)(JNIEnv *e, jclass c, jstring f, jint t) { return -1; }
FN(jboolean, isExistsFile)(JNIEnv *e, jclass c, jstring n) { return JNI_FALSE; }
FN(void, uploadFileSync)(JNIEnv *e, jclass c, jstring s, jstring d, jobject cb) { }
FN(void, downloadFileSync)(JNIEnv *e, jclass c, jstring s, jstring d, jobject cb) { }
