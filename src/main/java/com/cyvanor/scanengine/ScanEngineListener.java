/*
 * Callback interface receiving detected barcode bytes plus device attach, detach,
 * connection-failure and ready events.
 */
package com.cyvanor.scanengine;

public interface ScanEngineListener
{
    void barcodeDetected(final byte[] barcode);

    void onDeviceAttached();

    void onDeviceDetached();

    void onDeviceConnectionFail(String message);

    void onDeviceReady();
}
