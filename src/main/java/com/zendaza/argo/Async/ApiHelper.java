/*
 * Lazily created singleton that turns each server operation into a relative REST path plus an HTTP
 * verb and hands them, with optional RequestParams and the caller's CallbackHandler, to static
 * LoopJHelper methods. No method returns data; results reach the caller only through the handler.
 * Many paths embed ArgoConstants.MY_CALL_NUMBER, read when the method runs, so they address
 * whichever user number that field holds at that moment. A few methods build or extend the
 * parameters themselves (thumbnail mode, notice locale, attached image streams) before delegating.
 */
package com.zendaza.argo.Async;

import android.app.Activity;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.CallbackHandler;

import java.io.InputStream;

public class ApiHelper {
    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads, rather than one whose reference became visible before
     * its construction finished.
     */
    private static volatile ApiHelper mInstance = null;

    /**
     * The first null check skips locking once the instance exists. The second check, inside the
     * class lock, stops two threads that both saw null from each creating an instance.
     */
    public static ApiHelper getInstance() {
        if (mInstance == null) {

            synchronized (ApiHelper.class) {
                // Re-checked under the lock because another thread may have assigned mInstance
                // between the outer check and acquiring the monitor.
                if (mInstance == null) {
                    try {
                        mInstance = new ApiHelper();
                    } catch (Exception e) {
                        // If construction throws, the exception is only printed and mInstance
                        // stays null, so this call returns null and a later call tries to
                        // construct again.
                        e.printStackTrace();
                    }
                }
            }
        }
        return mInstance;
    }

    // region <OAuth>
    public void getOAuthAccessToken(CallbackHandler handler) {
        // The OAuth token request goes through its own LoopJHelper method instead of a path passed
        // here.
        LoopJHelper.getOAuth(handler);
    }
    // endregion

    // region <Auth>
    public void userCheck(RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("auth/check", params, handler);
    }

    public void externalUserCheck(RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("auth/external/check", params, handler);
    }
    // endregion

    // region <Sign>
    public void userForgotPassword(RequestParams param, CallbackHandler handler) {
        LoopJHelper.post("/auth/forgotPassword", param, handler);
    }

    public void userRegist(RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("user", params, handler);
    }

    public void userExternalRegist(RequestParams param, CallbackHandler handler) {
        LoopJHelper.post("user/external", param, handler);
    }
    // endregion

    // region <UserInfo>
    public void lookupUserInfo(String callNumber, CallbackHandler handler) {
        // callNumber is concatenated without encoding, so it must form a single path segment; a
        // value containing a slash would change which resource is addressed.
        LoopJHelper.get("user/" + callNumber, null, handler);
    }

    public void lookupUserStatus(String callNumber, CallbackHandler handler) {
        LoopJHelper.get("user/" + callNumber + "/status", null, handler);
    }

    public void updateUserInfo(RequestParams params, CallbackHandler handler) {
        // Updates are sent as PUT to the current user's own resource, so the caller cannot target
        // another user through this method.
        LoopJHelper.put("user/" + ArgoConstants.MY_CALL_NUMBER, params, handler);
    }

    public void deleteArgoUser(CallbackHandler handler) {
        LoopJHelper.delete("user/" + ArgoConstants.MY_CALL_NUMBER, null, handler);
    }

    public void getSyncDate(CallbackHandler handler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/dataSync", null, handler);
    }

    public void uploadProfileImg(RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("user/" + ArgoConstants.MY_CALL_NUMBER + "/profile", params, handler);
    }

    public void lookupProfileImg(RequestParams param, CallbackHandler handler) {
        // Reads the current user's profile with caller-supplied params, whereas the download
        // methods below take any user's number.
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/profile", param, handler);
    }

    public void userProfileImgDownload(String callNumber, CallbackHandler handler) {
        LoopJHelper.get("user/" + callNumber + "/profile/image", null, handler);
    }

    /**
     * Hits the same endpoint as userProfileImgDownload; the only difference is the mode parameter
     * set to THUMBNAIL, built here so callers need not pass params.
     */
    public void userThumbImgDownload(String callNumber, CallbackHandler handler) {
        RequestParams param = new RequestParams();
        param.put("mode", "THUMBNAIL");

        LoopJHelper.get("user/" + callNumber + "/profile/image", param, handler);
    }

    public void userDeviceInfoSave(String callNumber, RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("user/" + callNumber + "/device", params, handler);
    }

    public void userDeviceInfoLookup(String callNumber, CallbackHandler handler) {
        LoopJHelper.get("user/" + callNumber + "/device", null, handler);
    }
    // endregion

    // region <Token>
    public void tokenInfoLookup(CallbackHandler handler) {
        LoopJHelper.get("token/info", null, handler);
    }

    public void tokenHeartInfoLookup(CallbackHandler handler) {
        LoopJHelper.get("token/heart/info", null, handler);
    }

    public void remainTokenLookup(CallbackHandler handler) {
        // Shares its path and verb with tokenHistoryLookup; the two calls differ only in that this
        // one sends no params.
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/token", null, handler);
    }

