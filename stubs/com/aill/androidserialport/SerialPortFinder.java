/*
 * Stand-in for the serial-port library's SerialPortFinder. This program only names it as a field
 * type and calls nothing on it, so it is empty.
 */
package com.aill.androidserialport;

public class SerialPortFinder {
}
