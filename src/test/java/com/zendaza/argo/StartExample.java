/*
 * Prints, rather than asserts, what a signed-in user first sees. After sign-in and the start of
 * MainActivity, it waits until the app has asked the server for its token. It then walks the
 * friend list's groups and children, clicks the settings tab, and prints each settings row's label
 * with its switch state.
 */
package com.zendaza.argo;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Switch;
import android.widget.TextView;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Model.UserListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the stand-in servers with the seed, the signed-in user, MainActivity, and
 * what its friend list and settings tabs show. Run with mvn test -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        StandInHost.signIn();
        MainActivity main = StandInHost.startMain().get();
        View header = main.findViewById(R.id.recommend_video_header);
        // Waits until a recorded request path ends in /token, so the list printed below is read
        // only after the app has requested its token.
        StandInHost.waitFor(() -> StandInHost.server.requests.stream().anyMatch(r -> r.path.endsWith("/token")));

        // The header's visibility is read once, here, and only decides the suffix on the heading.
        System.out.println("== Friend list" + (header.getVisibility() == View.VISIBLE ? " (recommended videos shown)" : ""));
        ExpandableListAdapter list = ((ExpandableListView) main.findViewById(R.id.expandable_user_list)).getExpandableListAdapter();
        for (int group = 0; group < list.getGroupCount(); group++) {
            System.out.println(list.getGroup(group));
            for (int i = 0; i < list.getChildrenCount(group); i++) {
                UserListItem item = (UserListItem) list.getChild(group, i);
                System.out.println("  " + item.getUserName() + " (" + item.getCountryCode() + ")");
            }
        }
        main.findViewById(R.id.main_tab_setting).performClick();
        System.out.println("== Settings");
        // The rows are printed in this fixed order. Each id must be a TextView, and a Switch row
        // also gets ": on" or ": off" from isChecked.
        for (int id : new int[]{R.id.setting_menu_switch_all_alarm, R.id.setting_menu_blurry_option_switch, R.id.setting_menu_hide_friends,
                R.id.setting_menu_cutout_friends, R.id.setting_menu_delete_call_history, R.id.setting_menu_contact,
                R.id.setting_menu_review, R.id.setting_menu_logout}) {
            View view = main.findViewById(id);
            System.out.println("  " + ((TextView) view).getText() + (view instanceof Switch ? ((Switch) view).isChecked() ? ": on" : ": off" : ""));
        }
    }
}
