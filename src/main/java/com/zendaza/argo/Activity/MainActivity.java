package com.zendaza.argo.Activity;

import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Others.FragmentMessage;

import java.util.HashMap;

/**
 * The launcher screen. Completed by the start issue.
 */
public class MainActivity extends BaseActivity {
    private static MainActivity mThis;

    public static MainActivity getThis() {
        return mThis;
    }

    public void sendMessageToFragment(int what, FragmentMessage message, HashMap<String, Object> data) {
    }

    public void deleteCallHistory() {
    }

    public void logout(boolean clearUserData) {
    }
}
