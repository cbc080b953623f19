/*
 * Gives the main menu the scan engine state held by the ScanEngineProvider singleton and forwards
 * the menu's commands to it. The three LiveData fields are the provider's own objects, read once
 * when the view model is created, so observers receive the provider's updates directly.
 */
package com.cyvanor.scanenginetestapp.ui.main_menu;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.cyvanor.scanenginetestapp.utils.ScanEngineProvider;

public class MainMenuViewModel extends ViewModel {
    private static final String TAG = "MainMenuViewModel";

    public final LiveData<String> firmwareVersion = ScanEngineProvider.getInstance().firmwareVersion;
    public final LiveData<String> barcodeData = ScanEngineProvider.getInstance().barcodeData;
    public final LiveData<ScanEngineProvider.EngineState> scanningStateManual = ScanEngineProvider.getInstance().manualScanningState;

    public void configure() {
        ScanEngineProvider.getInstance().configure();
    }

    public void startBarcodeDetection() {
        ScanEngineProvider.getInstance().startDetection();
    }

    public void stopBarcodeDetection() {
        ScanEngineProvider.getInstance().stopDetection();
    }
}
