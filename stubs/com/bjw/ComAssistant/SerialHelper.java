/*
 * Working replacement for the serial-port library's SerialHelper, which the registries here do not
 * serve and whose own form opens the port through native code. This one opens the port's device
 * file for reading and writing with Java I/O, so the port must already be in raw mode (socat's
 * "raw" option gives that), and hands each chunk read to onDataReceived on its own thread. The
 * system property "serialport." + the port's path may point the port at another file, such as one
 * end of a terminal pair, so that tests create nothing under /dev.
 */
package com.bjw.ComAssistant;

import com.bjw.bean.ComBean;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.InvalidParameterException;

public abstract class SerialHelper {
    private String port = "";
    private int baudRate = 9600;
    private volatile RandomAccessFile file;

    public void setPort(String port) {
        this.port = port;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void open() throws SecurityException, IOException, InvalidParameterException {
        if (port == null || port.isEmpty() || baudRate < 1) {
            throw new InvalidParameterException("port " + port + ", baud rate " + baudRate);
        }
        File device = new File(System.getProperty("serialport." + port, port));
        if (!device.exists()) {
            throw new IOException(device + " not found");
        }
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("no read/write access to " + device);
        }
        final RandomAccessFile opened = new RandomAccessFile(device, "rw");
        file = opened;
        new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                while (file == opened) {
                    int size = opened.read(buffer);
                    if (size > 0) {
                        onDataReceived(new ComBean(buffer, size));
                    } else {
                        // End of a plain file: wait for more to be written to it.
                        Thread.sleep(20);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // The port was closed or failed: the thread ends.
            }
        }).start();
    }

    /**
     * This program gives the send loop nothing to send, so there is no loop to start or stop.
     */
    public void startSend() {
    }

    public void stopSend() {
    }

    public void close() {
        RandomAccessFile opened = file;
        file = null;
        if (opened != null) {
            try {
                opened.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract void onDataReceived(ComBean comBean);
}
