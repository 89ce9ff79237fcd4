/*
 * Supplies asInterface for the keyboard manager service: a binder holding a local implementation
 * under the service descriptor is returned as such, any other non-null binder is wrapped in
 * RobotHardKeyboardManagerServiceProxy, and null stays null.
 */
package com.melvovel.keyboard.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class RobotHardKeyboardManagerServiceStub extends Binder implements RobotHardKeyboardManagerService {
    public RobotHardKeyboardManagerServiceStub() {
    }

    public static RobotHardKeyboardManagerService asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        } else {
            IInterface iin = binder.queryLocalInterface("com.melvovel.base.service.keyboard.IRobotHardKeyboardManagerService");
            return iin != null && iin instanceof RobotHardKeyboardManagerService ? (RobotHardKeyboardManagerService)iin : new RobotHardKeyboardManagerServiceProxy(binder);
        }
    }

}
