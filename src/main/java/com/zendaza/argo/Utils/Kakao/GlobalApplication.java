package com.zendaza.argo.Utils.Kakao;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

/**
 * The app's Application: sets up the constants, file paths, preferences, database, image loader,
 * item folders and the notification channel before any screen starts.
 */
public class GlobalApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        new ArgoConstants();
        ArgoConstants.initFilePath(this);
        Utils.initSharedPref(this);
        DBHelper.setInstance(this);
        Fresco.initialize(this);
        ItemContentManager.getInstance().init(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(ArgoConstants.NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public static int getDefaultProfileResId(String genderCode) {
        return getDefaultProfileResId(genderCode, false, false);
    }

    /**
     * The picture shown for a user without one: the own entry's, a favourite's, else by gender
     * (female, or male for any other code).
     */
    public static int getDefaultProfileResId(String genderCode, boolean isFavorite, boolean isMyHost) {
        if (isMyHost) {
            return R.drawable.profile_default_my;
        }
        if (isFavorite) {
            return R.drawable.profile_default_favorite;
        }
        if (ArgoConstants.GENDER_FEMALE.equals(genderCode)) {
            return R.drawable.profile_default_f;
        }
        return R.drawable.profile_default_m;
    }
}
