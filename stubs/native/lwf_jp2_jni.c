/*
 * Stand-in for the native library lwf_jp2_jni, which can't be had: the JNI functions that
 * com.jalvavio.jp2.JP2ImageEncoder and com.jalvavio.jp2.JP2Image call, with the JPEG 2000 coding
 * itself handed to OpenJPEG 2.5. It holds no keys and no licence of its own: the licence values
 * reach the calls and are passed over.
 *
 * Not applied, as OpenJPEG has nothing for them: the rectangular region of interest (m_roi*),
 * the derived quantization style, the visual quality styles, m_precise and m_accurate.
 *
 * A JP2 or JPX file is OpenJPEG's, with these boxes added: 'rreq' (the features) after 'ftyp',
 * in 'jp2h' the ICC profile as 'colr' box (OpenJPEG 2.5.0 fails to write it) and a 'res '
 * superbox (the dpi) at its end, and before the codestream the metadata:
 * 'xml ', 'jp2i', 'uuid' (IPTC, then UUID data) and 'uinf' boxes.
 */
#include <jni.h>
#include <openjpeg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define T(a, b, c, d) ((uint32_t)(a) << 24 | (uint32_t)(b) << 16 | (uint32_t)(c) << 8 | (uint32_t)(d))
#define FTYP T('f', 't', 'y', 'p')
#define JP2H T('j', 'p', '2', 'h')
#define COLR T('c', 'o', 'l', 'r')
#define JP2C T('j', 'p', '2', 'c')
#define RREQ T('r', 'r', 'e', 'q')
#define XML_ T('x', 'm', 'l', ' ')
#define JP2I T('j', 'p', '2', 'i')
#define UUID T('u', 'u', 'i', 'd')
#define UINF T('u', 'i', 'n', 'f')
#define ULST T('u', 'l', 's', 't')
#define URL_ T('u', 'r', 'l', ' ')
#define IPTC T('i', 'p', 't', 'c') /* not a box: a 'uuid' box carrying the IPTC UUID */

static const unsigned char IPTC_UUID[16] = {0x33, 0xC7, 0xA4, 0xD2, 0xB8, 0x1D, 0x47, 0x23,
                                            0xA0, 0xBA, 0xF1, 0xA3, 0xE0, 0x97, 0xAD, 0x38};
static const unsigned char JP2_SIGNATURE[12] = {0, 0, 0, 12, 'j', 'P', ' ', ' ', 13, 10, 0x87, 10};

/* A growing byte buffer, also the memory stream that OpenJPEG reads and writes. */
typedef struct {
    unsigned char *d;
    size_t len, cap, pos;
    int bad;
} buf;

static int reserve(buf *b, size_t n)
{
    size_t cap = b->cap ? b->cap : 4096;
    unsigned char *d;
    if (b->len + n <= b->cap) return 1;
    while (cap < b->len + n) cap *= 2;
    if (!(d = realloc(b->d, cap))) return !(b->bad = 1);
    b->d = d;
    b->cap = cap;
    return 1;
}

static void put(buf *b, const void *p, size_t n)
{
    if (!reserve(b, n)) return;
    memcpy(b->d + b->len, p, n);
    b->len += n;
}

static void put8(buf *b, unsigned v) { unsigned char c = (unsigned char)v; put(b, &c, 1); }
static void put16(buf *b, unsigned v) { put8(b, v >> 8); put8(b, v); }
static void put32(buf *b, uint32_t v) { put16(b, v >> 16); put16(b, v & 0xFFFF); }
static uint32_t rd16(const unsigned char *p) { return (uint32_t)p[0] << 8 | p[1]; }
static uint32_t rd32(const unsigned char *p) { return rd16(p) << 16 | rd16(p + 2); }

/* Starts a box whose length is written by close_box. */
static size_t open_box(buf *b, uint32_t type)
{
    size_t at = b->len;
    put32(b, 0);
    put32(b, type);
    return at;
}

static void close_box(buf *b, size_t at)
{
    uint32_t n = (uint32_t)(b->len - at);
    unsigned char c[4] = {n >> 24, n >> 16, n >> 8, n};
    if (!b->bad) memcpy(b->d + at, c, 4);
}

/* The box at *off of d[0..n): its type, header length and content length; 0 at the end. */
static int next_box(const unsigned char *d, size_t n, size_t off, uint32_t *type, size_t *hdr, size_t *body)
{
    uint64_t len;
    if (off + 8 > n) return 0;
    len = rd32(d + off);
    *type = rd32(d + off + 4);
    *hdr = 8;
    if (len == 1) {
        if (off + 16 > n) return 0;
        len = (uint64_t)rd32(d + off + 8) << 32 | rd32(d + off + 12);
        *hdr = 16;
    } else if (len == 0) {
        len = n - off;
    }
    if (len < *hdr || len > n - off) return 0;
    *body = (size_t)len - *hdr;
    return 1;
}

