/*
 * Replacement for the serial-port library's ComBean: one chunk read from a port.
 */
package com.bjw.bean;

import java.util.Arrays;

public class ComBean {
    public byte[] bRec;

    public ComBean(byte[] buffer, int size) {
        bRec = Arrays.copyOf(buffer, size);
    }
}
