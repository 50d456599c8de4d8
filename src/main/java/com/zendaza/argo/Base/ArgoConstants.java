/*
 * Holds the app's process-wide configuration and session state as static fields: fixed protocol
 * codes, flavor flags, server endpoints, the signed-in user's call number and info, and storage
 * paths. Constructing an instance rewrites the flavor-dependent fields (log tag, app type,
 * database name, policy links) and then the endpoint fields from SERVER_TYPE, so the flavor flags
 * and SERVER_TYPE must be set before construction. initFilePath fills the storage path fields from
 * a Context and must run before those paths are read. The prefix of a call number decides host and
 * team status through isHost and isArgoTeam.
 */
package com.zendaza.argo.Base;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Utils.CustomLog;

import java.io.File;

import org.jivesoftware.smack.util.StringUtils;

public class ArgoConstants {

    /**
     * Each constant selects one branch of initServer; the names are used as they stand and are
     * also the strings accepted by ServerType.valueOf.
     */
    public enum ServerType {
        상용, QC, 메가미트, 개발, 이중화테스트
    }

    /**
     * These stay null until assigned; setMyCallNumber checks Crashlytics for null before tagging
     * the user, so the call number can be stored before Firebase is ready.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;
    public static FirebaseCrashlytics mFirebaseCrashlytics;

    /**
     * Not final because initFlavor replaces it with the flavor name; anything logged before an
     * instance is constructed uses "ARGO".
     */
    public static String TAG = "ARGO";
    public static final String APP_VERSION = "2.9.9aG";

    public static final String FLAVOR_ARGO = "argo";
    public static final String FLAVOR_Guroja = "guroja";
    public static final String FLAVOR_Yaja = "yaja";
    public static final String FLAVOR_Onion = "onion";
    public static final String FLAVOR_Peach = "peach";
    public static final String FLAVOR_AZAview = "azaview";

    /**
     * Flavor flags read by initFlavor in the order ARGO, Yaja, Onion, Peach, AZAview, Guroja, and
     * the first true one wins, so setting two flags leaves the later one without effect.
     */
    public static boolean isARGO;
    public static boolean isYaja;
    public static boolean isOnion;
    public static boolean isPeach;
    public static boolean isAZAview;
    /**
     * Because this starts true, a run where no other flag is set takes the Guroja branch of
     * initFlavor.
     */
    public static boolean isGuroja = true;

    /**
     * Overwritten by initFlavor with the flavor's name, for example "Orange" when isOnion is set.
     */
    public static String APP_TYPE = "ARGO";

    public static String LANGUAGE_CODE;
    public static String NETWORK_COUNTRY_CODE;

    public static final String OS_TYPE = "ANDROID";
    public static final String DEVICE_MODEL = Build.PRODUCT;
    public static int DEVICE_SCREEN_WIDTH;
    public static int DEVICE_SCREEN_HEIGHT;

    /**
     * initFlavor gives each flavor its own database file name, so flavors do not share a user list
     * file; the default here only holds until an instance is constructed.
     */
    public static String USER_DB_NAME = "UserList.db";
    public static String CHAT_PASSWORD;
    public static boolean SHOW_MYPROFILE_GENDER = true;
    public static boolean USE_RECOMMENDED_VIDEO = true;
    public static boolean TEST_AUTO_MATCH = false;

    /**
     * Read once when the class loads, so it matches Build.VERSION.SDK_INT for the life of the
     * process.
     */
    public static final int OS_VERSION = android.os.Build.VERSION.SDK_INT;

    public static String NOTIFICATION_CHANNEL_ID = "10000";

    /**
     * Settings for object detection with a TensorFlow Lite model file and its label map; this
     * class only declares them.
     */
    public static final int INPUT_SIZE = 320;
    public static final String TF_API_MODEL_FILE = "argo_yolov4-tiny-320_v4.tflite";
    public static final String TF_API_LABELS_FILE = "labelmap.txt";
    public static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.5f;

    //그외
    public static final String REGION_UNKNOWN = "A0"; //알수 없음
    public static final String REGION_ALL = "AA";	//All Region
    public static final String REGION_KOREA = "A4"; //한국
    public static final String REGION_GLOBAL = "AG";	//global

