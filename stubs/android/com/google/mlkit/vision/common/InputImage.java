/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit:face-detection is not served here): the frame
 * handed to the stand-in face detector.
 */
package com.google.mlkit.vision.common;

public class InputImage {
    private final byte[] bytes;
    private final int width;
    private final int height;

    private InputImage(byte[] bytes, int width, int height) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
    }

    public static InputImage fromByteArray(byte[] bytes, int width, int height, int rotation, int format) {
        return new InputImage(bytes, width, height);
    }
}
