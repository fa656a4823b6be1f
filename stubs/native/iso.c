/*
 * Stand-in for the app's native ISO writer (library ISO, com.evrenia.backuprestore.backup.ISOWriter)
 * that makes each backup DVD's image: init(image file), registerFile(file, name on the disc),
 * getISOSector (the sectors the image takes, counted before it is made), finalizeISO (the ISO 9660
 * image of the registered files in its root, made by Debian's libisofs into the image file) or
 * writeISO(file, volume id), and readBuffer(first sector, sectors, buffer) as the burn reads it.
 * Each ISOWriter object has an image of its own.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <sys/stat.h>

#define LIBISOFS_WITHOUT_LIBBURN 1
#include <libisofs/libisofs.h>

#define SECTOR 2048
#define MAX_IMAGES 16

typedef struct {
    int used;
    jint id;
    char dest[1024];
    char **paths, **names;
    int count, cap;
    long sectors;
    int made;
} Image;

static Image sImages[MAX_IMAGES];

static jint identity(JNIEnv *e, jobject o) {
    jclass system = (*e)->FindClass(e, "java/lang/System");
    jmethodID m = (*e)->GetStaticMethodID(e, system, "identityHashCode", "(Ljava/lang/Object;)I");
    return (*e)->CallStaticIntMethod(e, system, m, o);
}

/* the image of an ISOWriter object, or NULL */
static Image *find(JNIEnv *e, jobject o) {
    jint id = identity(e, o);
    for (int i = 0; i < MAX_IMAGES; i++) {
        if (sImages[i].used && sImages[i].id == id) return &sImages[i];
    }
    return NULL;
}

/* a new image for an ISOWriter object, in a free place or the longest used one's */
static Image *fresh(JNIEnv *e, jobject o) {
    static int next;
    Image *im = find(e, o);
    for (int i = 0; !im && i < MAX_IMAGES; i++) {
        if (!sImages[i].used) im = &sImages[i];
    }
    if (!im) im = &sImages[next++ % MAX_IMAGES];
    for (int i = 0; i < im->count; i++) {
        free(im->paths[i]);
        free(im->names[i]);
    }
    free(im->paths);
    free(im->names);
    memset(im, 0, sizeof *im);
    im->used = 1;
    im->id = identity(e, o);
    im->sectors = 16 + 2 + 4 + 1; /* system area, descriptors, path tables, root */
    return im;
}

static void mkdirs(const char *path) {
    char p[1024];
    snprintf(p, sizeof p, "%s", path);
    for (char *s = p + 1; *s; s++) {
        if (*s == '/') {
            *s = 0;
            mkdir(p, 0755);
            *s = '/';
        }
    }
}

JNIEXPORT jint JNICALL Java_com_evrenia_backuprestore_backup_ISOWriter_init(JNIEnv *e, jobject o, jstring dest) {
    Image *im = fresh(e, o);
    const char *d = (*e)->GetStringUTFChars(e, dest, NULL);
    snprintf(im->dest, sizeof im->dest, "%s", d);
    (*e)->ReleaseStringUTFChars(e, dest, d);
    mkdirs(im->dest);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evrenia_backuprestore_backup_ISOWriter_registerFile(JNIEnv *e, jobject o, jstring path, jstring name) {
    Image *im = find(e, o) ? find(e, o) : fresh(e, o);
    struct stat st;
    const char *p = (*e)->GetStringUTFChars(e, path, NULL), *n = (*e)->GetStringUTFChars(e, name, NULL);
    int ok = stat(p, &st) == 0 && S_ISREG(st.st_mode);
    if (ok) {
        if (im->count == im->cap) {
            im->cap = im->cap * 2 + 16;
            im->paths = realloc(im->paths, im->cap * sizeof(char *));
            im->names = realloc(im->names, im->cap * sizeof(char *));
        }
        im->paths[im->count] = strdup(p);
        im->names[im->count++] = strdup(n);
        im->sectors += (st.st_size + SECTOR - 1) / SECTOR;
        if (im->count % 40 == 0) im->sectors++; /* the root directory grows a sector */
        im->made = 0;
    }
    (*e)->ReleaseStringUTFChars(e, path, p);
    (*e)->ReleaseStringUTFChars(e, name, n);
    return ok ? 0 : -1;
}

/* the ISO 9660 image of the registered files, written into dest */
static int make(Image *im, const char *dest, const char *volid) {
    static int started;
    if (!started) started = iso_init() >= 0;
    IsoImage *iso;
    if (iso_image_new(volid, &iso) < 0) return -1;
    iso_image_set_volume_id(iso, volid);
    IsoDir *root = iso_image_get_root(iso);
    for (int i = 0; i < im->count; i++) iso_tree_add_new_node(iso, root, im->names[i], im->paths[i], NULL);
    IsoWriteOpts *opts;
    struct burn_source *src;
    int ret = -1;
    if (iso_write_opts_new(&opts, 0) >= 0) {
        if (iso_image_create_burn_source(iso, opts, &src) >= 0) {
            FILE *f = fopen(dest, "wb");
            unsigned char buf[SECTOR];
            long sectors = 0;
            int ok = f != NULL;
            while (src->read_xt(src, buf, SECTOR) == SECTOR) {
                if (ok && fwrite(buf, 1, SECTOR, f) != SECTOR) ok = 0;
                sectors++;
            }
            if (f && fclose(f) != 0) ok = 0;
            src->free_data(src);
            free(src);
            if (ok) {
                im->sectors = sectors;
                im->made = 1;
                ret = 0;
            }
        }
        iso_write_opts_free(opts);
    }
    iso_image_unref(iso);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_evrenia_backuprestore_backup_ISOWriter_finalizeISO(JNIEnv *e, jobject o) {
    Image *im = find(e, o);
    return im && im->dest[0] ? make(im, im->dest, "BACKUP") : -1;
}

JNIEXPORT jint JNICALL Java_com_evrenia_backuprestore_backup_ISOWriter_writeISO(JNIEnv *e, jobject o, jstring dest, jstring volid) {
    Image *im = find(e, o);
    if (!im) return -1;
    const char *d = (*e)->GetStringUTFChars(e, dest, NULL), *v = (*e)->GetStringUTFChars(e, volid, NULL);
    snprintf(im->dest, sizeof im->dest, "%s", d);
    mkdirs(im->dest);
    int ret = make(im, im->dest, v);
    (*e)->ReleaseStringUTFChars(e, dest, d);
    (*e)->ReleaseStringUTFChars(e, volid, v);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_evrenia_backuprestore_backup_ISOWriter_getISOSector(JNIEnv *e, jobject o) {
    Image *im = find(e, o);
    return im ? (jint) im->sectors : 0;
}

/* readBuffer(first sector, sectors, buffer): the made image's sectors, zeros past its end */
JNIEXPORT jint JNICALL Java_com_evrenia_backuprestore_backup_ISOWriter_readBuffer(JNIEnv *e, jobject o, jint start, jint count, jbyteArray buf) {
    Image *im = find(e, o);
    jsize room = (*e)->GetArrayLength(e, buf);
    long n = (long) count * SECTOR < room ? (long) count * SECTOR : room;
    FILE *f = im && im->made ? fopen(im->dest, "rb") : NULL;
    if (!f || n < 0) {
        if (f) fclose(f);
        return -1;
    }
    jbyte *b = calloc(1, n + 1);
    fseek(f, (long) start * SECTOR, SEEK_SET);
    size_t got = fread(b, 1, n, f);
    fclose(f);
    (*e)->SetByteArrayRegion(e, buf, 0, n, b);
    free(b);
    return (jint) got;
}
