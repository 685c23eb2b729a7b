/*
 * Keeps one shared registry of callback objects for ECG data, account messages, target changes,
 * measurement end, IMU data, lead state, elapsed time, battery ratio, BLE status and detail-view
 * close, each in its own HashSet guarded by its own Vector monitor. Callers get the single
 * instance from getInstance, register through add methods and unregister through remove methods,
 * both of which return 1 on a change and -1 otherwise. Producers call a notify method, which walks
 * the matching set under the same monitor. Some notify methods call the listener interface
 * directly; others cast to a MainActivity or ECGMainDetailView inner class and either run work on
 * the calling thread or post a runnable to the UI thread.
 */
package app.activity;

import android.content.Context;

import app.storage.file.Logger;
import app.ble.patch.PatchDevice;
import c.f.b.callbacks.BatteryListener;
import c.f.b.callbacks.ConnectionListener;
import c.f.b.callbacks.DataListener;
import c.f.b.callbacks.EcgListener;
import c.f.b.callbacks.ErrorListener;
import c.f.b.callbacks.EventListener;
import c.f.b.callbacks.MessageListener;
import c.f.b.callbacks.ScanListener;
import c.f.b.callbacks.StateListener;
import c.f.b.callbacks.StatusListener;
import app.server.ui.SensorDataRunnable;
import c.f.b.ecg.detail.callback.EcgDetailNotifyRunnable;
import c.f.b.ecg.detail.callback.EcgDetailShowRunnable;
import c.f.b.ecg.detail.callback.EcgDetailUpdateRunnable;

import com.zenrenor.mpatchandroidapp.main.MainActivity;
import com.zenrenor.mpatchandroidapp.main.fragment.ecgdetail.ECGMainDetailView;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * All state lives in instance fields of the one object held in instance, so every caller that goes
 * through getInstance reads and writes the same sets.
 */
public class IpcListenerManager {
	/**
	 * Assigned in this class only by the first getInstance call.
	 */
	public static IpcListenerManager instance;

	/**
	 * In this class each Vector serves only as the monitor for the set of the same name; its
	 * elements are never read or written here, so what matters is that every add, remove and
	 * notify for one set locks the same object.
	 */
	public Vector<Object> ecgDataListenersLock = null;
	public Vector<Object> accountListenersLock = null;
	public Vector<Object> targetChangeListenersLock = null;
	public Vector<Object> ecgMeasurementListenersLock = null;
	public Vector<Object> imuDataListenersLock = null;
	public Vector<Object> leadUpdatedListenersLock = null;

	public Vector<Object> elapsedTimeListenersLock = null;
	public Vector<Object> batteryRatioListenersLock = null;
	public Vector<Object> bleStatusListenersLock = null;
	public Vector<Object> reservedListenersLock = null;
	public Vector<Object> ecgDetailCloseListenersLock = null;

	/**
	 * HashSet keeps at most one entry per listener by equals and hashCode and gives no iteration
	 * order, so listeners must not depend on being called before or after one another.
	 */
	public Set<EcgListener> ecgDataListeners = null;
	public Set<MessageListener> accountListeners = null;
	public Set<ErrorListener> targetChangeListeners = null;
	public Set<BatteryListener> ecgMeasurementListeners = null;
	public Set<StatusListener> imuDataListeners = null;
	public Set<StateListener> leadUpdatedListeners = null;
	public Set<DataListener> elapsedTimeListeners = null;
	public Set<ConnectionListener> batteryRatioListeners = null;
	public Set<EventListener> bleStatusListeners = null;
	public Set<Object> reservedListeners = null;
	public Set<ScanListener> ecgDetailCloseListeners = null;

