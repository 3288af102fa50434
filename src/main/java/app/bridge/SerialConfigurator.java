/*
 * A function applied to a SerialPort that changes one line setting from a method call's arguments
 * and returns whether UsbPermissionRegistry applied it. Kinds 0 and 1 store the boolean argument
 * value into dtr or rts and then reapply the signals. Any other kind applies the baudRate
 * argument.
 */
package app.bridge;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.MethodCall;

public final class SerialConfigurator implements Function1 {
    public final MethodCall args;
    public final int kind;

    public SerialConfigurator(MethodCall call, int kind) {
        this.kind = kind;
        this.args = call;
    }

    @Override
    public final Object invoke(Object obj) {
        // kind 0 sets dtr, 1 rts, any other kind the baud rate.
        switch (this.kind) {
            case 0: {
                SerialPort serialPort = (SerialPort) obj;
                // The check throws if the port is null, before any argument is read.
                Intrinsics.checkNotNullParameter(serialPort, "c");
                MethodCall call = this.args;
                Boolean value = (Boolean) call.argument("value");
                // A missing or null value clears the line; for example, a call without value sets
                // dtr to false.
                serialPort.dtr = value != null ? value.booleanValue() : false;
                return Boolean.valueOf(UsbPermissionRegistry.applySignals(serialPort));
            }
            case 1: {
                SerialPort serialPort = (SerialPort) obj;
                Intrinsics.checkNotNullParameter(serialPort, "c");
                MethodCall call = this.args;
                Boolean value = (Boolean) call.argument("value");
                serialPort.rts = value != null ? value.booleanValue() : false;
                return Boolean.valueOf(UsbPermissionRegistry.applySignals(serialPort));
            }
            default: {
                SerialPort serialPort = (SerialPort) obj;
                Intrinsics.checkNotNullParameter(serialPort, "c");
                MethodCall call = this.args;
                Integer baudRate = (Integer) call.argument("baudRate");
                // A missing or null baudRate falls back to 115200, while a non-Integer argument
                // fails the cast above it.
                return Boolean.valueOf(UsbPermissionRegistry.applyBaudRate(serialPort, baudRate != null ? baudRate.intValue() : 115200));
            }
        }
    }
}
