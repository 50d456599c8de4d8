/*
 * A settings screen that wires its menu rows to one shared click listener. The rows open the
 * hidden-friend or cut-out-friend manager, start logout, open the intro screen, ask MainActivity
 * to delete call history, or open the app's store page. Two switches mirror shared preferences:
 * the alarm switch stores the inverse "ignore" flag, and the blur switch stores its own state.
 * Turning blur off must first be confirmed. Logout clears auto-login and logs out of Facebook for
 * Facebook accounts. It then sends a device-info request, and only a successful response, or a
 * null call number, calls MainActivity.logout(true).
 */
package com.zendaza.argo.Fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.facebook.login.LoginManager;
import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.IntroduseActivity;
import com.zendaza.argo.Activity.main.UserManageDialogActivity;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Base.DeviceInfo;
import com.zendaza.argo.Dialog.LoadingDialog;
import com.zendaza.argo.Interface.FragmentLifeCycle;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.FragmentMessage;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

public class SettingFragment extends BaseFragment implements FragmentLifeCycle {
    private View mView;
    private LoadingDialog mLoadingDialog;
    private String mPackageName;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and cached, so later onCreateView calls return it without
        // binding the listeners again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_setting, container, false);
            initComponent();
        }
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initComponent() {
        mView.findViewById(R.id.setting_menu_hide_friends).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_cutout_friends).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_logout).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_contact).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_delete_call_history).setOnClickListener(mOnClicklistener);
        mView.findViewById(R.id.setting_menu_review).setOnClickListener(mOnClicklistener);
        // 전체 알람 스위치 초기값 설정
        boolean allIgnoreAlarm = Utils.getSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), false);

        mPackageName = getActivity().getPackageName();
        CustomLog.e("ARGO", "mPackageName : " + mPackageName);
        Switch allAlarmSwitchBtn = mView.findViewById(R.id.setting_menu_switch_all_alarm);
        // The preference stores "ignore all alarms", so the switch shows its inverse; for example,
        // stored false shows checked, and unchecking writes true.
        allAlarmSwitchBtn.setChecked(!allIgnoreAlarm);
        allAlarmSwitchBtn.setOnCheckedChangeListener((switchBtn, isChecked) -> Utils.putSharedPrefBoolean(getString(R.string.pref_all_ignore_alarm), !isChecked));
        // 블러옵션
        String blurry = getContext().getString(R.string.pref_blurry_option_enable);
        // Defaults to true, so a missing preference shows blur as enabled.
        boolean isBlurry = Utils.getSharedPrefBoolean(blurry, true);

        Switch blurryOptionBtn = mView.findViewById(R.id.setting_menu_blurry_option_switch);
        blurryOptionBtn.setChecked(isBlurry);

        blurryOptionBtn.setOnCheckedChangeListener((switchBtn, isChecked) -> {
            // Only turning blur off asks; the dialog cannot be cancelled, so one of its buttons
            // must be pressed. Confirm writes false. Cancel re-checks the switch, which runs this
            // listener again with true and writes true.
            if (!isChecked) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) -> Utils.putSharedPrefBoolean(blurry, isChecked));
                builder.setNegativeButton(getString(R.string.LN_CANCEL), (dialog, which) -> blurryOptionBtn.setChecked(!isChecked));
                builder.setMessage(getContext().getString(R.string.LN_CALL_BLUR_OFF_CONFIRM));
                builder.create().show();
            } else {
                Utils.putSharedPrefBoolean(blurry, isChecked);
            }

        });


    }

    /**
     * Runs on UPDATE_BLUR_FLAG. As everywhere else, an unset key reads as enabled.
     */
    public void updateBlurInfo() {
        boolean isBlurry = Utils.getSharedPrefBoolean(getContext().getString(R.string.pref_blurry_option_enable), true);
        ((Switch) mView.findViewById(R.id.setting_menu_blurry_option_switch)).setChecked(isBlurry);
    }

    private void facebookLogout() {
        LoginManager.getInstance().logOut();
    }

    /**
     * Order matters: auto-login is cleared and Facebook is logged out before the loading dialog
     * opens and the request is sent.
     */
    private void logout() {
        Utils.putSharedPrefBoolean("AutoLogin", false);
        String loginType = Utils.getSharedPrefString(getString(R.string.pref_login_type));
        // A null login type skips the Facebook logout but still continues the logout.
        if (loginType != null) {
            if (loginType.equals("TYPE_FACEBOOK")) {
                facebookLogout();
            }
        }
        // Stored in a field because userDeviceInfoSave and its callbacks close it.
        mLoadingDialog = new LoadingDialog(getActivity());
        mLoadingDialog.show();
        userDeviceInfoSave(ArgoConstants.MY_CALL_NUMBER);
    }

    private final View.OnClickListener mOnClicklistener = v -> {
        Intent intent;
        switch (v.getId()) {
            case R.id.setting_menu_cutout_friends:
                intent = new Intent(getActivity(), UserManageDialogActivity.class);
                // manageType 1 opens the manager on cut-out friends; the hidden-friends row below
                // passes 0.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("manageType", 1);
                startActivity(intent);
                break;
            case R.id.setting_menu_hide_friends:
                intent = new Intent(getActivity(), UserManageDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                intent.putExtra("manageType", 0);
                startActivity(intent);
                break;
            case R.id.setting_menu_logout:
                logout();
                break;
            case R.id.setting_menu_contact:
                intent = new Intent(getActivity(), IntroduseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                startActivity(intent);
                break;
            case R.id.setting_menu_delete_call_history:
                // When the fragment is detached, getActivity returns null and the row does
                // nothing.
                MainActivity mainActivity = (MainActivity) getActivity();
                if (mainActivity != null) {
                    mainActivity.deleteCallHistory();
                }
                break;
            case R.id.setting_menu_review:
                try {
                    Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                    marketLaunch.setData(Uri.parse("market://details?id="+mPackageName));
                    startActivity(marketLaunch);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;
        }
    };

    /**
     * 유저 디바이스 정보 삭제
     * (로그아웃기능입니다.)
     *
     * @param phoneNumber 휴대폰 번호
     */
    private void userDeviceInfoSave(String phoneNumber) {
        CustomLog.e("ARGO", "userDeviceInfoSave");
        // A null number has no device entry to delete, so the logout completes without a request.
        if (phoneNumber == null) {
            ((MainActivity) getActivity()).logout(true);
            mLoadingDialog.dismiss();
            return;
        }

        RequestParams params = new RequestParams();
        params.add("osType", ArgoConstants.OS_TYPE);
        params.add("osVersion", "" + ArgoConstants.OS_VERSION);
        params.add("deviceModel", ArgoConstants.DEVICE_MODEL);
        params.add("deviceToken", "");
        params.add("deviceImei", DeviceInfo.getInstance().getImei());
        params.add("appVersion", ArgoConstants.APP_VERSION);

        ApiHelper.getInstance().userDeviceInfoSave(phoneNumber, params, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The response may arrive after the fragment has left its activity, so it stops
                // there; otherwise the logout runs on the UI thread.
                if (SettingFragment.this.getActivity() == null) return;
                SettingFragment.this.getActivity().runOnUiThread(() -> {
                    ((MainActivity) SettingFragment.this.getActivity()).logout(true);
                    // Checked before dismiss because the dialog may already have been closed.
                    if (mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On failure the base handler runs first, then the loading dialog closes and a
                // retry toast shows; MainActivity.logout is not called, but AutoLogin was already
                // set false.
                super.onFailure(statusCode, headers, responseBody, error);
                if (mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
                Utils.showSimpleToast(SettingFragment.this.getContext(), R.string.LN_RETRY);
            }
        });
    }

    @Override
    public void onMessage(FragmentMessage message, HashMap<String, Object> data) {
        // Every other message is ignored.
        if (message == FragmentMessage.UPDATE_BLUR_FLAG) {
            updateBlurInfo();
        }
    }

    @Override
    public void onResumeFragment() {
        // Resyncs the blur switch from the preference each time the fragment resumes.
        updateBlurInfo();
    }

    @Override
    public void onPauseFragment() {
    }
}
