/*
 * Wraps native image color-format conversions as static methods; the static block loads both
 * libraries once, on class initialization, before any native method can run.
 */
package org.android.opensource.libraryyuv;

public class Libyuv {
    static {
        System.loadLibrary("native-lib");
        System.loadLibrary("yuv");
    }

    /**
     * Only the source stride is passed, so the native side decides the layout of the Y and VU
     * planes.
     */
    public static native void ARGBToNV21(byte[] src, int srcStride, int width, int height, byte[] dstY, byte[] dstVU);

    public static native void NV21ToARGB(byte[] srcY, int srcYStride, byte[] srcVU, int srcVUStride, byte[] dstArgb, int dstArgbStride, int width, int height);

    public static native void ARGBToI420(byte[] src, int srcStride, int width, int height, byte[] dstY, byte[] dstU, byte[] dstV);

    public static native void RGBAToARGB(byte[] src, int srcStride, byte[] dst, int dstStride, int width, int height);
}
