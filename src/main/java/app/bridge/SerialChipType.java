package app.bridge;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** USB serial chip families. */
public enum SerialChipType {
    /**
     * Passed to openPort and printed in the open log line.
     */
    CDC,
    CP210X,
    CH34X;

    /** Opens the device as this chip and configures it at baudRate. */
    public SerialPort openWith(UsbDevice device, UsbDeviceConnection connection, int baudRate) throws IOException {
        SerialPort port = UsbPermissionRegistry.openPort(device, connection, this);
        if (port == null) {
            connection.close();
            throw new IOException("no bulk endpoints");
        }
        UsbPermissionRegistry.configure(port, baudRate);
        return port;
    }
}
