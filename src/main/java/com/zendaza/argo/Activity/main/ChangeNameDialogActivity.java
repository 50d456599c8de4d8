/*
 * Lets the user change their display name in a full-screen, title-less dialog activity.
 * initComponent fills the input field from ArgoConstants.MY_USER_INFO and attaches a watcher that
 * keeps the clear button and an "n/20" counter in step with the text. Confirm checks the name and
 * passes it to updateUserName. On success that method updates the in-memory user info and the
 * local database, then sends UPDATE_DONE to mHandler, which returns RESULT_OK and finishes on the
 * main thread.
 */
package com.zendaza.argo.Activity.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

public class ChangeNameDialogActivity extends BaseActivity {

    private final String TAG = ChangeNameDialogActivity.class.getSimpleName();
    private final int UPDATE_DONE = 200;

    /**
     * Used only to build the counter label, so a 5-character name such as "Alice" shows "5/20".
     */
    private final int MAX_NAME_LENGTH = 20;
    private final String DEFAULT_COUNT = "0/20";

    private TextView mTextCountView;
    private EditText mNameInputView;
    private ImageView mClearTextBtn;
    private InputMethodManager imm;

    /**
     * Bound to the main looper so the result and finish run on the UI thread whatever thread the
     * network callback uses; the isFinishing check drops a late UPDATE_DONE once the user has
     * already left.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing()) return;
            switch (msg.what) {
                case UPDATE_DONE:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        isMainSubActivity = true;

        // Window features must be requested before content is set, so this comes before
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));
        setContentView(R.layout.dialog_activity_change_name);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        initComponent();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void initComponent() {

        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        LinearLayout parentView = findViewById(R.id.layout_dialog_activity_change_name);
        parentView.setOnClickListener(v -> {
            hideKeyboard(); //키보드가 올라와 있을 경우 키보드만 내린다.
        });

        mNameInputView = findViewById(R.id.edit_name);
        mNameInputView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard();
            }
            // Returning false lets the editor's default handling of the action run too.
            return false;
        });

        mNameInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // Shows the clear button once text exists; the button is looked up before the
                // first setText so this listener can reach it.
                if (mNameInputView.getText().toString().length() != 0) {
                    mClearTextBtn.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Posting delays the count until the current main-thread work ends, so during
                // initComponent the real count, e.g. "5/20" for "Alice", replaces the
                // DEFAULT_COUNT set a few lines below.
                mHandler.post(() -> {
                    int count_text = mNameInputView.getText().length();
                    String text = count_text + "/" + MAX_NAME_LENGTH;
                    mTextCountView.setText(text);
                });
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the clear button when the field becomes empty, including when the clear
                // button itself empties it.
                if (mNameInputView.getText().toString().length() == 0) {
                    mClearTextBtn.setVisibility(View.GONE);
                }
            }
        });

        // Looked up before the initial text, whose watcher hides it when the name is empty.
        mClearTextBtn = findViewById(R.id.clear_text);
        String name = ArgoConstants.MY_USER_INFO.getUserName();
        mNameInputView.setText(name);

        mTextCountView = findViewById(R.id.text_count_view);
        mTextCountView.setText(DEFAULT_COUNT);

        mClearTextBtn.setOnClickListener(v -> {
            // setText("") fires the watcher, which hides this button; the counter is also reset
            // directly.
            mNameInputView.setText("");
            mTextCountView.setText(DEFAULT_COUNT);
        });

        View backBtn = findViewById(R.id.change_name_title_back);
        backBtn.setOnClickListener(v -> {
            finish();
        });

        View confirmBtn = findViewById(R.id.change_name_title_confirm);
        confirmBtn.setOnClickListener(v -> {
            String nickName = mNameInputView.getText().toString();
            // Whitespace-only input is ignored without a message, and a name that
            // parseProhibitedWords changes is rejected with a toast, so only names it leaves
            // unchanged are sent.
            if (nickName.trim().length() > 0) {
                if (!nickName.equals(Utils.parseProhibitedWords(nickName))) {
                    Utils.showSimpleToast(this, getString(R.string.LN_FRIEND_PROFILE_NICKNAME_IMPROPER));
                } else {
                    updateUserName(nickName);
                }
            }
        });
    }

    private void hideKeyboard() {
        imm.hideSoftInputFromWindow(mClearTextBtn.getWindowToken(), 0);
    }

    private void updateUserName(final String userName) {

        CustomLog.d(TAG, "updateUserName");
        RequestParams params = new RequestParams();
        params.put("userName", userName);
        ApiHelper.getInstance().updateUserInfo(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseByte) {
                CustomLog.d(TAG, "updateUserName success.");

                ArgoConstants.MY_USER_INFO.setUserName(userName);
                // The local copy is written only after the server accepts the change, so a failed
                // request leaves both the memory and the database with the old name.
                DBHelper.getInstance().updateUser(ArgoConstants.MY_CALL_NUMBER, ArgoConstants.MY_USER_INFO);

                mHandler.sendEmptyMessage(UPDATE_DONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] error, Throwable t) {
                // Failure handling is left to CallbackHandler, and the activity stays open so the
                // user can try again.
                super.onFailure(statusCode, headers, error, t);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending UPDATE_DONE so the handler does not act on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
    }
}
