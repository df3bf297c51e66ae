/*
 * The demo's start, not a test: runs MainActivity in Robolectric as a phone with the stand-in
 * reader plugged in and permitted, a card in slot 0, then prints what the screen shows and writes
 * target/screenshot.png. Run it with the README's start command.
 */
package com.cyvanor.ccidstub;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cyvanor.androidpcsclibdemo.MainActivity;
import com.cyvanor.androidpcsclibdemo.R;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDemo {

    private static final byte[] ATR = {0x3B, (byte) 0x8F, (byte) 0x80, 0x01, (byte) 0x80, 0x4F,
            0x0C, (byte) 0xA0, 0x00, 0x00, 0x03, 0x06, 0x03, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x6A};

    @Test
    public void start() throws Exception {
        CcidReader reader = new CcidReader(RuntimeEnvironment.getApplication());
        reader.insertCard(0, ATR);
        reader.plugIn(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.status);
        CcidReader.waitFor(() -> status.getText().toString().equals(activity.getString(R.string.card_present)));

        Spinner spinner = activity.findViewById(R.id.spinnerReaders);
        StringBuilder screen = new StringBuilder("Readers:");
        for (int i = 0; i < spinner.getCount(); i++) {
            screen.append(i == spinner.getSelectedItemPosition() ? "\n  * " : "\n    ").append(spinner.getItemAtPosition(i));
        }
        screen.append("\nStatus: ").append(status.getText())
                .append("\nATR: ").append(((TextView) activity.findViewById(R.id.atr)).getText())
                .append("\nSend enabled: ").append(activity.findViewById(R.id.buttonSend).isEnabled())
                .append("\nLog: ").append(((TextView) activity.findViewById(R.id.logTerminal)).getText())
                .append("\nLatest toast: ").append(ShadowToast.getTextOfLatestToast());
        System.out.println(screen);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
