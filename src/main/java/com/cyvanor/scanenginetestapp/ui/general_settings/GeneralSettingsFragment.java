/*
 * Builds the general settings screen from the general_preferences XML and connects every
 * preference in it to GeneralSettingsViewModel, which stores the values. onCreatePreferences gets
 * the view model and inflates the preferences. onViewCreated then looks up each preference by key,
 * attaches a change listener and sets its first summary or checked state. Each listener checks the
 * new value, writes it into the preference itself, passes it to the view model and returns false,
 * so the framework does not apply the value a second time. Trigger mode and reread delay are
 * linked: changing the mode swaps the delay list and resets the delay.
 */
package com.cyvanor.scanenginetestapp.ui.general_settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProviders;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.cyvanor.scanenginetestapp.R;

import java.util.Set;

public class GeneralSettingsFragment extends PreferenceFragmentCompat {
    private static final String TAG = "GeneralSettingsFragment";

    /**
     * Set in onCreatePreferences, which the preference framework calls before onViewCreated, so
     * every listener attached below can use it.
     */
    private GeneralSettingsViewModel mGeneralSettingsViewModel;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mGeneralSettingsViewModel = ViewModelProviders.of(this).get(GeneralSettingsViewModel.class);
        setPreferencesFromResource(R.xml.general_preferences, rootKey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(getContext().getResources().getColor(R.color.fragmentBackground));

        // Each lookup relies on the key being present in general_preferences; a missing key
        // returns null, and the listener calls below would then throw.
        final ListPreference triggerModePreference = findPreference("trigger_mode");
        final ListPreference rereadDelayPreference = findPreference("reread_delay");
        final SwitchPreference enableAllSymbologiesPreference = findPreference("enable_all_symbologies");
        final MultiSelectListPreference enableSymbologiesPreference = findPreference("enable_symbologies");
        final SwitchPreference supportInverseColorDetectionPreference = findPreference("support_inverse_color_detection");
        final SwitchPreference inverseColorDetectionOnlyPreference = findPreference("inverse_color_detection_only");
        final SwitchPreference activateIlluminationLevelPreference = findPreference("activate_illumination_level");
        final ListPreference illuminationLevelPreference = findPreference("illumination_level");
        final SwitchPreference lockConfigurationPreference = findPreference("lock_configuration");
        final SwitchPreference noDataDisplayPreference = findPreference("no_data_display");
        final EditTextPreference detectionTimeoutPreference = findPreference("detection_timeout");

        // The chosen entry value is also its list index: value "1" selects index 1. Values below 2
        // count as manual trigger modes.
        triggerModePreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (!(newValue instanceof String)) {
                return false;
            }
            String triggerMode = (String)newValue;
            // Because the listener returns false, this call is what actually stores the new mode
            // in the preference.
            triggerModePreference.setValueIndex(Integer.parseInt(triggerMode));
            triggerModePreference.setSummary(triggerModePreference.getEntry());
            mGeneralSettingsViewModel.setTriggerMode(triggerMode);

            // Modes 0 and 1 use the manual reread delay list; modes 2 and above use the
            // presentation list.
            if (Integer.parseInt(triggerMode) < 2) {
                rereadDelayPreference.setEntries(R.array.manual_trigger_mode_reread_delay_entries);
                rereadDelayPreference.setEntryValues(R.array.manual_trigger_mode_reread_delay_values);
            } else {
                rereadDelayPreference.setEntries(R.array.presentation_trigger_mode_reread_delay_entries);
                rereadDelayPreference.setEntryValues(R.array.presentation_trigger_mode_reread_delay_values);
            }
            // The old reread delay belongs to the other list, so it is reset to the first entry
            // and that entry's value is stored.
            rereadDelayPreference.setValueIndex(0);
            mGeneralSettingsViewModel.setRereadDelay(rereadDelayPreference.getValue());
            rereadDelayPreference.setSummary(rereadDelayPreference.getEntry());
            // Returning false stops the framework from setting newValue again, since the
            // preference and the view model were already updated above.
            return false;
        });
        // Shows the label of the stored mode on first display; after that, the listener keeps the
        // summary current.
        triggerModePreference.setSummary(triggerModePreference.getEntry());

        rereadDelayPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (!(newValue instanceof String)) {
                return false;
            }
            String rereadDelay = (String) newValue;
            // The delay value becomes an index according to the current trigger mode. In manual
            // mode the value equals the index; in presentation mode the index is the value minus
            // 3, so the value "4" selects index 1.
            if (Integer.parseInt(triggerModePreference.getValue()) < 2) {
                rereadDelayPreference.setValueIndex(Integer.parseInt(rereadDelay));
            } else {
                rereadDelayPreference.setValueIndex(Integer.parseInt(rereadDelay) - 3);
            }
            rereadDelayPreference.setSummary(rereadDelayPreference.getEntry());
            mGeneralSettingsViewModel.setRereadDelay(rereadDelay);
            return false;
        });
        // Picks the delay list that matches the stored trigger mode before the summary is read, so
        // getEntry looks up the stored value in the matching list.
        if (Integer.parseInt(triggerModePreference.getValue()) < 2) {
            rereadDelayPreference.setEntries(R.array.manual_trigger_mode_reread_delay_entries);
            rereadDelayPreference.setEntryValues(R.array.manual_trigger_mode_reread_delay_values);
        } else {
            rereadDelayPreference.setEntries(R.array.presentation_trigger_mode_reread_delay_entries);
            rereadDelayPreference.setEntryValues(R.array.presentation_trigger_mode_reread_delay_values);
        }
        rereadDelayPreference.setSummary(rereadDelayPreference.getEntry());

        // All the switches below follow one pattern: reject non-Boolean values, set the switch
        // state, pass the value to the view model and return false. After the listener is set, the
        // first checked state is read back from the view model.
        enableAllSymbologiesPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (!(newValue instanceof Boolean)) {
                return false;
            }
            boolean isAllSymbologiesEnabled = (Boolean) newValue;
            enableAllSymbologiesPreference.setChecked(isAllSymbologiesEnabled);
            mGeneralSettingsViewModel.setEnableAllSymbologies(isAllSymbologiesEnabled);
            return false;
        });
        enableAllSymbologiesPreference.setChecked(mGeneralSettingsViewModel.getEnableAllSymbologies());

        // The new value is cast straight to a set of strings and applied. Unlike the other
        // preferences, no first selection is set here from the view model.
        enableSymbologiesPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            Set<String> enabledSymbologies = (Set<String>) newValue;
            enableSymbologiesPreference.setValues(enabledSymbologies);
            mGeneralSettingsViewModel.setEnableSymbologies(enabledSymbologies);
            return false;
        });

        supportInverseColorDetectionPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (!(newValue instanceof Boolean)) {
                return false;
            }
            boolean supportInverseColorDetection = (Boolean) newValue;
            supportInverseColorDetectionPreference.setChecked(supportInverseColorDetection);
            mGeneralSettingsViewModel.setSupportInverseColorDetection(supportInverseColorDetection);
            return false;
        });
        supportInverseColorDetectionPreference.setChecked(mGeneralSettingsViewModel.getSupportInverseColorDetection());

        inverseColorDetectionOnlyPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (!(newValue instanceof Boolean)) {
                return false;
            }
            boolean inverseColorDetectionOnly = (Boolean) newValue;
            inverseColorDetectionOnlyPreference.setChecked(inverseColorDetectionOnly);
            mGeneralSettingsViewModel.setInverseColorDetectionOnly(inverseColorDetectionOnly);
            return false;
        });
        inverseColorDetectionOnlyPreference.setChecked(mGeneralSettingsViewModel.getInverseColorDetectionOnly());

        activateIlluminationLevelPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (!(newValue instanceof Boolean)) {
                return false;
            }
            boolean isActivateIlluminationLevel = (Boolean) newValue;
            activateIlluminationLevelPreference.setChecked(isActivateIlluminationLevel);
            mGeneralSettingsViewModel.setActivateIlluminationLevel(isActivateIlluminationLevel);
            return false;
        });
        activateIlluminationLevelPreference.setChecked(mGeneralSettingsViewModel.getActivateIlluminationLevel());

        // As with trigger mode, the illumination value string is also its list index, so "2"
        // selects index 2.
        illuminationLevelPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (!(newValue instanceof String)) {
                return false;
            }
            String illuminationLevel = (String) newValue;
            illuminationLevelPreference.setValueIndex(Integer.parseInt(illuminationLevel));
            illuminationLevelPreference.setSummary(illuminationLevelPreference.getEntry());
            mGeneralSettingsViewModel.setIlluminationLevel(illuminationLevel);
            return false;
        });
        illuminationLevelPreference.setSummary(illuminationLevelPreference.getEntry());

        lockConfigurationPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (!(newValue instanceof Boolean)) {
                return false;
            }
            boolean lockConfiguration = (Boolean) newValue;
            lockConfigurationPreference.setChecked(lockConfiguration);
            mGeneralSettingsViewModel.setLockConfiguration(lockConfiguration);
            return false;
        });
        lockConfigurationPreference.setChecked(mGeneralSettingsViewModel.getLockConfiguration());

        noDataDisplayPreference.setOnPreferenceChangeListener((preference, newValue) -> {
            if (!(newValue instanceof Boolean)) {
                return false;
            }
            boolean noDataDisplay = (Boolean) newValue;
            noDataDisplayPreference.setChecked(noDataDisplay);
            mGeneralSettingsViewModel.setNoDataDisplay(noDataDisplay);
            return false;
        });
        noDataDisplayPreference.setChecked(mGeneralSettingsViewModel.getNoDataDisplay());

        // Input arrives as text. It must parse as an integer and lie between 0 and 30000
        // inclusive. For example, "45000" parses but is rejected with the same toast as "abc".
        detectionTimeoutPreference.setOnPreferenceChangeListener((preference, newValue) -> {
           if (!(newValue instanceof String)) {
               return false;
           }
           Integer timeout;
           try {
               timeout = Integer.parseInt((String)newValue);
           } catch (NumberFormatException e) {
               Toast.makeText(getContext(), "value must be between 0 and 30000", Toast.LENGTH_SHORT).show();
               return false;
           }
           if (timeout >= 0 && timeout <= 30000) {
               // Only an in-range value is written to the text, the summary and the view model; a
               // rejected value leaves all three unchanged.
               detectionTimeoutPreference.setText(""+timeout);
               detectionTimeoutPreference.setSummary(""+timeout);
               mGeneralSettingsViewModel.setDetectionTimeout(timeout);
           } else {
               Toast.makeText(getContext(), "value must be between 0 and 30000", Toast.LENGTH_SHORT).show();
           }
           return false;
        });
        // The first summary comes from the timeout stored by the view model, not from the
        // preference text.
        detectionTimeoutPreference.setSummary(""+mGeneralSettingsViewModel.getDetectionTimeout());
    }
}
