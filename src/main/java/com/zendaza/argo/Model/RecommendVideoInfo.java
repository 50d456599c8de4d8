/*
 * A plain data holder for one recommended video, split into user, host and video parts that are
 * nested classes of public fields with no logic.
 */
package com.zendaza.argo.Model;

/**
 * A recommended video as the video-file server lists it.
 */
public class RecommendVideoInfo {
    public User user;
    public Host host;
    public Video video;

    public static class User {
        public String userCallNumber;
        public String userName;
        public String countryCode;
        public String languageCode;
    }

    public static class Host {
        public String payDirectCallTokenId;
    }

    public static class Video {
        public int videoNumber;
    }
}
