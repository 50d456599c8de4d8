/*
 * Binds a grouped list of users to an ExpandableListView, where each group title in the parent
 * list pairs by index with one list of UserListItem rows, and group 0 holds the own or host
 * entries, shown without clock or country. getChildView reuses rows through a holder and stamps it
 * with the row's call number. setUserImage then draws the stored image bytes or a default picture
 * and, when the local DB still flags a thumbnail as needed, starts thumbImgDownload. A downloaded
 * image is written to the DB and to the matching items, and is redrawn only if the holder still
 * shows that user. After that the server is told through notifyProfileCheckDone.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Model.UserListItem;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.FlagData;
import com.zendaza.argo.Others.RadiusImageView;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import cz.msebera.android.httpclient.Header;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class UserExpandableListAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    /**
     * Parallel lists: mChildUserList.get(i) holds the rows shown under the title
     * mParentList.get(i), so both must keep the same size and order.
     */
    private ArrayList<String> mParentList; // group
    private ArrayList<ArrayList<UserListItem>> mChildUserList; // item

    public UserExpandableListAdapter(Context c, ArrayList<String> parentList, ArrayList<ArrayList<UserListItem>> childUserList ) {
        mContext = c;
        mParentList = parentList;
        mChildUserList = childUserList;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the child's position inside its group, so children of different groups share
        // ids 0, 1, 2 and so on.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildUserList.get(groupPosition).size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildUserList.get(groupPosition).get(childPosition);
    }



    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        UserListItem child = (UserListItem) getChild(groupPosition, childPosition);


        UserListHolder holder;

        // Views are inflated and looked up only for new rows; a reused convertView carries its
        // holder in its tag, so findViewById is not repeated on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_user_list, parent, false);

            holder = new UserListHolder();
            holder.userImage = convertView.findViewById(R.id.user_image);
            holder.hostBadge = convertView.findViewById(R.id.user_host_badge);
            holder.userName = convertView.findViewById(R.id.user_name);
            holder.countryGroup = convertView.findViewById(R.id.country_group);
            holder.countryFlag = convertView.findViewById(R.id.country_image);
            holder.countryName = convertView.findViewById(R.id.country_name);
            holder.dayImage = convertView.findViewById(R.id.day_img);
            holder.clockText = convertView.findViewById(R.id.clock_text);

            convertView.setTag(holder);
        } else {
            holder = (UserListHolder) convertView.getTag();
        }

        /*
         * 그 값을 가져와서 비교 하려면 holder.userCallNumber를 놓아야함
         *
         * image download 또한 비교할 유저가 있어야하기에 userCallNumber를 놓음
         *
         */
        holder.userCallNumber = child.getFriendItem().getFriendUserCallNumber();
        // Must come after userCallNumber is set, because the image callbacks compare against it to
        // drop results for a row that now shows another user; true lets this bind start a
        // thumbnail download.
        setUserImage(holder, child, child.getUserImage(), true);

        // 유저 이름 세팅
        if (child.getUserName() != null) {
            holder.userName.setText(child.getUserName());
        } else {
            holder.userName.setText("");
        }

        // 숫자 국가 세팅
        holder.countryName.setText(UserInfo.getDisplayCountryCode(child.getCountryCode()));


        // 국가코드 -> 국기 이미지
        FlagData.Country currentCountry = FlagData.valueOf(child.getCountryCode());
        // FlagData.valueOf is given the raw country code, and the flag resource comes from the
        // matched Country.
        holder.countryFlag.setImageResource(currentCountry.getDrawableId());


        // if my user info, 그룹안에서 호스트 구분이 필요할때
        if (groupPosition == 0) {
            // Group 0 holds the own or host entries, so their time and country details are hidden.
            convertView.findViewById(R.id.user_list_divider).setVisibility(View.GONE);
            // if my user info,  hide user info
            holder.clockText.setVisibility(View.GONE);
            holder.dayImage.setVisibility(View.GONE);
            holder.countryGroup.setVisibility(View.GONE);
        } else {
            // Formats the current moment in the friend's time zone; TimeZone.getTimeZone falls
            // back to GMT for an ID it does not recognise.
            Date date = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            String serverTimeZone = child.getFriendItem().getFriendUser().getTimezone();

            simpleDateFormat.setTimeZone(TimeZone.getTimeZone(serverTimeZone));

            String clock = simpleDateFormat.format(date);
            if (clock != null) holder.clockText.setText(clock);

            // format() leaves the formatter's calendar at that moment in the target zone, so this
            // is the friend's local hour; only hours 7 to 17 show the sun, e.g. 06:45 gives 6 and
            // 18:00 gives 18, both moon.
            int hour = simpleDateFormat.getCalendar().get(Calendar.HOUR_OF_DAY);
            if(hour> 6 && hour<18){
                holder.dayImage.setImageResource(R.drawable.icon_sun);
            } else {
                holder.dayImage.setImageResource(R.drawable.icon_moon);
            }

            // if other user info, show user info
            holder.clockText.setVisibility(View.VISIBLE);
            holder.dayImage.setVisibility(View.VISIBLE);
            holder.countryGroup.setVisibility(View.VISIBLE);
        }


        // if last child in group, hide divider
        if (isLastChild) {
            // Set in both directions on every bind so a reused row doesn't keep the previous row's
            // divider state.
            convertView.findViewById(R.id.user_list_divider).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.user_list_divider).setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public int getGroupCount() {
        return mParentList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {

        return groupPosition;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mParentList.get(groupPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.expandable_parent_view, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.expandable_parent_text);

        // After the title is set, each group is expanded whenever it is drawn, so groups always
        // appear open; parent must be an ExpandableListView for the cast.
        textView.setText(getGroup(groupPosition).toString());

        ((ExpandableListView) parent).expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // Logs every general refresh; notifyDataSetChangedWithProfile calls the superclass
        // directly and so skips this log.
        CustomLog.e("ARGO", "expandable notifyDataSetChanged");
        super.notifyDataSetChanged();
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    public void notifyDataSetChangedWithProfile(){
        super.notifyDataSetChanged();
    }


    /**
     * Per-row view cache kept in the row's tag; userCallNumber records which user the row
     * currently shows.
     */
    private class UserListHolder {
        String userCallNumber; // 썸네일 다운로드 완료 시 비교용

        RadiusImageView userImage;
        ImageView hostBadge;
        TextView userName;
        ViewGroup countryGroup;
        ImageView countryFlag;
        TextView countryName;
        TextView clockText;
        ImageView dayImage;
    }


    private void setUserImage(final UserListHolder holder,
                              final UserListItem item,
                              byte[] imageBytes,
                              boolean allowDownload) {

        // With no friend user the default picture uses gender "M" and isMyHost stays false;
        // isFavorite is never set true here.
        String genderCode;
        boolean isFavorite = false;
        boolean isMyHost = false;

        if (item.getFriendItem().getFriendUser() != null) {
            genderCode = item.getFriendItem().getFriendUser().getGenderCode();
            // indexOf compares with UserListItem.equals, so the item counts as a host when it, or
            // an equal item, is in group 0.
            int myHostIndex = mChildUserList.get(0).indexOf(item);
            if(myHostIndex != -1){
                isMyHost = true;
            }
        } else {
            genderCode = "M";
        }
        // 디폴트 Resource ID 가져오기
        int resId = GlobalApplication.getDefaultProfileResId(genderCode, isFavorite, isMyHost);


        // 이미지가 있으면 Glide로 세팅
        if (imageBytes != null && imageBytes.length != 0) {

            // Decodes the stored bytes asynchronously as a bitmap, keeps the source data in
            // Glide's disk cache and applies no fade.
            Glide.with(mContext)
                    .load(imageBytes)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .dontAnimate()
                    .error(resId)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // A row recycled for another user meanwhile keeps that user's image.
                            if (item.getFriendItem().getFriendUserCallNumber().equals(holder.userCallNumber)) {
                                holder.userImage.setImageBitmap(resource);
                            }
                        }
                    });

        } else {
            // 디폴트 이미지 세팅
            holder.userImage.setImageResource(resId);
        }

        // DBHelper 통해 유저 정보 가져오기
        UserInfo userInfo = DBHelper.getInstance()
                .getUser(item.getFriendItem().getFriendUserCallNumber());

        // DBHelper 통해 userInfo에서 NeedThumbImg 확인 후 다운로드 요청
        if (userInfo != null && userInfo.getNeedThumbImg() && allowDownload) {
            // Runs whether or not bytes were drawn above, as long as the DB user still flags the
            // thumbnail as needed and downloads are allowed.
            thumbImgDownload(item.getFriendItem().getFriendUserCallNumber(), holder, item);
        }
    }


    /**
     * The holder and item are captured so the result can still be applied when it arrives,
     * possibly after the row was reused for another user.
     */
    private void thumbImgDownload(final String userCallNumber, final UserListHolder holder, final UserListItem item) {
        CustomLog.d("ARGO", "userThumbImgDownload CALL : " + userCallNumber + " " + item.getUserName());
        ApiHelper.getInstance().userThumbImgDownload(userCallNumber, new CallbackHandler(mContext) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // With a null body nothing is stored, redrawn or reported.
                if (responseBody != null) {
                    try {

                        // 이미지 업데이트
                        DBHelper.getInstance().updateUserProfileImg(userCallNumber, responseBody, null);

                        CustomLog.d("ARGO", "userThumbImgDownload onSuccess : " + userCallNumber + " === holder : " + holder.userCallNumber + " === user : " + item.getFriendItem().getFriendUserCallNumber());

                        // friend 목록에 있는 유저면 other 목록의 같은 유저 이미지도 업데이트
                        if (mChildUserList != null && mChildUserList.get(1) != null
                            && mChildUserList.get(2) != null) {
                            for(UserListItem currentItem : mChildUserList.get(1)){
                                if(currentItem.getFriendItem().getFriendUserCallNumber().equals(userCallNumber)){
                                    // friend에서 같은 user callnumber를 찾았다 other에서 해당 유저 정보 찾고 setUserImage해줌 렌더링은 아님.
                                    for(UserListItem sameItem : mChildUserList.get(2)){
                                        if(sameItem.getFriendItem().getFriendUserCallNumber().equals(userCallNumber)){
                                            // other에서 찾았다. 값 변경해줌
                                            sameItem.setUserImage(responseBody);
                                        }
                                    }
                                }
                            }
                        }

                        // The bound item keeps the bytes so later binds draw them without reading
                        // the DB.
                        item.setUserImage(responseBody);

                        // holder도 업데이트
                        if (holder.userCallNumber.equals(userCallNumber)) {
                            // allowDownload false makes this redraw only draw, so it can't start
                            // another download for the same user.
                            setUserImage(holder, item, responseBody, false);
                        }

                        if(userCallNumber.equals(ArgoConstants.MY_CALL_NUMBER)){
                            // The own picture changed, so the cached own user info is reloaded
                            // from the DB.
                            ArgoConstants.setMyUserInfo(DBHelper.getInstance().getUser(ArgoConstants.MY_CALL_NUMBER));
                        }

                        // Reached only after every local update above succeeded.
                        notifyProfileCheckDone(userCallNumber);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                // The item's call number, as an item may have no friend user.
                String currentCallNumber = item.getFriendItem().getFriendUserCallNumber();
                CustomLog.d("ARGO", "userThumbImgDownload onFailure : " + userCallNumber + " === holder : " + holder.userCallNumber + " === user : " + currentCallNumber);
                // 썸네일 이미지가 없는(404) 사용자는 이미지 다운로드 필요 플래그를 해제한다
                if (currentCallNumber.equals(userCallNumber) && statusCode == 404) {
                    // Only a 404 for this same user clears both need flags; other failures leave
                    // them unchanged, so a later bind requests the thumbnail again.
                    UserInfo userInfo = DBHelper.getInstance().getUser(currentCallNumber);
                    if (userInfo != null) {
                        userInfo.setNeedThumbImg(false);
                        userInfo.setNeedProfileImg(false);

                        // DB에도 업데이트를 한다.
                        DBHelper.getInstance().updateUser(userInfo.getUserCallNumber(), userInfo);
                    }
                }
            }
        });
    }

    /**
     * The result is only logged; failures go to CallbackHandler's default handling.
     */
    private void notifyProfileCheckDone(final String userCallNumber) {
        ApiHelper.getInstance().notifyProfileCheckDone(userCallNumber, new CallbackHandler(mContext) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d("ARGO", "notifyProfileCheckDone onSuccess : " + userCallNumber);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }
}
