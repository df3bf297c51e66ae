/*
 * Forwards each command APDU to its Card, so the channel and the card share one slot and one reply
 * path.
 */
package com.cyvanor.androidpcsclib;

/**
 * The basic logical channel of a Card.
 */
public class CardChannel {

    private final Card mCard;

    CardChannel(Card card) {
        mCard = card;
    }

    public ResponseAPDU transmit(CommandAPDU command) {
        return mCard.transmit(command);
    }
}
