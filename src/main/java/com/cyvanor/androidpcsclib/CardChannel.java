package com.cyvanor.androidpcsclib;

/**
 * The basic logical channel of a Card: APDUs go to the card in CCID XfrBlock frames.
 */
public class CardChannel {

    private final PCSC mPCSC;
    private final CardTerminal mTerminal;
    private final int mSlot;

    CardChannel(PCSC pcsc, CardTerminal terminal, int slot) {
        mPCSC = pcsc;
        mTerminal = terminal;
        mSlot = slot;
    }

    /**
     * Blocks until the card answers. A failed exchange gives the reply FF FF, an interrupted wait
     * null.
     */
    public ResponseAPDU transmit(CommandAPDU command) {
        mPCSC.waitAPDU(mSlot);
        mTerminal.sendCommand(CardTerminal.PC_TO_RDR_XFR_BLOCK, (byte) mSlot, command.getBytes());
        return mPCSC.waitRAPDU();
    }
}
