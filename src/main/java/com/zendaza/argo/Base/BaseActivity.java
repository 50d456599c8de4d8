package com.zendaza.argo.Base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens. Sub screens opened from the main screen set isMainSubActivity before
 * super.onCreate.
 */
public class BaseActivity extends AppCompatActivity {

    protected boolean isMainSubActivity = false;

    public interface DoneListener {
        void done();
    }

    public void setStatusBarColor(int color) {
        getWindow().setStatusBarColor(color);
    }
}
