/*
 * Stand-in for the native measurement engine (libstepview_measure.so): reads ISO-10303-21 text only
 * (entity counts, CARTESIAN_POINT bounding box, PRODUCT names) and computes point geometry exactly;
 * it has no B-rep kernel, so model-bound measures are straight point-to-point distances.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <jni.h>
#include <locale.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PI 3.14159265358979323846

/* ---------- model summary kept per handle ---------- */

typedef struct {
    char id[24]; /* PRODUCT entity id, e.g. "#4" */
    char *name;  /* PRODUCT name as written in the file */
} product_t;

typedef struct model {
    struct model *next;
    jlong handle;
    long faces, edges, points;
    double min[3], max[3];
    product_t *parts;
    size_t nparts;
} model_t;

static pthread_mutex_t models_lock = PTHREAD_MUTEX_INITIALIZER;
static model_t *models;
static jlong next_handle = 1;
static locale_t c_locale; /* numbers are read and written with '.' whatever the process locale */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm; (void) reserved;
    c_locale = newlocale(LC_ALL_MASK, "C", (locale_t) 0);
    return JNI_VERSION_1_6;
}

static void model_free(model_t *m) {
    if (!m) return;
    for (size_t i = 0; i < m->nparts; i++) free(m->parts[i].name);
    free(m->parts);
    free(m);
}

/* Finds an open model and returns with models_lock held (also when there is none). */
static model_t *lock_model(jlong h) {
    pthread_mutex_lock(&models_lock);
    model_t *m = models;
    while (m && m->handle != h) m = m->next;
    return m;
}

/* ---------- ISO-10303-21 reading ---------- */

typedef struct { const char *p; size_t n; } span_t;

/* Splits the text inside one pair of parentheses into its top-level arguments. */
static size_t split_args(const char *s, size_t n, span_t *out, size_t max) {
    size_t count = 0, start = 0;
    int depth = 0, in_str = 0;
    for (size_t i = 0; i <= n; i++) {
        char c = i < n ? s[i] : ',';
        if (c == '\'') in_str = !in_str; /* '' inside a string toggles twice */
        else if (in_str) continue;
        else if (c == '(') depth++;
        else if (c == ')') depth--;
        else if (c == ',' && depth == 0) {
            if (count < max) {
                size_t a = start, e = i;
                while (a < e && isspace((unsigned char) s[a])) a++;
                while (e > a && isspace((unsigned char) s[e - 1])) e--;
                out[count] = (span_t) {s + a, e - a};
            }
            count++;
            start = i + 1;
        }
    }
    return count;
}

static int kw_is(const char *s, size_t n, const char *kw) { return strlen(kw) == n && memcmp(s, kw, n) == 0; }

static void add_part(model_t *m, const char *id, size_t idn, span_t name) {
    product_t *p = realloc(m->parts, (m->nparts + 1) * sizeof *p);
    if (!p) return;
    m->parts = p;
    p += m->nparts;
    snprintf(p->id, sizeof p->id, "%.*s", (int) idn, id);
    if ((p->name = strndup(name.p + 1, name.n - 2))) m->nparts++;
}

/* "(x,y,z)" of a CARTESIAN_POINT; 2-D points (parameter space) have no place in the box. */
static void add_point(model_t *m, const char *s) {
    double v[3];
    char *e;
    for (int q = 0; q < 3; q++, s = e + 1) {
        v[q] = strtod(s, &e);
        if (e == s || !isfinite(v[q])) return;
        while (isspace((unsigned char) *e)) e++;
        if (*e != (q < 2 ? ',' : ')')) return;
    }
    for (int q = 0; q < 3; q++) {
        if (m->points == 0 || v[q] < m->min[q]) m->min[q] = v[q];
        if (m->points == 0 || v[q] > m->max[q]) m->max[q] = v[q];
    }
    m->points++;
}

