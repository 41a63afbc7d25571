/*
 * Stand-in for the native measurement engine (libstepview_measure.so): reads ISO-10303-21 text only
 * (entity counts, CARTESIAN_POINT bounding box, PRODUCT names) and computes point geometry exactly;
 * it has no B-rep kernel, so model-bound measures are straight point-to-point distances.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <locale.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PI 3.14159265358979323846

/* ---------- growable text buffer ---------- */

typedef struct {
    char *p;
    size_t len, cap;
    int failed;
} buf_t;

static void buf_reserve(buf_t *b, size_t extra) {
    if (b->failed || b->len + extra + 1 <= b->cap) return;
    size_t cap = b->cap ? b->cap : 256;
    while (cap < b->len + extra + 1) cap *= 2;
    char *n = realloc(b->p, cap);
    if (!n) { b->failed = 1; return; }
    b->p = n;
    b->cap = cap;
}

static void buf_putn(buf_t *b, const char *s, size_t n) {
    buf_reserve(b, n);
    if (b->failed) return;
    memcpy(b->p + b->len, s, n);
    b->len += n;
    b->p[b->len] = 0;
}

static void buf_puts(buf_t *b, const char *s) { buf_putn(b, s, strlen(s)); }
static void buf_putc(buf_t *b, char c) { buf_putn(b, &c, 1); }

/* ---------- locale-independent numbers ---------- */

static locale_t c_locale;
static pthread_once_t c_locale_once = PTHREAD_ONCE_INIT;

static void make_c_locale(void) { c_locale = newlocale(LC_ALL_MASK, "C", (locale_t) 0); }

static locale_t get_c_locale(void) {
    pthread_once(&c_locale_once, make_c_locale);
    return c_locale;
}

static double parse_real(const char *s, char **end) { return strtod_l(s, end, get_c_locale()); }

/* Shortest of %.15g/%.17g that reads back to the same value, always with '.' as separator.
 * A non-finite value is written as null, so the output never holds NaN or Inf. */
static void buf_num(buf_t *b, double v) {
    char tmp[64];
    if (!isfinite(v)) { buf_puts(b, "null"); return; }
    if (v == 0.0) v = 0.0; /* no "-0" */
    locale_t old = uselocale(get_c_locale());
    snprintf(tmp, sizeof tmp, "%.15g", v);
    if (strtod(tmp, NULL) != v) snprintf(tmp, sizeof tmp, "%.17g", v);
    uselocale(old);
    buf_puts(b, tmp);
}

static void buf_long(buf_t *b, long long v) {
    char tmp[32];
    snprintf(tmp, sizeof tmp, "%lld", v);
    buf_puts(b, tmp);
}

static void buf_key(buf_t *b, const char *k) {
    if (b->len > 0 && b->p[b->len - 1] != '{' && b->p[b->len - 1] != '[') buf_putc(b, ',');
    buf_putc(b, '"');
    buf_puts(b, k);
    buf_puts(b, "\":");
}

static void buf_code_point(buf_t *b, uint32_t cp) {
    char tmp[16];
    if (cp > 0x10FFFF || (cp >= 0xD800 && cp <= 0xDFFF)) cp = 0xFFFD;
    if (cp >= 0x10000) {
        cp -= 0x10000;
        snprintf(tmp, sizeof tmp, "\\u%04x\\u%04x", 0xD800 + (cp >> 10), 0xDC00 + (cp & 0x3FF));
    } else {
        snprintf(tmp, sizeof tmp, "\\u%04x", cp);
    }
    buf_puts(b, tmp);
}

/* JSON string in pure ASCII (\u escapes for the rest), so NewStringUTF always accepts it.
 * The input is read as UTF-8; a byte that is not part of a valid sequence is taken as Latin-1. */
static void buf_str(buf_t *b, const char *s, size_t n) {
    buf_putc(b, '"');
    for (size_t i = 0; i < n;) {
        unsigned char c = (unsigned char) s[i];
        if (c < 0x80) {
            if (c == '"' || c == '\\') { buf_putc(b, '\\'); buf_putc(b, (char) c); }
            else if (c == '\n') buf_puts(b, "\\n");
            else if (c == '\r') buf_puts(b, "\\r");
            else if (c == '\t') buf_puts(b, "\\t");
            else if (c < 0x20 || c == 0x7f) buf_code_point(b, c);
            else buf_putc(b, (char) c);
            i++;
            continue;
        }
        int extra = c >= 0xF0 && c <= 0xF4 ? 3 : c >= 0xE0 ? 2 : c >= 0xC2 && c <= 0xDF ? 1 : -1;
        uint32_t cp = extra == 3 ? c & 0x07 : extra == 2 ? c & 0x0F : c & 0x1F;
        int ok = extra > 0 && i + (size_t) extra < n;
        for (int k = 1; ok && k <= extra; k++) {
            unsigned char d = (unsigned char) s[i + k];
            if ((d & 0xC0) != 0x80) ok = 0;
            else cp = (cp << 6) | (d & 0x3F);
        }
        if (ok && ((extra == 2 && cp < 0x800) || (extra == 3 && cp < 0x10000))) ok = 0;
        if (ok) { buf_code_point(b, cp); i += (size_t) extra + 1; }
        else { buf_code_point(b, c); i++; }
    }
    buf_putc(b, '"');
}

