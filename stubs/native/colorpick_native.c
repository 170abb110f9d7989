/*
 * colorpick_native.c: a small stand-in, written for this project, for the maker's native colour
 * engine libcolorpick_native, which can't be had. It implements the JNI functions that
 * com.valmerel.colorpick.core.NativeBridge declares, each working from its inputs. It does NO ICC
 * conversion: nativeSetICC and nativeSetHyperGamut only store their values. Pixels are read with
 * Bitmap.getWidth/getHeight/getPixels called over JNI, so it serves on a device and in Robolectric.
 *
 * Conventions
 * - Pixel (i,j) covers [i,i+1)x[j,j+1), y down. Corners: 8 floats, (x,y) of TL,TR,BR,BL.
 * - "Patch grid corners" are the OUTER corners of the grid of rows x cols patches. Patch (r,c)'s
 *   centre is the bilinear point u=(c+0.5)/cols, v=(r+0.5)/rows of that quad; nativeCompute
 *   averages a square of side 2*floor(0.15*patch side)+1 px centred there.
 * - Colour: sRGB 0..255 decoded to linear, times 2^stops, least-squares 3x3 matrix to XYZ. The
 *   white is sum(S*xbar, S*ybar, S*zbar) over the CMFS wavelengths (S interpolated), Y=1; Lab is
 *   CIE 1976 on it; dE is CIEDE2000. nativeSpectraToLab takes as white the perfect reflector
 *   integrated the same way (380..730 nm every 0.5 nm), so a flat reflectance is neutral.
 * - Files: target "rows cols" then rows*cols lines "L a b" from the top-left patch, row by row;
 *   illuminant lines "nm S"; CMFS lines "nm x y z"; calibration (nativeSaveNamed) JSON
 *   {"name": "...", "stops": s, "matrix": [9 values, row-major, linear RGB*2^stops -> XYZ]}.
 *   Relative paths are taken under the path given to nativeSetApplicationPath.
 * - nativeDetectGrid: the card (a header strip extraTopRows patch rows high on top of the rows x
 *   cols patches, no margin) must differ from the background (median of the border pixels) by
 *   more than 30 levels (+3x the border's spread) in some channel. The largest such 4-connected
 *   region must not touch the photo's edge, and its extreme points must make a quad of aspect
 *   cols/(rows+extraTopRows) within 20% that it fills to >= 80%. The grid is that quad less its
 *   top extraTopRows/(rows+extraTopRows).
 * - nativeDetectMarkers: a marker is dark (every channel < 64), solid (>= 70% of its bounding
 *   box), about square (sides within 1.4x), >= 4 px, inside the photo, not over 1/4 of it. Exactly
 *   four, of similar area and more than two marker sides apart; their box centres come back
 *   TL,TR,BR,BL, then 8 (the target type). Nothing else in the photo may be that dark and square.
 * - Detection point-samples photos whose longer side is over 1024 px.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAXW 1024
#define NSPEC 701
#define PI 3.14159265358979323846

typedef struct { int n; double w[MAXW], v[3][MAXW]; } Table;
typedef struct {
    int rows, cols; double *lab;          /* target */
    Table ill, cmf;                       /* ill.n / cmf.n == 0: not loaded */
    char *icc; int hyper;
    int hasCorners; double corners[8];
    double m[9]; float stops, meanDe, maxDe; int computed;
} Cal;

static char appPath[4096];

static char *jstr(JNIEnv *e, jstring s) {
    if (!s) return NULL;
    const char *u = (*e)->GetStringUTFChars(e, s, NULL);
    if (!u) return NULL;
    int rel = u[0] != '/' && appPath[0];
    size_t n = strlen(u) + strlen(appPath) + 2;
    char *r = malloc(n);
    if (r) snprintf(r, n, "%s%s%s", rel ? appPath : "", rel ? "/" : "", u);
    (*e)->ReleaseStringUTFChars(e, s, u);
    return r;
}

/* Reads lines "nm v1 .. vcols"; other lines are skipped. Returns 1 on >= 2 ascending rows. */
static int loadTable(const char *path, int cols, Table *t) {
    t->n = 0;
    FILE *f = path ? fopen(path, "r") : NULL;
    if (!f) return 0;
    char line[512];
    while (t->n < MAXW && fgets(line, sizeof line, f)) {
        char *p = line, *q; double v[4]; int k;
        for (k = 0; k <= cols; k++) { v[k] = strtod(p, &q); if (q == p) break; p = q; }
        if (k <= cols || (t->n && v[0] <= t->w[t->n - 1])) continue;
        t->w[t->n] = v[0];
        for (k = 0; k < cols; k++) t->v[k][t->n] = v[k + 1];
        t->n++;
    }
    fclose(f);
    if (t->n < 2) t->n = 0;
    return t->n > 0;
}

