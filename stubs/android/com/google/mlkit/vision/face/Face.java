/*
 * Stand-in for ML Kit's Face (not served here). The stand-in detector finds no face, so none is
 * ever made; the type lets the app's face handling compile and run.
 */
package com.google.mlkit.vision.face;

import java.util.Map;

public class Face {
    private final Map<Integer, FaceContour> contours;

    public Face(Map<Integer, FaceContour> contours) {
        this.contours = contours;
    }

    /**
     * The contour of the type, or null when the face has none.
     */
    public FaceContour getContour(int contourType) {
        return contours.get(contourType);
    }
}
