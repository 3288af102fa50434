/*
 * Routes Flutter method-channel calls to one of several native bridges and answers key-event
 * replies from the framework. The integer `kind` is fixed at construction and picks the bridge
 * type; `onMethodCall` casts `target` to that type, reads and checks the call's arguments, and
 * then does one of two things. It either answers at once through `result`, or hands `result` to a
 * task, a worker thread or a platform callback that answers later. State lives on the bridges and
 * is read or changed here, such as `pendingLink`, the `players` map, `reservation` and the BLE
 * counters. `reply` is used when the instance acts as a message-channel reply. There `target` is
 * another ChannelHandler whose own `target` receives the result.
 */
package app.bridge

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import com.quavilor.app.MainActivity
import share.FlowSource
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException
import org.json.JSONObject
import java.io.File

// Method-call handler and reply callback shared by several channels; `kind` selects the behaviour.
class ChannelHandler(
    val kind: Int,
    val target: Any,
) : MethodChannel.MethodCallHandler,
    BasicMessageChannel.Reply<Any> {
    /**
     * An early `return` after `result.error` is what stops a call that has failed its argument
     * check from also reaching a task. Without it, the same `result` could be answered twice.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The `kind` value decides how `target` is cast: 0 is BleBridge, 1 is VideoBridge,
        // 2 is MainActivity, 3 is FlowSource, and any other value is WifiDirectBridge. If the
        // target's type does not match its kind, the cast throws ClassCastException on the first
        // call.
        when (kind) {
            // Calls that only read state (`supported`, `radioStatus`, `maxPayload`) answer
            // directly. Calls that change radio state pass `result` into a task given to
            // `bridge.handleCall`, so the answer comes from that path and not from this method.
            0 -> {
                val bridge = target as BleBridge
                when (call.method) {
                    "supported" -> {
                        // Whether extended BLE advertising is available; null while the adapter is not on.
                        val ok: Boolean? =
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                // Before API 26 the extended advertising APIs do not exist, so the
                                // answer is false without touching the adapter.
                                false
                            } else {
                                val adapter = bridge.bluetoothAdapter
                                when {
                                    // With no adapter the device has no Bluetooth at all, so the
                                    // answer is a firm false rather than "unknown".
                                    adapter == null -> false
                                    adapter.state == BluetoothAdapter.STATE_ON -> adapter.isLeExtendedAdvertisingSupported
                                    else -> null
                                }
                            }
                        // Sending null lets the Dart side tell "adapter not on yet, ask again"
                        // apart from a definite false.
                        result.success(ok)
                    }

                    "advertiseFrame" -> {
                        // Start advertising one frame under the given key.
                        val frameKey = call.argument<String>("key")
                        val subtype = call.argument<Int>("subtype")
                        val payload = call.argument<ByteArray>("data")
                        // When `ttlMs` is absent it defaults to 30000 ms. It is read before the
                        // check below but only used once the check passes.
                        val ttlMs = call.argument<Int>("ttlMs") ?: 30000
                        // `key`, `subtype` and `data` are all required. For example, a call
                        // carrying only `key` and `data` gets the ARG error and no task is
                        // created.
                        if (frameKey == null || subtype == null || payload == null) {
                            result.error("ARG", "key/subtype/data required", null)
                            return
                        }
                        // `prio` defaults to false when the caller leaves it out.
                        val prio = call.argument<Boolean>("prio") ?: false
                        bridge.handleCall(result, ExtendedAdvertTask(bridge, frameKey, subtype, payload, ttlMs, prio))
                    }

                    "removeFrame" -> {
                        // Withdraw one frame from the broadcast.
                        val frameKey = call.argument<String>("key")
                        // The key is not checked here, so a missing `key` reaches the task as
                        // null.
                        bridge.handleCall(result, ServerStartTask(frameKey, bridge))
                    }

                    "startScan" -> {
                        // In this handler the BleDispatchTask codes are: 0 stopAdvertise, 1
                        // startScan, 2 stopScan, 3 gattDisconnect, 4 stopServer, 5
                        // startLegacyScan, 6 stopLegacyScan.
                        bridge.handleCall(result, BleDispatchTask(bridge, 1))
                    }

                    "stopScan" -> {
                        bridge.handleCall(result, BleDispatchTask(bridge, 2))
                    }

                    "setScanMode" -> {
                        // Scan power/latency policy, clamped to 0..2.
                        val mode = (call.argument<Int>("mode") ?: 1).coerceIn(0, 2)
                        // The last ModeSetter argument picks the setting: 0 here for scan mode, 1
                        // in setPresenceMode. With the clamp, a `mode` of 5 becomes 2, -1 becomes
                        // 0, and a missing value becomes 1.
                        bridge.handleCall(result, ModeSetter(bridge, mode, 0))
                    }

                    "setPresenceMode" -> {
                        // Presence mode, clamped to 0..2.
                        val on = (call.argument<Int>("mode") ?: 2).coerceIn(0, 2)
                        // A missing presence `mode` defaults to 2, unlike scan mode, which
                        // defaults to 1.
                        bridge.handleCall(result, ModeSetter(bridge, on, 1))
                    }

                    "startServer" -> {
                        // Start the server under the given callsign.
                        bridge.handleCall(result, ServerStartTask(bridge, call.argument<String>("callsign") ?: "AURORA"))
                    }

                    "stopServer" -> {
                        bridge.handleCall(result, BleDispatchTask(bridge, 4))
                    }

                    "gattConnect" -> {
                        // Connect to a nearby device as a GATT client.
                        val addr = call.argument<String>("address")
                        // `auto` defaults to false. Only `address` is required.
                        val auto = call.argument<Boolean>("auto") ?: false
                        if (addr == null) {
                            result.error("ARG", "address required", null)
                            return
                        }
                        bridge.handleCall(result, GattConnectTask(bridge, addr, auto))
                    }

                    "gattWrite" -> {
                        // Send one payload to the connected peer.
                        val bytes = call.argument<ByteArray>("data")
                        if (bytes == null) {
                            result.error("ARG", "data required", null)
                            return
                        }
                        // GattWriteTask takes 0 here for a client write and 1 in serverNotify.
                        // That flag is the only difference between the two paths in this handler.
                        bridge.handleCall(result, GattWriteTask(bridge, bytes, 0))
                    }

                    "serverNotify" -> {
                        // Send one payload from the server side.
                        val bytes = call.argument<ByteArray>("data")
                        if (bytes == null) {
                            result.error("ARG", "data required", null)
                            return
                        }
                        bridge.handleCall(result, GattWriteTask(bridge, bytes, 1))
                    }

                    "gattDisconnect" -> {
                        bridge.handleCall(result, BleDispatchTask(bridge, 3))
                    }

                    "stopAdvertise" -> {
                        bridge.handleCall(result, BleDispatchTask(bridge, 0))
                    }

                    "radioStatus" -> {
                        // Diagnostic snapshot of the BLE advert/scan state.
                        result.success(
                            mapOf(
                                "advOnAir" to bridge.advertStarted,
                                "advAttempts" to bridge.connectCount.get(),
                                "advFailures" to bridge.advertFailCount.get(),
                                "advAired" to bridge.advertCount.get(),
                                "advAiredBySubtype" to bridge.messageCounts
                                    .entries.associate { it.key.toString() to it.value },
                                "advAiredSuppressed" to bridge.skipCount.get(),
                                "advLastError" to bridge.lastStatus,
                                "adapterState" to bridge.bluetoothAdapter?.state,
                                "adapterRestarts" to bridge.disconnectCount.get(),
                                "advDead" to bridge.stateChangeCount.get(),
                                "scanResults" to bridge.eventCount.get(),
                                "lastScanResultAgeMs" to
                                    if (bridge.lastAdvertTime == 0L) {
                                        // A `lastAdvertTime` of 0 is treated as "never seen", so
                                        // the age is reported as null rather than as milliseconds
                                        // since the epoch.
                                        null
                                    } else {
                                        // The age is the current wall-clock time minus the stored
                                        // time. For example, now = 1000500 and last = 1000000
                                        // gives 500 ms.
                                        System.currentTimeMillis() - bridge.lastAdvertTime
                                    },
                                "rxEmitted" to bridge.scanErrorCount.get(),
                                "rxNoSink" to bridge.notifyCount.get(),
                                "rxNoMfg" to bridge.writeCount.get(),
                                "rxMarker" to bridge.notifyFailCount.get(),
                                "rxDedup" to bridge.writeFailCount.get(),
                                "scanning" to (bridge.scanCallback != null),
                                "scanMode" to bridge.scanMode,
                                "scanDead" to
                                    (
                                        bridge.scanRequested && bridge.scanCallback == null &&
                                            bridge.scanCount >= 2
                                    ),
                                "scanFailures" to bridge.scanCount,
                                "scanLastFailCode" to bridge.scanLastFailCode,
                                "maxDataLen" to bridge.getMaxAdvertisingDataLength(),
                                "gattServerUp" to (bridge.gattServer != null),
                                "legacyAdvOnAir" to bridge.advertising,
                                "legacyAdvFailures" to bridge.advertErrorCount.get(),
                                "legacyAdvLastError" to bridge.advertError,
                                "legacyScanning" to (bridge.legacyScanCallback != null),
                            ),
                        )
                    }

                    "startLegacyScan" -> {
                        // Legacy BLE scanning.
                        bridge.handleCall(result, BleDispatchTask(bridge, 5))
                    }

                    "stopLegacyScan" -> {
                        bridge.handleCall(result, BleDispatchTask(bridge, 6))
                    }

                    "maxPayload" -> {
                        // The largest payload one advertisement can carry after the 8-byte frame header.
                        result.success(bridge.getMaxAdvertisingDataLength() - 8)
                    }

                    else -> {
                        // On the Dart side, notImplemented surfaces as a MissingPluginException
                        // for the unknown method name.
                        result.notImplemented()
                    }
                }
            }

            // Initial deep link held by MainActivity; handed out once.
            2 -> {
                // The deep link is read and then cleared, in that order. The first call gets the
                // link, and every later call gets null until `pendingLink` is set again.
                val act = target as MainActivity
                when (call.method) {
                    "getInitialLink" -> {
                        result.success(act.pendingLink)
                        act.pendingLink = null
                    }
                    else -> result.notImplemented()
                }
            }

            // Native video players and thumbnails.
            1 -> {
                // `players` is the same map object VideoBridge holds, so removals in `dispose` are
                // seen by the bridge too.
                val wrapper = target as VideoBridge
                val players: MutableMap<Int, PlayerHandle> = wrapper.players
                // This outer try turns any exception that the inner branches do not catch into an
                // HWVIDEO error, so the call still gets an answer.
                try {
                    when (call.method) {
                        "thumbnail" -> {
                            val pathArg = call.argument<String>("path")
                            if (pathArg == null) {
                                // A missing path answers null instead of an error, unlike
                                // `create`.
                                result.success(null)
                                return
                            }
                            // `atMs` is read as a Number so that either an Integer or a Long from
                            // Dart is accepted. It defaults to 1000 ms when absent.
                            val atMsArg = call.argument<Number>("atMs")?.toLong() ?: 1000L
                            // `maxPx` defaults to 480. The worker thread below is given `result`
                            // and must answer from there, since this branch returns without
                            // answering.
                            val maxPxArg = call.argument<Int>("maxPx") ?: 480
                            // Extract the frame on a worker thread.
                            Thread(ThumbnailTask(pathArg, atMsArg, wrapper, maxPxArg, result)).start()
                        }
                        "create" -> {
                            val path = call.argument<String>("path")
                            if (path == null) {
                                result.error("HWVIDEO", "path is required", null)
                                return
                            }
                            // `create` receives `result` and is responsible for answering the call
                            // itself.
                            wrapper.create(path, result)
                        }
                        "play", "pause", "seek", "position", "duration", "dispose" -> {
                            // Per-instance methods, addressed by player `id`.
                            when (call.method) {
                                "dispose" -> {
                                    // The id is read untyped and used as the map key directly. A
                                    // missing or unknown id removes nothing.
                                    val holder = players.remove(call.argument<Any>("id"))
                                    if (holder != null) {
                                        try {
                                            // The surface is detached before reset and release.
                                            // Each failure is swallowed so that the surface
                                            // release further down still runs.
                                            holder.player.setSurface(null)
                                            holder.player.reset()
                                            holder.player.release()
                                        } catch (e: Exception) { /* ignore */ }
                                        try {
                                            // The surface is released separately from the player,
                                            // so a failure in player teardown does not leave it
                                            // open.
                                            holder.surface.release()
                                        } catch (e: Exception) { /* ignore */ }
                                    }
                                    // `dispose` answers true even when no player matched, so
                                    // calling it twice is harmless to the caller.
                                    result.success(true)
                                }

                                else -> {
                                    // A missing id gives `players[null]`, which finds nothing.
                                    // That case ends in the "unknown player id null" error.
                                    val id = call.argument<Int>("id")
                                    val holder = players[id]
                                    if (holder == null) {
                                        result.error("HWVIDEO", "unknown player id $id", null)
                                    } else {
                                        try {
                                            // This `when` has no `else`. The enclosing branch only
                                            // lets play, pause, seek, position and duration reach
                                            // it, so each of them gets an answer.
                                            when (call.method) {
                                                "play" -> {
                                                    holder.player.start()
                                                    result.success(true)
                                                }
                                                "pause" -> {
                                                    holder.player.pause()
                                                    result.success(true)
                                                }
                                                "seek" -> {
                                                    // A missing `ms` seeks to 0. A Number is narrowed to
                                                    // Int, as `seekTo` takes milliseconds as an int.
                                                    holder.player.seekTo(call.argument<Number>("ms")?.toInt() ?: 0)
                                                    result.success(true)
                                                }
                                                "position" -> result.success(holder.player.currentPosition)
                                                "duration" -> result.success(holder.player.duration)
                                            }
                                        } catch (e: Exception) {
                                            // Errors from the player here are reported per call
                                            // and do not reach the outer catch.
                                            result.error("HWVIDEO", e.message, null)
                                        }
                                    }
                                }
                            }
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    result.error("HWVIDEO", e.message, null)
                }
            }

            // Local-only hotspot control and APK details.
            3 -> {
                // `source` supplies the Context, the current hotspot reservation and the Handler
                // on which hotspot callbacks run.
                val source = target as FlowSource
                val context: Context = source.context
                when (call.method) {
                    "startHotspot" -> {
                        // LocalOnlyHotspot was added in API 26, so older devices get an
                        // "unsupported" error.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            result.error("unsupported", "LocalOnlyHotspot needs Android 8", null)
                            return
                        }
                        val existing = source.reservation
                        // An existing reservation is reused and its details returned, so a
                        // repeated startHotspot does not ask for a second hotspot.
                        if (existing != null) {
                            result.success(FlowSource.reservationInfo(existing))
                            return
                        }
                        val manager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
                        try {
                            // HotspotCallback gets `result` and a fresh BooleanRef, which starts
                            // false, so the answer comes from that callback. Its callbacks are
                            // posted on `source.handler`.
                            manager.startLocalOnlyHotspot(HotspotCallback(source, kotlin.jvm.internal.Ref.BooleanRef(), result), source.handler)
                        } catch (e: SecurityException) {
                            // A SecurityException maps to the "permission" code and an
                            // IllegalStateException to "busy". Any other exception is not caught
                            // here.
                            result.error("permission", e.message, null)
                        } catch (e: IllegalStateException) {
                            result.error("busy", e.message, null)
                        }
                    }
                    "stopHotspot" -> {
                        try {
                            // Close failures are ignored so that the field below is always
                            // cleared.
                            source.reservation?.close()
                        } catch (e: Exception) { /* ignore */ }
                        // Clearing the reservation lets the next startHotspot begin fresh.
                        // stopHotspot with no hotspot running still succeeds.
                        source.reservation = null
                        result.success(null)
                    }
                    "apkInfo" -> {
                        // `splits` is 0 when there are no split APKs. `size` is the base APK's
                        // byte length. `abi` is the first supported ABI, or an empty string.
                        val info = context.applicationInfo
                        result.success(
                            mapOf(
                                "path" to info.sourceDir,
                                "splits" to (info.splitSourceDirs?.size ?: 0),
                                "size" to File(info.sourceDir).length(),
                                "abi" to (Build.SUPPORTED_ABIS.firstOrNull() ?: ""),
                            ),
                        )
                    }
                    else -> result.notImplemented()
                }
            }

            // Wi-Fi Direct group control.
            else -> {
                // A disposed bridge rejects every method before any other check.
                val mgr = target as WifiDirectBridge
                if (mgr.disposed) {
                    result.error("wfd", "bridge disposed", null)
                    return
                }
                // Exceptions thrown while a method is dispatched are logged and sent back as "wfd"
                // errors. Failures that come later through the callbacks are not caught here.
                try {
                    when (call.method) {
                        "supported" -> result.success(mgr.isSupported)
                        "ensureGroup" -> {
                            val ch = mgr.channel
                            val p2pManager = mgr.manager
                            // The order of checks is manager and channel, then support, then
                            // permission. The first one that fails decides the error message.
                            if (p2pManager == null || ch == null) {
                                result.error("wfd", "no p2p manager", null)
                                return
                            }
                            if (!mgr.isSupported) {
                                result.error("wfd", "wifi direct unsupported", null)
                                return
                            }
                            if (!mgr.hasNearbyPermission) {
                                result.error("wfd", "missing nearby-wifi permission", null)
                                return
                            }
                            // P2pGroupCallback holds `result` and the channel, and answers once
                            // the group request returns.
                            mgr.requestGroup(
                                P2pGroupCallback(result, mgr, ch),
                            )
                        }
                        "groupInfo" -> {
                            // Report the current group's details.
                            mgr.requestGroup(
                                GroupInfoMapper(result, mgr),
                            )
                        }
                        "connectToGroup" -> {
                            // Join a group by its ssid and passphrase.
                            val ssid = call.argument<String>("ssid").orEmpty()
                            val passPhrase = call.argument<String>("psk").orEmpty()
                            // A missing ssid or psk becomes an empty string and is passed on as
                            // is. `connectToGroup` answers through `result`.
                            mgr.connectToGroup(ssid, passPhrase, result)
                        }
                        "removeGroup" -> {
                            val ch = mgr.channel
                            val p2pManager = mgr.manager
                            if (p2pManager == null || ch == null) {
                                result.error("wfd", "no p2p manager", null)
                                return
                            }
                            // GroupStopListener answers `result` when removeGroup succeeds or
                            // fails.
                            p2pManager.removeGroup(
                                ch,
                                GroupStopListener(result, mgr),
                            )
                        }
                        // Disconnecting removes the group, like removeGroup.
                        "disconnect" -> {
                            val ch = mgr.channel
                            val p2pManager = mgr.manager
                            if (p2pManager == null || ch == null) {
                                result.error("wfd", "no p2p manager", null)
                                return
                            }
                            // Shares the same null check and listener as removeGroup, so the two
                            // methods behave the same for the caller.
                            p2pManager.removeGroup(
                                ch,
                                GroupStopListener(result, mgr),
                            )
                        }
                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    // The method name is logged with the stack trace before the error is returned.
                    Log.e("WifiDirect", "method ${call.method} failed", e)
                    result.error("wfd", e.message, null)
                }
            }
        }
    }

    /**
     * Here `target` must be a ChannelHandler whose own `target` is the KeyEventChannel response
     * handler. Any other shape throws ClassCastException.
     */
    override fun reply(reply: Any?) {
        // The framework's answer on whether it handled a key event.
        val outer = target as ChannelHandler
        // A null reply counts as "not handled". A non-null reply is expected to be a JSONObject.
        val handled = reply?.let { msg ->
            val map = msg as JSONObject
            try { map.getBoolean("handled") } catch (e: JSONException) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                // A reply without a boolean `handled` field is logged and treated as not handled,
                // so the framework still gets an answer.
                false
            }
        } ?: false
        (outer.target as KeyEventChannel.EventResponseHandler).onFrameworkResponse(handled)
    }
}
