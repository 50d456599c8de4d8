package com.zendaza.argo.Model;

/**
 * A video page: the video's info and where its file lies (videoPath is videoDir + videoName).
 */
public class TimeLineData {
    public RecommendVideoInfo info;
    public String videoPath;
    public String videoDir;
    public String videoName;
}
