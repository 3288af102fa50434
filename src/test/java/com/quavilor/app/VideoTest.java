/*
 * Robolectric tests of the video channel. Each test builds MainActivity, takes its video bridge
 * and talks to it through the Dart helper, which returns a method's answer or a Dart.Error and
 * keeps the event messages sent on each channel. Before each test the shadow media player learns
 * the clip, so a created player can prepare. create() then advances the main looper past the
 * preparation delay, so the prepared event and playback start happen before any assertion. Tests
 * reach into bridge.players for a handle's MediaPlayer and texture surface to check what the
 * channel calls did to them.
 */
package com.quavilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Looper;

import app.bridge.PlayerHandle;
import app.bridge.VideoBridge;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private static final String VIDEO = "com.quavilor.app/video";
    private static final String CLIP = "/sdcard/clip.mp4";
    private final Dart dart = new Dart();
    private VideoBridge bridge;

    @Before
    public void start() {
        // MediaInfo gives a 5000 ms duration and a 10 ms preparation delay, so a player on CLIP
        // only reports prepared once 10 ms of looper time pass.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(5000, 10));
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().videoBridge;
    }

    private int create() {
        int id = (Integer) dart.call(VIDEO, "create", Map.of("path", CLIP));
        // 20 ms is more than the 10 ms preparation delay, so the prepared callback and the start
        // it triggers have both run when create() returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return id;
    }

    @Test
    public void createPreparesAndPlays() {
        // A create call without a path answers an error with code HWVIDEO instead of an id.
        assertEquals("HWVIDEO", ((Dart.Error) dart.call(VIDEO, "create", Map.of())).code);
        int id = create();
        Map<?, ?> prepared = (Map<?, ?>) dart.on(VIDEO).get(0).value;
        // The prepared event is the first message on the channel; width and height are 0 because
        // the shadow reports no video size, and durationMs is the 5000 from MediaInfo.
        assertEquals(Map.of("id", id, "event", "prepared", "width", 0, "height", 0, "durationMs", 5000), prepared);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(bridge.players.get(id).player).getState());
    }

    @Test
    public void perPlayerMethods() {
        int id = create();
        assertEquals(true, dart.call(VIDEO, "pause", Map.of("id", id)));
        assertEquals(true, dart.call(VIDEO, "seek", Map.of("id", id, "ms", 1200)));
        assertTrue(dart.call(VIDEO, "position", Map.of("id", id)) instanceof Integer);
        // A seek with no ms still answers true.
        assertEquals(true, dart.call(VIDEO, "seek", Map.of("id", id)));
        assertEquals(5000, dart.call(VIDEO, "duration", Map.of("id", id)));
        assertEquals(true, dart.call(VIDEO, "play", Map.of("id", id)));
        // With no id the lookup fails and the message shows the missing id as null.
        assertEquals("unknown player id null", ((Dart.Error) dart.call(VIDEO, "play", Map.of())).message);
        // The handle is kept before dispose because dispose removes it from bridge.players, and
        // the player and surface are checked afterwards.
        PlayerHandle handle = bridge.players.get(id);
        assertEquals(true, dart.call(VIDEO, "dispose", Map.of("id", id)));
        assertFalse(bridge.players.containsKey(id));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(handle.player).getState());
        assertFalse(handle.surface.getSurface().isValid());
        // Dispose is repeatable: a second call on the same id and a call with no id both answer
        // true.
        assertEquals(true, dart.call(VIDEO, "dispose", Map.of("id", id)));
        assertEquals(true, dart.call(VIDEO, "dispose", Map.of()));
    }

    @Test
    public void completionErrorAndSizeChanges() {
        int id = create();
        MediaPlayer player = bridge.players.get(id).player;
        // The listeners post their events, so the main looper must idle before the messages are
        // recorded; at indexes 1 and 2 they follow the prepared event at index 0.
        shadowOf(player).invokeCompletionListener();
        shadowOf(player).invokeErrorListener(1, -1004);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Map.of("id", id, "event", "completed"), dart.on(VIDEO).get(1).value);
        assertEquals(Map.of("id", id, "event", "error", "what", 1, "extra", -1004), dart.on(VIDEO).get(2).value);

        // The shadow offers no way to fire the size listener, so the private field holding it is
        // read by reflection.
        MediaPlayer.OnVideoSizeChangedListener sizes = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
        sizes.onVideoSizeChanged(player, 0, 0);
        assertEquals(0, bridge.players.get(id).surface.getWidth());
        // A 640x360 size resizes the texture surface to match, while the 0x0 report before it
        // leaves the width at 0.
        sizes.onVideoSizeChanged(player, 640, 360);
        assertEquals(640, bridge.players.get(id).surface.getWidth());
        assertEquals(360, bridge.players.get(id).surface.getHeight());
    }

    @Test
    public void thumbnailIsAScaledPng() {
        // Without a path, thumbnail answers null rather than an error.
        assertNull(dart.call(VIDEO, "thumbnail", Map.of()));
        // The frame is registered at 1_000_000 microseconds, which is 1000 ms into the clip.
        ShadowMediaMetadataRetriever.addFrame(CLIP, 1_000_000L, Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888));
        byte[] png = (byte[]) dart.call(VIDEO, "thumbnail", Map.of("path", CLIP));
        // Bytes 1 to 3 of a PNG signature are the letters P, N and G.
        assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
        Bitmap thumb = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The 960x540 frame comes back halved to 480x270.
        assertEquals(480, thumb.getWidth());
        assertEquals(270, thumb.getHeight());
        // At 7000 ms, 7_000_000 microseconds, no frame is registered, so the answer is null.
        assertNull(dart.call(VIDEO, "thumbnail", Map.of("path", CLIP, "atMs", 7000)));
    }
}
