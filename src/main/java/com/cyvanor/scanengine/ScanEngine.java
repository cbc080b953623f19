package com.cyvanor.scanengine;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Driver of the USB scan engine. It follows the device's attach and detach, asks for USB
 * permission, and talks to the device over the serial port that SerialIOThread owns.
 *
 * Serial framing: each command is STX, an ASCII opcode letter, its value in ASCII decimal, ETX.
 * Enum values go as their ordinal, booleans as 1 or 0. Opcodes: V firmware version, G trigger
 * (start detection) and H stop detection (no value), M manual trigger mode, P presentation mode,
 * R manual and Q presentation reread delay, A symbologies (0 none, 1 all, 2 defaults), E enable
 * and D disable one symbology, I inverse colour (0 off, 1 on, 2 only), L illumination (0 off,
 * 1 on), B illumination level (1 to 4), K lock configuration, N no-read message, T detection
 * timeout in ms. The device answers each command with ACK, or NAK when it rejects it; its answer
 * to V is ACK followed by the version text. Anything else that it sends is barcode data.
 */
public class ScanEngine implements SerialIOThread.SerialReadIO
{
    private static final String TAG = ScanEngine.class.getSimpleName();

    private static final String ACTION_USB_PERMISSION = "com.cyvanor.scanengine.USB_PERMISSION";

    private static final int VENDOR_ID = 0x1209;

    private static final int PRODUCT_ID = 0x0001;

    private static final String STX = "\u0002";

    private static final String ETX = "\u0003";

    private static final byte ACK = 0x06;

    private static final byte NAK = 0x15;

    public enum ManualTriggerMode
    {
        NORMAL, CELLPHONE
    }

    public enum PresentationMode
    {
        NORMAL, CELLPHONE, CONTINUE_SCAN
    }

    public enum ManualTriggerRereadDelay
    {
        NO_DELAY, DELAY_500_MS, DELAY_2000_MS
    }

    public enum PresentationModeRereadDelay
    {
        DELAY_500_MS, DELAY_750_MS, DELAY_1000_MS
    }

    public enum IlluminationLevel
    {
        OFF, ON, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4
    }

    public enum Symbology
    {
        CODE_128, EAN_8, EAN_13, UPC_E0, UPC_E1, UPC_A, INTERLEAVED, MATRIX, INDUSTRIAL, CODE_39,
        CODA_BAR, CODE_93, GS1_128, MSI, CODE_11, PDF_417, MICRO_PDF_417, QR_CODE, DATA_MATRIX,
        MAXI_CODE, AZTEC, HANXIN, CHINA_POSTAL_CODE, TELEPEN
    }

    private final Context mContext;

    private final ScanEngineListener mListener;

    private final UsbManager mUsbManager;

    private UsbDeviceConnection mUsbDeviceConnection;

    private SerialIOThread mSerialIOThread;

    private boolean mSerialOpened = false;

