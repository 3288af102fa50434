/*
 * Handles Flutter's deferred-component method channel and provides helpers that serialize string
 * lists and find native libraries inside the app's APKs. The constructor's integer kind chooses
 * which branch decodeStringList, encodeStringList and onMethodCall take. The messenger constructor
 * makes a second, kind-14 instance and registers it as the channel's call handler, so channel
 * calls reach onMethodCall with kind 14. The companion's getApkPaths supplies the base APK path
 * followed by any split APK paths, and findNativeLibraryEntry and listAbis both search that list.
 */
package app.deferred

import A0.FlowSource
import A0.FlutterInjector
import android.content.Context
import android.util.Base64
import android.view.accessibility.AccessibilityNodeInfo
import d1.BinaryMessenger
import d1.BinaryReply
import l1.ZipLookup
import m1.BinaryMessageHandler
import m1.BleBridge
import m1.MethodCall
import m1.MethodCallHandler
import m1.MethodChannel
import m1.w_2
import Q0.MethodChannelResult
import r.ProcessGuard
import r.WorkerPool
import r1.LookAheadObjectInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.ObjectOutputStream
import java.nio.ByteBuffer
import java.util.regex.Pattern
import java.util.zip.ZipFile

class DeferredComponentHelper(val kind: Int) :
    BinaryMessageHandler,
    MethodCallHandler,
    m.ActiveChangeListener {

    constructor(kind: Int, owner: Any?) : this(kind)

    constructor() : this(6) {
        ProcessGuard(0)
        WorkerPool()
    }

    /**
     * This instance gets kind 15, while the kind-14 helper built on the next line is the one that
     * receives calls on the "flutter/deferredcomponent" channel.
     */
    constructor(b: BinaryMessenger) : this(15) {
        val l = DeferredComponentHelper(14, this)
        MethodChannel(b, "flutter/deferredcomponent", BleBridge.codec).setMethodCallHandler(l)
        FlutterInjector.instance()
        HashMap<Any, Any>()
    }

    private fun ignoreResult(o: MethodCall?, m: MethodChannelResult?) {}

    override fun canHandle(component: m.Component?): Boolean {
        return false
    }

    fun populateNodeInfo(
        info: AccessibilityNodeInfo?,
        node: io.flutter.view.m_2?
    ) {}

    /**
     * Base64 flag 0 is DEFAULT. Kind 18 wraps IOException and ClassNotFoundException in
     * RuntimeException and returns the list as read, including non-String elements. Other kinds
     * let those exceptions propagate and throw if the decoded object is null.
     */
    fun decodeStringList(value: String?): List<*>? {
        when (kind) {
            18 -> {
                return try {
                    val raw = Base64.decode(value, 0)
                    val input = LookAheadObjectInputStream(ByteArrayInputStream(raw))
                    input.readObject() as List<*>?
                } catch (e: IOException) {
                    throw RuntimeException(e)
                } catch (e: ClassNotFoundException) {
                    throw RuntimeException(e)
                }
            }
            else -> {
                val raw = Base64.decode(value, 0)
                val input = LookAheadObjectInputStream(ByteArrayInputStream(raw))
                val decoded = input.readObject() as List<*>
                // Only the String elements of the decoded list are kept
                return decoded.mapNotNull { it as? String }
            }
        }
    }

    /**
     * Writes the whole list as one Java-serialized object and Base64-encodes it with DEFAULT
     * flags, which makes it the counterpart of decodeStringList. Kind 18 wraps IOException in
     * RuntimeException, and other kinds rethrow it as declared.
     */
    @Throws(IOException::class)
    fun encodeStringList(strings: List<*>?): String {
        when (kind) {
            18 -> {
                return try {
                    val out = ByteArrayOutputStream()
                    val stream = ObjectOutputStream(out)
                    stream.writeObject(strings)
                    // The flush pushes buffered object data into out before toByteArray reads it,
                    // so the encoded text holds the complete object.
                    stream.flush()
                    Base64.encodeToString(out.toByteArray(), 0)
                } catch (e: IOException) {
                    throw RuntimeException(e)
                }
            }
            else -> {
                val out = ByteArrayOutputStream()
                val stream = ObjectOutputStream(out)
                stream.writeObject(strings)
                stream.flush()
                return Base64.encodeToString(out.toByteArray(), 0)
            }
        }
    }

    override fun onMessage(buffer: ByteBuffer?, reply: BinaryReply?) {
        // The reply is not used.
        w_2.c(buffer)
    }

    override fun onMethodCall(
        result: MethodCall?,
        reply: MethodChannelResult
    ) {
        // Kind 13 and unlisted kinds answer with success(null). Kind 14, the instance the
        // messenger constructor registers, returns without calling reply.
        when (kind) {
            13 -> reply.success(null)
            14 -> {}
            else -> reply.success(null)
        }
    }

    override fun onActiveChanged(active: m.Component?, changed: Boolean) {}

    companion object {
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            // A null argument does nothing, and an IOException thrown by close is discarded.
            if (closeable == null) return
            try { closeable.close() } catch (ignored: IOException) {}
        }

        @JvmStatic
        fun findNativeLibraryEntry(
            context: Context,
            abis: Array<String>,
            libraryName: String,
            logger: FlowSource
        ): ZipLookup? {
            // APKs are searched in getApkPaths order, and ABIs are tried in array order, so
            // earlier ABIs take priority. With abis arm64-v8a and armeabi-v7a and the name
            // libapp.so, lib/arm64-v8a/libapp.so is tried first. The first match is returned with
            // its ZipFile still open, and null is returned if no APK has the library.
            val apkPaths = getApkPaths(context)
            for (apkPath in apkPaths) {
                var zipFile: ZipFile? = null
                // Opening the APK is attempted up to five times
                var openAttempts = 0
                // Mode 1 is ZipFile.OPEN_READ. A successful open breaks out of the loop, and an
                // APK that fails all five tries is skipped.
                while (openAttempts < 5) {
                    try { zipFile = ZipFile(File(apkPath), 1); break } catch (ignored: IOException) { }
                    openAttempts++
                }
                if (zipFile == null) continue
                var entryAttempts = 0
                // Each pass repeats the same entry lookups over every ABI.
                while (entryAttempts < 5) {
                    for (abi in abis) {
                        val entryPath = ("lib" + File.separatorChar + abi + File.separatorChar + libraryName)
                        logger.log("Looking for %s in APK %s...", entryPath, apkPath)
                        val entry = zipFile.getEntry(entryPath)
                        if (entry != null) {
                            val lookup = ZipLookup(11)
                            // The zip is not closed here, because the returned lookup needs its
                            // entry to stay readable.
                            lookup.zipFile = zipFile
                            lookup.zipEntry = entry
                            return lookup
                        }
                    }
                    entryAttempts++
                }
                // The zip is closed only when no ABI matched in this APK.
                try { zipFile.close() } catch (ignored: IOException) { }
            }
            return null
        }

        @JvmStatic
        fun listAbis(context: Context, libraryName: String): Array<String> {
            // Matches lib/<abi>/<libraryName> and captures the ABI directory
            val pattern = Pattern.compile(
                "lib${File.separatorChar}([^\\${File.separatorChar}]*)${File.separatorChar}$libraryName"
            )
            // The set merges duplicates, so an ABI present in both the base and a split APK
            // appears once, and the order of the result is not fixed.
            val abis = HashSet<String>()
            getApkPaths(context).forEach { apkPath ->
                var zipFile: ZipFile? = null
                // Unlike findNativeLibraryEntry, listAbis makes one open attempt per APK and skips
                // any that fails.
                try { zipFile = ZipFile(File(apkPath), 1) } catch (ignored: IOException) { }
                zipFile ?: return@forEach
                val entries = zipFile.entries()
                while (entries.hasMoreElements()) {
                    val entryPath = entries.nextElement().name
                    val matcher = pattern.matcher(entryPath!!)
                    // The captured group cannot contain a separator, so lib/x/y/<libraryName> does
                    // not match.
                    if (matcher.matches()) abis.add(matcher.group(1)!!)
                }
                zipFile.close()
            }
            return abis.toTypedArray()
        }

        @JvmStatic
        fun getApkPaths(context: Context): Array<String> {
            // If splitSourceDirs is null or empty, only sourceDir is returned. With two splits,
            // the result has three paths, with the base APK at index 0.
            val info = context.applicationInfo
            val splitPaths = info.splitSourceDirs
            return if (splitPaths == null || splitPaths.isEmpty()) {
                arrayOf(info.sourceDir)
            } else {
                // The empty strings are placeholders that are overwritten on the next two lines.
                val out = Array(splitPaths.size + 1) { "" }
                out[0] = info.sourceDir
                splitPaths.copyInto(out, 1)
                out
            }
        }
    }
}
