/*
 * Feeds Libyuv 2x2 buffers built by fill and compares its output planes with fixed values. Strides
 * are 8 bytes for rows of four-byte pixels and 2 for rows of one-byte samples.
 */
package com.zaldabex.wifiviewerV2;

import static org.junit.Assert.assertArrayEquals;

import org.android.opensource.libraryyuv.Libyuv;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Libyuv's four calls on 2x2 pictures of one known colour (BT.601, limited range). */
@RunWith(RobolectricTestRunner.class)
public class LibyuvTest {
    /**
     * Repeats the values as a pattern: fill(4, 82) gives four 82s and fill(1, 239, 90) gives 239,
     * 90 once.
     */
    private static byte[] fill(int size, int... values) {
        byte[] bytes = new byte[size * values.length];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) values[i % values.length];
        return bytes;
    }

    @Test
    public void argbToYuvGivesTheColoursLumaAndChroma() {
        // Red as ARGB in memory: B, G, R, A.
        byte[] red = fill(4, 0, 0, 255, 255);
        byte[] y = new byte[4], u = new byte[1], v = new byte[1], vu = new byte[2];
        // Stride 8 is 2 pixels of 4 bytes; the 2x2 block averages into one U and one V byte.
        Libyuv.ARGBToI420(red, 8, 2, 2, y, u, v);
        assertArrayEquals(fill(4, 82), y);
        assertArrayEquals(fill(1, 90), u);
        assertArrayEquals(fill(1, 239), v);

        Libyuv.ARGBToNV21(red, 8, 2, 2, y, vu);
        assertArrayEquals(fill(4, 82), y);
        // NV21 interleaves V before U in one plane.
        assertArrayEquals(fill(1, 239, 90), vu);
    }

    @Test
    public void nv21ToArgbGivesTheColourBack() {
        byte[] argb = new byte[16];
        // Y 235 with neutral chroma 128 is white in limited range, so every byte comes back 255.
        Libyuv.NV21ToARGB(fill(4, 235), 2, fill(1, 128, 128), 2, argb, 8, 2, 2);
        assertArrayEquals(fill(4, 255, 255, 255, 255), argb);
    }

    @Test
    public void rgbaToArgbMovesAlphaLast() {
        byte[] argb = new byte[16];
        Libyuv.RGBAToARGB(fill(4, 0x80, 0x30, 0x20, 0x10), 8, argb, 8, 2, 2);
        // The first byte of each input pixel moves to the end of the output pixel.
        assertArrayEquals(fill(4, 0x30, 0x20, 0x10, 0x80), argb);
    }
}
