/*
 * Robolectric tests of the profile screens opened from MainActivity's user list: renaming the
 * signed-in user, the name field's character counter, toggling a friend as favourite, and
 * downloading a friend's picture. Rows are opened with click(main, group, child) and read back
 * with names(main, group); each change is checked on the main list, the server's records and
 * DBHelper.
 */
package com.zendaza.argo.Activity.main;

import static com.zendaza.argo.Fragment.UserListFragmentTest.click;
import static com.zendaza.argo.StandInHost.names;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.R;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Model.UserListItem;
import com.zendaza.argo.StandInHost;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.stub.ArgoStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The qualifiers fix a 411 by 891 dp screen for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ProfileScreensTest {

    /**
     * Casts the view to TextView, so an id of another view type throws ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void ownProfileChangesTheNameOnTheServerTheProfileAndTheList() throws Exception {
        ArgoStandIn server = StandInHost.signIn();
        ActivityController<MainActivity> controller = StandInHost.startMain();
        MainActivity main = controller.get();
        // Waits for the prohibited-word list, which MainActivityTest shows to be "badword,scam",
        // before any name is tried.
        StandInHost.waitFor(() -> !ArgoConstants.PROHIBITED_WORDS_LIST.isEmpty());

        // Child 0 of group 0 is the signed-in user, so this opens the own profile rather than a
        // friend's.
        click(main, 0, 0);
        MyProfileDialogActivity profile = StandInHost.open(MyProfileDialogActivity.class);
        assertEquals("Jin", text(profile, R.id.profile_name));
        profile.findViewById(R.id.profile_change_name).performClick();
        // The request intent is kept so the name screen's result can be handed back to the profile
        // later through receiveResult.
        Intent request = shadowOf(profile).peekNextStartedActivityForResult().intent;
        ChangeNameDialogActivity change = StandInHost.open(ChangeNameDialogActivity.class);
        EditText name = change.findViewById(R.id.edit_name);
        // The request count taken before the rejected names shows that neither one reached the
        // server.
        int before = server.requests.size();

        // Both a blank name and one containing "Scam" are refused; only the toast of the second,
        // the improper-name text, is checked.
        name.setText("   ");
        change.findViewById(R.id.change_name_title_confirm).performClick();
        name.setText("Scam king");
        change.findViewById(R.id.change_name_title_confirm).performClick();
        assertEquals(change.getString(R.string.LN_FRIEND_PROFILE_NICKNAME_IMPROPER), ShadowToast.getTextOfLatestToast());
        assertEquals(before, server.requests.size());

        name.setText("Jinny");
        change.findViewById(R.id.change_name_title_confirm).performClick();
        // Waits for the name screen to close, then checks that the server's user 1000 and the
        // local USER row both hold the new name.
        StandInHost.waitFor(change::isFinishing);
        assertEquals("Jinny", server.user("1000").userName);
        assertEquals("Jinny", DBHelper.getInstance().getUser("1000").getUserName());
        // Hands RESULT_OK for the kept request to the profile screen, after which its name label
        // reads Jinny.
        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Jinny", text(profile, R.id.profile_name));

        // Pausing and resuming MainActivity, then idling the looper, lets group 0 show the new
        // name.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Jinny"), names(main, 0));
    }

    @Test
    public void nameCounterFollowsTheTextAndClearResetsIt() {
        // No sign-in here: the signed-in user is set directly. The counter shows length out of 20,
        // so "Argo" gives 4/20 and appending " team" gives 9/20; clearing gives 0/20 and hides the
        // clear button.
        UserInfo me = new UserInfo();
        me.setUserName("Argo");
        ArgoConstants.MY_USER_INFO = me;
        ChangeNameDialogActivity change = Robolectric.buildActivity(ChangeNameDialogActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("4/20", text(change, R.id.text_count_view));
        ((EditText) change.findViewById(R.id.edit_name)).append(" team");
        ShadowLooper.idleMainLooper();
        assertEquals("9/20", text(change, R.id.text_count_view));
        change.findViewById(R.id.clear_text).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0/20", text(change, R.id.text_count_view));
        assertEquals(View.GONE, change.findViewById(R.id.clear_text).getVisibility());

        // A user without a name starts with the clear button hidden.
        me.setUserName(null);
        ChangeNameDialogActivity unnamed = Robolectric.buildActivity(ChangeNameDialogActivity.class).setup().get();
        assertEquals(View.GONE, unnamed.findViewById(R.id.clear_text).getVisibility());
    }

    @Test
    public void friendProfileTogglesTheFavouriteGroup() throws Exception {
        ArgoStandIn server = StandInHost.signIn();
        MainActivity main = StandInHost.startMain().get();

        // Group 2 lists newest first, so child 0 is Tom.
        click(main, 2, 0);
        UserProfileDialogActivity profile = StandInHost.open(UserProfileDialogActivity.class);
        assertEquals("Tom", text(profile, R.id.profile_name));
        assertEquals("US", text(profile, R.id.profile_country));
        assertEquals(R.drawable.flag_us, shadowOf(((ImageView) profile.findViewById(R.id.profile_flag)).getDrawable()).getCreatedFromResId());
        CheckBox favorite = profile.findViewById(R.id.profile_favorite);

        // The favourites group is read right after the click and the server's status is waited for
        // afterwards; both the server and the local FRIEND row then hold FAVORITES.
        favorite.performClick();
        assertEquals(List.of("Mina", "Tom"), names(main, 1));
        StandInHost.waitFor(() -> "FAVORITES".equals(server.friend("1000", "1002").friendStatusCode));
        assertEquals("FAVORITES", DBHelper.getInstance().getFriendUser("1002").getFriendStatusCode());

        // A second click sets the status back to NORMAL and removes Tom from group 1, while he
        // stays in group 2.
        favorite.performClick();
        assertEquals(List.of("Mina"), names(main, 1));
        StandInHost.waitFor(() -> "NORMAL".equals(server.friend("1000", "1002").friendStatusCode));
        assertTrue(names(main, 2).contains("Tom"));
    }

    @Test
    public void friendProfileDownloadsTheFlaggedPictureAndTheListRowGetsIt() throws Exception {
        StandInHost.signIn();
        MainActivity main = StandInHost.startMain().get();
        // The start-up thumbnail download clears needThumbImg for 1003; after the profile opens,
        // the test also waits for needProfileImg to clear.
        StandInHost.waitFor(() -> !DBHelper.getInstance().getUser("1003").getNeedThumbImg());

        click(main, 2, 1);
        UserProfileDialogActivity profile = StandInHost.open(UserProfileDialogActivity.class);
        assertEquals("Yui", text(profile, R.id.profile_name));
        StandInHost.waitFor(() -> !DBHelper.getInstance().getUser("1003").getNeedProfileImg());
        // The shown bitmap is checked by its width and by the colour at its centre, 48 being half
        // of 96.
        Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.profile_image)).getDrawable()).getBitmap();
        assertEquals(96, shown.getWidth());
        assertEquals(0xFF6A1B9A, shown.getPixel(48, 48));
        // Child 1 of group 2 in the main list carries the same bytes as the stored profile
        // picture, so the list row picked up the download.
        ExpandableListAdapter list = ((ExpandableListView) main.findViewById(R.id.expandable_user_list)).getExpandableListAdapter();
        assertArrayEquals(DBHelper.getInstance().getUserProfileImg("1003"), ((UserListItem) list.getChild(2, 1)).getUserImage());
    }
}
