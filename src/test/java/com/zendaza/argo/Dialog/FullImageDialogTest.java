/*
 * Drives FullImageDialog on a fixed 400x800dp mdpi screen, where one dp is one pixel, so image
 * sizes map to predictable view pixels. The helpers write a blank PNG of a chosen size into
 * ArgoConstants.CONTENT_DOWNLOAD_PATH, show the dialog on it, and build multi-pointer
 * MotionEvents. The tests read the ImageView's matrix to check fitting, panning and pinch zoom.
 * They also click the download and share buttons to check the copied file, the media-scan
 * broadcast and the chooser intent.
 */
package com.zendaza.argo.Dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.R;
import com.zendaza.argo.StandInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class FullImageDialogTest {

    /**
     * The name records the size, e.g. photo800x400, and has no extension. The download test
     * expects the copy to be this name plus ".jpg".
     */
    private static File image(int width, int height) throws Exception {
        File file = new File(ArgoConstants.CONTENT_DOWNLOAD_PATH, "photo" + width + "x" + height);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Waits until the drawable is set, since loading may finish later, then reports window focus.
     * After that, callers read the fitted matrix.
     */
    private static FullImageDialog show(Activity activity, File file) {
        FullImageDialog dialog = new FullImageDialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setFileName(file.getPath());
        dialog.show();
        StandInHost.waitFor(() -> ((ImageView) dialog.findViewById(R.id.full_image_view)).getDrawable() != null);
        dialog.onWindowFocusChanged(true);
        return dialog;
    }

    /**
     * getValues fills the 3x3 matrix in row-major order. The Matrix.MSCALE_X, MTRANS_X and
     * MTRANS_Y constants index into this array.
     */
    private static float[] values(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    /**
     * Coordinates come as x,y pairs, and pointer i gets id i. For example, (50,100,250,100) gives
     * two pointers. The remaining obtain arguments are meta state, button state, x and y precision
     * of 1, device id, edge flags, source and flags.
     */
    private static MotionEvent event(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void wideImagesFitTheWidthTallOnesTheWholePageAndTouchPansAndZooms() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FullImageDialog wide = show(activity, image(800, 400));
        ImageView view = wide.findViewById(R.id.full_image_view);
        // An 800x400 image in a 400-pixel-wide view scales by 0.5 to 400x200. It is then centred
        // vertically, giving a y offset of (height - 200) / 2.
        assertEquals(400f / 800f, values(view)[Matrix.MSCALE_X], 0.001f);
        assertEquals((view.getHeight() - 400 * 0.5f) / 2, values(view)[Matrix.MTRANS_Y], 0.001f);

        // A finger's touches come through the dialog's window.
        View window = wide.getWindow().getDecorView();
        // A drag from (100,100) to (130,90) is expected to pan the image 30 pixels to the right.
        window.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
        window.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 130, 90));
        assertEquals(30f, values(view)[Matrix.MTRANS_X], 0.001f);
        // The second pointer's index 1 is shifted into the action bits. The two fingers start 100
        // pixels apart; moving them to 200 pixels apart doubles the distance, so the scale goes
        // from 0.5 to 1.0.
        window.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        window.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
        assertEquals(0.5f * 2, values(view)[Matrix.MSCALE_X], 0.001f);
        wide.dismiss();

        FullImageDialog tall = show(activity, image(200, 1600));
        ImageView tallView = tall.findViewById(R.id.full_image_view);
        // A 200x1600 image takes the smaller of the width and height ratios, so the whole image
        // fits on the page instead of filling the width.
        assertEquals(Math.min(tallView.getWidth() / 200f, tallView.getHeight() / 1600f), values(tallView)[Matrix.MSCALE_X], 0.001f);
    }

    @Test
    public void downloadCopiesTheImageAndShareHandsAContentUriToAChooser() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = image(300, 200);
        FullImageDialog dialog = show(activity, file);

        dialog.findViewById(R.id.download_Button).performClick();
        // Files.mismatch returns -1 when the two files are byte-identical, so any negative result
        // means the copy has the same contents.
        File copy = new File(ArgoConstants.CONTENT_DOWNLOAD_PATH + file.getName() + ".jpg");
        assertTrue(Files.mismatch(file.toPath(), copy.toPath()) < 0);
        assertEquals(activity.getString(R.string.LN_CHAT_SAVE_FILE), ShadowToast.getTextOfLatestToast());
        // The last broadcast must be a media-scanner request for the copied file's URI.
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(shadowOf(activity.getApplication()).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(copy), scan.getData());

        dialog.findViewById(R.id.share_button).performClick();
        // Sharing starts a chooser that wraps an intent with a content URI in EXTRA_STREAM. The
        // file must also have been copied into CONTENT_SHARE_PATH.
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", shared.getScheme());
        assertEquals("com.colive.guroja.fileprovider", shared.getAuthority());
        assertTrue(new File(ArgoConstants.CONTENT_SHARE_PATH, file.getName() + ".jpg").exists());
    }
}