/* The content of the first box of the type in d[0..n), or NULL. */
static const unsigned char *find_box(const unsigned char *d, size_t n, uint32_t want, size_t *len)
{
    size_t off = 0, hdr;
    uint32_t type;
    for (; next_box(d, n, off, &type, &hdr, len); off += hdr + *len)
        if (type == want) return d + off + hdr;
    return NULL;
}

static OPJ_SIZE_T s_read(void *p, OPJ_SIZE_T n, void *u)
{
    buf *b = u;
    if (b->pos >= b->len) return (OPJ_SIZE_T)-1;
    if (n > b->len - b->pos) n = b->len - b->pos;
    memcpy(p, b->d + b->pos, n);
    b->pos += n;
    return n;
}

static OPJ_SIZE_T s_write(void *p, OPJ_SIZE_T n, void *u)
{
    buf *b = u;
    if (b->pos + n > b->len) {
        if (!reserve(b, b->pos + n - b->len)) return (OPJ_SIZE_T)-1;
        b->len = b->pos + n;
    }
    memcpy(b->d + b->pos, p, n);
    b->pos += n;
    return n;
}

static OPJ_OFF_T s_skip(OPJ_OFF_T n, void *u)
{
    buf *b = u;
    if ((OPJ_OFF_T)b->pos + n < 0) return -1;
    b->pos += n;
    return n;
}

static OPJ_BOOL s_seek(OPJ_OFF_T n, void *u)
{
    buf *b = u;
    if (n < 0) return OPJ_FALSE;
    b->pos = (size_t)n;
    return OPJ_TRUE;
}

static opj_stream_t *mem_stream(buf *b, int input)
{
    opj_stream_t *s = opj_stream_create(OPJ_J2K_STREAM_CHUNK_SIZE, input ? OPJ_TRUE : OPJ_FALSE);
    if (!s) return NULL;
    opj_stream_set_user_data(s, b, NULL);
    if (input) opj_stream_set_user_data_length(s, b->len);
    opj_stream_set_read_function(s, s_read);
    opj_stream_set_write_function(s, s_write);
    opj_stream_set_skip_function(s, s_skip);
    opj_stream_set_seek_function(s, s_seek);
    return s;
}

/* Keeps OpenJPEG's first error message, without its line end. */
static void on_error(const char *msg, void *u)
{
    char *e = u;
    size_t n;
    if (*e) return;
    snprintf(e, 256, "%s", msg);
    n = strlen(e);
    while (n && (e[n - 1] == '\n' || e[n - 1] == '\r')) e[--n] = 0;
}

static void throw_io(JNIEnv *env, const char *what, const char *why)
{
    char m[400];
    jclass c;
    if ((*env)->ExceptionCheck(env)) return;
    snprintf(m, sizeof m, "%s%s%s", what, why && *why ? ": " : "", why ? why : "");
    if ((c = (*env)->FindClass(env, "java/io/IOException"))) (*env)->ThrowNew(env, c, m);
}

static jfieldID fid(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return f;
}

static jint geti(JNIEnv *env, jobject o, const char *name) { return (*env)->GetIntField(env, o, fid(env, o, name, "I")); }
static void seti(JNIEnv *env, jobject o, const char *name, jint v) { (*env)->SetIntField(env, o, fid(env, o, name, "I"), v); }
static jobject geto(JNIEnv *env, jobject o, const char *name, const char *sig) { return (*env)->GetObjectField(env, o, fid(env, o, name, sig)); }

static jobject call(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jobject r = (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, c, name, sig));
    (*env)->DeleteLocalRef(env, c);
    return r;
}

/* Appends the bytes of a Java byte array. */
static void put_array(JNIEnv *env, buf *b, jbyteArray a)
{
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (!reserve(b, (size_t)n)) return;
    (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)b->d + b->len);
    b->len += (size_t)n;
}

static jbyteArray utf8(JNIEnv *env, jobject s)
{
    jclass c;
    jbyteArray r;
    if (!s) return NULL;
    c = (*env)->GetObjectClass(env, s);
    r = (*env)->CallObjectMethod(env, s, (*env)->GetMethodID(env, c, "getBytes", "(Ljava/lang/String;)[B"),
                                 (*env)->NewStringUTF(env, "UTF-8"));
    (*env)->DeleteLocalRef(env, c);
    return r;
}

static jbyteArray jbytes(JNIEnv *env, const unsigned char *p, size_t n)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, (const jbyte *)p);
    return a;
}

static jstring jstr(JNIEnv *env, const unsigned char *p, size_t n)
{
    jclass c = (*env)->FindClass(env, "java/lang/String");
    return (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V"),
                             jbytes(env, p, n), (*env)->NewStringUTF(env, "UTF-8"));
}

/* ---- encoding ---- */