/* One simple entity instance "#12=TYPE(...)"; complex instances "#12=(A(..)B(..))" are passed over. */
static void read_entity(model_t *m, const char *s, size_t n) {
    const char *end = s + n, *kw = memchr(s, '=', n), *open;
    size_t idn = 1;
    while (idn < n && isdigit((unsigned char) s[idn])) idn++;
    if (!kw || end[-1] != ')') return;
    for (kw++; kw < end && isspace((unsigned char) *kw); kw++) {}
    for (open = kw; open < end && (isalnum((unsigned char) *open) || *open == '_' || *open == '-'); open++) {}
    size_t kwn = (size_t) (open - kw);
    while (open < end && isspace((unsigned char) *open)) open++;
    if (kwn == 0 || open >= end || *open != '(') return;
    span_t a[2];
    size_t c = split_args(open + 1, (size_t) (end - open - 2), a, 2);
    if (kw_is(kw, kwn, "ADVANCED_FACE")) m->faces++;
    else if (kw_is(kw, kwn, "EDGE_CURVE")) m->edges++;
    else if (kw_is(kw, kwn, "PRODUCT"))
        add_part(m, s, idn, c >= 2 && a[1].n >= 2 && a[1].p[0] == '\'' ? a[1] : (span_t) {"''", 2});
    else if (kw_is(kw, kwn, "CARTESIAN_POINT") && c == 2 && a[1].n > 0 && a[1].p[0] == '(') add_point(m, a[1].p + 1);
}

/* Reads the file statement by statement (';' outside strings; comments dropped). Returns NULL when the
 * file cannot be read or does not begin with ISO-10303-21. */
static model_t *read_step(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    rewind(f);
    char *t = size >= 0 ? malloc((size_t) size + 1) : NULL;
    size_t len = t ? fread(t, 1, (size_t) size, f) : 0, w = 0, start = 0, statements = 0;
    fclose(f);
    model_t *m = t ? calloc(1, sizeof *m) : NULL;
    int in_str = 0, ok = m != NULL;
    if (t) t[len] = 0;
    for (size_t i = 0; ok && i < len; i++) {
        if (!in_str && t[i] == '/' && t[i + 1] == '*') {
            char *e = strstr(t + i + 2, "*/");
            i = e ? (size_t) (e - t) + 1 : len;
            continue;
        }
        char c = t[w++] = t[i]; /* the text without comments is gathered at the front */
        if (c == '\'') in_str = !in_str;
        if (in_str || c != ';') continue;
        const char *s = t + start;
        size_t n = w - 1 - start;
        while (n > 0 && isspace((unsigned char) *s)) { s++; n--; }
        while (n > 0 && isspace((unsigned char) s[n - 1])) n--;
        if (statements++ == 0) ok = n == 12 && memcmp(s, "ISO-10303-21", 12) == 0;
        else if (n > 0 && *s == '#') read_entity(m, s, n);
        start = w;
    }
    free(t);
    if (ok && statements > 0) return m;
    model_free(m);
    return NULL;
}

/* ---------- JSON answers ---------- */

/* v as JSON: the shortest of %.15g / %.17g that reads back the same, with '.' as separator. */
static const char *fmt(char *t, double v) {
    locale_t old = uselocale(c_locale);
    snprintf(t, 32, "%.15g", v == 0 ? 0.0 : v); /* no "-0" */
    if (strtod(t, NULL) != v) snprintf(t, 32, "%.17g", v);
    uselocale(old);
    return t;
}

__attribute__((format(printf, 2, 3))) static jstring json(JNIEnv *env, const char *format, ...) {
    char t[256];
    va_list a;
    va_start(a, format);
    vsnprintf(t, sizeof t, format, a);
    va_end(a);
    return (*env)->NewStringUTF(env, t);
}

static jstring error_json(JNIEnv *env, const char *code) { return json(env, "{\"error\":\"%s\"}", code); }

