/*
 * Robolectric tests of MainActivity start-up. The signed-in tests call StandInHost.signIn, start
 * the screen with StandInHost.startMain, and poll with waitFor until the data they check has
 * arrived; they then read ArgoConstants, the preferences, DBHelper and DataCash directly. The
 * ArgoStandIn returned by signIn exposes state to set before start and the requests it received.
 * The last test starts without signing in.
 */
package com.zendaza.argo.Activity;

import static com.zendaza.argo.StandInHost.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.StandInHost;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;
import com.zendaza.argo.stub.ArgoStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startSignsInAndShowsTheFriendListAndSettings() throws Exception {
        StandInHost.signIn();
        MainActivity main = StandInHost.startMain().get();
        View header = main.findViewById(R.id.recommend_video_header);
        // All conditions must hold together: the header shown, the server URL, a remaining-token
        // preference of 1200, the prohibited-word list and the token-cost map, so the assertions
        // below read settled values.
        StandInHost.waitFor(() -> header.getVisibility() == View.VISIBLE && ArgoConstants.VF_SERVER_URL.endsWith("/vf/")
                && Utils.getSharedPrefInt(main.getString(R.string.pref_remain_token)) == 1200
                && !ArgoConstants.PROHIBITED_WORDS_LIST.isEmpty() && DataCash.getInstance().isDataInserted(DataCashKeys.CASH_KEY_TOKEN_COST));

        assertEquals("1000", ArgoConstants.MY_CALL_NUMBER);
        assertEquals("Jin", ArgoConstants.MY_USER_INFO.getUserName());
        // names(main, g) lists the names in group g of the user list: group 0 holds the signed-in
        // user and group 1 the favourites.
        assertEquals(List.of("Jin"), names(main, 0));
        assertEquals(List.of("Mina"), names(main, 1));
        // newest first; Lan (hidden), Sam and Hoa (cut out) and Eve (request received) are left out
        assertEquals(List.of("Tom", "Yui", "Mina"), names(main, 2));
        // Seven friend rows: Mina, Tom and Yui plus the four left out of the list; the map counts
        // them all, shown or not.
        assertEquals(7, DBHelper.getInstance().getAllJoinedFriendUser().size());
        // 25535 is DBHelper.INSERTED, so call number 1006 is stored among those who cut the user
        // out.
        assertEquals(25535, DBHelper.getInstance().isInserted("BeCutoutTable", "1006"));
        assertEquals("badword,scam", ArgoConstants.PROHIBITED_WORDS_LIST);
        // DataCash returns Object, so the token-cost map is cast before the cost of P005 is read.
        assertEquals(50, ((Map<?, ?>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST)).get("P005"));

        // The logout item is hidden until the settings tab is chosen, and the user list is hidden
        // once it is.
        assertTrue(main.findViewById(R.id.setting_menu_logout).isShown() == false);
        main.findViewById(R.id.main_tab_setting).performClick();
        assertTrue(main.findViewById(R.id.setting_menu_logout).isShown());
        assertTrue(main.findViewById(R.id.expandable_user_list).isShown() == false);
    }

    @Test
    public void recommendedVideoHeaderStaysHiddenWhenTheServerSaysSo() throws Exception {
        ArgoStandIn server = StandInHost.signIn();
        // Set before startMain so the settings reply already turns the video header off.
        server.state.recommendVideo = false;
        MainActivity main = StandInHost.startMain().get();
        // Waiting for the settings request and then for the token preference means the reply has
        // been handled before visibility is read.
        StandInHost.waitFor(() -> server.requests.stream().anyMatch(r -> r.path.equals("/api/recommendVideo/setting")));
        StandInHost.waitFor(() -> Utils.getSharedPrefInt(main.getString(R.string.pref_remain_token)) == 1200);
        assertEquals(View.GONE, main.findViewById(R.id.recommend_video_header).getVisibility());
    }

    @Test
    public void withoutASignedInNumberTheScreenCloses() {
        // Without signIn there is no signed-in number, and MainActivity finishes during setup.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        assertTrue(RuntimeEnvironment.getApplication() != null);
    }
}
