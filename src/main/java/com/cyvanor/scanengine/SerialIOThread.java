/*
 * Runs a dedicated looper thread that owns one USB serial port. Once the looper is ready, the
 * thread opens and configures the port, starts asynchronous reads and creates a handler bound to
 * this thread for writes and teardown. Incoming bytes go from the read callback to a UiHandler on
 * the main looper, which passes them to a SerialReadIO delegate; the open event travels the same
 * way. setUiHandler must be called before the thread starts. writeToSerial, writeToSerialSync and
 * teardown work only after the port has opened, since the connection handler is created only then.
 * A shared monitor lets a synchronous write block this thread until any data arrives or 500 ms
 * pass.
 */
package com.cyvanor.scanengine;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

class SerialIOThread extends HandlerThread
{
    private static final String NAME = "SerialIOThread";

    private static final String TAG = SerialIOThread.class.getSimpleName();

    private static final int BAUD_RATE = 115200;

    private static final boolean DEBUG = false;

    /**
     * Written on the handler thread by the teardown message and read in the read callback;
     * volatile makes the write visible to the callback so data arriving after teardown is dropped.
     */
    private volatile boolean teardown = false;

    private UsbDevice mUsbDevice;

    private UsbDeviceConnection mUsbDeviceConnection;

    private UsbSerialDevice mSerialPort;

    /**
     * Monitor shared by the read callback and synchronous writes: any received data calls
     * notifyAll on it, waking a write that is waiting for a reply.
     */
    private Object lock = new Object();

    /**
     * Set through setUiHandler and must be non-null before the looper is prepared, because the
     * open message and every read are posted through it.
     */
    private UiHandler mUiHandler;

    /**
     * Created only after the port opens; it stays null if the device cannot be created or opened,
     * so writes and teardown cannot be queued before then.
     */
    private ConnectionHandler mConnectionHandler;

    /**
     * Receives each chunk the serial library reads, checks teardown first, wakes any waiting
     * synchronous write, then forwards the bytes to the main thread. Data is not matched to a
     * request, so any chunk ends a pending wait.
     */
    private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback()
    {
        @Override
        public void onReceivedData(byte[] data)
        {
            if (teardown) // If teardown before this callback is invoked
                return;
            Debug(" <= " + Utils.bytesToHexString(data));

            synchronized (lock)
            {
                lock.notifyAll();
            }
            sendMessageToUi(UiHandler.MSG_SERIAL_READ, data);
        }
    };

    public SerialIOThread(UsbDevice usbDevice, UsbDeviceConnection usbDeviceConnection)
    {
        super(NAME);
        this.mUsbDevice = usbDevice;
        this.mUsbDeviceConnection = usbDeviceConnection;
    }

