/*
 * Rejects fewer than four bytes at construction, so a bare header such as 00A40400 passes but
 * 00A404 throws. Copies go in and out, so a held command never changes.
 */
package com.cyvanor.androidpcsclib;

/**
 * A command APDU as sent to the card: at least the four header bytes CLA INS P1 P2.
 */
public class CommandAPDU {

    private static final int HEADER_LENGTH = 4;

    private final byte[] mApdu;

    public CommandAPDU(byte[] apdu) {
        if (apdu.length < HEADER_LENGTH) {
            throw new IllegalArgumentException("APDU must be at least " + HEADER_LENGTH + " bytes long");
        }
        mApdu = apdu.clone();
    }

    public byte[] getBytes() {
        return mApdu.clone();
    }
}
