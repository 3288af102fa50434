/*
 * Runs one of two jobs on whichever thread executes it, chosen by the mode the constructor sets.
 * Mode 0 reads up to size bytes from a serial port's bulk-in endpoint and posts the bytes or the
 * error to UsbSerialBridge.mainHandler for the callback. Mode 1 records the device in the
 * peripheral manager's map and then sends a connection-state message on a Pigeon message channel.
 * The fields are reused across modes, so size and timeout mean different things in each.
 */
package app.bridge;

import Q0.m_2;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;

import kotlin.Pair;

/** Either reads one chunk from a USB serial port (mode 0) or forwards a GATT server
 * connection change to the Dart side (mode 1). */
public final class DeviceTask implements Runnable {
  public final int mode;

  public final Object target;

  public final Object payload;

  public final int size;

  public final int timeout;

  /**
   * Mode 0 constructor: size is the requested byte count and timeoutMs is passed straight to
   * bulkTransfer.
   */
  public DeviceTask(int size, SerialPort port, int timeoutMs, m_2 result) {
    mode = 0;
    this.size = size;
    this.target = port;
    this.timeout = timeoutMs;
    this.payload = result;
  }

  @Override
  public final void run() {
    switch (this.mode) {
      case 1 -> {
        Y0.m_2 host = (Y0.m_2) target;
        BluetoothDevice device = (BluetoothDevice) payload;

        Y0.U_2 pm = host.a;

        Y0.r_2 central = i0.a_2.K(device);
        String address = central.a_3;
        long mtu = size;
        Y0.z_2 params = i0.a_2.L(timeout);
        // The device is stored under its address before the message is sent, so an entry with the
        // same address is replaced.
        pm.n_3.put(address, device);

        // Send the arguments over the plugin's message channel, with an optional channel suffix.
        Y0.O_2 api = pm.f;
        L1.g reply = new L1.g(1);
        String suffix = api.b;
        // A suffix of "x" gives a channel name ending ".onConnectionStateChanged.x", and an empty
        // suffix leaves the base name unchanged.
        String channelName = n.d0_2.f("dev.flutter.pigeon.bluetooth_low_energy_android.PeripheralManagerFlutterApi.onConnectionStateChanged",
            suffix.length() > 0 ? ".".concat(suffix) : "");
        m1.f_2 messenger = api.a;
        m1.n_2 codec = i0.a_2.s();
        new A0.f_2(messenger, channelName, codec, null).B(v1.e_2.O(central, mtu, params), new U0.a_2(reply, channelName, 13));
      }
      default -> {
        SerialPort port = (SerialPort) target;
        m_2 cb = (m_2) payload;

        try {
          // Reads are capped at 4096 bytes: a size of 10000 reads at most 4096, and a size of 0
          // gives an empty buffer.
          int len = Math.min(size, 4096);
          byte[] buf = new byte[len];
          // bulkTransfer returns a negative value on failure or timeout, which the next line turns
          // into an empty array reported as success, not as an error.
          int read = port.connection.bulkTransfer(port.inEndpoint, buf, len, timeout);
          UsbSerialBridge.mainHandler.post(new SuccessTask(cb, read > 0 ? Arrays.copyOf(buf, read) : new byte[0], 2));
        } catch (Throwable e2) {
          UsbSerialBridge.mainHandler.post(new FailureTask(cb, e2, 2));
        }
      }
    }
  }

  /**
   * Mode 1 constructor: size holds mtu, and timeout holds the value passed to i0.a_2.L.
   */
  public DeviceTask(Y0.m_2 host, BluetoothDevice device, int mtu, int connectionTimeout) {
    mode = 1;
    this.target = host;
    this.payload = device;
    this.size = mtu;
    this.timeout = connectionTimeout;
  }
}