    public static final String AGE_ALL = "00";	//All age

    public static final String FACEBOOK = "FACEBOOK";
    public static final String GOOGLE = "GOOGLE";
    public static final String KAKAOTALK = "KAKAOTALK";

    public static final String GENDER_FEMALE = "F"; // 여성
    public static final String GENDER_MALE = "M"; // 남성
    public static final String GENDER_UNKNOWN = "U"; // 알수 없음
    public static final String GENDER_ALL = "A"; //All
    public static final String GENDER_NONE = "N"; //없음


    public static final String LOGIN_TYPE_NORMAL = "TYPE_NORMAL";
    public static final String LOGIN_TYPE_FACEBOOK = "TYPE_FACEBOOK";
    public static final String LOGIN_TYPE_GOOGLE = "TYPE_GOOGLE";
    public static final String LOGIN_TYPE_KAKAOTALK = "TYPE_KAKAOTALK";
    public static String LOGIN_TYPE;

    public static final String APP_USE_STATUS_USE = "USE"; //이용중
    public static final String APP_USE_STATUS_UPDATE = "UPDATE"; //업데이트필요

    public static final String USER_STATUS_USE = "USE";	//이용중
    public static final String USER_STATUS_SUSPEND = "SUSPEND"; //정지
    public static final String USER_STATUS_LEAVE = "LEAVE"; //탈퇴

    public static final String FRIEND_STATUS_NORMAL = "NORMAL";	//일반
    public static final String FRIEND_STATUS_NONE = "NONE"; //친구 아님
    public static final String FRIEND_STATUS_HIDE = "HIDE"; //보이지 않음
    public static final String FRIEND_STATUS_CUTOUT = "CUTOUT"; //잘린 사용자
    public static final String FRIEND_STATUS_FAVORITES = "FAVORITES"; //즐겨 찾기 사용자

    //이용권 타입
    public static final String USE_TOKEN_TYPE_GENDER = "P001"; //성별구분
    public static final String USE_TOKEN_TYPE_AGE = "P002"; //나이구분
    public static final String USE_TOKEN_TYPE_COUNTRY = "P003"; //국가구분
    public static final String USE_TOKEN_TYPE_CHATTING = "P004"; //1:1 채팅
    public static final String USE_TOKEN_TYPE_DIRECT_CALL = "P005"; //다이렉트 콜 요청.
    public static final String USE_TOKEN_TYPE_CAMERA_CHANGE = "P006"; //카메라 전환.

    public static int PRIVATE_CHAT_STATUS = -1; //프라이빗 채팅 상태
    public static String PROHIBITED_WORDS_LIST = "";

    public static final int PROFILE_MAX_WIDTH = 960;
    public static final int PROFILE_MAX_HEIGHT = 960;

    public static final String FILE_PROVIDER_NAME = "com.colive.guroja.fileprovider";


    public static int CURRENT_CAMERA_FACING = 1; // 전면 카메라

    public static final String WHEREUSECODE_1 = "C1000500";
    public static final String WHEREUSECODE_2 = "C1001200";
    public static final String WHEREUSECODE_3 = "C1002500";
    public static final String WHEREUSECODE_4 = "C1004500";
    public static final String WHEREUSECODE_5 = "C1006000";
    public static final String WHEREUSECODE_6 = "C1010000";

    public static String MY_CALL_NUMBER; // 사용자콜번호.
    public static String MY_TEAM_CALL_NUMBER;
    public static UserInfo MY_USER_INFO; // 내정보.
    /**
     * Starts with "Y", so isArgoTeam returns true for this value.
     */
    public static final String DEFAULT_TEAM_CALL_NUMBER = "YYYYYYYY";


    public enum MessageType {
        MESSAGE_TYPE_SYSTEM, MESSAGE_TYPE_CHAT, MESSAGE_TYPE_FILE, MESSAGE_TYPE_DIRECT,
        MESSAGE_TYPE_ADD_FRIEND, MESSAGE_TYPE_LIKE_IT, MESSAGE_TYPE_MARKETING,
        MESSAGE_TYPE_PRIVATE_CHAT
    }