static void buf_cstr(buf_t *b, const char *s) { buf_str(b, s, strlen(s)); }

static void buf_vec(buf_t *b, const double *v) {
    buf_putc(b, '[');
    buf_num(b, v[0]); buf_putc(b, ',');
    buf_num(b, v[1]); buf_putc(b, ',');
    buf_num(b, v[2]);
    buf_putc(b, ']');
}

/* ---------- model summary kept per handle ---------- */

typedef struct {
    char *id;   /* entity id, e.g. "#7" */
    char *name; /* decoded PRODUCT name */
} product_t;

typedef struct {
    jlong handle;
    char *path;
    long products, faces, edges, solids, points, entities;
    double min[3], max[3];
    product_t *parts;
    size_t nparts, capparts;
} model_t;

static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;
static model_t **table;
static size_t table_len, table_cap;
static jlong next_handle = 1;

static void model_free(model_t *m) {
    if (!m) return;
    for (size_t i = 0; i < m->nparts; i++) { free(m->parts[i].id); free(m->parts[i].name); }
    free(m->parts);
    free(m->path);
    free(m);
}

/* Caller holds table_lock. */
static model_t *model_find(jlong h) {
    if (h == 0) return NULL;
    for (size_t i = 0; i < table_len; i++)
        if (table[i]->handle == h) return table[i];
    return NULL;
}

/* ---------- ISO-10303-21 reading ---------- */

/* Decodes a STEP string literal body (between the quotes) into UTF-8: '' -> ', \\ -> \,
 * \X2\hhhh..\X0\ and \X4\hhhhhhhh..\X0\ (UCS), \X\hh (Latin-1), \S\c (c + 128). */
