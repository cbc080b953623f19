/*
 * Gives the preference and scan-engine singletons the application context once per process, before
 * any activity can use them.
 */
package com.cyvanor.scanenginetestapp;

import android.app.Application;

import com.cyvanor.scanenginetestapp.data.PreferencesManager;
import com.cyvanor.scanenginetestapp.utils.ScanEngineProvider;

public class MainApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        PreferencesManager.getInstance().init(getApplicationContext());
        ScanEngineProvider.getInstance().init(getApplicationContext());
    }
}
