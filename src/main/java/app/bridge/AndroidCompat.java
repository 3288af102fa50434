/*
 * Static one-call helpers over NotificationManager, ColorSpace, AudioManager, Context and View
 * that keep no state; callers supply the manager, context or view. Channel ids are literal
 * strings, so a create helper and its matching get helper stay paired only while both spell the id
 * the same way.
 */
package app.bridge;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.view.View;

// Thin wrappers around newer platform APIs.
public abstract class AndroidCompat {

   /**
    * IMPORTANCE_LOW lets the channel's notifications show without sound.
    */
   public static NotificationChannel createNowPlayingChannel() {
      return new NotificationChannel("xprs_media",
            "Now playing", NotificationManager.IMPORTANCE_LOW);
   }

   public static NotificationChannel getNowPlayingChannel(NotificationManager nm) {
      // Returns null while no channel with this id exists.
      return nm.getNotificationChannel("xprs_media");
   }

   /**
    * Deletes by id; the aurora ids are never created in this class.
    */
   public static void deleteAuroraUpdatesChannel(NotificationManager nm) {
      nm.deleteNotificationChannel("aurora_updates");
   }

   public static void deleteAuroraMediaChannel(NotificationManager nm) {
      nm.deleteNotificationChannel("aurora_media");
   }

   public static NotificationChannel createUpdatesChannel() {
      return new NotificationChannel(
            "xprs_updates",
            "Updates",
            NotificationManager.IMPORTANCE_LOW
      );
   }

   public static NotificationChannel getUpdatesChannel(NotificationManager nm) {
      return nm.getNotificationChannel("xprs_updates");
   }

   public static ColorSpace getSrgbColorSpace() {
      return ColorSpace.get(ColorSpace.Named.SRGB);
   }

   public static AudioFocusRequest.Builder createAudioFocusRequestBuilder() {
      // AUDIOFOCUS_GAIN asks for focus of unspecified length; the caller still has to finish and
      // build the request.
      return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
   }

   public static void deleteAuroraDownloadChannel(NotificationManager nm) {
      nm.deleteNotificationChannel("aurora_download");
   }

   public static void registerExportedReceiver(
         android.content.Context ctx,
         SystemEventReceiver rx,
         IntentFilter filter) {
      // RECEIVER_EXPORTED lets broadcasts sent by other apps reach rx.
      ctx.registerReceiver(rx, filter, Context.RECEIVER_EXPORTED);
   }

   public static void abandonAudioFocus(AudioManager am, AudioFocusRequest req) {
      // req must be the same request object that was used to gain focus.
      am.abandonAudioFocusRequest(req);
   }

   public static void setAutofillImportant(View wrapper) {
      wrapper.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
   }
}