    public void tokenHistoryLookup(RequestParams params, CallbackHandler handler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/token", params, handler);
    }

    public void tokenLastHistoryLookup(String callNumber, CallbackHandler handler) {
        // The path combines both numbers: the current user's number selects the owner, and
        // callNumber selects the other party whose last token record is requested.
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/token/last/" + callNumber, null, handler);
    }

    public void purchaseToken(RequestParams params, CallbackHandler handler, Activity activity) {
        // Purchases go through postPurchase, which also receives the Activity, instead of the
        // plain post used elsewhere.
        LoopJHelper.postPurchase("user/" + ArgoConstants.MY_CALL_NUMBER + "/token", params, handler, activity);
    }

    public void useToken(RequestParams params, CallbackHandler handler) {
        // Spending tokens is a PUT on the same token path that purchaseToken POSTs to, so only the
        // verb tells the two operations apart.
        LoopJHelper.put("user/" + ArgoConstants.MY_CALL_NUMBER + "/token", params, handler);
    }

    public void giftToken(String receiveCallNumber, RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("user/" + ArgoConstants.MY_CALL_NUMBER + "/token/" + receiveCallNumber + "/gift", params, handler);
    }

    public void tokenHeartExchange(RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("user/" + ArgoConstants.MY_CALL_NUMBER + "/token/heart/exchange", params, handler);
    }
    // endregion

    // region <Friend>
    public void checkProfileChanges(CallbackHandler handler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/sync", null, handler);
    }

    public void notifyProfileCheckDone(String callNumber, CallbackHandler handler) {
        // Sent as a POST with null params; all the information is carried in the path, current
        // user then friend.
        LoopJHelper.post("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/" + callNumber + "/sync", null, handler);
    }

    public void friendListLookup(RequestParams params, CallbackHandler handler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend", params, handler);
    }

    public void beCutout(CallbackHandler handler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/beCutout", null, handler);
    }

    public void checkMyFriendsInfo(CallbackHandler handler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/userInfo", null, handler);
    }

    public void userAddFriend(String callNumber, RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/" + callNumber + "/request", params, handler);
    }

    public void responseAddFriend(String callNumber, RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/" + callNumber + "/response", params, handler);
    }

    public void friendStatusChange(String callNumber, RequestParams params, CallbackHandler handler) {
        // PUT on the friend resource changes its status, while deleteFriend uses DELETE on the
        // same path.
        LoopJHelper.put("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/" + callNumber, params, handler);
    }

    public void changeFriendAlarmStatus(String callNumber, RequestParams params, CallbackHandler handler) {
        LoopJHelper.put("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/" + callNumber + "/alarm", params, handler);
    }

    public void deleteFriend(String callNumber, CallbackHandler handler) {
        LoopJHelper.delete("user/" + ArgoConstants.MY_CALL_NUMBER + "/friend/" + callNumber, null, handler);
    }
    // endregion

    // region <Report>
    public void reportUser(String callNumber, RequestParams params, CallbackHandler handler, InputStream stream) {
        // The reported user's number is the last path segment, after the reporter's own number.
        String url = "user/" + ArgoConstants.MY_CALL_NUMBER + "/report/" + callNumber;

        if (stream != null) {
            params.put("captureImage", stream, "reportImage.jpg", "image/*");
        }

        // Sent through postReport, the same route uploadHostScreenShot uses for its image part.
        LoopJHelper.postReport(url, params, handler);
    }
    // endregion

    // region <LikeIt>
    public void likeItUser(String friendCallNumber, CallbackHandler handler) {
        LoopJHelper.post("user/" + ArgoConstants.MY_CALL_NUMBER + "/likeIt/" + friendCallNumber, null, handler);
    }

    public void friendLikeItList(String callNumber, CallbackHandler handler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/likeIt/friend/count/" + callNumber, null, handler);
    }

    /**
     * The url argument is appended after likeIt/ unchanged, so the caller decides the final path
     * segments; likeItReceiveList builds its path in exactly the same way.
     */
    public void likeItSendList(String url, RequestParams params, CallbackHandler handler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/likeIt/" + url, params, handler);
    }

    public void likeItReceiveList(String url, RequestParams params, CallbackHandler handler) {
        LoopJHelper.get("user/" + ArgoConstants.MY_CALL_NUMBER + "/likeIt/" + url, params, handler);
    }
    // endregion

    // region <FreeDirectCall>
    public void getFreeDirectCall(String callNumber, CallbackHandler handler) {
        // Uses the callNumber argument, not the current user's number, so the free direct call
        // state of any user can be read or posted.
        LoopJHelper.get("user/" + callNumber + "/freeDirectCall", null, handler);
    }

    public void postFreeDirectCall(String callNumber, CallbackHandler handler) {
        LoopJHelper.post("user/" + callNumber + "/freeDirectCall", null, handler);
    }

    // endregion

    // region <Log>
    public void sendAppUseHistory(RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("appUseHistory", params, handler);
    }
    // endregion

    // region <Matching>
    public void updateMatchingResult(RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("room/matching", params, handler);
    }
    // endregion

