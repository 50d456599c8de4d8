/*
 * A Fragment that colours its host activity's status bar, and does nothing while it is detached.
 */
package com.zendaza.argo.Base;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    public void setStatusBarColor(int color) {
        if (getActivity() != null) {
            getActivity().getWindow().setStatusBarColor(color);
        }
    }
}
