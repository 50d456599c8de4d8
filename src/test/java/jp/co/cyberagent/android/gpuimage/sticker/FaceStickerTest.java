/*
 * Tests the face detector and the sticker overlay on NV21 camera frames under Robolectric, where
 * the stub detector finds no face in any frame. frame() builds a frame of one grey, and luma()
 * reads one Y byte of it. The first test drives a detection to completion by idling the main
 * looper and checks what the detector does with the empty result. The second sets face points by
 * hand on the detector singleton, which the overlay singleton is expected to read, and checks that
 * frames come out one call late and where the sticker lands.
 */
package jp.co.cyberagent.android.gpuimage.sticker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PointF;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FaceStickerTest {
    private static final int WIDTH = 640, HEIGHT = 480;

    /** An NV21 frame of one grey. */
    private static byte[] frame(int luma) {
        // NV21 holds a full-size Y plane followed by interleaved chroma at quarter resolution, so
        // 640 * 480 * 3 / 2 = 460800 bytes, of which the first 307200 are luma; chroma 128 is
        // neutral, leaving a plain grey.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, 0, WIDTH * HEIGHT, (byte) luma);
        Arrays.fill(frame, WIDTH * HEIGHT, frame.length, (byte) 128);
        return frame;
    }

    private static int luma(byte[] frame, int row, int col) {
        // Masking with 0xff reads the byte as 0 to 255 rather than as a signed value, so a grey of
        // 200 compares as 200, not -56.
        return frame[row * WIDTH + col] & 0xff;
    }

    @Test
    public void detectionWithoutAFaceResetsThePointsAndFreesTheDetector() {
        ImageFaceDetector detector = new ImageFaceDetector();
        detector.leyePoint = new PointF(5, 5);
        Task<?> task = detector.DetectFace(frame(90), WIDTH, HEIGHT, 270, 17);
        assertNotNull(task);
        // While the first task is pending, a second call is expected to answer null rather than
        // start another detection.
        assertNull(detector.DetectFace(frame(90), WIDTH, HEIGHT, 270, 17));

        // The stub's task is already complete, but Task listeners added without an executor run on
        // the main thread, so idling the main looper lets the detector handle the empty result:
        // mFaceDetected false, the eye point reset to (0, 0), and DetectFace accepting a frame
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isSuccessful());
        assertFalse(detector.mFaceDetected);
        assertEquals(new PointF(0, 0), detector.leyePoint);
        assertNotNull(detector.DetectFace(frame(90), WIDTH, HEIGHT, 270, 17));
    }

    @Test
    public void stickerIsDrawnAroundTheFacePointsOneFrameLate() {
        Context context = RuntimeEnvironment.getApplication();
        ImageFaceDetector face = ImageFaceDetector.getInstance();
        face.leyePoint = new PointF(300, 260);
        face.reyePoint = new PointF(180, 260);
        face.lnosePoint = new PointF(270, 180);
        face.rnosePoint = new PointF(210, 180);
        ImageStickerOverlay overlay = ImageStickerOverlay.getInstance();

        overlay.setFaceStickerName("none");
        assertFalse(overlay.isFaceStickerUse());
        byte[] first = frame(60);
        overlay.OverlayImage(first, WIDTH, HEIGHT, 270, context);
        assertArrayEquals(frame(60), first);
        // With the sticker off the overlay still holds frames back by one call: the second frame,
        // grey 200, comes out holding the first frame's grey 60.
        byte[] second = frame(200);
        overlay.OverlayImage(second, WIDTH, HEIGHT, 270, context);
        assertArrayEquals(frame(60), second);

        overlay.setFaceStickerName("mask_01");
        // This call only primes the delay; the next call writes that grey-60 frame, with the mask
        // drawn over it, into late.
        overlay.OverlayImage(frame(60), WIDTH, HEIGHT, 270, context);
        byte[] late = frame(200);
        overlay.OverlayImage(late, WIDTH, HEIGHT, 270, context);
        // The previous frame comes out, with the sticker over the face (row and column swap under
        // the 270° rotation), and the corners left as they were.
        assertEquals(60, luma(late, 0, 0));
        assertEquals(60, luma(late, HEIGHT - 1, WIDTH - 1));
        // mask_01 is opaque #8E24AA: Y = 0.257 R + 0.504 G + 0.098 B + 16
        int onFace = luma(late, 240, 420);
        // For #8E24AA (R 142, G 36, B 170): 36.49 + 18.14 + 16.66 + 16 = 87.3, which gives 87.
        assertEquals(87, onFace);

        overlay.setFaceStickerName("mask_05");
        byte[] other = frame(60);
        overlay.OverlayImage(other, WIDTH, HEIGHT, 270, context);
        // Only inequality is checked: after switching to mask_05, the luma at the same point must
        // differ from mask_01's 87.
        assertNotEquals(onFace, luma(other, 240, 420));
    }
}