/* The metadata boxes of JP2ImageEncoder's fields, which stand before the codestream. */
static void meta_boxes(JNIEnv *env, jobject self, buf *m)
{
    jobjectArray a;
    jsize i, j, n;
    size_t at, sub;

    a = geto(env, self, "m_xml", "[Ljava/lang/String;");
    for (i = 0, n = (*env)->GetArrayLength(env, a); i < n; i++) {
        at = open_box(m, XML_);
        put_array(env, m, utf8(env, (*env)->GetObjectArrayElement(env, a, i)));
        close_box(m, at);
    }
    a = geto(env, self, "m_ip", "[[B");
    for (i = 0, n = (*env)->GetArrayLength(env, a); i < n; i++) {
        at = open_box(m, JP2I);
        put_array(env, m, (*env)->GetObjectArrayElement(env, a, i));
        close_box(m, at);
    }
    a = geto(env, self, "m_iptc", "[[B");
    for (i = 0, n = (*env)->GetArrayLength(env, a); i < n; i++) {
        at = open_box(m, UUID);
        put(m, IPTC_UUID, 16);
        put_array(env, m, (*env)->GetObjectArrayElement(env, a, i));
        close_box(m, at);
    }
    a = geto(env, self, "m_uuidData", "[Lcom/jalvavio/jp2/UUIDData;");
    for (i = 0, n = (*env)->GetArrayLength(env, a); i < n; i++) {
        jobject u = (*env)->GetObjectArrayElement(env, a, i);
        at = open_box(m, UUID);
        put_array(env, m, call(env, u, "getID", "()[B"));
        put_array(env, m, call(env, u, "getData", "()[B"));
        close_box(m, at);
    }
    a = geto(env, self, "m_uuidInfo", "[Lcom/jalvavio/jp2/UUIDInformation;");
    for (i = 0, n = (*env)->GetArrayLength(env, a); i < n && !(*env)->ExceptionCheck(env); i++) {
        jobject u = (*env)->GetObjectArrayElement(env, a, i);
        jobjectArray ids = call(env, u, "getUUIDs", "()[[B");
        jobject url = call(env, u, "getURL", "()Ljava/net/URL;");
        if ((*env)->ExceptionCheck(env)) return;
        at = open_box(m, UINF);
        sub = open_box(m, ULST);
        put16(m, (unsigned)(*env)->GetArrayLength(env, ids));
        for (j = 0; j < (*env)->GetArrayLength(env, ids); j++)
            put_array(env, m, (*env)->GetObjectArrayElement(env, ids, j));
        close_box(m, sub);
        sub = open_box(m, URL_);
        put32(m, 0); /* version and flags */
        if (url) put_array(env, m, utf8(env, call(env, url, "toString", "()Ljava/lang/String;")));
        put8(m, 0);
        close_box(m, sub);
        close_box(m, at);
    }
}

/* The reader requirements box: the features as standard features, mask length 1. */
static void rreq_box(JNIEnv *env, jobject self, buf *r)
{
    jintArray a = geto(env, self, "m_feature", "[I");
    jsize i, n = (*env)->GetArrayLength(env, a);
    size_t at;
    jint f;
    if (n == 0) return;
    at = open_box(r, RREQ);
    put8(r, 1);    /* mask length */
    put8(r, 0x80); /* fully understand aspects mask */
    put8(r, 0);    /* decode completely mask */
    put16(r, (unsigned)n);
    for (i = 0; i < n; i++) {
        (*env)->GetIntArrayRegion(env, a, i, 1, &f);
        put16(r, (unsigned)f);
        put8(r, 0x80);
    }
    put16(r, 0); /* no vendor features */
    close_box(r, at);
}

/* dpi as pixels per metre: dpi * 50 / 127 * 10^2, the numerator kept within 16 bits. */
static void ppm(int dpi, unsigned *num, int *exp)
{
    long n = (long)dpi * 50;
    *exp = 2;
    while (n > 65535) {
        n = (n + 5) / 10;
        ++*exp;
    }
    *num = (unsigned)n;
}

/* The resolution superbox with the capture resolution. */
static void res_box(JNIEnv *env, jobject self, buf *r)
{
    unsigned nv, nh;
    int ev, eh;
    size_t at = open_box(r, T('r', 'e', 's', ' ')), sub = open_box(r, T('r', 'e', 's', 'c'));
    ppm(geti(env, self, "m_resolutionVert"), &nv, &ev);
    ppm(geti(env, self, "m_resolutionHori"), &nh, &eh);
    put16(r, nv);
    put16(r, 127);
    put16(r, nh);
    put16(r, 127);
    put8(r, (unsigned)ev);
    put8(r, (unsigned)eh);
    close_box(r, sub);
    close_box(r, at);
}

/* OpenJPEG's JP2 file with the added boxes and, for JPX, the brand 'jpx '; res holds the
   ICC profile's 'colr' box, if any, then the 'res ' box. */
