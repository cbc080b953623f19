package com.cyvanor.scanenginetestapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvanor.scanengine.device.ScanEngineDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;

/**
 * The start (see README), not a test: runs the app in Robolectric as Android would, plugs the
 * stand-in scan engine device in, and for each barcode of -Dbarcodes (comma-separated) presses the
 * detection button and puts the barcode before the device. It prints what the main screen shows
 * after each step and draws the screen into target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    private MainActivity mActivity;

    @Test
    public void run() throws Exception
    {
        ShadowLog.stream = System.out;
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("app started");
        ScanEngineDevice device = new ScanEngineDevice("1.0.0");
        DevicePlug.plugIn(device, true);
        DevicePlug.waitFor(() -> text(R.id.firmware_text_view).endsWith("1.0.0"));
        show("scan engine plugged in");
        for (String barcode : System.getProperty("barcodes", "").split(","))
        {
            if (barcode.isEmpty())
            {
                continue;
            }
            Button button = mActivity.findViewById(R.id.detection_button);
            show("press " + button.getText());
            button.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            show("device reads " + barcode);
            device.give(barcode);
            DevicePlug.waitFor(() -> text(R.id.data_text_view).equals(barcode));
            show("barcode shown");
        }
        View screen = mActivity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/start.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen drawn into target/start.png");
        DevicePlug.reset();
    }

    private void show(String step)
    {
        Button button = mActivity.findViewById(R.id.detection_button);
        System.out.printf("%-24s | %s | barcode: '%s' | button: %s%n", step, text(R.id.firmware_text_view),
                text(R.id.data_text_view), button.getVisibility() == View.VISIBLE ? button.getText() : "hidden");
    }

    private String text(int id)
    {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }
}
