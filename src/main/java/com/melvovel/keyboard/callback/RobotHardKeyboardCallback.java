/*
 * Binder interface for receiving key events from a remote process.
 */
package com.melvovel.keyboard.callback;

import android.os.IInterface;
import android.os.RemoteException;
import android.view.KeyEvent;

public interface RobotHardKeyboardCallback extends IInterface {
    void onKeyEvent(KeyEvent event) throws RemoteException;
}
