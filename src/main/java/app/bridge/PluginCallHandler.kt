package app.bridge

import android.app.DownloadManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaMetadata
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.quavilor.app.BgService
import com.quavilor.app.R
import com.quavilor.app.XprsApplication
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.IOException

/**
 * Method-channel handler. [kind] selects which set of calls this services:
 *  0 = system, notifications and media; 1 = updates; any other value = USB serial.
 */
class PluginCallHandler(val context: Context, val kind: Int) : MethodChannel.MethodCallHandler {

    /**
     * Dispatches on kind first and then on call.method. In the system and serial groups an unknown
     * method gets notImplemented, while the update group hands unknown methods to a UI handler.
     * Most branches reply before they return. requestPermission instead stores the result to be
     * answered later, and the serial open, write, read and transact branches pass the result to
     * executor tasks that answer it after this method has returned.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        when (kind) {
            0 -> {
                val context = context
                when (call.method) {
                    // Device API level.
                    "sdkInt" -> result.success(Build.VERSION.SDK_INT)
                    "dartReady" -> {
                        // Sets a shared flag on XprsApplication. The call reads no arguments and
                        // always replies true.
                        XprsApplication.dartReady = true
                        result.success(true)
                    }
                    // Foreground service toggled by the Dart runtime.
                    "start" -> {
                        // A missing text argument falls back to the default, so the service always
                        // receives a non-null text extra.
                        val text = call.argument<String>("text") ?: "Running in background"
                        val intent = Intent(context, BgService::class.java).putExtra("text", text)
                        // A refused start reports false instead of throwing.
                        if (runCatching { ContextCompat.startForegroundService(context, intent); true }
                                .onFailure { Log.w("BgBridge", "foreground service refused: ${it.message}") }
                                .getOrDefault(false)) result.success(true)
                        else result.success(false)
                    }
                    "stop" -> {
                        // Replies true whether or not the service was running.
                        context.stopService(Intent(context, BgService::class.java))
                        result.success(true)
                    }
                    // Stores the power tier and hands it to the running service, if any.
                    "power.tier" -> {
                        // The tier is stored on BgService even when no instance exists. applyTier
                        // is posted to the instance's handler, so the reply true is sent before
                        // applyTier has run.
                        val tier = call.argument<String>("tier") ?: "active"
                        BgService.tier = tier
                        val service = BgService.instance
                        if (service != null) service.handler.post { service.applyTier(tier) }
                        result.success(true)
                    }
                    "notify" -> {
                        // Default id: current time masked to a non-negative int.
                        val id = call.argument<Int>("id") ?: (System.currentTimeMillis() and 0x7fffffffL).toInt()
                        val title = call.argument<String>("title") ?: "XPRS"
                        val body = call.argument<String>("body")
                        val wapp = call.argument<String>("wapp")
                        val convo = call.argument<String>("convo")
                        val view = call.argument<String>("view")
                        val nm = context.getSystemService(NotificationManager::class.java)
                        if (nm != null) {
                            // Create the channel on first use.
                            if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel("aurora_events") == null) {
                                val ch = android.app.NotificationChannel("aurora_events", "Messages", NotificationManager.IMPORTANCE_HIGH)
                                ch.enableVibration(true)
                                nm.createNotificationChannel(ch)
                            }
                            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
                            if (launch != null && !wapp.isNullOrEmpty()) {
                                val deep = Uri.Builder().scheme("xprs").authority("open")
                                    .appendQueryParameter("wapp", wapp)
                                    .apply {
                                        if (!convo.isNullOrEmpty()) appendQueryParameter("convo", convo)
                                        if (!view.isNullOrEmpty()) appendQueryParameter("view", view)
                                    }.build()
                                launch.action = Intent.ACTION_VIEW
                                launch.data = deep
                            }
                            // The notification id is also the request code, so notifications with
                            // different ids get separate PendingIntents. FLAG_IMMUTABLE stops the
                            // receiving side from altering the intent.
                            val pi = launch?.let {
                                PendingIntent.getActivity(
                                    context, id, it,
                                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                                )
                            }
                            val n = NotificationCompat.Builder(context, "aurora_events")
                            n.setContentTitle(title)
                            if (!body.isNullOrEmpty()) n.setContentText(body)
                            n.setSmallIcon(R.drawable.ic_notification)
                            n.setAutoCancel(true)
                            n.priority = 1
                            if (pi != null) n.setContentIntent(pi)
                            val notification = n.build()
                            // The id is recorded under a lock on the collection itself, the same
                            // lock that notify_clear takes before it empties the collection.
                            synchronized(PostedNotifications.ids) {
                                PostedNotifications.ids.add(id)
                            }
                            nm.notify(
                                listOf("xprs", wapp ?: "", convo ?: "", view ?: "").joinToString("\u0001"),
                                id, notification,
                            )
                        }
                        // Replies true even when NotificationManager is unavailable and nothing
                        // was posted.
                        result.success(true)
                    }
                    "notify_seen" -> {
                        // Opening a conversation/view clears its notifications. Matches the
                        // structured tag (xprs, wapp, convo, view joined by \u0001).
                        val wapp = call.argument<String>("wapp") ?: ""
                        val convo = call.argument<String>("convo")
                        val view = call.argument<String>("view")
                        val all = call.argument<Boolean>("all") ?: false
                        val nm = context.getSystemService(NotificationManager::class.java)
                        // An empty or missing wapp cancels nothing and still replies true.
                        if (wapp.isNotEmpty() && nm != null) {
                            nm.activeNotifications.forEach { sbn ->
                                val tag = sbn.tag ?: return@forEach
                                val p = tag.split("\u0001")
                                // Tags not built in the notify format are skipped: those with no
                                // tag, a field count other than four, or a different wapp.
                                if (p.size != 4 || p[0] != "xprs" || p[1] != wapp) return@forEach
                                val convoTag = p[2];
                                val viewTag = p[3]
                                // A non-empty convo field takes precedence over view. A tag with
                                // convo "42" and view "inbox" is judged only by convo, so a call
                                // with convo "42" cancels it and a call with only view "inbox"
                                // does not. When all is true, every tag for the wapp is cancelled.
                                val match = when {
                                    all -> true
                                    convoTag.isNotEmpty() -> convoTag == (convo ?: "")
                                    viewTag.isNotEmpty() -> viewTag == (view ?: "")
                                    else -> true  // account-wide
                                }
                                if (match) nm.cancel(sbn.tag, sbn.id)
                            }
                        }
                        result.success(true)
                    }
                    "media.update" -> synchronized(MediaBridge) {
                        val state = call.argument<String>("state") ?: "playing"
                        val title = call.argument<String>("title") ?: ""
                        val artist = call.argument<String>("artist") ?: ""
                        // Numbers from Dart are read as Number and widened to Long, so both Int
                        // and Long arguments are accepted.
                        val durationMs = call.argument<Number>("durationMs")?.toLong() ?: 0L
                        val positionMs = call.argument<Number>("positionMs")?.toLong() ?: 0L
                        val canNext = call.argument<Boolean>("canNext") ?: false
                        val canPrev = call.argument<Boolean>("canPrev") ?: false
                        val app = context.applicationContext
                        // The session is created only once, on the application context, and is
                        // kept in MediaBridge for later calls. Handler() ties the session
                        // callbacks to the looper of the thread that runs this call.
                        if (MediaBridge.session == null) {
                            val created = MediaSessionCompat(app, "xprs")
                            created.setCallback(MediaSessionController(0), Handler())
                            created.isActive = true
                            MediaBridge.session = created
                        }
                        val ms = MediaBridge.session ?: return@synchronized
                        // A session that media.stop deactivated is active again for this update.
                        ms.isActive = true
                        val playing = state == "playing"
                        // Playback takes audio focus.
                        if (playing) MediaBridge.requestAudioFocus(app)

                        val md = MediaMetadataCompat.Builder()
                        md.putString("android.media.metadata.TITLE", title.ifEmpty { "XPRS" })
                        md.putString("android.media.metadata.ARTIST", artist)
                        // Non-positive values are clamped, so a duration of -1 is stored as 0. The
                        // same clamp is applied to the position below.
                        val duration = if (durationMs > 0L) durationMs else 0L
                        md.putLong("android.media.metadata.DURATION", duration)
                        ms.setMetadata(md.build())

                        // Stop, play, pause and play/pause are always offered. The skip actions
                        // are added only when canNext or canPrev is true.
                        var actions = PlaybackStateCompat.ACTION_STOP or
                                PlaybackStateCompat.ACTION_PLAY or
                                PlaybackStateCompat.ACTION_PAUSE or
                                PlaybackStateCompat.ACTION_PLAY_PAUSE
                        if (canNext) actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        if (canPrev) actions = actions or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        // Any state other than "playing", including an unknown string, is reported
                        // as paused.
                        val stateCode =
                            if (playing) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
                        val posMs = if (positionMs > 0L) positionMs else 0L
                        // A speed of 1 together with the elapsedRealtime timestamp lets
                        // controllers advance the shown position from posMs while playing.
                        ms.setPlaybackState(PlaybackStateCompat.Builder()
                            .setState(stateCode, posMs, 1f, SystemClock.elapsedRealtime())
                            .setActions(actions).build())

                        // showNotification receives the raw title, while the metadata above
                        // replaced an empty title with "XPRS".
                        MediaBridge.showNotification(app, ms, playing, title, artist, canNext, canPrev)
                    }.let { result.success(true) }
                    "media.stop" -> synchronized(MediaBridge) { // Teardown: abandon focus, deactivate the session, drop the notification.
                        val app = context.applicationContext
                        // Focus is abandoned only while MediaBridge records it as held. On API 26
                        // and up the stored focus request is used; older versions use the
                        // deprecated call with no listener. The flag is reset only when an
                        // audioManager exists.
                        if (MediaBridge.hasAudioFocus) {
                            MediaBridge.audioManager?.let { am ->
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    MediaBridge.focusRequest?.let { am.abandonAudioFocusRequest(it) }
                                } else {
                                    @Suppress("DEPRECATION") am.abandonAudioFocus(null)
                                }
                                MediaBridge.hasAudioFocus = false
                            }
                        }
                        // The session is deactivated but kept, so the next media.update reuses it
                        // and reactivates it.
                        MediaBridge.session?.let { it.isActive = false }
                        app.getSystemService(NotificationManager::class.java)
                            ?.cancel(7002)
                    }.let { result.success(true) }
                    "notify_clear" -> {
                        // Replies true whether or not NotificationManager is available.
                        val nm = context.getSystemService(NotificationManager::class.java)
                        if (nm != null) {
                            synchronized(PostedNotifications.ids) {
                                PostedNotifications.ids.clear()
                            }
                            // Only this app's own id range, never a message's.
                            nm.activeNotifications
                                .filter { it.id in 9000 until 9100 }
                                .forEach { nm.cancel(it.tag, it.id) }
                            // cancel(id) matches only notifications posted without a tag. The
                            // tagged notifications in the same id range are reached by the
                            // filtered pass above.
                            for (id in 9000 until 9100) nm.cancel(id)
                        }
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
            1 -> handleUpdateCall(call, result)
            else -> {
                val context = context
                // The device name is read once here and is shared by every serial method below.
                val deviceName = call.argument<String>("deviceName")
                fun ok() = result.success(true)
                fun fail(code: String, msg: String) = result.error(code, msg, null)
                // Only looks up a port that is already in ports; it never opens a device. On a
                // missing name or missing port it sends the error reply itself and returns null,
                // so callers only need to return.
                fun open(name: String?): SerialPort? =
                    if (name == null) { fail("INVALID_ARGUMENT", "deviceName required"); null }
                    else UsbPermissionRegistry.ports[name].also {
                        if (it == null) fail("NOT_OPEN", "device not open")
                    }
                when (call.method) {
                    "listDevices" -> {
                        val mgr = UsbPermissionRegistry.usbManager(context)
                        // A missing UsbManager yields an empty list rather than an error.
                        if (mgr == null) { result.success(emptyList<Any?>()); return }
                        // Only devices for which driverFor finds a driver are listed. serialNumber
                        // is read only with permission, and a SecurityException also gives null,
                        // so a device without permission reports serialNumber null and
                        // hasPermission false.
                        result.success(mgr.deviceList.values
                            .filter { UsbPermissionRegistry.driverFor(it) != null }
                            .map { d ->
                                mapOf(
                                    "deviceName" to d.deviceName, "vendorId" to d.vendorId,
                                    "productId" to d.productId,
                                    "manufacturerName" to d.manufacturerName,
                                    "productName" to d.productName,
                                    "serialNumber" to try {
                                        if (mgr.hasPermission(d)) d.serialNumber else null
                                    } catch (_: SecurityException) { null },
                                    "hasPermission" to mgr.hasPermission(d),
                                )
                            })
                    }
                    "hasPermission" -> {
                        val mgr = UsbPermissionRegistry.usbManager(context)
                        // A missing name, an unknown device or a missing manager all give false
                        // rather than an error.
                        val dev = deviceName?.let { mgr?.deviceList?.get(it) }
                        result.success(dev != null && mgr != null && mgr.hasPermission(dev))
                    }
                    "requestPermission" -> {
                        if (deviceName == null) { fail("INVALID_ARGUMENT", "deviceName required"); return }
                        val mgr = UsbPermissionRegistry.usbManager(context)
                        val dev = mgr?.deviceList?.get(deviceName)
                        if (mgr == null || dev == null) { fail("NOT_FOUND", "no device $deviceName"); return }
                        // If permission is already granted, the call replies at once and nothing
                        // is stored as pending.
                        if (mgr.hasPermission(dev)) { ok(); return }
                        // No reply is sent here. The stored result is left pending and keyed by
                        // device name. While one is pending, a second request is refused.
                        if (UsbPermissionRegistry.pendingByName.putIfAbsent(deviceName, result) != null) { fail("PENDING", "permission request pending for $deviceName"); return }
                        // On API 31 and up FLAG_MUTABLE lets the system add the grant result to
                        // the broadcast. setPackage limits delivery to this app.
                        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
                        val intent = Intent("com.quavilor.app.USB_PERMISSION")
                            .setPackage(context.packageName)
                            .putExtra("device", dev)
                        // Every request uses request code 0, so FLAG_UPDATE_CURRENT rewrites the
                        // device extra of one shared PendingIntent to the latest device.
                        mgr.requestPermission(dev, PendingIntent.getBroadcast(context, 0, intent, flags))
                    }
                    "open" -> {
                        if (deviceName == null) { fail("INVALID_ARGUMENT", "deviceName required"); return }
                        val baud = call.argument<Int>("baudRate") ?: 115200
                        val mgr = UsbPermissionRegistry.usbManager(context)
                        val dev = mgr?.deviceList?.get(deviceName)
                        if (mgr == null || dev == null) { fail("NOT_FOUND", "no device $deviceName"); return }
                        // A name already in ports gets ok without reopening. This check comes
                        // before the permission check, and the baud argument is then not applied.
                        if (UsbPermissionRegistry.ports.containsKey(deviceName)) { ok(); return }
                        if (!mgr.hasPermission(dev)) { fail("PERMISSION_DENIED", "no permission for $deviceName"); return }
                        val chiptype = UsbPermissionRegistry.driverFor(dev)
                        if (chiptype == null) {
                            // Only devices with a known serial driver are handled.
                            fail("NOT_SUPPORTED", "not a serial device this app drives")
                            return
                        }
                        // Opening runs on the executor. The port is stored in ports only on
                        // success, and the reply goes through the OnMain helpers because it is
                        // sent from the executor thread.
                        UsbPermissionRegistry.executor.execute {
                            val port = runCatching {
                                // A null connection is turned into an exception, so it takes the
                                // same OPEN_FAILED path as a driver failure.
                                val conn = mgr.openDevice(dev) ?: error("openDevice returned null")
                                chiptype.openWith(dev, conn, baud)
                            }.getOrElse {
                                result.errorOnMain("OPEN_FAILED", "open failed: ${it.message}")
                                return@execute
                            }
                            UsbPermissionRegistry.ports[deviceName] = port
                            result.successOnMain(true)
                        }
                    }
                    "close" -> {
                        // Replies true even without a device name or an open port.
                        if (deviceName != null) UsbPermissionRegistry.close(deviceName)
                        ok()
                    }
                    "write" -> {
                        val data = call.argument<ByteArray>("data")
                        if (deviceName == null || data == null) {
                            fail("INVALID_ARGUMENT", "deviceName and data required"); return
                        }
                        val port = open(deviceName) ?: return
                        // writeSerial receives result and sends the reply itself from the
                        // executor.
                        UsbPermissionRegistry.executor.execute {
                            port.writeSerial(data, deviceName, result)
                        }
                    }
                    "read" -> {
                        if (deviceName == null) { fail("INVALID_ARGUMENT", "deviceName required"); return }
                        val max = call.argument<Int>("maxBytes") ?: 4096
                        val timeoutMs = call.argument<Int>("timeoutMs") ?: 1000
                        val port = open(deviceName) ?: return
                        UsbPermissionRegistry.executor.execute {
                            try {
                                // A fresh buffer of maxBytes is allocated on each call, and only
                                // the n bytes read are returned. With max 4096 and n 10, the reply
                                // is 10 bytes; a negative n returns an empty array, not an error.
                                val buf = ByteArray(max)
                                val n = port.read(buf, timeoutMs)
                                result.successOnMain(if (n >= 0) buf.copyOf(n) else ByteArray(0))
                            } catch (e: IOException) {
                                // Only IOException is turned into IO_ERROR here.
                                result.errorOnMain("IO_ERROR", "read failed: ${e.message}")
                            }
                        }
                    }
                    "transact" -> {
                        // Sends one frame and collects the response.
                        val data = call.argument<ByteArray>("data")
                        val timeoutMs = call.argument<Int>("timeoutMs") ?: 1000
                        if (deviceName == null || data == null) {
                            fail("INVALID_ARGUMENT", "deviceName and data required"); return
                        }
                        val port = open(deviceName) ?: return
                        UsbPermissionRegistry.executor.execute {
                            // The single-frame overload of transactAurora receives the frame, the
                            // timeout and result, and sends the reply itself.
                            port.transactAurora(data, deviceName, timeoutMs, result)
                        }
                    }
                    "transactMany" -> {
                        // Sends several frames in one call and collects every response.
                        val frames = call.argument<List<ByteArray>>("frames")
                        val timeoutMs = call.argument<Int>("timeoutMs") ?: 1000
                        if (deviceName == null || frames == null) {
                            fail("INVALID_ARGUMENT", "deviceName and frames required"); return
                        }
                        val port = open(deviceName) ?: return
                        UsbPermissionRegistry.executor.execute {
                            // The list overload receives every frame with one shared timeout and
                            // sends the reply itself.
                            port.transactAurora(frames, deviceName, timeoutMs, result)
                        }
                    }
                    "setDTR" -> {
                        val v = call.argument<Boolean>("value") ?: false
                        // withPort receives the possibly null deviceName together with result, so
                        // the missing-name and not-open replies are left to it.
                        UsbPermissionRegistry.withPort(deviceName, result) { it.setDtr(v) }
                    }
                    "setRTS" -> {
                        val v = call.argument<Boolean>("value") ?: false
                        UsbPermissionRegistry.withPort(deviceName, result) { it.setRts(v) }
                    }
                    "setBaudRate" -> {
                        val b = call.argument<Int>("baud") ?: 115200
                        // The new speed is applied first, and the hardware buffers are purged
                        // after it. A missing baud argument falls back to 115200.
                        UsbPermissionRegistry.withPort(deviceName, result) {
                            it.setParameters(b)
                            it.purgeHwBuffers()
                        }
                    }
                    "flush" -> {
                        UsbPermissionRegistry.withPort(deviceName, result) { it.purgeHwBuffers() }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * Serves kind 1. Missing arguments give an ARG error. DownloadManager failures are caught and
     * become a neutral reply: -1, "unknown" or true. Every known method replies before it returns.
     */
    private fun handleUpdateCall(call: MethodCall, result: MethodChannel.Result) {
        val context = context
        when (call.method) {
            "enqueueDownload" -> {
                val url = call.argument<String>("url")
                val filename = call.argument<String>("filename")
                if (url == null || filename == null) {
                    result.error("ARG", "url and filename required", null); return
                }
                val title = call.argument<String>("title") ?: "XPRS update"
                // Any exception from the file delete, URL parsing or the DownloadManager calls is
                // logged and yields id -1 instead of a channel error, so Dart has to check for -1.
                val id = try {
                    // Remove an earlier file of the same name first.
                    val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    File(dir, filename).takeIf { it.exists() }?.delete()
                    val req = DownloadManager.Request(Uri.parse(url))
                        .setTitle(title)
                        .setDescription(filename)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filename)
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(true)
                        .addRequestHeader("User-Agent", "xprs-updater")
                    // The cast throws if the service is missing, and the catch below turns that
                    // into -1.
                    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    dm.enqueue(req)
                } catch (e: Exception) {
                    Log.e("UpdateBridge", "enqueueDownload failed: ${e.message}")
                    -1L
                }
                result.success(id)
            }

            "queryDownload" -> {
                // A missing id replies with the ARG error and leaves the branch through the return
                // in the elvis.
                val id = (call.argument<Number>("id"))?.toLong()
                    ?: return result.error("ARG", "id required", null)
                var statusStr = "unknown"
                var downloaded = 0L
                var total = 0L
                var localPath: String? = null
                var reason = 0
                var found = false
                var cursor: Cursor? = null
                // A query that throws or finds no row leaves found false, so the reply carries
                // only the status.
                try {
                    val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    cursor = dm.query(DownloadManager.Query().setFilterById(id))
                    if (cursor != null && cursor.moveToFirst()) {
                        val st = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                        total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                        reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                        if (st == DownloadManager.STATUS_SUCCESSFUL) {
                            val uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))
                            localPath = uri?.let { Uri.parse(it).path }
                        }
                        statusStr = when (st) {
                            DownloadManager.STATUS_SUCCESSFUL -> "success"
                            DownloadManager.STATUS_FAILED -> "failed"
                            DownloadManager.STATUS_PAUSED -> "paused"
                            DownloadManager.STATUS_PENDING -> "pending"
                            DownloadManager.STATUS_RUNNING -> "running"
                            else -> "unknown"
                        }
                        found = true
                    }
                } catch (_: Exception) {
                } finally {
                    // The cursor is closed in finally, whether or not reading a column threw.
                    cursor?.close()
                }
                // An unknown id or a failed query reports only the status.
                if (found) {
                    result.success(mapOf(
                        "status" to statusStr, "downloaded" to downloaded,
                        "total" to total, "localPath" to localPath, "reason" to reason,
                    ))
                } else {
                    result.success(mapOf("status" to "unknown"))
                }
            }

            "removeDownload" -> {
                // Replies true whether the id was missing, the removal worked, or the removal
                // threw.
                val id = (call.argument<Number>("id"))?.toLong()
                if (id != null) {
                    try {
                        val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        dm.remove(id)
                    } catch (_: Exception) {
                    }
                }
                result.success(true)
            }

            "getCurrentApkPath" -> result.success(context.applicationInfo.sourceDir)

            "installerPackage" -> result.success(UpdateBridge.getInstallerPackage(context))

            // Opens the app's store listing. Tries each known store client (market://)
            // and returns which one handled it, "web" for the browser fallback, or null.
            "openFdroid" -> {
                val pkg = context.packageName
                // The installing store is tried first.
                val others = UpdateBridge.trustedInstallers
                    .sortedWith(MatchFirstComparator(UpdateBridge.getInstallerPackage(context)))
                val marketUri = Uri.parse("market://details?id=$pkg")
                var openedVia: String? = null
                // The loop stops at the first client that both resolves the market intent and
                // starts without an exception. A client that resolves but throws is logged, and
                // the next one is tried.
                for (p in others) {
                    // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that may not
                    // be an Activity.
                    val intent = Intent(Intent.ACTION_VIEW, marketUri).setPackage(p).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    if (intent.resolveActivity(context.packageManager) != null) {
                        try { context.startActivity(intent); openedVia = p; break } catch (e: Exception) {
                            Log.w("UpdateBridge", "openFdroid: $p refused: ${e.message}")
                        }
                    }
                }
                if (openedVia == null) {
                    // No store client took it; try the f-droid.org package page in a browser.
                    try {
                        val https = Intent(Intent.ACTION_VIEW, Uri.parse("https://f-droid.org/packages/$pkg/"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(https)
                        openedVia = "web"
                    } catch (e: Exception) {
                        Log.w("UpdateBridge", "openFdroid: no browser either: ${e.message}")
                    }
                }
                // The reply is the package name of the store client that opened, "web" for the
                // browser, or null when neither worked.
                result.success(openedVia)
            }

            "getSupportedAbis" -> {
                // SUPPORTED_ABIS lists the ABIs in the device's order of preference, and that
                // order is kept in the list.
                val abis = android.os.Build.SUPPORTED_ABIS
                result.success(abis.toList())
            }

            else -> {
                // Any other call goes to the handler registered by the foreground Activity.
                // No handler, or one that declines, gives an explicit error.
                val ui = UpdateBridge.pluginHolder
                // The holder is invoked as a function. Only a return value equal to true ends the
                // branch; false, null or any other value falls through to NO_UI.
                if (ui != null && ui(call, result) == true) return
                result.error("NO_UI", "${call.method} needs a foreground Activity", null)
            }
        }
    }
}
