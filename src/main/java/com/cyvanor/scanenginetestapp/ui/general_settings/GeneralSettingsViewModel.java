/*
 * Passes each general setting between the settings screen and the PreferencesManager singleton,
 * and keeps no state of its own. Every getter and setter calls PreferencesManager.getInstance()
 * each time it runs. Only the reread delay setter also applies its value to the scan engine,
 * through the ScanEngineProvider singleton; the other settings are only stored.
 */
package com.cyvanor.scanenginetestapp.ui.general_settings;

import androidx.lifecycle.ViewModel;

import com.cyvanor.scanengine.ScanEngine;
import com.cyvanor.scanenginetestapp.data.PreferencesManager;
import com.cyvanor.scanenginetestapp.utils.ScanEngineProvider;

import java.util.Set;

public class GeneralSettingsViewModel extends ViewModel {
    private static final String TAG = "GeneralSettingsViewModel";

    /**
     * List settings are kept as the strings the settings screen uses as entry values, such as "0"
     * or "1".
     */
    public String getTriggerMode() {
        return PreferencesManager.getInstance().getTriggerMode();
    }

    public void setTriggerMode(String triggerMode) {
        PreferencesManager.getInstance().setTriggerMode(triggerMode);
    }

    public String getRereadDelay() {
        return PreferencesManager.getInstance().getRereadDelay();
    }

    /**
     * Stores the raw string first, then maps it to the engine's manual trigger reread delay and
     * sends it to the engine.
     */
    public void setRereadDelay(String rereadDelay) {
        PreferencesManager.getInstance().setRereadDelay(rereadDelay);
        // NO_DELAY is the fallback. Only "0", "1" and "2" are mapped, so any other string, such as
        // "3", keeps NO_DELAY, and that is the value sent to the engine.
        ScanEngine.ManualTriggerRereadDelay rereadDelayEnum = ScanEngine.ManualTriggerRereadDelay.NO_DELAY;
        switch (rereadDelay){
            case "0":
                rereadDelayEnum = ScanEngine.ManualTriggerRereadDelay.NO_DELAY;
                break;
            case "1":
                rereadDelayEnum = ScanEngine.ManualTriggerRereadDelay.DELAY_500_MS;
                break;
            case "2":
                rereadDelayEnum = ScanEngine.ManualTriggerRereadDelay.DELAY_2000_MS;
                break;
            default:
                break;
        }
        ScanEngineProvider.getInstance().setManualTriggerModeRereadDelay(rereadDelayEnum);
    }

    public boolean getEnableAllSymbologies() {
        return PreferencesManager.getInstance().getEnableAllSymbologies();
    }

    public void setEnableAllSymbologies(boolean isEnableAllSymbologies) {
        PreferencesManager.getInstance().setEnableAllSymbologies(isEnableAllSymbologies);
    }

    public Set<String> getEnableSymbologies() {
        return PreferencesManager.getInstance().getEnableSymbologies();
    }

    /**
     * The set is passed on as received from the settings screen.
     */
    public void setEnableSymbologies(Set<String> enabledSymbologies) {
        PreferencesManager.getInstance().setEnableSymbologies(enabledSymbologies);
    }

    public boolean getSupportInverseColorDetection() {
        return PreferencesManager.getInstance().getSupportInverseColorDetection();
    }

    public void setSupportInverseColorDetection(boolean supportInverseColorDetection) {
        PreferencesManager.getInstance().setSupportInverseColorDetection(supportInverseColorDetection);
    }

    public boolean getInverseColorDetectionOnly() {
        return PreferencesManager.getInstance().getInverseColorDetectionOnly();
    }

    public void setInverseColorDetectionOnly(boolean inverseColorDetectionOnly) {
        PreferencesManager.getInstance().setInverseColorDetectionOnly(inverseColorDetectionOnly);
    }

    public boolean getActivateIlluminationLevel() {
        return PreferencesManager.getInstance().getActivateIlluminationLevel();
    }

    public void setActivateIlluminationLevel(boolean isActivateIlluminationLevel) {
        PreferencesManager.getInstance().setActivateIlluminationLevel(isActivateIlluminationLevel);
    }

    public String getIlluminationLevel() {
        return PreferencesManager.getInstance().getIlluminationLevel();
    }

    public void setIlluminationLevel(String illuminationLevel) {
        PreferencesManager.getInstance().setIlluminationLevel(illuminationLevel);
    }

    public boolean getLockConfiguration() {
        return PreferencesManager.getInstance().getLockConfiguration();
    }

    public void setLockConfiguration(boolean lockConfiguration) {
        PreferencesManager.getInstance().setLockConfiguration(lockConfiguration);
    }

    public boolean getNoDataDisplay() {
        return PreferencesManager.getInstance().getNoDataDisplay();
    }

    public void setNoDataDisplay(boolean noDataDisplay) {
        PreferencesManager.getInstance().setNoDataDisplay(noDataDisplay);
    }

    /**
     * The timeout is kept as an int; the settings screen only passes values from 0 to 30000.
     */
    public int getDetectionTimeout() {
        return PreferencesManager.getInstance().getDetectionTimeout();
    }

    public void setDetectionTimeout(int detectionTimeout) {
        PreferencesManager.getInstance().setDetectionTimeout(detectionTimeout);
    }
}
