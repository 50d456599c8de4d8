/*
 * Stand-in for ML Kit's FaceDetection (not served here, and its models run only on a device): the
 * detector it gives finds no face in any frame, answering with a completed Task of an empty list.
 */
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class FaceDetection {
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return image -> Tasks.forResult(Collections.emptyList());
    }
}
