package com.zendaza.argo.Base;

/**
 * Holder of the app's run-time state, one per process.
 */
public class ArgoStateMgr {
    private static ArgoStateMgr mInstance;

    public static synchronized ArgoStateMgr getInstance() {
        if (mInstance == null) {
            mInstance = new ArgoStateMgr();
        }
        return mInstance;
    }
}
