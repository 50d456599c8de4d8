/*
 * Stand-in for OpenCV's Android loader: the Android AAR's natives load only on a device, so this
 * loads the served org.openpnp:opencv build of the same OpenCV for this machine.
 */
package org.opencv.android;

public class OpenCVLoader {

    /**
     * True once OpenCV's native library is loaded.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
