/*
 * Replacement, written for this project, for the part of the UsbSerial library for Android that
 * SerialIOThread uses: no registry here serves that library. See UsbSerialDevice.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface
{
    int DATA_BITS_8 = 8;

    int STOP_BITS_1 = 1;

    int PARITY_NONE = 0;

    int FLOW_CONTROL_RTS_CTS = 1;

    interface UsbReadCallback
    {
        void onReceivedData(byte[] data);
    }
}
