/*
 * Wraps one ScanEngine behind a process-wide singleton, forwarding configuration and lifecycle
 * calls to it and republishing its events as LiveData for the UI. After init creates the engine
 * with the internal listener, engine callbacks drive the flow: an attach opens the engine, and a
 * ready device gets its firmware version published and the saved preferences applied through
 * configure. Detected barcodes are decoded and posted as text. The trigger-mode preference is read
 * again at each step. Values below 2 mean manual trigger, and only then does the scanning-button
 * state move through ATTACHED, READY and SCANNING. Every forwarding method logs and then does
 * nothing until init has created the engine.
 */
package com.cyvanor.scanenginetestapp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.cyvanor.scanengine.ScanEngine;
import com.cyvanor.scanengine.ScanEngineListener;
import com.cyvanor.scanenginetestapp.data.PreferencesManager;

import java.nio.charset.StandardCharsets;
import java.util.Set;

/**
 * Only one instance exists per process, reached through getInstance, because the constructor is
 * private.
 */
public class ScanEngineProvider {

    private static final String TAG = ScanEngineProvider.class.getSimpleName();

    //=======================================================================
    // Singleton

    private static ScanEngineProvider sInstance;

    /**
     * Creates the instance on the first call. Being synchronized, two threads calling it first at
     * once cannot build two providers.
     */
    public static synchronized ScanEngineProvider getInstance() {
        if (sInstance == null) {
            sInstance = new ScanEngineProvider();
        }
        return sInstance;
    }

    //=======================================================================
    // LiveData - EngineState

    public enum EngineState {NONE, ATTACHED, READY, SCANNING}

    //=======================================================================
    // LiveData - Firmware Version

    private final MutableLiveData<String> mPrivateFirmwareVersion = new MutableLiveData<>();
    /**
     * Read-only view handed to observers. An empty string means no ready device, and configure
     * uses that to decide whether to touch the scanning-button state.
     */
    public final LiveData<String> firmwareVersion = mPrivateFirmwareVersion;

    //=======================================================================
    // LiveData - Barcode Data

    private final MutableLiveData<String> mPrivateBarcodeData = new MutableLiveData<>();
    /**
     * Read-only view of the last decoded barcode text. startDetection resets it to an empty string
     * before each scan.
     */
    public final LiveData<String> barcodeData = mPrivateBarcodeData;

    //=======================================================================
    // Application Variables

    private ScanEngine mScanEngine;

    /**
     * Scanning-button state. NONE means detached or presentation mode, ATTACHED means a device
     * attached in manual mode, READY means a manual scan may start, and SCANNING means one is
     * running.
     */
    private MutableLiveData<EngineState> mPrivateManualScanningState = new MutableLiveData<>();
    public LiveData<EngineState> manualScanningState = mPrivateManualScanningState;

    /**
     * Bound to the main looper, so the timeout runnable runs on the UI thread. Only startDetection
     * posts to it, and it clears any pending timer first, so at most one timeout is pending.
     */
    private final Handler mDetectionTimeoutHandler = new Handler(Looper.getMainLooper());


    //=======================================================================
    // Constructor

    private ScanEngineProvider() {
        // postValue delivers later on the main thread, so getValue returns null until these land.
        // That is why configure checks the firmware version for null as well as for empty.
        mPrivateManualScanningState.postValue(EngineState.NONE);
        mPrivateFirmwareVersion.postValue("");
        mPrivateBarcodeData.postValue("");
    }

    //=======================================================================
    // Init

    public void init(Context context) {
        // A second call keeps the first engine and ignores the new context.
        if (mScanEngine != null) {
            Log.w(TAG, "scan engine already initialized");
            return;
        }
        // The listener field gets its value from its initializer during construction, so it is
        // already non-null when passed here.
        mScanEngine = new ScanEngine(context, mScanEngineListener);
    }

    //=======================================================================
    // ScanEngine Configuration