static double interp(const Table *t, int col, double nm) {
    if (t->n < 2 || nm < t->w[0] || nm > t->w[t->n - 1]) return 0;
    int lo = 0, hi = t->n - 1;
    while (hi - lo > 1) { int mid = (lo + hi) / 2; if (t->w[mid] <= nm) lo = mid; else hi = mid; }
    double f = (nm - t->w[lo]) / (t->w[hi] - t->w[lo]);
    return t->v[col][lo] + f * (t->v[col][hi] - t->v[col][lo]);
}

/* Reference white of illuminant x observer, Y = 1. */
static int whitePoint(const Table *ill, const Table *cmf, double W[3]) {
    double s[3] = {0, 0, 0};
    if (!ill->n || !cmf->n) return 0;
    for (int i = 0; i < cmf->n; i++) {
        double S = interp(ill, 0, cmf->w[i]);
        for (int k = 0; k < 3; k++) s[k] += S * cmf->v[k][i];
    }
    if (!(s[1] > 0)) return 0;
    for (int k = 0; k < 3; k++) W[k] = s[k] / s[1];
    return 1;
}

static double labF(double t) { return t > 216.0 / 24389 ? cbrt(t) : t * 841.0 / 108 + 4.0 / 29; }
static double labFi(double t) { return t > 6.0 / 29 ? t * t * t : 108.0 / 841 * (t - 4.0 / 29); }

static void xyz2lab(const double *x, const double *W, double *lab) {
    double fx = labF(x[0] / W[0]), fy = labF(x[1] / W[1]), fz = labF(x[2] / W[2]);
    lab[0] = 116 * fy - 16; lab[1] = 500 * (fx - fy); lab[2] = 200 * (fy - fz);
}

static void lab2xyz(const double *lab, const double *W, double *x) {
    double fy = (lab[0] + 16) / 116;
    x[0] = W[0] * labFi(fy + lab[1] / 500); x[1] = W[1] * labFi(fy); x[2] = W[2] * labFi(fy - lab[2] / 200);
}

static double srgbLin(double c) {
    double v = c / 255;
    return v <= 0.04045 ? v / 12.92 : pow((v + 0.055) / 1.055, 2.4);
}

static double sq(double x) { return x * x; }

static void mul3(const double *m, const double *v, double *o) {
    for (int r = 0; r < 3; r++) o[r] = m[3 * r] * v[0] + m[3 * r + 1] * v[1] + m[3 * r + 2] * v[2];
}

static double de2000(double L1, double a1, double b1, double L2, double a2, double b2) {
    double C7 = pow((hypot(a1, b1) + hypot(a2, b2)) / 2, 7);
    double G = 0.5 * (1 - sqrt(C7 / (C7 + 6103515625.0)));
    double a1p = (1 + G) * a1, a2p = (1 + G) * a2, C1 = hypot(a1p, b1), C2 = hypot(a2p, b2);
    double h1 = (a1p == 0 && b1 == 0) ? 0 : atan2(b1, a1p), h2 = (a2p == 0 && b2 == 0) ? 0 : atan2(b2, a2p);
    if (h1 < 0) h1 += 2 * PI;
    if (h2 < 0) h2 += 2 * PI;
    double dh = 0, hm = h1 + h2;
    if (C1 * C2 != 0) {
        dh = h2 - h1;
        if (dh > PI) dh -= 2 * PI; else if (dh < -PI) dh += 2 * PI;
        if (fabs(h1 - h2) > PI) hm += hm < 2 * PI ? 2 * PI : -2 * PI;
        hm /= 2;
    }
    double dL = L2 - L1, dC = C2 - C1, dH = 2 * sqrt(C1 * C2) * sin(dh / 2);
    double Lm = (L1 + L2) / 2 - 50, Cm = (C1 + C2) / 2, d = PI / 180;
    double T = 1 - 0.17 * cos(hm - 30 * d) + 0.24 * cos(2 * hm) + 0.32 * cos(3 * hm + 6 * d) - 0.20 * cos(4 * hm - 63 * d);
    double dTh = 30 * d * exp(-sq((hm / d - 275) / 25)), Cm7 = pow(Cm, 7);
    double Rt = -sin(2 * dTh) * 2 * sqrt(Cm7 / (Cm7 + 6103515625.0));
    double Sl = 1 + 0.015 * Lm * Lm / sqrt(20 + Lm * Lm), Sc = 1 + 0.045 * Cm, Sh = 1 + 0.015 * Cm * T;
    return sqrt(sq(dL / Sl) + sq(dC / Sc) + sq(dH / Sh) + Rt * (dC / Sc) * (dH / Sh));
}