static int hexval(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

static void utf8_put(buf_t *b, uint32_t cp) {
    char t[4];
    if (cp < 0x80) { t[0] = (char) cp; buf_putn(b, t, 1); }
    else if (cp < 0x800) { t[0] = (char) (0xC0 | (cp >> 6)); t[1] = (char) (0x80 | (cp & 0x3F)); buf_putn(b, t, 2); }
    else if (cp < 0x10000) {
        t[0] = (char) (0xE0 | (cp >> 12)); t[1] = (char) (0x80 | ((cp >> 6) & 0x3F));
        t[2] = (char) (0x80 | (cp & 0x3F)); buf_putn(b, t, 3);
    } else if (cp <= 0x10FFFF) {
        t[0] = (char) (0xF0 | (cp >> 18)); t[1] = (char) (0x80 | ((cp >> 12) & 0x3F));
        t[2] = (char) (0x80 | ((cp >> 6) & 0x3F)); t[3] = (char) (0x80 | (cp & 0x3F)); buf_putn(b, t, 4);
    }
}

static int read_hex(const char *s, size_t n, size_t at, int digits, uint32_t *out) {
    uint32_t v = 0;
    if (at + (size_t) digits > n) return 0;
    for (int k = 0; k < digits; k++) {
        int h = hexval(s[at + k]);
        if (h < 0) return 0;
        v = (v << 4) | (uint32_t) h;
    }
    *out = v;
    return 1;
}

static char *step_string_decode(const char *s, size_t n) {
    buf_t b = {0};
    buf_reserve(&b, n);
    for (size_t i = 0; i < n;) {
        uint32_t v;
        if (s[i] == '\'' && i + 1 < n && s[i + 1] == '\'') { buf_putc(&b, '\''); i += 2; continue; }
        if (s[i] == '\\' && i + 1 < n && s[i + 1] == '\\') { buf_putc(&b, '\\'); i += 2; continue; }
        if (s[i] == '\\' && i + 3 < n && s[i + 1] == 'X' && (s[i + 2] == '2' || s[i + 2] == '4') && s[i + 3] == '\\') {
            int digits = s[i + 2] == '2' ? 4 : 8;
            size_t j = i + 4;
            while (read_hex(s, n, j, digits, &v)) {
                if (digits == 4 && v >= 0xD800 && v <= 0xDBFF) {
                    uint32_t lo;
                    if (read_hex(s, n, j + 4, 4, &lo) && lo >= 0xDC00 && lo <= 0xDFFF) {
                        v = 0x10000 + ((v - 0xD800) << 10) + (lo - 0xDC00);
                        j += 4;
                    }
                }
                utf8_put(&b, v);
                j += (size_t) digits;
            }
            if (j + 3 < n && s[j] == '\\' && s[j + 1] == 'X' && s[j + 2] == '0' && s[j + 3] == '\\') j += 4;
            i = j;
            continue;
        }
        if (s[i] == '\\' && i + 2 < n && s[i + 1] == 'X' && s[i + 2] == '\\' && read_hex(s, n, i + 3, 2, &v)) {
            utf8_put(&b, v);
            i += 5;
            continue;
        }
        if (s[i] == '\\' && i + 3 < n && s[i + 1] == 'S' && s[i + 2] == '\\') {
            utf8_put(&b, (uint32_t) (unsigned char) s[i + 3] + 128u);
            i += 4;
            continue;
        }
        buf_putc(&b, s[i]);
        i++;
    }
    if (b.failed) { free(b.p); return NULL; }
    if (!b.p) return strdup("");
    return b.p;
}

typedef struct { const char *p; size_t n; } span_t;

/* Splits the text inside one pair of parentheses into its top-level arguments. */
static size_t split_args(const char *s, size_t n, span_t *out, size_t max) {
    size_t count = 0, start = 0;
    int depth = 0, in_str = 0;
    for (size_t i = 0; i <= n; i++) {
        char c = i < n ? s[i] : ',';
        if (in_str) {
            if (c == '\'') { if (i + 1 < n && s[i + 1] == '\'') i++; else in_str = 0; }
            continue;
        }
        if (c == '\'') in_str = 1;
        else if (c == '(') depth++;
        else if (c == ')') depth--;
        else if (c == ',' && depth == 0) {
            if (count < max) {
                size_t a = start, e = i;
                while (a < e && (s[a] == ' ' || s[a] == '\t' || s[a] == '\r' || s[a] == '\n')) a++;
                while (e > a && (s[e - 1] == ' ' || s[e - 1] == '\t' || s[e - 1] == '\r' || s[e - 1] == '\n')) e--;
                out[count].p = s + a;
                out[count].n = e - a;
            }
            count++;
            start = i + 1;
        }
    }
    return count;
}

static int is_kw_char(char c) {
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-';
}

static int kw_is(const char *s, size_t n, const char *kw) { return strlen(kw) == n && memcmp(s, kw, n) == 0; }

/* Finds the matching ')' of the '(' at s[open]; returns its index or n. */
static size_t match_paren(const char *s, size_t n, size_t open) {
    int depth = 0, in_str = 0;
    for (size_t i = open; i < n; i++) {
        char c = s[i];
        if (in_str) {
            if (c == '\'') { if (i + 1 < n && s[i + 1] == '\'') i++; else in_str = 0; }
            continue;
        }
        if (c == '\'') in_str = 1;
        else if (c == '(') depth++;
        else if (c == ')' && --depth == 0) return i;
    }
    return n;
}

static int add_part(model_t *m, const char *id, size_t idn, char *name) {
    if (m->nparts == m->capparts) {
        size_t cap = m->capparts ? m->capparts * 2 : 8;
        product_t *n = realloc(m->parts, cap * sizeof *n);
        if (!n) return 0;
        m->parts = n;
        m->capparts = cap;
    }
    char *idc = malloc(idn + 1);
    if (!idc) return 0;
    memcpy(idc, id, idn);
    idc[idn] = 0;
    m->parts[m->nparts].id = idc;
    m->parts[m->nparts].name = name;
    m->nparts++;
    return 1;
}

/* One entity instance "#12=TYPE(...)" or "#12=(A(..)B(..))" of the DATA section. */
static int handle_entity(model_t *m, const char *s, size_t n) {
    size_t i = 1;
    while (i < n && s[i] >= '0' && s[i] <= '9') i++;
    size_t idn = i;
    while (i < n && (s[i] == ' ' || s[i] == '\t' || s[i] == '\r' || s[i] == '\n')) i++;
    if (i >= n || s[i] != '=') return 1;
    i++;
    while (i < n && (s[i] == ' ' || s[i] == '\t' || s[i] == '\r' || s[i] == '\n')) i++;
    m->entities++;
    if (i < n && s[i] == '(') { /* complex instance: count the partial types at depth 1 */
        size_t end = match_paren(s, n, i);
        for (size_t j = i + 1; j < end;) {
            while (j < end && !is_kw_char(s[j])) j++;
            size_t k = j;
            while (k < end && is_kw_char(s[k])) k++;
            if (k == j) break;
            if (kw_is(s + j, k - j, "ADVANCED_FACE")) m->faces++;
            else if (kw_is(s + j, k - j, "EDGE_CURVE")) m->edges++;
            else if (kw_is(s + j, k - j, "MANIFOLD_SOLID_BREP")) m->solids++;
            while (k < end && s[k] != '(') k++;
            j = k < end ? match_paren(s, end, k) + 1 : end;
        }
        return 1;
    }
    size_t k = i;
    while (k < n && is_kw_char(s[k])) k++;
    const char *kw = s + i;
    size_t kwn = k - i;
    while (k < n && s[k] != '(') k++;
    if (k >= n) return 1;
    size_t close = match_paren(s, n, k);
    const char *args = s + k + 1;
    size_t argn = close > k ? close - k - 1 : 0;
    span_t a[4];
    if (kw_is(kw, kwn, "ADVANCED_FACE")) m->faces++;
    else if (kw_is(kw, kwn, "EDGE_CURVE")) m->edges++;
    else if (kw_is(kw, kwn, "MANIFOLD_SOLID_BREP")) m->solids++;
    else if (kw_is(kw, kwn, "PRODUCT")) {
        m->products++;
        size_t c = split_args(args, argn, a, 4);
        char *name = NULL;
        if (c >= 2 && a[1].n >= 2 && a[1].p[0] == '\'') name = step_string_decode(a[1].p + 1, a[1].n - 2);
        else if (c >= 1 && a[0].n >= 2 && a[0].p[0] == '\'') name = step_string_decode(a[0].p + 1, a[0].n - 2);
        else name = strdup("");
        if (!name || !add_part(m, s, idn, name)) { free(name); return 0; }
    } else if (kw_is(kw, kwn, "CARTESIAN_POINT")) {
        size_t c = split_args(args, argn, a, 2);
        if (c == 2 && a[1].n >= 2 && a[1].p[0] == '(') {
            span_t xyz[4];
            size_t d = split_args(a[1].p + 1, a[1].n - 2, xyz, 4);
            if (d == 3) { /* 2-D points (parameter space) have no place in the box */
                double v[3];
                for (int q = 0; q < 3; q++) {
                    char tmp[64], *end;
                    size_t len = xyz[q].n < sizeof tmp - 1 ? xyz[q].n : sizeof tmp - 1;
                    memcpy(tmp, xyz[q].p, len);
                    tmp[len] = 0;
                    v[q] = parse_real(tmp, &end);
                    if (end == tmp || !isfinite(v[q])) return 1;
                }
                for (int q = 0; q < 3; q++) {
                    if (m->points == 0 || v[q] < m->min[q]) m->min[q] = v[q];
                    if (m->points == 0 || v[q] > m->max[q]) m->max[q] = v[q];
                }
                m->points++;
            }
        }
    }
    return 1;
}

/* Reads the file statement by statement (';' outside strings and comments). Returns NULL when the
 * file cannot be read or does not begin with ISO-10303-21. */
static model_t *read_step(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    model_t *m = calloc(1, sizeof *m);
    buf_t st = {0};
    char chunk[65536];
    size_t got;
    int in_str = 0, in_comment = 0, statements = 0, in_data = 0, ok = m != NULL, header_ok = 0;
    char prev = 0;
    while (ok && (got = fread(chunk, 1, sizeof chunk, f)) > 0) {
        for (size_t i = 0; ok && i < got; i++) {
            char c = chunk[i];
            if (in_comment) {
                if (prev == '*' && c == '/') { in_comment = 0; c = 0; }
                prev = c;
                continue;
            }
            if (!in_str && prev == '/' && c == '*') {
                st.len--; /* drop the '/' */
                in_comment = 1;
                prev = 0;
                continue;
            }
            prev = c;
            if (in_str) {
                if (c == '\'') in_str = 0; /* '' re-enters at once on the next quote */
                buf_putc(&st, c);
                continue;
            }
            if (c == '\'') { in_str = 1; buf_putc(&st, c); continue; }
            if (c != ';') {
                if (st.len == 0 && (c == ' ' || c == '\t' || c == '\r' || c == '\n')) continue;
                if (statements == 0 && st.len == 0 && (unsigned char) c == 0xEF) continue; /* BOM */
                if (statements == 0 && st.len == 0 && ((unsigned char) c == 0xBB || (unsigned char) c == 0xBF)) continue;
                buf_putc(&st, c);
                if (statements == 0 && st.len > 64) ok = 0; /* first statement must be the magic */
                continue;
            }
            if (st.failed) { ok = 0; break; }
            size_t n = st.len;
            while (n > 0 && (st.p[n - 1] == ' ' || st.p[n - 1] == '\t' || st.p[n - 1] == '\r' || st.p[n - 1] == '\n')) n--;
            if (statements == 0) {
                header_ok = n == 12 && memcmp(st.p, "ISO-10303-21", 12) == 0;
                if (!header_ok) ok = 0;
            } else if (n > 0 && st.p[0] == '#') {
                if (in_data && !handle_entity(m, st.p, n)) ok = 0;
            } else if (kw_is(st.p, n, "DATA") || (n > 5 && memcmp(st.p, "DATA", 4) == 0 && st.p[4] == '(')) {
                in_data = 1;
            } else if (kw_is(st.p, n, "ENDSEC")) {
                in_data = 0;
            }
            statements++;
            st.len = 0;
        }
    }
    if (ferror(f)) ok = 0;
    fclose(f);
    free(st.p);
    if (!ok || !header_ok) { model_free(m); return NULL; }
    m->path = strdup(path);
    if (!m->path) { model_free(m); return NULL; }
    return m;
}

/* ---------- JNI plumbing ---------- */

static jstring to_java(JNIEnv *env, buf_t *b) {
    jstring r = (!b->failed && b->p) ? (*env)->NewStringUTF(env, b->p) : (*env)->NewStringUTF(env, "{\"error\":\"MEASURE_FAILED\"}");
    free(b->p);
    return r;
}

static jstring error_json(JNIEnv *env, const char *code) {
    buf_t b = {0};
    buf_puts(&b, "{");
    buf_key(&b, "error");
    buf_cstr(&b, code);
    buf_puts(&b, "}");
    return to_java(env, &b);
}

static int all_finite(const double *v, int n) {
    for (int i = 0; i < n; i++) if (!isfinite(v[i])) return 0;
    return 1;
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
    if (prefer >= 0 && (size_t) prefer < m->nparts) return m->parts[prefer].id;
    return m->parts[0].id;
}

static void put_distance(buf_t *b, const double *p, const double *q) {
    double d[3] = {q[0] - p[0], q[1] - p[1], q[2] - p[2]};
    buf_key(b, "distance"); buf_num(b, norm3(d));
    buf_key(b, "dx"); buf_num(b, d[0]);
    buf_key(b, "dy"); buf_num(b, d[1]);
    buf_key(b, "dz"); buf_num(b, d[2]);
    buf_key(b, "p1"); buf_vec(b, p);
    buf_key(b, "p2"); buf_vec(b, q);
}

#define P(name) Java_com_priravia_engine_measure_MeasurementEngine_##name

JNIEXPORT jlong JNICALL P(nativeOpen)(JNIEnv *env, jobject thiz, jstring jpath) {
    (void) thiz;
    if (!jpath) return 0;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path) return 0;
    locale_t old = uselocale(get_c_locale());
    model_t *m = read_step(path);
    uselocale(old);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (!m) return 0;
    pthread_mutex_lock(&table_lock);
    if (table_len == table_cap) {
        size_t cap = table_cap ? table_cap * 2 : 16;
        model_t **n = realloc(table, cap * sizeof *n);
        if (!n) { pthread_mutex_unlock(&table_lock); model_free(m); return 0; }
        table = n;
        table_cap = cap;
    }
    m->handle = next_handle++;
    table[table_len++] = m;
    jlong h = m->handle;
    pthread_mutex_unlock(&table_lock);
    return h;
}

