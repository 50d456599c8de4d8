/*
 * Hosts a vertical ViewPager2 over the activity's timeline list, with one VideoFragment per entry,
 * and tries to keep only the selected page playing. When a page is selected, showVideo finds the
 * neighbouring pages in the adapter's position cache, pauses them and starts the selected one.
 * Outside own-video mode, it also asks the activity for more entries near the end of the list.
 * refreshPagerAll rebuilds every page after the list changes. The activity given to newInstance
 * supplies the data; without it the pager has zero items.
 */
package com.zendaza.argo.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.zendaza.argo.Activity.main.RecommendVideoActivity;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Model.TimeLineData;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;

import java.util.LinkedHashMap;
import java.util.Map;

public class VideoPagerFragment extends BaseFragment {

    /**
     * Source of mTimeLineData and isShowMyVideo, and target of the child pages' actions.
     */
    public RecommendVideoActivity mActivity;

    private final String TAG = "VideoPagerFragment";

    private int mCurrentVideoIndex = 0;
    private VideoFragment mCurrentVideoFragment;
    public ViewPager2 mVideoPager;
    public VideoPagerAdapter mVideoPagerAdapter;

    private SwipeRefreshLayout mVideoTopRefresh;

    public static VideoPagerFragment newInstance(RecommendVideoActivity parent) {
        VideoPagerFragment f = new VideoPagerFragment();
        f.mActivity = parent;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));

        View view = inflater.inflate(R.layout.fragment_video_pager, container, false);

        mVideoPagerAdapter = new VideoPagerAdapter(getActivity());
        mVideoPager = view.findViewById(R.id.video_vertical_pager);
        mVideoPager.setAdapter(mVideoPagerAdapter);
        mVideoPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // Keeps one page built on each side; those are the neighbours that showVideo pauses.
        mVideoPager.setOffscreenPageLimit(1);
        mVideoPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

            @Override
            public void onPageSelected(int position) {
                if (mActivity == null) {
                    return;
                }
                showVideo(position);

                if (mActivity.isShowMyVideo)
                    return;

                // Near-end prefetch: with 20 entries, each selection from position 15 onward calls
                // getMoreHostList again.
                if (position >= (mActivity.mTimeLineData.size() - 5)) {
                    mActivity.getMoreHostList();
                }
            }
        });

        mVideoTopRefresh = view.findViewById(R.id.video_top_refresh);
        // Pull-to-refresh is disabled; if triggered, the listener only hides the spinner after 500
        // ms.
        mVideoTopRefresh.setOnRefreshListener(() -> mVideoTopRefresh.postDelayed(() -> mVideoTopRefresh.setRefreshing(false), 500));
        mVideoTopRefresh.setEnabled(false);

        View exitBtn = view.findViewById(R.id.video_exit_btn);
        exitBtn.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * getItem returns null for positions with no cached page, such as -1 on the first page, hence
     * the null checks.
     */
    public void showVideo(int position) {
        mCurrentVideoIndex = position;
        mCurrentVideoFragment = mVideoPagerAdapter.getItem(position);
        if (mVideoPagerAdapter.getItem(position - 1) != null) {
            mVideoPagerAdapter.getItem(position - 1).pauseVideo();
        }
        if (mVideoPagerAdapter.getItem(position + 1) != null) {
            mVideoPagerAdapter.getItem(position + 1).pauseVideo();
        }
        if (mCurrentVideoFragment != null) {
            CustomLog.d(TAG, "startVideo() : position = " + position + " selected");
            mCurrentVideoFragment.startVideo();
        }
    }

    public void showNext() {
        mVideoPager.setCurrentItem(mVideoPager.getCurrentItem() + 1);
    }

    public class VideoPagerAdapter extends FragmentStateAdapter {

        /**
         * Caches fragments by position so showVideo can reach them; entries are replaced when a
         * page is created again and cleared by refreshPagerAll.
         */
        private Map<Integer, VideoFragment> videoFragmentMap = new LinkedHashMap<>();

        VideoPagerAdapter(FragmentActivity activity) {
            super(activity);
        }

        @Override
        public int getItemCount() {
            if (mActivity != null) {
                return mActivity.mTimeLineData.size();
            } else {
                return 0;
            }
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            CustomLog.d(TAG, "VideoPagerAdapter --- createFragment: " + position);
            // The pager asks only after it removed the page's earlier fragment, if any, so a new
            // one is always made and replaces it in the cache.
            // Without an activity an empty TimeLineData is used.
            TimeLineData data = new TimeLineData();
            if (mActivity != null) {
                data = mActivity.mTimeLineData.get(position);
            }
            // The error callback is empty, so onError reports from pages have no effect here.
            VideoFragment videoFragment = VideoFragment.newInstance(VideoPagerFragment.this, position, data, new VideoFragment.RecommendVideoCallback() {
                @Override
                public void onError(int position) {
                }
            });
            // Cached by position so showVideo can reach pages that ViewPager2 does not expose.
            videoFragmentMap.put(position, videoFragment);
            return videoFragment;
        }

        /**
         * Null for a position that has not been created since the last refreshPagerAll.
         */
        public VideoFragment getItem(int position) {
            return videoFragmentMap.get(position);
        }
    }

    /**
     * Remembers the current position, detaches the adapter so its pages are dropped, and empties
     * the cache so getItem cannot return old fragments. It then reattaches the adapter and returns
     * to the saved position after a 200 ms delay.
     */
    public void refreshPagerAll() {
        int currentItem = mVideoPager.getCurrentItem();
        mVideoPager.setAdapter(null);
        mVideoPagerAdapter.videoFragmentMap.clear();
        mVideoPager.setAdapter(mVideoPagerAdapter);
        mVideoPager.postDelayed(() -> mVideoPager.setCurrentItem(currentItem), 200);
    }


}
