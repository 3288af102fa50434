/*
 * Acts as a two-argument function whose behavior is fixed by kind: one path finds the next
 * delimiter match as (index, length), the other answers Flutter method-channel calls for a
 * MainActivity. On the channel path, each recognized method sends exactly one reply through
 * result, either success or an "ARG" error. Null or unknown method names return false and send no
 * reply. Download methods drive DownloadForegroundService through start and stop intents, and file
 * methods turn local paths into content or document URIs before launching viewers.
 */
package app.text

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.quavilor.app.DownloadForegroundService
import com.quavilor.app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale

// kind 0: delimiter lookup for DelimitedRangesSequence; any other kind: method channel handler of MainActivity
class InstallMethodHandler(private val kind: Int, payload: Any?) : Function2<Any?, Any?, Any?> {
    private val payload = payload

    override fun invoke(a: Any?, b: Any?): Any? = when (kind) {
        0 -> findDelimiterRange(payload as List<String>, a as CharSequence, b as Int)
        else -> handleMethod(payload as MainActivity, a as MethodCall, b as MethodChannel.Result)
    }

    /**
     * Turns the matched delimiter string into its length, giving the (index, len) Pair that
     * DelimitedRangeIterator reads; no match gives null.
     */
    private fun findDelimiterRange(delims: List<String>, text: CharSequence, from: Int): Pair<Int, Int>? {
        val found = findDelimiter(delims, text, from) ?: return null
        val index = found.first
        val delim = found.second
        return Pair(index, delim.length)
    }

    /**
     * With one delimiter this is a plain indexOf. With several, it tests each position from start
     * to text.length and takes the first delimiter in list order that matches there, so list
     * order, not length, decides ties. For "a::b" with [":", "::"] from 0 it returns (1, ":").
     */
    private fun findDelimiter(delims: List<String>, text: CharSequence, from: Int): Pair<Int, String>? {
        if (delims.size == 1) {
            val delim = delims.single()
            val index = text.indexOf(delim, from)
            return if (index < 0) null else Pair(index, delim)
        }
        // Negative starts count as 0 and starts past the end give no match; the loop still tests
        // start == end, where only an empty delimiter can match.
        var start = if (from < 0) 0 else from
        val end = text.length
        if (start > end) return null
        while (true) {
            val match = delims.firstOrNull {
                if (text is String) text.regionMatches(start, it, 0, it.length)
                else text.regionMatches(start, it, 0, it.length)
            }
            if (match != null) return Pair(start, match)
            if (start == end) return null
            start++
        }
    }

