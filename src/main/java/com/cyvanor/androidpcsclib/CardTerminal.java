/*
 * Holds one reader slot's state and builds the CCID commands sent to it. Card presence, validity,
 * ATR and last response come in through the setters and are read from other threads, which is why
 * those fields are volatile. Every command goes through sendCommand(), whether it comes from the
 * power and status helpers or from Card. sendCommand() adds the header and the next sequence
 * number and passes the frame to PCSC.bulkOUT(). No reply is ever read here.
 */
package com.cyvanor.androidpcsclib;

import android.hardware.usb.UsbDevice;

/**
 * One slot of the reader that PCSC drives. The run() loop keeps the card state and ATR up to
 * date; commands to the slot go out as USB CCID frames through PCSC.bulkOUT().
 */
public class CardTerminal {

    /**
     * CCID message types of the host-to-reader commands.
     */
    static final byte PC_TO_RDR_ICC_POWER_ON = (byte)0x62;
    static final byte PC_TO_RDR_ICC_POWER_OFF = (byte)0x63;
    static final byte PC_TO_RDR_GET_SLOT_STATUS = (byte)0x65;
    static final byte PC_TO_RDR_ESCAPE = (byte)0x6B;
    static final byte PC_TO_RDR_XFR_BLOCK = (byte)0x6F;
    /**
     * bMessageType, dwLength (little-endian), bSlot, bSeq and three message-specific bytes.
     */
    private static final int CCID_HEADER_LENGTH = 10;

    private final PCSC mPCSC;
    private final int mSlot;
    /**
     * Shared by every command this terminal sends. As a byte it runs from 0 to 127, then from -128
     * to -1 (80 to FF on the wire), and it comes back to 0 after 256 frames.
     */
    private byte mSequence = 0;
    private volatile boolean mCardPresent = false;
    private volatile boolean mCardValid = false;
    private volatile ATR mATR = null;
    private volatile ResponseAPDU mAPDU = null;

    public CardTerminal(PCSC pcsc, int slot) {
        mPCSC = pcsc;
        mSlot = slot;
    }

    /**
     * The reader's name followed by the slot, so that each slot has a name of its own.
     */
    public String getName() {
        return mPCSC.getName() + " " + mSlot;
    }

    public UsbDevice getReaderDevice() {
        return mPCSC.getReader();
    }

    public boolean isCardPresent() {
        return mCardPresent;
    }

    public void setCardState(boolean cardPresent) {
        mCardPresent = cardPresent;
    }

    public void setCardValid(boolean cardValid) {
        mCardValid = cardValid;
    }

    public ATR getATR() {
        return mATR;
    }

    public void setATR(ATR atr) {
        mATR = atr;
    }

    /**
     * Keeps the last response the card gave on this slot.
     */
    public void setAPDU(ResponseAPDU apdu) {
        mAPDU = apdu;
    }

    /**
     * Any protocol is accepted: the reader negotiates it when it powers the card up.
     */
    public Card connect(String protocol) {
        return new Card(mPCSC, this, mSlot);
    }

    public void getSlotStatus(byte slot) {
        sendCommand(PC_TO_RDR_GET_SLOT_STATUS, slot, new byte[0]);
    }

    public void powerUP(byte slot) {
        sendCommand(PC_TO_RDR_ICC_POWER_ON, slot, new byte[0]);
    }

    public void powerDOWN(byte slot) {
        sendCommand(PC_TO_RDR_ICC_POWER_OFF, slot, new byte[0]);
    }

    /**
     * Sends one CCID command with the next sequence number; the reply arrives through run().
     */
    synchronized void sendCommand(byte messageType, byte slot, byte[] data) {
        final byte[] frame = new byte[CCID_HEADER_LENGTH + data.length];
        frame[0] = messageType;
        // dwLength is written little-endian over four bytes, and the three message-specific bytes
        // stay zero for every type. For example, getSlotStatus(0) with the counter at 0 gives 65
        // 00000000 00 00 000000.
        frame[1] = (byte) data.length;
        frame[2] = (byte) (data.length >> 8);
        frame[3] = (byte) (data.length >> 16);
        frame[4] = (byte) (data.length >> 24);
        frame[5] = slot;
        frame[6] = mSequence++;
        System.arraycopy(data, 0, frame, CCID_HEADER_LENGTH, data.length);
        mPCSC.bulkOUT(frame);
    }
}
