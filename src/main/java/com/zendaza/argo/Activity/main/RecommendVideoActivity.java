/*
 * Pages recommended videos into VideoPagerFragment, or shows the user's own videos when the extra
 * isShowMyVideo is set. mTimeLineData is public and is the list the pager reads, so every change
 * to it is followed by an adapter notify or a full refresh. Recommended pages load one at a time:
 * mNextPage counts the pages received, isLoading blocks overlapping requests, and the first empty
 * page sets hasMore false and ends paging. procDirectCall posts the call event and finishes with
 * the host's call number and language, leaving the call itself to the caller.
 */
package com.zendaza.argo.Activity.main;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.loopj.android.http.RequestParams;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Async.VFHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Fragment.VideoPagerFragment;
import com.zendaza.argo.Model.RecommendVideoInfo;
import com.zendaza.argo.Model.TimeLineData;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

/**
 * The recommended videos (or, with extra isShowMyVideo, the signed-in user's own videos) in
 * VideoPagerFragment's vertical pager. A direct call returns the host's call number (extra
 * userCallNumber) to the caller.
 */
public class RecommendVideoActivity extends BaseActivity {

    public ArrayList<TimeLineData> mTimeLineData = new ArrayList<>();
    /**
     * Read from the Intent in onCreate; false unless the caller sets the extra.
     */
    public boolean isShowMyVideo;

    private VideoPagerFragment mPagerFragment;
    private int mNextPage = 0;
    private boolean isLoading;
    private boolean hasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        // The pages keep their videos only in fields, so after a rotation or a process restore the
        // list is loaded again into a new pager instead of restoring the old pages empty.
        super.onCreate(null);
        setContentView(R.layout.activity_recommend_video);
        isShowMyVideo = getIntent().getBooleanExtra("isShowMyVideo", false);

        if (isShowMyVideo) {
            refreshMyVideoList();
        } else {
            getMoreHostList();
        }
    }

    /**
     * Each entry gets a local path made by plain concatenation of CONTENT_VIDEO_PATH and
     * "<callNumber>_<videoNumber>.mp4"; for example, user 1234 and video 7 give "1234_7.mp4".
     */
    private static ArrayList<TimeLineData> toTimeLine(byte[] responseBody) {
        ArrayList<TimeLineData> list = new ArrayList<>();
        for (RecommendVideoInfo info : (RecommendVideoInfo[]) Utils.parseJsonData(new String(responseBody), RecommendVideoInfo[].class)) {
            TimeLineData data = new TimeLineData();
            data.info = info;
            data.videoDir = ArgoConstants.CONTENT_VIDEO_PATH;
            data.videoName = info.user.userCallNumber + "_" + info.video.videoNumber + ".mp4";
            data.videoPath = data.videoDir + data.videoName;
            list.add(data);
        }
        return list;
    }

    /** Shows the pager once the first videos are in. */
    private void showPager() {
        // The null check keeps a single pager. The destroyed check covers an answer that arrives
        // after the screen has closed.
        if (mPagerFragment == null && !isDestroyed()) {
            mPagerFragment = VideoPagerFragment.newInstance(this);
            getSupportFragmentManager().beginTransaction().add(R.id.recommend_video_container, mPagerFragment).commitNow();
        }
    }

    /**
     * Loads the next page of recommended videos onto the end of the pager, until a page comes back
     * empty.
     */
    public void getMoreHostList() {
        // Skips the request while one is running, or after an empty page has ended paging.
        if (isLoading || !hasMore) {
            return;
        }
        isLoading = true;
        VFHelper.getInstance().getRecommendVideoList(mNextPage, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The flag is cleared first, so it is also cleared when the page turns out to be
                // empty.
                isLoading = false;
                ArrayList<TimeLineData> page = toTimeLine(responseBody);
                if (page.isEmpty()) {
                    // mNextPage stays where it is, and later calls return at once.
                    hasMore = false;
                    return;
                }
                // For example, after pages 0 and 1 arrive, mNextPage is 2.
                mNextPage++;
                // The start is the old size; with 10 items and a new page of 10, the adapter gets
                // notifyItemRangeInserted(10, 10).
                int start = mTimeLineData.size();
                mTimeLineData.addAll(page);
                // The first page creates the pager, which reads the list already filled.
                if (mPagerFragment == null) {
                    showPager();
                } else {
                    mPagerFragment.mVideoPagerAdapter.notifyItemRangeInserted(start, page.size());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // A failure keeps mNextPage and hasMore as they were, so the next call asks for
                // the same page again.
                isLoading = false;
            }
        });
    }

    /** Reloads the own videos and rebuilds every page. */
    public void refreshMyVideoList() {
        // There is no isLoading guard here; each answer clears and refills the whole list, and an
        // existing pager rebuilds all its pages.
        VFHelper.getInstance().getMyVideoList(ArgoConstants.MY_CALL_NUMBER, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                mTimeLineData.clear();
                mTimeLineData.addAll(toTimeLine(responseBody));
                if (mPagerFragment == null) {
                    showPager();
                } else {
                    mPagerFragment.refreshPagerAll();
                }
            }
        });
    }

    /** Downloads and stores the user's picture, then calls the listener, also when none arrives. */
    public void userProfileImgDownload(String callNumber, DoneListener listener) {
        ApiHelper.getInstance().userProfileImgDownload(callNumber, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A null body stores nothing, but the listener still runs.
                if (responseBody != null) {
                    DBHelper.getInstance().insertProfileImg(callNumber, responseBody);
                }
                listener.done();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                listener.done();
            }
        });
    }

    public void showReportDialog(String callNumber) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.LN_VIDEO_REPORT_REQ));
        builder.setPositiveButton(getString(R.string.LN_CONFIRM), (dialog, which) ->
                ApiHelper.getInstance().reportUser(callNumber, new RequestParams(), new CallbackHandler(this) {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    }
                }, null));
        builder.setNegativeButton(getString(R.string.LN_CANCEL), (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Records the direct call event and returns the host's call number and language to the caller,
     * which places the call.
     */
    public void procDirectCall(String callNumber, String languageCode, ArgoConstants.AppEventType type, String tokenId) {
        // The event names the signed-in user as the caller and the host as the target, along with
        // the event type and tokenId.
        RequestParams params = new RequestParams();
        params.put("userCallNumber", ArgoConstants.MY_CALL_NUMBER);
        params.put("eventType", type.name());
        params.put("targetCallNumber", callNumber);
        params.put("tokenId", tokenId);
        ApiHelper.getInstance().postAppEvent(params, new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            }
        });

        // The result is returned right away; the event request is not waited for and may still be
        // in flight when the screen closes.
        Intent result = new Intent();
        result.putExtra("userCallNumber", callNumber);
        result.putExtra("languageCode", languageCode);
        setResult(RESULT_OK, result);
        finish();
    }
}