    @Override
    protected void onLooperPrepared()
    {
        Debug("onLooperPrepared");
        // Runs on this thread after its looper exists, so the ConnectionHandler built below binds
        // to this looper. If the library returns null, nothing else is set and no open message is
        // sent.
        mSerialPort = UsbSerialDevice.createUsbSerialDevice(mUsbDevice, mUsbDeviceConnection);
        if (mSerialPort != null)
        {
            if (mSerialPort.open())
            {
                mSerialPort.setBaudRate(SerialIOThread.BAUD_RATE);
                mSerialPort.setDataBits(UsbSerialInterface.DATA_BITS_8);
                mSerialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
                mSerialPort.setParity(UsbSerialInterface.PARITY_NONE);
                mSerialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_RTS_CTS);
                mSerialPort.debug(DEBUG);

                // Registering the callback starts delivery of incoming data; the open message is
                // posted only after the handler exists, so the delegate can write as soon as it
                // learns of the open.
                mSerialPort.read(mCallback);
                mConnectionHandler = new ConnectionHandler();

                sendMessageToUi(UiHandler.MSG_SERIAL_OPEN);
            }
            else
            {
                // On open failure the port is closed, the thread is interrupted and no open
                // message reaches the delegate.
                Log.e(TAG, "Error setup up serial");
                mSerialPort.close();
                interrupt();
            }
        }
    }

    /**
     * Logs only when the compile-time DEBUG flag is true; callers still build the message string
     * either way.
     */
    private static void Debug(String msg)
    {
        if (DEBUG)
        {
            Log.d(TAG, msg);
        }
    }


    /**
     * Earlier queued writes are handled first; async writes posted after this message but still
     * queued are dropped when it runs.
     */
    public synchronized void teardown()
    {
        mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(ConnectionHandler.MSG_TEARDOWN));
    }

    public void setUiHandler(UiHandler uiHandler)
    {
        this.mUiHandler = uiHandler;
    }

    /**
     * UiHandler's constructor is private, so outside code builds one here; it binds to the main
     * looper whatever thread calls this.
     */
    public UiHandler createUiHandler(SerialReadIO delegate)
    {
        return new UiHandler(delegate);
    }

    /**
     * Queues the bytes for the handler thread and returns at once; the array is written later, so
     * changing it after the call changes what is sent.
     */
    public void writeToSerial(byte[] data)
    {
        mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(ConnectionHandler.MSG_WRITE_ASYNC, data));
    }

    /**
     * Also returns immediately; the blocking happens on the handler thread, which waits for a
     * reply after writing and so delays every later queued message by up to 500 ms.
     */
    public void writeToSerialSync(byte[] data)
    {
        mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(ConnectionHandler.MSG_WRITE_SYNC, data));
    }

    private boolean sendMessageToUi(int aMessage, Object aObject)
    {
        return mUiHandler.sendMessage(mUiHandler.obtainMessage(aMessage, aObject));
    }

    private boolean sendMessageToUi(int aMessage)
    {
        return mUiHandler.sendMessage(mUiHandler.obtainMessage(aMessage));
    }

    interface SerialReadIO
    {
        void onSerialOpened();

        void onSerialRead(final byte[] aMessage);
    }


    /**
     * Bound to the main looper, so both delegate callbacks run on the UI thread in the order they
     * were posted.
     */
    public static class UiHandler extends Handler
    {
        protected final static int MSG_SERIAL_READ = 0;
        protected final static int MSG_SERIAL_OPEN = 1;
        private SerialReadIO delegate;

        private UiHandler(SerialReadIO delegate)
        {
            super(Looper.getMainLooper());
            this.delegate = delegate;
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_SERIAL_OPEN:
                {
                    delegate.onSerialOpened();
                    break;
                }
                case MSG_SERIAL_READ:
                {
                    delegate.onSerialRead((byte[]) msg.obj);
                    break;
                }
                default:
                    Log.e(TAG, "UiHandler - Unexpected message");
            }
        }
    }

    /**
     * Inner class using the outer thread's port, flag and lock; it is created on this thread, so
     * all its cases run one at a time here.
     */
    private class ConnectionHandler extends Handler
    {
        private static final int MSG_WRITE_ASYNC = 0;
        private static final int MSG_WRITE_SYNC = 1;
        private static final int MSG_TEARDOWN = 2;

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_WRITE_ASYNC:
                {
                    writeAsync(msg);
                    break;
                }
                case MSG_WRITE_SYNC:
                {
                    writeAsync(msg);
                    // Waiting holds up this thread's queue. For example, when two sync writes are
                    // queued back to back, the second is sent only after data arrives for the
                    // first or 500 ms elapse. wait releases the lock, so the read callback can
                    // take it to notify.
                    synchronized (lock)
                    {
                        try
                        {
                            // Wait for reply until timeout
                            lock.wait(500);
                        }
                        catch (InterruptedException ignored)
                        {
                            Log.e(TAG, "Timeout: No reply from the SE");
                        }
                    }
                    break;
                }
                case MSG_TEARDOWN:
                {
                    // Set before closing so that read callbacks still in flight return early
                    // instead of posting data.
                    teardown = true;
                    if (mConnectionHandler != null)
                    {
                        // mConnectionHandler is this handler; only queued async writes are
                        // removed, and queued sync writes are left in place.
                        mConnectionHandler.removeMessages(MSG_WRITE_ASYNC);
                    }
                    // A repeated teardown finds the port already null and stops here.
                    if (mSerialPort == null)
                    {
                        return;
                    }
                    mSerialPort.close();
                    mSerialPort = null;
                    break;
                }
                default:
                    Log.e(TAG, "Unexpected message");
            }
        }

        /**
         * Used by both write cases. Any exception, including one from a port already cleared by
         * teardown, is logged and dropped so the thread keeps serving messages.
         */
        private void writeAsync(Message msg)
        {
            byte[] data = (byte[]) msg.obj;
            Debug(" => " + Utils.bytesToHexString(data));
            try
            {
                mSerialPort.write(data);
            }
            catch (Exception ignored)
            {
                Log.e(TAG, "Write failure");
            }
        }

        private synchronized boolean isTeardown()
        {
            return teardown;
        }
    }
}
