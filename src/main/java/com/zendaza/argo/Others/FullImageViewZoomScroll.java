/*
 * Turns MotionEvents, which the caller passes to onTouch, into an image matrix for the view. A
 * first finger starts a drag and a second finger far enough away starts a zoom. Each move rebuilds
 * the matrix from the one saved when the gesture began, so steps never add up. The image size
 * setters must run before either fit; otherwise fit returns and leaves the matrix unchanged.
 */
package com.zendaza.argo.Others;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Pans (one finger) and zooms (two fingers) an ImageView's picture through its image matrix; the
 * fits place the picture of the given size in the view.
 */
public class FullImageViewZoomScroll {
    private static final int NONE = 0, DRAG = 1, ZOOM = 2;

    private final ImageView mView;
    private final Matrix mMatrix = new Matrix();
    private final Matrix mSavedMatrix = new Matrix();
    private final PointF mStart = new PointF();
    private final PointF mMid = new PointF();
    private float mOldDist;
    private int mMode = NONE;
    private int mImageWidth;
    private int mImageHeight;

    public FullImageViewZoomScroll(ImageView view) {
        mView = view;
        // Without the MATRIX scale type, the view ignores setImageMatrix.
        mView.setScaleType(ImageView.ScaleType.MATRIX);
    }

    public void setImageWidth(int width) {
        mImageWidth = width;
    }

    public void setImageHeight(int height) {
        mImageHeight = height;
    }

    /**
     * Scales the picture to the view's width and centres it vertically.
     */
    public void setWidthFit() {
        // A view 1080 wide and a picture 540 wide give a scale of 2. A zero width yields Infinity,
        // but fit then returns early.
        fit((float) mView.getWidth() / mImageWidth);
    }

    /**
     * Scales the whole picture into the view and centres it.
     */
    public void setPageFit() {
        // A 1080x1920 view and a 540x1440 picture give min(2, 1.333) = 1.333. The height fills the
        // view, and the 720-wide picture is shifted 180 right.
        fit(Math.min((float) mView.getWidth() / mImageWidth, (float) mView.getHeight() / mImageHeight));
    }

    private void fit(float scale) {
        if (mImageWidth <= 0 || mImageHeight <= 0) {
            return;
        }
        mMatrix.setScale(scale, scale);
        // The offset is negative when the scaled picture is larger than the view, so both sides
        // overflow equally.
        mMatrix.postTranslate((mView.getWidth() - mImageWidth * scale) / 2f, (mView.getHeight() - mImageHeight * scale) / 2f);
        mView.setImageMatrix(mMatrix);
    }

    public void onTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSavedMatrix.set(mMatrix);
                mStart.set(event.getX(), event.getY());
                mMode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mOldDist = spacing(event);
                // Fingers 10 px apart or closer don't start a zoom, because a tiny mOldDist would
                // make the zoom ratio jump.
                if (mOldDist > 10f) {
                    mSavedMatrix.set(mMatrix);
                    mMid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    mMode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mMode == DRAG) {
                    mMatrix.set(mSavedMatrix);
                    mMatrix.postTranslate(event.getX() - mStart.x, event.getY() - mStart.y);
                } else if (mMode == ZOOM && event.getPointerCount() > 1) {
                    // Fingers that start 200 apart and are now 300 apart give a scale of 1.5 about
                    // the midpoint saved at the start.
                    float scale = spacing(event) / mOldDist;
                    mMatrix.set(mSavedMatrix);
                    mMatrix.postScale(scale, scale, mMid.x, mMid.y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the gesture, and the remaining finger doesn't drag
                // until a new ACTION_DOWN.
                mMode = NONE;
                break;
        }
        mView.setImageMatrix(mMatrix);
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
