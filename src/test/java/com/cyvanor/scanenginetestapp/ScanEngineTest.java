/*
 * Runs the whole path from a plugged-in ScanEngineDevice through ScanEngine to MainActivity's
 * screen: readiness, manual and presentation scans, detach, pause and resume, the permission
 * answer, and how stored preferences reach the device. Device replies come in over the serial
 * line, so tests wait with DevicePlug.waitFor rather than a single idle. Settings are checked on
 * the device side, where setting and symbologies hold what each opcode last carried.
 */
package com.cyvanor.scanenginetestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvanor.scanengine.device.ScanEngineDevice;
import com.cyvanor.scanenginetestapp.data.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TreeSet;

/**
 * The scan engine jobs, through the app as MainApplication and MainActivity join it, with the
 * stand-in device plugged in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanEngineTest
{
    /**
     * The device answers V with ACK followed by this text, which ScanEngine keeps as the firmware
     * version the screen shows.
     */
    private final ScanEngineDevice mDevice = new ScanEngineDevice("2.4.1");

    private ActivityController<MainActivity> mController;

    @Before
    public void start()
    {
        // The controller is kept, not just the activity, so a test can pause and resume it.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void end()
    {
        DevicePlug.reset();
    }

    @Test
    public void attachShowsTheFirmwareVersionAndStart() throws Exception
    {
        plugInReady();
        assertEquals("Firmware version: 2.4.1", text(R.id.firmware_text_view));
        assertEquals("Start", button().getText().toString());
    }

    @Test
    public void manualScanShowsTheBarcodeAndStopOrTimeoutBringsStartBack() throws Exception
    {
        plugInReady();
        // Start sends G, so the triggered device reads the next barcode at once and clears its
        // trigger; the screen then shows the data and offers Start again.
        button().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stop", button().getText().toString());
        mDevice.give("4006381333931");
        DevicePlug.waitFor(() -> text(R.id.data_text_view).equals("4006381333931"));
        assertEquals("Start", button().getText().toString());

        button().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        button().performClick();
        // H carries no value, so the device records it as an empty string; setting gives null
        // until the first H arrives.
        DevicePlug.waitFor(() -> "".equals(mDevice.setting('H')));
        assertEquals("Start", button().getText().toString());

        button().performClick();
        // No barcode is queued, so only the app's detection timeout, 10000 ms by default, can
        // bring Start back; idleFor moves Robolectric's clock forward by that much without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PreferencesManager.getInstance().getDetectionTimeout()));
        assertEquals("Start", button().getText().toString());
    }

    @Test
    public void presentationModeShowsEachBarcodeWithoutAButton() throws Exception
    {
        // Set before plugging in, so the engine is configured in a presentation mode, where the
        // device reads each barcode without a G.
        PreferencesManager.getInstance().setTriggerMode("3");
        DevicePlug.plugIn(mDevice, true);
        DevicePlug.waitFor(() -> text(R.id.firmware_text_view).endsWith("2.4.1"));
        mDevice.give("first");
        DevicePlug.waitFor(() -> text(R.id.data_text_view).equals("first"));
        mDevice.give("second");
        DevicePlug.waitFor(() -> text(R.id.data_text_view).equals("second"));
        assertEquals(View.GONE, button().getVisibility());
    }

    @Test
    public void detachHidesTheButtonAndClearsTheVersion() throws Exception
    {
        UsbDevice usbDevice = plugInReady();
        // ScanEngine.close clears mSerialOpened before onDeviceDetached reaches the app, so the
        // app's stop command finds the port shut and sendCommand logs the warning checked below.
        DevicePlug.unplug(usbDevice);
        assertEquals(View.GONE, button().getVisibility());
        assertEquals("Firmware version: ", text(R.id.firmware_text_view));
        // The port is closed before the detection is stopped.
        assertTrue(ShadowLog.getLogsForTag("ScanEngine").stream()
                .anyMatch(log -> log.msg.equals("Serial port not open, command H not sent")));
    }

    @Test
    public void pauseClosesTheEngineAndResumeOpensItAgain() throws Exception
    {
        plugInReady();
        mController.pause();
        // With the engine closed the click never reaches the device, so the barcode stays queued
        // there; the sleep gives the serial side time to deliver anything, and nothing appears.
        button().performClick();
        mDevice.give("after pause");
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(R.id.data_text_view));

        mController.resume();
        // onDeviceReady is logged once by plugInReady and a second time after resume reopens the
        // engine.
        DevicePlug.waitFor(() -> ShadowLog.getLogsForTag("ScanEngineProvider").stream()
                .filter(log -> log.msg.equals("onDeviceReady")).count() == 2);
        // The new G lets the device read the barcode that was queued during the pause.
        button().performClick();
        DevicePlug.waitFor(() -> text(R.id.data_text_view).equals("after pause"));
    }

    @Test
    public void refusedPermissionReachesConnectionFailAndGrantedOpens() throws Exception
    {
        UsbDevice usbDevice = DevicePlug.plugIn(mDevice, false);
        // The test sends the permission answer itself; ScanEngine's receiver passes a refusal on
        // to onDeviceConnectionFail, which the provider logs.
        Intent answer = new Intent(DevicePlug.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
        DevicePlug.broadcast(answer, usbDevice);
        assertTrue(ShadowLog.getLogsForTag("ScanEngineProvider").stream()
                .anyMatch(log -> log.msg.equals("onDeviceConnectionFail: USB permission denied")));
        assertEquals("Firmware version: ", text(R.id.firmware_text_view));

        // Once the shadow grants permission, the granted answer makes the receiver call open,
        // which hasPermission now lets through; putExtra replaces the earlier refusal on the same
        // intent.
        shadowOf(DevicePlug.usbManager()).addOrUpdateUsbDevice(usbDevice, true);
        DevicePlug.broadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true), usbDevice);
        DevicePlug.waitFor(() -> text(R.id.firmware_text_view).endsWith("2.4.1"));
    }

    @Test
    public void configureBringsEveryStoredSettingToTheDevice() throws Exception
    {
        PreferencesManager preferences = PreferencesManager.getInstance();
        preferences.setTriggerMode("1");
        preferences.setRereadDelay("2");
        preferences.setEnableAllSymbologies(false);
        preferences.setEnableSymbologies(new HashSet<>(Arrays.asList("3", "23")));
        preferences.setSupportInverseColorDetection(false);
        preferences.setInverseColorDetectionOnly(true);
        preferences.setActivateIlluminationLevel(false);
        preferences.setIlluminationLevel("3");
        preferences.setLockConfiguration(false);
        preferences.setNoDataDisplay(true);
        preferences.setDetectionTimeout(2500);
        plugInReady();
        // Waits for T and then reads the rest at once, which relies on T arriving after the other
        // commands.
        DevicePlug.waitFor(() -> "2500".equals(mDevice.setting('T')));
        assertEquals("1", mDevice.setting('M'));
        // M 1 is CELLPHONE, ordinal 1, and no presentation command was sent.
        assertNull(mDevice.setting('P'));
        assertEquals("2", mDevice.setting('R'));
        // The device's defaults 0, 1, 2, 5, 9, 17 and 18, plus the enabled 3 and 23.
        assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2, 3, 5, 9, 17, 18, 23)), mDevice.symbologies());
        // I 2 means inverse colour only; L 0 switches illumination off; B 4 can only come from
        // LEVEL_4, ordinal 5 less 1.
        assertEquals("2", mDevice.setting('I'));
        assertEquals("0", mDevice.setting('L'));
        assertEquals("4", mDevice.setting('B'));
        assertEquals("0", mDevice.setting('K'));
        assertEquals("1", mDevice.setting('N'));
    }

    @Test
    public void configureWithTheDefaultsKeepsInverseColorDetectionOn() throws Exception
    {
        plugInReady();
        // With the default preferences T is 10000, I 1 keeps inverse on, all 24 symbologies are
        // on, L 1 switches illumination on, and B 1 comes from LEVEL_1, ordinal 2 less 1.
        DevicePlug.waitFor(() -> "10000".equals(mDevice.setting('T')));
        assertEquals("1", mDevice.setting('I'));
        assertEquals(24, mDevice.symbologies().size());
        assertEquals("1", mDevice.setting('L'));
        assertEquals("1", mDevice.setting('B'));
    }

    private UsbDevice plugInReady() throws InterruptedException
    {
        UsbDevice usbDevice = DevicePlug.plugIn(mDevice, true);
        // Ready means both that the version is shown and that the detection button is visible.
        DevicePlug.waitFor(() -> button().getVisibility() == View.VISIBLE && text(R.id.firmware_text_view).endsWith("2.4.1"));
        return usbDevice;
    }

    private String text(int id)
    {
        return ((TextView) mController.get().findViewById(id)).getText().toString();
    }

    private Button button()
    {
        return mController.get().findViewById(R.id.detection_button);
    }
}