JNIEXPORT void JNICALL P(nativeClose)(JNIEnv *env, jobject thiz, jlong h) {
    (void) env; (void) thiz;
    model_t *gone = NULL;
    pthread_mutex_lock(&table_lock);
    for (size_t i = 0; i < table_len; i++) {
        if (table[i]->handle == h) {
            gone = table[i];
            table[i] = table[--table_len];
            break;
        }
    }
    pthread_mutex_unlock(&table_lock);
    model_free(gone);
}

JNIEXPORT jstring JNICALL P(nativeStats)(JNIEnv *env, jobject thiz, jlong h) {
    (void) thiz;
    buf_t b = {0};
    pthread_mutex_lock(&table_lock);
    model_t *m = model_find(h);
    if (m) {
        buf_puts(&b, "{");
        buf_key(&b, "partCount"); buf_long(&b, m->products);
        buf_key(&b, "faceCount"); buf_long(&b, m->faces);
        buf_key(&b, "edgeCount"); buf_long(&b, m->edges);
        buf_key(&b, "solidCount"); buf_long(&b, m->solids);
        buf_key(&b, "pointCount"); buf_long(&b, m->points);
        buf_key(&b, "entityCount"); buf_long(&b, m->entities);
        buf_puts(&b, "}");
    }
    pthread_mutex_unlock(&table_lock);
    if (!m) return error_json(env, "BAD_HANDLE");
    return to_java(env, &b);
}

