/*
 * Supplies output formats to the net.ypresto.androidtranscoder transcoder. Video is scaled so its
 * longer side becomes 640 and is re-encoded as AVC at the configured bitrate, 30 fps, a keyframe
 * every 3 seconds, with Surface input. Audio is re-encoded as AAC-LC only when both an audio
 * bitrate and a channel count were given. A null return passes that track through unchanged.
 */
package com.zendaza.argo.Utils;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

public class AndroidCustomFormatStrategy implements MediaFormatStrategy {

    private static final int DEFAULT_VIDEO_BITRATE = 1000 * 1000; // 1Mbps


    /**
     * LONGER_LENGTH is the output length of the longer side. SHORTER_LENGTH is the threshold: an
     * input whose shorter side is at most 360 is passed through.
     */
    private static final int LONGER_LENGTH = 640;
    private static final int SHORTER_LENGTH = 360;

    private final int mVideoBitrate;
    private final int mAudioBitrate;
    private final int mAudioChannels;

    /**
     * -1 means keep the input's audio; if either value is -1, audio is not re-encoded.
     */
    public static final int AUDIO_BITRATE_AS_IS = -1;
    public static final int AUDIO_CHANNELS_AS_IS = -1;

    private static final String TAG = "CustomFormatStrategy";

    /**
     * Set output video bitrate.
     * Frame rate will be 30fps.
     * Audio bitrate and channels will be same as input.
     *
     * @param videoBitrate target video bitrate in bits per second
     */
    public AndroidCustomFormatStrategy(int videoBitrate) {
        this(videoBitrate, AUDIO_BITRATE_AS_IS, AUDIO_CHANNELS_AS_IS);
    }

    /**
     * Set output video and audio format.
     * Frame rate will be 30fps.
     *
     * @param videoBitrate target video bitrate in bits per second
     * @param audioBitrate target audio bitrate in bits per second
     * @param audioChannels target audio channels: 1(mono) or 2(stereo)
     */
    public AndroidCustomFormatStrategy(int videoBitrate, int audioBitrate, int audioChannels) {
        mVideoBitrate = videoBitrate;
        mAudioBitrate = audioBitrate;
        mAudioChannels = audioChannels;
    }

    /**
     * Uses 1 Mbps video and leaves audio as is.
     */
    public AndroidCustomFormatStrategy() {
        this(DEFAULT_VIDEO_BITRATE);
    }

    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {

        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        int longer, shorter, outWidth, outHeight;

        // The aspect ratio is kept, and the int cast truncates. 1920x1080 gives 640x360, 1080x1920
        // gives 360x640, and 854x480 gives 640x359 because 480/854*640 = 359.7.
        if (width >= height) {

            longer = width;
            shorter = height;
            outWidth = LONGER_LENGTH;
            outHeight = (int) ((float) shorter / longer * LONGER_LENGTH);

        } else {

            shorter = width;
            longer = height;
            outWidth = (int) ((float) shorter / longer * LONGER_LENGTH);
            outHeight = LONGER_LENGTH;

        }

        // The test uses the input's shorter side, not the output's, so 640x360 passes through
        // while 854x480 is re-encoded.
        if (shorter <= SHORTER_LENGTH) {
            Log.d(TAG, "This video is less or equal to 480p, pass-through. (" + width + "x" + height + ")");
            return null;
        }

        MediaFormat outputVideoFormat;

        outputVideoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
        outputVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, mVideoBitrate);
        outputVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        outputVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        outputVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        return outputVideoFormat;
    }

    @Override
    public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
        if (mAudioBitrate == AUDIO_BITRATE_AS_IS || mAudioChannels == AUDIO_CHANNELS_AS_IS)
            return null;

        // The input's sample rate is kept; only the channel count and bitrate change.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), mAudioChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);
        return format;
    }
}
