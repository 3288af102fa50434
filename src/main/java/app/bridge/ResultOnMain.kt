package app.bridge

import io.flutter.plugin.common.MethodChannel

/** Answers a result on the main thread, from a worker. */
fun MethodChannel.Result.successOnMain(value: Any?) {
    UsbPermissionRegistry.mainHandler.post { success(value) }
}

fun MethodChannel.Result.errorOnMain(code: String, message: String?) {
    UsbPermissionRegistry.mainHandler.post { error(code, message, null) }
}