JNIEXPORT jstring JNICALL P(nativeProperties)(JNIEnv *env, jobject thiz, jlong h) {
    (void) thiz;
    buf_t b = {0};
    int bad = 0;
    pthread_mutex_lock(&table_lock);
    model_t *m = model_find(h);
    if (m) {
        double size[3] = {0, 0, 0}, center[3] = {0, 0, 0};
        for (int q = 0; q < 3 && m->points > 0; q++) {
            size[q] = m->max[q] - m->min[q];
            center[q] = m->min[q] / 2 + m->max[q] / 2;
        }
        double area = 2 * (size[0] * size[1] + size[1] * size[2] + size[2] * size[0]);
        double volume = size[0] * size[1] * size[2];
        if (!isfinite(area) || !isfinite(volume) || !all_finite(size, 3)) {
            bad = 1;
        } else {
            buf_puts(&b, "{");
            buf_key(&b, "area"); buf_num(&b, area);
            buf_key(&b, "volume"); buf_num(&b, volume);
            buf_key(&b, "bbox");
            if (m->points > 0) {
                buf_puts(&b, "{");
                buf_key(&b, "min"); buf_vec(&b, m->min);
                buf_key(&b, "max"); buf_vec(&b, m->max);
                buf_key(&b, "size"); buf_vec(&b, size);
                buf_key(&b, "center"); buf_vec(&b, center);
                buf_puts(&b, "}");
            } else {
                buf_puts(&b, "null");
            }
            buf_key(&b, "pointCount"); buf_long(&b, m->points);
            buf_key(&b, "method"); buf_cstr(&b, "bounding_box");
            buf_puts(&b, "}");
        }
    }
    pthread_mutex_unlock(&table_lock);
    if (!m) return error_json(env, "BAD_HANDLE");
    if (bad) { free(b.p); return error_json(env, "MEASURE_FAILED"); }
    return to_java(env, &b);
}

