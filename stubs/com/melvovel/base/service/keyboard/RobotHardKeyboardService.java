/*
 * Stand-in for the robot system's hard-keyboard service, ROBOT_HARD_KEYBOARD_SERVICE, which belongs
 * to the robot's system, not to this app. It answers transactions 2 (register) and 3 (unregister)
 * as RobotHardKeyboardManagerServiceProxy sends them, keeps the callbacks it is given, and
 * deliver() hands a key event to each of them, as the robot's keyboard would.
 */
package com.melvovel.base.service.keyboard;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;

import com.melvovel.keyboard.callback.RobotHardKeyboardCallback;
import com.melvovel.keyboard.callback.RobotHardKeyboardCallbackStub;

import java.util.ArrayList;
import java.util.List;

public class RobotHardKeyboardService extends Binder {
    private static final String DESCRIPTOR = "com.melvovel.base.service.keyboard.IRobotHardKeyboardManagerService";

    private final List<RobotHardKeyboardCallback> callbacks = new ArrayList<>();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 2 && code != 3) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        IBinder binder = data.readStrongBinder();
        synchronized (callbacks) {
            callbacks.removeIf(callback -> callback.asBinder() == binder);
            if (code == 2 && binder != null) {
                callbacks.add(RobotHardKeyboardCallbackStub.asInterface(binder));
            }
        }
        reply.writeNoException();
        return true;
    }

    /**
     * Hands the event to each callback and returns how many it reached.
     */
    public int deliver(KeyEvent event) throws RemoteException {
        List<RobotHardKeyboardCallback> current;
        synchronized (callbacks) {
            current = new ArrayList<>(callbacks);
        }
        for (RobotHardKeyboardCallback callback : current) {
            callback.onKeyEvent(event);
        }
        return current.size();
    }
}
