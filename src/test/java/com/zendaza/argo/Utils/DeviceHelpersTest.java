/*
 * Checks three helpers on Robolectric activities. BroadcastReceiverMgr must register at most once,
 * do nothing once the activity is finishing, and require a filter. AndroidCustomFormatStrategy
 * builds the video and audio output formats. KeyboardHeightProvider reports heights to its
 * observer. Broadcasts are sent to the app's own package and delivered only when the main looper
 * is idled, so counts are read after idle().
 */
package com.zendaza.argo.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaFormat;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {

    @Test
    public void receiverIsRegisteredOnceAndNeverOnAFinishingActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        // The filter is required: the second test shows that a null filter makes this constructor
        // throw a RuntimeException.
        BroadcastReceiverMgr mgr = new BroadcastReceiverMgr(activity, receiver, new IntentFilter("argo.TEST"));
        mgr.register();
        // The second register has no effect, so one broadcast arrives once, not twice.
        mgr.register();
        activity.sendBroadcast(new Intent("argo.TEST").setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());

        mgr.unregister();
        // A second unregister does not throw, and after unregistering no more broadcasts are
        // received.
        mgr.unregister();
        assertFalse(mgr.isRegister());
        activity.sendBroadcast(new Intent("argo.TEST").setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());

        activity.finish();
        // Registering for a finishing activity does nothing, so isRegister stays false.
        mgr.register();
        assertFalse(mgr.isRegister());
    }

    @Test(expected = RuntimeException.class)
    public void receiverManagerNeedsAFilter() {
        new BroadcastReceiverMgr(Robolectric.buildActivity(Activity.class).get(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }, null);
    }

    @Test
    public void videoIsScaledToA640LongSideAndSmallVideoPassesThrough() {
        AndroidCustomFormatStrategy strategy = new AndroidCustomFormatStrategy();
        // 1920×1080 is scaled so the long side is 640: 1080 × 640 / 1920 = 360. The default
        // constructor sets a bit rate of 1,000,000 and 30 frames per second.
        MediaFormat out = strategy.createVideoOutputFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080));
        assertEquals(640, out.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(360, out.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(1000 * 1000, out.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(30, out.getInteger(MediaFormat.KEY_FRAME_RATE));

        // Portrait input keeps its orientation: 1080×1920 becomes 360×640.
        MediaFormat portrait = strategy.createVideoOutputFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1080, 1920));
        assertEquals(360, portrait.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(640, portrait.getInteger(MediaFormat.KEY_HEIGHT));

        // For 480×360, whose long side is under 640, the strategy returns null, meaning the video
        // is left as it is.
        assertNull(strategy.createVideoOutputFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 480, 360)));
    }

    @Test
    public void audioIsKeptUnlessBitrateAndChannelsAreGiven() {
        MediaFormat input = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
        // With the default constructor, audio gets no output format, so it is kept as it is.
        assertNull(new AndroidCustomFormatStrategy().createAudioOutputFormat(input));

        // With bit rates and a channel count given, the output keeps the input's 44100 sample rate
        // and takes 1 channel and 128000 bit/s from the arguments.
        MediaFormat out = new AndroidCustomFormatStrategy(500000, 128000, 1).createAudioOutputFormat(input);
        assertEquals(44100, out.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(1, out.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals(128000, out.getInteger(MediaFormat.KEY_BIT_RATE));
    }

    @Test
    public void closedKeyboardReportsZeroUntilTheProviderCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyboardHeightProvider provider = new KeyboardHeightProvider(activity);
        List<int[]> heights = new ArrayList<>();
        provider.setKeyboardHeightObserver((height, orientation) -> heights.add(new int[]{height, orientation}));
        // start() shows the provider's window once the main looper has run.
        provider.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(provider.isShowing());

        // A layout pass with no keyboard open reports a height of 0 and portrait orientation.
        provider.getContentView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, heights.get(heights.size() - 1)[0]);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, heights.get(heights.size() - 1)[1]);
        int reports = heights.size();

        // After close(), the provider is no longer showing and layout passes add no more reports.
        provider.close();
        provider.getContentView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertFalse(provider.isShowing());
        assertEquals(reports, heights.size());
    }
}