/* 3x3 inverse; 0 when (near) singular. */
static int inv3(const double *a, double *r) {
    double c[9] = {a[4] * a[8] - a[5] * a[7], a[2] * a[7] - a[1] * a[8], a[1] * a[5] - a[2] * a[4],
                   a[5] * a[6] - a[3] * a[8], a[0] * a[8] - a[2] * a[6], a[2] * a[3] - a[0] * a[5],
                   a[3] * a[7] - a[4] * a[6], a[1] * a[6] - a[0] * a[7], a[0] * a[4] - a[1] * a[3]};
    double det = a[0] * c[0] + a[1] * c[3] + a[2] * c[6], s = fabs(a[0]) + fabs(a[4]) + fabs(a[8]);
    if (!(s > 0) || !(fabs(det) > 1e-10 * s * s * s)) return 0;
    for (int i = 0; i < 9; i++) r[i] = c[i] / det;
    return 1;
}

static jmethodID bmpOpen(JNIEnv *e, jobject b, int *w, int *h) {
    if (!b) return NULL;
    jclass c = (*e)->GetObjectClass(e, b);
    jmethodID mw = (*e)->GetMethodID(e, c, "getWidth", "()I");
    jmethodID mh = mw ? (*e)->GetMethodID(e, c, "getHeight", "()I") : NULL;
    jmethodID gp = mh ? (*e)->GetMethodID(e, c, "getPixels", "([IIIIIII)V") : NULL;
    (*e)->DeleteLocalRef(e, c);
    if (!gp) { (*e)->ExceptionClear(e); return NULL; }
    *w = (*e)->CallIntMethod(e, b, mw);
    *h = (*e)->CallIntMethod(e, b, mh);
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); return NULL; }
    return *w > 0 && *h > 0 ? gp : NULL;
}

static int bmpRead(JNIEnv *e, jobject b, jmethodID gp, jintArray buf, int x, int y, int w, int h, jint *out) {
    (*e)->CallVoidMethod(e, b, gp, buf, 0, w, x, y, w, h);
    if ((*e)->ExceptionCheck(e)) { (*e)->ExceptionClear(e); return 0; }
    (*e)->GetIntArrayRegion(e, buf, 0, w * h, out);
    return 1;
}

/* Whole photo as RGB bytes, point-sampled every *s px so that no side exceeds 1024. */
static unsigned char *loadRgb(JNIEnv *e, jobject b, int *ow, int *oh, int *os) {
    int w, h;
    jmethodID gp = bmpOpen(e, b, &w, &h);
    if (!gp) return NULL;
    int s = ((w > h ? w : h) + 1023) / 1024, sw = (w + s - 1) / s, sh = (h + s - 1) / s;
    jintArray row = (*e)->NewIntArray(e, w);
    jint *tmp = malloc(sizeof(jint) * w);
    unsigned char *px = malloc((size_t)sw * sh * 3);
    int ok = row && tmp && px;
    for (int j = 0; ok && j < sh; j++) {
        ok = bmpRead(e, b, gp, row, 0, j * s, w, 1, tmp);
        for (int i = 0; ok && i < sw; i++) {
            jint p = tmp[i * s];
            unsigned char *d = px + 3 * ((size_t)j * sw + i);
            d[0] = p >> 16 & 255; d[1] = p >> 8 & 255; d[2] = p & 255;
        }
    }
    free(tmp);
    if (row) (*e)->DeleteLocalRef(e, row);
    if (!ok) { free(px); return NULL; }
    *ow = sw; *oh = sh; *os = s;
    return px;
}

/* 4-connected blobs of a mask: area, bounding box, extreme points TL,TR,BR,BL (by x+y, x-y). */
typedef struct { int n, x0, y0, x1, y1, ek[4], ex[4], ey[4]; } Blob;

