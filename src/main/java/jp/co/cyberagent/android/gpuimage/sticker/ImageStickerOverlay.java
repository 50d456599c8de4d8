/*
 * Draws a face sticker into an NV21 camera frame in place, using the eye and nose points held by
 * the shared ImageFaceDetector. OverlayImage initialises OpenCV on first use and may swap the
 * incoming buffer with the one saved on the previous call. It then converts the frame to RGB and
 * loads the named drawable into a cached RGBA Mat. It warps that Mat with a perspective transform
 * mapping four fixed sticker points onto the four face points. Sticker pixels with nonzero alpha
 * are blended with the RGB copy and written back into the caller's frame as Y and interleaved V/U
 * bytes. setFaceStickerName selects the drawable and resets the cache.
 */
package jp.co.cyberagent.android.gpuimage.sticker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageStickerOverlay {

    /**
     * Copy of the frame from the previous call, used by the one-frame swap in OverlayImage; null
     * makes the next call start the swap over.
     */
    private byte[] lastFrame = null;
    /**
     * Decoded sticker as an RGBA Mat, loaded lazily and shared by every instance because it is
     * static; null forces a reload.
     */
    private static Mat mStickerOrig;
    private boolean bInitOpencv = false;
    /**
     * When true, OverlayImage draws onto the previous frame's bytes instead of the current ones.
     */
    private boolean bSyncFrame = true;

    /**
     * Drawable resource name of the sticker; the string none means no sticker.
     */
    private String mFaceStickerName = "none";

    private static ImageStickerOverlay mImageStickerOverlay;

    public boolean isFaceStickerUse(){
        return !mFaceStickerName.equals("none");
    }

    /**
     * A new name drops the cached sticker so the next OverlayImage decodes it again. Setting none
     * also drops lastFrame, so the swap restarts with a plain copy.
     */
    public void setFaceStickerName(String name){
        if(!mFaceStickerName.equals(name)){
            mFaceStickerName = name;
            mStickerOrig = null;
        }

        if(mFaceStickerName.equals("none")) {
            lastFrame = null;
        }
    }



    public void OverlayImage(byte[] frame, int width, int height, int rotation, Context context){
        Mat mOpCV420i;
        Mat mOpCvRGB;

        Mat mResult;

        // initDebug is retried on every call until it succeeds; while it keeps failing, the frame
        // is left untouched.
        if(!bInitOpencv) {
            bInitOpencv = OpenCVLoader.initDebug();
            Log.i("initOpenCV", "init");
        }
        if(bInitOpencv){

            //(yuv420) uninitialized => copy current frame
            if(bSyncFrame) {
                // On the first call, or when the frame length differs from the saved one, the
                // frame is only copied and left as it is. Otherwise the caller's buffer receives
                // the previous frame and the current one is saved, so the output runs one frame
                // behind. A 640×480 frame holds 640*480*3/2 = 460800 bytes.
                if (lastFrame == null || lastFrame.length != frame.length) {
                    //copy current frame t-1nd apply effect t-nd
                    lastFrame = new byte[width * height * 3 / 2];
                    System.arraycopy(frame, 0, lastFrame, 0, width * height * 3 / 2);
                } else {
                    //switch curr frame, lastFrame
                    byte[] temp = new byte[width * height * 3 / 2];
                    System.arraycopy(frame, 0, temp, 0, width * height * 3 / 2);
                    System.arraycopy(lastFrame, 0, frame, 0, width * height * 3 / 2);
                    lastFrame = temp;
                }
            }


            //NV21 to rgb(8UC3)
            mOpCV420i = new Mat( (int) (height*1.5), width, CvType.CV_8UC1);
            // The single-channel Mat has height*1.5 rows: height rows of Y followed by height/2
            // rows of interleaved V/U, which is the NV21 layout that cvtColor reads.
            mOpCV420i.put(0, 0, frame);

            mOpCvRGB = new Mat(width,height,CvType.CV_8UC3);
            Imgproc.cvtColor(mOpCV420i, mOpCvRGB, Imgproc.COLOR_YUV2RGB_NV21);

            int frame_total  = width*height;
            // Row stride in bytes of the warped RGBA sticker, whose Mat has width rows of height
            // pixels, so it is transposed relative to the frame.
            int step = 4* height;
            byte[] tempRgb = new byte[frame_total*3];
            // tempRgb is row-major, with height rows of width RGB triplets, so pixel (i, j) starts
            // at i*3*width+3*j.
            mOpCvRGB.get(0, 0, tempRgb);
            // Each frame's native matrices are released once their pixels are copied out.
            mOpCV420i.release();
            mOpCvRGB.release();

            //get sticker original image
            if(mStickerOrig == null){
                //load sticker image
                if(mFaceStickerName.equals("none")){
                    // With no sticker selected, this returns with the frame unblended, although
                    // the swap above has already been applied.
                    return;
                }
                Resources res = context.getResources();
                // Looks up the drawable by name in this app's package; bitmapToMat then fills
                // mStickerOrig as 8-bit RGBA.
                int id = res.getIdentifier(mFaceStickerName, "drawable",context.getPackageName());

                Bitmap mBitmap = BitmapFactory.decodeResource(context.getResources(), id);

                mStickerOrig = new Mat();

                Utils.bitmapToMat(mBitmap, mStickerOrig);
            }




            //reference points on the sticker image
            Point[] originalPoint;

            // Fixed pixel positions on the sticker image, paired in order with the detector's
            // leye, reye, lnose and rnose points below.
            originalPoint = new Point[4];
            originalPoint[0] = new Point(550d, 385d);
            originalPoint[1] = new Point(250d, 385d);
            originalPoint[2] = new Point(475d, 575d);
            originalPoint[3] = new Point(325d, 575d);

            MatOfPoint2f origin_position = new MatOfPoint2f(originalPoint);
            MatOfPoint2f position;
            ImageFaceDetector faceDetector = ImageFaceDetector.getInstance();

            //Rotate Point
            if(rotation == 270){
                position = new MatOfPoint2f(
                        new Point(faceDetector.leyePoint.x, width-faceDetector.leyePoint.y),
                        new Point(faceDetector.reyePoint.x, width-faceDetector.reyePoint.y),
                        new Point(faceDetector.lnosePoint.x, width-faceDetector.lnosePoint.y),
                        new Point(faceDetector.rnosePoint.x, width-faceDetector.rnosePoint.y));
            }
            else {
                position = new MatOfPoint2f(
                        new Point(height-faceDetector.leyePoint.x, faceDetector.leyePoint.y),
                        new Point(height-faceDetector.reyePoint.x, faceDetector.reyePoint.y),
                        new Point(height-faceDetector.lnosePoint.x, faceDetector.lnosePoint.y),
                        new Point(height-faceDetector.rnosePoint.x, faceDetector.rnosePoint.y)
                );
            }

            //perspective transform
            Mat transformMat = Imgproc.getPerspectiveTransform(origin_position, position);

            mResult = new Mat();


            // Size takes (columns, rows), so the result has width rows and height columns, which
            // matches step.
            Imgproc.warpPerspective(mStickerOrig,mResult,transformMat,new Size(height,width));


            //merge sticker image
            int sticker_total = width*height;
            // Holds width*height RGBA pixels; mResult.get copies them out so the native Mats can
            // be released right after.
            byte[] tempRgba = new byte[sticker_total*4];
            mResult.get(0,0,tempRgba);
            origin_position.release();
            position.release();
            transformMat.release();
            mResult.release();



            // blend in rgb, then write back as NV21 (Y plane, interleaved V/U plane)
            for(int i=0;i<height;i++) {
                for(int j=0;j<width;j++) {
                    // Frame pixel (row i, column j) reads sticker pixel (row j, column i). Pixels
                    // with alpha 0 leave the frame unchanged.
                    if(tempRgba[j*step+4*i+3]!=0){
                        int sticker_R = tempRgba[j*step+4*i];
                        int sticker_G = tempRgba[j*step+4*i+1];
                        int sticker_B = tempRgba[j*step+4*i+2];
                        // Java bytes are signed, so values below zero are shifted by 256; for
                        // example, byte -56 becomes 200.
                        if(sticker_R <0) {
                            sticker_R += 256;
                        }
                        if(sticker_G <0) {
                            sticker_G += 256;
                        }
                        if(sticker_B <0) {
                            sticker_B += 256;
                        }
                        int A = tempRgba[j*step+4*i+3];
                        if(A<0){
                            A += 256;
                        }

                        double alpha = A/255.0;

                        double cast_R = sticker_R ;
                        double cast_G = sticker_G ;
                        double cast_B = sticker_B ;

                        double[] orig = new double[3];

                        orig[0] = tempRgb[i*3*width+3*j];
                        orig[1] = tempRgb[i*3*width+3*j+1];
                        orig[2] = tempRgb[i*3*width+3*j+2];

                        if(orig[0]<0){
                            orig[0]+=256.0;
                        }
                        if(orig[1]<0){
                            orig[1]+=256.0;
                        }
                        if(orig[2]<0){
                            orig[2]+=256.0;
                        }

                        // The sticker colour is scaled by sqrt(alpha) and the background by
                        // 1-alpha. For example, alpha 0.25 gives sticker ×0.5 and background
                        // ×0.75. The sum can pass 255 and is capped there.
                        cast_R = cast_R*Math.sqrt(alpha);
                        cast_G = cast_G*Math.sqrt(alpha);
                        cast_B = cast_B*Math.sqrt(alpha);

                        orig[0] = Math.min(255, cast_R+orig[0]*(1-alpha));
                        orig[1] = Math.min(255, cast_G+orig[1]*(1-alpha));
                        orig[2] = Math.min(255, cast_B+orig[2]*(1-alpha));

                        // Converts the blended colour back to YUV: res_Y is luma for the Y plane,
                        // and res_V and res_U go to the V and U bytes.
                        int res_Y = (int) (orig[0]*0.257 + orig[1]*0.504 + orig[2]*0.098)+16;
                        int res_U = (int) (-orig[0]*0.148 - orig[1]*0.291 + orig[2]*0.439)+128;
                        int res_V = (int) (orig[0]*0.439 - orig[1]*0.368 - orig[2]*0.071)+128;
                        // For blended white (255, 255, 255), Y comes out as 235 and U and V both
                        // as 128.
                        frame[i*width+j] = (byte) res_Y;
                        // Chroma is written once per 2×2 block, taken from its top-left pixel and
                        // only when that pixel is drawn. V goes to column j and U to column j+1 of
                        // row i/2 in the VU plane.
                        if(i%2 ==0 && j%2==0) {

                            frame[frame_total + (i / 2) * width + j] = (byte) res_V;
                            frame[frame_total + (i / 2) * width + (j + 1)] = (byte) res_U;
                        }
                    }
                }
            }
        }
        else {
            // The frame is returned unchanged, and initialisation is tried again on the next call.
            Log.e("initOpenCV", "init failed");
        }

    }

    /**
     * Makes the next OverlayImage copy its frame instead of swapping, as on the first call.
     */
    public void setLastFrameNull(){
        lastFrame = null;
    }

    /**
     * Creates the overlay on the first call and returns that same instance afterwards.
     */
    public static ImageStickerOverlay getInstance(){
        if(mImageStickerOverlay == null) {
            mImageStickerOverlay = new ImageStickerOverlay();

        }
        return mImageStickerOverlay;
    }

}
