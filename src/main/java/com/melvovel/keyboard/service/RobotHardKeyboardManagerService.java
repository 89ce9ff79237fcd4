/*
 * Binder interface of a remote keyboard service through which a client adds or removes its
 * key-event callback binder.
 */
package com.melvovel.keyboard.service;

import android.os.IInterface;
import android.os.RemoteException;

import com.melvovel.keyboard.callback.RobotHardKeyboardCallback;

public interface RobotHardKeyboardManagerService extends IInterface {
    void registerCallback(RobotHardKeyboardCallback callback) throws RemoteException;

    void unregisterCallback(RobotHardKeyboardCallback callback) throws RemoteException;
}
