/*
 * Carries one card's traffic for a fixed slot. Each exchange first calls PCSC's waitAPDU() or
 * waitEscape() with the slot, then has the terminal write the CCID frame, then blocks in
 * waitRAPDU() or waitRESCAPE() until PCSC hands back the reply. transmit() carries APDUs in
 * XfrBlock frames and is reached through CardChannel, while transmitControlCommand() carries
 * reader escape commands. The basic channel is made once in the constructor, so every
 * getBasicChannel() call returns the same object.
 */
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
        mBasicChannel = new CardChannel(this);
    }

    public CardChannel getBasicChannel() {
        return mBasicChannel;
    }

    /**
     * Sends the APDU to the card in a CCID XfrBlock frame and blocks until the card answers. A
     * failed exchange gives the reply FF FF, an interrupted wait null.
     */
    ResponseAPDU transmit(CommandAPDU command) {
        mPCSC.waitAPDU(mSlot);
        mTerminal.sendCommand(CardTerminal.PC_TO_RDR_XFR_BLOCK, (byte) mSlot, command.getBytes());
        return mPCSC.waitRAPDU();
    }

    /**
     * Sends a CCID escape command to the reader and blocks until its answer, which is FF FF when
     * the card is removed first and null only when the wait is interrupted.
     */
    public byte[] transmitControlCommand(byte[] command) {
        mPCSC.waitEscape(mSlot);
        mTerminal.sendCommand(CardTerminal.PC_TO_RDR_ESCAPE, (byte) mSlot, command);
        return mPCSC.waitRESCAPE();
    }
}
