/*
 * Adds a friend in two server steps, each started from the previous one's success: look the typed
 * call number up, then send the friend request for that user. Only after the request succeeds are
 * the user and friend rows written, and the call number returned with RESULT_OK for
 * MainActivity.onActivityResult. A 403 or 404 from either step shows its toast; other failures get
 * only the base CallbackHandler handling, and the dialog stays open.
 */
package com.zendaza.argo.Activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

/**
 * Adds a friend by call number: looks the user up, sends the friend request, stores the user and
 * the friend, and returns the call number with RESULT_OK.
 */
public class AddUserDialogActivity extends BaseActivity {
    private static final String TAG = "AddUserDialogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so the value is already in place when the base class's
        // onCreate runs.
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_add_user);

        EditText callNumberView = findViewById(R.id.add_user_call_number);
        findViewById(R.id.add_user_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.add_user_confirm).setOnClickListener(v -> {
            // The input is trimmed, so a blank or spaces-only entry starts no lookup.
            String callNumber = callNumberView.getText().toString().trim();
            if (callNumber.length() > 0) {
                lookupUser(callNumber);
            }
        });
    }

    private void showFailure(int statusCode) {
        // Any other status code adds no toast of its own.
        if (statusCode == 403) {
            Utils.showSimpleToast(this, R.string.LN_FRIEND_STOP_USER);
        } else if (statusCode == 404) {
            Utils.showSimpleToast(this, R.string.LN_FRIEND_LEAVE_USER);
        }
    }

    private void lookupUser(String callNumber) {
        ApiHelper.getInstance().lookupUserInfo(callNumber, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                UserInfo user = (UserInfo) Utils.parseJsonData(new String(responseBody), UserInfo.class);
                // The looked-up user is kept and passed on, because the friend answer is parsed
                // separately, and the user row is stored from this lookup.
                addFriend(user);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                showFailure(statusCode);
            }
        });
    }

    private void addFriend(UserInfo user) {
        // The request uses the call number from the server's answer, not the typed text.
        ApiHelper.getInstance().userAddFriend(user.getUserCallNumber(), null, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d(TAG, "userAddFriend " + user.getUserCallNumber());
                FriendItem friend = (FriendItem) Utils.parseJsonData(new String(responseBody), FriendItem.class);
                // Both rows are written only after the server has accepted the request.
                DBHelper.getInstance().insertUser(user);
                DBHelper.getInstance().insertFriend(friend);

                Intent result = new Intent();
                result.putExtra("userCallNumber", user.getUserCallNumber());
                // The result carries the call number under userCallNumber, the key MainActivity
                // reads back.
                setResult(RESULT_OK, result);
                finish();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                showFailure(statusCode);
            }
        });
    }
}
