/*
 * Opens and configures a USB serial device off the main thread, then registers it in
 * UsbPermissionRegistry.ports under deviceName. Every outcome is posted to
 * UsbPermissionRegistry.mainHandler as a reply object for the callback. A failed open gives
 * OpenErrorReply mode 0, missing endpoints give mode 1, success gives ResultReply, and a thrown
 * error gives ErrorReply.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

/** Opens a USB serial device and reports the outcome on the main handler. */
public final class UsbOpenTask implements Runnable {
  public final UsbManager usbManager;
  public final UsbDevice device;
  public final SerialChipType chipType;
  public final int baudRate;
  public final String deviceName;
  public final MethodChannel.Result callback;

  public UsbOpenTask(UsbManager usbManager, UsbDevice device, SerialChipType chipType, int baudRate, String deviceName, MethodChannel.Result callback) {
    this.usbManager = usbManager;
    this.device = device;
    this.chipType = chipType;
    this.baudRate = baudRate;
    this.deviceName = deviceName;
    this.callback = callback;
  }

  @Override
  public final void run() {
    UsbManager manager = usbManager;
    UsbDevice d = device;
    SerialChipType chip = chipType;
    int baud = baudRate;
    MethodChannel.Result cb = callback;
    Handler handler = UsbPermissionRegistry.mainHandler;

    // The connection is declared outside the try so that the catch block can close it.
    UsbDeviceConnection connection = null;
    try {
      connection = manager.openDevice(d);

      if (connection == null) {
        handler.post(new OpenErrorReply(cb, deviceName, 0));
      } else {
        SerialPort port = UsbPermissionRegistry.openPort(d, connection, chip);

        // A null port means openPort found no usable endpoints. The connection is closed here
        // because nothing else holds it.
        if (port == null) {
          connection.close();
          handler.post(new OpenErrorReply(cb, deviceName, 1));
        } else {
          UsbPermissionRegistry.configure(port, baud);
          // The port is registered only after configure returns, and an open port already stored
          // under the same name is replaced without being closed.
          UsbPermissionRegistry.ports.put(deviceName, port);
          Log.d("UsbSerial", "opened " + deviceName + " as " + chip + " at " + baud);
          handler.post(new ResultReply(cb, 3));
        }
      }
    } catch (Throwable e) {
      // Any throwable, including one from openPort or configure, ends in ErrorReply. The
      // connection is closed, since no registered port owns it.
      Log.e("UsbSerial", "open failed: " + e.getMessage());
      if (connection != null) connection.close();
      handler.post(new ErrorReply(cb, e, 4));
    }
  }
}
