/*
 * Stand-in for the native image filter library handy_image_filter, which can't be had: the JNI
 * side of com.linecorp.common.image.filter.HandyImageFilter.nativeRetinexFilter, a multi-scale
 * retinex over the bitmap's pixels, written back into the same bitmap.
 *
 * The pixels are read and written through the Java Bitmap's own getWidth, getHeight, getPixels
 * and setPixels, so that it works wherever the Bitmap class does (Robolectric included).
 * Per pixel, with v its brightness (the largest of R, G and B, plus one):
 *   detail = mean over k in {kSmall, kMid, kLarge} of log(v) - log(box blur of v, k x k)
 *   gain   = exp(gAmplify * detail + gAverage * (log(brightWeight * 255 + 1) - log(v)))
 * so local contrast is amplified and the brightness pulled towards brightWeight of full white;
 * gain is held at lowClip or above, and R, G and B are multiplied by it (the hue stays).
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

/* Mean of each n-long line's values within r of it, the window cut at the line's ends. */
static void blur_line(const float *in, float *out, int n, int stride, int r) {
    double sum = 0;
    int lo = 0, hi = -1;
    for (int i = 0; i < n; i++) {
        while (hi < n - 1 && hi < i + r) sum += in[++hi * stride];
        while (lo < i - r) sum -= in[lo++ * stride];
        out[i * stride] = (float) (sum / (hi - lo + 1));
    }
}

/* A k x k box blur of src into dst, row by row into tmp, then column by column. */
static void box_blur(const float *src, float *tmp, float *dst, int w, int h, int k) {
    for (int y = 0; y < h; y++) blur_line(src + y * w, tmp + y * w, w, 1, k / 2);
    for (int x = 0; x < w; x++) blur_line(tmp + x, dst + x, h, w, k / 2);
}

JNIEXPORT jboolean JNICALL Java_com_linecorp_common_image_filter_HandyImageFilter_nativeRetinexFilter(
        JNIEnv *env, jclass cls, jobject bmp, jint kSmall, jint kMid, jint kLarge,
        jfloat gAverage, jfloat gAmplify, jfloat lowClip, jfloat brightWeight) {
    jclass bitmap = (*env)->GetObjectClass(env, bmp);
    int w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bitmap, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bitmap, "getHeight", "()I"));
    size_t n = (size_t) w * h;
    jintArray pixels = (*env)->NewIntArray(env, (jsize) n);
    float *v = malloc(4 * n * sizeof(float));
    if (pixels == NULL || v == NULL) {
        free(v);
        return JNI_FALSE;
    }
    float *tmp = v + n, *blur = v + 2 * n, *detail = v + 3 * n;
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bitmap, "getPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    jint *argb = (*env)->ExceptionCheck(env) ? NULL : (*env)->GetIntArrayElements(env, pixels, NULL);
    if (argb == NULL) {
        free(v);
        return JNI_FALSE;
    }

    for (size_t i = 0; i < n; i++) {
        int r = (argb[i] >> 16) & 0xff, g = (argb[i] >> 8) & 0xff, b = argb[i] & 0xff;
        v[i] = (r > g ? (r > b ? r : b) : (g > b ? g : b)) + 1.0f;
        detail[i] = 0;
    }
    int kernels[] = {kSmall, kMid, kLarge};
    for (int s = 0; s < 3; s++) {
        box_blur(v, tmp, blur, w, h, kernels[s]);
        for (size_t i = 0; i < n; i++) detail[i] += (logf(v[i]) - logf(blur[i])) / 3;
    }
    float target = logf(brightWeight * 255 + 1);
    for (size_t i = 0; i < n; i++) {
        float gain = expf(gAmplify * detail[i] + gAverage * (target - logf(v[i])));
        if (gain < lowClip) gain = lowClip;
        jint out = argb[i] & 0xff000000;
        for (int shift = 16; shift >= 0; shift -= 8) {
            float c = ((argb[i] >> shift) & 0xff) * gain + 0.5f;
            out |= (c > 255 ? 255 : (int) c) << shift;
        }
        argb[i] = out;
    }
    free(v);

    (*env)->ReleaseIntArrayElements(env, pixels, argb, 0);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bitmap, "setPixels", "([IIIIIII)V"), pixels, 0, w, 0, 0, w, h);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}