static void build_file(const buf *cs, int jpx, const buf *rreq, const buf *res, size_t colr, const buf *meta, buf *f)
{
    size_t off = 0, hdr, n, at;
    uint32_t type;
    f->len = 0;
    for (; next_box(cs->d, cs->len, off, &type, &hdr, &n); off += hdr + n) {
        const unsigned char *body = cs->d + off + hdr;
        if (type == FTYP && n >= 4) {
            at = open_box(f, FTYP);
            put(f, jpx ? (const unsigned char *)"jpx " : body, 4);
            put(f, body + 4, n - 4);
            close_box(f, at);
            put(f, rreq->d, rreq->len);
        } else if (type == JP2H) {
            size_t sub = 0, sh, sn;
            uint32_t st;
            at = open_box(f, JP2H);
            for (; next_box(body, n, sub, &st, &sh, &sn); sub += sh + sn)
                put(f, st == COLR && colr ? res->d : body + sub, st == COLR && colr ? colr : sh + sn);
            put(f, res->d + colr, res->len - colr);
            close_box(f, at);
        } else {
            if (type == JP2C) put(f, meta->d, meta->len);
            put(f, cs->d + off, hdr + n);
        }
    }
}

/* Encodes a copy of the image, as OpenJPEG encodes a single tile in place. */
static int encode_stream(const opj_image_t *src, opj_image_cmptparm_t *cp, opj_cparameters_t *p, int jp2, buf *out, char *err)
{
    opj_codec_t *codec = opj_create_compress(jp2 ? OPJ_CODEC_JP2 : OPJ_CODEC_J2K);
    opj_stream_t *s = mem_stream(out, 0);
    opj_image_t *image = opj_image_create(src->numcomps, cp, src->color_space);
    OPJ_UINT32 c;
    int ok;
    out->len = out->pos = 0;
    if (codec) opj_set_error_handler(codec, on_error, err);
    if (image) {
        image->x0 = src->x0;
        image->y0 = src->y0;
        image->x1 = src->x1;
        image->y1 = src->y1;
        for (c = 0; c < src->numcomps; c++) {
            image->comps[c].alpha = src->comps[c].alpha;
            memcpy(image->comps[c].data, src->comps[c].data, (size_t)src->comps[c].w * src->comps[c].h * sizeof(OPJ_INT32));
        }
    }
    ok = codec && s && image && opj_setup_encoder(codec, p, image) && opj_start_compress(codec, image, s) &&
         opj_encode(codec, s) && opj_end_compress(codec, s);
    if (s) opj_stream_destroy(s);
    if (codec) opj_destroy_codec(codec);
    if (image) opj_image_destroy(image);
    return ok && !out->bad;
}

static int pow2_floor(int v)
{
    int r = 1;
    while (r * 2 <= v) r *= 2;
    return r;
}

