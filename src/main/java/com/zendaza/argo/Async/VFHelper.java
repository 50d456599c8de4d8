package com.zendaza.argo.Async;

import com.zendaza.argo.Others.CallbackHandler;

/**
 * The video-file server's client. Completed by the recommended videos issue.
 */
public class VFHelper {
    private static VFHelper mInstance;

    public static synchronized VFHelper getInstance() {
        if (mInstance == null) {
            mInstance = new VFHelper();
        }
        return mInstance;
    }

    public void getRecommendVideoDownload(String userCallNumber, int videoNumber, CallbackHandler handler) {
    }

    public void deleteRecommendVideo(String userCallNumber, int videoNumber, CallbackHandler handler) {
    }
}
