/*
 * Runs as a posted job that reports a device's connection change to the peripheral's callback
 * channel, passing the address, label, connected flag and the device's name, and does nothing when
 * no channel is set.
 */
package app.ble.peripheral;

import app.callbacks.Reply;

import android.bluetooth.BluetoothDevice;

public final class DeviceCallbackTask implements Runnable {
    public final boolean connected;
    public final String address;
    public final String label;
    public final BluetoothDevice device;
    public final PeripheralState peripheral;

    public DeviceCallbackTask(PeripheralState peripheral, String address, String label,
                              boolean connected, BluetoothDevice device) {
        this.peripheral = peripheral;
        this.address = address;
        this.label = label;
        this.connected = connected;
        this.device = device;
    }

    @Override
    public final void run() {
        PeripheralState state = this.peripheral;
        CallbackChannel callback = state.channel;
        if (callback != null) {
            // The name is read from the device when the task runs, not when it is built.
            String val = this.device.getName();
            Reply onDone = new Reply(4);
            callback.notifyDevice(this.address, this.label, this.connected, val, onDone);
        }
    }
}