static Blob *findBlobs(const unsigned char *m, int w, int h, int *count) {
    int *lab = calloc((size_t)w * h, sizeof(int)), *stk = malloc(sizeof(int) * (size_t)w * h), cap = 16, nb = 0;
    Blob *bl = malloc(sizeof(Blob) * cap);
    if (!lab || !stk || !bl) { free(lab); free(stk); free(bl); *count = -1; return NULL; }
    for (int st = 0; st < w * h; st++) {
        if (!m[st] || lab[st]) continue;
        if (nb == cap) { Blob *nbl = realloc(bl, sizeof(Blob) * (cap *= 2)); if (!nbl) break; bl = nbl; }
        Blob *b = &bl[nb++];
        int sp = 0, x = st % w, y = st / w;
        b->n = 0; b->x0 = b->x1 = x; b->y0 = b->y1 = y;
        for (int k = 0; k < 4; k++) { b->ek[k] = -4 * (w + h); }
        stk[sp++] = st; lab[st] = nb;
        while (sp) {
            int p = stk[--sp]; x = p % w; y = p / w;
            int key[4] = {-(x + y), x - y, x + y, y - x};
            b->n++;
            if (x < b->x0) b->x0 = x;
            if (x > b->x1) b->x1 = x;
            if (y < b->y0) b->y0 = y;
            if (y > b->y1) b->y1 = y;
            for (int k = 0; k < 4; k++) if (key[k] > b->ek[k]) { b->ek[k] = key[k]; b->ex[k] = x; b->ey[k] = y; }
            int nbr[4] = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
            for (int k = 0; k < 4; k++) if (nbr[k] >= 0 && m[nbr[k]] && !lab[nbr[k]]) { lab[nbr[k]] = nb; stk[sp++] = nbr[k]; }
        }
    }
    free(lab); free(stk);
    *count = nb;
    return bl;
}

static jfloatArray floats(JNIEnv *e, const float *v, int n) {
    jfloatArray r = (*e)->NewFloatArray(e, n);
    if (r) (*e)->SetFloatArrayRegion(e, r, 0, n, v);
    return r;
}

#define FN(name) Java_com_valmerel_colorpick_core_NativeBridge_##name
#define CAL ((Cal *)(intptr_t)handle)

JNIEXPORT void JNICALL FN(nativeSetApplicationPath)(JNIEnv *e, jclass cls, jstring path) {
    appPath[0] = 0;
    char *p = jstr(e, path);
    if (p) { snprintf(appPath, sizeof appPath, "%s", p); free(p); }
}

JNIEXPORT jlong JNICALL FN(nativeCreate)(JNIEnv *e, jobject o) {
    Cal *c = calloc(1, sizeof(Cal));
    if (c) c->meanDe = c->maxDe = NAN;
    return (jlong)(intptr_t)c;
}

JNIEXPORT void JNICALL FN(nativeDestroy)(JNIEnv *e, jobject o, jlong handle) {
    if (handle) { free(CAL->lab); free(CAL->icc); free(CAL); }
}

JNIEXPORT void JNICALL FN(nativeSetTarget)(JNIEnv *e, jobject o, jlong handle, jstring path) {
    if (!handle) return;
    Cal *c = CAL;
    char *p = jstr(e, path);
    FILE *f = p ? fopen(p, "r") : NULL;
    free(p); free(c->lab); c->lab = NULL;
    int r, k, n;
    if (f && fscanf(f, "%d %d", &r, &k) == 2 && r > 0 && k > 0 && k <= 4096 && r <= 4096 / k && r * k >= 3) {
        c->lab = malloc(sizeof(double) * 3 * r * k);
        for (n = 0; c->lab && n < 3 * r * k && fscanf(f, "%lf", &c->lab[n]) == 1; n++) {}
        if (c->lab && n == 3 * r * k) { c->rows = r; c->cols = k; } else { free(c->lab); c->lab = NULL; }
    }
    if (f) fclose(f);
}

static void setTable(JNIEnv *e, jlong handle, jstring path, int cmf) {
    if (!handle) return;
    char *p = jstr(e, path);
    loadTable(p, cmf ? 3 : 1, cmf ? &CAL->cmf : &CAL->ill);
    free(p);
}

JNIEXPORT void JNICALL FN(nativeSetIlluminant)(JNIEnv *e, jobject o, jlong handle, jstring path) { setTable(e, handle, path, 0); }
JNIEXPORT void JNICALL FN(nativeSetCMFS)(JNIEnv *e, jobject o, jlong handle, jstring path) { setTable(e, handle, path, 1); }

