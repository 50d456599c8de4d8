/*
 * Shows a friend's profile from the joined friend and user rows in the DB, reusing
 * dialog_activity_profile with the own-profile buttons hidden. The stored picture or the gender
 * default is shown first. A download follows when no picture is stored or the user is flagged as
 * needing one, and the DB row and the view are updated when it arrives. Changes are passed to
 * MainActivity's tabs through MainActivity.getThis(), so nothing is sent once that activity is
 * gone. The favourite checkbox writes the new status to the DB at once.
 */
package com.zendaza.argo.Activity.main;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.FlagData;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

/**
 * A friend's profile (extra userCallNumber): name, country and picture, and the favourite toggle.
 * A full picture not stored yet, or flagged as needed, is downloaded, and the friend list is told
 * on REFRESH_PROFILE. The friend list sends the new status to the server on REFRESH_STATUS.
 */
public class UserProfileDialogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_profile);

        String callNumber = getIntent().getStringExtra("userCallNumber");
        // The caller must pass the call number of a friend that has a user row; otherwise
        // getFriendUser gives no user, and the name lookup below fails.
        FriendItem friend = DBHelper.getInstance().getJoinedFriendUser(callNumber);
        UserInfo user = friend.getFriendUser();

        ((TextView) findViewById(R.id.profile_name)).setText(user.getUserName());
        ((TextView) findViewById(R.id.profile_country)).setText(UserInfo.getDisplayCountryCode(user.getCountryCode()));
        ((ImageView) findViewById(R.id.profile_flag)).setImageResource(FlagData.valueOf(user.getCountryCode()).getDrawableId());
        ImageView profileImage = findViewById(R.id.profile_image);
        // showProfileImage always runs first, so something is on screen before the check. A stored
        // picture is still downloaded again when the user is flagged with getNeedProfileImg.
        if (!MyProfileDialogActivity.showProfileImage(profileImage, callNumber, user.getGenderCode()) || user.getNeedProfileImg()) {
            ApiHelper.getInstance().userProfileImgDownload(callNumber, new CallbackHandler(this) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // A null body leaves the shown picture and the DB as they were, and sends no
                    // message.
                    if (responseBody != null) {
                        DBHelper.getInstance().updateUserProfileImg(callNumber, null, responseBody);
                        MyProfileDialogActivity.showProfileImage(profileImage, callNumber, user.getGenderCode());
                        // The value 15 is only logged by MainActivity; the tabs act on
                        // REFRESH_PROFILE and the call number.
                        tellFriendList(15, FragmentMessage.REFRESH_PROFILE, callNumber);
                    }
                }
            });
        }
        findViewById(R.id.profile_change_name).setVisibility(View.GONE);
        findViewById(R.id.profile_my_video).setVisibility(View.GONE);
        findViewById(R.id.profile_close).setOnClickListener(v -> finish());

        CheckBox favorite = findViewById(R.id.profile_favorite);
        // The box is set before the listener is attached, so this initial state does not fire a DB
        // write or a message.
        favorite.setChecked(ArgoConstants.FRIEND_STATUS_FAVORITES.equals(friend.getFriendStatusCode()));
        favorite.setOnCheckedChangeListener((button, isChecked) -> {
            // Unchecking always sets the normal status, whatever status the friend had before.
            friend.setFriendStatusCode(isChecked ? ArgoConstants.FRIEND_STATUS_FAVORITES : ArgoConstants.FRIEND_STATUS_NORMAL);
            DBHelper.getInstance().updateFriendUser(friend);
            tellFriendList(13, FragmentMessage.REFRESH_STATUS, callNumber);
        });
    }

    private static void tellFriendList(int what, FragmentMessage message, String callNumber) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("userCallNumber", callNumber);
        MainActivity activity = MainActivity.getThis();
        // Nothing is sent when MainActivity is not alive; the DB change stays, and the list reads
        // it when it next loads.
        if (activity != null) {
            activity.sendMessageToFragment(what, message, param);
        }
    }
}