    public void configure() {
        // Applies the preference groups in a fixed order: trigger mode, reread delay, symbologies,
        // inverse color, illumination, lock, no-read message and timeout. Any setter called before
        // init only logs a warning.
        PreferencesManager prefMgr = PreferencesManager.getInstance();

        //----------------------------------
        // TRIGGER MODE
        String triggerModeValue = prefMgr.getTriggerMode();
        // Values "0" and "1" select a manual trigger mode, and "2" to "4" select a presentation
        // mode. Any other string sends nothing. For example, "3" calls
        // setPresentationMode(CELLPHONE).
        switch (triggerModeValue) {
            case "0":
                setManualTriggerMode(ScanEngine.ManualTriggerMode.NORMAL);
                break;
            case "1":
                setManualTriggerMode(ScanEngine.ManualTriggerMode.CELLPHONE);
                break;
            case "2":
                setPresentationMode(ScanEngine.PresentationMode.NORMAL);
                break;
            case "3":
                setPresentationMode(ScanEngine.PresentationMode.CELLPHONE);
                break;
            case "4":
                setPresentationMode(ScanEngine.PresentationMode.CONTINUE_SCAN);
                break;
        }

        // Update Scanning button state
        if (mPrivateFirmwareVersion.getValue() != null && !mPrivateFirmwareVersion.getValue().isEmpty()) {
            // parseInt throws NumberFormatException for a non-numeric string, so the stored
            // trigger mode must be numeric here. With "3", 3 is not below 2, so the state becomes
            // NONE.
            final int triggerModeIntValue = Integer.parseInt(triggerModeValue);
            if (triggerModeIntValue < 2) {
                // User preference is Manual Trigger Mode
                mPrivateManualScanningState.postValue(EngineState.READY);
            } else {
                // User preference is Presentation Mode
                mPrivateManualScanningState.postValue(EngineState.NONE);
            }
        }
        //----------------------------------

        //----------------------------------
        // TRIGGER MODE REREAD DELAY
        ScanEngine.ManualTriggerRereadDelay manualTriggerRereadDelay = ScanEngine.ManualTriggerRereadDelay.NO_DELAY;
        // These defaults apply when the value matches no case. For example, with "0" isManual
        // stays true and NO_DELAY is sent as the manual delay.
        ScanEngine.PresentationModeRereadDelay presentationModeRereadDelay = ScanEngine.PresentationModeRereadDelay.DELAY_500_MS;
        String rereadDelayValue = prefMgr.getRereadDelay();
        boolean isManual = true;
        // "1" and "2" pick a manual delay, and "3" to "5" pick a presentation delay. For example,
        // "4" clears isManual, so only setPresentationModeRereadDelay(DELAY_750_MS) is sent below.
        switch (rereadDelayValue) {
            case "1":
                manualTriggerRereadDelay = ScanEngine.ManualTriggerRereadDelay.DELAY_500_MS;
                // Manual mode
                this.setManualTriggerModeRereadDelay(ScanEngine.ManualTriggerRereadDelay.DELAY_500_MS);
                break;
            case "2":
                manualTriggerRereadDelay = ScanEngine.ManualTriggerRereadDelay.DELAY_2000_MS;
                // Manual mode
                this.setManualTriggerModeRereadDelay(ScanEngine.ManualTriggerRereadDelay.DELAY_2000_MS);
                break;
            case "3":
                // Presentation mode
                presentationModeRereadDelay = ScanEngine.PresentationModeRereadDelay.DELAY_500_MS;
                isManual = false;
                break;
            case "4":
                // Presentation mode
                presentationModeRereadDelay = ScanEngine.PresentationModeRereadDelay.DELAY_750_MS;
                isManual = false;
                break;
            case "5":
                // Presentation mode
                presentationModeRereadDelay = ScanEngine.PresentationModeRereadDelay.DELAY_1000_MS;
                isManual = false;
                break;
        }
        // Exactly one of the two delay setters runs, chosen by the mode family the value belongs
        // to.
        if (isManual) {
            this.setManualTriggerModeRereadDelay(manualTriggerRereadDelay);
        } else {
            this.setPresentationModeRereadDelay(presentationModeRereadDelay);
        }
        //----------------------------------

        //----------------------------------
        // SYMBOLOGY
        boolean enableAllSymbologies = prefMgr.getEnableAllSymbologies();
        // Sets a base of every symbology or of the engine's default set. The loop below only adds
        // to that base.
        if (enableAllSymbologies) {
            this.enableAllSymbologies();
        } else {
            this.restoreDefaultSymbology();
        }

        Set<String> setSymbologies = prefMgr.getEnableSymbologies();
        if (setSymbologies != null) {
            // Keys "0" to "23" are checked in order, each matching one case of
            // enableSymbology(String). Stored entries outside that range are ignored, and a null
            // set leaves the base unchanged.
            for (int i = 0; i < 24; ++i) {
                String symbologyName = String.valueOf(i);
                if (setSymbologies.contains(symbologyName)) {
                    enableSymbology(symbologyName);
                }
            }
        }
        //----------------------------------

        //----------------------------------
        // INVERSE COLOR
        boolean supportInverseColorDetection = prefMgr.getSupportInverseColorDetection();
        // One of enable or disable is always sent, so the engine's inverse setting always follows
        // the preference.
        if (supportInverseColorDetection) {
            this.enableInverseColor();
        } else {
            this.disableInverseColor();
        }

        // This is sent after the enable/disable step, so inverse-only is the last inverse call the
        // engine receives. When the preference is false, nothing more is sent.
        boolean inverseColorDetectionOnly = prefMgr.getInverseColorDetectionOnly();
        if (inverseColorDetectionOnly) {
            this.enableInverseColorOnly();
        }
        //----------------------------------

        //----------------------------------
        // ILLUMINATION
        boolean activateIlluminationLevel = prefMgr.getActivateIlluminationLevel();
        // ON or OFF is sent first. A level then follows only for "0" to "3"; for example, "2"
        // sends LEVEL_3. Any other value leaves the ON/OFF call as the only illumination setting.
        if (activateIlluminationLevel) {
            this.setIlluminationLevel(ScanEngine.IlluminationLevel.ON);
        } else {
            this.setIlluminationLevel(ScanEngine.IlluminationLevel.OFF);
        }

        String illuminationLevelValue = prefMgr.getIlluminationLevel();
        switch (illuminationLevelValue) {
            case "0":
                this.setIlluminationLevel(ScanEngine.IlluminationLevel.LEVEL_1);
                break;
            case "1":
                this.setIlluminationLevel(ScanEngine.IlluminationLevel.LEVEL_2);
                break;
            case "2":
                this.setIlluminationLevel(ScanEngine.IlluminationLevel.LEVEL_3);
                break;
            case "3":
                this.setIlluminationLevel(ScanEngine.IlluminationLevel.LEVEL_4);
                break;
        }
        //----------------------------------

        // LOCK CONFIGURATION
        Boolean lockConfig = prefMgr.getLockConfiguration();
        // Passed to the engine as a Boolean, unchanged.
        this.lockConfiguration(lockConfig);

        // NO DATA DISPLAY
        Boolean noDataDisplay = prefMgr.getNoDataDisplay();
        // setNoDataDisplay unboxes this value in an if, so a null preference would throw
        // NullPointerException there.
        this.setNoDataDisplay(noDataDisplay);

        // DETECTION TIMEOUT
        int detectionTimeout = prefMgr.getDetectionTimeout();
        // startDetection reads this same preference again as its timer delay in milliseconds.
        this.setDetectionTimeout(detectionTimeout);
    }

