package com.zendaza.argo.Interface;

import com.zendaza.argo.Others.FragmentMessage;

import java.util.HashMap;

/**
 * Implemented by the main screen's tab fragments: MainActivity hands them messages and tells them
 * when their tab is shown or left.
 */
public interface FragmentLifeCycle {
    void onMessage(FragmentMessage message, HashMap<String, Object> hashMap);

    void onPauseFragment();

    void onResumeFragment();
}