	/**
	 * Fills all eleven monitors and eleven sets, so the null checks in the add, remove and notify
	 * methods find them present for an instance built here.
	 */
	public IpcListenerManager(Context context) {
		Logger.debug("SxIPCWrapperListener", "init()");

		if (ecgDataListenersLock == null) {
			ecgDataListenersLock = new Vector<Object>();
		}
		if (ecgDataListeners == null) {
			ecgDataListeners = new HashSet<EcgListener>();
		}
		if (accountListenersLock == null) {
			accountListenersLock = new Vector<Object>();
		}
		if (accountListeners == null) {
			accountListeners = new HashSet<MessageListener>();
		}
		if (targetChangeListenersLock == null) {
			targetChangeListenersLock = new Vector<Object>();
		}
		if (targetChangeListeners == null) {
			targetChangeListeners = new HashSet<ErrorListener>();
		}
		if (ecgMeasurementListenersLock == null) {
			ecgMeasurementListenersLock = new Vector<Object>();
		}
		if (ecgMeasurementListeners == null) {
			ecgMeasurementListeners = new HashSet<BatteryListener>();
		}
		if (imuDataListenersLock == null) {
			imuDataListenersLock = new Vector<Object>();
		}
		if (imuDataListeners == null) {
			imuDataListeners = new HashSet<StatusListener>();
		}
		if (leadUpdatedListenersLock == null) {
			leadUpdatedListenersLock = new Vector<Object>();
		}
		if (leadUpdatedListeners == null) {
			leadUpdatedListeners = new HashSet<StateListener>();
		}
		if (elapsedTimeListenersLock == null) {
			elapsedTimeListenersLock = new Vector<Object>();
		}
		if (elapsedTimeListeners == null) {
			elapsedTimeListeners = new HashSet<DataListener>();
		}
		if (batteryRatioListenersLock == null) {
			batteryRatioListenersLock = new Vector<Object>();
		}
		if (batteryRatioListeners == null) {
			batteryRatioListeners = new HashSet<ConnectionListener>();
		}
		if (bleStatusListenersLock == null) {
			bleStatusListenersLock = new Vector<Object>();
		}
		if (bleStatusListeners == null) {
			bleStatusListeners = new HashSet<EventListener>();
		}
		if (reservedListenersLock == null) {
			reservedListenersLock = new Vector<Object>();
		}
		if (reservedListeners == null) {
			reservedListeners = new HashSet<Object>();
		}
		if (ecgDetailCloseListenersLock == null) {
			ecgDetailCloseListenersLock = new Vector<Object>();
		}
		if (ecgDetailCloseListeners == null) {
			ecgDetailCloseListeners = new HashSet<ScanListener>();
		}
	}

	/**
	 * The first call constructs the instance; every later call returns that same object, and the
	 * context passed later plays no part.
	 */
	public static IpcListenerManager getInstance(Context context) {
		if (instance == null) {
			instance = new IpcListenerManager(context);
		}

		return instance;
	}

	/*** 각 리스너 별 관리 ***/
	public int addEcgDataListener(EcgListener listener) {
		// Stays -1 when the set is absent, when add reports the listener already present, or when
		// a ConcurrentModificationException is caught; adding one listener twice returns 1 and
		// then -1.
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "addSPatchECGDataUpdatedListener(), listener is null...");

