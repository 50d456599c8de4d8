/*
 * Shows the signed-in user's own profile in the same dialog_activity_profile layout that friends'
 * profiles use, with the country and favourite parts hidden. The name and gender come from
 * ArgoConstants.MY_USER_INFO, which MainActivity fills during its start, so the screen must open
 * only after that has happened. showProfileImage is shared with UserProfileDialogActivity, which
 * uses its result to decide whether to download a picture.
 */
package com.zendaza.argo.Activity.main;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

/**
 * The signed-in user's profile: name and picture, the name change and the own videos.
 */
public class MyProfileDialogActivity extends BaseActivity {
    /**
     * The request code for the name change, checked again in onActivityResult.
     */
    private static final int REQUEST_CHANGE_NAME = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_profile);

        ((TextView) findViewById(R.id.profile_name)).setText(ArgoConstants.MY_USER_INFO.getUserName());
        // The own picture is looked up by MY_CALL_NUMBER in the same DB table as friends'
        // pictures.
        showProfileImage(findViewById(R.id.profile_image), ArgoConstants.MY_CALL_NUMBER, ArgoConstants.MY_USER_INFO.getGenderCode());
        findViewById(R.id.profile_country_group).setVisibility(View.GONE);
        findViewById(R.id.profile_favorite).setVisibility(View.GONE);

        findViewById(R.id.profile_close).setOnClickListener(v -> finish());
        findViewById(R.id.profile_change_name).setOnClickListener(v ->
                startActivityForResult(new Intent(this, ChangeNameDialogActivity.class), REQUEST_CHANGE_NAME));
        findViewById(R.id.profile_my_video).setOnClickListener(v -> {
            Intent intent = new Intent(this, RecommendVideoActivity.class);
            intent.putExtra("isShowMyVideo", true);
            startActivity(intent);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the label is refreshed, from MY_USER_INFO; nothing in the result Intent is used.
        if (requestCode == REQUEST_CHANGE_NAME && resultCode == RESULT_OK) {
            ((TextView) findViewById(R.id.profile_name)).setText(ArgoConstants.MY_USER_INFO.getUserName());
        }
    }

    /**
     * The stored profile picture of the user, else the default one for the gender; true when a
     * stored one is shown.
     */
    static boolean showProfileImage(ImageView view, String callNumber, String genderCode) {
        byte[] image = DBHelper.getInstance().getUserProfileImg(callNumber);
        // A null or empty array counts as no stored picture, and the gender default is shown
        // instead.
        if (image != null && image.length != 0) {
            // The method returns true here even if the bytes fail to decode.
            view.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
            return true;
        }
        view.setImageResource(GlobalApplication.getDefaultProfileResId(genderCode));
        return false;
    }
}
