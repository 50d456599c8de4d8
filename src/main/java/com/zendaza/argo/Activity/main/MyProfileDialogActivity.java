package com.zendaza.argo.Activity.main;

import com.zendaza.argo.Base.BaseActivity;

/**
 * Completed by the friend list issue.
 */
public class MyProfileDialogActivity extends BaseActivity {
}
