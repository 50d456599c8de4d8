package com.zendaza.argo.Others;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.zendaza.argo.Utils.CustomLog;

import cz.msebera.android.httpclient.Header;

/**
 * Response handler of the app's API calls. Failures are logged here; subclasses that handle them
 * call super first.
 */
public abstract class CallbackHandler extends AsyncHttpResponseHandler {

    /**
     * The context of the screen or service that asks; the answer comes on the thread that makes
     * the handler.
     */
    public CallbackHandler(Context context) {
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        CustomLog.e("CallbackHandler", getRequestURI() + " failed: " + statusCode
                + (responseBody != null ? " " + new String(responseBody) : "") + (error != null ? " " + error : ""));
    }
}