    //=======================================================================
    // Utils

    private void enableSymbology(String key) {
        // Maps a stored key to its symbology. For example, "17" enables QR_CODE, while an unknown
        // key does nothing.
        switch (key) {
            case "0":
                this.enableSymbology(ScanEngine.Symbology.CODE_128);
                break;
            case "1":
                this.enableSymbology(ScanEngine.Symbology.EAN_8);
                break;
            case "2":
                this.enableSymbology(ScanEngine.Symbology.EAN_13);
                break;
            case "3":
                this.enableSymbology(ScanEngine.Symbology.UPC_E0);
                break;
            case "4":
                this.enableSymbology(ScanEngine.Symbology.UPC_E1);
                break;
            case "5":
                this.enableSymbology(ScanEngine.Symbology.UPC_A);
                break;
            case "6":
                this.enableSymbology(ScanEngine.Symbology.INTERLEAVED);
                break;
            case "7":
                this.enableSymbology(ScanEngine.Symbology.MATRIX);
                break;
            case "8":
                this.enableSymbology(ScanEngine.Symbology.INDUSTRIAL);
                break;
            case "9":
                this.enableSymbology(ScanEngine.Symbology.CODE_39);
                break;
            case "10":
                this.enableSymbology(ScanEngine.Symbology.CODA_BAR);
                break;
            case "11":
                this.enableSymbology(ScanEngine.Symbology.CODE_93);
                break;
            case "12":
                this.enableSymbology(ScanEngine.Symbology.GS1_128);
                break;
            case "13":
                this.enableSymbology(ScanEngine.Symbology.MSI);
                break;
            case "14":
                this.enableSymbology(ScanEngine.Symbology.CODE_11);
                break;
            case "15":
                this.enableSymbology(ScanEngine.Symbology.PDF_417);
                break;
            case "16":
                this.enableSymbology(ScanEngine.Symbology.MICRO_PDF_417);
                break;
            case "17":
                this.enableSymbology(ScanEngine.Symbology.QR_CODE);
                break;
            case "18":
                this.enableSymbology(ScanEngine.Symbology.DATA_MATRIX);
                break;
            case "19":
                this.enableSymbology(ScanEngine.Symbology.MAXI_CODE);
                break;
            case "20":
                this.enableSymbology(ScanEngine.Symbology.AZTEC);
                break;
            case "21":
                this.enableSymbology(ScanEngine.Symbology.HANXIN);
                break;
            case "22":
                this.enableSymbology(ScanEngine.Symbology.CHINA_POSTAL_CODE);
                break;
            case "23":
                this.enableSymbology(ScanEngine.Symbology.TELEPEN);
                break;
        }
    }

