/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit:face-detection is not served here): the frame
 * handed to the stand-in face detector, which looks at none.
 */
package com.google.mlkit.vision.common;

public class InputImage {

    public static InputImage fromByteArray(byte[] bytes, int width, int height, int rotation, int format) {
        return new InputImage();
    }
}
