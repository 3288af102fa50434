/*
 * Holds process-wide playback state in a singleton: the media session used by the notification's
 * media style, the audio focus request and whether focus was granted. requestAudioFocus skips the
 * system call while hasAudioFocus is set. showNotification rebuilds the now-playing notification
 * on each call, with buttons that broadcast to MediaActionReceiver.
 */
package app.bridge

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.support.v4.media.session.MediaSessionCompat
import androidx.core.app.NotificationCompat
import com.quavilor.app.MediaActionReceiver
import com.quavilor.app.R

/** The media session, its "now playing" notification and the audio focus, shared by bg_service calls. */
object MediaBridge {
    const val NOTIFICATION_ID = 7002

    @JvmField var session: MediaSessionCompat? = null
    @JvmField var audioManager: AudioManager? = null
    @JvmField var focusRequest: AudioFocusRequest? = null
    @JvmField var hasAudioFocus = false

    fun requestAudioFocus(context: Context) {
        if (hasAudioFocus) return
        val am = context.getSystemService(AudioManager::class.java) ?: return
        audioManager = am
        val request = AndroidCompat.createAudioFocusRequestBuilder()
            .setOnAudioFocusChangeListener(AudioFocusListener())
            .build()
        focusRequest = request
        // Only an immediate grant sets the flag. A delayed or refused request leaves it false, so
        // the next call asks again.
        hasAudioFocus = am.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    fun showNotification(
        context: Context, session: MediaSessionCompat, playing: Boolean,
        title: String, artist: String, canNext: Boolean, canPrev: Boolean,
    ) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only when the lookup finds none.
        if (AndroidCompat.getNowPlayingChannel(nm) == null) nm.createNotificationChannel(AndroidCompat.createNowPlayingChannel())
        val builder = NotificationCompat.Builder(context, "xprs_media")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title.ifEmpty { "XPRS" })
            .setContentText(artist)
            .setOngoing(playing)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // Each button gets the next request code; for example previous, pause and next get 0, 1
        // and 2. The intents differ only in an extra, which PendingIntent matching ignores, so a
        // shared code would make the buttons overwrite each other's intent.
        var code = 0
        fun button(label: String, action: String) {
            val intent = Intent("com.quavilor.app.MEDIA_ACTION")
                .setClass(context, MediaActionReceiver::class.java)
                .putExtra("action", action)
            val pi = PendingIntent.getBroadcast(
                context, code++, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.addAction(0, label, pi)
        }
        if (canPrev) button("Previous", "previous")
        if (playing) button("Pause", "pause") else button("Play", "play")
        if (canNext) button("Next", "next")
        builder.setStyle(
            androidx.media.app.NotificationCompat.MediaStyle().setMediaSession(session.sessionToken),
        )
        val notification: Notification = builder.build()
        // A fixed id means each call replaces the previous notification rather than adding one.
        nm.notify(NOTIFICATION_ID, notification)
    }
}

/** The ids of the notifications that `notify` posted. */
object PostedNotifications {
    @JvmField val ids = HashSet<Int>()
}
