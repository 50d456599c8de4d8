/*
 * Shows the signed-in user's own row, favourite friends and all visible friends as three groups of
 * an expandable list, built from the local database and kept in step with status and profile-image
 * changes. initComponent builds the group titles and the own row, then makeFriendsListFromDB fills
 * the two friend lists and binds a new adapter over mChildList. Messages from the host activity
 * arrive in onMessage, and add and remove requests are posted to a main-looper Handler so those
 * list edits run on the UI thread. A status change goes to the server first; on success it is
 * written to the database and then applied to the lists through the same Handler.
 */
package com.zendaza.argo.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.AddUserDialogActivity;
import com.zendaza.argo.Activity.main.MyProfileDialogActivity;
import com.zendaza.argo.Activity.main.RecommendVideoActivity;
import com.zendaza.argo.Activity.main.UserProfileDialogActivity;
import com.zendaza.argo.Adapter.UserExpandableListAdapter;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Dialog.UserStateControlDialog;
import com.zendaza.argo.Interface.FragmentLifeCycle;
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
import java.util.Iterator;
import java.util.Set;

/**
 * The Handler and the lists are shared by onMessage, the click listeners and the network
 * callbacks, so each of them reads and changes the same mUserList and mFavoriteList instances
 * until makeFriendsListFromDB replaces them.
 */
public class UserListFragment extends BaseFragment implements FragmentLifeCycle {
    private static final String TAG = "UserListFragment";

    /**
     * These three values are msg.what codes that are only handled inside mHandler.
     */
    private static final int ADD_USER_LIST = 11;
    private static final int REMOVE_USER_LIST = 12;
    private static final int CHANGE_MY_PROFILE_IMG = 13;

    /**
     * These are the group titles. Their index order (own row, favourites, all friends) must match
     * the order of the sublists that makeFriendsListFromDB adds to mChildList.
     */
    private ArrayList<String> mParentList;
    private ArrayList<ArrayList<UserListItem>> mChildList;

    /**
     * This list holds a single entry for the signed-in user. It is the same list object as
     * mChildList.get(0), so editing its item changes the own-row group directly.
     */
    private ArrayList<UserListItem> mMyUserData;
    private ArrayList<UserListItem> mUserList;
    /**
     * A favourite appears in both lists. makeFriendsListFromDB creates two separate UserListItem
     * objects for it, while refreshStatus puts the same object into both.
     */
    private ArrayList<UserListItem> mFavoriteList;

    private ViewGroup mRecommendHeader;

    private UserExpandableListAdapter mUserListAdapter;

    private View mView;

    // newest modification first
    private static final Comparator<UserListItem> comparator_time = new Comparator<UserListItem>() {
        private final Collator collator = Collator.getInstance();

        public int compare(UserListItem o1, UserListItem o2) {
            // The arguments are compared in reverse, so a larger modification-date string sorts
            // earlier. Collator compares the strings as text, not as parsed dates.
            return collator.compare(o2.getFriendItem().getModDateGMT(), o1.getFriendItem().getModDateGMT());
        }
    };