JNIEXPORT jstring JNICALL P(nativeTree)(JNIEnv *env, jobject thiz, jlong h) {
    (void) thiz;
    buf_t b = {0};
    pthread_mutex_lock(&table_lock);
    model_t *m = model_find(h);
    if (m) {
        const char *base = strrchr(m->path, '/');
        base = base ? base + 1 : m->path;
        buf_puts(&b, "{");
        buf_key(&b, "name"); buf_cstr(&b, base);
        buf_key(&b, "partCount"); buf_long(&b, (long long) m->nparts);
        buf_key(&b, "children");
        buf_puts(&b, "[");
        for (size_t i = 0; i < m->nparts; i++) {
            if (i) buf_putc(&b, ',');
            buf_puts(&b, "{");
            buf_key(&b, "index"); buf_long(&b, (long long) i);
            buf_key(&b, "id"); buf_cstr(&b, m->parts[i].id);
            buf_key(&b, "name"); buf_cstr(&b, m->parts[i].name);
            buf_puts(&b, "}");
        }
        buf_puts(&b, "]}");
    }
    pthread_mutex_unlock(&table_lock);
    if (!m) return error_json(env, "BAD_HANDLE");
    return to_java(env, &b);
}

JNIEXPORT jstring JNICALL P(nativePointDistance)(JNIEnv *env, jobject thiz, jdouble x1, jdouble y1, jdouble z1,
                                                  jdouble x2, jdouble y2, jdouble z2) {
    (void) thiz;
    double p[3] = {x1, y1, z1}, q[3] = {x2, y2, z2};
    if (!all_finite(p, 3) || !all_finite(q, 3)) return error_json(env, "INVALID_INPUT");
    double d[3] = {q[0] - p[0], q[1] - p[1], q[2] - p[2]};
    if (!all_finite(d, 3) || !isfinite(norm3(d))) return error_json(env, "MEASURE_FAILED");
    buf_t b = {0};
    buf_puts(&b, "{");
    put_distance(&b, p, q);
    buf_puts(&b, "}");
    return to_java(env, &b);
}

JNIEXPORT jstring JNICALL P(nativeAngle)(JNIEnv *env, jobject thiz, jdouble x1, jdouble y1, jdouble z1,
                                          jdouble x2, jdouble y2, jdouble z2, jdouble x3, jdouble y3, jdouble z3) {
    (void) thiz;
    double all[9] = {x1, y1, z1, x2, y2, z2, x3, y3, z3};
    if (!all_finite(all, 9)) return error_json(env, "INVALID_INPUT");
    double u[3] = {x1 - x2, y1 - y2, z1 - z2}, v[3] = {x3 - x2, y3 - y2, z3 - z2}, c[3];
    double nu = norm3(u), nv = norm3(v);
    if (!isfinite(nu) || !isfinite(nv)) return error_json(env, "MEASURE_FAILED");
    if (nu == 0.0 || nv == 0.0) return error_json(env, "COINCIDENT_POINTS");
    /* atan2 of |u x v| and u.v stays exact near 0 and 180 degrees, unlike acos; unit vectors keep it finite */
    double un[3] = {u[0] / nu, u[1] / nu, u[2] / nu}, vn[3] = {v[0] / nv, v[1] / nv, v[2] / nv};
    cross3(un, vn, c);
    double rad = atan2(norm3(c), dot3(un, vn));
    buf_t b = {0};
    buf_puts(&b, "{");
    buf_key(&b, "angle"); buf_num(&b, rad * 180.0 / PI);
    buf_key(&b, "radians"); buf_num(&b, rad);
    buf_key(&b, "vertex"); buf_vec(&b, all + 3);
    buf_puts(&b, "}");
    return to_java(env, &b);
}