JNIEXPORT void JNICALL FN(nativeSetICC)(JNIEnv *e, jobject o, jlong handle, jstring path) {
    if (!handle) return;
    free(CAL->icc);
    CAL->icc = jstr(e, path);
}

JNIEXPORT void JNICALL FN(nativeSetHyperGamut)(JNIEnv *e, jobject o, jlong handle, jboolean on) {
    if (handle) CAL->hyper = on;
}

JNIEXPORT void JNICALL FN(nativeSetTargetCorners)(JNIEnv *e, jobject o, jlong handle, jfloatArray a) {
    if (!handle) return;
    CAL->hasCorners = 0;
    if (!a || (*e)->GetArrayLength(e, a) != 8) return;
    float v[8];
    (*e)->GetFloatArrayRegion(e, a, 0, 8, v);
    for (int i = 0; i < 8; i++) CAL->corners[i] = v[i];
    CAL->hasCorners = 1;
}

JNIEXPORT jboolean JNICALL FN(nativeCompute)(JNIEnv *e, jobject o, jlong handle, jobject bmp, jfloat stops) {
    if (!handle) return JNI_FALSE;
    Cal *c = CAL;
    double W[3], *q = c->corners;
    int w, h;
    c->computed = 0;
    if (!c->lab || !c->hasCorners || !whitePoint(&c->ill, &c->cmf, W)) return JNI_FALSE;
    jmethodID gp = bmpOpen(e, bmp, &w, &h);
    if (!gp) return JNI_FALSE;
    int R = c->rows, K = c->cols, N = R * K;
    double pw = fmin(hypot(q[2] - q[0], q[3] - q[1]), hypot(q[4] - q[6], q[5] - q[7])) / K;
    double ph = fmin(hypot(q[6] - q[0], q[7] - q[1]), hypot(q[4] - q[2], q[5] - q[3])) / R;
    int hs = (int)(0.15 * fmin(pw, ph)), side = 2 * hs + 1;
    double *rgb = malloc(sizeof(double) * 3 * N), gain = pow(2.0, stops);
    jint *px = malloc(sizeof(jint) * side * side);
    jintArray buf = (*e)->NewIntArray(e, side * side);
    int ok = rgb && px && buf;
    for (int i = 0; ok && i < N; i++) {
        double u = (i % K + 0.5) / K, v = (i / K + 0.5) / R;
        double x = (1 - u) * (1 - v) * q[0] + u * (1 - v) * q[2] + u * v * q[4] + (1 - u) * v * q[6];
        double y = (1 - u) * (1 - v) * q[1] + u * (1 - v) * q[3] + u * v * q[5] + (1 - u) * v * q[7];
        if (!(x >= 0 && y >= 0 && x < w && y < h)) { ok = 0; break; }
        int x0 = (int)x - hs, y0 = (int)y - hs;
        if (x0 < 0 || y0 < 0 || x0 + side > w || y0 + side > h) { ok = 0; break; }
        ok = bmpRead(e, bmp, gp, buf, x0, y0, side, side, px);
        double s[3] = {0, 0, 0};
        for (int k = 0; ok && k < side * side; k++) { s[0] += px[k] >> 16 & 255; s[1] += px[k] >> 8 & 255; s[2] += px[k] & 255; }
        for (int k = 0; k < 3; k++) rgb[3 * i + k] = srgbLin(s[k] / (side * side)) * gain;
    }
    free(px);
    if (buf) (*e)->DeleteLocalRef(e, buf);
    /* Least squares: M = (sum XYZ rgb^T) (sum rgb rgb^T)^-1 */
    double A[9] = {0}, B[9] = {0}, Ai[9], X[3];
    for (int i = 0; ok && i < N; i++) {
        lab2xyz(c->lab + 3 * i, W, X);
        for (int r = 0; r < 3; r++)
            for (int k = 0; k < 3; k++) { A[3 * r + k] += rgb[3 * i + r] * rgb[3 * i + k]; B[3 * r + k] += X[r] * rgb[3 * i + k]; }
    }
    if (ok && (ok = inv3(A, Ai))) {
        double sum = 0, mx = 0, lab[3];
        for (int r = 0; r < 3; r++)
            for (int k = 0; k < 3; k++) c->m[3 * r + k] = B[3 * r] * Ai[k] + B[3 * r + 1] * Ai[3 + k] + B[3 * r + 2] * Ai[6 + k];
        for (int i = 0; i < N; i++) {
            mul3(c->m, rgb + 3 * i, X);
            xyz2lab(X, W, lab);
            double d = de2000(lab[0], lab[1], lab[2], c->lab[3 * i], c->lab[3 * i + 1], c->lab[3 * i + 2]);
            sum += d; if (d > mx) mx = d;
        }
        c->meanDe = (float)(sum / N); c->maxDe = (float)mx; c->stops = stops; c->computed = 1;
    }
    free(rgb);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jfloat JNICALL FN(nativeGetMeanDeltaE)(JNIEnv *e, jobject o, jlong handle) { return handle ? CAL->meanDe : NAN; }
JNIEXPORT jfloat JNICALL FN(nativeGetMaxDeltaE)(JNIEnv *e, jobject o, jlong handle) { return handle ? CAL->maxDe : NAN; }

JNIEXPORT jboolean JNICALL FN(nativeSaveNamed)(JNIEnv *e, jobject o, jlong handle, jstring path, jstring name) {
    if (!handle || !CAL->computed) return JNI_FALSE;
    char *p = jstr(e, path);
    const char *n = name ? (*e)->GetStringUTFChars(e, name, NULL) : NULL;
    FILE *f = p ? fopen(p, "w") : NULL;
    int ok = f != NULL;
    if (f) {
        fputs("{\"name\": \"", f);
        for (const char *s = n ? n : ""; *s; s++) {
            if (*s == '"' || *s == '\\') fputc('\\', f);
            if ((unsigned char)*s < 32) fprintf(f, "\\u%04x", *s); else fputc(*s, f);
        }
        fprintf(f, "\", \"stops\": %.9g, \"matrix\": [", (double)CAL->stops);
        for (int i = 0; i < 9; i++) fprintf(f, "%.12g%s", CAL->m[i], i < 8 ? ", " : "]}\n");
        ok = !ferror(f);
        ok = fclose(f) == 0 && ok;
    }
    if (n) (*e)->ReleaseStringUTFChars(e, name, n);
    free(p);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static int jsonNums(const char *txt, const char *key, double *out, int n) {
    const char *p = strstr(txt, key);
    if (!p || !(p = strchr(p + strlen(key), ':'))) return 0;
    p++;
    for (int i = 0; i < n; i++) {
        char *q;
        while (*p && strchr(" \t\r\n[,", *p)) p++;
        out[i] = strtod(p, &q);
        if (q == p) return 0;
        p = q;
    }
    return 1;
}

/* White from an illuminant and a CMFS file; 0 if either can't be read. */
static int whiteOf(JNIEnv *e, jstring ill, jstring cmf, Table *t, double W[3]) {
    char *a = jstr(e, ill), *b = jstr(e, cmf);
    int ok = loadTable(a, 1, &t[0]) && loadTable(b, 3, &t[1]) && whitePoint(&t[0], &t[1], W);
    free(a); free(b);
    return ok;
}

JNIEXPORT jfloatArray JNICALL FN(nativeReadExtended)(JNIEnv *e, jclass cls, jstring calPath, jstring iccPath,
        jstring illPath, jstring cmfPath, jfloat r, jfloat g, jfloat b) {
    char *p = jstr(e, calPath), txt[8192];
    FILE *f = p ? fopen(p, "r") : NULL;
    free(p);
    if (!f) return NULL;
    size_t n = fread(txt, 1, sizeof txt - 1, f);
    fclose(f);
    txt[n] = 0;
    double m[9], st = 0, W[3], lin[3], X[3], lab[3];
    if (!jsonNums(txt, "\"matrix\"", m, 9)) return NULL;
    jsonNums(txt, "\"stops\"", &st, 1);
    Table *t = malloc(2 * sizeof(Table));
    int ok = t && whiteOf(e, illPath, cmfPath, t, W);
    free(t);
    if (!ok) return NULL;
    double in[3] = {r, g, b}, gain = pow(2.0, st);
    for (int k = 0; k < 3; k++) lin[k] = srgbLin(in[k]) * gain;
    mul3(m, lin, X);
    xyz2lab(X, W, lab);
    float out[6] = {(float)X[0], (float)X[1], (float)X[2], (float)lab[0], (float)lab[1], (float)lab[2]};
    return floats(e, out, 6);
}

JNIEXPORT jfloatArray JNICALL FN(nativeSpectraToLab)(JNIEnv *e, jclass cls, jstring illPath, jstring cmfPath,
        jfloatArray spectra, jint count) {
    if (!spectra || count <= 0 || (*e)->GetArrayLength(e, spectra) != (jlong)count * NSPEC) return NULL;
    Table *t = malloc(2 * sizeof(Table));
    double W[3], (*wt)[NSPEC] = malloc(sizeof(double) * 3 * NSPEC), Wn[3] = {0, 0, 0};
    float *out = malloc(sizeof(float) * 3 * count);
    jfloat *sp = NULL;
    jfloatArray res = NULL;
    if (t && wt && out && whiteOf(e, illPath, cmfPath, t, W)) {
        /* Weights S(l)*cmf(l) at 380..730 nm every 0.5 nm; a perfect reflector gives Y = 1. */
        for (int i = 0; i < NSPEC; i++) {
            double nm = 380 + 0.5 * i, S = interp(&t[0], 0, nm);
            for (int k = 0; k < 3; k++) Wn[k] += wt[k][i] = S * interp(&t[1], k, nm);
        }
        sp = Wn[1] > 0 ? (*e)->GetFloatArrayElements(e, spectra, NULL) : NULL;
    }
    for (int j = 0; sp && j < count; j++) {
        double X[3] = {0, 0, 0}, lab[3];
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < NSPEC; i++) X[k] += wt[k][i] * sp[(size_t)j * NSPEC + i];
            X[k] /= Wn[1];
        }
        double Wy[3] = {Wn[0] / Wn[1], 1, Wn[2] / Wn[1]};
        xyz2lab(X, Wy, lab);
        for (int k = 0; k < 3; k++) out[3 * j + k] = (float)lab[k];
    }
    if (sp) {
        (*e)->ReleaseFloatArrayElements(e, spectra, sp, JNI_ABORT);
        res = floats(e, out, 3 * count);
    }
    free(t); free(wt); free(out);
    return res;
}