    // region <Country>
    public void regionFilterLookup(RequestParams param, CallbackHandler handler) {
        LoopJHelper.get("country/filter", param, handler);
    }

    public void regionFilterChargeLookup(RequestParams param, CallbackHandler handler) {
        LoopJHelper.get("country/filter/charge", param, handler);
    }
    // endregion

    // region <Server>
    public void serverDataLookup(CallbackHandler handler) {
        LoopJHelper.get("server", null, handler);
    }
    // endregion

    // region <Item>
    public void getItemActiveList(String categorySno, CallbackHandler handler) {
        LoopJHelper.get("item/" + categorySno + "/active", null, handler);
    }

    public void downloadItemThumbnail(String sno, CallbackHandler handler) {
        LoopJHelper.get("item/" + sno + "/thumbnails", null, handler);
    }

    public void lookupItemInfo(String imgSno, String gender, CallbackHandler handler) {
        LoopJHelper.get("item/" + imgSno + "/" + gender, null, handler);
    }

    public void downloadOriginalItemFile(String sno, String gender, CallbackHandler handler) {
        LoopJHelper.get("item/" + sno + "/" + gender + "/image", null, handler);
    }
    // endregion

    // region <Notice>
    public void checkNotice(boolean hasLocale, CallbackHandler handler) {
        // Parameters are built here. userCallNumber is always sent, and localeCode is added only
        // when hasLocale is true; for example, with hasLocale false the request carries just
        // userCallNumber.
        RequestParams params = new RequestParams();
        params.put("userCallNumber", ArgoConstants.MY_CALL_NUMBER);
        if (hasLocale) {
            params.put("localeCode", ArgoConstants.LANGUAGE_CODE);
        }

        // checkNotice and getNotice send identical parameters and differ only in the path:
        // notice/exist here, notice/html in getNotice.
        LoopJHelper.get("notice/exist", params, handler);
    }

    public void getNotice(boolean hasLocale, CallbackHandler handler) {
        RequestParams params = new RequestParams();
        params.put("userCallNumber", ArgoConstants.MY_CALL_NUMBER);
        if (hasLocale) {
            params.put("localeCode", ArgoConstants.LANGUAGE_CODE);
        }

        LoopJHelper.get("notice/html", params, handler);
    }
    // endregion

    // region <Agent>
    public void getHostOption(CallbackHandler handler) {
        // Host options are read for the current user's own number under the agent/setting prefix.
        LoopJHelper.get("agent/setting/" + ArgoConstants.MY_CALL_NUMBER, null, handler);
    }

    public void getHostInfo(String hostCallNumber, CallbackHandler handler) {
        LoopJHelper.get("agent/host/" + hostCallNumber + "/info", null, handler);
    }

    public void uploadHostScreenShot(String hostCallNumber, RequestParams params, CallbackHandler handler, InputStream stream) {
        // The upload path is keyed by the current user's number.
        String url = "agent/picture/" + ArgoConstants.MY_CALL_NUMBER;

        if (stream != null) {
            // As in reportUser, the stream is attached only when non-null, here as a part named
            // image with filename host.jpg, so params must be non-null in that case.
            params.put("image", stream, "host.jpg", "image/*");
        }

        LoopJHelper.postReport(url, params, handler);
    }

    public void postHostMatchingResult(RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("agent/host/matching", params, handler);
    }

    public void postHostDirectCallResult(RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("agent/host/directCall", params, handler);
    }

    public void getHostIncomePage(RequestParams params, CallbackHandler handler) {
        LoopJHelper.get("agent/host/" + ArgoConstants.MY_CALL_NUMBER + "/income", params, handler);
    }
    // endregion

    // region <Prohibited>
    public void getProhibited(CallbackHandler handler) {
        LoopJHelper.get("prohibited", null, handler);
    }
    // endregion

    // region <RecommendVideo>
    public void getRecommendVideoSetting(RequestParams params, CallbackHandler handler) {
        LoopJHelper.get("recommendVideo/setting", params, handler);
    }
    // endregion

    // region <CertifyPhone>
    public void postCertifyPhoneAuthNumSend(RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("certifyPhone/authNum/send", params, handler);
    }

    public void postCertifyPhoneAuthNumVerity(RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("certifyPhone/authNum/verity", params, handler);
    }
    // endregion

    // region <AppEvent>
    public void postAppEvent(RequestParams params, CallbackHandler handler) {
        LoopJHelper.post("appEvent", params, handler);
    }
    // endregion

    // region <MessageTranslator>
    public void translateMessage(String original, String targetCode, String sourceCode, CallbackHandler handler){
        // Translation is handed to LoopJHelper with the text and both language codes unchanged; no
        // path or params are built here.
        LoopJHelper.translateMessage(original, targetCode, sourceCode, handler);
    }
    // endregion

    // region <AppLog>
    public void postAppLog(RequestParams params, CallbackHandler handler){
        // App log entries are posted with the caller's params to a path without any user number,
        // like sendAppUseHistory and postAppEvent.
        LoopJHelper.post("appLog", params, handler);
    }
    // endregion
}
