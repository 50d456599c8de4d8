/*
 * Lists the friends stored locally with status HIDE or CUTOUT, chosen by the "manageType" intent
 * extra, and lets the user move each one to another status. Each row's dialog leads to
 * friendStatusChange, which calls the server and, on success, rewrites the local friend record. It
 * then sends REMOVE_USER to mHandler, which drops the row and toggles the empty-state view.
 * Missing thumbnails are downloaded, stored and patched into mUserList on mHandler's thread.
 * Accepting a pending request first calls userAddFriend, then the status change and saveUserData.
 */
package com.zendaza.argo.Activity.main;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Adapter.UserManageAdapter;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Dialog.UserStateControlDialog;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Model.UserListItem;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class UserManageDialogActivity extends BaseActivity{

    private static final int REMOVE_USER = 11;

    private ArrayList<UserListItem> mUserList;
    private UserManageAdapter adapter;

    /**
     * Orders rows by user name with a Collator for the default locale, so names sort by locale
     * rules rather than by raw code points.
     */
    private static final Comparator<UserListItem> comparator = new Comparator<UserListItem>() {
        private final Collator   collator = Collator.getInstance();

        @Override
        public int compare(UserListItem object1, UserListItem object2) {
            return collator.compare(object1.getUserName(),object2.getUserName());
        }
    };

    /**
     * Created on the thread that builds the activity, so sent messages and posted tasks touch the
     * adapter and views on that thread. REMOVE_USER carries a call number in obj, and every row
     * whose friend has that number is removed.
     */
    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == REMOVE_USER){
                String callNumber = msg.obj.toString();
                for(int i = 0; i < adapter.getCount(); i++){
                    UserListItem item = adapter.getItem(i);
                    if(callNumber.equals(item.getFriendItem().getFriendUserCallNumber())){
                        adapter.remove(item);
                        adapter.notifyDataSetChanged();
                        // Re-checked after each removal, so the empty-state view appears as soon
                        // as the last row is gone.
                        renewFriendsListVisibility();
                    }
                }
            }
            // Returning false also passes the message to the Handler's own handleMessage.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so anything the base class does during onCreate already sees
        // true.
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);

        setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));
        setContentView(R.layout.dialog_activity_user_manage);
        initComponent();
    }
    private void initComponent() {
        // Its keys are also used to look up thumbnails in profileList, so both maps must share the
        // same key scheme.
        HashMap<String,FriendItem> _friendList = DBHelper.getInstance().getAllJoinedFriendUser();

        TextView title_text;

        ImageView no_friends_img;
        TextView no_friends_text;

        boolean isHiddenManage = false;
        Intent _intent = getIntent();
        // manageType 0 manages hidden friends, anything else manages cut-out friends
        int manageType = _intent.getIntExtra("manageType", 0);
        if (manageType == 0) {
            isHiddenManage = true;
        }

        mUserList = new ArrayList<UserListItem>();
        if(_friendList != null){
            HashMap<String, byte[]> profileList = DBHelper.getInstance().getAllUserThumbImg();
            for (String key : _friendList.keySet() ) {
                FriendItem friend = _friendList.get(key);

                // Example: with manageType 0, a friend whose status is "HIDE" is listed and one
                // with "CUTOUT" is skipped. With manageType 1 it is the other way round.
                boolean isAdd = isHiddenManage ? friend.getFriendStatusCode().equals("HIDE") : friend.getFriendStatusCode().equals("CUTOUT");

                if(isAdd){
                    byte[] userImage = profileList.get(key);
                    if (userImage != null) {
                        mUserList.add(new UserListItem(userImage, friend));
                    } else {
                        mUserList.add(new UserListItem(null, friend));
                        userProfileImgDownload(friend.getFriendUserCallNumber());
                    }
                }
            }
        }

        // The adapter is built on mUserList. The handler removes rows through the adapter, while
        // updateUserProfile edits mUserList directly, then both notify.
        adapter = new UserManageAdapter(this, android.R.layout.simple_list_item_1, mUserList, isHiddenManage, new UserManageAdapter.UserListAdapterListener() {
            @Override
            public void onCancleCutout(String userName, final String userCallNumber) {
                // Records the cut-out state type in the shared cache just before the dialog is
                // created.
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, "CASH_KEY_USER_STATE_CUTOUT");

                new UserStateControlDialog(UserManageDialogActivity.this, userName,new UserStateControlDialog.UserStateControlListener() {

                    @Override
                    public void onUserCutout() {

                    }

                    @Override
                    public void onUserHide() {

                    }

                    @Override
                    public void onUserBackToFriendList() {
                        FriendItem _friendUser = DBHelper.getInstance().getFriendUser(userCallNumber);
                        // A relation of IGNORE or RECV means a friend request is still open. The
                        // user is asked whether to add the friend before leaving the cut-out list.
                        if(_friendUser.getRelationStatus() == ArgoConstants.FriendRequestSubType.IGNORE.ordinal() ||
                                _friendUser.getRelationStatus() == ArgoConstants.FriendRequestSubType.RECV.ordinal()){

                            AlertDialog.Builder builder = new AlertDialog.Builder(UserManageDialogActivity.this);
                            builder.setMessage(String.format(getString(R.string.LN_SETTING_CUTOUT_RELEASE), userName));
                            // Adding goes through userAddFriend, which sets the status to NORMAL
                            // only after the server returns 200.
                            builder.setPositiveButton(getString(R.string.LN_FRIEND_ADD), (dialog, which) -> userAddFriend(_friendUser.getFriendUserCallNumber()));
                            // Declining still calls friendStatusChange with "NONE", so on success
                            // the row is removed from this list as well.
                            builder.setNegativeButton(getString(R.string.LN_CANCEL), (dialog, which) -> friendStatusChange(userCallNumber,"NONE"));

                            AlertDialog dialog = builder.create();
                            dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialog.show();
                        }else{
                            // Without an open request, the friend goes straight back to NORMAL.
                            friendStatusChange(userCallNumber,"NORMAL");
                        }
                    }

                    @Override
                    public void onUserReport() {

                    }
                }).show();
            }

            @Override
            public void showManageDialog(String userName, final String userCallNumber) {

                // Same cache key as in the cut-out path, but holding the hide state type for the
                // dialog opened from the hidden list.
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, "CASH_KEY_USER_STATE_HIDE");

                new UserStateControlDialog(UserManageDialogActivity.this, userName, new UserStateControlDialog.UserStateControlListener() {

                    @Override
                    public void onUserCutout() {
                        // Moves a hidden friend to cut-out. Every successful status change removes
                        // the row, so the friend leaves this list.
                        friendStatusChange(userCallNumber,"CUTOUT");
                    }

                    @Override
                    public void onUserHide() {

                    }

                    @Override
                    public void onUserBackToFriendList() {
                        friendStatusChange(userCallNumber,"NORMAL");
                    }

                    @Override
                    public void onUserReport() {

                    }
                }).show();
            }
        });

        title_text = findViewById(R.id.title_text);
        no_friends_img = findViewById(R.id.no_friends_img);
        no_friends_text = findViewById(R.id.no_friends_text);
        if (isHiddenManage) {
            title_text.setText(getString(R.string.LN_SETTING_FRIEND_HIDDEN));
            no_friends_img.setImageResource(R.drawable.bfriends_no);
            no_friends_text.setText(R.string.LN_SETTING_FRIEND_HIDDEN_NONE);

        } else {
            title_text.setText(getString(R.string.LN_SETTING_FRIEND_CUTOUT));
            no_friends_img.setImageResource(R.drawable.xfriends_no);
            no_friends_text.setText(R.string.LN_SETTING_FRIEND_CUTOUT_NONE);
        }

        ListView user_container = findViewById(R.id.user_container);
        user_container.setAdapter(adapter);

        View back = findViewById(R.id.button_back);
        back.setOnClickListener(v -> finish());

        // Sorted after the adapter is attached and before the first visibility check, so the list
        // opens in name order with the right view showing.
        Collections.sort(mUserList, comparator);
        adapter.notifyDataSetChanged();
        renewFriendsListVisibility();
    }

    /**
     * Sends the new status code as the request parameter "friendStatusCode". Local data and the
     * list change only on success, and a failure leaves the row in place.
     */
    private void friendStatusChange(final String friendCallNumber, final String friendStatus){
        CustomLog.e("ARGO", "friendStatusChange : "+friendCallNumber+" , "+friendStatus);
        RequestParams _params = new RequestParams();
        _params.add("friendStatusCode", friendStatus);

        ApiHelper.getInstance().friendStatusChange(friendCallNumber, _params, new CallbackHandler(UserManageDialogActivity.this){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // Runs inside the try, so an exception in the local update, such as a missing
                    // friend record, is logged and the later steps are skipped.
                    FriendItem friend = DBHelper.getInstance().getFriendUser(friendCallNumber);
                    friend.setFriendStatusCode(friendStatus);
                    DBHelper.getInstance().updateFriendUser(friend);

                    // Row removal goes through mHandler rather than the adapter, so the list is
                    // changed on the handler's thread.
                    Message msg = new Message();
                    msg.what = REMOVE_USER;
                    msg.obj = friendCallNumber;
                    mHandler.sendMessage(msg);

                    if (friendStatus.equals("NORMAL")) {
                        // Posted after the REMOVE_USER message on the same handler, so the row is
                        // gone before MainActivity is told, with code 11 and ADD_USER, to add the
                        // user back.
                        mHandler.post(() -> {
                            HashMap<String, Object> param = new HashMap<>();
                            param.put("userCallNumber", friendCallNumber);
                            MainActivity activity = MainActivity.getThis();
                            if (activity != null) {
                                activity.sendMessageToFragment(11, FragmentMessage.ADD_USER, param);
                            }
                        });
                    }

                }catch (Exception e){
                    CustomLog.d("ARGO", "CATCH : " + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {
                // Only the base handling and a log run here, so the row and the local status are
                // unchanged.
                super.onFailure(statusCode, headers, errorResponse, e);
                CustomLog.e("ARGO","onFailure");
            }
        });
    }

    /**
     * On a non-null response the image is saved to the local database first and then shown in the
     * row. An empty response body or a failure leaves the placeholder.
     */
    private void userProfileImgDownload(final String userCallNumber){
        ApiHelper.getInstance().userProfileImgDownload(userCallNumber, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if(responseBody != null){
                    DBHelper.getInstance().insertProfileImg(userCallNumber, responseBody);
                    updateUserProfile(userCallNumber, responseBody);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    private void updateUserProfile(final String userNumber, final byte[] userImage){
        // Runs on mHandler's thread because mUserList and the adapter are changed there. Only the
        // first row with a matching call number is updated.
        mHandler.post(() -> {
            for(int i = 0; i < mUserList.size(); i++){
                UserListItem item = mUserList.get(i);
                if(item.getFriendItem().getFriendUserCallNumber().equals(userNumber)){
                    item.setUserImage(userImage);
                    mUserList.set(i, item);
                    break;
                }
            }
            // Re-sorted and notified so the list redraws with the new image.
            Collections.sort(mUserList, comparator);
            adapter.notifyDataSetChanged();
        });
    }

    /**
     * Uses the adapter's count rather than mUserList, so it matches what is displayed. A count of
     * zero shows the empty-state view and hides the list.
     */
    private void renewFriendsListVisibility() {
        int friendsCount = adapter.getCount();
        if (friendsCount == 0) {
            findViewById(R.id.no_friends).setVisibility(View.VISIBLE);
            findViewById(R.id.user_container).setVisibility(View.GONE);

        } else {
            findViewById(R.id.no_friends).setVisibility(View.GONE);
            findViewById(R.id.user_container).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on mHandler's thread after a friend request is accepted. It builds the notice from
     * resources localized to the friend's language code, so the friend reads it in their language
     * with the local user's name. It sends the notice, archives a local message in the device
     * language, marks the relation ACCEPT and asks MainActivity to refresh, with code 12 and
     * REFRESH. Any exception, such as a missing user record, is logged and stops the later steps.
     */
    private void saveUserData(final String userNumber){
        mHandler.post(() -> {
            try {
                UserInfo user = DBHelper.getInstance().getUser(userNumber);
                Locale targetLocale = new Locale(user.getLanguageCode());
                Resources sourceResources = Utils.getLocalizedResources(UserManageDialogActivity.this, targetLocale);
                String recvMsg = String.format(sourceResources.getString(R.string.LN_FRIEND_RECV_ACCEPT),
                        ArgoConstants.MY_USER_INFO.getUserName());

                sendAddFriendMessage(userNumber, recvMsg);

                String _message = getString(R.string.LN_FRIEND_ACCEPT_FRIEND);
                String contractMsg = String.format(_message, user.getUserName());

                saveChatMessage(contractMsg,userNumber);
                DBHelper.getInstance().updateFriendRelation(userNumber,ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());

                HashMap<String, Object> param = new HashMap<>();
                param.put("userCallNumber", userNumber);
                MainActivity activity = MainActivity.getThis();
                if (activity != null) {
                    activity.sendMessageToFragment(12, FragmentMessage.REFRESH, param);
                }

            }catch (Exception e){
                CustomLog.d("ARGO", "CATCH : " + e.toString());
                e.printStackTrace();
            }

        });
    }
    private void sendAddFriendMessage(String friendCallNumber, String message){
        // The relation message is sent only when isInserted returns NOT_INSERTED for BeCutoutTable. Any
        // other value suppresses it, while the local steps in saveUserData still run.
        boolean isInsertCutoutTable = DBHelper.getInstance().isInserted("BeCutoutTable",friendCallNumber) != DBHelper.NOT_INSERTED;
        if(!isInsertCutoutTable){
            ChatXMPP.getInstance().sendFriendRelationMsg(friendCallNumber,message,ArgoConstants.FriendRequestSubType.ACCEPT.ordinal());
        }
    }
    private void saveChatMessage(String message, String phoneNumber){
        // Archived first, then mirrored into the last-chat record below, which decides between
        // insert and update.
        ChatContent _chat = new ChatContent(false,10,message);
        DBHelper.getInstance().saveChatArchive(phoneNumber, _chat);

        int result = DBHelper.getInstance().isInserted("LastChatHistory", phoneNumber);

        // NOT_INSERTED is the one value treated as "no row yet" and gets an insert. Every other result
        // updates the existing last-chat entry.
        if (result == DBHelper.NOT_INSERTED) {
            DBHelper.getInstance().insertLastChat(phoneNumber,_chat);
        } else {
            DBHelper.getInstance().updateLastChat(phoneNumber,_chat);
        }
    }

    /**
     * Sends the request with null parameters. Only status 200 continues; any other success code
     * does nothing.
     */
    private void userAddFriend(final String userCallNumber){

        CustomLog.d("ARGO", "userAddFriend CALL");

        ApiHelper.getInstance().userAddFriend(userCallNumber, null, new CallbackHandler(UserManageDialogActivity.this) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if (statusCode == 200) {
                    //친구맺기 완료후 상태변경
                    friendStatusChange(userCallNumber,"NORMAL");
                    saveUserData(userCallNumber);

                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e){
                super.onFailure(statusCode, headers, errorResponse, e);

                // Status 403 and status 404 each show their own toast. Other failures get only the
                // base handling.
                if (statusCode == 403) {
                    //친구추가 중지된 사용자 입니다
                    Utils.showSimpleToast(UserManageDialogActivity.this, R.string.LN_FRIEND_STOP_USER);
                } else if (statusCode == 404) {
                    //탈퇴한 사용자입니다

                    Utils.showSimpleToast(UserManageDialogActivity.this, R.string.LN_FRIEND_LEAVE_USER);
                }
            }
        });
    }
}
