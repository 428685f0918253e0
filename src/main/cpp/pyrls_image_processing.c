#include <jni.h>

/* Each ARGB pixel becomes three floats, R, G and B, each channel value / 255. */
JNIEXPORT void JNICALL
Java_com_pyrls_pyrls_1vision_PyrlsImageProcessingUtil_nativeNormalizePixelsToFloatArray(
        JNIEnv *env, jobject thiz, jintArray pixels, jfloatArray out) {
    jsize count = (*env)->GetArrayLength(env, pixels);
    jint *in = (*env)->GetIntArrayElements(env, pixels, NULL);
    jfloat *values = (*env)->GetFloatArrayElements(env, out, NULL);
    for (jsize i = 0; i < count; i++) {
        values[i * 3] = ((in[i] >> 16) & 0xFF) / 255.0f;
        values[i * 3 + 1] = ((in[i] >> 8) & 0xFF) / 255.0f;
        values[i * 3 + 2] = (in[i] & 0xFF) / 255.0f;
    }
    (*env)->ReleaseFloatArrayElements(env, out, values, 0);
    (*env)->ReleaseIntArrayElements(env, pixels, in, JNI_ABORT);
}
