/*
 * Keeps the ATR in a private array, cloned when built and on every getBytes(), so neither the
 * caller's array nor a returned one can change it later.
 */
package com.cyvanor.androidpcsclib;

/**
 * The Answer To Reset that a card gives when its slot is powered up.
 */
public class ATR {

    private final byte[] mAtr;

    public ATR(byte[] atr) {
        mAtr = atr.clone();
    }

    public byte[] getBytes() {
        return mAtr.clone();
    }

    /**
     * The ATR in upper-case hex, as the demo shows it.
     */
    @Override
    public String toString() {
        return Utils.bytesToHex(mAtr);
    }
}
