/*
 * Stand-in for the app's native encoder and converter libraries (voaac, voaac-neon, aac-enc, flac,
 * flac-enc, alac, alac2flac, caf2m4a, flac2alac): the JNI methods of com.evrenia.encoder.AACEncode
 * and FLACEncode and of com.evrenia.converterwrapper's Alac2Flac, Caf2M4a and Flac2AlacWrapper,
 * one library built under each name the app loads. The codec work is Debian's: AAC through
 * libvo-aacenc, FLAC through libFLAC, ALAC and the reading of CAF, FLAC and M4A files through
 * libavcodec and libavformat. M4A files are written out here: ftyp (0x20 bytes, brand M4A), moov
 * with the tags in udta/meta/ilst (trkn first), then mdat, as the app's own MediaHeader reads them;
 * FLAC files carry their tags as a Vorbis comment right after STREAMINFO and the jacket as a
 * picture. The arguments are read as the app's callers pass them (not as the Java names say): the
 * album, artist, title, genre, jacket path, year, track and disc numbers and totals, compilation
 * and the two lookup ids (kept as GNID and GNXD).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <FLAC/metadata.h>
#include <FLAC/stream_encoder.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libswresample/swresample.h>
#include <vo-aacenc/cmnMemory.h>
#include <vo-aacenc/voAAC.h>

/* ---- tags ---- */

typedef struct {
    char *album, *artist, *title, *genre, *year, *gnid, *gnxd;
    unsigned char *art;
    int art_size, track, tracks, disc, discs, comp;
} Tags;

static char *jstr(JNIEnv *e, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*e)->GetStringUTFChars(e, s, NULL);
    char *r = strdup(c);
    (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}

static void tags_free(Tags *t) {
    free(t->album); free(t->artist); free(t->title); free(t->genre); free(t->year); free(t->gnid); free(t->gnxd);
    free(t->art);
    memset(t, 0, sizeof *t);
}

/* the jacket picture from a file, if there is one */
static void load_art(Tags *t, const char *path) {
    FILE *f = path && *path ? fopen(path, "rb") : NULL;
    if (!f) return;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    if (n > 0 && (t->art = malloc(n)) && fread(t->art, 1, n, f) == (size_t) n) t->art_size = (int) n;
    fclose(f);
}

static int num(const char *s) {
    return s ? atoi(s) : 0;
}

/* the tags of a music file as libavformat reads them (an M4A's ilst, a FLAC's Vorbis comment) */
static int read_tags(const char *path, Tags *t) {
    AVFormatContext *fmt = NULL;
    if (avformat_open_input(&fmt, path, NULL, NULL) < 0) return -1;
    avformat_find_stream_info(fmt, NULL);
    AVDictionaryEntry *d;
#define TAG(field, key) if ((d = av_dict_get(fmt->metadata, key, NULL, 0)) && !t->field) t->field = strdup(d->value)
    TAG(album, "album"); TAG(artist, "artist"); TAG(title, "title"); TAG(genre, "genre"); TAG(year, "date");
    TAG(gnid, "GNID"); TAG(gnxd, "GNXD");
#undef TAG
    /* numbers: "n" or "n/total" */
    if ((d = av_dict_get(fmt->metadata, "track", NULL, 0)) && !t->track) {
        t->track = atoi(d->value);
        if (strchr(d->value, '/')) t->tracks = atoi(strchr(d->value, '/') + 1);
    }
    if ((d = av_dict_get(fmt->metadata, "TRACKTOTAL", NULL, 0)) && !t->tracks) t->tracks = atoi(d->value);
    if ((d = av_dict_get(fmt->metadata, "disc", NULL, 0)) && !t->disc) {
        t->disc = atoi(d->value);
        if (strchr(d->value, '/')) t->discs = atoi(strchr(d->value, '/') + 1);
    }
    if ((d = av_dict_get(fmt->metadata, "DISCTOTAL", NULL, 0)) && !t->discs) t->discs = atoi(d->value);
    if ((d = av_dict_get(fmt->metadata, "compilation", NULL, 0)) && !t->comp) t->comp = atoi(d->value);
    for (unsigned i = 0; i < fmt->nb_streams; i++) {
        AVStream *s = fmt->streams[i];
        if ((s->disposition & AV_DISPOSITION_ATTACHED_PIC) && s->attached_pic.size > 0 && !t->art) {
            t->art = malloc(s->attached_pic.size);
            memcpy(t->art, s->attached_pic.data, s->attached_pic.size);
            t->art_size = s->attached_pic.size;
        }
    }
    avformat_close_input(&fmt);
    return 0;
}

/* ---- the M4A writer ---- */

typedef struct {
    unsigned char *p;
    size_t n, cap;
} Buf;

static void put(Buf *b, const void *d, size_t n) {
    if (b->n + n > b->cap) {
        b->cap = (b->n + n) * 2 + 1024;
        b->p = realloc(b->p, b->cap);
    }
    if (d) memcpy(b->p + b->n, d, n);
    else memset(b->p + b->n, 0, n);
    b->n += n;
}

static void u8(Buf *b, int v) { unsigned char c = v; put(b, &c, 1); }
static void u16(Buf *b, int v) { u8(b, v >> 8); u8(b, v); }
static void u32(Buf *b, uint32_t v) { u16(b, v >> 16); u16(b, v & 0xFFFF); }
static void cc(Buf *b, const char *t) { put(b, t, 4); }

