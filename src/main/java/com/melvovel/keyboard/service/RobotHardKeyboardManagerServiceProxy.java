/*
 * Client side of the keyboard manager service: each call writes the service descriptor and the
 * callback's binder into a parcel and sends it synchronously, register as transaction 2 and
 * unregister as 3.
 */
package com.melvovel.keyboard.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.melvovel.keyboard.callback.RobotHardKeyboardCallback;

class RobotHardKeyboardManagerServiceProxy implements RobotHardKeyboardManagerService {
    private IBinder remote;

    RobotHardKeyboardManagerServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    public IBinder asBinder() {
        return this.remote;
    }

    public void registerCallback(RobotHardKeyboardCallback callback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.melvovel.base.service.keyboard.IRobotHardKeyboardManagerService");
            // The callback goes as a strong binder so the other process can call it; a null
            // callback is sent as a null binder.
            _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
            this.remote.transact(2, _data, _reply, 0);
            // Rethrows any exception the service wrote into the reply; the finally block recycles
            // both parcels either way.
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }

    public void unregisterCallback(RobotHardKeyboardCallback callback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        try {
            _data.writeInterfaceToken("com.melvovel.base.service.keyboard.IRobotHardKeyboardManagerService");
            _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
            this.remote.transact(3, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }

    }
}