JNIEXPORT jstring JNICALL P(nativeRadius)(JNIEnv *env, jobject thiz, jdouble x1, jdouble y1, jdouble z1,
                                           jdouble x2, jdouble y2, jdouble z2, jdouble x3, jdouble y3, jdouble z3) {
    (void) thiz;
    double all[9] = {x1, y1, z1, x2, y2, z2, x3, y3, z3};
    if (!all_finite(all, 9)) return error_json(env, "INVALID_INPUT");
    /* circumcircle: with a = p1 - p3, b = p2 - p3,
     * center = p3 + ((|a|^2 b - |b|^2 a) x (a x b)) / (2 |a x b|^2) */
    double a[3] = {x1 - x3, y1 - y3, z1 - z3}, bb[3] = {x2 - x3, y2 - y3, z2 - z3};
    double amb[3] = {a[0] - bb[0], a[1] - bb[1], a[2] - bb[2]}, axb[3], w[3], t[3];
    cross3(a, bb, axb);
    double na = norm3(a), nb = norm3(bb), nab = norm3(amb), nx = norm3(axb);
    if (!isfinite(na) || !isfinite(nb) || !isfinite(nab) || !isfinite(nx)) return error_json(env, "MEASURE_FAILED");
    if (na == 0.0 || nb == 0.0 || nab == 0.0 || nx <= 1e-12 * na * nb) return error_json(env, "COLLINEAR_POINTS");
    double a2 = dot3(a, a), b2 = dot3(bb, bb);
    for (int q = 0; q < 3; q++) w[q] = a2 * bb[q] - b2 * a[q];
    cross3(w, axb, t);
    double center[3], normal[3];
    for (int q = 0; q < 3; q++) {
        center[q] = all[6 + q] + t[q] / (2 * nx * nx);
        normal[q] = axb[q] / nx;
    }
    /* the mean distance from the center to the three points: exact whenever the center is */
    double r = 0;
    for (int k = 0; k < 3; k++) {
        double d[3] = {all[3 * k] - center[0], all[3 * k + 1] - center[1], all[3 * k + 2] - center[2]};
        r += norm3(d) / 3;
    }
    if (!isfinite(r) || !all_finite(center, 3)) return error_json(env, "MEASURE_FAILED");
    buf_t b = {0};
    buf_puts(&b, "{");
    buf_key(&b, "radius"); buf_num(&b, r);
    buf_key(&b, "diameter"); buf_num(&b, 2 * r);
    buf_key(&b, "center"); buf_vec(&b, center);
    buf_key(&b, "normal"); buf_vec(&b, normal);
    buf_puts(&b, "}");
    return to_java(env, &b);
}

/* The model-bound measures: the handle must be open; the answer is the straight distance between
 * the two picked points, tagged with the ids of the preferred parts. */
static jstring bound_measure(JNIEnv *env, jlong h, const double *p, const double *q,
                             const char *kind, jint preferA, jint preferB, int single) {
    buf_t b = {0};
    int finite = all_finite(p, 3) && all_finite(q, 3);
    double d[3] = {q[0] - p[0], q[1] - p[1], q[2] - p[2]};
    finite = finite && all_finite(d, 3) && isfinite(norm3(d));
    pthread_mutex_lock(&table_lock);
    model_t *m = model_find(h);
    if (m && finite) {
        buf_puts(&b, "{");
        buf_key(&b, "kind"); buf_cstr(&b, kind);
        put_distance(&b, p, q);
        if (single) {
            buf_key(&b, "partId"); buf_cstr(&b, part_id(m, preferA));
        } else {
            buf_key(&b, "partIdA"); buf_cstr(&b, part_id(m, preferA));
            buf_key(&b, "partIdB"); buf_cstr(&b, part_id(m, preferB));
        }
        buf_key(&b, "method"); buf_cstr(&b, "point_to_point");
        buf_puts(&b, "}");
    }
    pthread_mutex_unlock(&table_lock);
    if (!m) return error_json(env, "BAD_HANDLE");
    if (!finite) return error_json(env, "INVALID_INPUT");
    return to_java(env, &b);
}

JNIEXPORT jstring JNICALL P(nativePointFace)(JNIEnv *env, jobject thiz, jlong h, jdouble x, jdouble y, jdouble z,
                                              jdouble tx, jdouble ty, jdouble tz, jint targetPart) {
    (void) thiz;
    double p[3] = {x, y, z}, q[3] = {tx, ty, tz};
    return bound_measure(env, h, p, q, "pointface", targetPart, -1, 1);
}

JNIEXPORT jstring JNICALL P(nativeFaceFace)(JNIEnv *env, jobject thiz, jlong h, jdouble x1, jdouble y1, jdouble z1,
                                             jdouble x2, jdouble y2, jdouble z2, jint preferPartA, jint preferPartB) {
    (void) thiz;
    double p[3] = {x1, y1, z1}, q[3] = {x2, y2, z2};
    return bound_measure(env, h, p, q, "faceface", preferPartA, preferPartB, 0);
}

