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
    protected final Context mContext;

    public CallbackHandler(Context context) {
        mContext = context;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        CustomLog.e("CallbackHandler", getRequestURI() + " failed: " + statusCode
                + (responseBody != null ? " " + new String(responseBody) : "") + (error != null ? " " + error : ""));
    }
}
