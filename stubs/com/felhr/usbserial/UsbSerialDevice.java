/*
 * Replacement, written for this project, for the UsbSerial library's UsbSerialDevice, with the
 * members that SerialIOThread calls: no registry here serves that library. Its line carries the
 * bytes both ways between the host and the peer plugged in at the other end (the scan engine
 * device stand-in), and hands the peer's bytes to the read callback on a thread of its own, as
 * the library does. Robolectric's USB connection can't carry short reads, so the line joins the
 * peer directly; the line settings change nothing here.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class UsbSerialDevice
{
    /**
     * What sits at the other end of a line: it gets the host's writes and answers through send().
     */
    public interface Peer
    {
        void onHostData(UsbSerialDevice line, byte[] data);
    }

    /**
     * The peer's bytes reach the host this long after it sends them, as over a real line.
     */
    private static final long LATENCY_MS = 5;

    private static final Map<String, Peer> sPeers = new ConcurrentHashMap<>();

    private final Peer mPeer;

    private ScheduledExecutorService mReader;

    private UsbSerialInterface.UsbReadCallback mCallback;

    private UsbSerialDevice(Peer peer)
    {
        mPeer = peer;
    }

    /**
     * Joins the peer to the line of the USB device of that name, as its cable does.
     */
    public static void plug(String deviceName, Peer peer)
    {
        sPeers.put(deviceName, peer);
    }

    /**
     * Gives null when nothing is plugged in at the other end of the device's line.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection)
    {
        Peer peer = sPeers.get(device.getDeviceName());
        return peer == null ? null : new UsbSerialDevice(peer);
    }

    public synchronized boolean open()
    {
        mReader = Executors.newSingleThreadScheduledExecutor();
        return true;
    }

    public synchronized void close()
    {
        mReader.shutdownNow();
    }

    public void write(byte[] data)
    {
        mPeer.onHostData(this, data);
    }

    public void read(UsbSerialInterface.UsbReadCallback callback)
    {
        mCallback = callback;
    }

    /**
     * Sends the peer's bytes to the host; a closed line drops them.
     */
    public synchronized void send(byte[] data)
    {
        if (!mReader.isShutdown())
        {
            mReader.schedule(() -> mCallback.onReceivedData(data), LATENCY_MS, TimeUnit.MILLISECONDS);
        }
    }

    public void setBaudRate(int baudRate) {}

    public void setDataBits(int dataBits) {}

    public void setStopBits(int stopBits) {}

    public void setParity(int parity) {}

    public void setFlowControl(int flowControl) {}

    public void debug(boolean value) {}
}
