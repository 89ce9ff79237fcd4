/*
 * Replacement for the serial-port library's MyFunc: the one helper this program calls.
 */
package com.bjw.ComAssistant;

public class MyFunc {

    /**
     * Upper-case hex with a space after each byte: {0x0A, 0x1B} gives "0A 1B ".
     */
    public static String ByteArrToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X ", b & 0xFF));
        }
        return hex.toString();
    }
}
