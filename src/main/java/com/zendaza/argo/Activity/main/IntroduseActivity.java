/*
 * Shows a fixed contact screen: the help e-mail from resources and ArgoConstants.APP_VERSION as
 * text, with a back button that closes it. Nothing here is loaded from the network or the DB.
 */
package com.zendaza.argo.Activity.main;

import android.os.Bundle;
import android.widget.TextView;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.R;

/**
 * Contact: the help e-mail address and the app's version.
 */
public class IntroduseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduse);

        ((TextView) findViewById(R.id.introduse_email)).setText(R.string.help_email);
        ((TextView) findViewById(R.id.introduse_version)).setText(ArgoConstants.APP_VERSION);
        findViewById(R.id.introduse_back).setOnClickListener(v -> finish());
    }
}
