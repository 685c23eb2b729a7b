/*
 * Keeps one process-wide registry of two listener sets, read listeners and status listeners, and
 * sends events out to them. Each set has its own lock object, so an add or remove from another
 * thread waits while a notify pass walks the same set. notifyReadListeners routes a typed byte
 * payload to each listener's owner through ActivityContext. notifyStatusListeners asks each owner
 * to reinitialize through PatchStatusCheck.
 */
package app.storage2;

import android.content.Context;
import android.util.Log;

import com.zenrenor.mpatchandroidapp.scan.PatchStatusCheck;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class IpcWrapper {

    public static IpcWrapper instance = null;

    /**
     * Serves only as the monitor that guards readListeners, because a HashSet is not thread-safe
     * on its own.
     */
    public Vector<Object> readLock = null;
    public Set<ReadListener> readListeners = null;

    /**
     * A separate monitor for statusListeners, so read traffic and status traffic do not block each
     * other.
     */
    public Vector<Object> statusLock = null;
    public Set<BleServiceStatusListener> statusListeners = null;

    public IpcWrapper(Context context) {
        Log.d("SxIPCWrapperListener", "init()");
        if(this.readLock == null)
            this.readLock = new Vector<Object>();
        if(this.readListeners == null)
            this.readListeners = new HashSet<ReadListener>();

        if(this.statusLock == null)
            this.statusLock = new Vector<Object>();
        if(this.statusListeners == null)
            this.statusListeners = new HashSet<BleServiceStatusListener>();
    }

    /**
     * Synchronized, so threads racing on first use share one instance.
     */
    public static synchronized IpcWrapper getInstance(Context parentContext) {
        if(IpcWrapper.instance == null) {
            IpcWrapper.instance = new IpcWrapper(parentContext);
        }
        return IpcWrapper.instance;
    }

    /**
     * Returns true only when the listener was registered. A null listener is logged and returns
     * false without taking the lock.
     */
    public boolean removeReadListener(ReadListener listener) {
        boolean result = false;
        if (listener == null) {
            Log.e("SxIPCWrapperListener", "removeMobiCAREReadListener(), listener is null...");
            return result;
        }

        synchronized(this.readLock) {
            if(this.readListeners != null) {
                try {
                    result = this.readListeners.remove(listener);
                } catch(ConcurrentModificationException e) {
                    Log.e("SxIPCWrapperListener", "removeMobiCAREReadListener(), ConcurrentModificationException e:" + e.getMessage());
                }
            }
        }
        return result;
    }

    public boolean addReadListener(ReadListener listener) {
        boolean result = false;
        if (listener == null) {
            Log.e("SxIPCWrapperListener", "addMobiCAREReadListener(), listener is null...");
            return result;
        }

        synchronized(this.readLock) {
            if(this.readListeners != null) {
                try {
                    // Returns false for a listener already present, since a HashSet holds no
                    // duplicates. Each listener is therefore notified once per event.
                    result = this.readListeners.add(listener);
                } catch(ConcurrentModificationException e) {
                    Log.e("SxIPCWrapperListener", "addMobiCAREReadListener(), ConcurrentModificationException e:" + e.getMessage());
                }
            }
        }
        return result;
    }

    public boolean removeStatusListener(BleServiceStatusListener listener) {
        boolean result = false;
        if (listener == null) {
            Log.e("SxIPCWrapperListener", "removeBleServiceStatusListeners(), listener is null...");
            return result;
        }

        synchronized(this.statusLock) {
            if(this.statusListeners != null) {
                try {
                    result = this.statusListeners.remove(listener);
                } catch(ConcurrentModificationException e) {
                    Log.e("SxIPCWrapperListener", "removeBleServiceStatusListeners(), ConcurrentModificationException e:" + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Holds readLock for the whole pass. Delivery runs on the caller's thread and blocks add and
     * remove calls from other threads until it finishes.
     */
    public void notifyReadListeners(String type, byte[] data)
    {
        synchronized(this.readLock) {
            Iterator<ReadListener> iterator = null;
            if(this.readListeners != null) iterator = this.readListeners.iterator();

            if(iterator != null) {
                try {
                    while (iterator.hasNext()) {
                        ReadListener listener = iterator.next();
                        if (listener != null) {

                            // Every read listener must be an ActivityContext.ConnectionListener.
                            // Any other implementation throws ClassCastException here, and the
                            // catch below does not handle it.
                            ActivityContext.ConnectionListener c = (ActivityContext.ConnectionListener) listener;

                            // A null type or a null payload skips delivery for every listener, but
                            // the set is still walked.
                            if(data != null && type != null) {

                                // The owner maps each type string to a connection entry. A type
                                // with no entry is dropped for that owner.
                                ActivityContext.ConnectionEntry entry = ActivityContext.getConnectionMap(
                                                                c.owner).get(type);
                                if(entry != null) {
                                    ActivityContext.deliverData(c.owner, entry, data);

                                }

                            }
                        }
                    }
                } catch(ConcurrentModificationException e) {
                    // If the set changes during the pass, even from this thread since the lock is
                    // reentrant, the error is logged and the remaining listeners miss this
                    // payload.
                    Log.e("SxIPCWrapperListener", "notifyAccountListeners(), ConcurrentModificationException e:" + e.getMessage());
                }
            }
        }
    }

    /**
     * Works like addReadListener for status listeners: it returns false for null or for a listener
     * already registered.
     */
    public boolean addStatusListener(BleServiceStatusListener listener) {
        boolean result = false;
        if(listener == null) {
            Log.e("SxIPCWrapperListener", "addBleServiceStatusListeners(), listener is null...");
            return result;
        }
        synchronized(this.statusLock) {
            if(this.statusListeners != null) {
                try {
                    result = this.statusListeners.add(listener);
                } catch(ConcurrentModificationException e) {
                    Log.e("SxIPCWrapperListener", "addBleServiceStatusListeners(), ConcurrentModificationException e:" + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Takes no payload. Under statusLock, each listener's owner is told to reinitialize.
     */
    public void notifyStatusListeners() {

        synchronized(this.statusLock) {

            Iterator<BleServiceStatusListener> iterator = null;

            if(this.statusListeners != null) iterator = this.statusListeners.iterator();

            if(iterator != null) {

                try {

                    while (iterator.hasNext()) {

                        BleServiceStatusListener listener = iterator.next();
                        if (listener != null) {
                            // Every status listener must be a PatchStatusCheck.StatusListener, or
                            // this cast throws ClassCastException.
                            PatchStatusCheck.StatusListener c = (PatchStatusCheck.StatusListener) listener;
                            PatchStatusCheck.requestReinitialize(c.owner);
                        }

                    }

                } catch(ConcurrentModificationException e) {
                    // A concurrent change ends the pass, so later listeners are not asked to
                    // reinitialize.
                    Log.e("SxIPCWrapperListener", "notifyBleServiceStatusListeners(), ConcurrentModificationException e:" + e.getMessage());
                }

            }

        }
    }

}
