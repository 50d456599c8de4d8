/*
 * Robolectric tests drive RecommendVideoActivity from the main screen's recommend header and check
 * its paged video player against the server held in StandInHost.server. Each test signs in through
 * main() and opens the activity. It then reaches pages through pager() and page(), which poll with
 * StandInHost.waitFor until the fragment exists and its VideoView has been given a path. The
 * checks cover one page playing at a time, loading more items near the end, recreation, a missing
 * file, the report and direct-call requests, and deleting the user's own videos. Most server-side
 * checks read the server's recorded requests list.
 */
package com.zendaza.argo.Activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Fragment.VideoFragment;
import com.zendaza.argo.Fragment.VideoPagerFragment;
import com.zendaza.argo.R;
import com.zendaza.argo.StandInHost;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.stub.ArgoStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RecommendVideoActivityTest {

    /**
     * Signs in and starts MainActivity, then waits for three things: the recommend header is
     * visible, VF_SERVER_URL ends in /vf/, and a /api/token/info request has reached the server.
     * Only then do tests begin.
     */
    private static MainActivity main() throws Exception {
        StandInHost.signIn();
        MainActivity main = StandInHost.startMain().get();
        StandInHost.waitFor(() -> main.findViewById(R.id.recommend_video_header).getVisibility() == View.VISIBLE
                && ArgoConstants.VF_SERVER_URL.endsWith("/vf/") && StandInHost.server.requests.stream().anyMatch(r -> r.path.equals("/api/token/info")));
        return main;
    }

    private static VideoPagerFragment pager(RecommendVideoActivity activity) {
        // findFragmentById can only find the pager once the activity's fragments are attached, so
        // the wait for a non-empty fragment list comes first.
        StandInHost.waitFor(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
        return (VideoPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.recommend_video_container);
    }

    /** The page's fragment once its video plays (or is handed to the VideoView). */
    private static VideoFragment page(VideoPagerFragment pager, int position) {
        // The conditions are checked in order: the adapter has a fragment for the position, that
        // fragment has inflated its view, and the shadow of its VideoView reports a path. Testing
        // getView before calling video() keeps findViewById from running on a null view.
        StandInHost.waitFor(() -> pager.mVideoPagerAdapter.getItem(position) != null && pager.mVideoPagerAdapter.getItem(position).getView() != null
                && shadowOf(video(pager.mVideoPagerAdapter.getItem(position))).getVideoPath() != null);
        return pager.mVideoPagerAdapter.getItem(position);
    }

    private static VideoView video(VideoFragment page) {
        return page.getView().findViewById(R.id.video_view);
    }

    private static View view(VideoFragment page, int id) {
        return page.getView().findViewById(id);
    }

    private static RecommendVideoActivity openRecommended(MainActivity main) {
        main.findViewById(R.id.recommend_video_header).performClick();
        // The header click starts the activity by intent, and StandInHost.open returns the
        // RecommendVideoActivity it started.
        return StandInHost.open(RecommendVideoActivity.class);
    }

    @Test
    public void browseDownloadsAndPlaysOnePageAtATimeAndLoadsMoreNearTheEnd() throws Exception {
        RecommendVideoActivity activity = openRecommended(main());
        VideoPagerFragment pager = pager(activity);
        VideoFragment first = page(pager, 0);

        // The downloaded file is named from the user call number and video number (Z2001 and 1
        // here) under CONTENT_VIDEO_PATH. It must exist on disk, not only be set as the path.
        assertEquals(ArgoConstants.CONTENT_VIDEO_PATH + "Z2001_1.mp4", shadowOf(video(first)).getVideoPath());
        assertTrue(new File(ArgoConstants.CONTENT_VIDEO_PATH + "Z2001_1.mp4").exists());
        assertTrue(video(first).isPlaying());
        assertEquals("Ara", ((TextView) view(first, R.id.video_user_name)).getText().toString());
        assertEquals("KR", ((TextView) view(first, R.id.video_user_flag_text)).getText().toString());
        // The expected cost line is formatted from the same resources as the screen, with a price
        // of 50 and the coin word.
        assertEquals(activity.getString(R.string.LN_DIRECTCALL_COST, "50", activity.getString(R.string.LN_COIN)),
                ((TextView) view(first, R.id.video_call_cost_tv)).getText().toString());
        // The thumbnail reaches DBHelper and the ImageView asynchronously, so both are polled
        // rather than asserted at once.
        StandInHost.waitFor(() -> DBHelper.getInstance().getUserThumbImg("Z2001") != null
                && ((ImageView) view(first, R.id.video_profile_img)).getDrawable() != null);
        // Another user's video hides the delete button; the own-video test checks the opposite
        // case.
        assertEquals(View.GONE, view(first, R.id.video_delete_btn).getVisibility());
        assertEquals(6, activity.mTimeLineData.size());

        view(first, R.id.video_next_btn).performClick();
        VideoFragment second = page(pager, 1);
        // mTimeLineData holds six entries after the first load. An adapter count of nine after
        // moving to page 1 shows more items were fetched as the user neared the end.
        StandInHost.waitFor(() -> pager.mVideoPagerAdapter.getItemCount() == 9);
        assertTrue(video(second).isPlaying());
        // Only one page plays: switching to page 1 stops page 0.
        assertFalse(video(first).isPlaying());
        // Bo has no picture (404): the default one shows.
        ImageView bo = (ImageView) view(second, R.id.video_profile_img);
        StandInHost.waitFor(() -> bo.getDrawable() != null);
        // Glide wraps the loaded bitmap in a drawable, so getCurrent is cast to
        // GlideBitmapDrawable to reach it. Comparing the centre pixel with the default profile
        // drawable checks the fallback without needing equal dimensions.
        Bitmap shown = ((GlideBitmapDrawable) bo.getDrawable().getCurrent()).getBitmap();
        Bitmap standard = BitmapFactory.decodeResource(activity.getResources(), R.drawable.profile_default_f);
        assertEquals(standard.getPixel(standard.getWidth() / 2, standard.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        // Running one second of delayed main-looper work must not move the pager off page 1.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.mVideoPager.getCurrentItem());
    }

    @Test
    public void aRotatedScreenLoadsTheListIntoANewPager() throws Exception {
        main().findViewById(R.id.recommend_video_header).performClick();
        // The activity is built by Robolectric from the intent MainActivity started, rather than
        // through openRecommended, so its controller can recreate it.
        ActivityController<RecommendVideoActivity> controller = Robolectric.buildActivity(RecommendVideoActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        page(pager(controller.get()), 0);
        // recreate destroys and rebuilds the activity as a configuration change would. The new
        // pager must reload the list and play page 0 again.
        controller.recreate();
        assertTrue(video(page(pager(controller.get()), 0)).isPlaying());
    }

    @Test
    public void lastPageHasNoNextButtonAndAMissingFileKeepsTheWheel() throws Exception {
        MainActivity main = main();
        ArgoStandIn server = StandInHost.server;
        // Removing videos numbered 3 to 9 leaves two entries, as the size check below confirms, so
        // page 1 is the last page.
        server.state.videos.removeIf(v -> v.videoNumber > 2 && v.videoNumber < 10);
        RecommendVideoActivity activity = openRecommended(main);
        VideoPagerFragment pager = pager(activity);
        page(pager, 0);
        VideoFragment last = page(pager, 1);
        assertEquals(View.GONE, view(last, R.id.video_next_btn).getVisibility());
        assertEquals(View.VISIBLE, view(page(pager, 0), R.id.video_next_btn).getVisibility());
        // The list stays at two entries even after a second /vf/recommend request.
        StandInHost.waitFor(() -> server.requests.stream().filter(r -> r.path.equals("/vf/recommend")).count() == 2);
        assertEquals(2, activity.mTimeLineData.size());

        // Its file gone from the server, the video stays downloading: the wheel shows, nothing plays.
        server.state.videos.removeIf(v -> v.videoNumber == 1);
        // Deleting the local copy forces a new download, and the server no longer has video 1.
        new File(ArgoConstants.CONTENT_VIDEO_PATH + "Z2001_1.mp4").delete();
        // refreshPagerAll rebuilds the pages. The wait counts two requests for video 1's file: the
        // first download and the one after the refresh.
        pager.refreshPagerAll();
        StandInHost.waitFor(() -> pager.mVideoPagerAdapter.getItem(0) != null && pager.mVideoPagerAdapter.getItem(0).getView() != null
                && server.requests.stream().filter(r -> r.path.equals("/vf/user/Z2001/video/1")).count() == 2);
        VideoFragment missing = pager.mVideoPagerAdapter.getItem(0);
        assertEquals(View.VISIBLE, view(missing, R.id.video_progress_wheel).getVisibility());
        assertNull(shadowOf(video(missing)).getVideoPath());
    }

    @Test
    public void reportAndDirectCallGoToTheServer() throws Exception {
        RecommendVideoActivity activity = openRecommended(main());
        ArgoStandIn server = StandInHost.server;
        VideoFragment first = page(pager(activity), 0);

        // Reporting asks for confirmation. The positive button sends the report from the signed-in
        // user 1000 about Z2001.
        view(first, R.id.video_report_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInHost.waitFor(() -> server.requests.stream().anyMatch(r -> r.path.equals("/api/user/1000/report/Z2001")));

        // The direct call records an app event with its type and token id. It then finishes the
        // activity with RESULT_OK and the callee's number in the userCallNumber extra.
        view(first, R.id.video_call_btn).performClick();
        StandInHost.waitFor(() -> server.requests.stream().anyMatch(r -> r.path.equals("/api/appEvent")
                && "RECOMMEND_VIDEO_PAY_DIRECT_CALL".equals(r.params.get("eventType")) && "P005".equals(r.params.get("tokenId"))));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Z2001", shadowOf(activity).getResultIntent().getStringExtra("userCallNumber"));
    }

    @Test
    public void ownVideosCanBeDeletedDownToTheLastOne() throws Exception {
        MainActivity main = main();
        ArgoStandIn server = StandInHost.server;
        // UserListFragmentTest.click with 0, 0 opens MyProfileDialogActivity. Its my-video button
        // opens this activity with isShowMyVideo set.
        main.findViewById(R.id.main_tab_friend).performClick();
        com.zendaza.argo.Fragment.UserListFragmentTest.click(main, 0, 0);
        MyProfileDialogActivity profile = StandInHost.open(MyProfileDialogActivity.class);
        profile.findViewById(R.id.profile_my_video).performClick();
        RecommendVideoActivity activity = StandInHost.open(RecommendVideoActivity.class);
        assertTrue(activity.isShowMyVideo);
        VideoPagerFragment pager = pager(activity);
        VideoFragment first = page(pager, 0);
        assertEquals(2, activity.mTimeLineData.size());
        // In own-video mode the profile header and call button are hidden.
        assertEquals(View.GONE, view(first, R.id.video_profile_top).getVisibility());
        assertEquals(View.GONE, view(first, R.id.video_call_btn).getVisibility());

        // Deleting goes through a confirmation dialog, and the list then shrinks from two entries
        // to one.
        view(first, R.id.video_delete_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInHost.waitFor(() -> activity.mTimeLineData.size() == 1);
        // The 300 ms idle lets the pager rebuild before page 0 is fetched again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        VideoFragment only = page(pager, 0);
        // With one video left the delete button hides, and the server still holds exactly one
        // video for 1000.
        assertEquals(View.GONE, view(only, R.id.video_delete_btn).getVisibility());
        assertEquals(1, server.state.videos.stream().filter(v -> v.userCallNumber.equals("1000")).count());
        // Own-video mode never calls /vf/recommend.
        assertTrue(server.requests.stream().noneMatch(r -> r.path.equals("/vf/recommend")));
    }
}
