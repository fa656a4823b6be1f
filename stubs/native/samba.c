/*
 * Stand-in for the native "samba" library behind com.evrenia.samba.ConnectSamba (the app's SMB
 * client for the NAS), written over Debian's libsmbclient. One session per process, as the Java
 * side keeps it: login(address, user, password) gives 3 when logged in; the shares and a share's
 * folders are listed as FileInfo lists (backslash paths inside the share, UTF-8 names, the folder
 * flag, size and the last write time as two halves of a Windows file time); items are made,
 * renamed, deleted and looked up; uploads and downloads block and report to their callback (0
 * start, 1 progress with the percent, then 4 stopped, 5 error or 6 done); the stream server
 * serves GET /<url-encoded path in the share> from the NAS over HTTP on 127.0.0.1 for the player.
 * The SMB port is the app's setting R.integer.smb_port (445 without it).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>
#include <arpa/inet.h>

#include <samba-4.0/libsmbclient.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_evrenia_samba_ConnectSamba_##name
#define CHUNK (1024 * 1024)

static pthread_mutex_t sLock = PTHREAD_MUTEX_INITIALIZER;
static SMBCCTX *sCtx;
static char sServer[256], sUser[256], sPass[256], sShare[256];
static int sPort = 445, sError, sNextFile = 1;
static volatile int sCancel[1024];

static void auth(const char *srv, const char *shr, char *wg, int wglen, char *un, int unlen, char *pw, int pwlen) {
    snprintf(wg, wglen, "WORKGROUP");
    snprintf(un, unlen, "%s", sUser);
    snprintf(pw, pwlen, "%s", sPass);
}

/* the SMB port the app's setting names */
static int setting_port(JNIEnv *e) {
    int port = 445;
    jclass app = (*e)->FindClass(e, "com/evrenia/cdreco/MyApplication");
    if (!app) {
        (*e)->ExceptionClear(e);
        return port;
    }
    jmethodID get = (*e)->GetStaticMethodID(e, app, "getAppContext", "()Landroid/content/Context;");
    jobject ctx = get ? (*e)->CallStaticObjectMethod(e, app, get) : NULL;
    if (ctx) {
        jclass cc = (*e)->GetObjectClass(e, ctx);
        jobject res = (*e)->CallObjectMethod(e, ctx, (*e)->GetMethodID(e, cc, "getResources", "()Landroid/content/res/Resources;"));
        jobject pkg = (*e)->CallObjectMethod(e, ctx, (*e)->GetMethodID(e, cc, "getPackageName", "()Ljava/lang/String;"));
        jclass rc = (*e)->GetObjectClass(e, res);
        jint id = (*e)->CallIntMethod(e, res, (*e)->GetMethodID(e, rc, "getIdentifier", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I"),
                (*e)->NewStringUTF(e, "smb_port"), (*e)->NewStringUTF(e, "integer"), pkg);
        if (id != 0) port = (*e)->CallIntMethod(e, res, (*e)->GetMethodID(e, rc, "getInteger", "(I)I"), id);
    }
    if ((*e)->ExceptionCheck(e)) (*e)->ExceptionClear(e);
    return port;
}

static SMBCCTX *new_context(void) {
    SMBCCTX *c = smbc_new_context();
    if (!c) return NULL;
    smbc_setDebug(c, 0);
    smbc_setFunctionAuthData(c, auth);
    smbc_setPort(c, sPort);
    smbc_setOptionUseKerberos(c, 0);
    smbc_setOptionNoAutoAnonymousLogin(c, 1);
    if (!smbc_init_context(c)) {
        smbc_free_context(c, 1);
        return NULL;
    }
    return c;
}

static char *jstr(JNIEnv *e, jstring s) {
    if (!s) return strdup("");
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    char *r = strdup(c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

/* smb://server/<share>/<path>, the path's backslashes as slashes, other bytes escaped */
static void url(char *out, size_t n, const char *share, const char *path) {
    size_t k = snprintf(out, n, "smb://%s/%s", sServer, share);
    if (path && *path && *path != '\\' && *path != '/' && k < n - 1) out[k++] = '/';
    for (const unsigned char *p = (const unsigned char *) (path ? path : ""); *p && k + 4 < n; p++) {
        unsigned char c = *p == '\\' ? '/' : *p;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || strchr("/-_.~()", c)) {
            out[k++] = c;
        } else {
            k += snprintf(out + k, n - k, "%%%02X", c);
        }
    }
    out[k < n ? k : n - 1] = 0;
}

static void note(int ok) {
    sError = ok ? 0 : (errno == ECONNREFUSED || errno == ETIMEDOUT || errno == EHOSTUNREACH || errno == ENETUNREACH) ? 3 : 7;
}

FN(jint, login)(JNIEnv *e, jclass c, jstring address, jstring user, jstring password) {
    char *a = jstr(e, address), *u = jstr(e, user), *p = jstr(e, password);
    int port = setting_port(e), ret = 0;
    pthread_mutex_lock(&sLock);
    snprintf(sServer, sizeof sServer, "%s", a);
    snprintf(sUser, sizeof sUser, "%s", u);
    snprintf(sPass, sizeof sPass, "%s", p);
    sShare[0] = 0;
    sPort = port;
    if (sCtx) smbc_free_context(sCtx, 1);
    sCtx = new_context();
    if (sCtx) {
        smbc_set_context(sCtx);
        char where[512];
        url(where, sizeof where, "", NULL);
        int dir = smbc_opendir(where);
        note(dir >= 0);
        if (dir >= 0) {
            smbc_closedir(dir);
            ret = 3; /* logged in */
        }
    }
    pthread_mutex_unlock(&sLock);
    free(a); free(u); free(p);
    return ret;
}

FN(void, settext)(JNIEnv *e, jclass c, jstring t) {
}

FN(void, logout)(JNIEnv *e, jclass c) {
    pthread_mutex_lock(&sLock);
    if (sCtx) smbc_free_context(sCtx, 1);
    sCtx = NULL;
    sShare[0] = 0;
    pthread_mutex_unlock(&sLock);
}

FN(jint, connectShare)(JNIEnv *e, jclass c, jstring share) {
    char *s = jstr(e, share), where[512];
    int ok = 0;
    pthread_mutex_lock(&sLock);
    if (sCtx) {
        url(where, sizeof where, s, NULL);
        int dir = smbc_opendir(where);
        note(dir >= 0);
        if (dir >= 0) {
            smbc_closedir(dir);
            snprintf(sShare, sizeof sShare, "%s", s);
            ok = 1;
        }
    }
    pthread_mutex_unlock(&sLock);
    free(s);
    return ok;
}

FN(void, disconnectShare)(JNIEnv *e, jclass c) {
    sShare[0] = 0;
}

FN(jint, smbError)(JNIEnv *e, jclass c) {
    return sError;
}

/* a FileInfo of an entry: path and name (UTF-8 bytes and strings), folder flag, size, times */
static jobject file_info(JNIEnv *e, const char *path, const char *name, int folder, const struct stat *st) {
    jclass fc = (*e)->FindClass(e, "com/evrenia/samba/FileInfo");
    jobject f = (*e)->NewObject(e, fc, (*e)->GetMethodID(e, fc, "<init>", "()V"));
    const char *bytes[2] = {path, name}, *fields[2] = {"bytePath", "byteFileName"}, *strings[2] = {"path", "fileName"};
    for (int i = 0; i < 2; i++) {
        jbyteArray b = (*e)->NewByteArray(e, strlen(bytes[i]));
        (*e)->SetByteArrayRegion(e, b, 0, strlen(bytes[i]), (const jbyte *) bytes[i]);
        (*e)->SetObjectField(e, f, (*e)->GetFieldID(e, fc, fields[i], "[B"), b);
        (*e)->SetObjectField(e, f, (*e)->GetFieldID(e, fc, strings[i], "Ljava/lang/String;"), (*e)->NewStringUTF(e, bytes[i]));
    }
    (*e)->SetIntField(e, f, (*e)->GetFieldID(e, fc, "isFolder", "I"), folder);
    (*e)->SetIntField(e, f, (*e)->GetFieldID(e, fc, "directory", "I"), folder);
    (*e)->SetIntField(e, f, (*e)->GetFieldID(e, fc, "extFileAttributes", "I"), folder ? 0x10 : 0x20);
    (*e)->SetIntField(e, f, (*e)->GetFieldID(e, fc, "fileNameLength", "I"), (jint) strlen(name));
    if (st) {
        (*e)->SetLongField(e, f, (*e)->GetFieldID(e, fc, "fileSize", "J"), (jlong) st->st_size);
        const char *times[4][2] = {{"lowCreationTime", "highCreationTime"}, {"lowLastAccessTime", "highLastAccessTime"},
                {"lowLastWriteTime", "highLastWriteTime"}, {"lowLastChangeTime", "highLastChangeTime"}};
        time_t when[4] = {st->st_ctime, st->st_atime, st->st_mtime, st->st_ctime};
        for (int i = 0; i < 4; i++) {
            uint64_t ft = ((uint64_t) when[i] + 11644473600ULL) * 10000000ULL;
            (*e)->SetLongField(e, f, (*e)->GetFieldID(e, fc, times[i][0], "J"), (jlong) (ft & 0xFFFFFFFFULL));
            (*e)->SetLongField(e, f, (*e)->GetFieldID(e, fc, times[i][1], "J"), (jlong) (ft >> 32));
        }
    }
    return f;
}

static jobject new_list(JNIEnv *e) {
    jclass lc = (*e)->FindClass(e, "java/util/ArrayList");
    return (*e)->NewObject(e, lc, (*e)->GetMethodID(e, lc, "<init>", "()V"));
}

static void add(JNIEnv *e, jobject list, jobject item) {
    jclass lc = (*e)->GetObjectClass(e, list);
    (*e)->CallBooleanMethod(e, list, (*e)->GetMethodID(e, lc, "add", "(Ljava/lang/Object;)Z"), item);
    (*e)->DeleteLocalRef(e, item);
}

FN(jobject, getShareListFileInfo)(JNIEnv *e, jclass c) {
    char where[512];
    jobject list = NULL;
    pthread_mutex_lock(&sLock);
    url(where, sizeof where, "", NULL);
    int dir = sCtx ? smbc_opendir(where) : -1;
    note(dir >= 0);
    if (dir >= 0) {
        list = new_list(e);
        struct smbc_dirent *d;
        while ((d = smbc_readdir(dir))) {
            if (d->smbc_type != SMBC_FILE_SHARE) continue;
            char path[300];
            snprintf(path, sizeof path, "\\%s", d->name);
            add(e, list, file_info(e, path, d->name, 1, NULL));
        }
        smbc_closedir(dir);
    }
    pthread_mutex_unlock(&sLock);
    return list;
}

/* type 0 folders, 1 files, 2 both */
FN(jobject, getItemListFileInfo)(JNIEnv *e, jclass c, jstring folder, jint type) {
    char *f = jstr(e, folder), where[1024], item[1200];
    jobject list = NULL;
    pthread_mutex_lock(&sLock);
    url(where, sizeof where, sShare, f);
    int dir = sCtx && sShare[0] ? smbc_opendir(where) : -1;
    note(dir >= 0);
    if (dir >= 0) {
        list = new_list(e);
        struct smbc_dirent *d;
        while ((d = smbc_readdir(dir))) {
            if (!strcmp(d->name, ".") || !strcmp(d->name, "..")) continue;
            int isdir = d->smbc_type == SMBC_DIR;
            if ((type == 0 && !isdir) || (type == 1 && isdir) || (d->smbc_type != SMBC_DIR && d->smbc_type != SMBC_FILE)) continue;
            char path[1200];
            size_t fl = strlen(f);
            snprintf(path, sizeof path, "%s%s%s", f, fl && (f[fl - 1] == '\\' || f[fl - 1] == '/') ? "" : "\\", d->name);
            struct stat st;
            url(item, sizeof item, sShare, path);
            int has = smbc_stat(item, &st) == 0;
            add(e, list, file_info(e, f, d->name, isdir, has ? &st : NULL));
        }
        smbc_closedir(dir);
    }
    pthread_mutex_unlock(&sLock);
    free(f);
    return list;
}

static void join(char *out, size_t n, const char *folder, const char *name) {
    size_t fl = strlen(folder);
    snprintf(out, n, "%s%s%s", folder, fl && (folder[fl - 1] == '\\' || folder[fl - 1] == '/') ? "" : "\\", name);
}

FN(jint, makeItem)(JNIEnv *e, jclass c, jstring folder, jstring name, jint type) {
    char *f = jstr(e, folder), *nm = jstr(e, name), path[1024], where[1200];
    join(path, sizeof path, f, nm);
    pthread_mutex_lock(&sLock);
    url(where, sizeof where, sShare, path);
    int ok;
    if (type == 0) {
        ok = sCtx && smbc_mkdir(where, 0755) == 0;
    } else {
        int fd = sCtx ? smbc_creat(where, 0644) : -1;
        ok = fd >= 0;
        if (ok) smbc_close(fd);
    }
    note(ok);
    pthread_mutex_unlock(&sLock);
    free(f); free(nm);
    return ok ? 1 : 0;
}

FN(jint, renameItem)(JNIEnv *e, jclass c, jstring folder, jstring oldName, jstring newName) {
    char *f = jstr(e, folder), *o = jstr(e, oldName), *n = jstr(e, newName), a[1024], b[1024], ua[1200], ub[1200];
    join(a, sizeof a, f, o);
    join(b, sizeof b, f, n);
    pthread_mutex_lock(&sLock);
    url(ua, sizeof ua, sShare, a);
    url(ub, sizeof ub, sShare, b);
    int ok = sCtx && smbc_rename(ua, ub) == 0;
    note(ok);
    pthread_mutex_unlock(&sLock);
    free(f); free(o); free(n);
    return ok ? 1 : 0;
}

/* removes a folder with what it holds */
static int remove_tree(const char *where) {
    int dir = smbc_opendir(where);
    if (dir < 0) return -1;
    struct smbc_dirent *d;
    char names[256][256];
    int types[256], n = 0;
    while ((d = smbc_readdir(dir)) && n < 256) {
        if (!strcmp(d->name, ".") || !strcmp(d->name, "..")) continue;
        snprintf(names[n], sizeof names[n], "%s", d->name);
        types[n++] = d->smbc_type;
    }
    smbc_closedir(dir);
    for (int i = 0; i < n; i++) {
        char inner[1400];
        snprintf(inner, sizeof inner, "%s/%s", where, names[i]);
        if (types[i] == SMBC_DIR ? remove_tree(inner) : smbc_unlink(inner)) return -1;
    }
    return smbc_rmdir(where);
}

FN(jint, deleteItem)(JNIEnv *e, jclass c, jstring path, jint type) {
    char *p = jstr(e, path), where[1200];
    pthread_mutex_lock(&sLock);
    url(where, sizeof where, sShare, p);
    int ok = sCtx && (type == 0 ? remove_tree(where) : smbc_unlink(where)) == 0;
    note(ok);
    pthread_mutex_unlock(&sLock);
    free(p);
    return ok ? 1 : 0;
}

FN(jboolean, isExistsFile)(JNIEnv *e, jclass c, jstring path) {
    char *p = jstr(e, path), where[1200];
    struct stat st;
    pthread_mutex_lock(&sLock);
    url(where, sizeof where, sShare, p);
    int ok = sCtx && smbc_stat(where, &st) == 0;
    pthread_mutex_unlock(&sLock);
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* the transfer's callback: (file id, status, the percent as an Integer or null) */
static void report(JNIEnv *e, jobject cb, int id, int status, int percent) {
    jclass cc = (*e)->GetObjectClass(e, cb);
    jobject value = NULL;
    if (status == 1) {
        jclass ic = (*e)->FindClass(e, "java/lang/Integer");
        value = (*e)->CallStaticObjectMethod(e, ic, (*e)->GetStaticMethodID(e, ic, "valueOf", "(I)Ljava/lang/Integer;"), percent);
    }
    (*e)->CallVoidMethod(e, cb, (*e)->GetMethodID(e, cc, "connectSmbCallBack", "(IILjava/lang/Object;)V"), id, status, value);
    if ((*e)->ExceptionCheck(e)) (*e)->ExceptionClear(e);
}

static int new_file(JNIEnv *e, jobject cb) {
    pthread_mutex_lock(&sLock);
    int id = sNextFile++ % 1024;
    sCancel[id] = 0;
    pthread_mutex_unlock(&sLock);
    jclass cc = (*e)->GetObjectClass(e, cb);
    (*e)->CallVoidMethod(e, cb, (*e)->GetMethodID(e, cc, "callBackFileId", "(I)V"), id);
    if ((*e)->ExceptionCheck(e)) (*e)->ExceptionClear(e);
    return id;
}

/* copies between a local file and the share; upload when up, else download */
static void transfer(JNIEnv *e, jstring from, jstring to, jobject cb, int up) {
    char *src = jstr(e, from), *dst = jstr(e, to), where[1200];
    int id = new_file(e, cb), status = 5;
    report(e, cb, id, 0, 0);
    pthread_mutex_lock(&sLock);
    url(where, sizeof where, sShare, up ? dst : src);
    int remote = sCtx ? (up ? smbc_open(where, O_WRONLY | O_CREAT | O_TRUNC, 0644) : smbc_open(where, O_RDONLY, 0)) : -1;
    struct stat st;
    long long total = 0;
    if (remote >= 0) {
        if (up) total = stat(src, &st) == 0 ? st.st_size : 0;
        else total = smbc_fstat(remote, &st) == 0 ? st.st_size : 0;
    }
    note(remote >= 0);
    pthread_mutex_unlock(&sLock);
    int local = remote < 0 ? -1 : up ? open(src, O_RDONLY) : open(dst, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (remote >= 0 && local >= 0) {
        char *buf = malloc(CHUNK);
        long long done = 0;
        int last = -1;
        status = 6;
        for (;;) {
            if (sCancel[id]) {
                status = 4;
                break;
            }
            ssize_t n;
            pthread_mutex_lock(&sLock);
            n = up ? read(local, buf, CHUNK) : smbc_read(remote, buf, CHUNK);
            ssize_t w = n <= 0 ? n : up ? smbc_write(remote, buf, n) : write(local, buf, n);
            if (n < 0 || w != n) note(0);
            pthread_mutex_unlock(&sLock);
            if (n == 0) break;
            if (n < 0 || w != n) {
                status = 5;
                break;
            }
            done += n;
            int percent = total > 0 ? (int) (done * 100 / total) : 100;
            if (percent != last) report(e, cb, id, 1, last = percent);
        }
        free(buf);
    }
    if (local >= 0) close(local);
    pthread_mutex_lock(&sLock);
    if (remote >= 0) smbc_close(remote);
    if (status == 4 && up) smbc_unlink(where);
    pthread_mutex_unlock(&sLock);
    if (status == 4 && !up) unlink(dst);
    report(e, cb, id, status, 0);
    free(src); free(dst);
}

FN(void, uploadFileSync)(JNIEnv *e, jclass c, jstring src, jstring dst, jobject cb) {
    transfer(e, src, dst, cb, 1);
}

FN(void, downloadFileSync)(JNIEnv *e, jclass c, jstring src, jstring dst, jobject cb) {
    transfer(e, src, dst, cb, 0);
}

FN(void, cancelFile)(JNIEnv *e, jclass c, jint id) {
    if (id >= 0 && id < 1024) sCancel[id] = 1;
}

/* ---- the stream server: GET /<url-encoded path in the share> ---- */

static int sListen = -1, sServerPort = -1;
static char sStreamShare[256], sStreamServer[256], sStreamUser[256], sStreamPass[256];
static pthread_t sServerThread;

static void unescape(char *s) {
    char *o = s;
    for (; *s; s++) {
        if (*s == '%' && s[1] && s[2]) {
            char hex[3] = {s[1], s[2], 0};
            *o++ = (char) strtol(hex, NULL, 16);
            s += 2;
        } else {
            *o++ = *s == '+' ? ' ' : *s;
        }
    }
    *o = 0;
}

static void stream_auth(const char *srv, const char *shr, char *wg, int wglen, char *un, int unlen, char *pw, int pwlen) {
    snprintf(wg, wglen, "WORKGROUP");
    snprintf(un, unlen, "%s", sStreamUser);
    snprintf(pw, pwlen, "%s", sStreamPass);
}

/* one request: the file from its byte range on (Range: bytes=N-), or its head */
static void serve(SMBCCTX *c, int client) {
    char req[4096];
    ssize_t n = recv(client, req, sizeof req - 1, 0);
    if (n <= 0) return;
    req[n] = 0;
    char method[8] = "", path[2048] = "";
    sscanf(req, "%7s %2047s", method, path);
    char *q = strchr(path, '?');
    if (q) *q = 0;
    unescape(path);
    long long from = 0;
    char *range = strstr(req, "Range: bytes=");
    if (range) from = atoll(range + 13);
    char where[2600], head[512];
    snprintf(where, sizeof where, "smb://%s/%s%s", sStreamServer, sStreamShare, path[0] == '/' ? "" : "/");
    size_t k = strlen(where);
    for (const unsigned char *p = (const unsigned char *) path; *p && k + 4 < sizeof where; p++) {
        if ((*p >= 'a' && *p <= 'z') || (*p >= 'A' && *p <= 'Z') || (*p >= '0' && *p <= '9') || strchr("/-_.~()", *p)) where[k++] = *p;
        else k += snprintf(where + k, sizeof where - k, "%%%02X", *p);
    }
    where[k] = 0;
    SMBCFILE *f = smbc_getFunctionOpen(c)(c, where, O_RDONLY, 0);
    struct stat st;
    if (!f || smbc_getFunctionFstat(c)(c, f, &st) != 0) {
        const char *nf = "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n";
        send(client, nf, strlen(nf), MSG_NOSIGNAL);
        if (f) smbc_getFunctionClose(c)(c, f);
        return;
    }
    if (from < 0 || from > st.st_size) from = 0;
    const char *type = strstr(path, ".flac") ? "audio/flac" : strstr(path, ".m4a") ? "audio/mp4" : "application/octet-stream";
    if (range) {
        snprintf(head, sizeof head, "HTTP/1.0 206 Partial Content\r\nContent-Type: %s\r\nContent-Length: %lld\r\n"
                "Content-Range: bytes %lld-%lld/%lld\r\nAccept-Ranges: bytes\r\n\r\n", type, (long long) st.st_size - from, from,
                (long long) st.st_size - 1, (long long) st.st_size);
    } else {
        snprintf(head, sizeof head, "HTTP/1.0 200 OK\r\nContent-Type: %s\r\nContent-Length: %lld\r\nAccept-Ranges: bytes\r\n\r\n",
                type, (long long) st.st_size);
    }
    send(client, head, strlen(head), MSG_NOSIGNAL);
    if (strcmp(method, "HEAD") != 0) {
        smbc_getFunctionLseek(c)(c, f, from, SEEK_SET);
        char *buf = malloc(CHUNK);
        ssize_t r;
        while ((r = smbc_getFunctionRead(c)(c, f, buf, CHUNK)) > 0) {
            if (send(client, buf, r, MSG_NOSIGNAL) != r) break;
        }
        free(buf);
    }
    smbc_getFunctionClose(c)(c, f);
}

static void *server_loop(void *arg) {
    int listener = (int) (long) arg;
    SMBCCTX *c = smbc_new_context();
    smbc_setDebug(c, 0);
    smbc_setFunctionAuthData(c, stream_auth);
    smbc_setPort(c, sPort);
    smbc_setOptionUseKerberos(c, 0);
    smbc_setOptionNoAutoAnonymousLogin(c, 1);
    if (!smbc_init_context(c)) return NULL;
    int client;
    while ((client = accept(listener, NULL, NULL)) >= 0) {
        serve(c, client);
        close(client);
    }
    smbc_free_context(c, 1);
    return NULL;
}

/* startServer(address, user, password, share, first port): the port it serves on, or -1 */
FN(jint, startServer)(JNIEnv *e, jclass c, jstring address, jstring user, jstring password, jstring share, jint first) {
    char *a = jstr(e, address), *u = jstr(e, user), *p = jstr(e, password), *s = jstr(e, share);
    snprintf(sStreamServer, sizeof sStreamServer, "%s", a);
    snprintf(sStreamUser, sizeof sStreamUser, "%s", u);
    snprintf(sStreamPass, sizeof sStreamPass, "%s", p);
    snprintf(sStreamShare, sizeof sStreamShare, "%s", s);
    free(a); free(u); free(p); free(s);
    if (sListen >= 0) return sServerPort;
    sPort = setting_port(e);
    int fd = socket(AF_INET, SOCK_STREAM, 0), one = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
    for (int port = first > 0 ? first : 8000; port < (first > 0 ? first : 8000) + 100; port++) {
        struct sockaddr_in addr = {0};
        addr.sin_family = AF_INET;
        addr.sin_port = htons(port);
        addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
        if (bind(fd, (struct sockaddr *) &addr, sizeof addr) == 0 && listen(fd, 8) == 0) {
            sListen = fd;
            sServerPort = port;
            pthread_create(&sServerThread, NULL, server_loop, (void *) (long) fd);
            pthread_detach(sServerThread);
            return port;
        }
    }
    close(fd);
    return -1;
}

FN(void, stopServer)(JNIEnv *e, jclass c) {
    if (sListen >= 0) {
        shutdown(sListen, SHUT_RDWR);
        close(sListen);
    }
    sListen = -1;
    sServerPort = -1;
}

FN(void, resetServer)(JNIEnv *e, jclass c) {
}

/* precheck(url of the stream server): 0 when it serves the file, else -1 */
FN(jint, precheck)(JNIEnv *e, jclass c, jstring address) {
    char *u = jstr(e, address), host[64] = "", path[2048] = "/";
    int port = 80;
    if (sscanf(u, "http://%63[^:/]:%d%2047[^\n]", host, &port, path) < 2) {
        free(u);
        return -1;
    }
    free(u);
    int fd = socket(AF_INET, SOCK_STREAM, 0), ok = -1;
    struct sockaddr_in addr = {0};
    addr.sin_family = AF_INET;
    addr.sin_port = htons(port);
    inet_pton(AF_INET, host, &addr.sin_addr);
    if (connect(fd, (struct sockaddr *) &addr, sizeof addr) == 0) {
        char req[7000], reply[64] = "";
        size_t k = snprintf(req, sizeof req, "HEAD ");
        /* the path as it is named, escaped for the request line */
        for (const unsigned char *p = (const unsigned char *) path; *p && k + 40 < sizeof req; p++) {
            if (*p > ' ' && *p < 0x7F && *p != '+') req[k++] = *p;
            else k += snprintf(req + k, sizeof req - k, "%%%02X", *p);
        }
        snprintf(req + k, sizeof req - k, " HTTP/1.0\r\n\r\n");
        send(fd, req, strlen(req), MSG_NOSIGNAL);
        if (recv(fd, reply, sizeof reply - 1, 0) > 12 && strncmp(reply + 9, "200", 3) == 0) ok = 0;
    }
    close(fd);
    return ok;
}
