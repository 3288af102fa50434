package app.bridge;

import E1.l_2;

import F1.h_2;

import m1.o_2;

/**
 * Applies one setting from a call's arguments to a SerialPort and returns the outcome as a
 * Boolean.
 */
public final class SerialConfigurator implements l_2 {
    public final o_2 args;
    public final int kind;

    public SerialConfigurator(o_2 call, int kind) {
        this.kind = kind;
        this.args = call;
    }

    @Override
    public final Object f(Object obj) {
        // kind 0 sets primarySignal, 1 secondarySignal, any other kind the baud rate.
        switch (this.kind) {
            case 0: {
                SerialPort serialPort = (SerialPort) obj;
                h_2.e(serialPort, "c");
                o_2 call = this.args;
                Boolean value = (Boolean) call.a("value");
                // A missing or null value turns the signal off rather than failing.
                serialPort.primarySignal = value != null ? value.booleanValue() : false;
                UsbPermissionRegistry registry = UsbPermissionRegistry.INSTANCE;
                return Boolean.valueOf(UsbPermissionRegistry.applySignals(serialPort));
            }
            case 1: {
                SerialPort serialPort = (SerialPort) obj;
                h_2.e(serialPort, "c");
                o_2 call = this.args;
                Boolean value = (Boolean) call.a("value");
                serialPort.secondarySignal = value != null ? value.booleanValue() : false;
                UsbPermissionRegistry registry = UsbPermissionRegistry.INSTANCE;
                return Boolean.valueOf(UsbPermissionRegistry.applySignals(serialPort));
            }
            default: {
                SerialPort serialPort = (SerialPort) obj;
                h_2.e(serialPort, "c");
                UsbPermissionRegistry registry = UsbPermissionRegistry.INSTANCE;
                o_2 call = this.args;
                Integer baudRate = (Integer) call.a("baudRate");
                // Without a baudRate argument the port is set to 115200.
                return Boolean.valueOf(UsbPermissionRegistry.applyBaudRate(serialPort, baudRate != null ? baudRate.intValue() : 115200));
            }
        }
    }
}