JNIEXPORT jlong JNICALL Java_com_jalvavio_jp2_JP2ImageEncoder_JP2Encode(JNIEnv *env, jobject self, jlong license0, jlong license1)
{
    int w = geti(env, self, "m_width"), h = geti(env, self, "m_height"), nc = geti(env, self, "m_channels");
    int bps = geti(env, self, "m_bps"), sgnd = geti(env, self, "m_isSigned");
    int format = geti(env, self, "m_fileFormat"), wavelet = geti(env, self, "m_wavelet");
    int tw = geti(env, self, "m_tileWidth"), th = geti(env, self, "m_tileHeight");
    int levels = geti(env, self, "m_levels"), prog = geti(env, self, "m_progression");
    int markers = geti(env, self, "m_packetMarkers"), cbw = geti(env, self, "m_codeBlockWidth");
    int cbh = geti(env, self, "m_codeBlockHeight");
    jlong maxBytes = (*env)->GetLongField(env, self, fid(env, self, "m_maxBytes", "J")), budget = maxBytes;
    jbyteArray icc = geto(env, self, "m_icc", "[B");
    opj_image_cmptparm_t *cp = calloc((size_t)nc, sizeof *cp);
    opj_image_t *image = NULL;
    opj_cparameters_t p;
    buf cs = {0}, file = {0}, rreq = {0}, res = {0}, meta = {0};
    char err[256] = "";
    int c, y, i, attempt, ok = 0, jp2 = format != 0, side;
    size_t colr = 0;
    jclass cls;
    jmethodID line;
    jintArray row;
    (void)license0;
    (void)license1;

    if (!cp) goto done;
    for (c = 0; c < nc; c++) {
        cp[c].dx = cp[c].dy = 1;
        cp[c].w = (OPJ_UINT32)w;
        cp[c].h = (OPJ_UINT32)h;
        cp[c].x0 = (OPJ_UINT32)geti(env, self, "m_imageX");
        cp[c].y0 = (OPJ_UINT32)geti(env, self, "m_imageY");
        cp[c].prec = (OPJ_UINT32)bps;
        cp[c].sgnd = (OPJ_UINT32)sgnd;
    }
    image = opj_image_create((OPJ_UINT32)nc, cp, geti(env, self, "m_colorSpace") == 1 ? OPJ_CLRSPC_SRGB : OPJ_CLRSPC_GRAY);
    if (!image) goto done;
    image->x0 = cp[0].x0;
    image->y0 = cp[0].y0;
    image->x1 = cp[0].x0 + (OPJ_UINT32)w;
    image->y1 = cp[0].y0 + (OPJ_UINT32)h;
    if (nc == 2 || nc == 4) image->comps[nc - 1].alpha = 1;

    /* the samples, row by row and band by band, through the encoder's own reader */
    cls = (*env)->GetObjectClass(env, self);
    line = (*env)->GetMethodID(env, cls, "getSourceSampleLine", "(IIII[I)[I");
    row = (*env)->NewIntArray(env, w);
    for (y = 0; y < h; y++) {
        for (c = 0; c < nc; c++) {
            jintArray r = (*env)->CallObjectMethod(env, self, line, 0, y, w, c, row);
            if ((*env)->ExceptionCheck(env)) goto done;
            (*env)->GetIntArrayRegion(env, r, 0, w, image->comps[c].data + (size_t)y * w);
            (*env)->DeleteLocalRef(env, r);
        }
    }
    for (c = 0; c < nc; c++) { /* two's complement in bps bits, or the low bps bits */
        OPJ_INT32 *d = image->comps[c].data;
        size_t k, n = (size_t)w * h;
        for (k = 0; k < n; k++)
            d[k] = sgnd ? (OPJ_INT32)((uint32_t)d[k] << (32 - bps)) >> (32 - bps) : (OPJ_INT32)((uint32_t)d[k] & (0xFFFFFFFFu >> (32 - bps)));
    }

    opj_set_default_encoder_parameters(&p);
    p.tcp_numlayers = geti(env, self, "m_layers");
    p.cp_disto_alloc = 1;
    p.irreversible = (wavelet == 0 || (wavelet == -1 && maxBytes != 0)) && geti(env, self, "m_quantStyle") != 0;
    if (tw > 0 && th > 0) {
        p.tile_size_on = OPJ_TRUE;
        p.cp_tdx = tw;
        p.cp_tdy = th;
        p.cp_tx0 = geti(env, self, "m_tileX");
        p.cp_ty0 = geti(env, self, "m_tileY");
    } else {
        tw = w;
        th = h;
    }
    if (levels >= 0) p.numresolution = levels + 1;
    side = tw < th ? tw : th;
    while (p.numresolution > 1 && (1 << (p.numresolution - 1)) > side) p.numresolution--;
    if (cbw > 0) p.cblockw_init = pow2_floor(cbw);
    if (cbh > 0) p.cblockh_init = pow2_floor(cbh);
    if (prog >= 0) p.prog_order = (OPJ_PROG_ORDER)prog;
    if (markers & 1) p.csty |= 0x02; /* SOP */
    if (markers & 2) p.csty |= 0x04; /* EPH */
    p.mode = geti(env, self, "m_coderOptions");

    if (jp2) {
        rreq_box(env, self, &rreq);
        if (icc && (*env)->GetArrayLength(env, icc) > 0) {
            size_t at = open_box(&res, COLR);
            put(&res, "\2\0\0", 3); /* method 2: restricted ICC profile; precedence; approximation */
            put_array(env, &res, icc);
            close_box(&res, at);
            colr = res.len;
        }
        res_box(env, self, &res);
        meta_boxes(env, self, &meta);
        if ((*env)->ExceptionCheck(env)) goto done;
    }
    /* a size limit is met by lowering the codestream's budget until the whole file fits */
    for (attempt = 0; attempt < 10; attempt++) {
        double raw = (double)w * h * nc * bps / 8, ratio = budget > 0 ? raw / (double)budget : 0;
        if (maxBytes && budget <= 0) break;
        for (i = 0; i < p.tcp_numlayers; i++) {
            double scale = (double)(1u << (p.tcp_numlayers - 1 - i));
            p.tcp_rates[i] = (float)(maxBytes ? (ratio > 1 ? ratio : 1) * scale : (i == p.tcp_numlayers - 1 ? 0 : scale));
        }
        if (!encode_stream(image, cp, &p, jp2, &cs, err)) break;
        if (jp2) build_file(&cs, format == 2, &rreq, &res, colr, &meta, &file);
        else put(&file, cs.d, cs.len);
        if (file.bad) break;
        if (!maxBytes || (jlong)file.len <= maxBytes) {
            ok = 1;
            break;
        }
        budget -= (jlong)file.len - maxBytes + budget / 50 + 1;
        file.len = 0;
    }
    if (ok) {
        jobject out = geto(env, self, "output", "Ljava/io/OutputStream;");
        jclass oc = (*env)->GetObjectClass(env, out);
        (*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, oc, "write", "([B)V"), jbytes(env, file.d, file.len));
    } else if (!*err && (cs.bad || file.bad || rreq.bad || res.bad || meta.bad || !cp || !image)) {
        snprintf(err, sizeof err, "out of memory");
    } else if (!*err) {
        snprintf(err, sizeof err, "the image does not fit in %lld bytes", (long long)maxBytes);
    }
done:
    if (!ok) throw_io(env, "JPEG 2000 encoding failed", err);
    if (image) opj_image_destroy(image);
    free(cp);
    free(cs.d);
    free(file.d);
    free(rreq.d);
    free(res.d);
    free(meta.d);
    return ok ? 0 : -1;
}

/* ---- decoding ---- */

