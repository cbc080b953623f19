/*
 * Checks MainActivity with no scan engine plugged in: the start screen, drawer navigation to the
 * general settings and back, and how the settings fragment's change listeners store values in
 * PreferencesManager or refuse them. A new activity is built before each test, and
 * DevicePlug.reset runs after it, so stored preferences don't carry into the next test.
 */
package com.cyvanor.scanenginetestapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.cyvanor.scanenginetestapp.data.PreferencesManager;
import com.cyvanor.scanenginetestapp.ui.general_settings.GeneralSettingsFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private MainActivity mActivity;

    @Before
    public void start()
    {
        // setup drives the activity through create, start and resume before the test reads its
        // views.
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void end()
    {
        DevicePlug.reset();
    }

    @Test
    public void startShowsTheVersionInTheDrawerAndTheMainMenu()
    {
        NavigationView navigationView = mActivity.findViewById(R.id.nav_view);
        assertEquals(BuildConfig.VERSION_NAME,
                ((TextView) navigationView.getHeaderView(0).findViewById(R.id.textView)).getText().toString());
        // No engine is ready yet, so the firmware label ends right after the colon and the
        // detection button stays hidden.
        assertEquals("Firmware version: ", ((TextView) mActivity.findViewById(R.id.firmware_text_view)).getText().toString());
        assertEquals(View.GONE, mActivity.findViewById(R.id.detection_button).getVisibility());
    }

    @Test
    public void drawerOpensGeneralSettingsLockedAndUpReturns()
    {
        DrawerLayout drawer = mActivity.findViewById(R.id.drawer_layout);
        // Opening general settings locks the drawer closed; navigating up brings back the main
        // menu and unlocks it.
        NavController navController = openGeneralSettings();
        assertEquals(R.id.nav_general_settings, navController.getCurrentDestination().getId());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));

        assertTrue(mActivity.onSupportNavigateUp());
        // Navigation's fragment work is posted to the main looper, so it is idled before the
        // destination is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.nav_main_menu, navController.getCurrentDestination().getId());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void generalSettingsShowAndStoreValues()
    {
        PreferencesManager preferences = PreferencesManager.getInstance();
        // Stored before the fragment is built, so the switch shows it as soon as the screen opens.
        preferences.setNoDataDisplay(true);
        openGeneralSettings();
        GeneralSettingsFragment fragment = (GeneralSettingsFragment) currentFragment();
        assertTrue(((SwitchPreference) fragment.findPreference("no_data_display")).isChecked());

        // callChangeListener calls the listener without changing the preference itself, so the
        // stored value proves that the fragment's listener writes to PreferencesManager.
        fragment.findPreference("lock_configuration").callChangeListener(false);
        assertEquals(false, preferences.getLockConfiguration());

        // A presentation mode swaps the reread delay list and stores its first delay.
        preferences.setRereadDelay("2");
        // Starting from reread delay 2, trigger mode 2 makes the stored delay 3, whose entry, 500
        // ms, is first in the new list; choosing 4 then stores 4 and shows 750 ms as the summary.
        fragment.findPreference("trigger_mode").callChangeListener("2");
        ListPreference rereadDelay = fragment.findPreference("reread_delay");
        assertEquals("2", preferences.getTriggerMode());
        assertEquals("3", preferences.getRereadDelay());
        assertEquals("500 ms", rereadDelay.getEntries()[0].toString());
        rereadDelay.callChangeListener("4");
        assertEquals("4", preferences.getRereadDelay());
        assertEquals("750 ms", rereadDelay.getSummary().toString());

        Preference detectionTimeout = fragment.findPreference("detection_timeout");
        // 30001 is one above the limit: the listener refuses it with a toast and the stored 10000
        // stays; abc, not a number, is refused too, and 30000, the limit itself, is stored.
        detectionTimeout.callChangeListener("30001");
        assertEquals(10000, preferences.getDetectionTimeout());
        assertEquals("value must be between 0 and 30000", ShadowToast.getTextOfLatestToast());
        detectionTimeout.callChangeListener("abc");
        assertEquals(10000, preferences.getDetectionTimeout());
        detectionTimeout.callChangeListener("30000");
        assertEquals(30000, preferences.getDetectionTimeout());
    }

    private NavController openGeneralSettings()
    {
        NavigationView navigationView = mActivity.findViewById(R.id.nav_view);
        // performIdentifierAction acts as if the drawer item had been chosen.
        navigationView.getMenu().performIdentifierAction(R.id.nav_general_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return Navigation.findNavController(mActivity, R.id.nav_host_fragment);
    }

    private Fragment currentFragment()
    {
        // The nav host keeps the destination on screen as the primary navigation fragment of its
        // child fragment manager.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
