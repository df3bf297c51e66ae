/*
 * Drives the demo activity under Robolectric against a simulated two-slot CCID reader, touching
 * only its views, toasts and lifecycle. Each test plugs the reader in or out, inserts or removes
 * cards, picks a slot or types an APDU. It then checks the spinner, status, ATR, Send button and
 * log. Changes that arrive asynchronously are awaited with CcidReader.waitFor(), which keeps
 * running the main looper while it polls. Broadcasts are delivered by idling that same looper.
 */
package com.cyvanor.androidpcsclibdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyvanor.androidpcsclib.CardTerminal;
import com.cyvanor.androidpcsclib.PCSC;
import com.cyvanor.ccidstub.CcidReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * In upper-case hex these are 3B021450 and 3B888001, the strings the ATR view is expected to
     * show.
     */
    private static final byte[] ATR_A = {0x3B, 0x02, 0x14, 0x50};
    private static final byte[] ATR_B = {0x3B, (byte) 0x88, (byte) 0x80, 0x01};
    /**
     * The spinner entries for the dual-slot reader are built as CardTerminal.getName() builds
     * them: the reader name, a space and the slot number.
     */
    private static final List<String> TERMINALS = Arrays.asList(
            "Stand-in Dual Slot CCID Reader 0", "Stand-in Dual Slot CCID Reader 1");

    private CcidReader reader;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Each test gets a fresh reader that is unplugged and holds no cards. Tests plug it in
        // before or after start() as they need.
        reader = new CcidReader(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startWithoutReaderShowsNoCard() {
        start();

        assertEquals("card not present", text(R.id.status));
        assertEquals("No reader found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readerIsFoundAtStartAndAgainAfterPauseAndResume() throws Exception {
        reader.plugIn(true);
        start();
        assertEquals(TERMINALS, terminals());

        controller.pause();
        // Pausing must leave no broadcast receiver registered. After resume the same two terminals
        // show, and a newly inserted card still reaches the ATR view.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        controller.resume();

        assertEquals(TERMINALS, terminals());
        reader.insertCard(0, ATR_A);
        assertTrue(CcidReader.waitFor(() -> text(R.id.atr).equals("3B021450")));
    }

    @Test
    public void cardPresenceAndAtrFollowTheCard() throws Exception {
        startWithCardInSlot0();
        assertEquals("3B021450", text(R.id.atr));
        // Send is enabled only while the chosen slot holds a card, as the removal and reinsertion
        // below confirm.
        assertTrue(activity.findViewById(R.id.buttonSend).isEnabled());

        reader.removeCard(0);
        assertTrue(CcidReader.waitFor(() -> text(R.id.status).equals("card not present")));
        assertEquals("", text(R.id.atr));
        assertFalse(activity.findViewById(R.id.buttonSend).isEnabled());

        reader.insertCard(0, ATR_B);
        assertTrue(CcidReader.waitFor(() -> text(R.id.atr).equals("3B888001")));
        assertTrue(activity.findViewById(R.id.buttonSend).isEnabled());
    }

    @Test
    public void chosenSlotShowsItsOwnState() throws Exception {
        startWithCardInSlot0();

        // Position 1 is the empty second slot. A card inserted there later updates the view
        // because that slot is chosen, and going back to position 0 brings back the first ATR.
        spinner().setSelection(1);
        assertTrue(CcidReader.waitFor(() -> text(R.id.status).equals("card not present")));

        reader.insertCard(1, ATR_B);
        assertTrue(CcidReader.waitFor(() -> text(R.id.atr).equals("3B888001")));

        spinner().setSelection(0);
        assertTrue(CcidReader.waitFor(() -> text(R.id.atr).equals("3B021450")));
    }

    @Test
    public void apdusAreAnsweredAndInvalidOnesRefused() throws Exception {
        startWithCardInSlot0();

        // Lower-case digits and spaces are accepted. The log shows the command in upper case
        // without spaces, and the card's reply is its two data bytes plus 9000.
        send("00 a4 04 00 02 3F 00");
        assertTrue(CcidReader.waitFor(() -> text(R.id.logTerminal).endsWith("< 3F009000\n")));
        // Five bytes with no data field, so the card answers with 9000 alone.
        send("00B0000010");
        assertTrue(CcidReader.waitFor(() -> text(R.id.logTerminal).endsWith("< 9000\n")));
        assertEquals("> 00A40400023F00\n< 3F009000\n> 00B0000010\n< 9000\n", text(R.id.logTerminal));

        // The inputs are: empty, an odd length, a non-hex digit, and 00A404, which is three bytes
        // once the space goes and so shorter than a header. Each must produce exactly one Invalid
        // APDU toast and leave the log unchanged. The input doubles as the assertion message, so a
        // failure names it.
        for (String invalid : new String[] {"", "00A40", "00G40400", "00A4 04"}) {
            int toasts = ShadowToast.shownToastCount();
            send(invalid);
            assertEquals(invalid, toasts + 1, ShadowToast.shownToastCount());
            assertEquals("Invalid APDU", ShadowToast.getTextOfLatestToast());
        }
        assertEquals("> 00A40400023F00\n< 3F009000\n> 00B0000010\n< 9000\n", text(R.id.logTerminal));
    }

    @Test
    public void clearEmptiesTheLog() {
        start();
        ((TextView) activity.findViewById(R.id.logTerminal)).setText("> 00A4040000\n< 9000\n");

        activity.findViewById(R.id.buttonClear).performClick();

        assertEquals("", text(R.id.logTerminal));
    }

    @Test
    public void readerPluggedInAndOutWhileRunning() throws Exception {
        start();
        // A second device with vendor and product ids other than the reader's is attached, and
        // after its broadcast is delivered the spinner stays empty.
        new CcidReader(RuntimeEnvironment.getApplication(), 0x1234, 0x5678).plugIn(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, spinner().getCount());

        reader.insertCard(0, ATR_A);
        // Plugging in the permitted reader while the activity runs brings up both terminals and
        // slot 0's card.
        reader.plugIn(true);
        assertTrue(CcidReader.waitFor(() -> text(R.id.status).equals("card present")));
        assertEquals(TERMINALS, terminals());

        reader.unplug();
        assertTrue(CcidReader.waitFor(() -> spinner().getCount() == 0));
        assertEquals("card not present", text(R.id.status));
        assertEquals("", text(R.id.atr));
        assertFalse(activity.findViewById(R.id.buttonSend).isEnabled());
        // A card status callback that comes after the list emptied is ignored.
        activity.onCardStatusChange(new CardTerminal(new PCSC(activity), 0), false);
        assertEquals("card not present", text(R.id.status));

        // This time the reader is plugged in without permission. The app asks, the request is
        // refused, and the result is an Unauthorized device toast with no terminals.
        reader.plugIn(false);
        shadowOf(Looper.getMainLooper()).idle();
        reader.answerPermission(false);
        assertTrue(CcidReader.waitFor(() -> "Unauthorized device".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, spinner().getCount());

        // Unplugging and plugging in again makes the app ask once more, and granting permission
        // this time brings up the two terminals.
        reader.unplug();
        reader.plugIn(false);
        shadowOf(Looper.getMainLooper()).idle();
        reader.answerPermission(true);
        assertTrue(CcidReader.waitFor(() -> spinner().getCount() == 2));
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so it is on screen when
        // start() returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void startWithCardInSlot0() throws InterruptedException {
        reader.insertCard(0, ATR_A);
        reader.plugIn(true);
        start();
        // Tests that start here begin with slot 0's card already shown as present.
        assertTrue(CcidReader.waitFor(() -> text(R.id.status).equals("card present")));
    }

    private void send(String apdu) {
        ((EditText) activity.findViewById(R.id.editTextApdu)).setText(apdu);
        activity.findViewById(R.id.buttonSend).performClick();
    }

    private Spinner spinner() {
        return activity.findViewById(R.id.spinnerReaders);
    }

    private List<String> terminals() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner().getCount(); i++) {
            names.add((String) spinner().getItemAtPosition(i));
        }
        return names;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
