/*
 * Runs PCSC under Robolectric against a simulated two-slot CCID reader, with a card in slot 0 and
 * slot 1 empty. One test checks that the callbacks report the terminals and card state and that
 * APDUs reach the card. One checks that a Context without callbacks gets the changes and the CCID
 * frames logged under the tag PCSC. One checks that escape commands are answered even when the
 * card leaves during a wait.
 */
package com.cyvanor.androidpcsclib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvanor.ccidstub.CcidReader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PCSCTest {

    /**
     * Copy-on-write, so the test thread can scan it with contains() while the callbacks append to
     * it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Context context;
    private CcidReader reader;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        reader = new CcidReader(context);
        // The card goes in before the reader is plugged in, so the reader reports slot 0 as
        // occupied from the start.
        reader.insertCard(0, new byte[] {0x3B, 0x02, 0x14, 0x50});
        reader.plugIn(true);
    }

    @Test
    public void callerCallbacksGetTheReaderAndTheCard() throws Exception {
        PCSC pcsc = new PCSC(context, new PCSC.PCSCCallbackInterface() {
            @Override
            public void onTerminalListChange(List<CardTerminal> cardTerminals) {
                events.add(cardTerminals.size() + " terminals");
            }

            @Override
            public void onCardStatusChange(CardTerminal cardTerminal, Boolean isCardPresent) {
                events.add(cardTerminal.getName() + " " + isCardPresent);
            }
        });
        pcsc.init();

        assertEquals("Stand-in Dual Slot CCID Reader", pcsc.getName());
        assertEquals(reader.getDevice(), pcsc.getReader());
        assertTrue(CcidReader.waitFor(() -> events.contains("Stand-in Dual Slot CCID Reader 0 true")));
        assertTrue(events.contains("2 terminals"));
        List<CardTerminal> terminals = pcsc.getTerminals();
        assertEquals("3B021450", terminals.get(0).getATR().toString());

        CardChannel channel = terminals.get(0).connect("*").getBasicChannel();
        // The simulated card answers with the command's data field plus 90 00. Lc 02 takes 3F 00,
        // giving 3F009000. Next, Lc 03 with 01 02 03 gives 0102039000.
        assertEquals("3F009000", transmit(channel, "00A40400023F00"));
        assertEquals("0102039000", transmit(channel, "00D6000003010203"));
        // Slot 1 is empty: the reader answers with an error and no data.
        assertEquals("FFFF", transmit(terminals.get(1).connect("*").getBasicChannel(), "00B0000010"));
        pcsc.close();
    }

    @Test
    public void contextThatIsNoCallbackGetsChangesLogged() throws Exception {
        PCSC pcsc = new PCSC(context);
        pcsc.enableCCIDLogs(true);
        pcsc.init();

        assertTrue(CcidReader.waitFor(() -> logged("Stand-in Dual Slot CCID Reader 0, isCardPresent=true")));
        assertTrue(logged("Stand-in Dual Slot CCID Reader 1, isCardPresent=false"));
        // The first GetSlotStatus frame, as logged: type 65, length 0, slot 0, sequence 0 and
        // three zero bytes.
        assertTrue(logged(" > 65000000000000000000"));
        pcsc.close();
    }

    @Test
    public void escapeCommandsGetTheReaderAnswers() throws Exception {
        PCSC pcsc = new PCSC(context);
        pcsc.init();
        assertTrue(CcidReader.waitFor(() -> logged("ATR received ")));
        Card card = pcsc.getTerminals().get(0).connect("*");

        assertArrayEquals(new byte[] {0x01, 0x02}, card.transmitControlCommand(new byte[] {0x01, 0x02}));
        assertArrayEquals(new byte[] {0x7F}, card.transmitControlCommand(new byte[] {0x7F}));

        // The card leaves before the reader answers: the caller gets FF FF and the loop goes on.
        pcsc.waitEscape(0);
        reader.removeCard(0);
        // The wait runs on its own thread and gets five seconds, so a reply that never comes fails
        // the test instead of hanging it.
        FutureTask<byte[]> reply = new FutureTask<>(pcsc::waitRESCAPE);
        new Thread(reply).start();
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF}, reply.get(5, TimeUnit.SECONDS));
        // A fresh escape afterwards still gets its echo, so the failed wait left PCSC able to
        // serve the next one.
        assertArrayEquals(new byte[] {0x01}, card.transmitControlCommand(new byte[] {0x01}));
        pcsc.close();
    }

    private static String transmit(CardChannel channel, String apdu) {
        return Utils.bytesToHex(channel.transmit(new CommandAPDU(Utils.hexStringToByteArray(apdu))).getBytes());
    }

    /**
     * True only when some line under the PCSC tag matches the message exactly. A partial match
     * does not count.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("PCSC").stream().anyMatch(log -> log.msg.equals(message));
    }
}
