/* native-lib: the JNI side of org.android.opensource.libraryyuv.Libyuv, over libyuv. */
#include <jni.h>
#include <libyuv.h>

#define BYTES(a) (uint8_t *) (*env)->GetByteArrayElements(env, a, NULL)
#define DONE(a, p) (*env)->ReleaseByteArrayElements(env, a, (jbyte *) p, 0)

JNIEXPORT void JNICALL
Java_org_android_opensource_libraryyuv_Libyuv_ARGBToNV21(JNIEnv *env, jclass cls, jbyteArray src, jint srcStride,
        jint width, jint height, jbyteArray dstY, jbyteArray dstVU) {
    uint8_t *s = BYTES(src), *y = BYTES(dstY), *vu = BYTES(dstVU);
    ARGBToNV21(s, srcStride, y, width, vu, (width + 1) / 2 * 2, width, height);
    DONE(src, s); DONE(dstY, y); DONE(dstVU, vu);
}

JNIEXPORT void JNICALL
Java_org_android_opensource_libraryyuv_Libyuv_NV21ToARGB(JNIEnv *env, jclass cls, jbyteArray srcY, jint srcYStride,
        jbyteArray srcVU, jint srcVUStride, jbyteArray dstArgb, jint dstArgbStride, jint width, jint height) {
    uint8_t *y = BYTES(srcY), *vu = BYTES(srcVU), *d = BYTES(dstArgb);
    NV21ToARGB(y, srcYStride, vu, srcVUStride, d, dstArgbStride, width, height);
    DONE(srcY, y); DONE(srcVU, vu); DONE(dstArgb, d);
}

JNIEXPORT void JNICALL
Java_org_android_opensource_libraryyuv_Libyuv_ARGBToI420(JNIEnv *env, jclass cls, jbyteArray src, jint srcStride,
        jint width, jint height, jbyteArray dstY, jbyteArray dstU, jbyteArray dstV) {
    uint8_t *s = BYTES(src), *y = BYTES(dstY), *u = BYTES(dstU), *v = BYTES(dstV);
    ARGBToI420(s, srcStride, y, width, u, (width + 1) / 2, v, (width + 1) / 2, width, height);
    DONE(src, s); DONE(dstY, y); DONE(dstU, u); DONE(dstV, v);
}

JNIEXPORT void JNICALL
Java_org_android_opensource_libraryyuv_Libyuv_RGBAToARGB(JNIEnv *env, jclass cls, jbyteArray src, jint srcStride,
        jbyteArray dst, jint dstStride, jint width, jint height) {
    uint8_t *s = BYTES(src), *d = BYTES(dst);
    RGBAToARGB(s, srcStride, d, dstStride, width, height);
    DONE(src, s); DONE(dst, d);
}
