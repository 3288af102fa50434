package app.bridge;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.List;

/** One opened USB serial device: its connection, interfaces, bulk endpoints and modem lines. */
public final class SerialPort {
    public final UsbDevice device;
    public final UsbDeviceConnection connection;
    public final SerialChipType chipType;
    public final UsbInterface controlInterface;
    public final UsbInterface dataInterface;
    public final UsbEndpoint inEndpoint;
    public final UsbEndpoint outEndpoint;
    public boolean dtr;
    public boolean rts;

    public SerialPort(UsbDevice device, UsbDeviceConnection connection, SerialChipType chipType, UsbInterface controlInterface,
            UsbInterface dataInterface, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.device = device;
        this.connection = connection;
        this.chipType = chipType;
        this.controlInterface = controlInterface;
        this.dataInterface = dataInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    /** A control request to the chip, addressed to its interface (CH34x requests take index as data). */
    int control(int requestType, int request, int value, byte[] data) {
        int index = controlInterface.getId();
        return connection.controlTransfer(requestType, request, value, index, data, data == null ? 0 : data.length, 1000);
    }

    int control(int requestType, int request, int value, int index) {
        return connection.controlTransfer(requestType, request, value, index, null, 0, 1000);
    }

    /** Writes data and answers true, or WRITE_ERROR for a short or failed write. */
    public void writeSerial(byte[] data, String name, MethodChannel.Result result) {
        Handler handler = UsbPermissionRegistry.mainHandler;
        try {
            handler.post(new ResultReply(result, UsbPermissionRegistry.write(this, data, name) < data.length ? 2 : 3));
        } catch (Throwable e) {
            handler.post(new ErrorReply(result, e, 1));
        }
    }

    public int read(byte[] buffer, int timeoutMs) throws IOException {
        return connection.bulkTransfer(inEndpoint, buffer, buffer.length, timeoutMs);
    }

    /** One frame out, its response back. */
    public void transactAurora(byte[] frame, String name, int timeoutMs, MethodChannel.Result result) {
        new ReadTask(this, frame, name, timeoutMs, result).run();
    }

    /** Each frame out in turn, the responses back in order. */
    public void transactAurora(List<byte[]> frames, String name, int timeoutMs, MethodChannel.Result result) {
        new ReadTask(frames, this, name, timeoutMs, result).run();
    }

    public void setDtr(boolean value) throws IOException {
        dtr = value;
        if (!UsbPermissionRegistry.applySignals(this)) {
            throw new IOException("cannot set DTR");
        }
    }

    public void setRts(boolean value) throws IOException {
        rts = value;
        if (!UsbPermissionRegistry.applySignals(this)) {
            throw new IOException("cannot set RTS");
        }
    }

    public void setParameters(int baudRate) throws IOException {
        if (!UsbPermissionRegistry.applyBaudRate(this, baudRate)) {
            throw new IOException("cannot set baud rate " + baudRate);
        }
    }

    /** Drops what the chip's buffers hold; CP210x alone has a request for it (PURGE, both directions). */
    public void purgeHwBuffers() throws IOException {
        if (chipType == SerialChipType.CP210X && control(0x41, 0x12, 0x000F, null) < 0) {
            throw new IOException("cannot purge");
        }
    }
}