/* A pure-geometry answer {"<key>":v}; a value that is not finite fails. */
static jstring measure(JNIEnv *env, const char *key, double v) {
    char t[32];
    return isfinite(v) ? json(env, "{\"%s\":%s}", key, fmt(t, v)) : error_json(env, "MEASURE_FAILED");
}

/* Closes a memory stream and hands its text to Java (an error when the model was not found). */
static jstring stream_out(JNIEnv *env, FILE *o, char **text, int found) {
    if (o) fclose(o);
    jstring r = !found ? error_json(env, "BAD_HANDLE") : o && *text ? (*env)->NewStringUTF(env, *text) : error_json(env, "MEASURE_FAILED");
    free(*text);
    return r;
}

static double dot3(const double *a, const double *b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }

static void cross3(const double *a, const double *b, double *o) {
    o[0] = a[1] * b[2] - a[2] * b[1];
    o[1] = a[2] * b[0] - a[0] * b[2];
    o[2] = a[0] * b[1] - a[1] * b[0];
}

static double norm3(const double *a) { return hypot(hypot(a[0], a[1]), a[2]); }

/* Part id (PRODUCT entity id) for a preferred part index; -1 or out of range picks the first part. */
static const char *part_id(const model_t *m, jint prefer) {
    if (m->nparts == 0) return "";
    return m->parts[prefer >= 0 && (size_t) prefer < m->nparts ? (size_t) prefer : 0].id;
}

#define P(name) Java_com_priravia_engine_measure_MeasurementEngine_##name

JNIEXPORT jlong JNICALL P(nativeOpen)(JNIEnv *env, jobject thiz, jstring jpath) {
    (void) thiz;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path) return 0;
    locale_t old = uselocale(c_locale);
    model_t *m = read_step(path);
    uselocale(old);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!m) return 0;
    pthread_mutex_lock(&models_lock);
    jlong h = m->handle = next_handle++;
    m->next = models;
    models = m;
    pthread_mutex_unlock(&models_lock);
    return h;
}

JNIEXPORT void JNICALL P(nativeClose)(JNIEnv *env, jobject thiz, jlong h) {
    (void) env; (void) thiz;
    pthread_mutex_lock(&models_lock);
    model_t **at = &models;
    while (*at && (*at)->handle != h) at = &(*at)->next;
    model_t *gone = *at;
    if (gone) *at = gone->next;
    pthread_mutex_unlock(&models_lock);
    model_free(gone);
}

JNIEXPORT jstring JNICALL P(nativeStats)(JNIEnv *env, jobject thiz, jlong h) {
    (void) thiz;
    model_t *m = lock_model(h);
    jstring r = !m ? error_json(env, "BAD_HANDLE")
        : json(env, "{\"partCount\":%zu,\"faceCount\":%ld,\"edgeCount\":%ld}", m->nparts, m->faces, m->edges);
    pthread_mutex_unlock(&models_lock);
    return r;
}

/* Area and volume of the model's bounding box (0 without points). */
JNIEXPORT jstring JNICALL P(nativeProperties)(JNIEnv *env, jobject thiz, jlong h) {
    (void) thiz;
    double s[3] = {0, 0, 0};
    model_t *m = lock_model(h);
    for (int q = 0; m && m->points > 0 && q < 3; q++) s[q] = m->max[q] - m->min[q];
    pthread_mutex_unlock(&models_lock);
    double area = 2 * (s[0] * s[1] + s[1] * s[2] + s[2] * s[0]), volume = s[0] * s[1] * s[2];
    char a[32], v[32];
    if (!m) return error_json(env, "BAD_HANDLE");
    if (!isfinite(area) || !isfinite(volume)) return error_json(env, "MEASURE_FAILED");
    return json(env, "{\"area\":%s,\"volume\":%s}", fmt(a, area), fmt(v, volume));
}