    public enum SystemMessageType {
        SYSTEM_TYPE_NOTICE, SYSTEM_TYPE_SUSPEND, SYSTEM_TYPE_ACCOUNT_REFRESH, SYSTEM_TYPE_TOKEN_REFRESH
    }

    public enum DirectCallSubType {
        MESSAGE_TYPE_DIRECT_REQUEST, MESSAGE_TYPE_DIRECT_REJECT, MESSAGE_TYPE_DIRECT_CANCEL
    }

    public enum TransFileSubType {
        TRANS_TYPE_IMAGE, TRANS_TYPE_VIDEO, TRANS_TYPE_AUDIO, TRANS_TYPE_FILE
    }

    public enum FriendRequestSubType {
        REQ, RES_ACCEPT, RES_IGNORE, RECV, ACCEPT, IGNORE
    }

    public enum LikeItSubType {
        ADDED
    }

    public enum PrivateChatRequestSubType {
        REQ, RES_ACCEPT, RES_IGNORE, RECV, ACCEPT, IGNORE
    }


    /**
     * valueOf resolves the name to the matching constant, and it throws IllegalArgumentException
     * for a name that is not a constant of ServerType; initServer reads this field when an
     * instance is constructed.
     */
    public static ServerType SERVER_TYPE = ServerType.valueOf("상용");

    /**
     * Defaults that match the 상용 branch of initServer, so they hold even before any instance
     * exists; initServer overwrites all of them for the chosen server type.
     */
    public static String OPENFIRE_URL = "chat.videochat.example";
    public static String OPENFIRE_PORT = "5222";

    public static String FILESERVER_URL_OLD = "http://203.0.113.13";
    public static String FILESERVER_PORT_OLD = "9090";

    public static String FILESERVER_URL = "https://chat.videochat.example";
    public static String FILESERVER_PORT = "8443";
    public static String VF_SERVER_URL = "";

    public static String OAUTH_API_URL = "https://api.videochat.example:443/oauth/token";
    public static String API_SERVER_URL = "https://api.videochat.example:443/api/";

    public static String PRIVACY_POLICY_URL = "https://www.videochat.example/home/privacyPolicy";
    public static String TERMS_SERVICE_URL = "https://www.videochat.example/home/termsOfService";


    public static String ACCESS_TOKEN;

    /**
     * All five paths stay null until initFilePath succeeds.
     */
    public static String CONTENT_DOWNLOAD_PATH;
    public static String CONTENT_SHARE_PATH;
    public static String CONTENT_VIDEO_PATH;
    public static String DOWNLOAD_IMAGE_STORAGE_PATH;
    public static String DOWNLOAD_ITEM_STORAGE_PATH;

    public static final String CASH_KEY_USER_STATE_HIDE = "CASH_KEY_USER_STATE_HIDE";
    public static final String CASH_KEY_USER_STATE_CUTOUT = "CASH_KEY_USER_STATE_CUTOUT";
    public static final String CASH_KEY_USER_STATE_NORMAL = "CASH_KEY_USER_STATE_NORMAL";

    public enum AppEventType {
        RECOMMEND_VIDEO_LIST, RECOMMEND_VIDEO_PAY_DIRECT_CALL, FRIEND_PAY_DIRECT_CALL
    }

    /**
     * Order matters: initFlavor runs before initServer, and both write static fields, so every new
     * instance resets flavor and endpoint values from the current flags and SERVER_TYPE.
     */
    public ArgoConstants() {
        // TAG is read here before initFlavor runs, so this line is logged under the previous tag
        // value.
        CustomLog.d(TAG, "ARLAUNCH ArgoConstants onCreate ======================================");

        initFlavor();
        initServer();
    }

