/*
 * Keeps its own copy of the reply, so equals() and hashCode(), both computed from the bytes, stay
 * the same for the object's life. toString() of {0x90, 0x00} gives "ResponseAPDU: 9000".
 */
package com.cyvanor.androidpcsclib;

import java.util.Arrays;

/**
 * A card's reply, data followed by SW1 SW2. Two replies are equal when their bytes are.
 */
public class ResponseAPDU {

    private final byte[] mApdu;

    public ResponseAPDU(byte[] apdu) {
        mApdu = apdu.clone();
    }

    public byte[] getBytes() {
        return mApdu.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResponseAPDU && Arrays.equals(mApdu, ((ResponseAPDU) other).mApdu);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mApdu);
    }

    @Override
    public String toString() {
        return "ResponseAPDU: " + Utils.bytesToHex(mApdu);
    }
}
