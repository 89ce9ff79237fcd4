/*
 * Client side of the key-event callback: it writes each KeyEvent into a parcel and sends it to the
 * remote binder as transaction 1, waiting for the reply.
 */
package com.melvovel.keyboard.callback;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.KeyEvent;

class RobotHardKeyboardCallbackProxy implements RobotHardKeyboardCallback {
    private IBinder remote;

    RobotHardKeyboardCallbackProxy(IBinder remote) {
        this.remote = remote;
    }

    public IBinder asBinder() {
        return this.remote;
    }

    public void onKeyEvent(KeyEvent event) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.melvovel.base.manager.keyboard.RobotHardKeyboardCallback");
            // A leading 1 or 0 tells the stub whether a KeyEvent follows, so a null event can be
            // sent.
            if (event != null) {
                _data.writeInt(1);
                event.writeToParcel(_data, 0);
            } else {
                _data.writeInt(0);
            }

            this.remote.transact(1, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }
}