typedef struct {
    uint32_t kind; /* box type, or IPTC */
    const unsigned char *p;
    size_t n;
} item;

/* What CreateDecoder keeps: the stream, the reduced image's origin and the metadata boxes. */
typedef struct {
    buf data;
    int jp2, reduce, reverse;
    OPJ_UINT32 x0, y0, x1, y1;
    item *items;
    int nitems;
} handle;

static OPJ_UINT32 reduced(OPJ_UINT32 v, int r) { return (OPJ_UINT32)(((uint64_t)v + (1u << r) - 1) >> r); }

/* Reads the header and, given an area on the full-resolution grid, decodes it. */
static int run_decoder(handle *h, opj_image_t **img, const OPJ_INT32 *area, char *err)
{
    opj_dparameters_t dp;
    opj_codec_t *c = opj_create_decompress(h->jp2 ? OPJ_CODEC_JP2 : OPJ_CODEC_J2K);
    buf in = h->data;
    opj_stream_t *s;
    int ok;
    in.pos = 0;
    s = mem_stream(&in, 1);
    opj_set_default_decoder_parameters(&dp);
    dp.cp_reduce = (OPJ_UINT32)h->reduce;
    if (c) opj_set_error_handler(c, on_error, err);
    ok = c && s && opj_setup_decoder(c, &dp) && opj_read_header(s, c, img);
    if (ok && area)
        ok = opj_set_decode_area(c, *img, area[0], area[1], area[2], area[3]) && opj_decode(c, s, *img) && opj_end_decompress(c, s);
    if (s) opj_stream_destroy(s);
    if (c) opj_destroy_codec(c);
    return ok;
}

/* Keeps the metadata boxes, hands out the ICC profile and marks the inquired features that
   'rreq' lists. */
static void read_boxes(JNIEnv *env, jobject self, handle *h)
{
    size_t off = 0, hdr, n;
    uint32_t type;
    jintArray feat = geto(env, self, "m_feature", "[I");
    jbooleanArray present = geto(env, self, "m_featurePresent", "[Z");
    size_t len;
    const unsigned char *jp2h = find_box(h->data.d, h->data.len, JP2H, &n);
    const unsigned char *colr = jp2h ? find_box(jp2h, n, COLR, &len) : NULL;
    if (colr && len > 3 && (colr[0] == 2 || colr[0] == 3)) /* an ICC profile */
        (*env)->SetObjectField(env, self, fid(env, self, "m_iccData", "[B"), jbytes(env, colr + 3, len - 3));
    for (; next_box(h->data.d, h->data.len, off, &type, &hdr, &n); off += hdr + n) {
        const unsigned char *p = h->data.d + off + hdr;
        if (type == UUID && n >= 16 && !memcmp(p, IPTC_UUID, 16)) type = IPTC;
        if (type == XML_ || type == JP2I || type == IPTC || (type == UUID && n >= 16) || type == UINF) {
            item *it = realloc(h->items, (size_t)(h->nitems + 1) * sizeof *it);
            if (!it) return;
            h->items = it;
            it[h->nitems].kind = type;
            it[h->nitems].p = p;
            it[h->nitems++].n = n;
        } else if (type == RREQ && feat && n >= 1) {
            size_t ml = p[0], at = 1 + 2 * ml, k, nsf;
            jsize i, nf = (*env)->GetArrayLength(env, feat);
            if (at + 2 > n) continue;
            nsf = rd16(p + at);
            for (at += 2, k = 0; k < nsf && at + 2 <= n; k++, at += 2 + ml) {
                for (i = 0; i < nf; i++) {
                    jint f;
                    jboolean yes = JNI_TRUE;
                    (*env)->GetIntArrayRegion(env, feat, i, 1, &f);
                    if ((uint32_t)f == rd16(p + at)) (*env)->SetBooleanArrayRegion(env, present, i, 1, &yes);
                }
            }
        }
    }
}

