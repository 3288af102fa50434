package app.bridge;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The open USB serial ports, the pending permission requests, and the chip-specific USB control
 * requests (CDC ACM, Silicon Labs CP210x, WCH CH34x) that set them up.
 */
public final class UsbPermissionRegistry {
    public static final UsbPermissionRegistry INSTANCE = new UsbPermissionRegistry();
    public static final ConcurrentHashMap<String, SerialPort> ports = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, MethodChannel.Result> pendingByName = new ConcurrentHashMap<>();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The USB channel, which carries onPermissionChanged and onDevicesChanged to Dart. */
    public static volatile MethodChannel channel;

    private static final int TIMEOUT_MS = 1000;
    private static final int CDC_OUT = 0x21, CP210X_OUT = 0x41, CH34X_OUT = 0x40;

    public static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** The chip family that drives a device, or null for one with no known driver. */
    public static SerialChipType driverFor(UsbDevice device) {
        if (device.getVendorId() == 0x10C4) {
            return SerialChipType.CP210X;
        } else if (device.getVendorId() == 0x1A86) {
            return SerialChipType.CH34X;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            int cls = device.getInterface(i).getInterfaceClass();
            if (cls == UsbConstants.USB_CLASS_COMM || cls == UsbConstants.USB_CLASS_CDC_DATA) {
                return SerialChipType.CDC;
            }
        }
        return null;
    }

    public static void close(String name) {
        SerialPort port = ports.remove(name);
        if (port != null) {
            port.connection.releaseInterface(port.dataInterface);
            port.connection.close();
        }
    }

    /** Runs action on the executor for an open port and answers true, or the error. */
    public static void withPort(String name, MethodChannel.Result result, Function1<SerialPort, Unit> action) {
        SerialPort port = name == null ? null : ports.get(name);
        if (port == null) {
            result.error("NOT_OPEN", "device not open", null);
            return;
        }
        executor.execute(() -> {
            try {
                action.invoke(port);
                mainHandler.post(new BooleanReply(result, true));
            } catch (Throwable e) {
                mainHandler.post(new ErrorReply(result, e, 0));
            }
        });
    }

    /** Writes data in packets; returns how many bytes went out. */
    public static int write(SerialPort port, byte[] data, String name) throws IOException {
        int packet = Math.max(1, port.outEndpoint.getMaxPacketSize());
        int offset = 0;
        while (offset < data.length) {
            int length = Math.min(packet, data.length - offset);
            int n = port.connection.bulkTransfer(port.outEndpoint, Arrays.copyOfRange(data, offset, offset + length), length, TIMEOUT_MS);
            if (n <= 0) {
                break;
            }
            offset += n;
        }
        return offset;
    }

    /** Reads what the device sends within timeoutMs. */
    public static byte[] read(SerialPort port, int timeoutMs) throws IOException {
        byte[] buffer = new byte[4096];
        int n = port.read(buffer, timeoutMs);
        return n > 0 ? Arrays.copyOf(buffer, n) : new byte[0];
    }

    /** Sends DTR and RTS. */
    public static boolean applySignals(SerialPort port) {
        int dtr = port.dtr ? 1 : 0;
        int rts = port.rts ? 1 : 0;
        switch (port.chipType) {
            case CP210X:
                // SET_MHS: the mask bits 8 and 9 say that DTR and RTS are both being set.
                return port.control(CP210X_OUT, 0x07, 0x0300 | dtr | rts << 1, null) >= 0;
            case CH34X:
                // Modem control: the lines are active low, DTR bit 5 and RTS bit 6.
                return port.control(CH34X_OUT, 0xA4, ~(dtr << 5 | rts << 6) & 0xFFFF, null) >= 0;
            default:
                // SET_CONTROL_LINE_STATE.
                return port.control(CDC_OUT, 0x22, dtr | rts << 1, null) >= 0;
        }
    }

    public static boolean applyBaudRate(SerialPort port, int baudRate) {
        switch (port.chipType) {
            case CP210X:
                // SET_BAUDRATE with the rate as four little-endian bytes.
                return port.control(CP210X_OUT, 0x1E, 0, littleEndian(baudRate, 4)) >= 0;
            case CH34X: {
                long factor = 1532620800L / baudRate;
                int divisor = 3;
                while (factor > 0xFFF0 && divisor > 0) {
                    factor >>= 3;
                    divisor--;
                }
                factor = 0x10000 - factor;
                int value = (int) (factor & 0xFF00) | divisor;
                return port.control(CH34X_OUT, 0x9A, 0x1312, value) >= 0
                        && port.control(CH34X_OUT, 0x9A, 0x0F2C, (int) (factor & 0xFF)) >= 0;
            }
            default: {
                // SET_LINE_CODING: rate, one stop bit, no parity, eight data bits.
                byte[] coding = Arrays.copyOf(littleEndian(baudRate, 4), 7);
                coding[6] = 8;
                return port.control(CDC_OUT, 0x20, 0, coding) >= 0;
            }
        }
    }

    /** Claims the data interface and finds its bulk endpoints; null when it has none. */
    public static SerialPort openPort(UsbDevice device, UsbDeviceConnection connection, SerialChipType chip) {
        UsbInterface control = device.getInterfaceCount() > 0 ? device.getInterface(0) : null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (chip == SerialChipType.CDC && candidate.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = candidate;
            }
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            if (in != null && out != null && connection.claimInterface(candidate, true)) {
                return new SerialPort(device, connection, chip, control != null ? control : candidate, candidate, in, out);
            }
        }
        return null;
    }

    /** Enables the chip, sets 8N1 and the rate, and sends the modem lines. */
    public static void configure(SerialPort port, int baudRate) throws IOException {
        boolean ok = true;
        if (port.chipType == SerialChipType.CP210X) {
            // IFC_ENABLE, then SET_LINE_CTL with eight data bits, no parity, one stop bit.
            ok = port.control(CP210X_OUT, 0x00, 1, null) >= 0 && port.control(CP210X_OUT, 0x03, 0x0800, null) >= 0;
        } else if (port.chipType == SerialChipType.CH34X) {
            // Serial init, then the line control register set to 8N1 with receive and transmit on.
            ok = port.control(CH34X_OUT, 0xA1, 0, 0) >= 0 && port.control(CH34X_OUT, 0x9A, 0x2518, 0x00C3) >= 0;
        }
        if (!ok || !applyBaudRate(port, baudRate) || !applySignals(port)) {
            throw new IOException("cannot configure " + port.chipType);
        }
    }

    static byte[] littleEndian(int value, int bytes) {
        byte[] out = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            out[i] = (byte) (value >>> (8 * i));
        }
        return out;
    }
}