JNIEXPORT jstring JNICALL P(nativeTree)(JNIEnv *env, jobject thiz, jlong h) {
    (void) thiz;
    char *text = NULL;
    size_t size;
    FILE *o = open_memstream(&text, &size);
    model_t *m = lock_model(h);
    if (m && o) {
        fputs("{\"children\":[", o);
        for (size_t i = 0; i < m->nparts; i++) {
            fprintf(o, "%s{\"id\":\"%s\",\"name\":\"", i ? "," : "", m->parts[i].id);
            /* plain ASCII, so NewStringUTF always takes it */
            for (const unsigned char *c = (const unsigned char *) m->parts[i].name; *c; c++)
                fprintf(o, *c < 0x20 || *c >= 0x7f || *c == '"' || *c == '\\' ? "\\u%04x" : "%c", *c);
            fputs("\"}", o);
        }
        fputs("]}", o);
    }
    pthread_mutex_unlock(&models_lock);
    return stream_out(env, o, &text, m != NULL);
}

JNIEXPORT jstring JNICALL P(nativePointDistance)(JNIEnv *env, jobject thiz, jdouble x1, jdouble y1, jdouble z1,
                                                  jdouble x2, jdouble y2, jdouble z2) {
    (void) thiz;
    double d[3] = {x2 - x1, y2 - y1, z2 - z1};
    return measure(env, "distance", norm3(d));
}

JNIEXPORT jstring JNICALL P(nativeAngle)(JNIEnv *env, jobject thiz, jdouble x1, jdouble y1, jdouble z1,
                                          jdouble x2, jdouble y2, jdouble z2, jdouble x3, jdouble y3, jdouble z3) {
    (void) thiz;
    double u[3] = {x1 - x2, y1 - y2, z1 - z2}, v[3] = {x3 - x2, y3 - y2, z3 - z2}, c[3];
    double nu = norm3(u), nv = norm3(v);
    if (nu == 0.0 || nv == 0.0) return error_json(env, "COINCIDENT_POINTS");
    /* atan2 of |u x v| and u.v stays exact near 0 and 180 degrees, unlike acos; unit vectors keep it finite */
    for (int q = 0; q < 3; q++) { u[q] /= nu; v[q] /= nv; }
    cross3(u, v, c);
    return measure(env, "angle", atan2(norm3(c), dot3(u, v)) * 180.0 / PI);
}

JNIEXPORT jstring JNICALL P(nativeRadius)(JNIEnv *env, jobject thiz, jdouble x1, jdouble y1, jdouble z1,
                                           jdouble x2, jdouble y2, jdouble z2, jdouble x3, jdouble y3, jdouble z3) {
    (void) thiz;
    /* circumradius: with a = p1 - p3, b = p2 - p3, r = |a| |b| |a - b| / (2 |a x b|) */
    double a[3] = {x1 - x3, y1 - y3, z1 - z3}, b[3] = {x2 - x3, y2 - y3, z2 - z3};
    double amb[3] = {a[0] - b[0], a[1] - b[1], a[2] - b[2]}, axb[3];
    cross3(a, b, axb);
    double na = norm3(a), nb = norm3(b), nx = norm3(axb);
    if (!(nx > 1e-12 * na * nb)) return error_json(env, "COLLINEAR_POINTS");
    return measure(env, "radius", na * nb * norm3(amb) / (2 * nx));
}

/* The model-bound measures: the handle must be open; the answer is the straight distance between
 * the two picked points, tagged with the ids of the preferred parts. */