JNIEXPORT jlong JNICALL Java_com_jalvavio_jp2_JP2Image_CreateDecoder(JNIEnv *env, jobject self, jlong license0, jlong license1,
                                                                     jlong scalingFactor, jboolean reverseColorOrder)
{
    handle *h = calloc(1, sizeof *h);
    jobject in = geto(env, self, "input", "Lcom/sun/media/jai/codec/SeekableStream;");
    jclass ic = (*env)->GetObjectClass(env, in);
    jmethodID rd = (*env)->GetMethodID(env, ic, "read", "([BII)I");
    jbyteArray chunk = (*env)->NewByteArray(env, 65536);
    opj_image_t *img = NULL;
    char err[256] = "";
    (void)license0;
    (void)license1;
    if (!h || !chunk) goto fail;
    for (;;) {
        jint k = (*env)->CallIntMethod(env, in, rd, chunk, 0, 65536);
        if ((*env)->ExceptionCheck(env)) goto fail;
        if (k < 0) break;
        if (!reserve(&h->data, (size_t)k)) goto fail;
        (*env)->GetByteArrayRegion(env, chunk, 0, k, (jbyte *)h->data.d + h->data.len);
        h->data.len += (size_t)k;
    }
    h->jp2 = h->data.len >= 12 && !memcmp(h->data.d, JP2_SIGNATURE, 12);
    if (!h->jp2 && !(h->data.len >= 4 && !memcmp(h->data.d, "\xFF\x4F\xFF\x51", 4))) {
        snprintf(err, sizeof err, "not a JP2 file or JPEG 2000 codestream");
        goto fail;
    }
    h->reduce = (int)scalingFactor;
    h->reverse = reverseColorOrder;
    if (h->reduce < 0 || h->reduce > 31 || !run_decoder(h, &img, NULL, err)) goto fail;
    h->x0 = img->x0;
    h->y0 = img->y0;
    h->x1 = img->x1;
    h->y1 = img->y1;
    seti(env, self, "width", (jint)(reduced(img->x1, h->reduce) - reduced(img->x0, h->reduce)));
    seti(env, self, "height", (jint)(reduced(img->y1, h->reduce) - reduced(img->y0, h->reduce)));
    seti(env, self, "numBands", (jint)img->numcomps);
    seti(env, self, "m_bps", (jint)img->comps[0].prec);
    seti(env, self, "m_isSigned", (jint)img->comps[0].sgnd);
    opj_image_destroy(img);
    if (h->jp2) read_boxes(env, self, h);
    return (jlong)(intptr_t)h;
fail:
    if (img) opj_image_destroy(img);
    if (h) free(h->data.d);
    free(h);
    throw_io(env, "JPEG 2000 decoding failed", *err ? err : "cannot read the stream");
    return 0;
}

