/*
 * Shows the main menu: the firmware version, the last barcode read, and a button that starts or
 * stops barcode detection. The fragment observes three LiveData streams from MainMenuViewModel and
 * updates its views from them, playing a short tone for each barcode. The button's label and click
 * action follow the manual scanning state. Configuration is applied again through the view model
 * each time the fragment resumes.
 */
package com.cyvanor.scanenginetestapp.ui.main_menu;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.cyvanor.scanenginetestapp.R;

public class MainMenuFragment extends Fragment {
    /**
     * Tone length in milliseconds, passed to startTone.
     */
    private static final int TONE_DURATION = 150;
    /**
     * ToneGenerator volume on its 0 to 100 scale, so 100 is the maximum.
     */
    private static final int TONE_VOLUME = 100;

    private TextView mTextViewFwVersion;
    private TextView mTextViewData;
    private Button mDetectionButton;

    private MainMenuViewModel mMainMenuViewModel;
    /**
     * Created once per fragment instance, when the fragment is constructed rather than when the
     * view is created, and released when the fragment is destroyed.
     */
    private ToneGenerator mToneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, TONE_VOLUME);

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        mMainMenuViewModel = ViewModelProviders.of(this).get(MainMenuViewModel.class);
        View root = inflater.inflate(R.layout.fragment_main_menu, container, false);

        mTextViewFwVersion = root.findViewById(R.id.firmware_text_view);
        mTextViewData = root.findViewById(R.id.data_text_view);
        mDetectionButton = root.findViewById(R.id.detection_button);

        // The observers are bound to the view lifecycle, so they stop when the view is destroyed
        // even while the fragment itself remains.
        mMainMenuViewModel.firmwareVersion.observe(getViewLifecycleOwner(), firmwareVersion ->
                mTextViewFwVersion.setText(getResources().getString(R.string.fw_version, firmwareVersion)));
        mMainMenuViewModel.barcodeData.observe(getViewLifecycleOwner(), barcodeData -> {
            // The tone plays for every barcode value emitted, before the text is shown.
            mToneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, TONE_DURATION);
            mTextViewData.setText(barcodeData);
        });
        mMainMenuViewModel.scanningStateManual.observe(getViewLifecycleOwner(), scanningState -> {
            // Each state change replaces the click listener, so one button switches between start
            // and stop; NONE hides the button.
            switch (scanningState) {
                case NONE:
                    mDetectionButton.setVisibility(View.GONE);
                    break;
                case READY:
                    mDetectionButton.setVisibility(View.VISIBLE);
                    mDetectionButton.setText(getString(R.string.start_barcode_scan));
                    mDetectionButton.setOnClickListener(v -> mMainMenuViewModel.startBarcodeDetection());
                    break;
                case SCANNING:
                    mDetectionButton.setVisibility(View.VISIBLE);
                    mDetectionButton.setText(getString(R.string.stop_barcode_scan));
                    mDetectionButton.setOnClickListener(v -> mMainMenuViewModel.stopBarcodeDetection());
                    break;
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including a return from another screen, not only on first display.
        mMainMenuViewModel.configure();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released here, to match its creation when the fragment was constructed.
        mToneGenerator.release();
    }
}