    private String mFirmwareVersion;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || !isScanEngine(device))
            {
                return;
            }
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                mListener.onDeviceAttached();
            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                close();
                mListener.onDeviceDetached();
            }
            else if (ACTION_USB_PERMISSION.equals(action))
            {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                {
                    open();
                }
                else
                {
                    mListener.onDeviceConnectionFail("USB permission denied");
                }
            }
        }
    };

    public ScanEngine(Context context, ScanEngineListener listener)
    {
        mContext = context;
        mListener = listener;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(mUsbReceiver, filter);
    }

    private static boolean isScanEngine(UsbDevice device)
    {
        return device.getVendorId() == VENDOR_ID && device.getProductId() == PRODUCT_ID;
    }

    /**
     * Opens the attached scan engine, asking for USB permission first when needed. The device is
     * ready once it has told its firmware version (onDeviceReady).
     */
    public void open()
    {
        if (mSerialIOThread != null)
        {
            return;
        }
        UsbDevice device = null;
        for (UsbDevice attached : mUsbManager.getDeviceList().values())
        {
            if (isScanEngine(attached))
            {
                device = attached;
            }
        }
        if (device == null)
        {
            mListener.onDeviceConnectionFail("No scan engine attached");
            return;
        }
        if (!mUsbManager.hasPermission(device))
        {
            // The answer comes back as an ACTION_USB_PERMISSION broadcast.
            mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0));
            return;
        }
        mUsbDeviceConnection = mUsbManager.openDevice(device);
        if (mUsbDeviceConnection == null)
        {
            mListener.onDeviceConnectionFail("Cannot open the scan engine device");
            return;
        }
        mSerialIOThread = new SerialIOThread(device, mUsbDeviceConnection);
        mSerialIOThread.setUiHandler(mSerialIOThread.createUiHandler(this));
        mSerialIOThread.start();
    }

    public void close()
    {
        if (mSerialIOThread == null)
        {
            return;
        }
        if (mSerialOpened)
        {
            mSerialIOThread.teardown();
        }
        // The connection closes on the serial thread, after the writes queued before it.
        new Handler(mSerialIOThread.getLooper()).post(mUsbDeviceConnection::close);
        mSerialIOThread.quitSafely();
        mSerialIOThread = null;
        mSerialOpened = false;
    }

    @Override
    public void onSerialOpened()
    {
        if (mSerialIOThread == null)
        {
            return;
        }
        mSerialOpened = true;
        sendCommand('V', "");
    }

    @Override
    public void onSerialRead(byte[] aMessage)
    {
        if (aMessage.length == 0 || (aMessage[0] != ACK && aMessage[0] != NAK))
        {
            mListener.barcodeDetected(aMessage);
        }
        else if (aMessage[0] == NAK)
        {
            Log.w(TAG, "Command rejected by the scan engine");
        }
        else if (aMessage.length > 1)
        {
            mFirmwareVersion = new String(aMessage, 1, aMessage.length - 1, StandardCharsets.US_ASCII);
            mListener.onDeviceReady();
        }
    }

    /**
     * Commands wait in turn for the device's reply; while the port is not open, none is written.
     */
    private void sendCommand(char opcode, Object value)
    {
        if (!mSerialOpened)
        {
            Log.w(TAG, "Serial port not open, command " + opcode + " not sent");
            return;
        }
        mSerialIOThread.writeToSerialSync((STX + opcode + value + ETX).getBytes(StandardCharsets.US_ASCII));
    }

    public String getFirmwareVersion()
    {
        return mFirmwareVersion;
    }

    public void startDetection()
    {
        sendCommand('G', "");
    }

    public void stopDetection()
    {
        sendCommand('H', "");
    }

    public void setManualTriggerMode(ManualTriggerMode manualTriggerMode)
    {
        sendCommand('M', manualTriggerMode.ordinal());
    }

    public void setPresentationMode(PresentationMode presentationMode)
    {
        sendCommand('P', presentationMode.ordinal());
    }

    public void setManualTriggerModeRereadDelay(ManualTriggerRereadDelay manualTriggerRereadDelay)
    {
        sendCommand('R', manualTriggerRereadDelay.ordinal());
    }

    public void setPresentationModeRereadDelay(PresentationModeRereadDelay presentationModeRereadDelay)
    {
        sendCommand('Q', presentationModeRereadDelay.ordinal());
    }

    public void enableAllSymbologies()
    {
        sendCommand('A', 1);
    }

    public void disableAllSymbologies()
    {
        sendCommand('A', 0);
    }

    public void restoreDefaultSymbology()
    {
        sendCommand('A', 2);
    }

    public void enableSymbology(Symbology symbology)
    {
        sendCommand('E', symbology.ordinal());
    }

    public void disableSymbology(Symbology symbology)
    {
        sendCommand('D', symbology.ordinal());
    }

    public void enableInverseColor()
    {
        sendCommand('I', 1);
    }

    public void disableInverseColor()
    {
        sendCommand('I', 0);
    }

    public void enableInverseColorOnly()
    {
        sendCommand('I', 2);
    }

    /**
     * OFF and ON switch the illumination; LEVEL_1 to LEVEL_4 set its level, 1 to 4.
     */
    public void setIlluminationLevel(IlluminationLevel illuminationLevel)
    {
        if (illuminationLevel == IlluminationLevel.OFF || illuminationLevel == IlluminationLevel.ON)
        {
            sendCommand('L', illuminationLevel.ordinal());
        }
        else
        {
            sendCommand('B', illuminationLevel.ordinal() - 1);
        }
    }

    public void lockConfiguration(Boolean lockConfiguration)
    {
        sendCommand('K', lockConfiguration ? 1 : 0);
    }

    public void enableNoReadMessage()
    {
        sendCommand('N', 1);
    }

    public void disableNoReadMessage()
    {
        sendCommand('N', 0);
    }

    public void setDetectionTimeout(int detectionTimeout)
    {
        sendCommand('T', detectionTimeout);
    }
}