static void be32at(unsigned char *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static uint32_t rd32(const unsigned char *p) {
    return (uint32_t) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static size_t box(Buf *b, const char *type) {
    size_t at = b->n;
    u32(b, 0);
    cc(b, type);
    return at;
}

static void end(Buf *b, size_t at) {
    be32at(b->p + at, (uint32_t) (b->n - at));
}

static void text_item(Buf *b, const char *type, const char *v) {
    if (!v || !*v) return;
    size_t a = box(b, type), d = box(b, "data");
    u32(b, 1);
    u32(b, 0);
    put(b, v, strlen(v));
    end(b, d);
    end(b, a);
}

static void free_item(Buf *b, const char *name, const char *v) {
    if (!v || !*v) return;
    size_t a = box(b, "----"), m = box(b, "mean");
    u32(b, 0);
    put(b, "com.apple.iTunes", 16);
    end(b, m);
    m = box(b, "name");
    u32(b, 0);
    put(b, name, strlen(name));
    end(b, m);
    size_t d = box(b, "data");
    u32(b, 1);
    u32(b, 0);
    put(b, v, strlen(v));
    end(b, d);
    end(b, a);
}

static void udta(Buf *b, const Tags *t) {
    size_t u = box(b, "udta"), m = box(b, "meta");
    u32(b, 0);
    size_t h = box(b, "hdlr");
    u32(b, 0); u32(b, 0); cc(b, "mdir"); cc(b, "appl"); u32(b, 0); u32(b, 0); u8(b, 0);
    end(b, h);
    size_t l = box(b, "ilst");
    if (t->track > 0) {
        size_t a = box(b, "trkn"), d = box(b, "data");
        u32(b, 0); u32(b, 0); u16(b, 0); u16(b, t->track); u16(b, t->tracks); u16(b, 0);
        end(b, d);
        end(b, a);
    }
    if (t->disc > 0) {
        size_t a = box(b, "disk"), d = box(b, "data");
        u32(b, 0); u32(b, 0); u16(b, 0); u16(b, t->disc); u16(b, t->discs);
        end(b, d);
        end(b, a);
    }
    text_item(b, "\xa9nam", t->title);
    text_item(b, "\xa9" "ART", t->artist);
    text_item(b, "\xa9" "alb", t->album);
    text_item(b, "\xa9gen", t->genre);
    text_item(b, "\xa9" "day", t->year);
    if (t->comp) {
        size_t a = box(b, "cpil"), d = box(b, "data");
        u32(b, 21); u32(b, 0); u8(b, 1);
        end(b, d);
        end(b, a);
    }
    if (t->art_size > 0) {
        size_t a = box(b, "covr"), d = box(b, "data");
        u32(b, t->art[0] == 0x89 ? 14 : 13); /* PNG or JPEG */
        u32(b, 0);
        put(b, t->art, t->art_size);
        end(b, d);
        end(b, a);
    }
    free_item(b, "GNID", t->gnid);
    free_item(b, "GNXD", t->gnxd);
    end(b, l);
    end(b, m);
    end(b, u);
}

typedef struct {
    int rate, channels, alac, bitrate;
    unsigned char cfg[64];
    int cfg_size;
    uint32_t *sizes, *durs;
    int count, cap;
    uint64_t samples;
    Buf data;
} M4a;

static void m4a_frame(M4a *m, const void *d, int n, int dur) {
    if (m->count == m->cap) {
        m->cap = m->cap * 2 + 256;
        m->sizes = realloc(m->sizes, m->cap * sizeof(uint32_t));
        m->durs = realloc(m->durs, m->cap * sizeof(uint32_t));
    }
    m->sizes[m->count] = n;
    m->durs[m->count++] = dur;
    m->samples += dur;
    put(&m->data, d, n);
}

static void m4a_free(M4a *m) {
    free(m->sizes); free(m->durs); free(m->data.p);
    memset(m, 0, sizeof *m);
}

static void matrix(Buf *b) {
    u32(b, 0x10000); u32(b, 0); u32(b, 0); u32(b, 0); u32(b, 0x10000); u32(b, 0); u32(b, 0); u32(b, 0); u32(b, 0x40000000);
}

/* The moov box of the track and its tags; *stco gets the place of the chunk offset to fill. */
static void moov(Buf *b, M4a *m, const Tags *t, size_t *stco) {
    uint32_t dur = (uint32_t) m->samples;
    size_t mv = box(b, "moov"), x = box(b, "mvhd");
    u32(b, 0); u32(b, 0); u32(b, 0); u32(b, m->rate); u32(b, dur); u32(b, 0x10000); u16(b, 0x100); put(b, NULL, 10);
    matrix(b);
    put(b, NULL, 24);
    u32(b, 2);
    end(b, x);
    size_t tr = box(b, "trak");
    x = box(b, "tkhd");
    u32(b, 7); u32(b, 0); u32(b, 0); u32(b, 1); u32(b, 0); u32(b, dur); put(b, NULL, 8); u16(b, 0); u16(b, 0); u16(b, 0x100); u16(b, 0);
    matrix(b);
    u32(b, 0); u32(b, 0);
    end(b, x);
    size_t md = box(b, "mdia");
    x = box(b, "mdhd");
    u32(b, 0); u32(b, 0); u32(b, 0); u32(b, m->rate); u32(b, dur); u16(b, 0x55C4); u16(b, 0);
    end(b, x);
    x = box(b, "hdlr");
    u32(b, 0); u32(b, 0); cc(b, "soun"); u32(b, 0); u32(b, 0); u32(b, 0); put(b, "SoundHandler", 13);
    end(b, x);
    size_t mi = box(b, "minf");
    x = box(b, "smhd");
    u32(b, 0); u32(b, 0);
    end(b, x);
    size_t di = box(b, "dinf"), dr = box(b, "dref");
    u32(b, 0); u32(b, 1);
    x = box(b, "url ");
    u32(b, 1);
    end(b, x);
    end(b, dr);
    end(b, di);
    size_t st = box(b, "stbl"), sd = box(b, "stsd");
    u32(b, 0); u32(b, 1);
    size_t en = box(b, m->alac ? "alac" : "mp4a");
    put(b, NULL, 6); u16(b, 1); put(b, NULL, 8); u16(b, m->channels); u16(b, 16); u32(b, 0); u32(b, (uint32_t) m->rate << 16);
    if (m->alac) {
        put(b, m->cfg, m->cfg_size); /* the ALAC cookie is a whole 'alac' box */
    } else {
        x = box(b, "esds");
        int l4 = 13 + 2 + m->cfg_size;
        u32(b, 0);
        u8(b, 3); u8(b, 3 + 2 + l4 + 3); u16(b, 1); u8(b, 0);
        u8(b, 4); u8(b, l4); u8(b, 0x40); u8(b, 0x15); u8(b, 0); u16(b, 0); u32(b, m->bitrate); u32(b, m->bitrate);
        u8(b, 5); u8(b, m->cfg_size); put(b, m->cfg, m->cfg_size);
        u8(b, 6); u8(b, 1); u8(b, 2);
        end(b, x);
    }
    end(b, en);
    end(b, sd);
    x = box(b, "stts");
    u32(b, 0);
    size_t nat = b->n;
    u32(b, 0);
    int runs = 0;
    for (int i = 0; i < m->count;) {
        int j = i;
        while (j < m->count && m->durs[j] == m->durs[i]) j++;
        u32(b, j - i); u32(b, m->durs[i]);
        runs++;
        i = j;
    }
    be32at(b->p + nat, runs);
    end(b, x);
    x = box(b, "stsc");
    u32(b, 0);
    if (m->count > 0) {
        u32(b, 1); u32(b, 1); u32(b, m->count); u32(b, 1);
    } else {
        u32(b, 0);
    }
    end(b, x);
    x = box(b, "stsz");
    u32(b, 0); u32(b, 0); u32(b, m->count);
    for (int i = 0; i < m->count; i++) u32(b, m->sizes[i]);
    end(b, x);
    x = box(b, "stco");
    u32(b, 0);
    u32(b, m->count > 0 ? 1 : 0);
    *stco = b->n;
    if (m->count > 0) u32(b, 0);
    end(b, x);
    end(b, st);
    end(b, mi);
    end(b, md);
    end(b, tr);
    udta(b, t);
    end(b, mv);
}

static int m4a_write(M4a *m, const char *path, const Tags *t) {
    Buf b = {0};
    size_t stco;
    cc(&b, "\0\0\0\x20"); cc(&b, "ftyp"); cc(&b, "M4A "); u32(&b, 0); cc(&b, "M4A "); cc(&b, "mp42"); cc(&b, "isom"); cc(&b, "iso2");
    moov(&b, m, t, &stco);
    if (m->count > 0) be32at(b.p + stco, (uint32_t) (b.n + 8));
    u32(&b, (uint32_t) (m->data.n + 8));
    cc(&b, "mdat");
    FILE *f = fopen(path, "wb");
    int ok = f && fwrite(b.p, 1, b.n, f) == b.n && fwrite(m->data.p, 1, m->data.n, f) == m->data.n;
    if (f && fclose(f) != 0) ok = 0;
    free(b.p);
    return ok ? 0 : -1;
}

/* Rewrites the tags of an M4A file: a new udta, the chunk offsets moved by the change. */
static int m4a_retag(const char *path, const Tags *t) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    unsigned char *p = malloc(n);
    if (fread(p, 1, n, f) != (size_t) n) { fclose(f); free(p); return -1; }
    fclose(f);
    long mv = 0;
    while (mv + 8 <= n && memcmp(p + mv + 4, "moov", 4) != 0 && rd32(p + mv) >= 8) mv += rd32(p + mv);
    if (mv + 8 > n || memcmp(p + mv + 4, "moov", 4) != 0) { free(p); return -1; }
    long mvend = mv + rd32(p + mv);
    Buf b = {0};
    put(&b, p + mv, 8);
    for (long c = mv + 8; c + 8 <= mvend && rd32(p + c) >= 8; c += rd32(p + c)) {
        if (memcmp(p + c + 4, "udta", 4) != 0) put(&b, p + c, rd32(p + c));
    }
    size_t tables = b.n;
    udta(&b, t);
    end(&b, 0);
    long delta = (long) b.n - (mvend - mv);
    /* the chunk offsets point past the moov when the data follows it */
    for (size_t c = 8; c + 16 <= tables; c++) {
        if (memcmp(b.p + c, "stco", 4) == 0 && rd32(b.p + c - 4) >= 16) {
            uint32_t k = rd32(b.p + c + 8);
            for (uint32_t i = 0; i < k && c + 12 + 4 * i + 4 <= b.n; i++) {
                uint32_t o = rd32(b.p + c + 12 + 4 * i);
                if (o > (uint32_t) mv) be32at(b.p + c + 12 + 4 * i, o + delta);
            }
        }
    }
    f = fopen(path, "wb");
    int ok = f && fwrite(p, 1, mv, f) == (size_t) mv && fwrite(b.p, 1, b.n, f) == b.n
            && fwrite(p + mvend, 1, n - mvend, f) == (size_t) (n - mvend);
    if (f && fclose(f) != 0) ok = 0;
    free(p);
    free(b.p);
    return ok ? 0 : -1;
}

/* ---- the FLAC writer ---- */

static void comment(FLAC__StreamMetadata *vc, const char *name, const char *value) {
    FLAC__StreamMetadata_VorbisComment_Entry entry;
    if (!value || !*value) return;
    if (FLAC__metadata_object_vorbiscomment_entry_from_name_value_pair(&entry, name, value)) {
        FLAC__metadata_object_vorbiscomment_append_comment(vc, entry, false);
    }
}

static void comment_num(FLAC__StreamMetadata *vc, const char *name, int value) {
    char s[16];
    if (value <= 0) return;
    snprintf(s, sizeof s, "%d", value);
    comment(vc, name, s);
}

/* The Vorbis comment and picture of the tags: blocks[0], and blocks[1] when there is a jacket. */
static int flac_blocks(const Tags *t, FLAC__StreamMetadata **blocks) {
    FLAC__StreamMetadata *vc = FLAC__metadata_object_new(FLAC__METADATA_TYPE_VORBIS_COMMENT);
    comment(vc, "TITLE", t->title);
    comment(vc, "ARTIST", t->artist);
    comment(vc, "ALBUM", t->album);
    comment(vc, "GENRE", t->genre);
    comment(vc, "DATE", t->year);
    comment_num(vc, "TRACKNUMBER", t->track);
    comment_num(vc, "TRACKTOTAL", t->tracks);
    comment_num(vc, "DISCNUMBER", t->disc);
    comment_num(vc, "DISCTOTAL", t->discs);
    comment_num(vc, "COMPILATION", t->comp);
    comment(vc, "GNID", t->gnid);
    comment(vc, "GNXD", t->gnxd);
    blocks[0] = vc;
    if (t->art_size <= 0) return 1;
    FLAC__StreamMetadata *pic = FLAC__metadata_object_new(FLAC__METADATA_TYPE_PICTURE);
    pic->data.picture.type = FLAC__STREAM_METADATA_PICTURE_TYPE_FRONT_COVER;
    FLAC__metadata_object_picture_set_mime_type(pic, t->art[0] == 0x89 ? "image/png" : "image/jpeg", true);
    FLAC__metadata_object_picture_set_description(pic, (FLAC__byte *) "", true);
    FLAC__metadata_object_picture_set_data(pic, t->art, t->art_size, true);
    blocks[1] = pic;
    return 2;
}

typedef struct {
    FLAC__StreamEncoder *enc;
    FLAC__StreamMetadata *blocks[2];
    int nblocks, channels;
} Flac;

static int flac_open(Flac *f, const char *path, int rate, int channels, uint64_t samples, const Tags *t) {
    f->enc = FLAC__stream_encoder_new();
    f->channels = channels;
    FLAC__stream_encoder_set_channels(f->enc, channels);
    FLAC__stream_encoder_set_bits_per_sample(f->enc, 16);
    FLAC__stream_encoder_set_sample_rate(f->enc, rate);
    FLAC__stream_encoder_set_compression_level(f->enc, 5);
    if (samples > 0) FLAC__stream_encoder_set_total_samples_estimate(f->enc, samples);
    f->nblocks = flac_blocks(t, f->blocks);
    FLAC__stream_encoder_set_metadata(f->enc, f->blocks, f->nblocks);
    return FLAC__stream_encoder_init_file(f->enc, path, NULL, NULL) == FLAC__STREAM_ENCODER_INIT_STATUS_OK ? 0 : -1;
}

static int flac_pcm(Flac *f, const int16_t *pcm, int frames) {
    FLAC__int32 buf[4096];
    int per = 4096 / f->channels;
    for (int at = 0; at < frames; at += per) {
        int k = frames - at < per ? frames - at : per;
        for (int i = 0; i < k * f->channels; i++) buf[i] = pcm[at * f->channels + i];
        if (!FLAC__stream_encoder_process_interleaved(f->enc, buf, k)) return -1;
    }
    return 0;
}

static int flac_close(Flac *f) {
    int ok = 0;
    if (f->enc) {
        ok = FLAC__stream_encoder_finish(f->enc) ? 0 : -1;
        FLAC__stream_encoder_delete(f->enc);
    }
    for (int i = 0; i < f->nblocks; i++) FLAC__metadata_object_delete(f->blocks[i]);
    memset(f, 0, sizeof *f);
    return ok;
}

/* Rewrites the tags of a FLAC file in place of its Vorbis comment and picture. */
static int flac_retag(const char *path, const Tags *t) {
    FLAC__Metadata_Chain *chain = FLAC__metadata_chain_new();
    if (!FLAC__metadata_chain_read(chain, path)) { FLAC__metadata_chain_delete(chain); return -1; }
    FLAC__Metadata_Iterator *it = FLAC__metadata_iterator_new();
    FLAC__metadata_iterator_init(it, chain);
    FLAC__StreamMetadata *blocks[2];
    int n = flac_blocks(t, blocks);
    do {
        FLAC__MetadataType type = FLAC__metadata_iterator_get_block_type(it);
        if (type == FLAC__METADATA_TYPE_VORBIS_COMMENT || type == FLAC__METADATA_TYPE_PICTURE) FLAC__metadata_iterator_delete_block(it, true);
    } while (FLAC__metadata_iterator_next(it));
    FLAC__metadata_iterator_init(it, chain);
    for (int i = 0; i < n; i++) {
        FLAC__metadata_iterator_insert_block_after(it, blocks[i]);
    }
    FLAC__metadata_iterator_delete(it);
    FLAC__metadata_chain_sort_padding(chain);
    int ok = FLAC__metadata_chain_write(chain, true, false) ? 0 : -1;
    FLAC__metadata_chain_delete(chain);
    return ok;
}

/* ---- reading music through libavformat/libavcodec ---- */

typedef int (*Sink)(void *ctx, const int16_t *pcm, int frames);
typedef void (*Progress)(void *ctx, int percent);
static volatile int sStop;

/* Decodes the audio of a file to interleaved 16-bit samples at its own rate and channels. */
static int decode(const char *path, int *rate, int *channels, Sink sink, void *ctx, Progress progress, void *pctx) {
    AVFormatContext *fmt = NULL;
    if (avformat_open_input(&fmt, path, NULL, NULL) < 0) return -1;
    int ret = -1, si;
    AVCodecContext *dec = NULL;
    SwrContext *swr = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    const AVCodec *codec;
    if (avformat_find_stream_info(fmt, NULL) < 0 || (si = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) < 0) goto done;
    dec = avcodec_alloc_context3(codec);
    avcodec_parameters_to_context(dec, fmt->streams[si]->codecpar);
    if (avcodec_open2(dec, codec, NULL) < 0) goto done;
    *rate = dec->sample_rate;
    *channels = dec->ch_layout.nb_channels;
    if (swr_alloc_set_opts2(&swr, &dec->ch_layout, AV_SAMPLE_FMT_S16, dec->sample_rate, &dec->ch_layout, dec->sample_fmt,
            dec->sample_rate, 0, NULL) < 0 || swr_init(swr) < 0) goto done;
    int64_t duration = fmt->duration > 0 ? fmt->duration : 1;
    int last = -1;
    ret = 0;
    while (ret == 0 && !sStop && av_read_frame(fmt, pkt) >= 0) {
        if (pkt->stream_index == si && avcodec_send_packet(dec, pkt) >= 0) {
            while (ret == 0 && avcodec_receive_frame(dec, frame) >= 0) {
                int16_t *out = malloc((size_t) frame->nb_samples * *channels * 2 + 64);
                uint8_t *o = (uint8_t *) out;
                int n = swr_convert(swr, &o, frame->nb_samples, (const uint8_t **) frame->extended_data, frame->nb_samples);
                if (n > 0 && sink(ctx, out, n) < 0) ret = -1;
                free(out);
                if (progress && frame->pts != AV_NOPTS_VALUE) {
                    int pc = (int) (av_rescale_q(frame->pts, fmt->streams[si]->time_base, AV_TIME_BASE_Q) * 100 / duration);
                    if (pc != last && pc >= 0 && pc <= 100) progress(pctx, last = pc);
                }
            }
        }
        av_packet_unref(pkt);
    }
    if (sStop) ret = -2;
done:
    av_frame_free(&frame);
    av_packet_free(&pkt);
    swr_free(&swr);
    avcodec_free_context(&dec);
    avformat_close_input(&fmt);
    return ret;
}

typedef struct {
    Flac f;
    const char *out;
    const Tags *t;
    int rate, channels, open;
} ToFlac;

/* the encoder opens on the first samples, when the rate and channels are known */
static int to_flac_sink(void *ctx, const int16_t *pcm, int frames) {
    ToFlac *c = ctx;
    if (!c->open) {
        if (flac_open(&c->f, c->out, c->rate, c->channels, 0, c->t) < 0) return -1;
        c->open = 1;
    }
    return flac_pcm(&c->f, pcm, frames);
}

/* Decodes a file into FLAC with the given tags. */
static int to_flac(const char *in, const char *out, const Tags *t) {
    ToFlac c = {{0}, out, t, 0, 0, 0};
    int ret = decode(in, &c.rate, &c.channels, to_flac_sink, &c, NULL, NULL);
    if (c.open && flac_close(&c.f) < 0) ret = -1;
    if (ret != 0) remove(out);
    return ret;
}

/* Copies the packets of a file's AAC or ALAC audio into an M4A file with the given tags. */
static int remux_m4a(const char *in, const char *out, const Tags *t) {
    AVFormatContext *fmt = NULL;
    if (avformat_open_input(&fmt, in, NULL, NULL) < 0) return -1;
    int si = -1, ret = -1;
    if (avformat_find_stream_info(fmt, NULL) >= 0) si = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
    AVCodecParameters *par = si >= 0 ? fmt->streams[si]->codecpar : NULL;
    if (par && (par->codec_id == AV_CODEC_ID_AAC || par->codec_id == AV_CODEC_ID_ALAC) && par->extradata_size <= 64) {
        M4a m = {0};
        m.rate = par->sample_rate;
        m.channels = par->ch_layout.nb_channels;
        m.alac = par->codec_id == AV_CODEC_ID_ALAC;
        m.bitrate = (int) par->bit_rate;
        m.cfg_size = par->extradata_size;
        memcpy(m.cfg, par->extradata, par->extradata_size);
        AVPacket *pkt = av_packet_alloc();
        while (!sStop && av_read_frame(fmt, pkt) >= 0) {
            if (pkt->stream_index == si) {
                int dur = pkt->duration > 0 ? (int) av_rescale_q(pkt->duration, fmt->streams[si]->time_base, (AVRational) {1, m.rate})
                                            : (m.alac ? 4096 : 1024);
                m4a_frame(&m, pkt->data, pkt->size, dur);
            }
            av_packet_unref(pkt);
        }
        av_packet_free(&pkt);
        ret = sStop ? -2 : m4a_write(&m, out, t);
        m4a_free(&m);
    }
    avformat_close_input(&fmt);
    return ret;
}

typedef struct {
    AVCodecContext *enc;
    AVFrame *frame;
    AVPacket *pkt;
    M4a m;
    int filled;
} Alac;

static int alac_drain(Alac *a) {
    while (avcodec_receive_packet(a->enc, a->pkt) >= 0) {
        m4a_frame(&a->m, a->pkt->data, a->pkt->size, (int) (a->pkt->duration > 0 ? a->pkt->duration : a->enc->frame_size));
        av_packet_unref(a->pkt);
    }
    return 0;
}

static int alac_send(Alac *a) {
    a->frame->nb_samples = a->filled;
    a->filled = 0;
    if (avcodec_send_frame(a->enc, a->frame) < 0) return -1;
    return alac_drain(a);
}

static int alac_sink(void *ctx, const int16_t *pcm, int frames) {
    Alac *a = ctx;
    int ch = a->m.channels;
    for (int i = 0; i < frames; i++) {
        if (a->filled == a->enc->frame_size && alac_send(a) < 0) return -1;
        if (a->filled == 0 && av_frame_make_writable(a->frame) < 0) return -1;
        for (int c = 0; c < ch; c++) ((int16_t *) a->frame->data[c])[a->filled] = pcm[i * ch + c];
        a->filled++;
    }
    return 0;
}

typedef struct {
    JNIEnv *env;
    jobject callback;
} Report;

static void report(void *ctx, int percent) {
    Report *r = ctx;
    if (!r->callback) return;
    jclass cls = (*r->env)->GetObjectClass(r->env, r->callback);
    jmethodID m = (*r->env)->GetMethodID(r->env, cls, "onConversionProgress", "(I)V");
    if (m) (*r->env)->CallVoidMethod(r->env, r->callback, m, percent);
}

/* Decodes a FLAC file into ALAC in an M4A file, with the FLAC file's tags. */
static int flac_to_alac(const char *in, const char *out, Report *r) {
    Tags t = {0};
    read_tags(in, &t);
    Alac a = {0};
    int rate = 0, channels = 0, ret = -1;
    /* the rate and channels come from the file before the encoder opens */
    AVFormatContext *probe = NULL;
    if (avformat_open_input(&probe, in, NULL, NULL) < 0) { tags_free(&t); return -1; }
    avformat_find_stream_info(probe, NULL);
    int si = av_find_best_stream(probe, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
    if (si >= 0) {
        rate = probe->streams[si]->codecpar->sample_rate;
        channels = probe->streams[si]->codecpar->ch_layout.nb_channels;
    }
    avformat_close_input(&probe);
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_ALAC);
    if (si < 0 || !codec) { tags_free(&t); return -1; }
    a.enc = avcodec_alloc_context3(codec);
    a.enc->sample_rate = rate;
    av_channel_layout_default(&a.enc->ch_layout, channels);
    a.enc->sample_fmt = AV_SAMPLE_FMT_S16P;
    a.enc->time_base = (AVRational) {1, rate};
    if (avcodec_open2(a.enc, codec, NULL) >= 0 && a.enc->extradata_size <= 64) {
        a.frame = av_frame_alloc();
        a.frame->format = AV_SAMPLE_FMT_S16P;
        a.frame->nb_samples = a.enc->frame_size;
        av_channel_layout_copy(&a.frame->ch_layout, &a.enc->ch_layout);
        av_frame_get_buffer(a.frame, 0);
        a.pkt = av_packet_alloc();
        a.m.rate = rate;
        a.m.channels = channels;
        a.m.alac = 1;
        a.m.cfg_size = a.enc->extradata_size;
        memcpy(a.m.cfg, a.enc->extradata, a.enc->extradata_size);
        int r1 = rate, c1 = channels;
        ret = decode(in, &r1, &c1, alac_sink, &a, report, r);
        if (ret == 0 && a.filled > 0) ret = alac_send(&a);
        if (ret == 0) {
            avcodec_send_frame(a.enc, NULL);
            alac_drain(&a);
            ret = m4a_write(&a.m, out, &t);
        }
        if (ret == 0) report(r, 100);
        av_frame_free(&a.frame);
        av_packet_free(&a.pkt);
    }
    avcodec_free_context(&a.enc);
    m4a_free(&a.m);
    tags_free(&t);
    if (ret != 0) remove(out);
    return ret;
}

/* ---- the import's encoders: AACEncode and FLACEncode ---- */

static Tags sTags;
static char *sOut;
static int sRate = 44100, sChannels = 2;

static void set_tags(JNIEnv *e, jstring album, jstring artist, jstring title, jstring genre, jstring jacket, jstring year,
        jint track, jint tracks, jint disc, jint discs, jint comp, jstring gnid, jstring gnxd) {
    tags_free(&sTags);
    sTags.album = jstr(e, album);
    sTags.artist = jstr(e, artist);
    sTags.title = jstr(e, title);
    sTags.genre = jstr(e, genre);
    sTags.year = jstr(e, year);
    char *j = jstr(e, jacket);
    load_art(&sTags, j);
    free(j);
    sTags.track = track;
    sTags.tracks = tracks;
    sTags.disc = disc;
    sTags.discs = discs;
    sTags.comp = comp;
    sTags.gnid = jstr(e, gnid);
    sTags.gnxd = jstr(e, gnxd);
}

/* tagmodify(path, album, artist, title, genre, jacket, year, disc, discs): the given tags replace the file's */
static int retag(JNIEnv *e, jstring path, jstring album, jstring artist, jstring title, jstring genre, jstring jacket,
        jstring year, jstring disc, jstring discs, int m4a) {
    char *p = jstr(e, path);
    if (!p) return -1;
    Tags t = {0};
    t.album = jstr(e, album);
    t.artist = jstr(e, artist);
    t.title = jstr(e, title);
    t.genre = jstr(e, genre);
    t.year = jstr(e, year);
    char *j = jstr(e, jacket), *d = jstr(e, disc), *ds = jstr(e, discs);
    load_art(&t, j);
    t.disc = num(d);
    t.discs = num(ds);
    free(j); free(d); free(ds);
#define KEEP(f) if (t.f && !*t.f) { free(t.f); t.f = NULL; }
    KEEP(album); KEEP(artist); KEEP(title); KEEP(genre); KEEP(year);
#undef KEEP
    read_tags(p, &t); /* what is not given stays as it was */
    int ret = m4a ? m4a_retag(p, &t) : flac_retag(p, &t);
    tags_free(&t);
    free(p);
    return ret;
}

static jstring meta_item(JNIEnv *e, jstring path, jint index) {
    char *p = jstr(e, path);
    Tags t = {0};
    if (p) read_tags(p, &t);
    const char *v = index == 0 ? t.gnid : index == 1 ? t.gnxd : NULL;
    jstring r = (*e)->NewStringUTF(e, v ? v : "");
    tags_free(&t);
    free(p);
    return r;
}

static VO_AUDIO_CODECAPI sAac;
static VO_HANDLE sAacHandle;
static VO_MEM_OPERATOR sMem = {cmnMemAlloc, cmnMemFree, cmnMemSet, cmnMemCopy, cmnMemCheck, cmnMemCompare, cmnMemMove};
static M4a sM4a;
static Buf sPcm;

JNIEXPORT void JNICALL Java_com_evrenia_encoder_AACEncode_setmeta(JNIEnv *e, jobject o, jstring album, jstring artist, jstring title,
        jstring genre, jstring jacket, jstring year, jint track, jint tracks, jint disc, jint discs, jint comp, jstring gnid, jstring gnxd) {
    set_tags(e, album, artist, title, genre, jacket, year, track, tracks, disc, discs, comp, gnid, gnxd);
}

/* init(file, total samples, bitrate) */
JNIEXPORT void JNICALL Java_com_evrenia_encoder_AACEncode_init(JNIEnv *e, jobject o, jstring file, jint samples, jint bitrate) {
    free(sOut);
    sOut = jstr(e, file);
    m4a_free(&sM4a);
    sPcm.n = 0;
    VO_CODEC_INIT_USERDATA user = {VO_IMF_USERMEMOPERATOR, &sMem};
    voGetAACEncAPI(&sAac);
    sAac.Init(&sAacHandle, VO_AUDIO_CodingAAC, &user);
    AACENC_PARAM p = {0};
    p.sampleRate = sRate;
    p.nChannels = sChannels;
    p.bitRate = bitrate > 320000 ? 320000 : bitrate < 32000 ? 128000 : bitrate;
    p.adtsUsed = 0;
    sAac.SetParam(sAacHandle, VO_PID_AAC_ENCPARAM, &p);
    sM4a.rate = sRate;
    sM4a.channels = sChannels;
    sM4a.bitrate = p.bitRate;
    sM4a.cfg_size = 2; /* AAC LC, 44.1 kHz, stereo */
    sM4a.cfg[0] = 2 << 3 | 4 >> 1;
    sM4a.cfg[1] = (4 & 1) << 7 | sChannels << 3;
}

static void aac_frames(int flush) {
    int frame = 1024 * sChannels * 2;
    size_t at = 0;
    unsigned char out[8192];
    if (flush && sPcm.n % frame) put(&sPcm, NULL, frame - sPcm.n % frame);
    for (; sPcm.n - at >= (size_t) frame; at += frame) {
        VO_CODECBUFFER in = {sPcm.p + at, frame, 0}, o = {out, sizeof out, 0};
        VO_AUDIO_OUTPUTINFO info;
        sAac.SetInputData(sAacHandle, &in);
        if (sAac.GetOutputData(sAacHandle, &o, &info) == VO_ERR_NONE && o.Length > 0) m4a_frame(&sM4a, out, o.Length, 1024);
    }
    memmove(sPcm.p, sPcm.p + at, sPcm.n - at);
    sPcm.n -= at;
}

JNIEXPORT void JNICALL Java_com_evrenia_encoder_AACEncode_encode(JNIEnv *e, jobject o, jbyteArray buffer, jboolean eof) {
    jsize n = (*e)->GetArrayLength(e, buffer);
    size_t at = sPcm.n;
    put(&sPcm, NULL, n);
    (*e)->GetByteArrayRegion(e, buffer, 0, n, (jbyte *) sPcm.p + at);
    aac_frames(0);
}

JNIEXPORT void JNICALL Java_com_evrenia_encoder_AACEncode_uninit(JNIEnv *e, jobject o) {
    if (!sAacHandle) return;
    aac_frames(1);
    sAac.Uninit(sAacHandle);
    sAacHandle = NULL;
    if (sOut) m4a_write(&sM4a, sOut, &sTags);
    m4a_free(&sM4a);
}

JNIEXPORT void JNICALL Java_com_evrenia_encoder_AACEncode_tagmodify(JNIEnv *e, jobject o, jstring path, jstring album, jstring artist,
        jstring title, jstring genre, jstring jacket, jstring year, jstring disc, jstring discs) {
    retag(e, path, album, artist, title, genre, jacket, year, disc, discs, 1);
}

JNIEXPORT jstring JNICALL Java_com_evrenia_encoder_AACEncode_GetMetaItem(JNIEnv *e, jclass c, jstring path, jint index) {
    return meta_item(e, path, index);
}

static Flac sFlac;

JNIEXPORT void JNICALL Java_com_evrenia_encoder_FLACEncode_setmeta(JNIEnv *e, jobject o, jstring album, jstring artist, jstring title,
        jstring genre, jstring jacket, jstring year, jint track, jint tracks, jint disc, jint discs, jint comp, jstring gnid, jstring gnxd) {
    set_tags(e, album, artist, title, genre, jacket, year, track, tracks, disc, discs, comp, gnid, gnxd);
}

/* init(file, total samples, the quality setting) */
JNIEXPORT void JNICALL Java_com_evrenia_encoder_FLACEncode_init(JNIEnv *e, jobject o, jstring file, jint samples, jint mode) {
    char *out = jstr(e, file);
    flac_close(&sFlac);
    if (out) flac_open(&sFlac, out, sRate, sChannels, samples > 0 ? (uint64_t) samples : 0, &sTags);
    free(out);
}

JNIEXPORT void JNICALL Java_com_evrenia_encoder_FLACEncode_encode(JNIEnv *e, jobject o, jbyteArray buffer, jboolean eof) {
    if (!sFlac.enc) return;
    jsize n = (*e)->GetArrayLength(e, buffer);
    jbyte *b = (*e)->GetByteArrayElements(e, buffer, NULL);
    int16_t *pcm = malloc(n + 2);
    for (jsize i = 0; i + 1 < n; i += 2) pcm[i / 2] = (int16_t) ((b[i] & 0xFF) | b[i + 1] << 8);
    (*e)->ReleaseByteArrayElements(e, buffer, b, JNI_ABORT);
    flac_pcm(&sFlac, pcm, n / (2 * sChannels));
    free(pcm);
}

JNIEXPORT void JNICALL Java_com_evrenia_encoder_FLACEncode_uninit(JNIEnv *e, jobject o) {
    flac_close(&sFlac);
}

JNIEXPORT void JNICALL Java_com_evrenia_encoder_FLACEncode_tagmodify(JNIEnv *e, jobject o, jstring path, jstring album, jstring artist,
        jstring title, jstring genre, jstring jacket, jstring year, jstring disc, jstring discs) {
    retag(e, path, album, artist, title, genre, jacket, year, disc, discs, 0);
}

JNIEXPORT jstring JNICALL Java_com_evrenia_encoder_FLACEncode_GetMetaItem(JNIEnv *e, jclass c, jstring path, jint index) {
    return meta_item(e, path, index);
}

/* ---- the restore's and the NAS upload's converters ---- */

/* startAlac2FlacWithMeta(in, out, album, artist, title, genre, jacket, year, track, tracks, disc, discs, compilation, gnid, gnxd) */
JNIEXPORT jint JNICALL Java_com_evrenia_converterwrapper_Alac2Flac_startAlac2FlacWithMeta(JNIEnv *e, jclass c, jstring in, jstring out,
        jstring album, jstring artist, jstring title, jstring genre, jstring jacket, jstring year, jint track, jint tracks, jint disc,
        jint discs, jint comp, jstring gnid, jstring gnxd) {
    Tags t = {0};
    char *i = jstr(e, in), *o = jstr(e, out), *j = jstr(e, jacket);
    t.album = jstr(e, album); t.artist = jstr(e, artist); t.title = jstr(e, title); t.genre = jstr(e, genre); t.year = jstr(e, year);
    load_art(&t, j);
    t.track = track; t.tracks = tracks; t.disc = disc; t.discs = discs; t.comp = comp;
    t.gnid = jstr(e, gnid); t.gnxd = jstr(e, gnxd);
    sStop = 0;
    int ret = i && o ? to_flac(i, o, &t) : -1;
    tags_free(&t);
    free(i); free(o); free(j);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_evrenia_converterwrapper_Alac2Flac_stopAlac2Flac(JNIEnv *e, jclass c) {
    sStop = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evrenia_converterwrapper_Caf2M4a_startCaf2M4a(JNIEnv *e, jclass c, jstring in, jstring out, jint rate, jint bitrate) {
    Tags t = {0};
    char *i = jstr(e, in), *o = jstr(e, out);
    sStop = 0;
    int ret = i && o ? remux_m4a(i, o, &t) : -1;
    free(i); free(o);
    return ret;
}

/* startCaf2M4aWithMeta(in, out, rate, bitrate, album, artist, title, genre, jacket, year, gnid, gnxd, track, tracks, disc, discs, compilation) */
JNIEXPORT jint JNICALL Java_com_evrenia_converterwrapper_Caf2M4a_startCaf2M4aWithMeta(JNIEnv *e, jclass c, jstring in, jstring out,
        jint rate, jint bitrate, jstring album, jstring artist, jstring title, jstring genre, jstring jacket, jstring year, jstring gnid,
        jstring gnxd, jint track, jint tracks, jint disc, jint discs, jboolean comp) {
    Tags t = {0};
    char *i = jstr(e, in), *o = jstr(e, out), *j = jstr(e, jacket);
    t.album = jstr(e, album); t.artist = jstr(e, artist); t.title = jstr(e, title); t.genre = jstr(e, genre); t.year = jstr(e, year);
    load_art(&t, j);
    t.track = track; t.tracks = tracks; t.disc = disc; t.discs = discs; t.comp = comp ? 1 : 0;
    t.gnid = jstr(e, gnid); t.gnxd = jstr(e, gnxd);
    sStop = 0;
    int ret = i && o ? remux_m4a(i, o, &t) : -1;
    tags_free(&t);
    free(i); free(o); free(j);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_evrenia_converterwrapper_Caf2M4a_stopCaf2M4a(JNIEnv *e, jclass c) {
    sStop = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evrenia_converterwrapper_Flac2AlacWrapper_start__Lcom_evrenia_converterwrapper_Flac2AlacIF_2Ljava_lang_String_2Ljava_lang_String_2(
        JNIEnv *e, jclass c, jobject callback, jstring in, jstring out) {
    Report r = {e, callback};
    char *i = jstr(e, in), *o = jstr(e, out);
    sStop = 0;
    int ret = i && o ? flac_to_alac(i, o, &r) : -1;
    free(i); free(o);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_evrenia_converterwrapper_Flac2AlacWrapper_start__Lcom_evrenia_converterwrapper_Flac2AlacIF_2_3Ljava_lang_String_2_3Ljava_lang_String_2(
        JNIEnv *e, jclass c, jobject callback, jobjectArray in, jobjectArray out) {
    Report r = {e, callback};
    sStop = 0;
    jsize n = in ? (*e)->GetArrayLength(e, in) : 0;
    int ret = 0;
    for (jsize k = 0; k < n && ret == 0; k++) {
        char *i = jstr(e, (*e)->GetObjectArrayElement(e, in, k)), *o = jstr(e, (*e)->GetObjectArrayElement(e, out, k));
        ret = i && o ? flac_to_alac(i, o, &r) : -1;
        free(i); free(o);
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_evrenia_converterwrapper_Flac2AlacWrapper_stop(JNIEnv *e, jclass c) {
    sStop = 1;
    return 0;
}
