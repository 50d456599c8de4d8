/*
 * Signs the user in and loads the friend list through a chain of requests, where each request
 * starts from the previous one's success: access token, own user, friend list, then the users who
 * cut this user out. Only after that chain does it add the two tabs and start five independent
 * settings lookups. The results are shared through static fields in ArgoConstants, the DBHelper
 * and DataCash singletons, and shared preferences, which the other screens read. The static mThis
 * lets other activities reach the live instance and forward FragmentMessage values to both tabs.
 */
package com.zendaza.argo.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Fragment.SettingFragment;
import com.zendaza.argo.Fragment.UserListFragment;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The launcher screen. With the call number that sign-in stored, it gets the access token, the own
 * user and the friend list into the DB, then shows the friend list and settings tabs, and loads
 * what the other screens read: prohibited words, token costs, the video-file server, the
 * recommended-video setting and the coin balance. Without a signed-in number it closes.
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";
    /**
     * Set only once a signed-in call number is found. It is cleared in onDestroy only while it
     * still points at this instance, so destroying an older MainActivity cannot wipe a newer one's
     * reference.
     */
    private static MainActivity mThis;

    private UserListFragment mUserListFragment;
    private SettingFragment mSettingFragment;
    /**
     * The tab now shown. It is null until showTabs runs, and the tab listeners that call selectTab
     * are installed there too, so selectTab never sees it null.
     */
    private Fragment mCurrentTab;

    /**
     * Null before a signed-in onCreate and after onDestroy, so callers must check it, as
     * UserProfileDialogActivity.tellFriendList does.
     */
    public static MainActivity getThis() {
        return mThis;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String callNumber = Utils.getSharedPrefString(getString(R.string.pref_my_call_number));
        // With no stored number the screen closes before any layout is set, and mThis stays unset.
        if (callNumber == null) {
            finish();
            return;
        }
        mThis = this;
        setContentView(R.layout.activity_main);
        // Must run before the chain starts, because lookupMyInfo reads MY_CALL_NUMBER.
        ArgoConstants.setMyCallNumber(callNumber);
        getOAuthAccessToken();
    }

    /** The friend list is open, so the pushes are seen: the launcher badge counts from 0 again. */
    @Override
    protected void onResume() {
        super.onResume();
        Utils.putSharedPrefInt(getString(R.string.pref_launcher_bagde_counter), 0);
        Utils.updateIconBadge(this, 0);
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have replaced mThis, and it must keep its reference.
        if (mThis == this) {
            mThis = null;
        }
        super.onDestroy();
    }

    /** A step of the start; when it fails, the start stops there with the network toast. */
    private abstract class StartStep extends CallbackHandler {
        StartStep() {
            super(MainActivity.this);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // The base handling runs first, then the toast. No later step is started, so the tabs
            // are never shown after a failed step.
            super.onFailure(statusCode, headers, responseBody, error);
            Utils.showSimpleToast(MainActivity.this, R.string.LN_LOGIN_NETWORK_BAD);
        }
    }

    private void getOAuthAccessToken() {
        ApiHelper.getInstance().getOAuthAccessToken(new StartStep() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The token is read from the access_token field of the JSON object and stored in
                // the shared field before the next step begins.
                ArgoConstants.ACCESS_TOKEN = JsonParser.parseString(new String(responseBody)).getAsJsonObject().get("access_token").getAsString();
                lookupMyInfo();
            }
        });
    }

    private void lookupMyInfo() {
        ApiHelper.getInstance().lookupUserInfo(ArgoConstants.MY_CALL_NUMBER, new StartStep() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                UserInfo me = (UserInfo) Utils.parseJsonData(new String(responseBody), UserInfo.class);
                // The own user goes both into ArgoConstants, where the profile screen reads its
                // name and gender, and into the DB like any other user.
                ArgoConstants.setMyUserInfo(me);
                DBHelper.getInstance().insertUser(me);
                lookupFriends();
            }
        });
    }

    private void lookupFriends() {
        ApiHelper.getInstance().friendListLookup(null, new StartStep() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                FriendItem[] friends = (FriendItem[]) Utils.parseJsonData(new String(responseBody), FriendItem[].class);
                // An empty array inserts nothing, and the chain still moves on to the cut-out
                // lookup.
                for (FriendItem friend : friends) {
                    // A friend without an embedded user still gets its friend row, just no user
                    // row.
                    if (friend.getFriendUser() != null) {
                        DBHelper.getInstance().insertUser(friend.getFriendUser());
                    }
                    DBHelper.getInstance().insertFriend(friend);
                }
                lookupBeCutout();
            }
        });
    }

    /** The users who cut the signed-in user out: no friend message goes to them. */
    private void lookupBeCutout() {
        ApiHelper.getInstance().beCutout(new StartStep() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ArrayList<String> owners = new ArrayList<>();
                // The body is a JSON array of call-number strings; for example, ["100","200"]
                // yields a list of two owners, handed to the DB whole.
                for (JsonElement owner : JsonParser.parseString(new String(responseBody)).getAsJsonArray()) {
                    owners.add(owner.getAsString());
                }
                DBHelper.getInstance().setBeCutoutList(owners);
                // The tabs are created before loadSettings starts. sendMessageToFragment skips
                // null fragments, so the recommended-video answer would otherwise be dropped.
                showTabs();
                loadSettings();
            }
        });
    }

    private void showTabs() {
        // The answer can arrive after the screen has closed; fragments are then not added.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        mUserListFragment = new UserListFragment();
        mSettingFragment = new SettingFragment();
        // Both fragments are added once and then only hidden or shown, so each keeps its state
        // across tab switches. commitNow attaches them before mCurrentTab is set and before any
        // click can arrive.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, mUserListFragment)
                .add(R.id.main_container, mSettingFragment)
                .hide(mSettingFragment)
                .commitNow();
        mCurrentTab = mUserListFragment;
        findViewById(R.id.main_tab_friend).setOnClickListener(v -> selectTab(mUserListFragment));
        findViewById(R.id.main_tab_setting).setOnClickListener(v -> selectTab(mSettingFragment));
    }

    private void selectTab(Fragment tab) {
        // Tapping the tab already shown does nothing, so it gets no pause and resume.
        if (tab == mCurrentTab) {
            return;
        }
        ((FragmentLifeCycle) mCurrentTab).onPauseFragment();
        // The old tab is paused before the swap and the new one resumed after it. Both fragments
        // must implement FragmentLifeCycle, or the casts throw ClassCastException.
        getSupportFragmentManager().beginTransaction().hide(mCurrentTab).show(tab).commitNow();
        mCurrentTab = tab;
        ((FragmentLifeCycle) tab).onResumeFragment();
    }

    /** What the screens read later; each answer is stored when it arrives. */
    private void loadSettings() {
        // All five requests start together and write separate values, so the order in which they
        // answer does not matter.
        ApiHelper.getInstance().getProhibited(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ArrayList<String> words = new ArrayList<>();
                for (JsonElement word : JsonParser.parseString(new String(responseBody)).getAsJsonArray()) {
                    words.add(word.getAsString());
                }
                // The words are stored as one comma-joined string; for example, ["a","b"] becomes
                // "a,b", and an empty array becomes "".
                ArgoConstants.PROHIBITED_WORDS_LIST = String.join(",", words);
            }
        });
        ApiHelper.getInstance().tokenInfoLookup(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                HashMap<String, Integer> costs = new HashMap<>();
                JsonArray tokens = JsonParser.parseString(new String(responseBody)).getAsJsonArray();
                for (JsonElement token : tokens) {
                    // Each element is an object with tokenId and cost; for example,
                    // {"tokenId":"T1","cost":30} maps T1 to 30. A repeated tokenId keeps the later
                    // cost.
                    costs.put(token.getAsJsonObject().get("tokenId").getAsString(), token.getAsJsonObject().get("cost").getAsInt());
                }
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_TOKEN_COST, costs);
            }
        });
        ApiHelper.getInstance().serverDataLookup(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ArgoConstants.VF_SERVER_URL = JsonParser.parseString(new String(responseBody)).getAsJsonObject().get("vfServerUrl").getAsString();
            }
        });
        ApiHelper.getInstance().getRecommendVideoSetting(null, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                boolean use = JsonParser.parseString(new String(responseBody)).getAsJsonObject().get("useRecommendVideo").getAsBoolean();
                HashMap<String, Object> data = new HashMap<>();
                // The menu shows only when the server and the local USE_RECOMMENDED_VIDEO flag are
                // both true; a server true with a local false gives GONE.
                data.put("visible", use && ArgoConstants.USE_RECOMMENDED_VIDEO ? View.VISIBLE : View.GONE);
                sendMessageToFragment(0, FragmentMessage.UPDATE_RECOMMEND_VIDEO_MENU, data);
            }
        });
        ApiHelper.getInstance().remainTokenLookup(new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JsonObject json = JsonParser.parseString(new String(responseBody)).getAsJsonObject();
                // The coin balance is kept in shared preferences rather than a static field.
                Utils.putSharedPrefInt(getString(R.string.pref_remain_token), json.get("remainToken").getAsInt());
            }
        });
    }

    /**
     * Hands the message to the hosted tab fragments.
     */
    public void sendMessageToFragment(int what, FragmentMessage message, HashMap<String, Object> data) {
        // The what value is only written to the log; the fragments receive just the message and
        // the data.
        CustomLog.d(TAG, "sendMessageToFragment " + what + " " + message);
        // Both tabs get every message, and each decides for itself whether the message concerns
        // it.
        if (mUserListFragment != null) {
            mUserListFragment.onMessage(message, data);
        }
        if (mSettingFragment != null) {
            mSettingFragment.onMessage(message, data);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AddUserDialogActivity returns the added friend's call number.
        if (requestCode == 2010 && resultCode == RESULT_OK && data != null) {
            // The call number that AddUserDialogActivity put in its result is passed on to both
            // tabs as an ADD_USER message.
            HashMap<String, Object> param = new HashMap<>();
            param.put("userCallNumber", data.getStringExtra("userCallNumber"));
            sendMessageToFragment(2010, FragmentMessage.ADD_USER, param);
        }
    }

    public void deleteCallHistory() {
        DBHelper.getInstance().deleteAllCallHistory();
    }

    /**
     * Ends the session: forgets the signed-in number and token, signs out of chat, deletes the
     * user's local data when asked, and closes.
     */
    public void logout(boolean clearUserData) {
        // With the number removed, the next launch of this screen finds none and closes at once in
        // onCreate.
        Utils.removeSharedPref(getString(R.string.pref_my_call_number));
        ArgoConstants.ACCESS_TOKEN = null;
        ArgoConstants.MY_CALL_NUMBER = null;
        ArgoConstants.MY_USER_INFO = null;
        ChatXMPP.getInstance().disconnect();
        if (clearUserData) {
            // The helper is closed before its file is deleted. A new instance is then made with
            // the application context, so later DBHelper.getInstance() calls get a fresh helper
            // instead of the closed one.
            DBHelper.getInstance().close();
            deleteDatabase(ArgoConstants.USER_DB_NAME);
            DBHelper.setInstance(getApplicationContext());
        }
        // The screen closes whether or not the user data was cleared.
        finish();
    }
}
