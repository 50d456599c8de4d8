/*
 * Tests the friend list of MainActivity, an ExpandableListView. The tests use group 0 for the own
 * row, 1 for favorites and 2 for friends. The public static helpers turn a (group, child) pair
 * into the list's flat position and on-screen row, so tests can read row views, click rows and
 * long-press them. Each test signs in on the ArgoStandIn server and starts MainActivity. It then
 * compares rows, the DBHelper tables and the server's friend records after list actions.
 */
package com.zendaza.argo.Fragment;

import static com.zendaza.argo.StandInHost.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.AddUserDialogActivity;
import com.zendaza.argo.R;
import com.zendaza.argo.StandInHost;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.stub.ArgoStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class UserListFragmentTest {

    /**
     * Public so that other tests can reuse these list helpers.
     */
    public static ExpandableListView list(Activity main) {
        return main.findViewById(R.id.expandable_user_list);
    }

    /** The row of the group's child on screen, and its flat position. */
    public static View row(Activity main, int group, int child) {
        ExpandableListView list = list(main);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // getChildAt counts only the views on screen, so the first visible position is subtracted.
        // For example, flat position 5 with first visible 2 gives child 3. A row scrolled out of
        // view yields null.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    public static void click(Activity main, int group, int child) {
        ExpandableListView list = list(main);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // Passes the flat position and item id, just as a tap on that row would.
        list.performItemClick(row(main, group, child), flat, list.getItemIdAtPosition(flat));
    }

    public static void longPress(Activity main, int group, int child) {
        ExpandableListView list = list(main);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // Calls the long-click listener directly instead of simulating a press, so the list must
        // have one set.
        list.getOnItemLongClickListener().onItemLongClick(list, row(main, group, child), flat, list.getItemIdAtPosition(flat));
    }

    @Test
    public void rowsShowCountryAndLocalClockAndNeededThumbnailsAreFetched() throws Exception {
        ArgoStandIn server = StandInHost.signIn();
        MainActivity main = StandInHost.startMain().get();
        // Startup has settled once the sync request for 1003 has been sent and the thumbnail flag
        // of 1002 is cleared.
        StandInHost.waitFor(() -> server.requests.stream().anyMatch(r -> r.path.equals("/api/user/1000/friend/1003/sync"))
                && !DBHelper.getInstance().getUser("1002").getNeedThumbImg());

        View tom = row(main, 2, 0);
        assertEquals("Tom", ((TextView) tom.findViewById(R.id.user_name)).getText().toString());
        assertEquals("US", ((TextView) tom.findViewById(R.id.country_name)).getText().toString());
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
        clock.setTimeZone(TimeZone.getTimeZone("America/New_York"));
        // The clock is expected in the friend's own time zone, formatted as HH:mm.
        assertEquals(clock.format(new Date()), ((TextView) tom.findViewById(R.id.clock_text)).getText().toString());
        int hour = Calendar.getInstance(TimeZone.getTimeZone("America/New_York")).get(Calendar.HOUR_OF_DAY);
        // The sun icon shows from 7 through 17 local time and the moon otherwise. For example,
        // hour 6 gives the moon, 7 gives the sun and 18 gives the moon.
        assertEquals(hour > 6 && hour < 18 ? R.drawable.icon_sun : R.drawable.icon_moon,
                shadowOf(((ImageView) tom.findViewById(R.id.day_img)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.flag_us, shadowOf(((ImageView) tom.findViewById(R.id.country_image)).getDrawable()).getCreatedFromResId());
        // The own row has no clock.
        assertEquals(View.GONE, row(main, 0, 0).findViewById(R.id.clock_text).getVisibility());
        // The own row, recycled for a friend, shows the friend's country again.
        View recycled = list(main).getExpandableListAdapter().getChildView(2, 0, false, row(main, 0, 0), list(main));
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.country_group).getVisibility());

        // Yui's thumbnail was downloaded and stored; Tom has none (404), so his flags are cleared.
        assertNotNull(DBHelper.getInstance().getUserThumbImg("1003"));
        assertFalse(DBHelper.getInstance().getUser("1003").getNeedThumbImg());
        assertFalse(DBHelper.getInstance().getUser("1002").getNeedProfileImg());
        assertFalse(server.user("1003").needThumbImg);
    }

    @Test
    public void favoritesSortByNameFriendsByDateAndUnacceptedRequestsAreLeftOut() throws Exception {
        ArgoStandIn server = StandInHost.signIn();
        // Two friends are set as favorites. A relationStatus of 5 on 1009 is expected to keep that
        // user out of both groups. Favorites are sorted by name, yet they still appear in the
        // friends group, which has its own order.
        server.friend("1000", "1002").friendStatusCode = "FAVORITES";
        server.friend("1000", "1003").friendStatusCode = "FAVORITES";
        server.friend("1000", "1009").relationStatus = 5;
        MainActivity main = StandInHost.startMain().get();
        assertEquals(List.of("Mina", "Tom", "Yui"), names(main, 1));
        assertEquals(List.of("Tom", "Yui", "Mina"), names(main, 2));
    }

    @Test
    public void longPressHidesOrCutsOutAFriend() throws Exception {
        ArgoStandIn server = StandInHost.signIn();
        MainActivity main = StandInHost.startMain().get();

        // Child 0 of the friends group is user 1002, who is the one found hidden afterwards.
        longPress(main, 2, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_hide).performClick();
        StandInHost.waitFor(() -> !names(main, 2).contains("Tom"));
        assertEquals("HIDE", server.friend("1000", "1002").friendStatusCode);
        assertEquals("HIDE", DBHelper.getInstance().getFriendUser("1002").getFriendStatusCode());

        // The back-to-friend-list option is hidden for an ordinary friend. Cutting a friend out
        // needs the positive answer of a second dialog.
        longPress(main, 2, 0);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_name).getRootView();
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_text_back_to_friendlist).getVisibility());
        dialog.findViewById(R.id.dialog_text_cutout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInHost.waitFor(() -> names(main, 2).equals(List.of("Mina")));
        assertEquals("CUTOUT", server.friend("1000", "1003").friendStatusCode);

        // With tokens expired the hide request fails: a network toast appears, the list keeps its
        // one row, and the stored status of 1001 stays unchanged.
        server.expireTokens();
        longPress(main, 2, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text_hide).performClick();
        StandInHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.LN_LOGIN_NETWORK_BAD), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Mina"), names(main, 2));
        assertEquals("FAVORITES", DBHelper.getInstance().getFriendUser("1001").getFriendStatusCode());
    }

    @Test
    public void addButtonAddsAFriendByCallNumber() throws Exception {
        ArgoStandIn server = StandInHost.signIn();
        MainActivity main = StandInHost.startMain().get();

        main.findViewById(R.id.appbar_option_add).performClick();
        // The request intent is kept so the add dialog's result can be handed back later.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        AddUserDialogActivity add = StandInHost.open(AddUserDialogActivity.class);
        EditText field = add.findViewById(R.id.add_user_call_number);
        int before = server.requests.size();
        // An empty call number must send no request at all.
        add.findViewById(R.id.add_user_confirm).performClick();
        assertEquals(before, server.requests.size());

        // An unknown number ends with the left-user toast.
        field.setText("9999");
        add.findViewById(R.id.add_user_confirm).performClick();
        StandInHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(add.getString(R.string.LN_FRIEND_LEAVE_USER), ShadowToast.getTextOfLatestToast());

        field.setText("1007");
        add.findViewById(R.id.add_user_confirm).performClick();
        StandInHost.waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertNotNull(server.friend("1000", "1007"));
        // The test hands the add dialog's result to MainActivity itself, after which the list is
        // expected to show the new friend.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        StandInHost.waitFor(() -> names(main, 2).contains("Ken"));
        assertTrue(DBHelper.getInstance().getJoinedFriendUser("1007") != null);
    }
}
