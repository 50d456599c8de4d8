/*
 * Measures the soft keyboard's height using an invisible popup with zero width and full height,
 * shown over the activity's content view in resize input mode. When the keyboard opens, the
 * popup's visible frame shrinks. Each global layout of the popup then reports the screen height
 * minus the frame's bottom, with the current orientation, to the KeyboardHeightObserver. start
 * needs the content view attached, and close clears the observer and dismisses the popup.
 */
package com.zendaza.argo.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.zendaza.argo.R;

import java.util.HashMap;
import java.util.Map;

public class KeyboardHeightProvider extends PopupWindow {

    //parent list for multiwindow mode
    private Map<Integer, Integer> parentSizeList = new HashMap<Integer, Integer>();

    private final Activity activity;
    private final View popupView;
    private final View parentView;

    private KeyboardHeightObserver observer;

    /**
     * Holds the most recent negative raw measurement; it is subtracted from later readings as an
     * offset.
     */
    private int softKeySizeMinusValue = 0;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;

        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.popupView = inflator.inflate(R.layout.keyboard_popupwindow, null, false);
        setContentView(popupView);

        // ADJUST_RESIZE makes the popup's window shrink when the keyboard shows, which is what the
        // measurement relies on. INPUT_METHOD_NEEDED lets the popup stay alongside the keyboard.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        parentView = activity.findViewById(android.R.id.content);

        // Zero width keeps the popup out of sight, while MATCH_PARENT height makes its frame span
        // the screen height.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        popupView.getViewTreeObserver().addOnGlobalLayoutListener(this::handleOnGlobalLayout);

    }

    public void start() {

        // Does nothing before the content view has a window token, or while the popup is already
        // showing.
        if (!isShowing() && parentView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void close() {
        // The observer is cleared before dismiss, so layouts during dismissal notify no one.
        this.observer = null;
        dismiss();
    }

    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    private int getScreenOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    private void handleOnGlobalLayout() {

        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        Rect rect = new Rect();
        popupView.getWindowVisibleDisplayFrame(rect);


        //parent의 size 를 가져오는 로직 - multi window에서 화면을 이동할때 parent의 size가 변경이 된다.
        Rect parentRc = new Rect();
        parentView.getWindowVisibleDisplayFrame(parentRc);


        int orientation = getScreenOrientation();

        // For example, a screen height of 2000 with a frame bottom of 1200 gives 800. A frame
        // bottom below the reported screen height gives a negative value.
        int visibleKeyboardSize = screenSize.y - rect.bottom;

        // Keyed by the content view's visible bottom, so the map's size counts distinct parent
        // heights seen, which changes in multi-window mode; entries are never removed.
        parentSizeList.put(parentRc.bottom, visibleKeyboardSize);

        if (visibleKeyboardSize < 0) {
            softKeySizeMinusValue = visibleKeyboardSize;
        }

        // Offset by the last recorded negative size
        if (visibleKeyboardSize < 0 ||
                (visibleKeyboardSize > 0 && parentSizeList.size() == 1)) {
            // Example: a raw -120 is stored and becomes 0, so a hidden keyboard is reported. A
            // later raw 680 with one map entry becomes 680 - (-120) = 800. With more than one
            // entry, positive readings are not offset.
            visibleKeyboardSize = visibleKeyboardSize - softKeySizeMinusValue;
        }

        // A height of 0 reports a hidden keyboard; both other branches pass the same height with
        // the current orientation.
        if (visibleKeyboardSize == 0) {
            notifyKeyboardHeightChanged(0, orientation);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            notifyKeyboardHeightChanged(visibleKeyboardSize, orientation);
        } else {
            notifyKeyboardHeightChanged(visibleKeyboardSize, orientation);
        }
    }

    private void notifyKeyboardHeightChanged(int height, int orientation) {
        if (observer != null) {
            observer.onKeyboardHeightChanged(height, orientation);
        }
    }

}