    /**
     * Only the first matching flag's branch applies; if every flag is false, nothing changes and
     * the defaults declared above stay in place.
     */
    private void initFlavor() {
        if (ArgoConstants.isARGO) {
            APP_TYPE = "ARGO";
            TAG = "ARGO";
            USER_DB_NAME = "UserList.db";
            PRIVACY_POLICY_URL = "https://www.videochat.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "https://www.videochat.example/home/termsOfService";

        } else if (ArgoConstants.isYaja) {
            APP_TYPE = "Yaja";
            TAG = "Yaja";
            USER_DB_NAME = "YajaUserList.db";
            PRIVACY_POLICY_URL = "http://www.livebrand.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.livebrand.example/home/termsOfService";

        } else if (ArgoConstants.isOnion) {
            APP_TYPE = "Orange";
            TAG = "Orange";
            USER_DB_NAME = "OrangeUserList.db";
            PRIVACY_POLICY_URL = "http://www.livebrand.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.livebrand.example/home/termsOfService";

        } else if (ArgoConstants.isPeach) {
            APP_TYPE = "Peach";
            TAG = "Peach";
            USER_DB_NAME = "PeachUserList.db";
            PRIVACY_POLICY_URL = "http://www.livebrand.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.livebrand.example/home/termsOfService";

        } else if (ArgoConstants.isAZAview) {
            APP_TYPE = "AZAview";
            TAG = "AZAview";
            USER_DB_NAME = "AZAviewUserList.db";
            PRIVACY_POLICY_URL = "http://www.viewbrand.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.viewbrand.example/home/termsOfService";

        } else if (ArgoConstants.isGuroja) {
            APP_TYPE = "Guroja";
            TAG = "Guroja";
            USER_DB_NAME = "GurojaUserList.db";
            PRIVACY_POLICY_URL = "http://www.talkbrand.example/home/privacyPolicy";
            TERMS_SERVICE_URL = "http://www.talkbrand.example/home/termsOfService";
        }
    }

    /**
     * Public so it can be called again after SERVER_TYPE changes; every branch sets the same set
     * of endpoint fields, so switching type leaves no field from the previous type behind.
     */
    public void initServer() {
        switch (SERVER_TYPE) {
            case 개발:
                OPENFIRE_URL = "172.16.31.173";
                OPENFIRE_PORT = "5222";

                // Built from OPENFIRE_URL, so the assignment of OPENFIRE_URL above must come
                // first; the same pattern is repeated in the QC and 메가미트 branches.
                FILESERVER_URL_OLD = "http://" + OPENFIRE_URL;
                FILESERVER_PORT_OLD = "9090";

                FILESERVER_URL = "http://" + OPENFIRE_URL;
                FILESERVER_PORT = "8081";

                OAUTH_API_URL = "http://172.16.31.173:18080/oauth/token";
                API_SERVER_URL = "http://172.16.31.173:18080/api/";

                break;
            case QC:
                OPENFIRE_URL = "172.16.31.109";
                OPENFIRE_PORT = "5222";

                FILESERVER_URL_OLD = "http://" + OPENFIRE_URL;
                FILESERVER_PORT_OLD = "9090";

                FILESERVER_URL = "http://" + OPENFIRE_URL;
                FILESERVER_PORT = "8081";

                OAUTH_API_URL = "http://172.16.31.109:80/oauth/token";
                API_SERVER_URL = "http://172.16.31.109:80/api/";

                break;
            case 이중화테스트:
                OPENFIRE_URL = "chat33.videochat.example";
                OPENFIRE_PORT = "5222";

                FILESERVER_URL_OLD = "http://203.0.113.13";
                FILESERVER_PORT_OLD = "9090";

                FILESERVER_URL = "http://chat33.videochat.example";
                FILESERVER_PORT = "8443";

                OAUTH_API_URL = "https://api.videochat.example:443/oauth/token";
                API_SERVER_URL = "https://api.videochat.example:443/api/";

                break;
            case 메가미트:
                OPENFIRE_URL = "203.0.113.138";
                OPENFIRE_PORT = "5222";

                FILESERVER_URL_OLD = "http://" + OPENFIRE_URL;
                FILESERVER_PORT_OLD = "9090";

                FILESERVER_URL = "http://" + OPENFIRE_URL;
                FILESERVER_PORT = "8082";

                OAUTH_API_URL = "https://app.partner.example/oauth/token";
                API_SERVER_URL = "https://app.partner.example/api/";

                break;
            case 상용:
                OPENFIRE_URL = "chat.videochat.example";
                OPENFIRE_PORT = "5222";

                FILESERVER_URL_OLD = "http://203.0.113.13";
                FILESERVER_PORT_OLD = "9090";

                FILESERVER_URL = "https://chat.videochat.example";
                FILESERVER_PORT = "8443";

                OAUTH_API_URL = "https://api.videochat.example:443/oauth/token";
                API_SERVER_URL = "https://api.videochat.example:443/api/";

                break;

        }

    }


