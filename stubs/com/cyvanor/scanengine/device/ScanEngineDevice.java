/*
 * Stand-in for the scan engine device itself, which is hardware and is not rebuilt here. Plugged in
 * at the other end of the serial line (com.felhr.usbserial.UsbSerialDevice), it answers the
 * framing that com.cyvanor.scanengine.ScanEngine documents: the firmware query with its own
 * version, every other command with ACK, keeping (and logging) the setting it carries. It reads
 * the barcodes that the start or a test gives it: one for each trigger in a manual mode, each at
 * once in a presentation mode.
 */
package com.cyvanor.scanengine.device;

import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

public class ScanEngineDevice implements UsbSerialDevice.Peer
{
    private static final String TAG = ScanEngineDevice.class.getSimpleName();

    public static final int VENDOR_ID = 0x1209;

    public static final int PRODUCT_ID = 0x0001;

    private static final byte STX = 0x02;

    private static final byte ETX = 0x03;

    private static final byte ACK = 0x06;

    private static final byte NAK = 0x15;

    /**
     * The symbologies that the device reads out of the box.
     */
    private static final Set<Integer> DEFAULT_SYMBOLOGIES = new TreeSet<>(Arrays.asList(0, 1, 2, 5, 9, 17, 18));

    private final String mFirmwareVersion;

    private final Queue<String> mBarcodes = new ArrayDeque<>();

    private final Map<Character, String> mSettings = new HashMap<>();

    private final Set<Integer> mSymbologies = new TreeSet<>(DEFAULT_SYMBOLOGIES);

    private boolean mPresentation = false;

    private boolean mTriggered = false;

    private UsbSerialDevice mLine;

    public ScanEngineDevice(String firmwareVersion)
    {
        mFirmwareVersion = firmwareVersion;
    }

    /**
     * Puts a barcode before the device: read at once in a presentation mode or while triggered,
     * else at the next trigger.
     */
    public synchronized void give(String barcode)
    {
        mBarcodes.add(barcode);
        read();
    }

    /**
     * The last value that the command with this opcode set, or null.
     */
    public synchronized String setting(char opcode)
    {
        return mSettings.get(opcode);
    }

    public synchronized Set<Integer> symbologies()
    {
        return new TreeSet<>(mSymbologies);
    }

    @Override
    public synchronized void onHostData(UsbSerialDevice line, byte[] data)
    {
        mLine = line;
        if (data.length < 3 || data[0] != STX || data[data.length - 1] != ETX)
        {
            line.send(new byte[]{NAK});
            return;
        }
        char opcode = (char) data[1];
        String value = new String(data, 2, data.length - 3, StandardCharsets.US_ASCII);
        Log.i(TAG, "command " + opcode + value);
        switch (opcode)
        {
            case 'V':
                line.send(((char) ACK + mFirmwareVersion).getBytes(StandardCharsets.US_ASCII));
                return;
            case 'G':
                mTriggered = true;
                break;
            case 'H':
                mTriggered = false;
                break;
            case 'M':
            case 'P':
                mPresentation = opcode == 'P';
                break;
            case 'A':
                mSymbologies.clear();
                if (value.equals("1"))
                {
                    for (int i = 0; i < 24; i++)
                    {
                        mSymbologies.add(i);
                    }
                }
                else if (value.equals("2"))
                {
                    mSymbologies.addAll(DEFAULT_SYMBOLOGIES);
                }
                break;
            case 'E':
                mSymbologies.add(Integer.parseInt(value));
                break;
            case 'D':
                mSymbologies.remove(Integer.parseInt(value));
                break;
        }
        mSettings.put(opcode, value);
        line.send(new byte[]{ACK});
        read();
    }

    private void read()
    {
        while (mLine != null && (mPresentation || mTriggered) && !mBarcodes.isEmpty())
        {
            Log.i(TAG, "read " + mBarcodes.peek());
            mLine.send(mBarcodes.remove().getBytes(StandardCharsets.UTF_8));
            mTriggered = false;
        }
    }
}