    /**
     * The Boolean says whether the method name was recognized; missing-argument errors still
     * return true because a reply has already been sent through result.
     */
    private fun handleMethod(activity: MainActivity, call: MethodCall, result: MethodChannel.Result): Boolean {
        val method = call.method ?: return false
        when (method) {
            "openInstallPermissionSettings" -> {
                activity.openInstallPermissionSettings()
                result.success(true)
                return true
            }
            "canInstallPackages" -> {
                // canRequestPackageInstalls exists from API 26 on, so older devices report true
                // without a check.
                result.success(if (Build.VERSION.SDK_INT >= 26) activity.packageManager.canRequestPackageInstalls() else true)
                return true
            }
            "installApk" -> {
                // A missing filePath is answered with an "ARG" error and the call ends there;
                // otherwise the Boolean from installApk goes back to Dart.
                val path = call.argument<String>("filePath") ?: run {
                    result.error("ARG", "filePath required", null)
                    return true
                }
                result.success(activity.installApk(path))
                return true
            }
            "startDownloadService" -> {
                val text = call.argument<String>("text") ?: "Downloading update"
                ContextCompat.startForegroundService(
                    activity,
                    Intent(activity, DownloadForegroundService::class.java).putExtra("text", text)
                )
                result.success(true)
                return true
            }
            "updateDownloadProgress" -> {
                // Progress updates reuse startForegroundService with a fresh intent carrying text
                // and progress, so the service receives each update as another start command; a
                // missing progress is sent as 0.
                val p = call.argument<Int>("progress") ?: 0
                val text = call.argument<String>("status") ?: "Downloading…"
                ContextCompat.startForegroundService(
                    activity,
                    Intent(activity, DownloadForegroundService::class.java).putExtra("text", text)
                        .putExtra("progress", p)
                )
                result.success(true)
                return true
            }
            "stopDownloadService" -> {
                activity.stopService(Intent(activity, DownloadForegroundService::class.java))
                result.success(true)
                return true
            }
            "isIgnoringBatteryOptimizations" -> {
                val pm = activity.getSystemService("power") as PowerManager
                result.success(pm.isIgnoringBatteryOptimizations(activity.packageName))
                return true
            }
            "requestIgnoreBatteryOptimizations" -> {
                val pm = activity.getSystemService("power") as PowerManager
                // The per-package request screen is tried first; if starting it throws, the
                // general battery optimization settings screen is tried, and a second failure is
                // ignored.
                if (!pm.isIgnoringBatteryOptimizations(activity.packageName)) {
                    try {
                        activity.startActivity(
                            Intent(
                                "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                                Uri.parse("package:${activity.packageName}")
                            )
                        )
                    } catch (e: Exception) {
                        try {
                            activity.startActivity(Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"))
                        } catch (_: Exception) {
                        }
                    }
                }
                // The reply is true whenever this branch runs, whether or not a screen opened or
                // the app was already exempt.
                result.success(true)
                return true
            }
            "openFile" -> {
                val path = call.argument<String>("path") ?: run {
                    result.error("ARG", "path required", null)
                    return true
                }
                var ok = false
                try {
                    val file = File(path)
                    // A missing or empty file is reported as false without launching anything.
                    if (!file.exists() || file.length() == 0L) {
                        ok = false
                    } else {
                        if (file.extension.lowercase(Locale.ROOT) == "apk") {
                            ok = activity.installApk(path)
                        } else {
                            val mime = MimeTypeMap.getSingleton()
                                .getMimeTypeFromExtension(file.extension.lowercase(Locale.ROOT)) ?: "*/*"
                            // The file is shared through the app's FileProvider under the
                            // authority packageName + ".fileprovider"; a path outside its
                            // configured roots makes this throw, and the catch below turns that
                            // into false.
                            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
                            val intent = Intent("android.intent.action.VIEW")
                                .setDataAndType(uri, mime)
                                .addFlags(1)
                                .addFlags(268435456)
                            // A direct viewer is used when one resolves; otherwise a chooser is
                            // tried, and the reply is false only if neither resolves.
                            if (intent.resolveActivity(activity.packageManager) != null) {
                                activity.startActivity(intent)
                                ok = true
                            } else {
                                val chooser = Intent.createChooser(intent, file.name).addFlags(268435456)
                                if (chooser.resolveActivity(activity.packageManager) != null) {
                                    activity.startActivity(chooser)
                                    ok = true
                                } else {
                                    ok = false
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    ok = false
                }
                result.success(ok)
                return true
            }
            "openFolder" -> {
                val path = call.argument<String>("path") ?: run {
                    result.error("ARG", "path required", null)
                    return true
                }
                // Paths under primary shared storage become a document ID relative to its root, so
                // "/sdcard/Download/x" gives "primary:Download/x" and the root itself gives
                // "primary:". Other paths map to null and go straight to the root fallback.
                val docsRelPath = when {
                    path.startsWith("/storage/emulated/0/") -> path.removePrefix("/storage/emulated/0/")
                    path.startsWith("/sdcard/") -> path.removePrefix("/sdcard/")
                    path == "/storage/emulated/0" || path == "/sdcard" -> ""
                    else -> null
                }
                var ok = false
                // Document URIs are only tried on API 26 and above, so older devices always get
                // false.
                if (docsRelPath != null && Build.VERSION.SDK_INT >= 26) {
                    try {
                        val docUri = DocumentsContract.buildDocumentUri(
                            "com.android.externalstorage.documents",
                            "primary:$docsRelPath"
                        )
                        activity.startActivity(
                            Intent("android.intent.action.VIEW")
                                .setDataAndType(docUri, "vnd.android.document/directory")
                                .addFlags(1)
                                .addFlags(268435456)
                                .addFlags(2)
                        )
                        ok = true
                    } catch (e: Exception) {
                        ok = false
                    }
                }
                // Fall back to the root of primary storage
                if (!ok && Build.VERSION.SDK_INT >= 26) {
                    // Reached when the path could not be mapped or the folder view could not be
                    // started; it opens the primary storage root instead.
                    try {
                        val rootUri = DocumentsContract.buildRootUri(
                            "com.android.externalstorage.documents",
                            "primary"
                        )
                        activity.startActivity(
                            Intent("android.intent.action.VIEW")
                                .setData(rootUri)
                                .addFlags(268435456)
                        )
                        ok = true
                    } catch (e: Exception) {
                        ok = false
                    }
                }
                result.success(ok)
                return true
            }
            else -> return false
        }
    }
}
