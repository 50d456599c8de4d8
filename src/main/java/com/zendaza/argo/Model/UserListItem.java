/*
 * A row model that copies the friend's display name and country out of the FriendItem when it is
 * built, so later changes to that UserInfo don't show in the row. Afterwards, the name can be
 * overridden and the picture bytes swapped.
 */
package com.zendaza.argo.Model;

/**
 * One row of a friend list: the picture bytes and the friend, with the friend's name and country.
 */
public class UserListItem {
    private byte[] userImage;
    private final FriendItem friendItem;
    private String userName;
    private String countryCode;

    public UserListItem(byte[] userImage, FriendItem friendItem) {
        this.userImage = userImage;
        this.friendItem = friendItem;
        // Without joined user info, the name and country stay null. A null friendItem throws a
        // NullPointerException here.
        UserInfo user = friendItem.getFriendUser();
        if (user != null) {
            userName = user.getUserNameWithAppType();
            countryCode = user.getCountryCode();
        }
    }

    public byte[] getUserImage() {
        return userImage;
    }

    public void setUserImage(byte[] userImage) {
        this.userImage = userImage;
    }

    public FriendItem getFriendItem() {
        return friendItem;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
