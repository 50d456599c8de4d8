package com.zendaza.argo.Activity.main;

import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.BaseActivity;
import com.zendaza.argo.Model.TimeLineData;

import java.util.ArrayList;

/**
 * The recommended videos screen. Completed by the recommended videos issue.
 */
public class RecommendVideoActivity extends BaseActivity {
    public ArrayList<TimeLineData> mTimeLineData = new ArrayList<>();
    public boolean isShowMyVideo;

    public void getMoreHostList() {
    }

    public void userProfileImgDownload(String callNumber, DoneListener listener) {
    }

    public void showReportDialog(String callNumber) {
    }

    public void procDirectCall(String callNumber, String languageCode, ArgoConstants.AppEventType type, String tokenId) {
    }

    public void refreshMyVideoList() {
    }
}
