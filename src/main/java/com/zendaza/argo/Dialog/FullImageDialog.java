/*
 * Shows one local image file in a dialog with touch zoom, and lets the user copy that file to a
 * download folder or a share folder and hand it to other apps. setFileName has to be called before
 * the dialog is first shown, because onCreate loads the image from that path straight away. Once
 * the window gains focus, a FullImageViewZoomScroll helper gets the pixel size and picks an
 * initial fit. Both copy actions stream the whole file through FileChannel.transferTo and append
 * ".jpg" to the source file name.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.FullImageViewZoomScroll;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class FullImageDialog extends AppCompatDialog {

    /**
     * Log tag passed to CustomLog by every method here.
     */
    private final String TAG = "FullImageDialog";
    private ImageView mImageView;
    /**
     * Set by setFileName and read by setImage, onWindowFocusChanged, fileDownload and fileShare;
     * none of them check it for null themselves.
     */
    private String mImagePath;


    public FullImageDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The layout must be set before the findViewById calls. setImage runs last so that mImageView
     * is already bound when Glide targets it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.full_image_dialog);

        mImageView = findViewById(R.id.full_image_view);

        findViewById(R.id.close_button).setOnClickListener(v -> dismiss());
        findViewById(R.id.download_Button).setOnClickListener(v -> fileDownload());
        findViewById(R.id.share_button).setOnClickListener(v -> fileShare());

        setImage();
    }

    /**
     * Call before show(), since onCreate reads the path immediately.
     */
    public void setFileName(String fileName) {
        this.mImagePath = fileName;
    }

    private void setImage() {
        try {
            CustomLog.e(TAG, "setImage : " + mImagePath );

            // A null path makes new File throw, and the catch below absorbs it, so the dialog just
            // opens with an empty image view.
            File file = new File(mImagePath);
            // A path that does not exist is skipped silently; nothing is loaded and no message is
            // shown.
            if (file.exists()) {
                Uri uri = Uri.fromFile(file);

                // DiskCacheStrategy.SOURCE makes Glide cache the original decoded source data
                // rather than resized variants.
                Glide.with(getContext())
                        .load(uri)
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(mImageView);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on every focus change, so each time it builds a new zoom helper and replaces the touch
     * listener; by then layout has happened, so the view has its final size.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        final FullImageViewZoomScroll mZoom = new FullImageViewZoomScroll(
                mImageView);

        mImageView.setOnTouchListener(
                (v, event) -> {
                    mZoom.onTouch(event);
                    // Returning false leaves the event unconsumed after the zoom helper has seen
                    // it.
                    return false;
                }
        );

        // Index 0 is fed to setImageWidth and index 1 to setImageHeight.
        int[] size = Utils.getBitmapSize(mImagePath);
        mZoom.setImageWidth(size[0]);
        mZoom.setImageHeight(size[1]);

        // Wide or square images fit to width, tall ones fit the whole page: 1920x1080 calls
        // setWidthFit, 1080x1920 calls setPageFit.
        if (size[0] >= size[1])
            mZoom.setWidthFit();
        else
            mZoom.setPageFit();
    }


    /**
     * Copies the image into CONTENT_DOWNLOAD_PATH and asks the media scanner to index it. It
     * returns the new file Uri, or null if any step throws; the click listener ignores the result.
     */
    private Uri fileDownload() {

        CustomLog.e(TAG, "fileDownload Start");

        Uri outUri = null;
        FileOutputStream os = null;
        FileInputStream is = null;
        FileChannel oChannel = null;
        FileChannel iChannel = null;
        File outFile;

        try {

            File inputFile = new File(mImagePath);

            // This only logs; execution continues, and opening the stream below then throws into
            // the catch.
            if (!inputFile.exists()) {
                CustomLog.e(TAG, "fileDownload Error");
            }

            String fileName = inputFile.getName();

            new File(ArgoConstants.CONTENT_DOWNLOAD_PATH).mkdirs();
            // The name is joined without a separator, so the copy lands inside the directory only
            // if the constant ends with one. A source named "a.png" becomes "a.png.jpg".
            outFile = new File(ArgoConstants.CONTENT_DOWNLOAD_PATH + fileName + ".jpg");

            is = new FileInputStream(inputFile);
            os = new FileOutputStream(outFile);

            iChannel = is.getChannel();
            oChannel = os.getChannel();

            // Copies from position 0 through the input's current size into the output channel.
            iChannel.transferTo(0, iChannel.size(), oChannel);

            Utils.showSimpleToast(getContext(), R.string.LN_CHAT_SAVE_FILE);

            Uri fileUri = Uri.fromFile(outFile);
            outUri = fileUri;
            // The scan broadcast lets gallery apps index the new file.
            getContext().sendBroadcast( new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri) );


        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Channels are closed before their streams. Any failure while closing is only printed.
            try {
                if(oChannel != null) oChannel.close();
                if(iChannel != null) iChannel.close();
                if(os != null) {
                    os.flush();
                    os.close();
                }
                if(is != null) is.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return outUri;
    }

    /**
     * Copies the image into CONTENT_SHARE_PATH and opens a system chooser with an ACTION_SEND
     * intent. Failures are logged and no chooser appears.
     */
    private void fileShare() {
        CustomLog.e(TAG, "fileShare Start");

        FileOutputStream os = null;
        FileInputStream is = null;
        FileChannel oChannel = null;
        FileChannel iChannel = null;

        File inputFile = new File(mImagePath);

        File shareDir = new File(ArgoConstants.CONTENT_SHARE_PATH);
        if (!shareDir.exists()) {
            // mkdir creates only the last directory level, unlike the mkdirs call in fileDownload.
            shareDir.mkdir();
        }
        // Unlike fileDownload, this adds File.separator explicitly.
        File outFile = new File(ArgoConstants.CONTENT_SHARE_PATH + File.separator + inputFile.getName() + ".jpg");

        try {

            is = new FileInputStream(inputFile);
            os = new FileOutputStream(outFile);

            iChannel = is.getChannel();
            oChannel = os.getChannel();

            iChannel.transferTo(0, iChannel.size(), oChannel);

            Uri shareUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                shareUri = FileProvider.getUriForFile(getContext(), ArgoConstants.FILE_PROVIDER_NAME, outFile);
            else
                shareUri = Uri.fromFile(outFile);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // The type is always image/jpeg, whatever the source format, to match the ".jpg"
            // suffix.
            shareIntent.setType("image/jpeg");

            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            getContext().startActivity(Intent.createChooser(shareIntent, "Share"));

        } catch (Exception ex) {
            CustomLog.e(TAG, "fileDownload error");
            ex.printStackTrace();
        } finally {
            try {
                if(oChannel != null) oChannel.close();
                if(iChannel != null) iChannel.close();
                if(os != null) {
                    os.flush();
                    os.close();
                }
                if(is != null) is.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
