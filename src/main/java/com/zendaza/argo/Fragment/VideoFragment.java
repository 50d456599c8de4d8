/*
 * Shows one recommended video page built from a TimeLineData entry handed in by the pager: the
 * profile header, the call, next and delete controls, and a looping VideoView. onCreateView binds
 * the views and calls initFragment to fill them. It then calls checkDownloadVideo, which either
 * finds the file on disk or fetches and saves it, and then calls startVideo. The pager drives
 * playback through startVideo and pauseVideo. The isDownloading, isLoaded and isPaused flags,
 * shared by these methods, decide whether a call loads the file, resumes it, or only records what
 * should happen. Failures are reported to the RecommendVideoCallback by position.
 */
package com.zendaza.argo.Fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.zendaza.argo.Async.VFHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Base.BaseFragment;
import com.zendaza.argo.Model.RecommendVideoInfo;
import com.zendaza.argo.Model.TimeLineData;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.FlagData;
import com.zendaza.argo.Others.RadiusImageView;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.HashMap;

public class VideoFragment extends BaseFragment {

    private final String TAG = "VideoPagerFragment";

    /**
     * Page index in the activity's timeline list; compared with that list's size to hide the next
     * button, and passed to onError.
     */
    private int mPositionNumber;

    /**
     * Owning pager; used for showNext and, through its mActivity, for the timeline list, profile
     * download, report, direct call and list refresh.
     */
    private VideoPagerFragment mParent;

    private TimeLineData mTimeLineData = new TimeLineData();

    private ImageView video_thumbnail;
    private VideoView video_view;
    private View video_progress_wheel;

    private ViewGroup video_profile_top;

    private RadiusImageView video_profile_img;
    private TextView video_user_name;
    private ImageView video_flag_img;
    private TextView video_user_flag_text;
    private ImageView video_report_btn;

    private View video_call_btn;
    private TextView video_call_cost_tv;

    private View video_next_btn;
    private TextView video_index_tv;

    private View video_delete_btn;

    /**
     * Set by pauseVideo and cleared by startVideo; read when the player finishes preparing, to
     * hold the first frame instead of playing.
     */
    private boolean isPaused;
    /**
     * True while a network fetch is outstanding, so startVideo returns early until the download
     * callback clears it.
     */
    private boolean isDownloading;
    /**
     * True once setVideoPath has been called, so later startVideo calls only resume playback.
     */
    private boolean isLoaded;

    private RecommendVideoCallback mListener;

    public interface RecommendVideoCallback {
        void onError(int position);
    }

    /**
     * Values are stored in fields, not an arguments Bundle, so they exist only on the instance
     * made here.
     */
    public static VideoFragment newInstance(VideoPagerFragment parent, int position, TimeLineData data, RecommendVideoCallback listener) {
        VideoFragment fragment = new VideoFragment();
        fragment.mParent = parent;
        fragment.mPositionNumber = position;
        fragment.mTimeLineData = data;
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses without rewinding; pauseVideo is the path that also seeks to the start.
        video_view.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        video_view.start();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Layout-stable UI flag and status bar colour are set again for each page, matching the
        // pager's own setup.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));

        View view = inflater.inflate(R.layout.fragment_video, container, false);

        video_thumbnail = view.findViewById(R.id.video_thumbnail);
        video_view = view.findViewById(R.id.video_view);
        video_progress_wheel = view.findViewById(R.id.video_progress_wheel);

        video_profile_top = view.findViewById(R.id.video_profile_top);

        video_profile_img = view.findViewById(R.id.video_profile_img);
        video_user_name = view.findViewById(R.id.video_user_name);
        video_flag_img = view.findViewById(R.id.video_flag_img);
        video_user_flag_text = view.findViewById(R.id.video_user_flag_text);
        video_report_btn = view.findViewById(R.id.video_report_btn);

        video_call_btn = view.findViewById(R.id.video_call_btn);
        video_call_cost_tv = view.findViewById(R.id.video_call_cost_tv);

        video_next_btn = view.findViewById(R.id.video_next_btn);
        video_index_tv = view.findViewById(R.id.video_index_tv);

        video_delete_btn = view.findViewById(R.id.video_delete_btn);

        // initFragment must run before checkDownloadVideo: its clearFragment resets isDownloading,
        // which would wipe the flag if the download had already set it.
        initFragment();
        // Runs at once when the file exists, or later from the download callback; it clears
        // isDownloading first, because startVideo would otherwise return early.
        checkDownloadVideo(
                () -> {
                    isDownloading = false;
                    video_progress_wheel.setVisibility(View.GONE);
                    CustomLog.d(TAG, "startVideo() : position = " + mPositionNumber + " create");
                    startVideo();
                }
        );

        return view;
    }

