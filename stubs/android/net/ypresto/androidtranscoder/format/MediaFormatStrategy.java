/*
 * Stand-in for the transcoder library's format strategy interface (net.ypresto.androidtranscoder
 * is not served here): how the transcoder asks for the output formats. Null means pass the track
 * through.
 */
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
