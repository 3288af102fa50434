package com.quavilor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import app.bridge.AudioFocusListener;
import app.bridge.MediaBridge;
import app.bridge.MediaSessionController;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BgServiceTest {
    private static final String BG = "com.quavilor.app/bg_service";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private final Dart dart = new Dart();

    @Test
    public void sdkIntAndDartReady() {
        assertEquals(35, dart.call(BG, "sdkInt", null));
        assertEquals(true, dart.call(BG, "dartReady", null));
        assertTrue(XprsApplication.dartReady);
    }

    @Test
    public void startRunsTheServiceInTheForegroundAndStopStopsIt() {
        assertEquals(true, dart.call(BG, "start", Map.of()));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BgService.class.getName(), started.getComponent().getClassName());
        assertEquals("Running in background", started.getStringExtra("text"));
        BgService service = Robolectric.buildService(BgService.class, started).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Running in background", shadowOf(shown).getContentText());

        assertEquals(true, dart.call(BG, "stop", null));
        assertEquals(BgService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void powerTierIsStoredAndAppliedOnTheServiceThread() {
        BgService service = Robolectric.buildService(BgService.class).create().get();
        assertEquals(true, dart.call(BG, "power.tier", Map.of("tier", "saver")));
        assertEquals("saver", BgService.tier);
        shadowOf(service.handler.getLooper()).idle();
        assertEquals("saver", service.appliedTier);
    }

    @Test
    public void notifyPostsATaggedNotificationThatOpensTheDeepLink() {
        dart.call(BG, "notify", Map.of("id", 5, "body", "hi", "wapp", "w1", "convo", "c1"));
        StatusBarNotification posted = nm.getActiveNotifications()[0];
        assertEquals("xprs\u0001w1\u0001c1\u0001", posted.getTag());
        Notification n = posted.getNotification();
        assertEquals("aurora_events", n.getChannelId());
        assertEquals("XPRS", shadowOf(n).getContentTitle());
        assertEquals("hi", shadowOf(n).getContentText());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertNotNull(n.getSmallIcon().loadDrawable(RuntimeEnvironment.getApplication()));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("xprs://open?wapp=w1&convo=c1", tap.getDataString());

        dart.call(BG, "notify", Map.of("id", 6, "title", "T"));
        Intent plain = shadowOf(shadowOf(nm).getNotification("xprs\u0001\u0001\u0001", 6).contentIntent).getSavedIntent();
        assertNull(plain.getData());
    }

    @Test
    public void notifySeenCancelsOnlyThatWappsMatchingNotifications() {
        dart.call(BG, "notify", Map.of("id", 1, "wapp", "w1", "convo", "c1"));
        dart.call(BG, "notify", Map.of("id", 2, "wapp", "w1", "convo", "c2"));
        dart.call(BG, "notify", Map.of("id", 3, "wapp", "w1"));
        dart.call(BG, "notify", Map.of("id", 4, "wapp", "w2", "convo", "c1"));
        dart.call(BG, "notify_seen", Map.of("wapp", ""));
        assertEquals(4, nm.getActiveNotifications().length);
        dart.call(BG, "notify_seen", Map.of("wapp", "w1", "convo", "c1"));
        assertEquals(java.util.Set.of(2, 4), ids());
        dart.call(BG, "notify_seen", Map.of("wapp", "w1", "all", true));
        assertEquals(java.util.Set.of(4), ids());
    }

    @Test
    public void notifyClearCancelsTheAppsOwnRange() {
        dart.call(BG, "notify", Map.of("id", 9001, "wapp", "w"));
        dart.call(BG, "notify", Map.of("id", 42, "wapp", "w"));
        assertEquals(true, dart.call(BG, "notify_clear", null));
        assertEquals(java.util.Set.of(42), ids());
    }

    private java.util.Set<Integer> ids() {
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            ids.add(n.getId());
        }
        return ids;
    }

    @Test
    public void mediaUpdateShowsTheSessionAndMediaStopEndsIt() {
        dart.call(BG, "media.update", Map.of("title", "Song", "artist", "Band", "durationMs", 5000L, "canNext", true));
        assertTrue(MediaBridge.session.isActive());
        assertEquals(3, MediaBridge.session.getController().getPlaybackState().getState());
        assertTrue((MediaBridge.session.getController().getPlaybackState().getActions() & 32L) != 0);
        assertTrue(MediaBridge.hasAudioFocus);
        Notification media = shadowOf(nm).getNotification(MediaBridge.NOTIFICATION_ID);
        assertNotNull(media);
        assertEquals("xprs_media", media.getChannelId());
        assertEquals(2, media.actions.length);

        dart.call(BG, "media.stop", null);
        assertFalse(MediaBridge.hasAudioFocus);
        assertFalse(MediaBridge.session.isActive());
        assertNull(shadowOf(nm).getNotification(MediaBridge.NOTIFICATION_ID));
        dart.call(BG, "media.update", Map.of());
        assertTrue(MediaBridge.session.isActive());
    }

    @Test
    public void sessionButtonsAndFocusLossReachDart() throws Exception {
        dart.call(BG, "media.update", Map.of("state", "paused", "canNext", true));
        MediaSessionController callback = new MediaSessionController(0);
        callback.onPlay();
        callback.onSkipToNext();
        new AudioFocusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Notification media = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(MediaBridge.NOTIFICATION_ID);
        media.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder actions = new StringBuilder();
        for (Dart.Message m : dart.on(XprsApplication.CHANNEL)) {
            actions.append(((Map<?, ?>) m.value).get("action")).append(' ');
        }
        assertEquals("play next pause next ", actions.toString());
    }
}
