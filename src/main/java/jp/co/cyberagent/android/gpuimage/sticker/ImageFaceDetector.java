/*
 * Runs ML Kit face detection on camera frames and publishes a few facial points as public fields
 * for the sticker overlay to read. DetectFace wraps the frame as an InputImage and submits it to
 * the one detector built in the constructor. The task listeners write mFaceDetected and the eye
 * and nose points when the task completes. mIsProcessing lets only one detection run at a time: it
 * is set before submitting and cleared by both the success and the failure listener. getInstance
 * hands out one shared detector, so every caller reads the same points.
 */
package jp.co.cyberagent.android.gpuimage.sticker;

import android.graphics.PointF;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.util.List;

public class ImageFaceDetector {
    private boolean mIsProcessing;
    public boolean mFaceDetected = false;
    public PointF leyePoint = null;
    public PointF reyePoint = null;
    public PointF lnosePoint = null;
    public PointF rnosePoint = null;
    private FaceDetector mDetector;
    private static ImageFaceDetector mImageFaceDetector;

    /**
     * Resets all four points to the origin rather than to null, so code that reads them without
     * checking mFaceDetected still gets a PointF.
     */
    public void initPoints(){
        leyePoint = new PointF(0,0);
        reyePoint = new PointF(0,0);
        lnosePoint = new PointF(0,0);
        rnosePoint = new PointF(0,0);
    }
    /**
     * Returns null without touching the frame when the previous detection has not finished.
     * Otherwise it returns the ML Kit task with both listeners attached, and the fields change
     * only when that task completes.
     */
    public Task DetectFace(byte[] frame, int width, int height, int rotation, int imageFormat) {
        if(mIsProcessing){
            return null;
        }
        mIsProcessing = true;

        InputImage image = InputImage.fromByteArray(frame, width, height, rotation, imageFormat);
        Task<List<Face>> result =
                mDetector.process(image)
                        .addOnSuccessListener(
                                new OnSuccessListener<List<Face>>() {
                                    // An empty list clears the detection flag and resets the
                                    // points; otherwise only the first face in the list is used.
                                    @Override
                                    public void onSuccess(List<Face> faces) {
                                        if(faces.isEmpty()){
                                            // 얼굴 탐지 실패
                                            mFaceDetected = false;
                                            initPoints();
                                        }
                                        else{
                                            //얼굴 탐지 성공
                                            // 얼굴 중 한명만 선택
                                            Face face = faces.get(0);

                                            // If a contour lookup yields null, calling getPoints
                                            // throws a NullPointerException, which is logged;
                                            // mFaceDetected and the points then keep the values
                                            // they held before.
                                            try{
                                                List<PointF> lefteye = face.getContour(FaceContour.LEFT_EYE).getPoints();
                                                List<PointF> righteye = face.getContour(FaceContour.RIGHT_EYE).getPoints();
                                                List<PointF> nose = face.getContour(FaceContour.NOSE_BOTTOM).getPoints();

                                                PointF upperLEye = lefteye.get(4);//윗 눈꺼풀
                                                PointF lowerLEye = lefteye.get(12);//아래 눈꺼풀
                                                PointF upperREye = righteye.get(4);
                                                PointF lowerREye = righteye.get(12);

                                                // Each eye point is the midpoint of contour points 4
                                                // and 12; for example, upper (100, 50) and lower
                                                // (102, 60) give (101, 55).
                                                leyePoint = new PointF((upperLEye.x + lowerLEye.x) / 2, (upperLEye.y + lowerLEye.y) / 2);
                                                reyePoint = new PointF((upperREye.x + lowerREye.x) / 2, (upperREye.y + lowerREye.y) / 2);

                                                // Points 0 and 2 of the NOSE_BOTTOM contour are
                                                // stored as they are, as the same PointF objects the
                                                // contour list returned.
                                                lnosePoint = nose.get(0);
                                                rnosePoint = nose.get(2);

                                                mFaceDetected = true;
                                            }catch (NullPointerException e){
                                                Log.e("GPUImageSticker","NPE detected");
                                            }

                                        }
                                        // Cleared only after the fields are written, so the next
                                        // DetectFace cannot start before this result is published.
                                        mIsProcessing =false;
                                    }
                                })
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception e) {
                                        // On failure the points and flag are left as they were;
                                        // only the busy flag is cleared so that later frames can
                                        // be submitted.
                                        Log.e("GPUImageSticker", String.valueOf(e.getMessage()));
                                        mIsProcessing =false;
                                    }
                                });
        return result;

    }
    /**
     * Creates the detector on the first call and returns that same instance afterwards.
     */
    public static ImageFaceDetector getInstance(){
        if(mImageFaceDetector == null) {
            mImageFaceDetector = new ImageFaceDetector();
        }
        return mImageFaceDetector;
    }
    public ImageFaceDetector(){

        mIsProcessing = false;
        // Fast mode with contours on; landmarks and classification are off because onSuccess reads
        // only contour points.
        FaceDetectorOptions faceDetectorOption = new FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                .build();
        mDetector = FaceDetection.getClient(faceDetectorOption);

    }
}
