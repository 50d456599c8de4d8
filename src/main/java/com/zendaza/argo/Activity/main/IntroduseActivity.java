package com.zendaza.argo.Activity.main;

import com.zendaza.argo.Base.BaseActivity;

/**
 * Completed by the settings issue.
 */
public class IntroduseActivity extends BaseActivity {
}