    private static final Comparator<UserListItem> comparator_name = new Comparator<UserListItem>() {
        private final Collator collator = Collator.getInstance();

        public int compare(UserListItem o1, UserListItem o2) {
            // Compares the two display names in locale-aware order, so the favourites group is
            // alphabetical.
            return collator.compare(o1.getUserName(), o2.getUserName());
        }
    };

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // A message can still arrive after the fragment is detached. Skipping it avoids
            // touching the adapter or calling getString without a host.
            if (isAdded() == false) {
                return;
            }
            switch (msg.what) {
                case ADD_USER_LIST:
                    String calNumber = msg.obj.toString();
                    // The thumbnail and the friend row are both read again from the database by
                    // call number. The message only carries that number.
                    byte[] imgByte = DBHelper.getInstance().getUserThumbImg(calNumber);
                    FriendItem friendUser = DBHelper.getInstance().getJoinedFriendUser(calNumber);
                    // If no joined friend is stored under this number, nothing is added and the
                    // adapter is not notified.
                    if (friendUser == null) {
                        return;
                    }
                    if (imgByte != null) {
                        mUserList.add(new UserListItem(imgByte, friendUser));
                    } else {
                        mUserList.add(new UserListItem(null, friendUser));
                    }
                    // The new entry is appended and then both lists are re-sorted. Only mUserList
                    // gains an item here, even if the friend's status is FAVORITES.
                    Collections.sort(mUserList, comparator_time);
                    Collections.sort(mFavoriteList, comparator_name);
                    mUserListAdapter.notifyDataSetChangedWithProfile();
                    break;

                case REMOVE_USER_LIST:
                    String callnumber = msg.obj.toString();
                    // Every matching entry is removed, not just the first. After a removal, i--
                    // makes the loop check the element that shifted into the same slot. For
                    // example, with [A, B, B] and B removed at index 1, i goes back to 0 and then
                    // to 1, where the second B now sits.
                    for (int i = 0; i < mUserList.size(); i++) {
                        UserListItem item = mUserList.get(i);
                        if (callnumber.equals(item.getFriendItem().getFriendUserCallNumber())) {
                            mUserList.remove(item);
                            i--;
                        }
                    }
                    for (int i = 0; i < mFavoriteList.size(); i++) {
                        UserListItem item = mFavoriteList.get(i);
                        if (callnumber.equals(item.getFriendItem().getFriendUserCallNumber())) {
                            mFavoriteList.remove(item);
                            i--;
                        }
                    }
                    mUserListAdapter.notifyDataSetChangedWithProfile();
                    break;
                case CHANGE_MY_PROFILE_IMG:
                    // The bytes come from downloadMyProfileImg's network response.
                    byte[] profileImg = (byte[]) msg.obj;

                    // Index 0 is the own row that initComponent added. The change shows because
                    // mMyUserData is also group 0 of mChildList.
                    UserListItem myU = mMyUserData.get(0);
                    myU.setUserImage(profileImg);

                    mUserListAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached on the fragment, so a second onCreateView after the view is
        // recreated returns the same view and does not run initComponent again.
        if (mView == null) {
            CustomLog.i(TAG, "onCreateView, view is null");
            mView = inflater.inflate(R.layout.fragment_user_list, container, false);
            initComponent();
        }

        return mView;
    }

    private void initComponent() {
        mParentList = new ArrayList<String>();
        mParentList.add(getString(R.string.LN_FRIEND_MY_FRIEND));
        mParentList.add(getString(R.string.LN_FRIEND_FAVORITE));
        mParentList.add(getString(R.string.LN_FRIEND_FRIEND));

        mMyUserData = new ArrayList<UserListItem>();
        FriendItem myItem = new FriendItem();
        myItem.setFriendUser(ArgoConstants.MY_USER_INFO);
        myItem.setFriendUserCallNumber(ArgoConstants.MY_CALL_NUMBER);

        // INSERTED: image already stored, NOT_INSERTED: not stored yet
        int iit_code = DBHelper.getInstance().isInserted("UserImgTable", ArgoConstants.MY_CALL_NUMBER);
        if (iit_code == DBHelper.INSERTED) {
            byte[] imgByte = DBHelper.getInstance().getUserThumbImg(ArgoConstants.MY_CALL_NUMBER);
            UserListItem myU = new UserListItem(imgByte, myItem);
            mMyUserData.add(myU);
        } else if (iit_code == DBHelper.NOT_INSERTED) {
            UserListItem myU = new UserListItem(null, myItem);
            mMyUserData.add(myU);
            // The row starts with no image. downloadMyProfileImg fills it in later through
            // CHANGE_MY_PROFILE_IMG.
            downloadMyProfileImg();
        }

        mView.findViewById(R.id.appbar_option_add).setOnClickListener(v -> {
            Intent addDialog = new Intent(getContext(), AddUserDialogActivity.class);
            addDialog.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            // This is started from the activity, not the fragment, so the result with request code
            // 2010 goes to the activity's onActivityResult.
            getActivity().startActivityForResult(addDialog, 2010);
        });
        // This must run after mMyUserData is filled, because the own-row list becomes group 0 of
        // the adapter.
        makeFriendsListFromDB();

        initRecommendHeader();
    }