    /**
     * Null or empty input is ignored, so a call number already stored is kept rather than cleared.
     */
    public static void setMyCallNumber(String callNumber) {

        if (StringUtils.isNotEmpty(callNumber)) {
            MY_CALL_NUMBER = callNumber;

            // Sets the call number as the Crashlytics user id only when Crashlytics has been
            // assigned; otherwise the number is stored without tagging.
            if (mFirebaseCrashlytics != null) {
                mFirebaseCrashlytics.setUserId(callNumber);
            }
        }
    }

    /**
     * A null argument leaves the previous MY_USER_INFO in place, so this cannot be used to clear
     * the stored user.
     */
    public static void setMyUserInfo(UserInfo myUserInfo) {
        if (myUserInfo != null) {
            MY_USER_INFO = myUserInfo;
        }
    }

    /**
     * Uses the stored call number, so it returns false until setMyCallNumber has stored a
     * non-empty value.
     */
    public static boolean amIHost() {
        return isHost(MY_CALL_NUMBER);
    }

    /**
     * A host is any call number starting with "Z" or "z", for example "Z1234" gives true and
     * "A1234" gives false; null and empty give false.
     */
    public static boolean isHost(String callNumber) {

        if (callNumber == null || callNumber.isEmpty() || callNumber.length() < 1) {
            return false;
        }

        if (callNumber.startsWith("Z") || callNumber.startsWith("z")) {
            return true;
        }

        return false;
    }

    /**
     * Same check as isHost with the prefix "Y" or "y"; for example DEFAULT_TEAM_CALL_NUMBER gives
     * true, and null or empty gives false.
     */
    public static boolean isArgoTeam(String callNumber) {

        if (callNumber == null || callNumber.isEmpty() || callNumber.length() < 1) {
            return false;
        }

        if (callNumber.startsWith("Y") || callNumber.startsWith("y")) {
            return true;
        }

        return false;
    }

    public static ArgoStateMgr getArgoStateMgr() {
        return ArgoStateMgr.getInstance();
    }

    /**
     * Returns false only when neither the app-specific Downloads nor Documents external directory
     * is available, and in that case none of the path fields are set.
     */
    public static boolean initFilePath(Context context) {

        CustomLog.d(ArgoConstants.TAG, ">>>>>>> [initFilePath] Build.VERSION_CODES : " + Build.VERSION.SDK_INT);

        // From API 19 on, app-specific external directories come from getExternalFilesDir; older
        // versions build a matching path by hand under the shared external storage root.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

            if (context != null) {
                // Tries Downloads first and falls back to Documents; getExternalFilesDir can
                // return null when external storage is unavailable.
                if (context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) != null) {
                    ArgoConstants.CONTENT_DOWNLOAD_PATH = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator;
                } else if (context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) != null) {
                    ArgoConstants.CONTENT_DOWNLOAD_PATH = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + File.separator;
                } else {
                    return false;
                }
            }
        } else {
            // Produces the same layout as the app-specific Downloads directory, with a fixed
            // package name in the path rather than one taken from the context.
            ArgoConstants.CONTENT_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + "com.colive.guroja" + File.separator + "files" + File.separator + "Download" + File.separator;
        }

        // CONTENT_DOWNLOAD_PATH already ends in a separator, so this gives a ".share" entry inside
        // it with no trailing separator, for example ".../Download/" becomes
        // ".../Download/.share".
        ArgoConstants.CONTENT_SHARE_PATH = CONTENT_DOWNLOAD_PATH + ".share";
        // This video cache path ends in a separator, while the two paths set below do not, so code
        // that appends file names must handle them differently.
        ArgoConstants.CONTENT_VIDEO_PATH = context.getCacheDir().getAbsolutePath() + File.separator + "guroja" + File.separator + "vcache" + File.separator;
        ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH = context.getFilesDir().getAbsolutePath() + File.separator + "content";
        ArgoConstants.DOWNLOAD_ITEM_STORAGE_PATH = context.getFilesDir().getAbsolutePath() + File.separator + "ArgoItem";

        return true;
    }
}
