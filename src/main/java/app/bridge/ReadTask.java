/*
 * Runs a write-then-read exchange on a SerialPort and posts the outcome to
 * UsbPermissionRegistry.mainHandler. The first constructor sets kind 0 for one payload: a short
 * write answers WRITE_ERROR through ResultReply, and otherwise the read bytes go back through
 * BytesReply. The second constructor sets kind 1 for a list of payloads and posts one response per
 * payload through DeferredCall kind 4. A throwable in either path is posted as an ErrorReply of
 * kind 0 or 3.
 */
package app.bridge;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

public final class ReadTask implements Runnable {
    public final int kind;
    public final int chunkSize;
    public final MethodChannel.Result callback;
    public final SerialPort device;
    public final String path;
    public final Object data;

    public ReadTask(SerialPort serialPort, byte[] payload, String path, int chunkSize, MethodChannel.Result methodChannelResult) {
        this.kind = 0;
        this.device = serialPort;
        this.data = payload;
        this.path = path;
        this.chunkSize = chunkSize;
        this.callback = methodChannelResult;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                byte[] payload = (byte[]) this.data;
                Handler handler = UsbPermissionRegistry.mainHandler;
                try {
                    // write returns the number of bytes written. For example, a 10-byte payload
                    // that reports 8 counts as short, and the read is skipped.
                    if (UsbPermissionRegistry.write(this.device, payload, this.path) < payload.length) {
                        handler.post(new ResultReply(this.callback, 2));
                    } else {
                        byte[] response = UsbPermissionRegistry.read(this.device, this.chunkSize);
                        handler.post(new BytesReply(this.callback, response, 1));
                    }
                } catch (Throwable error) {
                    handler.post(new ErrorReply(this.callback, error, 0));
                }
                return;
            }
            default: {
                List payloads = (List) this.data;
                Handler handler = UsbPermissionRegistry.mainHandler;
                try {
                    // The capacity equals the payload count, the largest size the list can reach;
                    // an empty payload list posts an empty list.
                    ArrayList responses = new ArrayList(payloads.size());
                    for (byte[] payload : (List<byte[]>) payloads) {
                        // a short write ends the batch with an empty response
                        if (UsbPermissionRegistry.write(this.device, payload, this.path) < payload.length) {
                            responses.add(new byte[0]);
                            break;
                        }
                        responses.add(UsbPermissionRegistry.read(this.device, this.chunkSize));
                    }
                    // A partial list is still posted as a success, while an exception discards the
                    // collected responses and only the error is sent.
                    handler.post(new DeferredCall(this.callback, 4, responses));
                    return;
                } catch (Throwable error) {
                    handler.post(new ErrorReply(this.callback, error, 3));
                }
                return;
            }
        }
    }

    public ReadTask(List payloads, SerialPort serialPort, String path, int chunkSize, MethodChannel.Result methodChannelResult) {
        this.kind = 1;
        this.data = payloads;
        this.device = serialPort;
        this.path = path;
        this.chunkSize = chunkSize;
        this.callback = methodChannelResult;
    }
}
