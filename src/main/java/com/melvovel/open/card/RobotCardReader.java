/*
 * Collects key-down events pushed by a system keyboard service and turns each Enter-terminated run
 * into a string for registered Callback listeners. The singleton, built on first getInstance,
 * looks the service up only on the octopus_szy product. init registers its binder callback with
 * that service and destroy removes it. Key events arrive on a Binder thread, are buffered in
 * pendingKeys, then decoded and passed to each listener in a copy of the list.
 */
package com.melvovel.open.card;

import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;

import com.melvovel.keyboard.callback.RobotHardKeyboardCallbackStub;
import com.melvovel.keyboard.service.RobotHardKeyboardManagerService;
import com.melvovel.keyboard.service.RobotHardKeyboardManagerServiceStub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RobotCardReader {
    static boolean debug = true;
    /**
     * Key-down events since the last Enter, filled and cleared only by KeyEventCallback.
     */
    List<KeyEvent> pendingKeys;
    private RobotHardKeyboardManagerService service;
    private RobotHardKeyboardCallbackStub keyCallback;
    private List<Callback> callbacks;
    private IBinder binder;

    RobotCardReader() {
        this.pendingKeys = new ArrayList<>();
        this.keyCallback = new KeyEventCallback(this);
        this.callbacks = new ArrayList<>();
        this.binder = null;
        // Any other product leaves binder and service null, so init and destroy only log.
        if (Build.PRODUCT.equals("octopus_szy")) {
            try {
                // android.os.ServiceManager is not in the public SDK, so getService is reached by
                // reflection; it is a static method, hence the null receiver.
                Class ServiceManager = Class.forName("android.os.ServiceManager");
                Method getService = ServiceManager.getMethod("getService", String.class);
                this.binder = (IBinder)getService.invoke(null, "ROBOT_HARD_KEYBOARD_SERVICE");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            // Lookup failed: service stays null and init later logs that it is missing.
            if (this.binder == null) {
                return;
            }

            try {
                this.service = RobotHardKeyboardManagerServiceStub.asInterface(this.binder);
            } catch (Exception e) {
                if (!debug) {
                    return;
                }

                Log.d("RobotCardReader", "failed to create service.");
            }
        } else {
            if (!debug) {
                return;
            }

            Log.d("RobotCardReader", "not support read card info.");
        }

    }

    /**
     * Runs on the Binder thread that delivered the Enter key, and holds the callbacks lock for the
     * whole loop. It walks a copy, so a callback may unregister itself in onInfoRead.
     */
    private void dispatchInfo(String info) {
        synchronized(this.callbacks) {
            Iterator<Callback> iterator = new ArrayList<>(this.callbacks).iterator();

            while(iterator.hasNext()) {
                Callback callback = iterator.next();
                callback.onInfoRead(info);
            }

        }
    }

    private String decodeKeys(List<KeyEvent> keyEvents) {
        StringBuilder builder = new StringBuilder();
        // Walks from the end in steps of two, writing each pair in its own order, so pairs come
        // out reversed: labels A B C D E give index 4 → "DE", index 2 → "BC", index 0 (no pre) →
        // "A", result "DEBCA". An odd count leaves the first key alone at the end, and an empty
        // list gives "".
        int index = keyEvents.size() - 1;

        while(index >= 0) {
            int pre = index - 1;
            if (pre >= 0) {
                builder.append(keyEvents.get(pre).getDisplayLabel());
            }

            builder.append(keyEvents.get(index).getDisplayLabel());
            index -= 2;
        }

        return builder.toString();
    }

    public static final RobotCardReader getInstance() {
        // The holder class is initialized on first access, so the constructor runs once, lazily,
        // under class-initialization locking.
        return RobotCardReader.RobotCardReaderInstanceHolder.instance;
    }

    public void init() {
        if (debug) {
            Log.d("RobotCardReader", "init RobotCardReader");
        }

        if (Build.PRODUCT.equals("octopus_szy")) {
            if (this.service != null) {
                try {
                    // Passes keyCallback to the service as a strong binder; destroy unregisters
                    // the same object.
                    this.service.registerCallback(this.keyCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    if (!debug) {
                        return;
                    }

                    Log.d("RobotCardReader", "register callback failed.");
                }
            } else {
                if (!debug) {
                    return;
                }

                Log.d("RobotCardReader", "hardKeyboardManagerService is null");
            }
        } else {
            if (!debug) {
                return;
            }

            Log.d("RobotCardReader", "not support read card info, ignore init.");
        }

    }

    public void destroy() {
        if (debug) {
            Log.d("RobotCardReader", "destroy RobotCardReader");
        }

        if (Build.PRODUCT.equals("octopus_szy")) {
            if (this.service == null) {
                return;
            }

            try {
                this.service.unregisterCallback(this.keyCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
                if (!debug) {
                    return;
                }

                Log.d("RobotCardReader", "unregister callback failed.");
            }
        } else {
            if (!debug) {
                return;
            }

            Log.d("RobotCardReader", "not support read card info, ignore destroy.");
        }

    }

    public void registerCallback(Callback callback) {
        if (debug) {
            Log.d("RobotCardReader", "registerCallback :" + callback);
        }

        synchronized(this.callbacks) {
            // Listeners are compared with equals, so adding the same one twice keeps a single
            // entry.
            if (!this.callbacks.contains(callback)) {
                this.callbacks.add(callback);
            }

        }
    }

    public void unregisterCallback(Callback callback) {
        if (debug) {
            Log.d("RobotCardReader", "unregisterCallback :" + callback);
        }

        synchronized(this.callbacks) {
            try {
                // Removes the first equal entry; an absent listener leaves the list unchanged.
                this.callbacks.remove(callback);
            } catch (Exception e) {
                ;
            }

        }
    }

    private static final class RobotCardReaderInstanceHolder {
        static final RobotCardReader instance = new RobotCardReader();

        private RobotCardReaderInstanceHolder() {
        }
    }

    /**
     * Binder object handed to the service; its onKeyEvent runs on a Binder thread of this process.
     */
    private class KeyEventCallback extends RobotHardKeyboardCallbackStub {
        final RobotCardReader outer;

        KeyEventCallback(RobotCardReader reader) {
            this.outer = reader;
        }

        public void onKeyEvent(KeyEvent event) {
            if (RobotCardReader.debug) {
                Log.d("RobotCardReader", "onKeyEvent :" + event);
            }

            // Only key-down events count. Enter flushes the buffer as one string, even when the
            // buffer is empty, then clears it for the next scan.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Decodes before clearing, since decodeKeys reads pendingKeys directly; each
                    // listener gets the string through dispatchInfo.
                    this.outer.dispatchInfo(this.outer.decodeKeys(this.outer.pendingKeys));
                    this.outer.pendingKeys.clear();
                } else {
                    this.outer.pendingKeys.add(event);
                }
            }

        }
    }
}
