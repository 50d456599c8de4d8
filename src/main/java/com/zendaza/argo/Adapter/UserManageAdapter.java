/*
 * Binds rows for the hidden-friends or cut-out-friends screen; isHiddenManage picks the button
 * label and which listener method the button calls. Each row shows the stored picture or the
 * gender default, the name and the country flag. Rows recycle convertView, and the click listener
 * is set again on every bind, so a recycled row always acts on its current item's name and call
 * number.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendaza.argo.Model.UserListItem;
import com.zendaza.argo.Others.FlagData;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import java.util.ArrayList;

/**
 * Rows of the hidden or cut-out friends screen. A row's button opens the manage dialog for a
 * hidden friend, or the undo dialog for a cut-out one.
 */
public class UserManageAdapter extends ArrayAdapter<UserListItem> {

    public interface UserListAdapterListener {
        /**
         * Called for cut-out rows, with the row's name and the friend's call number.
         */
        void onCancleCutout(String userName, String userCallNumber);

        void showManageDialog(String userName, String userCallNumber);
    }

    /**
     * Fixed for the adapter's lifetime, so every row on a screen shows the same button kind.
     */
    private final boolean isHiddenManage;
    private final UserListAdapterListener mListener;

    public UserManageAdapter(Context context, int resource, ArrayList<UserListItem> items, boolean isHiddenManage, UserListAdapterListener listener) {
        super(context, resource, items);
        this.isHiddenManage = isHiddenManage;
        this.mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing view is inflated; a recycled one is rebound below.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_user_manage, parent, false);
        }
        UserListItem item = getItem(position);
        String name = item.getUserName();
        // The call number comes from the friend item, not from an embedded user, so it is
        // available even when that user is null.
        String callNumber = item.getFriendItem().getFriendUserCallNumber();

        ImageView image = convertView.findViewById(R.id.user_image);
        byte[] bytes = item.getUserImage();
        // A null or empty array falls back to the default picture.
        if (bytes != null && bytes.length != 0) {
            image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
        } else {
            // With no embedded user, the gender is null, and getDefaultProfileResId receives null.
            String gender = item.getFriendItem().getFriendUser() != null ? item.getFriendItem().getFriendUser().getGenderCode() : null;
            image.setImageResource(GlobalApplication.getDefaultProfileResId(gender));
        }
        ((TextView) convertView.findViewById(R.id.user_name)).setText(name);
        ((ImageView) convertView.findViewById(R.id.country_image)).setImageResource(FlagData.valueOf(item.getCountryCode()).getDrawableId());

        Button button = convertView.findViewById(R.id.user_manage_button);
        button.setText(isHiddenManage ? R.string.LN_FRIEND_MANAGER_RESTORE : R.string.LN_FRIEND_MANAGER_NO_CUTOUT);
        // A new listener on each bind captures this row's name and number, replacing the one left
        // from the row's previous item.
        button.setOnClickListener(v -> {
            if (isHiddenManage) {
                mListener.showManageDialog(name, callNumber);
            } else {
                mListener.onCancleCutout(name, callNumber);
            }
        });
        return convertView;
    }
}
