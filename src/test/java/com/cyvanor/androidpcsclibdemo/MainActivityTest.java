package com.cyvanor.androidpcsclibdemo;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startWithoutReaderShowsNoCard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("card not present", ((TextView) activity.findViewById(R.id.status)).getText().toString());
        assertEquals("No reader found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearEmptiesTheLog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView log = activity.findViewById(R.id.logTerminal);
        log.setText("> 00A4040000\n< 9000\n");

        activity.findViewById(R.id.buttonClear).performClick();

        assertEquals("", log.getText().toString());
    }
}
