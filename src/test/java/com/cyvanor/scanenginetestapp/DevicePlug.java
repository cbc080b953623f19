/*
 * Plugs a USB device whose ids match the scan engine into Robolectric's UsbManager and
 * UsbSerialDevice, and takes it out again, each time sending the matching attach or detach
 * broadcast. Broadcasts and main-thread work only run when the main looper is idled, so every
 * helper idles it. waitFor keeps idling while results from other threads come in. reset must run
 * after each test.
 */
package com.cyvanor.scanenginetestapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.cyvanor.scanengine.device.ScanEngineDevice;
import com.cyvanor.scanenginetestapp.data.PreferencesManager;
import com.cyvanor.scanenginetestapp.utils.ScanEngineProvider;
import com.felhr.usbserial.UsbSerialDevice;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * For the start and the tests: plugs the stand-in scan engine device in and out through
 * Robolectric's UsbManager, as Android does, and runs the main looper until the app catches up.
 */
final class DevicePlug
{
    /**
     * Same string as ScanEngine's private permission action, which its receiver matches; tests
     * send the permission answer with it.
     */
    static final String ACTION_USB_PERMISSION = "com.cyvanor.scanengine.USB_PERMISSION";

    private DevicePlug() {}

    static UsbDevice plugIn(ScanEngineDevice device, boolean permission)
    {
        // Vendor and product ids come from ScanEngineDevice and equal the ones
        // ScanEngine.isScanEngine accepts, so both the receiver and open() pick this device.
        UsbDevice usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", ScanEngineDevice.VENDOR_ID,
                ScanEngineDevice.PRODUCT_ID, 0, 0, 0, "Cyvanor", "Scan engine", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false).build(new IUsbSerialReader.Stub()
        {
            @Override
            public String getSerial(String packageName)
            {
                return "1";
            }
        });
        UsbSerialDevice.plug(usbDevice.getDeviceName(), device);
        // Added before the attach broadcast, since ScanEngine.open finds the engine through
        // getDeviceList; with permission false, hasPermission fails and open asks for permission
        // instead.
        shadowOf(usbManager()).addOrUpdateUsbDevice(usbDevice, permission);
        // ScanEngine's receiver ignores any intent without EXTRA_DEVICE, so broadcast always
        // attaches the device.
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED), usbDevice);
        return usbDevice;
    }

    static void unplug(UsbDevice usbDevice)
    {
        shadowOf(usbManager()).removeUsbDevice(usbDevice);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), usbDevice);
    }

    static void broadcast(Intent intent, UsbDevice usbDevice)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        // Robolectric delivers the broadcast on the main looper, so the receivers run only at this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 10 ms for at most 5 s; a condition already true returns after a single idle,
        // without sleeping.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle, so work posted together with the change runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Closes the engine and drops the app's singletons, which would outlive the test's application.
     */
    static void reset()
    {
        ScanEngineProvider.getInstance().stop();
        ReflectionHelpers.setStaticField(ScanEngineProvider.class, "sInstance", null);
        ReflectionHelpers.setStaticField(PreferencesManager.class, "sInstance", null);
    }

    static UsbManager usbManager()
    {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }
}