    //=======================================================================
    // ScanEngine Lifecycle

    public void open() {
        Log.i(TAG, "open");
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        // onDeviceAttached also calls this, so an attached device gets opened without a UI call.
        mScanEngine.open();
    }

    public void stop() {
        Log.i(TAG, "stop");
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        // Any exception from either call is swallowed. If stopDetection throws, close is skipped.
        // The LiveData values and the pending timeout are left as they are.
        try {
            mScanEngine.stopDetection();
            mScanEngine.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * The steps run in order: clear the barcode, start the engine, mark SCANNING in manual mode,
     * then arm a timeout that returns the button to READY.
     */
    public void startDetection() {
        PreferencesManager prefMgr = PreferencesManager.getInstance();

        Log.i(TAG, "startDetection");
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }

        // Reset barcode data
        mPrivateBarcodeData.postValue("");

        // Start detection
        mScanEngine.startDetection();
        // Update scanning button state if User preference is Manual Trigger Mode
        if (Integer.parseInt(prefMgr.getTriggerMode()) < 2) {
            mPrivateManualScanningState.postValue(EngineState.SCANNING);
        }

        // Detection timeout; the timer of an earlier scan is cancelled first
        mDetectionTimeoutHandler.removeCallbacksAndMessages(null);
        // The delay is the detection-timeout preference read at call time. For example, a value of
        // 2000 fires the runnable two seconds later on the main thread.
        mDetectionTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The trigger mode is read again when the timer fires, so switching to
                // presentation mode during a scan leaves the state alone.
                int triggerModeValue = Integer.parseInt(prefMgr.getTriggerMode());

                // Enable "Scanning" button after <DetectionTimeout> milliseconds, only in case of Manual Trigger Mode
                if (mPrivateManualScanningState.getValue() == EngineState.SCANNING && triggerModeValue < 2) {
                    mPrivateManualScanningState.postValue(EngineState.READY);
                }
            }
        }, prefMgr.getDetectionTimeout());
    }

    /**
     * The state is posted before the engine stops. The pending timeout is not cancelled, but once
     * the state is no longer SCANNING it posts nothing.
     */
    public void stopDetection() {
        Log.i(TAG, "stopDetection");
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }

        // Update scanning button state
        if (Integer.parseInt(PreferencesManager.getInstance().getTriggerMode()) < 2) {
            // Enable "Scanning" button
            mPrivateManualScanningState.postValue(EngineState.READY);
        }

        // Stop detection
        mScanEngine.stopDetection();
    }

    //=======================================================================
    // ScanEngine Setters

    public void setManualTriggerMode(ScanEngine.ManualTriggerMode manualTriggerMode) {
        // Like every setter below, this logs the call and then forwards to the engine only after
        // init. Before init, the call is dropped with a warning, not queued.
        Log.i(TAG, "setManualTriggerMode: " + manualTriggerMode);
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        mScanEngine.setManualTriggerMode(manualTriggerMode);
    }

    /**
     * For one trigger-mode value, configure calls either this or setManualTriggerMode, never both.
     */
    public void setPresentationMode(ScanEngine.PresentationMode presentationMode) {
        Log.i(TAG, "setPresentationMode: " + presentationMode);
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        mScanEngine.setPresentationMode(presentationMode);
    }

    /**
     * configure reaches this for reread-delay values other than "3" to "5", including unknown
     * ones.
     */
    public void setManualTriggerModeRereadDelay(ScanEngine.ManualTriggerRereadDelay manualTriggerRereadDelay) {
        Log.i(TAG, "setManualTriggerModeRereadDelay: " + manualTriggerRereadDelay);
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        mScanEngine.setManualTriggerModeRereadDelay(manualTriggerRereadDelay);
    }

    /**
     * configure reaches this only for reread-delay values "3", "4" and "5".
     */
    public void setPresentationModeRereadDelay(ScanEngine.PresentationModeRereadDelay presentationModeRereadDelay) {
        Log.i(TAG, "setPresentationModeRereadDelay: " + presentationModeRereadDelay);
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        mScanEngine.setPresentationModeRereadDelay(presentationModeRereadDelay);
    }

    /**
     * configure calls this when the enable-all preference is true, before adding single
     * symbologies.
     */
    public void enableAllSymbologies() {
        Log.i(TAG, "enableAllSymbologies");
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        mScanEngine.enableAllSymbologies();
    }

    public void disableAllSymbologies() {
        Log.i(TAG, "disableAllSymbologies");
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        mScanEngine.disableAllSymbologies();
    }

    /**
     * configure uses this as the base when the enable-all preference is false.
     */
    public void restoreDefaultSymbology() {
        Log.i(TAG, "restoreDefaultSymbology");
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        mScanEngine.restoreDefaultSymbology();
    }

    /**
     * The private String overload funnels every stored key into this method.
     */
    public void enableSymbology(ScanEngine.Symbology symbology) {
        Log.i(TAG, "enableSymbology: " + symbology);
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        mScanEngine.enableSymbology(symbology);
    }

    public void disableSymbology(ScanEngine.Symbology symbology) {
        Log.i(TAG, "disableSymbology: " + symbology);
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        mScanEngine.disableSymbology(symbology);
    }

    /**
     * configure calls exactly one of this or disableInverseColor on each run.
     */
    public void enableInverseColor() {
        Log.i(TAG, "enableInverseColor");
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        mScanEngine.enableInverseColor();
    }

    public void disableInverseColor() {
        Log.i(TAG, "disableInverseColor");
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        mScanEngine.disableInverseColor();
    }

    /**
     * configure calls this only after the enable/disable step, and only when the inverse-only
     * preference is true.
     */
    public void enableInverseColorOnly() {
        Log.i(TAG, "enableInverseColorOnly");
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        mScanEngine.enableInverseColorOnly();
    }

    /**
     * configure can call this twice in one run, first with ON or OFF and then with a numbered
     * level.
     */
    public void setIlluminationLevel(ScanEngine.IlluminationLevel illuminationLevel) {
        Log.i(TAG, "setIlluminationLevel: " + illuminationLevel);
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        mScanEngine.setIlluminationLevel(illuminationLevel);
    }

    public void lockConfiguration(Boolean lockConfiguration) {
        Log.i(TAG, "lockConfiguration: " + lockConfiguration);
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        mScanEngine.lockConfiguration(lockConfiguration);
    }

    /**
     * Maps the flag onto two engine calls: true enables the no-read message, false disables it.
     */
    public void setNoDataDisplay(Boolean noDataDisplay) {
        Log.i(TAG, "setNoDataDisplay: " + noDataDisplay);
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        if (noDataDisplay) {
            mScanEngine.enableNoReadMessage();
        } else {
            mScanEngine.disableNoReadMessage();
        }
    }

    /**
     * Only sets the engine's own timeout. The provider's button timer in startDetection reads the
     * preference separately.
     */
    public void setDetectionTimeout(int detectionTimeout) {
        Log.i(TAG, "setDetectionTimeout: " + detectionTimeout);
        if (mScanEngine == null) {
            Log.w(TAG, "scan engine not initialized");
            return;
        }
        mScanEngine.setDetectionTimeout(detectionTimeout);
    }

    //=======================================================================
    // ScanEngine Listener

    private final ScanEngineListener mScanEngineListener = new ScanEngineListener() {
        @Override
        public void barcodeDetected(byte[] barcodeContent) {
            if (barcodeContent == null) {
                Log.e(TAG, "Barcode detected but no content");
                return;
            }
            // Decoding with UTF-8 through the String constructor replaces invalid byte sequences
            // rather than throwing.
            String data = new String(barcodeContent, StandardCharsets.UTF_8);
            Log.i(TAG, "Barcode detected, content: " + data);
            // Barcode data - LiveData
            mPrivateBarcodeData.postValue(data);
            // In manual mode a detection ends the scan, so the button returns to READY. When the
            // pending timeout fires later, it finds READY and posts nothing.
            if (Integer.parseInt(PreferencesManager.getInstance().getTriggerMode()) < 2) {
                // User preference is Manual Trigger Mode
                // Enable "Scanning" button
                mPrivateManualScanningState.postValue(EngineState.READY);
            }
        }

        @Override
        public void onDeviceDetached() {
            // Clearing the firmware to an empty string makes configure skip its state update until
            // onDeviceReady posts a new version.
            Log.i(TAG, "onDeviceDetached");
            // ScanEngine state - LiveData
            mPrivateManualScanningState.postValue(EngineState.NONE);
            // Firmware version - LiveData
            mPrivateFirmwareVersion.postValue("");
            // Stop barcode detection
            mScanEngine.stopDetection();
        }

        @Override
        public void onDeviceAttached() {
            Log.i(TAG, "onDeviceAttached");
            // In presentation mode the state is left alone here. configure sets NONE for it once
            // the device is ready and a firmware version is known.
            if (Integer.parseInt(PreferencesManager.getInstance().getTriggerMode()) < 2) {
                // User preference is Manual Trigger Mode
                // ScanEngine state - LiveData
                mPrivateManualScanningState.postValue(EngineState.ATTACHED);
            }
            // Opening from the callback means attaching a device needs no UI action to start the
            // open step.
            ScanEngineProvider.this.open();
        }

        @Override
        public void onDeviceReady() {
            // Firmware is posted, then all preferences are applied, and only then is READY posted
            // in manual mode. So a button enabled by this state becomes usable only after
            // configuration has been sent.
            Log.i(TAG, "onDeviceReady");
            // Firmware version - LiveData
            mPrivateFirmwareVersion.postValue(mScanEngine.getFirmwareVersion());
            // Configure the ScanEngine reader with user preferences
            ScanEngineProvider.this.configure();
            if (Integer.parseInt(PreferencesManager.getInstance().getTriggerMode()) < 2) {
                // User preference is Manual Trigger Mode
                // ScanEngine state - LiveData
                mPrivateManualScanningState.postValue(EngineState.READY);
            }
        }

        @Override
        public void onDeviceConnectionFail(String message) {
            // A connection failure is only logged. The state and firmware LiveData are not
            // changed.
            Log.w(TAG, "onDeviceConnectionFail: " + message);
        }
    };
}