static jstring bound_measure(JNIEnv *env, jlong h, const char *kind, double x1, double y1, double z1,
                             double x2, double y2, double z2, jint preferA, jint preferB, int single) {
    double d[3] = {x2 - x1, y2 - y1, z2 - z1}, dist = norm3(d);
    char t[32];
    model_t *m = lock_model(h);
    jstring r = !m ? error_json(env, "BAD_HANDLE") : !isfinite(dist) ? error_json(env, "MEASURE_FAILED")
        : single ? json(env, "{\"kind\":\"%s\",\"distance\":%s,\"partId\":\"%s\"}", kind, fmt(t, dist), part_id(m, preferA))
        : json(env, "{\"kind\":\"%s\",\"distance\":%s,\"partIdA\":\"%s\",\"partIdB\":\"%s\"}", kind, fmt(t, dist),
               part_id(m, preferA), part_id(m, preferB));
    pthread_mutex_unlock(&models_lock);
    return r;
}

JNIEXPORT jstring JNICALL P(nativePointFace)(JNIEnv *env, jobject thiz, jlong h, jdouble x, jdouble y, jdouble z,
                                              jdouble tx, jdouble ty, jdouble tz, jint targetPart) {
    (void) thiz;
    return bound_measure(env, h, "pointface", x, y, z, tx, ty, tz, targetPart, -1, 1);
}

JNIEXPORT jstring JNICALL P(nativeFaceFace)(JNIEnv *env, jobject thiz, jlong h, jdouble x1, jdouble y1, jdouble z1,
                                             jdouble x2, jdouble y2, jdouble z2, jint preferPartA, jint preferPartB) {
    (void) thiz;
    return bound_measure(env, h, "faceface", x1, y1, z1, x2, y2, z2, preferPartA, preferPartB, 0);
}

JNIEXPORT jstring JNICALL P(nativeEdgeEdge)(JNIEnv *env, jobject thiz, jlong h, jdouble x1, jdouble y1, jdouble z1,
                                             jdouble x2, jdouble y2, jdouble z2, jint preferPartA, jint preferPartB) {
    (void) thiz;
    return bound_measure(env, h, "edgeedge", x1, y1, z1, x2, y2, z2, preferPartA, preferPartB, 0);
}

JNIEXPORT jstring JNICALL P(nativeEdgePoint)(JNIEnv *env, jobject thiz, jlong h, jdouble x1, jdouble y1, jdouble z1,
                                              jdouble x2, jdouble y2, jdouble z2, jint preferPartA, jint preferPartB) {
    (void) thiz;
    return bound_measure(env, h, "edgepoint", x1, y1, z1, x2, y2, z2, preferPartA, preferPartB, 0);
}

/* points: flat x,y,z triples; meshCount: how many of them to use (capped at what the array holds).
 * Each point is attributed to the model's part when it lies in the model's bounding box (else null). */
JNIEXPORT jstring JNICALL P(nativeAttributePoints)(JNIEnv *env, jobject thiz, jlong h, jdoubleArray pts, jint meshCount) {
    (void) thiz;
    jsize n = (*env)->GetArrayLength(env, pts) / 3;
    if (meshCount >= 0 && meshCount < n) n = meshCount;
    jdouble *v = (*env)->GetDoubleArrayElements(env, pts, NULL);
    if (!v) return NULL; /* OutOfMemoryError pending */
    char *text = NULL;
    size_t size;
    FILE *o = open_memstream(&text, &size);
    long inside = 0;
    model_t *m = lock_model(h);
    if (m && o) {
        fputs("{\"points\":[", o);
        for (jsize i = 0; i < n; i++) {
            const double *p = v + 3 * (size_t) i;
            int in = m->points > 0;
            for (int q = 0; q < 3; q++) in = in && p[q] >= m->min[q] && p[q] <= m->max[q];
            inside += in;
            if (i) fputc(',', o);
            if (in) fprintf(o, "\"%s\"", part_id(m, -1));
            else fputs("null", o);
        }
        fprintf(o, "],\"count\":%ld,\"insideCount\":%ld}", (long) n, inside);
    }
    pthread_mutex_unlock(&models_lock);
    (*env)->ReleaseDoubleArrayElements(env, pts, v, JNI_ABORT);
    return stream_out(env, o, &text, m != NULL);
}