/* Decodes a region of the reduced image into the pixel-interleaved buffer. */
static jint decode_region(JNIEnv *env, jobject self, jlong handle_, jarray out, int shorts, jint x, jint y, jint w, jint hgt)
{
    handle *h = (handle *)(intptr_t)handle_;
    int r = h->reduce, toUnsigned = geti(env, self, "m_toUnsigned");
    OPJ_INT32 area[4];
    opj_image_t *img = NULL;
    char err[256] = "";
    jsize cap = (*env)->GetArrayLength(env, out);
    OPJ_UINT32 c, nc;
    unsigned char *dst;
    area[0] = (OPJ_INT32)((reduced(h->x0, r) + (OPJ_UINT32)x) << r);
    area[1] = (OPJ_INT32)((reduced(h->y0, r) + (OPJ_UINT32)y) << r);
    area[2] = (OPJ_INT32)((reduced(h->x0, r) + (OPJ_UINT32)(x + w)) << r);
    area[3] = (OPJ_INT32)((reduced(h->y0, r) + (OPJ_UINT32)(y + hgt)) << r);
    if (area[2] > (OPJ_INT32)h->x1) area[2] = (OPJ_INT32)h->x1;
    if (area[3] > (OPJ_INT32)h->y1) area[3] = (OPJ_INT32)h->y1;
    if (!run_decoder(h, &img, area, err)) {
        if (img) opj_image_destroy(img);
        throw_io(env, "JPEG 2000 decoding failed", err);
        return -1;
    }
    nc = img->numcomps;
    if ((int64_t)w * hgt * nc > cap) {
        opj_image_destroy(img);
        throw_io(env, "JPEG 2000 decoding failed", "the buffer is too small for the region");
        return -1;
    }
    dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
    for (c = 0; c < nc; c++) {
        opj_image_comp_t *cm = &img->comps[c];
        OPJ_UINT32 k = h->reverse ? nc - 1 - c : c, row, col;
        OPJ_INT32 shift = cm->sgnd && toUnsigned ? 1 << (cm->prec - 1) : 0;
        for (row = 0; row < cm->h && row < (OPJ_UINT32)hgt; row++) {
            for (col = 0; col < cm->w && col < (OPJ_UINT32)w; col++) {
                OPJ_INT32 v = cm->data[(size_t)row * cm->w + col] + shift;
                size_t at = ((size_t)row * w + col) * nc + k;
                if (shorts) ((jshort *)dst)[at] = (jshort)v;
                else ((jbyte *)dst)[at] = (jbyte)v;
            }
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
    opj_image_destroy(img);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_jalvavio_jp2_JP2Image_DecodeBitmap(JNIEnv *env, jobject self, jlong h, jbyteArray b, jint x, jint y, jint w, jint hgt)
{
    return decode_region(env, self, h, b, 0, x, y, w, hgt);
}

JNIEXPORT jint JNICALL Java_com_jalvavio_jp2_JP2Image_DecodeBitmapShort(JNIEnv *env, jobject self, jlong h, jshortArray b, jint x, jint y, jint w, jint hgt)
{
    return decode_region(env, self, h, b, 1, x, y, w, hgt);
}

JNIEXPORT jint JNICALL Java_com_jalvavio_jp2_JP2Image_CanDecodeRegion(JNIEnv *env, jobject self)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_com_jalvavio_jp2_JP2Image_CleanUpDecoder(JNIEnv *env, jobject self, jlong handle_)
{
    handle *h = (handle *)(intptr_t)handle_;
    free(h->data.d);
    free(h->items);
    free(h);
    return 0;
}

/* ---- metadata getters: the kept boxes of a kind, by index ---- */

static const item *nth(jlong handle_, uint32_t kind, int index)
{
    handle *h = (handle *)(intptr_t)handle_;
    int i;
    for (i = 0; i < h->nitems; i++)
        if (h->items[i].kind == kind && index-- == 0) return &h->items[i];
    return NULL;
}

static jint count(jlong handle_, uint32_t kind)
{
    jint n = 0;
    while (nth(handle_, kind, n)) n++;
    return n;
}

/* The content of a box of the kind, less the UUID in front of IPTC and UUID data. */
static jbyteArray data_of(JNIEnv *env, jlong h, uint32_t kind, jint index)
{
    const item *it = nth(h, kind, index);
    size_t skip = kind == IPTC || kind == UUID ? 16 : 0;
    return it ? jbytes(env, it->p + skip, it->n - skip) : NULL;
}

/* The 'ulst' list of a 'uinf' box and its UUID count. */
static const unsigned char *uuid_list(jlong h, jint index, jint *n)
{
    const item *it = nth(h, UINF, index);
    size_t len;
    const unsigned char *p = it ? find_box(it->p, it->n, ULST, &len) : NULL;
    *n = 0;
    if (!p || len < 2) return NULL;
    *n = (jint)rd16(p);
    if ((size_t)*n > (len - 2) / 16) *n = (jint)((len - 2) / 16);
    return p + 2;
}

JNIEXPORT jint JNICALL Java_com_jalvavio_jp2_JP2Image_GetIPNum(JNIEnv *env, jobject self, jlong h) { return count(h, JP2I); }
JNIEXPORT jbyteArray JNICALL Java_com_jalvavio_jp2_JP2Image_GetIPData(JNIEnv *env, jobject self, jlong h, jint i) { return data_of(env, h, JP2I, i); }
JNIEXPORT jint JNICALL Java_com_jalvavio_jp2_JP2Image_GetIPTCNum(JNIEnv *env, jobject self, jlong h) { return count(h, IPTC); }
JNIEXPORT jbyteArray JNICALL Java_com_jalvavio_jp2_JP2Image_GetIPTCData(JNIEnv *env, jobject self, jlong h, jint i) { return data_of(env, h, IPTC, i); }
JNIEXPORT jint JNICALL Java_com_jalvavio_jp2_JP2Image_GetXMLNum(JNIEnv *env, jobject self, jlong h) { return count(h, XML_); }
JNIEXPORT jint JNICALL Java_com_jalvavio_jp2_JP2Image_GetUUIDNum(JNIEnv *env, jobject self, jlong h) { return count(h, UUID); }
JNIEXPORT jbyteArray JNICALL Java_com_jalvavio_jp2_JP2Image_GetUUIDData(JNIEnv *env, jobject self, jlong h, jint i) { return data_of(env, h, UUID, i); }
JNIEXPORT jint JNICALL Java_com_jalvavio_jp2_JP2Image_GetUUIDInfoNum(JNIEnv *env, jobject self, jlong h) { return count(h, UINF); }

JNIEXPORT jstring JNICALL Java_com_jalvavio_jp2_JP2Image_GetXMLData(JNIEnv *env, jobject self, jlong h, jint i)
{
    const item *it = nth(h, XML_, i);
    return it ? jstr(env, it->p, it->n) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_jalvavio_jp2_JP2Image_GetUUIDId(JNIEnv *env, jobject self, jlong h, jint i)
{
    const item *it = nth(h, UUID, i);
    return it ? jbytes(env, it->p, 16) : NULL;
}

JNIEXPORT jint JNICALL Java_com_jalvavio_jp2_JP2Image_GetUUIDInfoDataIdNum(JNIEnv *env, jobject self, jlong h, jint i)
{
    jint n;
    uuid_list(h, i, &n);
    return n;
}

JNIEXPORT jbyteArray JNICALL Java_com_jalvavio_jp2_JP2Image_GetUUIDInfoDataId(JNIEnv *env, jobject self, jlong h, jint i, jint id)
{
    jint n;
    const unsigned char *p = uuid_list(h, i, &n);
    return id >= 0 && id < n ? jbytes(env, p + 16 * id, 16) : NULL;
}

/* The URL of a 'uinf' box: the 'url ' box's string after its version and flags. */
JNIEXPORT jstring JNICALL Java_com_jalvavio_jp2_JP2Image_GetUUIDInfoData(JNIEnv *env, jobject self, jlong h, jint i)
{
    const item *it = nth(h, UINF, i);
    size_t len, n = 0;
    const unsigned char *p = it ? find_box(it->p, it->n, URL_, &len) : NULL;
    if (!p || len < 4) return jstr(env, (const unsigned char *)"", 0);
    while (4 + n < len && p[4 + n]) n++;
    return jstr(env, p + 4, n);
}