			return -1;
		}

		// Taking the monitor keeps this add from changing the set while notifyEcgData on another
		// thread is iterating it; without it that iterator would fail with
		// ConcurrentModificationException.
		synchronized (ecgDataListenersLock) {
			if (ecgDataListeners != null) {
				try {
					result = ecgDataListeners.add(listener) ? 1 : -1;
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "addSPatchECGDataUpdatedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Returns 1 only when the listener was present and is now gone; removing one that was never
	 * added, or removing it a second time, returns -1.
	 */
	public int removeEcgDataListener(EcgListener listener) {
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "removeAccountListener(), listener is null...");
			return -1;
		}

		synchronized (ecgDataListenersLock) {

			if (ecgDataListeners != null) {
				try {
					result = ecgDataListeners.remove(listener) ? 1 : -1;

				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "removeAccountListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}

	public void notifyEcgData(final EcgPacket packet, final PatchDevice device, final int sequence, final int[] snValues) {
		// Callbacks run on the caller's thread while the monitor is held, so a slow onEcgData
		// delays add and remove calls for this set on other threads.
		synchronized (ecgDataListenersLock) {

			Iterator<EcgListener> iter = null;
			if (ecgDataListeners != null) {
				iter = ecgDataListeners.iterator();
			}

			if (iter != null) {
				try {
					// The monitor is reentrant, so a listener that adds or removes an ECG listener
					// from inside onEcgData changes the set mid-loop; the next iterator step then
					// throws ConcurrentModificationException and the listeners not yet reached get
					// nothing.
					while (iter.hasNext()) {
						EcgListener listener = iter.next();
						// Null entries are skipped rather than aborting the loop.
						if (listener != null) {
							listener.onEcgData(packet, device, sequence, snValues);
						}
					}

				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "notifyAccountListeners(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Same walk as notifyEcgData: each MessageListener gets the message through onMessage on the
	 * calling thread, under accountListenersLock.
	 */
	public void notifyAccountListeners(final String message) {
		synchronized (accountListenersLock) {

			Iterator<MessageListener> iter = null;
			if (accountListeners != null) {
				iter = accountListeners.iterator();
			}

			if (iter != null) {
				try {
					while (iter.hasNext()) {
						MessageListener listener = iter.next();
						if (listener != null) {
							listener.onMessage(message);
						}
					}

				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "notifyAccountListeners(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Any ErrorListener is accepted here, but notifyTargetChange casts each entry to
	 * MainActivity.TargetChangeListener, so only that class should be registered.
	 */
	public int addTargetChangeListener(ErrorListener listener) {
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "addTargetChangeSetupListener(), listener is null...");
			return -1;
		}

		// Shares its monitor with removeTargetChangeListener and notifyTargetChange, so
		// registration cannot overlap delivery from another thread.
		synchronized (targetChangeListenersLock) {

			if (targetChangeListeners != null) {
				try {
					result = targetChangeListeners.add(listener) ? 1 : -1;

				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "addTargetChangeSetupListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Returns 1 only when the listener was registered; otherwise -1, including for null.
	 */
	public int removeTargetChangeListener(ErrorListener listener) {
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "removeTargetChangeSetupListener(), listener is null...");
			return -1;
		}

		synchronized (targetChangeListenersLock) {
			if (targetChangeListeners != null) {
				try {
					result = targetChangeListeners.remove(listener) ? 1 : -1;
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "removeTargetChangeSetupListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Each listener must be a MainActivity.TargetChangeListener; any other ErrorListener in the set
	 * throws ClassCastException, which is not caught and aborts delivery to the rest. The work is
	 * posted to that activity's UI thread, so it runs after this lock is released.
	 */
	public void notifyTargetChange(final PatchDevice patchDevice, final PatchController sessionInfo) {
		synchronized (targetChangeListenersLock) {

			Iterator<ErrorListener> iter = null;
			if (targetChangeListeners != null) {
				iter = targetChangeListeners.iterator();
			}

			if (iter != null) {
				try {
					// Each posted SensorDataRunnable captures the same patchDevice and sessionInfo
					// references, so every activity is handed the same objects.
					while (iter.hasNext()) {
						ErrorListener listener = iter.next();
						if (listener != null) {
							((MainActivity.TargetChangeListener) listener).activity.runOnUiThread(new SensorDataRunnable((MainActivity.TargetChangeListener) listener, patchDevice, sessionInfo));
						}
					}
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "notifyAccountListeners(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Entries must be MainActivity.MeasurementListener objects for notifyEcgMeasurementFinished to
	 * work, even though the parameter type is BatteryListener.
	 */
	public int addEcgMeasurementListener(BatteryListener listener) {
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "addECGMeasurementFinishedListener(), listener is null...");
			return -1;
		}

		synchronized (ecgMeasurementListenersLock) {

			if (ecgMeasurementListeners != null) {
				try {
					result = ecgMeasurementListeners.add(listener) ? 1 : -1;

				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "addECGMeasurementFinishedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Returns 1 only when the listener was present; a repeat removal returns -1.
	 */
	public int removeEcgMeasurementListener(BatteryListener listener) {
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "removeECGMeasurementFinishedListener(), listener is null...");
			return -1;
		}

		synchronized (ecgMeasurementListenersLock) {

			if (ecgMeasurementListeners != null) {
				try {
					result = ecgMeasurementListeners.remove(listener) ? 1 : -1;
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "removeECGMeasurementFinishedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Every listener must be a MainActivity.MeasurementListener. updateMeasurementState(false) is
	 * called directly on the calling thread, not posted to the UI thread, while the lock is held.
	 */
	public void notifyEcgMeasurementFinished() {
		synchronized (ecgMeasurementListenersLock) {

			Iterator<BatteryListener> iter = null;
			if (ecgMeasurementListeners != null) {
				iter = ecgMeasurementListeners.iterator();
			}

			if (iter != null) {
				try {
					// No value comes from the caller; every registered activity is moved to the
					// same not-measuring state.
					while (iter.hasNext()) {
						BatteryListener listener = iter.next();
						if (listener != null) {
							((MainActivity.MeasurementListener) listener).activity.updateMeasurementState(false);
						}
					}
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "notifyAccountListeners(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Each StatusListener receives the message through onStatus on the calling thread while
	 * imuDataListenersLock is held; a ConcurrentModificationException ends delivery for the rest.
	 */
	public void notifyImuDataUpdated(final String message) {
		synchronized (imuDataListenersLock) {

			Iterator<StatusListener> iter = null;
			if (imuDataListeners != null) {
				iter = imuDataListeners.iterator();
			}

			if (iter != null) {
				try {
					while (iter.hasNext()) {
						StatusListener listener = iter.next();
						if (listener != null) {
							listener.onStatus(message);
						}
					}
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "notifySPatchIMUDataUpdatedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}
	}


	/**
	 * Only ECGMainDetailView.LeadListener objects should be added, because notifyLeadUpdated casts
	 * each entry to that class.
	 */
	public int addLeadUpdatedListener(StateListener listener) {
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "addLeadUpdatedListener(), listener is null...");

			return -1;
		}

		// Guards against notifyLeadUpdated iterating the set on another thread while it is
		// changed.
		synchronized (leadUpdatedListenersLock) {

			if (leadUpdatedListeners != null) {
				try {
					result = leadUpdatedListeners.add(listener) ? 1 : -1;

				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "addLeadUpdatedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}


	/**
	 * Returns 1 only when the listener was present; otherwise -1.
	 */
	public int removeLeadUpdatedListener(StateListener listener) {
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "removeLeadUpdatedListener(), listener is null...");

			return -1;
		}

		synchronized (leadUpdatedListenersLock) {

			if (leadUpdatedListeners != null) {

				try {
					result = leadUpdatedListeners.remove(listener) ? 1 : -1;
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "removeLeadUpdatedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Every listener must be an ECGMainDetailView.LeadListener. setLeadStatusText runs on the calling
	 * thread under the lock rather than being posted to the UI thread like the other detail-view
	 * updates.
	 */
	public void notifyLeadUpdated(final String message) {
		synchronized (leadUpdatedListenersLock) {

			Iterator<StateListener> iter = null;
			if (leadUpdatedListeners != null) {
				iter = leadUpdatedListeners.iterator();
			}

			if (iter != null) {
				try {
					// Every registered view receives the same message string.
					while (iter.hasNext()) {
						StateListener listener = iter.next();
						if (listener != null) {
							((ECGMainDetailView.LeadListener) listener).view.setLeadStatusText(message);
						}
					}
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "notifyLeadUpdatedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Only ECGMainDetailView.ElapsedTimeListener objects should be added, because
	 * notifyElapsedTimeUpdated casts each entry to that class.
	 */
	public int addElapsedTimeListener(DataListener listener) {
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "addElapsedTimeUpdatedListener(), listener is null...");

			return -1;
		}

		synchronized (elapsedTimeListenersLock) {

			if (elapsedTimeListeners != null) {
				try {
					result = elapsedTimeListeners.add(listener) ? 1 : -1;

				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "addElapsedTimeUpdatedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Returns 1 only when the listener was present; otherwise -1.
	 */
	public int removeElapsedTimeListener(DataListener listener) {
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "removeElapsedTimeUpdatedListener(), listener is null...");

			return -1;
		}

		synchronized (elapsedTimeListenersLock) {

			if (elapsedTimeListeners != null) {

				try {
					result = elapsedTimeListeners.remove(listener) ? 1 : -1;
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "removeElapsedTimeUpdatedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Every listener must be an ECGMainDetailView.ElapsedTimeListener; the update is posted to its
	 * view's UI thread through EcgDetailShowRunnable.
	 */
	public void notifyElapsedTimeUpdated(final String message) {
		synchronized (elapsedTimeListenersLock) {

			Iterator<DataListener> iter = null;
			if (elapsedTimeListeners != null) {
				iter = elapsedTimeListeners.iterator();
			}

			if (iter != null) {
				try {
					// Posting returns at once, so the monitor is released before the views update;
					// a view removed after posting still gets the update already queued.
					while (iter.hasNext()) {
						DataListener listener = iter.next();
						if (listener != null) {
							((ECGMainDetailView.ElapsedTimeListener) listener).view.runOnUiThread(new EcgDetailShowRunnable((ECGMainDetailView.ElapsedTimeListener) listener, message));
						}
					}
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "notifyElapsedTimeUpdatedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Only ECGMainDetailView.BatteryRatioListener objects should be added, because
	 * notifyBatteryRatioUpdated casts each entry to that class.
	 */
	public int addBatteryRatioListener(ConnectionListener listener) {
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "addBatteryRatioUpdatedListener(), listener is null...");

			return -1;
		}

		synchronized (batteryRatioListenersLock) {

			if (batteryRatioListeners != null) {
				try {
					result = batteryRatioListeners.add(listener) ? 1 : -1;

				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "addBatteryRatioUpdatedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Returns 1 only when the listener was present; otherwise -1.
	 */
	public int removeBatteryRatioListener(ConnectionListener listener) {
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "removeBatteryRatioUpdatedListener(), listener is null...");

			return -1;
		}

		synchronized (batteryRatioListenersLock) {

			if (batteryRatioListeners != null) {

				try {
					result = batteryRatioListeners.remove(listener) ? 1 : -1;
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "removeBatteryRatioUpdatedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Every listener must be an ECGMainDetailView.BatteryRatioListener; the update is posted
	 * through EcgDetailUpdateRunnable to the view's UI thread.
	 */
	public void notifyBatteryRatioUpdated(final String message) {
		synchronized (batteryRatioListenersLock) {

			Iterator<ConnectionListener> iter = null;
			if (batteryRatioListeners != null) {
				iter = batteryRatioListeners.iterator();
			}

			if (iter != null) {
				try {
					// Each view gets its own EcgDetailUpdateRunnable carrying the same message,
					// and that runnable runs later on the UI thread.
					while (iter.hasNext()) {
						ConnectionListener listener = iter.next();
						if (listener != null) {
							((ECGMainDetailView.BatteryRatioListener) listener).view.runOnUiThread(new EcgDetailUpdateRunnable((ECGMainDetailView.BatteryRatioListener) listener, message));
						}
					}
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "notifyBatteryRatioUpdatedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Only ECGMainDetailView.BleStatusListener objects should be added, because
	 * notifyBleStatusUpdated casts each entry to that class.
	 */
	public int addBleStatusListener(EventListener listener) {
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "addBLEConnectionStatusUpdatedListener(), listener is null...");

			return -1;
		}

		synchronized (bleStatusListenersLock) {

			if (bleStatusListeners != null) {
				try {
					result = bleStatusListeners.add(listener) ? 1 : -1;

				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "addBLEConnectionStatusUpdatedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Returns 1 only when the listener was present; otherwise -1.
	 */
	public int removeBleStatusListener(EventListener listener) {
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "removeBLEConnectionStatusUpdatedListener(), listener is null...");

			return -1;
		}

		synchronized (bleStatusListenersLock) {

			if (bleStatusListeners != null) {

				try {
					result = bleStatusListeners.remove(listener) ? 1 : -1;
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "removeBLEConnectionStatusUpdatedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Every listener must be an ECGMainDetailView.BleStatusListener; the update is posted through
	 * EcgDetailNotifyRunnable to the view's UI thread.
	 */
	public void notifyBleStatusUpdated(final String message) {
		synchronized (bleStatusListenersLock) {

			Iterator<EventListener> iter = null;
			if (bleStatusListeners != null) {
				iter = bleStatusListeners.iterator();
			}

			if (iter != null) {
				try {
					// The monitor is held only while runnables are posted; the status text is
					// applied later on each view's UI thread.
					while (iter.hasNext()) {
						EventListener listener = iter.next();
						if (listener != null) {
							((ECGMainDetailView.BleStatusListener) listener).view.runOnUiThread(new EcgDetailNotifyRunnable((ECGMainDetailView.BleStatusListener) listener, message));
						}
					}
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "notifyBLEConnectionStatusUpdatedListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Only ECGMainDetailView.CloseListener objects should be added, because notifyEcgDetailClosed
	 * casts each entry to that class.
	 */
	public int addEcgDetailCloseListener(ScanListener listener) {
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "addECGDetailCloseListener(), listener is null...");

			return -1;
		}

		synchronized (ecgDetailCloseListenersLock) {

			if (ecgDetailCloseListeners != null) {
				try {
					result = ecgDetailCloseListeners.add(listener) ? 1 : -1;

				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "addECGDetailCloseListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Returns 1 only when the listener was present; otherwise -1. A closed view must call this
	 * itself, outside the notify loop, to stop receiving close requests.
	 */
	public int removeEcgDetailCloseListener(ScanListener listener) {
		int result = -1;
		if (listener == null) {
			Logger.error("SxIPCWrapperListener", "removeECGDetailCloseListener(), listener is null...");

			return -1;
		}

		synchronized (ecgDetailCloseListenersLock) {

			if (ecgDetailCloseListeners != null) {

				try {
					result = ecgDetailCloseListeners.remove(listener) ? 1 : -1;
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "removeECGDetailCloseListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * Every listener must be an ECGMainDetailView.CloseListener. finish() is called directly on the
	 * calling thread under the lock, and the closed view stays registered unless it removes
	 * itself; since that removal would happen under the same lock on the same thread during
	 * iteration, it would trigger the ConcurrentModificationException path.
	 */
	public void notifyEcgDetailClosed() {
		synchronized (ecgDetailCloseListenersLock) {

			Iterator<ScanListener> iter = null;
			if (ecgDetailCloseListeners != null) {
				iter = ecgDetailCloseListeners.iterator();
			}

			if (iter != null) {
				try {
					// Every registered detail view is asked to finish, not one chosen view; with
					// two registered, both close.
					while (iter.hasNext()) {
						ScanListener listener = iter.next();
						if (listener != null) {
							// One info line is written per view that is closed, logged under the
							// activity's tag rather than this class's.
							Logger.info("PatchECGActivity", "onECGDetailViewClose()");
							((ECGMainDetailView.CloseListener) listener).view.finish();

						}
					}
				} catch (ConcurrentModificationException e) {
					Logger.error("SxIPCWrapperListener", "notifyECGDetailCloseListener(), ConcurrentModificationException e:" + e.getMessage());
				}
			}
		}
	}
}
