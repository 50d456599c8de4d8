/*
 * Stand-in for OpenCV's Android Utils (its AAR is not usable off a device), written over the served
 * org.openpnp:opencv classes.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    /**
     * The bitmap's pixels into mat as CV_8UC4 RGBA, with the colours premultiplied by alpha as
     * Android bitmaps hold them.
     */
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int a = pixels[i] >>> 24;
            rgba[4 * i] = (byte) (((pixels[i] >> 16) & 0xff) * a / 255);
            rgba[4 * i + 1] = (byte) (((pixels[i] >> 8) & 0xff) * a / 255);
            rgba[4 * i + 2] = (byte) ((pixels[i] & 0xff) * a / 255);
            rgba[4 * i + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }
}
