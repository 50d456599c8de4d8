/*
 * Wraps one activity-bound receiver registration so that register and unregister can each be
 * called repeatedly without registering or unregistering twice. mIsRegister tracks the state, and
 * both methods lock on the class object, so all instances share a single lock. The constructor
 * rejects any null argument with a RuntimeException.
 */
package com.zendaza.argo.Utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class BroadcastReceiverMgr {
    private static final String TAG = "BroadcastReceiverMgr";

    private Activity mActivity;
    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mFilter;
    private boolean mIsRegister = false;

    public BroadcastReceiverMgr(Activity activity, BroadcastReceiver broadcastReceiver, IntentFilter filter) {
        if (activity == null) {
            throw new RuntimeException("[BroadcastReceiverMgr] activity is null");
        }

        if (broadcastReceiver == null) {
            throw new RuntimeException("[BroadcastReceiverMgr] broadcastReceiver is null");
        }

        if (filter == null) {
            throw new RuntimeException("[BroadcastReceiverMgr] filter is null");
        }

        mActivity = activity;
        mBroadcastReceiver = broadcastReceiver;
        mFilter = filter;
    }

    public void register() {
        synchronized (BroadcastReceiverMgr.class) {
            // A finishing or destroyed activity is not registered, and a second call while
            // registered does nothing.
            if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed() || mIsRegister) {
                return;
            }

            mIsRegister = true;

            // From Android 12, the receiver is registered with RECEIVER_NOT_EXPORTED so that other
            // apps' broadcasts do not reach it; older releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mActivity.registerReceiver(mBroadcastReceiver, mFilter, Context.RECEIVER_NOT_EXPORTED);
            }else{
                mActivity.registerReceiver(mBroadcastReceiver, mFilter);
            }
        }
    }

    public void unregister() {
        synchronized (BroadcastReceiverMgr.class) {
            if (mActivity == null || !mIsRegister) {
                return;
            }

            // The flag is cleared before unregistering. If unregisterReceiver throws
            // IllegalArgumentException, it is printed, and the manager still counts as
            // unregistered.
            mIsRegister = false;

            try {
                mActivity.unregisterReceiver(mBroadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read without the lock.
     */
    public boolean isRegister() {
        return mIsRegister;
    }
}
