/*
 * Exercises ApiHelper against an ArgoStandIn server returned by StandInHost.signIn, checking the
 * HTTP verb, path, parameters, content type and Authorization header of each request the server
 * records. An OAuth token is fetched first and stored in ArgoConstants.ACCESS_TOKEN, and only then
 * are seven more calls fired. Every callback appends to one shared list from whatever thread
 * delivers it, so the test polls that list's size with StandInHost.waitFor before it reads
 * anything.
 */
package com.zendaza.argo.Async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.StandInHost;
import com.zendaza.argo.stub.ArgoStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {
    /**
     * Synchronized because callbacks add entries while the test thread reads the size. Each entry
     * is "status body" on success, or the bare status code on failure.
     */
    private final List<String> answers = Collections.synchronizedList(new ArrayList<>());

    /**
     * Each call gets its own handler. The failure path runs the base handling via super before it
     * records the status code.
     */
    private CallbackHandler answer() {
        return new CallbackHandler(RuntimeEnvironment.getApplication()) {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // A null body still yields the status and a trailing space, e.g. "200 ".
                answers.add(statusCode + " " + (responseBody == null ? "" : new String(responseBody)));
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                answers.add(String.valueOf(statusCode));
            }
        };
    }

    /**
     * Finds the first recorded request with this exact verb and path, so the order in which calls
     * complete does not matter. When none matches, the error message lists everything that was
     * recorded.
     */
    private ArgoStandIn.Request request(ArgoStandIn server, String method, String path) {
        return server.requests.stream().filter(r -> r.method.equals(method) && r.path.equals(path)).findFirst()
                .orElseThrow(() -> new AssertionError(method + " " + path + " not in " + server.requests));
    }

    @Test
    public void requestsReachTheServerWithTheirVerbPathParametersAndToken() throws Exception {
        ArgoStandIn server = StandInHost.signIn();
        // The user segment of the paths asserted below, such as /api/user/1000/..., comes from
        // this call number.
        ArgoConstants.setMyCallNumber("1000");
        ApiHelper api = ApiHelper.getInstance();

        api.getOAuthAccessToken(answer());
        StandInHost.waitFor(() -> answers.size() == 1);
        assertEquals("client_credentials", request(server, "POST", "/oauth/token").params.get("grant_type"));
        // substring(4) strips the "200 " prefix from the success entry, e.g. "200 {...}" becomes
        // "{...}". This holds only if the token call succeeded with a three-digit status.
        ArgoConstants.ACCESS_TOKEN = JsonParser.parseString(answers.get(0).substring(4)).getAsJsonObject().get("access_token").getAsString();

        api.userThumbImgDownload("1001", answer());
        RequestParams name = new RequestParams();
        name.put("userName", "Jin Park");
        api.updateUserInfo(name, answer());
        api.userAddFriend("1007", null, answer());
        api.deleteFriend("1002", answer());
        RequestParams report = new RequestParams();
        report.put("reason", "spam");
        // The byte stream is sent as a multipart file part. Further down it shows up as the
        // captureImage field with a file name.
        api.reportUser("Z2001", report, answer(), new ByteArrayInputStream(new byte[]{1, 2, 3}));
        api.translateMessage("안녕", "en", "ko", answer());
        api.friendLikeItList("1001", answer());
        // Eight entries means the token answer plus the seven calls. They may finish in any order,
        // which is why the test waits on the count rather than on a sequence.
        StandInHost.waitFor(() -> answers.size() == 8);

        String bearer = "Bearer " + ArgoConstants.ACCESS_TOKEN;
        assertEquals("THUMBNAIL", request(server, "GET", "/api/user/1001/profile/image").params.get("mode"));
        assertEquals(bearer, request(server, "GET", "/api/user/1001/profile/image").authorization);
        assertEquals(Map.of("userName", "Jin Park"), request(server, "PUT", "/api/user/1000").params);
        assertEquals(bearer, request(server, "POST", "/api/user/1000/friend/1007/request").authorization);
        assertEquals(bearer, request(server, "DELETE", "/api/user/1000/friend/1002").authorization);
        assertEquals(bearer, request(server, "GET", "/api/user/1000/likeIt/friend/count/1001").authorization);
        ArgoStandIn.Request multipart = request(server, "POST", "/api/user/1000/report/Z2001");
        assertTrue(multipart.contentType.startsWith("multipart/form-data"));
        // The server records a file part as "file:" followed by its file name, alongside the plain
        // form fields.
        assertEquals(Map.of("reason", "spam", "captureImage", "file:reportImage.jpg"), multipart.params);
        // contains is used instead of an index because answers arrive out of order. The translate
        // answer is expected to echo the input text unchanged.
        assertTrue(answers.contains("200 {\"translatedText\":\"안녕\"}"));
    }
}
