/*
 * A lazily created singleton that wraps four video-file server calls. Its own AsyncHttpClient
 * comes from LoopJHelper.newClient, so each request runs in its own HTTP context, and no code here
 * adds a header to it. Each method builds its URL by appending to VF_SERVER_URL and passes the
 * CallbackHandler straight to the client.
 */
package com.zendaza.argo.Async;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.CallbackHandler;

/**
 * The video-file server's client; paths are relative to ArgoConstants.VF_SERVER_URL, which the
 * server data lookup sets.
 */
public class VFHelper {
    private static VFHelper mInstance;
    /**
     * A separate instance, so headers added to LoopJHelper's clients never reach these requests.
     */
    private final AsyncHttpClient client = LoopJHelper.newClient();

    public static synchronized VFHelper getInstance() {
        if (mInstance == null) {
            mInstance = new VFHelper();
        }
        return mInstance;
    }

    /** One page of the recommended videos for the signed-in user. */
    public void getRecommendVideoList(int page, CallbackHandler handler) {
        RequestParams params = new RequestParams();
        params.put("userCallNumber", ArgoConstants.MY_CALL_NUMBER);
        params.put("page", page);
        // The URL is plain concatenation, so VF_SERVER_URL must end with a slash for "recommend"
        // to land as its own path segment.
        client.get(ArgoConstants.VF_SERVER_URL + "recommend", params, handler);
    }

    public void getMyVideoList(String userCallNumber, CallbackHandler handler) {
        client.get(ArgoConstants.VF_SERVER_URL + "user/" + userCallNumber + "/video", handler);
    }

    public void getRecommendVideoDownload(String userCallNumber, int videoNumber, CallbackHandler handler) {
        // Call number "123" and video 7 give VF_SERVER_URL + "user/123/video/7";
        // deleteRecommendVideo sends a DELETE to the same path.
        client.get(ArgoConstants.VF_SERVER_URL + "user/" + userCallNumber + "/video/" + videoNumber, handler);
    }

    public void deleteRecommendVideo(String userCallNumber, int videoNumber, CallbackHandler handler) {
        client.delete(ArgoConstants.VF_SERVER_URL + "user/" + userCallNumber + "/video/" + videoNumber, handler);
    }
}
