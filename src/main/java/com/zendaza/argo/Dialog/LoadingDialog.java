package com.zendaza.argo.Dialog;

import android.content.Context;
import android.widget.ProgressBar;

import com.zendaza.argo.Base.BaseDialog;

/**
 * A spinner over the screen while a request runs.
 */
public class LoadingDialog extends BaseDialog {

    public LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
        setContentView(new ProgressBar(context));
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
