package com.zendaza.argo.Model;

import java.util.Locale;

/**
 * A user as the API's user JSON gives it; Gson fills the fields by name.
 */
public class UserInfo {
    private String userCallNumber;
    private String userName;
    private String genderCode;
    private String countryCode;
    private String languageCode;
    private String timezone;
    private String modDateGMT;
    private boolean needThumbImg;
    private boolean needProfileImg;

    public String getUserCallNumber() {
        return userCallNumber;
    }

    public void setUserCallNumber(String userCallNumber) {
        this.userCallNumber = userCallNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The name shown in lists. The API's user JSON carries no app type, so this is the user name.
     */
    public String getUserNameWithAppType() {
        return userName;
    }

    public String getGenderCode() {
        return genderCode;
    }

    public void setGenderCode(String genderCode) {
        this.genderCode = genderCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getModDateGMT() {
        return modDateGMT;
    }

    public void setModDateGMT(String modDateGMT) {
        this.modDateGMT = modDateGMT;
    }

    public boolean getNeedThumbImg() {
        return needThumbImg;
    }

    public void setNeedThumbImg(boolean needThumbImg) {
        this.needThumbImg = needThumbImg;
    }

    public boolean getNeedProfileImg() {
        return needProfileImg;
    }

    public void setNeedProfileImg(boolean needProfileImg) {
        this.needProfileImg = needProfileImg;
    }

    /**
     * The country code as lists show it: upper case, empty when there is none.
     */
    public static String getDisplayCountryCode(String countryCode) {
        if (countryCode == null) {
            return "";
        }
        return countryCode.toUpperCase(Locale.US);
    }
}