    private void initRecommendHeader() {
        mRecommendHeader = mView.findViewById(R.id.recommend_video_header);
        // The header starts hidden. It is only shown when an UPDATE_RECOMMEND_VIDEO_MENU message
        // passes a visibility value.
        mRecommendHeader.setVisibility(View.GONE);
        mRecommendHeader.setOnClickListener(v -> {
            startActivityForResult(new Intent(getContext(), RecommendVideoActivity.class),0);
        });

        if(ArgoConstants.isGuroja) {
            mView.findViewById(R.id.recommend_video_header_tv).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null drops every pending message and posted runnable, so none of them runs after
        // the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onMessage(FragmentMessage message, HashMap<String, Object> hashMap) {
        if (!isAdded()) {
            return;
        }
        if (message == FragmentMessage.ADD_USER) {
            CustomLog.e("ARGO", "addUser");
            // The call number goes into msg.obj, and handleMessage reads it back with toString.
            Message msg = new Message();
            msg.what = ADD_USER_LIST;
            msg.obj = hashMap.get("userCallNumber");

            mHandler.sendMessage(msg);
        } else if (message == FragmentMessage.REMOVE_USER) {
            Message msg = new Message();
            msg.what = REMOVE_USER_LIST;
            msg.obj = hashMap.get("userCallNumber");

            mHandler.sendMessage(msg);
        } else if (message == FragmentMessage.CHANGE_MY_PROFILE) {
            // This is posted so it runs on the main thread. It loads the full profile image rather
            // than the thumbnail. Group 0 is mMyUserData, so the set calls put the same objects
            // back.
            mHandler.post(() -> {
                byte[] myProfileImg = DBHelper.getInstance().getUserProfileImg(ArgoConstants.MY_CALL_NUMBER);

                ArrayList<UserListItem> update = mChildList.get(0);
                UserListItem myData = update.get(0);
                myData.setUserImage(myProfileImg);

                update.set(0, myData);
                mChildList.set(0, update);

                mUserListAdapter.notifyDataSetChanged();
            });
        } else if (message == FragmentMessage.REFRESH_STATUS) {
            // Unlike the add and remove cases, refreshStatus and makeFriendsListFromDB run
            // directly on the thread that delivered the message.
            String userCallNumber = (String)hashMap.get("userCallNumber");
            refreshStatus(userCallNumber);
        } else if (message == FragmentMessage.REFRESH) {
            // A full rebuild: new lists, a new adapter and listeners set again on the list view.
            makeFriendsListFromDB();
        } else if (message == FragmentMessage.REFRESH_PROFILE) {
            // With no map, only a redraw happens. With a map, one friend's entries get the stored
            // profile image.
            if (hashMap == null) {
                mUserListAdapter.notifyDataSetChanged();
            } else {
                String userCallNumber = (String)hashMap.get("userCallNumber");

                friendProfileChange(userCallNumber);
            }
        } else if(message == FragmentMessage.CUTOUT) {
            String userCallNumber = (String)hashMap.get("userCallNumber");
            // This sends a CUTOUT status to the server. On success, friendStatusChange removes the
            // friend from both lists.
            friendStatusChange(userCallNumber, "CUTOUT", false);
        } else if(message == FragmentMessage.UPDATE_RECOMMEND_VIDEO_MENU) {
            // The value is passed straight to setVisibility, so it must be one of the View
            // visibility constants.
            int visible = (int)hashMap.get("visible");
            mRecommendHeader.setVisibility(visible);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is posted so it runs after resume on the main thread. It keeps the own row's name
        // in line with MY_USER_INFO, which may have changed while another screen was shown. The
        // guards return quietly if the own row or either name is missing.
        mHandler.post(() -> {
            if (mMyUserData == null || mMyUserData.size() == 0) {
                return;
            }

            if (ArgoConstants.MY_USER_INFO == null) {
                return;
            }

            UserListItem myInfo = mMyUserData.get(0);
            if (myInfo == null) {
                return;
            }

            String dbUserName = myInfo.getUserName();
            // The name is compared with getUserNameWithAppType, so the own row shows that form.
            // The adapter is only notified when the two names differ.
            String fieldUserName = ArgoConstants.MY_USER_INFO.getUserNameWithAppType();
            if (dbUserName == null || fieldUserName == null) {
                return;
            }

            if (dbUserName.equals(fieldUserName) == false) {
                myInfo.setUserName(fieldUserName);
                mUserListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The lists are rebuilt from scratch on every call. Entries added earlier through the Handler
     * are replaced by what the database holds now.
     */
    private void makeFriendsListFromDB() {
        mUserList = new ArrayList<UserListItem>();
        mFavoriteList = new ArrayList<UserListItem>();

        mChildList = new ArrayList<ArrayList<UserListItem>>();

        HashMap<String, FriendItem> friendUserList = DBHelper.getInstance().getAllJoinedFriendUser();
        if (friendUserList != null) {
            // All thumbnails are loaded in one call and looked up per call number. A friend with
            // no stored thumbnail gets a null image.
            HashMap<String, byte[]> profileImgList = DBHelper.getInstance().getAllUserThumbImg();

            Set<String> keySet = friendUserList.keySet();
            Iterator<String> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                String callnumber = iterator.next();
                FriendItem item = friendUserList.get(callnumber);
                // A key with no friend row causes that number's stored profile image to be
                // deleted, and the key is skipped.
                if (item == null) {
                    DBHelper.getInstance().deleteUserProfileImg(callnumber);
                    continue;
                }
                String statusCode = item.getFriendStatusCode();
                // HIDE and CUTOUT friends are left out of both groups.
                if (statusCode.equals("HIDE")
                        || statusCode.equals("CUTOUT")) {
                    continue;
                }

                int relationCode = item.getRelationStatus();
                // Relation codes are stored as FriendRequestSubType ordinals. RECV and IGNORE
                // relations are skipped, so pending incoming requests and ignored users are not
                // shown.
                if (relationCode == ArgoConstants.FriendRequestSubType.RECV.ordinal()) {
                    continue;
                }
                if (relationCode == ArgoConstants.FriendRequestSubType.IGNORE.ordinal()) {
                    continue;
                }

                byte[] imgByte = profileImgList.get(callnumber);
                if (imgByte != null) {
                    // FAVORITES adds one entry to each list, and NORMAL adds one to mUserList
                    // only. Any other status code adds nothing.
                    if (item.getFriendStatusCode().equals("FAVORITES")) {
                        mFavoriteList.add(new UserListItem(imgByte, item));
                        mUserList.add(new UserListItem(imgByte, item));
                    } else if (item.getFriendStatusCode().equals("NORMAL")) {
                        mUserList.add(new UserListItem(imgByte, item));
                    }
                } else {
                    if (item.getFriendStatusCode().equals("FAVORITES")) {
                        mFavoriteList.add(new UserListItem(null, item));
                        mUserList.add(new UserListItem(null, item));
                    } else if (item.getFriendStatusCode().equals("NORMAL")) {
                        mUserList.add(new UserListItem(null, item));
                    }
                }

            }
        }

        // The indices match mParentList: 0 is the own row, 1 is favourites and 2 is all friends.
        mChildList.add(0, mMyUserData);
        mChildList.add(1, mFavoriteList);
        mChildList.add(2, mUserList);

        mUserListAdapter = new UserExpandableListAdapter(getContext(), mParentList, mChildList);
        ExpandableListView friendsListView = mView.findViewById(R.id.expandable_user_list);
        friendsListView.setAdapter(mUserListAdapter);

        friendsListView.setOnChildClickListener((expandableListView, view, parentPosition, childPosition, id) -> {
            // Group 0 holds only the own row, so any child click there opens the own-profile
            // dialog.
            if (parentPosition == 0) {
                Intent addDialog = new Intent(getContext(), MyProfileDialogActivity.class);
                addDialog.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(addDialog);
            } else {
                // The adapter resolves the clicked child. The UserInfo is then looked up by call
                // number, and its number is passed to the dialog.
                UserListItem item = (UserListItem) mUserListAdapter.getChild(parentPosition, childPosition);
                UserInfo userInfo = DBHelper.getInstance().getUser(item.getFriendItem().getFriendUserCallNumber());
                Intent addDialog = new Intent(getContext(), UserProfileDialogActivity.class);
                addDialog.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                addDialog.putExtra("userCallNumber", userInfo.getUserCallNumber());
                addDialog.putExtra("isHistory", false);
                startActivity(addDialog);
            }
            // Returning false leaves the click unconsumed, so the list view's default click
            // handling still runs.
            return false;
        });

        friendsListView.setOnItemLongClickListener((parent, view, position, packedPosition) -> {
            // Long presses on group headers fall through to return false.
            if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);

                // The own row cannot be hidden or blocked, so the dialog is not shown for it.
                if(groupPosition == 0 && childPosition == 0){
                    return false;
                }


                UserListItem uli = (UserListItem) mUserListAdapter.getChild(groupPosition, childPosition);

                FriendItem friendItem = uli.getFriendItem();
                // This cache value is set before the dialog is built, so the dialog can read which
                // state type to offer.
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_USER_STATE_TYPE, "CASH_KEY_USER_STATE_NORMAL");
                new UserStateControlDialog(getContext(), friendItem.getFriendUser().getUserName(), new UserStateControlDialog.UserStateControlListener() {
                    @Override
                    public void onUserHide() {
                        String userCallNumber = friendItem.getFriendUserCallNumber();
                        // Hide, cutout and back-to-friends each send that status to the server.
                        // isFavorite is false, so success also updates the lists: NORMAL adds the
                        // friend and the other statuses remove them.
                        friendStatusChange(userCallNumber, "HIDE", false);
                    }

                    @Override
                    public void onUserCutout() {
                        String userCallNumber = friendItem.getFriendUserCallNumber();
                        friendStatusChange(userCallNumber, "CUTOUT", false);
                    }

                    @Override
                    public void onUserBackToFriendList() {
                        String userCallNumber = friendItem.getFriendUserCallNumber();
                        friendStatusChange(userCallNumber, "NORMAL", false);
                    }

                    // The report choice has no handling in this fragment.
                    @Override
                    public void onUserReport() {

                    }

                }).show();
                return true;
            }
            return false;
        });

        // The lists are sorted after the adapter is bound. notifyDataSetChangedWithProfile then
        // redraws in the sorted order.
        Collections.sort(mUserList, comparator_time);
        Collections.sort(mFavoriteList, comparator_name);
        mUserListAdapter.notifyDataSetChangedWithProfile();
    }

    private void refreshStatus(String userCallNumber) {
        // The status read from the database decides the direction. FAVORITES copies the friend
        // from mUserList into mFavoriteList, and NORMAL removes them from mFavoriteList. Any other
        // status only triggers a redraw.
        FriendItem userInfo = DBHelper.getInstance().getFriendUser(userCallNumber);
        if (userInfo.getFriendStatusCode().equals("FAVORITES")) {
            for (int i = 0; i < mUserList.size(); i++) {
                UserListItem item = mUserList.get(i);
                if (item.getFriendItem().getFriendUserCallNumber().equals(userCallNumber)) {
                    // The same UserListItem object is added, so it is shared by both lists.
                    // mFavoriteList is not re-sorted here.
                    mFavoriteList.add(item);
                    // isFavorite is true, so friendStatusChange only sends the status to the
                    // server and stores it. It posts no add or remove message, because the list
                    // change was already made above.
                    friendStatusChange(userCallNumber, "FAVORITES" , true);
                }
            }
        } else if (userInfo.getFriendStatusCode().equals("NORMAL")) {
            for (int i = 0; i < mFavoriteList.size(); i++) {
                UserListItem item = mFavoriteList.get(i);
                if (item.getFriendItem().getFriendUserCallNumber().equals(userCallNumber)) {
                    mFavoriteList.remove(item);
                    // After the removal, this index step makes the loop check the element that
                    // moved into slot i.
                    i--;
                    friendStatusChange(userCallNumber, "NORMAL" , true);

                }
            }
        }
        mUserListAdapter.notifyDataSetChanged();
    }

    private void friendStatusChange(String userCallNumber, String status, boolean isFavorite){
        CustomLog.e("ARGO", "friendStatusChange : " + userCallNumber +" , " + status);
        // The new status is sent as the friendStatusCode request parameter, and the call number
        // identifies the friend.
        RequestParams params = new RequestParams();
        params.add("friendStatusCode", status);
        ApiHelper.getInstance().friendStatusChange(userCallNumber, params, new CallbackHandler(getContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    // The database row is only updated after the server accepts the change. If the
                    // lookup or update throws, the catch logs the error and the lists are left as
                    // they were.
                    FriendItem data = DBHelper.getInstance().getFriendUser(userCallNumber);
                    data.setFriendStatusCode(status);
                    DBHelper.getInstance().updateFriendUser(data);
                    // When isFavorite is false, NORMAL asks the Handler to add the friend to
                    // mUserList. Every other status asks it to remove the friend from both lists.
                    if(status.equals("NORMAL")){
                        if(!isFavorite){
                            Message msg = new Message();
                            msg.obj = userCallNumber;
                            msg.what = ADD_USER_LIST;
                            mHandler.sendMessage(msg);
                        }
                    }else{
                        if(!isFavorite){
                            Message msg = new Message();
                            msg.obj = userCallNumber;
                            msg.what = REMOVE_USER_LIST;
                            mHandler.sendMessage(msg);
                        }
                    }

                } catch (Exception e) {
                    CustomLog.d("ARGO", "CATCH : " + e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // Only 403 gets a toast here. Other failures get only the base CallbackHandler
                // handling, and the lists and database stay unchanged.
                if (statusCode == 403) {
                    Utils.showSimpleToast(UserListFragment.this.getContext(), R.string.LN_LOGIN_NETWORK_BAD);
                    return;
                }
            }
        });
    }

    private void friendProfileChange(String userCallNumber) {
        // This uses the full profile image, not the thumbnail that makeFriendsListFromDB loads.
        byte[] imgArray = DBHelper.getInstance().getUserProfileImg(userCallNumber);

        for (int i = 0; i < mUserList.size(); i++) {
            UserListItem item = mUserList.get(i);
            // Stops at the first match in each list, so a favorite's separate entry is updated too.
            if (userCallNumber.equals(item.getFriendItem().getFriendUserCallNumber())) {
                item.setUserImage(imgArray);
                mUserListAdapter.notifyDataSetChanged();
                break;
            }
        }

        for (int i = 0; i < mFavoriteList.size(); i++) {
            UserListItem item = mFavoriteList.get(i);
            if (userCallNumber.equals(item.getFriendItem().getFriendUserCallNumber())) {
                item.setUserImage(imgArray);
                mUserListAdapter.notifyDataSetChanged();
                return;
            }
        }
    }

    @Override
    public void onPauseFragment() {

    }

    @Override
    public void onResumeFragment() {

    }

    private void downloadMyProfileImg() {
        // On success the image is stored under the user's own number before anything is notified,
        // so CHANGE_MY_PROFILE receivers can read it back from the database.
        ApiHelper.getInstance().userProfileImgDownload(ArgoConstants.MY_CALL_NUMBER, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] profileImg) {
                if (profileImg != null) {
                    DBHelper.getInstance().insertProfileImg(ArgoConstants.MY_CALL_NUMBER, profileImg);

                    MainActivity ma = (MainActivity) UserListFragment.this.getActivity();
                    if (ma != null) {
                        // This is sent through the activity, so other fragments hear about the
                        // change. A null activity (fragment detached) skips only this step.
                        ma.sendMessageToFragment(14, FragmentMessage.CHANGE_MY_PROFILE, null);
                    }

                    // The own row here is then updated with the downloaded bytes through
                    // CHANGE_MY_PROFILE_IMG, which redraws the adapter.
                    Message msg = new Message();
                    msg.what = CHANGE_MY_PROFILE_IMG;
                    msg.obj = profileImg;
                    mHandler.sendMessage(msg);
                }
            }
        });
    }

    private void userProfileImgDownload(String userCallNumber, String friendStateCode) {
        ApiHelper.getInstance().userProfileImgDownload(userCallNumber, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] profileImg) {
                if (profileImg != null) {
                    // The image is written to the database before the in-memory rows are changed.
                    DBHelper.getInstance().insertProfileImg(userCallNumber, profileImg);
                    updateUserProfile(userCallNumber, friendStateCode, profileImg);
                }
            }
        });
    }

    private void updateUserProfile(String userCallNumber, String friendStateCode, byte[] newImage){
        // This is posted so the list edits run on the main thread. Only the first matching entry
        // in each list is changed, and set puts the same object back in its slot.
        mHandler.post(() -> {
            for (int i = 0; i < mUserList.size(); i++) {
                UserListItem item = mUserList.get(i);
                if (item.getFriendItem().getFriendUserCallNumber().equals(userCallNumber)) {
                    item.setUserImage(newImage);
                    mUserList.set(i, item);
                    break;
                }
            }

            // The favourites list is only searched when the caller's status code is FAVORITES.
            if (friendStateCode.equals("FAVORITES")) {
                for (int i = 0; i < mFavoriteList.size(); i++) {
                    UserListItem item = mFavoriteList.get(i);
                    if (item.getFriendItem().getFriendUserCallNumber().equals(userCallNumber)) {
                        item.setUserImage(newImage);
                        mFavoriteList.set(i, item);
                        break;
                    }
                }
            }
        });
    }

}