    /**
     * Puts the page back into its loading state and resets all three flags, so the next startVideo
     * sets the video path again; used by initFragment and onDestroyView.
     */
    void clearFragment() {
        CustomLog.d(TAG, "clearFragment: " + mPositionNumber);

        video_thumbnail.setImageBitmap(null);
        video_view.stopPlayback();
        video_progress_wheel.setVisibility(View.VISIBLE);
        video_profile_img.setImageDrawable(null);
        video_user_name.setText("");
        video_flag_img.setImageDrawable(null);
        video_user_flag_text.setText("");
        video_call_cost_tv.setText("");
        // Shown again here because initFragment may have hidden it on the last page.
        video_next_btn.setVisibility(View.VISIBLE);

        isDownloading = false;
        isLoaded = false;
        isPaused = false;
    }

    void initFragment() {
        clearFragment();

        CustomLog.d(TAG, "initFragment: " + mPositionNumber);

        RecommendVideoInfo.User user = mTimeLineData.info.user;

        // profile thumbnail already stored locally, otherwise download it first
        if (DBHelper.getInstance().isInserted("UserImgTable", user.userCallNumber) == DBHelper.INSERTED) {
            // Profile thumbnail is already in the local table, so it is read straight from the
            // database.
            setProfileImage();
        } else {
            // Otherwise the activity downloads it first and then calls setProfileImage, which
            // reads it from the database.
            mParent.mActivity.userProfileImgDownload(user.userCallNumber, () -> setProfileImage());
        }

        video_user_name.setText(mTimeLineData.info.user.userName);

        // With no country code the flag and its text stay empty, as clearFragment left them.
        if (user.countryCode != null) {
            FlagData.Country country = FlagData.valueOf(user.countryCode.toUpperCase());
            Glide.with(getActivity()).load(country.getDrawableId()).fitCenter().into(video_flag_img);
            video_user_flag_text.setText(UserInfo.getDisplayCountryCode(user.countryCode));
        }

        // Hidden until startVideo has set a path on the view.
        video_report_btn.setVisibility(View.GONE);
        video_report_btn.setOnClickListener(v -> mParent.mActivity.showReportDialog(user.userCallNumber));

        // Cost is looked up in the cached token-cost map, keyed by the host's direct-call token
        // id.
        String callCost = String.valueOf(((HashMap) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST)).get(mTimeLineData.info.host.payDirectCallTokenId));
        video_call_cost_tv.setText(getString(R.string.LN_DIRECTCALL_COST, callCost, getString(R.string.LN_COIN)));
        video_call_btn.setOnClickListener(v -> mParent.mActivity.procDirectCall(user.userCallNumber, user.languageCode, ArgoConstants.AppEventType.RECOMMEND_VIDEO_PAY_DIRECT_CALL, mTimeLineData.info.host.payDirectCallTokenId));

        video_next_btn.setOnClickListener(v -> mParent.showNext());
        // Hides next on the last page; for example, with 10 entries, position 9 hides it.
        if (mPositionNumber == (mParent.mActivity.mTimeLineData.size()- 1)) {
            video_next_btn.setVisibility(View.GONE);
        }