JNIEXPORT jfloat JNICALL FN(nativeDeltaE2000)(JNIEnv *e, jclass cls, jfloat l1, jfloat a1, jfloat b1,
        jfloat l2, jfloat a2, jfloat b2) {
    return (jfloat)de2000(l1, a1, b1, l2, a2, b2);
}

static double dist(const double *p, const double *q) { return hypot(p[0] - q[0], p[1] - q[1]); }

/* Median of the border pixels per channel into med; returns their largest median deviation. */
static int borderStats(const unsigned char *px, int w, int h, int med[3]) {
    int hist[3][256], n = 0, spread = 0;
    for (int pass = 0; pass < 2; pass++) {
        memset(hist, 0, sizeof hist);
        n = 0;
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i += (j == 0 || j == h - 1) ? 1 : w - 1, n++)
                for (int k = 0; k < 3; k++) {
                    int v = px[3 * ((size_t)j * w + i) + k];
                    hist[k][pass ? abs(v - med[k]) : v]++;
                }
        for (int k = 0; k < 3; k++) {
            int c = 0, v = 0;
            while ((c += hist[k][v]) * 2 < n) v++;
            if (!pass) med[k] = v; else if (v > spread) spread = v;
        }
    }
    return spread;
}

JNIEXPORT jfloatArray JNICALL FN(nativeDetectGrid)(JNIEnv *e, jclass cls, jobject bmp, jint rows, jint cols, jfloat extra) {
    int w = 0, h = 0, s, nb = 0, med[3];
    if (rows < 1 || cols < 1 || !(extra >= 0)) return NULL;
    unsigned char *px = loadRgb(e, bmp, &w, &h, &s), *m = px ? malloc((size_t)w * h) : NULL;
    Blob *bl = NULL, *b = NULL;
    jfloatArray res = NULL;
    if (m && w >= 8 && h >= 8) {
        int T = 30 + 3 * borderStats(px, w, h, med);
        for (size_t i = 0; i < (size_t)w * h; i++) {
            int d = 0;
            for (int k = 0; k < 3; k++) { int v = abs(px[3 * i + k] - med[k]); if (v > d) d = v; }
            m[i] = d > T;
        }
        bl = findBlobs(m, w, h, &nb);
        for (int i = 0; i < nb; i++) if (!b || bl[i].n > b->n) b = &bl[i];
    }
    if (b && b->x0 > 0 && b->y0 > 0 && b->x1 < w - 1 && b->y1 < h - 1) {
        /* Card corners from the extreme pixels, on pixel edges: TL, TR, BR, BL. */
        double q[4][2] = {{b->ex[0], b->ey[0]}, {b->ex[1] + 1, b->ey[1]}, {b->ex[2] + 1, b->ey[2] + 1}, {b->ex[3], b->ey[3] + 1}};
        double top = dist(q[0], q[1]), bot = dist(q[3], q[2]), lft = dist(q[0], q[3]), rgt = dist(q[1], q[2]);
        double area = 0, want = cols / (rows + extra), f = extra / (rows + extra);
        for (int i = 0; i < 4; i++) area += q[i][0] * q[(i + 1) % 4][1] - q[(i + 1) % 4][0] * q[i][1];
        area = fabs(area) / 2;
        if (top + bot >= 4 * cols && fabs((top + bot) / (lft + rgt) / want - 1) <= 0.2 && b->n >= 0.8 * area) {
            float v[8], off = (s - 1) / 2.0f; /* sample i stands for pixel i*s */
            for (int k = 0; k < 2; k++) {
                v[k] = (float)(s * (q[0][k] + f * (q[3][k] - q[0][k])) - off);
                v[2 + k] = (float)(s * (q[1][k] + f * (q[2][k] - q[1][k])) - off);
                v[4 + k] = (float)(s * q[2][k] - off);
                v[6 + k] = (float)(s * q[3][k] - off);
            }
            res = floats(e, v, 8);
        }
    }
    free(m); free(px); free(bl);
    return res;
}

