/*
 * Turns each incoming push message into a system notification, working on the IntentService worker
 * thread. onHandleIntent reads the type, text and sender from the intent extras and drops the push
 * when the ignore-all-alarms preference is set. Marketing pushes, and senders already in the local
 * database, are shown at once; any other sender and text go to a main-looper Handler. The handler
 * looks the user up, fetching an access token into ArgoConstants.ACCESS_TOKEN first if none is
 * held, stores the user, downloads the profile image, and then calls showNotification.
 * showNotification bumps the launcher badge count and calls sendNotification; every notification
 * uses NOTIFICATION_ID, so a new one replaces the one before.
 */
package com.zendaza.argo.Service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    private final String TAG = "GcmIntentService";
    public static final int NOTIFICATION_ID = 1;

    /**
     * These are the what codes that mHandler dispatches on; they only need to differ from each
     * other.
     */
    private static final int LOOKUP_USER = 101;
    private static final int GET_ACCESS_TOKEN = 102;

    /**
     * onHandleIntent sets these for each push. The parameters of the same names in
     * getOAuthAccessToken, lookupUserInfo and the later methods hide these fields inside those
     * methods.
     */
    String notiText;
    String userCallNumber;
    private int msgType;

    /**
     * Because this handler uses the main looper, handleMessage and the ApiHelper calls it starts
     * run on the main thread, not on the IntentService worker thread, which finishes once
     * onHandleIntent returns.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Each message carries its push's sender and text (obj) and type (arg1), as the
                // fields already hold the next push by the time the lookups answer.
                case LOOKUP_USER:
                    // obj[0] is the sender's call number and obj[1] the text, in the order of the
                    // arrays built in onHandleIntent and getOAuthAccessToken.
                    lookupUserInfo(((String[]) msg.obj)[0], ((String[]) msg.obj)[1], msg.arg1);
                    break;
                case GET_ACCESS_TOKEN:
                    getOAuthAccessToken(((String[]) msg.obj)[0], ((String[]) msg.obj)[1], msg.arg1);
                    break;
            }
        }
    };

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Runs once for each intent on the worker thread. A missing or non-numeric msg_type makes
     * parseInt throw before the try block is reached, so that push shows nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        CustomLog.i(TAG, "received msg: " + extras.toString());
        // An empty bundle gives no notification.
        if (!extras.isEmpty()) {
            // The number is matched against ordinal() of ArgoConstants.MessageType, so the
            // sender's numbering must follow that enum's declaration order.
            msgType = Integer.parseInt(extras.getString("msg_type"));
            String msg = extras.getString("msg");

            userCallNumber = extras.getString("sender");

            // The preferences are set up here because the ignore check below and the badge counter
            // in showNotification both read them.
            Utils.initSharedPref(getApplicationContext());

            // When the ignore-all-alarms preference is true, the push is dropped before any
            // database or network work.
            if (Utils.getSharedPrefBoolean(getApplicationContext().getString(R.string.pref_all_ignore_alarm))) {
                return;
            }

            // Creates the DBHelper singleton if none exists yet, because getUser, insertUser and
            // every later database call go through getInstance().
            if (DBHelper.getInstance() == null) {
                DBHelper.setInstance(getApplicationContext());
            }

            // A push with no msg extra is ignored.
            if (msg != null) {
                try {
                    notiText = msg;

                    // Marketing pushes skip the user lookup; with no user, the title falls back to
                    // ArgoConstants.APP_TYPE.
                    if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_MARKETING.ordinal()) {
                        showNotification(null, null, notiText, msgType);
                        return;
                    } else if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT.ordinal()) {
                        // Direct pushes parse the custom extra as JSON and read st. Bad JSON or a
                        // missing key throws JSONException, which the catch below prints, and then
                        // no notification is shown.
                        JSONObject jsonData = new JSONObject(extras.getString("custom"));
                        int subType = jsonData.getInt("st");
                        if (subType == ArgoConstants.DirectCallSubType.MESSAGE_TYPE_DIRECT_REQUEST.ordinal()) {
                        }
                    } else if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_CHAT.ordinal()) {
                        CustomLog.e(TAG, "SENDER : " + userCallNumber);
                        // Chat text is cut at the last marker character: for example, "hi" +
                        // marker + "abc" becomes "hi". Since notiText still equals msg here, the
                        // index found in one is valid in the other.
                        if (notiText.contains("\u11A0") == true) {
                            notiText = msg.substring(0, notiText.lastIndexOf("\u11A0"));
                        }
                    }

                    // A known sender is shown at once with the stored profile image; an unknown
                    // sender goes through the asynchronous lookup path.
                    UserInfo userInfo = DBHelper.getInstance().getUser(userCallNumber);

                    CustomLog.i(TAG, "gcm recved" + SystemClock.elapsedRealtime());

                    if (userInfo != null) {
                        showNotification(userInfo,
                                DBHelper.getInstance().getUserProfileImg(userCallNumber), notiText, msgType);
                    } else {
                        // With a token already held, the lookup is posted directly. Without one,
                        // GET_ACCESS_TOKEN is posted, and getOAuthAccessToken posts LOOKUP_USER
                        // itself once the token arrives.
                        if (ArgoConstants.ACCESS_TOKEN != null) {
                            Message message = new Message();
                            message.what = LOOKUP_USER;
                            message.obj = new String[]{userCallNumber, notiText};
                            message.arg1 = msgType;
                            mHandler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = GET_ACCESS_TOKEN;
                            message.obj = new String[]{userCallNumber, notiText};
                            message.arg1 = msgType;
                            mHandler.sendMessage(message);
                        }
                    }

                } catch (Exception e) {
                    // Any JSON or database exception is printed, and the push is dropped.
                    e.printStackTrace();
                }
            }
        }

    }

    // Put the message into a notification and post it.
    private void sendNotification(int msgType, int badgeCount, String title, String gender, String notiText, byte[] img) {
        //Create Notification
        Bitmap icon = null;

        // The sender's downloaded image bytes are decoded when present; otherwise the default
        // profile drawable for the gender is used.
        if (img != null) {
            icon = BitmapFactory.decodeByteArray(img, 0, img.length);
        } else {
            int profileID = GlobalApplication.getDefaultProfileResId(gender);

            BitmapDrawable dr = (BitmapDrawable) getResources().getDrawable(profileID);
            icon = dr.getBitmap();
        }

        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android 8.0 and later, the notification appears only if a channel with this id has
        // been created.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, ArgoConstants.NOTIFICATION_CHANNEL_ID);

        mBuilder.setSmallIcon(R.drawable.app_icon);

        // large icon
        mBuilder.setLargeIcon(getCircleBitmap(icon));

        // The title is the sender's user name, or the app type when no user was passed.
        if (title != null) {
            mBuilder.setContentTitle(title);
        } else {
            mBuilder.setContentTitle(ArgoConstants.APP_TYPE);
        }

        // BigTextStyle shows the full text when the notification is expanded, and setContentText
        // gives the collapsed line. The number is the badge count, which is -1 when badge counting
        // is off.
        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notiText));
        mBuilder.setContentText(notiText);
        mBuilder.setNumber(badgeCount);
        mBuilder.setAutoCancel(true);

        // Create Intent
        Intent notificationIntent = getPackageManager()
                .getLaunchIntentForPackage(getPackageName())
                .setPackage(null)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        // A tap opens the app's launch activity in a new task, resetting the task if needed, with
        // a notiType extra. Direct pushes get "directCall"; chat, file, add-friend and marketing
        // pushes get "normal"; any other type gets neither the extra nor a vibration.
        if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_DIRECT.ordinal()) {

            notificationIntent.putExtra("notiType", "directCall");
            // The first value is a 0 ms delay, then on/off times alternate: four 100 ms buzzes
            // separated by 150 ms pauses.
            mBuilder.setVibrate(new long[]{0, 100, 150, 100,
                    150, 100, 150, 100, 150});
        } else if (msgType == ArgoConstants.MessageType.MESSAGE_TYPE_CHAT.ordinal() ||
                msgType == ArgoConstants.MessageType.MESSAGE_TYPE_FILE.ordinal() ||
                msgType == ArgoConstants.MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal() ||
                msgType == ArgoConstants.MessageType.MESSAGE_TYPE_MARKETING.ordinal()) {

            notificationIntent.putExtra("notiType", "normal");
            // Two 250 ms buzzes separated by a 100 ms pause.
            mBuilder.setVibrate(new long[]{0, 250, 100, 250, 100});
        }

        // Create PendingIntent with Intent
        PendingIntent contentIntent;

        // FLAG_IMMUTABLE exists from API 23. With request code 0 and FLAG_UPDATE_CURRENT, every
        // notification reuses one PendingIntent, and its extras are replaced by the latest ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        mBuilder.setContentIntent(contentIntent);

        // Notification posting
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Crops to the largest oval that fits the bitmap, which is a circle only when the image is
     * square; a 100x60 image gives a 100x60 ellipse. The oval is drawn opaque, and SRC_IN then
     * keeps source pixels only where the oval has alpha. The red colour only supplies that alpha.
     */
    private Bitmap getCircleBitmap(Bitmap sourceBitmap) {
        Bitmap output = Bitmap.createBitmap(sourceBitmap.getWidth(),
        sourceBitmap.getHeight(),
        Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        // The canvas starts fully transparent, so pixels outside the oval stay transparent after
        // SRC_IN.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        canvas.drawOval(rectF, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sourceBitmap, rect, rect, paint);
        return output;
    }

    /**
     * On a successful response, stores the token in the global ArgoConstants.ACCESS_TOKEN, which
     * later pushes check in onHandleIntent, and then queues the lookup. An empty body or a missing
     * access_token key shows no notification.
     */
    private void getOAuthAccessToken(String userCallNumber, String notiText, int msgType) {
        CustomLog.d(TAG, "ARLAUNCH getOAuthAccessToken from GCM");

        ApiHelper.getInstance().getOAuthAccessToken(new CallbackHandler(getApplicationContext()) {

            @Override
            public void onSuccess(int status, Header[] headers, byte[] data) {
                if (data == null) {
                    CustomLog.e(TAG, "ARLAUNCHDETAIL getOAuthAccessToken from GCM Error");
                    return;
                }

                try {
                    String tokenJsonString = new String(data);
                    JSONObject tokenJson = new JSONObject(tokenJsonString);

                    String accessToken = tokenJson.getString("access_token");
                    if (accessToken != null) {
                        ArgoConstants.ACCESS_TOKEN = accessToken;
                    }

                    CustomLog.d(TAG, "ARLAUNCHDETAIL getOAuthAccessToken from GCM onSuccess > LOOKUP_USER");

                    // The lookup is queued through mHandler, just as on the path that already had
                    // a token.
                    Message message = new Message();
                    message.what = LOOKUP_USER;
                    message.obj = new String[]{userCallNumber, notiText};
                    message.arg1 = msgType;
                    mHandler.sendMessage(message);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Parses the response into a UserInfo, stores it with a friend row (status "NONE", relation
     * RECV), and then downloads the profile image before notifying.
     */
    private void lookupUserInfo(String userID, String notiText, int msgType) {
        ApiHelper.getInstance().lookupUserInfo(userID, new CallbackHandler(getApplicationContext()) {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] data) {
                // With no body there is no user, so this push shows no notification.
                if (data == null) {
                    return;
                }
                String lookupUserString = new String(data);
                CustomLog.d(TAG, "lookupUserInfo CALL : " + lookupUserString);

                try {
                    UserInfo userInfo = (UserInfo) Utils.parseJsonData(lookupUserString, UserInfo.class);

                    FriendItem friendItem = new FriendItem();
                    friendItem.setFriendStatusCode("NONE");
                    friendItem.setFriendUserCallNumber(userID);
                    friendItem.setFriendUser(userInfo);
                    friendItem.setRelationStatus(ArgoConstants.FriendRequestSubType.RECV.ordinal());//푸시의경우에 상태가  recv임
                    // A null userInfo makes this throw; the catch prints it, and no notification
                    // is shown.
                    friendItem.setModDateGMT(userInfo.getModDateGMT());

                    // Storing the user before the download means the next push from this sender is
                    // found by getUser in onHandleIntent and skips the lookup.
                    DBHelper.getInstance().insertUser(userInfo);
                    DBHelper.getInstance().insertFriend(friendItem);
                    userProfileImgDownload(userID, userInfo, notiText, msgType);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A failed lookup only runs the base handler, so this push shows no notification.
            @Override
            public void onFailure(int status, Header[] headers, byte[] data, Throwable error) {
                super.onFailure(status, headers, data, error);
            }
        });
    }

    /**
     * A successful response with bytes stores the image and shows it. A failure notifies with the
     * default profile image instead. A successful response with no bytes shows nothing.
     */
    private void userProfileImgDownload(String userId, UserInfo userInfo, String notiText, int msgType) {
        CustomLog.d(TAG, "userProfileImgDownload , " + userId);

        ApiHelper.getInstance().userProfileImgDownload(userId, new CallbackHandler(getApplicationContext()) {
            @Override
            public void onSuccess(int status, Header[] headers, byte[] data) {
                if (data != null) {
                    CustomLog.d(TAG, "userProfileImgDownload CALL, PROFILE_DOWNLOAD_DONE");

                    // The image is stored only when isInserted returns NOT_INSERTED; either way it is
                    // shown.
                    if (DBHelper.getInstance().isInserted("UserImgTable", userId) == DBHelper.NOT_INSERTED) {
                        DBHelper.getInstance().insertProfileImg(userId, data);
                    }

                    showNotification(userInfo, data, notiText, msgType);
                }
            }

            @Override
            public void onFailure(int status, Header[] headers, byte[] data, Throwable error) {
                super.onFailure(status, headers, data, error);

                showNotification(userInfo, null, notiText, msgType);
            }
        });
    }

    /**
     * A stored counter of -1 means badge counting is off: the counter is left alone, and -1 is
     * passed on as the notification number. Otherwise it is incremented, pushed to the launcher
     * icon and saved; for example, a stored 4 shows and saves 5.
     */
    private void showNotification(UserInfo userInfo, byte[] userProfileImg, String notiText, int msgType) {
        int badgeCnt = Utils.getSharedPrefInt(getString(R.string.pref_launcher_bagde_counter));

        if (badgeCnt != -1) {
            badgeCnt++;

            Utils.updateIconBadge(getApplicationContext(), badgeCnt);
            Utils.putSharedPrefInt(getString(R.string.pref_launcher_bagde_counter), badgeCnt);
        }

        if (userInfo != null) {
            sendNotification(msgType, badgeCnt, userInfo.getUserName(), userInfo.getGenderCode(), notiText, userProfileImg);
        } else {
            sendNotification(msgType, badgeCnt, null, null, notiText, userProfileImg);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