        video_delete_btn.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getString(R.string.LN_VIDEO_DELETE_REQ));
            builder.setPositiveButton(getString(R.string.LN_DELETE), (dialog, which) -> {
                deleteVideoFromServer();
            });
            builder.setNegativeButton(getString(R.string.LN_CANCEL), (dialog, which) -> {
                dialog.dismiss();
            });
            builder.create().show();
        });
        // Own-video mode hides the profile header and the call button and shows delete, except
        // when only one video remains (list size 1).
        if (mParent.mActivity.isShowMyVideo) {
            video_profile_top.setVisibility(View.GONE);
            video_delete_btn.setVisibility(View.VISIBLE);
            video_call_btn.setVisibility(View.GONE);
            if (mParent.mActivity.mTimeLineData.size() == 1) {
                video_delete_btn.setVisibility(View.GONE);
            }
        } else {
            video_delete_btn.setVisibility(View.GONE);
            video_call_btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a bitmap from the stored thumbnail bytes; null or empty bytes fall back to the
     * default profile drawable for "F". Any exception is only printed.
     */
    private void setProfileImage() {
        try {
            byte[] imgBytes = DBHelper.getInstance().getUserThumbImg(mTimeLineData.info.user.userCallNumber);

            if (imgBytes != null && imgBytes.length != 0) {
                Bitmap bitmap = Utils.createThumbnail(imgBytes);
                video_profile_img.setImageBitmap(bitmap);
            } else {
                int drawableId = GlobalApplication.getDefaultProfileResId("F");
                Glide.with(getContext()).load(drawableId).fitCenter().into(video_profile_img);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls listener.done when the file at videoPath exists. Otherwise it marks the page as
     * downloading and requests the video by user call number and video number.
     */
    private void checkDownloadVideo(final BaseActivity.DoneListener listener) {
        File videoFile = new File(mTimeLineData.videoPath);
        CustomLog.d(TAG, "checkDownloadVideo: " + mTimeLineData.videoPath);
        if (videoFile.exists()) {
            listener.done();
        } else {
            isDownloading = true;
            String userCallNumber = mTimeLineData.info.user.userCallNumber;
            int videoNumber = mTimeLineData.info.video.videoNumber;
            VFHelper.getInstance().getRecommendVideoDownload(userCallNumber, videoNumber
                    , new CallbackHandler(getContext()) {
                        @Override
                        public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                            // An empty or null body does nothing, so isDownloading stays true and
                            // startVideo keeps returning early.
                            if (responseBody != null && responseBody.length != 0) {
                                try {
                                    CustomLog.d(TAG, "getRecommendVideoDownload onSuccess : " + userCallNumber + " , " + videoNumber);
                                    Utils.createDirectoryAndSaveFile(responseBody, mTimeLineData.videoDir, mTimeLineData.videoName);
                                    // done is called only if the saved file is really there at
                                    // videoPath.
                                    if (new File(mTimeLineData.videoPath).exists()) {
                                        listener.done();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // Not saved: the parent is told, as for a missing file.
                                    mListener.onError(mPositionNumber);
                                }
                            }
                        }

                        // Failure is left to the base handler; the listener is not called and
                        // isDownloading stays true.
                        @Override
                        public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
                            super.onFailure(statusCode, headers, responseBody, error);
                        }
                    });
        }
    }

    /**
     * Three cases: if downloading, it only clears isPaused; on first load, it sets the path and
     * starts the view; if already loaded, it resumes only when isPaused is set. For example, a
     * page that was paused by showVideo and then selected again takes the last branch and restarts
     * at frame 0.
     */
    public void startVideo() {
        if (isDownloading) {
            isPaused = false;
            return;
        }
        if (!isLoaded) {
            File videoFile = new File(mTimeLineData.videoPath);
            if (videoFile.exists()) {
                isLoaded = true;
                if (video_view != null) {
                    video_view.setVideoPath(mTimeLineData.videoPath);
                    // Looping keeps the page playing. If pauseVideo ran before preparation
                    // finished, an offscreen page seeks to 0 and stays paused instead of playing.
                    video_view.setOnPreparedListener(player -> {
                        player.setLooping(true);
                        if (isPaused) {
                            video_view.seekTo(0);
                            video_view.pause();
                        } else {
                            CustomLog.d(TAG, "startVideo() : position = " + mPositionNumber + " done.");
                        }
                    });
                    // Called right after setVideoPath; VideoView starts once the player is
                    // prepared.
                    video_view.start();
                    video_report_btn.setVisibility(View.VISIBLE);
                }
            } else {
                // File missing on first load: the error goes to the callback with this page's
                // position.
                mListener.onError(mPositionNumber);
            }
        } else {
            // Resumes only after a pause, then clears the flag in either case.
            if (isPaused) {
                CustomLog.d(TAG, "startVideo() : position = " + mPositionNumber + " done.");
                if (video_view != null) {
                    video_view.start();
                }
            }
            isPaused = false;
        }
    }

    /**
     * Rewinds only when the view is playing. isPaused is set regardless, so a player that is still
     * preparing will hold at frame 0.
     */
    public void pauseVideo() {
        CustomLog.d(TAG, "  pauseVideo() : position = " + mPositionNumber);
        if (video_view != null && video_view.isPlaying()) {
            video_view.seekTo(0);
            video_view.pause();
        }
        isPaused = true;
    }

    @Override
    public void onDestroyView() {
        // Stops playback and resets the flags before the base class tears down the view.
        clearFragment();
        super.onDestroyView();
    }

    /**
     * Asks the server to delete this video; on success the activity reloads its own-video list,
     * and on failure the status code is only logged.
     */
    private void deleteVideoFromServer() {
        String userCallNumber = mTimeLineData.info.user.userCallNumber;
        int videoNumber = mTimeLineData.info.video.videoNumber;
        VFHelper.getInstance().deleteRecommendVideo(userCallNumber, videoNumber,
                new CallbackHandler(getContext()) {
                    @Override
                    public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                        CustomLog.d(TAG, "deleteRecommendVideo onSuccess : " + userCallNumber + " , " + videoNumber);
                        mParent.mActivity.refreshMyVideoList();
                    }

                    @Override
                    public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
                        super.onFailure(statusCode, headers, responseBody, error);
                        CustomLog.d(TAG, "deleteRecommendVideo onFailure : " + statusCode);
                    }
                });
    }


}