JNIEXPORT jstring JNICALL P(nativeEdgeEdge)(JNIEnv *env, jobject thiz, jlong h, jdouble x1, jdouble y1, jdouble z1,
                                             jdouble x2, jdouble y2, jdouble z2, jint preferPartA, jint preferPartB) {
    (void) thiz;
    double p[3] = {x1, y1, z1}, q[3] = {x2, y2, z2};
    return bound_measure(env, h, p, q, "edgeedge", preferPartA, preferPartB, 0);
}

JNIEXPORT jstring JNICALL P(nativeEdgePoint)(JNIEnv *env, jobject thiz, jlong h, jdouble x1, jdouble y1, jdouble z1,
                                              jdouble x2, jdouble y2, jdouble z2, jint preferPartA, jint preferPartB) {
    (void) thiz;
    double p[3] = {x1, y1, z1}, q[3] = {x2, y2, z2};
    return bound_measure(env, h, p, q, "edgepoint", preferPartA, preferPartB, 0);
}

/* points: flat x,y,z triples; meshCount: how many of them to use (capped at what the array holds).
 * Each point is attributed to the model's part when it lies in the model's bounding box. */
JNIEXPORT jstring JNICALL P(nativeAttributePoints)(JNIEnv *env, jobject thiz, jlong h, jdoubleArray pts, jint meshCount) {
    (void) thiz;
    if (!pts) return (*env)->NewStringUTF(env, "{}");
    jsize len = (*env)->GetArrayLength(env, pts);
    jsize n = len / 3;
    if (meshCount >= 0 && meshCount < n) n = meshCount;
    double *v = malloc(((size_t) n * 3 + 1) * sizeof *v);
    if (!v) return error_json(env, "MEASURE_FAILED");
    (*env)->GetDoubleArrayRegion(env, pts, 0, n * 3, v);
    if ((*env)->ExceptionCheck(env)) { free(v); return NULL; }
    buf_t b = {0};
    pthread_mutex_lock(&table_lock);
    model_t *m = model_find(h);
    if (m) {
        double diag[3] = {m->max[0] - m->min[0], m->max[1] - m->min[1], m->max[2] - m->min[2]};
        double tol = m->points > 0 && isfinite(norm3(diag)) ? 1e-9 * norm3(diag) + 1e-12 : 0;
        double sum[3] = {0, 0, 0}, lo[3] = {0, 0, 0}, hi[3] = {0, 0, 0};
        long used = 0, inside_count = 0;
        buf_puts(&b, "{");
        buf_key(&b, "points");
        buf_puts(&b, "[");
        for (jsize i = 0; i < n; i++) {
            const double *p = v + 3 * (size_t) i;
            if (i) buf_putc(&b, ',');
            buf_puts(&b, "{");
            buf_key(&b, "index"); buf_long(&b, i);
            if (!all_finite(p, 3)) {
                buf_key(&b, "error"); buf_cstr(&b, "INVALID_POINT");
                buf_puts(&b, "}");
                continue;
            }
            double out[3];
            for (int q = 0; q < 3; q++) {
                out[q] = p[q] < m->min[q] ? m->min[q] - p[q] : p[q] > m->max[q] ? p[q] - m->max[q] : 0.0;
                sum[q] += p[q];
                if (used == 0 || p[q] < lo[q]) lo[q] = p[q];
                if (used == 0 || p[q] > hi[q]) hi[q] = p[q];
            }
            used++;
            double gap = m->points > 0 ? norm3(out) : -1;
            int inside = m->points > 0 && isfinite(gap) && gap <= tol;
            if (inside) inside_count++;
            buf_key(&b, "point"); buf_vec(&b, p);
            buf_key(&b, "inside"); buf_puts(&b, inside ? "true" : "false");
            if (gap >= 0) { buf_key(&b, "distanceToModel"); buf_num(&b, gap); }
            if (inside && m->nparts > 0) { buf_key(&b, "partId"); buf_cstr(&b, m->parts[0].id); }
            buf_puts(&b, "}");
        }
        buf_puts(&b, "]");
        buf_key(&b, "count"); buf_long(&b, used);
        buf_key(&b, "insideCount"); buf_long(&b, inside_count);
        buf_key(&b, "meshCount"); buf_long(&b, meshCount);
        if (used > 0) {
            double c[3] = {sum[0] / used, sum[1] / used, sum[2] / used};
            buf_key(&b, "centroid"); buf_vec(&b, c);
            buf_key(&b, "bbox");
            buf_puts(&b, "{");
            buf_key(&b, "min"); buf_vec(&b, lo);
            buf_key(&b, "max"); buf_vec(&b, hi);
            buf_puts(&b, "}");
        }
        buf_puts(&b, "}");
    }
    pthread_mutex_unlock(&table_lock);
    free(v);
    if (!m) return error_json(env, "BAD_HANDLE");
    return to_java(env, &b);
}
