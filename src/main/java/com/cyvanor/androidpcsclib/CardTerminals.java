/*
 * Holds the terminals in the order they were added, so get(i) is the i-th one added and an index
 * past the end throws. list() returns the live list rather than a copy, so holders see every later
 * change.
 */
package com.cyvanor.androidpcsclib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The terminals of the attached reader, one per slot. The list is copied on write, so the loop
 * thread and the UI thread can read it while PCSC removes terminals during an iteration.
 */
public class CardTerminals {

    private final List<CardTerminal> mTerminals = new CopyOnWriteArrayList<>();

    public void add(CardTerminal terminal) {
        mTerminals.add(terminal);
    }

    public CardTerminal get(int index) {
        return mTerminals.get(index);
    }

    public List<CardTerminal> list() {
        return mTerminals;
    }
}
