/*
 * Converts between byte arrays and hex text. bytesToHex() emits two upper-case digits per byte
 * from a lookup table, and hexStringToByteArray() reverses that while checking its input.
 */
package com.cyvanor.androidpcsclib;

/**
 * Hex conversions for APDUs, ATRs and CCID frames.
 */
public class Utils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Upper-case hex with no separators: {0x3B, 0x0A} gives "3B0A".
     */
    public static String bytesToHex(byte[] bytes) {
        final char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension before the shift. Byte 0x9F is -97, & 0xFF makes it
            // 159, and >>> 4 gives 9. Without the mask the index would be far past the table.
            hex[i * 2] = HEX_DIGITS[(bytes[i] & 0xFF) >>> 4];
            hex[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0F];
        }
        return new String(hex);
    }

    /**
     * Takes hex digits of either case with no separators; an odd length or a character that is
     * not a hex digit throws IllegalArgumentException.
     */
    public static byte[] hexStringToByteArray(String s) {
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + s);
        }
        // An empty string passes the odd-length check and yields an empty array.
        final byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            // Character.digit gives -1 for anything that is not a hex digit, spaces included, and
            // the check below turns that into the exception.
            final int high = Character.digit(s.charAt(i), 16);
            final int low = Character.digit(s.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex string: " + s);
            }
            data[i / 2] = (byte) ((high << 4) | low);
        }
        return data;
    }
}
