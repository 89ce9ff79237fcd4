/*
 * Callbacks for outgoing request bytes, incoming response bytes and runtime errors.
 */
package com.lanritor.inter;

public interface ResponeDataIntface {
    void sendData(byte[] sendBuffer);

    void responseData(byte[] responeData);

    void onRunError(Exception e);
}