JNIEXPORT jfloatArray JNICALL FN(nativeDetectMarkers)(JNIEnv *e, jclass cls, jobject bmp) {
    int w = 0, h = 0, s, nb = 0, nc = 0, id[4];
    unsigned char *px = loadRgb(e, bmp, &w, &h, &s), *m = px ? malloc((size_t)w * h) : NULL;
    Blob *bl = NULL;
    jfloatArray res = NULL;
    if (m) {
        for (size_t i = 0; i < (size_t)w * h; i++) m[i] = px[3 * i] < 64 && px[3 * i + 1] < 64 && px[3 * i + 2] < 64;
        bl = findBlobs(m, w, h, &nb);
    }
    /* Candidates: solid, about square, fully inside, not huge. */
    for (int i = 0; i < nb && nc <= 4; i++) {
        Blob *b = &bl[i];
        int bw = b->x1 - b->x0 + 1, bh = b->y1 - b->y0 + 1;
        if (bw >= 4 && bh >= 4 && bw <= 1.4 * bh && bh <= 1.4 * bw && b->n >= 0.7 * bw * bh && bw <= w / 4 && bh <= h / 4
            && b->x0 > 0 && b->y0 > 0 && b->x1 < w - 1 && b->y1 < h - 1) {
            if (nc < 4) id[nc] = i;
            nc++;
        }
    }
    if (nc == 4) {
        double c[4][2], side = 0, key[4][4];
        int o[4], nmin = bl[id[0]].n, nmax = nmin, ok = 1;
        for (int i = 0; i < 4; i++) {
            Blob *b = &bl[id[i]];
            c[i][0] = (s * (b->x0 + b->x1 + 1) - s + 1) / 2.0;
            c[i][1] = (s * (b->y0 + b->y1 + 1) - s + 1) / 2.0;
            side = fmax(side, s * fmax(b->x1 - b->x0 + 1, b->y1 - b->y0 + 1));
            if (b->n < nmin) nmin = b->n;
            if (b->n > nmax) nmax = b->n;
            key[0][i] = -(c[i][0] + c[i][1]); key[1][i] = c[i][0] - c[i][1];
            key[2][i] = c[i][0] + c[i][1]; key[3][i] = c[i][1] - c[i][0];
        }
        for (int k = 0; k < 4; k++) {
            o[k] = 0;
            for (int i = 1; i < 4; i++) if (key[k][i] > key[k][o[k]]) o[k] = i;
            for (int j = 0; j < k; j++) ok &= o[j] != o[k];
            for (int j = 0; j < 4; j++) if (j != k) ok &= dist(c[j], c[k]) > 2 * side;
        }
        if (ok && nmax <= 3 * nmin) {
            float v[9];
            for (int k = 0; k < 4; k++) { v[2 * k] = (float)c[o[k]][0]; v[2 * k + 1] = (float)c[o[k]][1]; }
            v[8] = 8;
            res = floats(e, v, 9);
        }
    }
    free(m); free(px); free(bl);
    return res;
}
