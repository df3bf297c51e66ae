package com.cyvanor.androidpcsclib;

/**
 * A connection to the card in one slot, from CardTerminal.connect().
 */
public class Card {

    private final PCSC mPCSC;
    private final CardTerminal mTerminal;
    private final int mSlot;
    private final CardChannel mBasicChannel;

    Card(PCSC pcsc, CardTerminal terminal, int slot) {
        mPCSC = pcsc;
        mTerminal = terminal;
        mSlot = slot;
        mBasicChannel = new CardChannel(pcsc, terminal, slot);
    }

    public CardChannel getBasicChannel() {
        return mBasicChannel;
    }

    /**
     * Sends a CCID escape command to the reader and blocks until its answer, which is null only
     * when the wait is interrupted.
     */
    public byte[] transmitControlCommand(byte[] command) {
        mPCSC.waitEscape(mSlot);
        mTerminal.sendCommand(CardTerminal.PC_TO_RDR_ESCAPE, (byte) mSlot, command);
        return mPCSC.waitRESCAPE();
    }
}
