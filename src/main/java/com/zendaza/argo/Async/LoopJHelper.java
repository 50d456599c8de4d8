package com.zendaza.argo.Async;

import android.app.Activity;
import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.CallbackHandler;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * The REST client. Paths are relative to ArgoConstants.API_SERVER_URL, and every API call carries
 * the OAuth access token as a bearer token.
 */
public class LoopJHelper {
    private static final AsyncHttpClient client = newClient();
    /** For the OAuth and translation services, which take no bearer token. */
    private static final AsyncHttpClient plainClient = newClient();

    /** The translation service, which lies beside the API rather than in it. */
    public static String TRANSLATE_URL = "https://api.videochat.example:443/translate";

    /**
     * A client whose requests each run in their own HTTP context over the client's shared one. In
     * the shared one, concurrent requests overwrite each other's connection, and a request whose
     * interceptors read another's released connection fails with "Connection has been shut down".
     */
    static AsyncHttpClient newClient() {
        return new AsyncHttpClient() {
            @Override
            protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                                           String contentType, ResponseHandlerInterface responseHandler, Context context) {
                return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
            }
        };
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        if (relativeUrl.startsWith("/")) {
            relativeUrl = relativeUrl.substring(1);
        }
        return ArgoConstants.API_SERVER_URL + relativeUrl;
    }

    /** The client's headers go on each request as it is sent, so the header is only ever replaced. */
    private static AsyncHttpClient authorized() {
        client.addHeader("Authorization", "Bearer " + ArgoConstants.ACCESS_TOKEN);
        return client;
    }

    public static void get(String url, RequestParams params, CallbackHandler handler) {
        authorized().get(getAbsoluteUrl(url), params, handler);
    }

    public static void post(String url, RequestParams params, CallbackHandler handler) {
        authorized().post(getAbsoluteUrl(url), params, handler);
    }

    public static void put(String url, RequestParams params, CallbackHandler handler) {
        authorized().put(getAbsoluteUrl(url), params, handler);
    }

    public static void delete(String url, RequestParams params, CallbackHandler handler) {
        authorized().delete(getAbsoluteUrl(url), params, handler);
    }

    /**
     * Asks ArgoConstants.OAUTH_API_URL for an access token (client credentials grant).
     */
    public static void getOAuth(CallbackHandler handler) {
        RequestParams params = new RequestParams();
        params.put("grant_type", "client_credentials");
        plainClient.post(ArgoConstants.OAUTH_API_URL, params, handler);
    }

    /**
     * The purchase report; the activity that made the purchase waits for its answer.
     */
    public static void postPurchase(String url, RequestParams params, CallbackHandler handler, Activity activity) {
        post(url, params, handler);
    }

    /**
     * A multipart post, for a report or a picture upload with its image stream.
     */
    public static void postReport(String url, RequestParams params, CallbackHandler handler) {
        if (params == null) {
            params = new RequestParams();
        }
        params.setForceMultipartEntityContentType(true);
        post(url, params, handler);
    }

    public static void translateMessage(String original, String targetCode, String sourceCode, CallbackHandler handler) {
        RequestParams params = new RequestParams();
        params.put("text", original);
        params.put("target", targetCode);
        params.put("source", sourceCode);
        plainClient.post(TRANSLATE_URL, params, handler);
    }
}
