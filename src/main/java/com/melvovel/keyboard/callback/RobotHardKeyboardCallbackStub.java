/*
 * Server side of the key-event callback: subclasses implement onKeyEvent, and onTransact unpacks
 * transaction 1 written by the proxy and calls it. asInterface gives callers either the local
 * object or a proxy around a remote binder.
 */
package com.melvovel.keyboard.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;

public abstract class RobotHardKeyboardCallbackStub extends Binder implements RobotHardKeyboardCallback {
    public RobotHardKeyboardCallbackStub() {
        this.attachInterface(this, "com.melvovel.base.manager.keyboard.RobotHardKeyboardCallback");
    }

    public static RobotHardKeyboardCallback asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            IInterface iin = binder.queryLocalInterface("com.melvovel.base.manager.keyboard.RobotHardKeyboardCallback");
            // A binder from this process returns the stub itself, so calls skip parceling; any
            // other binder is wrapped in a proxy.
            return iin != null && iin instanceof RobotHardKeyboardCallback ? (RobotHardKeyboardCallback)iin : new RobotHardKeyboardCallbackProxy(binder);
        }
    }

    public IBinder asBinder() {
        return this;
    }

    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch(code) {
            case 1:
                data.enforceInterface("com.melvovel.base.manager.keyboard.RobotHardKeyboardCallback");
                KeyEvent event;
                // Reads the 1/0 presence flag written by the proxy; 0 yields a null event, which
                // onKeyEvent receives as is.
                if (0 != data.readInt()) {
                    event = KeyEvent.CREATOR.createFromParcel(data);
                } else {
                    event = null;
                }

                this.onKeyEvent(event);
                // Writes the success marker that the proxy's readException expects.
                reply.writeNoException();
                return true;
            // It answers with the descriptor so callers can check which interface this binder
            // implements.
            case INTERFACE_TRANSACTION:
                reply.writeString("com.melvovel.base.manager.keyboard.RobotHardKeyboardCallback");
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
