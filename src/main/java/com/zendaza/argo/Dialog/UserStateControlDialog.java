/*
 * A popup of actions on one friend that shows the friend's name and offers hide, cut out, back to
 * friend list (or restore) and report rows. Each row calls the matching listener method and then
 * closes the popup. Cut out asks first in a separate AlertDialog, and only its confirm button
 * reaches the listener. Which rows appear, and the label of the back row, are chosen in onCreate
 * from a state string another screen stores in the shared DataCash. The report row is hidden
 * unless the four-argument constructor passes false.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DataCash;

public class UserStateControlDialog extends BaseDialog {
    private final String mFriendName;
    private final UserStateControlListener mListener;
    private Button mBackToFriendBtn;
    /**
     * Defaults to true, so the three-argument constructor always hides the report row.
     */
    private Boolean isHideReport = true;

    public UserStateControlDialog(Context context, String friendName, UserStateControlListener listener) {
        super(context);
        mFriendName = friendName;
        mListener = listener;
    }

    public UserStateControlDialog(Context context, String friendName, UserStateControlListener listener, boolean hideReport) {
        super(context);
        mFriendName = friendName;
        mListener = listener;
        isHideReport = hideReport;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_user_state_control);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ((TextView)findViewById(R.id.dialog_text_name)).setText(mFriendName);
        // Kept in a field so changeLayout can relabel this row after the listeners are set.
        mBackToFriendBtn = findViewById(R.id.dialog_text_back_to_friendlist);

        findViewById(R.id.dialog_text_hide).setOnClickListener(v -> {
            mListener.onUserHide();
            dismiss();
        });

        // The cut-out row opens a confirmation instead of acting at once; only confirm calls
        // onUserCutout and closes this popup.
        findViewById(R.id.dialog_text_cutout).setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getContext().getString(R.string.LN_CHAT_EXIT_CUTOUT_MSG));
            builder.setPositiveButton(getContext().getString(R.string.LN_CONFIRM), (dialog, which) -> {
                mListener.onUserCutout();
                dismiss();
            });
            // Cancel only closes the confirmation, so this popup stays open for another choice.
            builder.setNegativeButton(getContext().getString(R.string.LN_CANCEL), (dialog, which) -> {

            });
            AlertDialog alertDialog = builder.create();
            alertDialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.show();
        });

        findViewById(R.id.dialog_text_back_to_friendlist).setOnClickListener(v -> {
            mListener.onUserBackToFriendList();
            dismiss();
        });

        findViewById(R.id.dialog_text_report).setOnClickListener(v -> {
            mListener.onUserReport();
            dismiss();
        });

        if (isHideReport) {
            findViewById(R.id.dialog_text_report).setVisibility(View.GONE);
        } else {
            findViewById(R.id.dialog_text_report).setVisibility(View.VISIBLE);
        }

        // Runs last, after every listener is set; it changes visibility of the first three rows
        // only and leaves the report row as set above.
        changeLayout();
    }

    private void changeLayout() {
        // Reads the state type stored under CASH_KEY_USER_STATE_TYPE; it decides which rows show
        // and the back row's label.
        String type = (String) DataCash.getInstance().getAndRemove(DataCashKeys.CASH_KEY_USER_STATE_TYPE);
        // A string matching no case changes nothing, so the layout's own visibility and labels
        // stay.
        switch (type) {
            // Hidden friend: hide is removed, cut out stays, and the back row reappears labeled as
            // restore.
            case "CASH_KEY_USER_STATE_HIDE":
                findViewById(R.id.dialog_text_hide).setVisibility(View.GONE);
                findViewById(R.id.dialog_text_cutout).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_text_back_to_friendlist).setVisibility(View.VISIBLE);
                mBackToFriendBtn.setText(R.string.LN_FRIEND_MANAGER_RESTORE);
                break;
            // Cut-out friend: only the back row remains, labeled as undoing the cut out.
            case "CASH_KEY_USER_STATE_CUTOUT":
                findViewById(R.id.dialog_text_hide).setVisibility(View.GONE);
                findViewById(R.id.dialog_text_cutout).setVisibility(View.GONE);
                findViewById(R.id.dialog_text_back_to_friendlist).setVisibility(View.VISIBLE);
                mBackToFriendBtn.setText(R.string.LN_FRIEND_MANAGER_NO_CUTOUT);
                break;
            // Normal friend: hide and cut out show and the back row is removed, so its label is
            // left as is.
            case "CASH_KEY_USER_STATE_NORMAL":
                findViewById(R.id.dialog_text_hide).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_text_cutout).setVisibility(View.VISIBLE);
                findViewById(R.id.dialog_text_back_to_friendlist).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The popup dismisses itself after each callback, so implementations do not need to close it.
     */
    public interface UserStateControlListener {
        void onUserHide();
        void onUserCutout();
        void onUserBackToFriendList();
        void onUserReport();
    }
}
