package com.zendaza.argo.Utils;

/**
 * Told by KeyboardHeightProvider when the soft keyboard's height changes; 0 means it is closed.
 */
public interface KeyboardHeightObserver {
    void onKeyboardHeightChanged(int height, int orientation);
}
