/*
 * Holds one patch's advertised info, its link to the connection manager, per-axis offsets and a
 * lead detector, and fans events out to five public listener lists. Subclasses supply connect,
 * release and handleData, and the notify methods are how they pass on samples, values, connection
 * state, lead status and heart rate. writeData and disconnect reach through the manager, which
 * must be an ActivityContext, to the connection entry keyed by this device's address. disconnect
 * calls release first, then drops this object from that entry, asks the manager to disconnect and
 * finally clears connected.
 */
package app.ble.patch;

import android.util.Log;

import app.activity.Attachable;
import app.activity.BeatMarker;
import app.activity.ChannelAware;
import app.activity.ConnectionAware;
import app.activity.EcgRecorder;
import app.activity.NamedPart;
import app.activity.PatchInfo;
import app.activity.ProgressAware;
import app.activity.RenderListener;
import app.activity.SensorListener;
import app.heartrate.LeadOnOffDetector;
import app.storage2.ActivityContext;

import java.util.ArrayList;

/**
 * Base class for a BLE patch device that forwards its data to registered listeners
 */
public abstract class PatchDevice implements ChannelAware {

    /**
     * Advertised device information
     */
    public PatchInfo deviceInfo;

    /**
     * BLE connection manager
     */
    public ProgressAware manager;

    /**
     * The offsets are stored as the constructor receives them; nothing in this class reads them.
     */
    public float offsetX;
    public float offsetY;
    public float offsetZ;

    /**
     * Overwritten by the constructor argument, which may itself be null.
     */
    public LeadOnOffDetector leadDetector = null;

    /**
     * Whether the device is connected
     */
    public boolean connected = false;

    /**
     * The lists are unsynchronized and the notify methods iterate them directly, so a listener
     * that adds or removes entries from inside its callback makes ArrayList's iterator throw
     * ConcurrentModificationException.
     */
    public ArrayList<Attachable> connectionListeners = new ArrayList<>();
    public ArrayList<SensorListener> dataListeners = new ArrayList<>();
    public ArrayList<ConnectionAware> progressListeners = new ArrayList<>();
    public ArrayList<RenderListener> updateListeners = new ArrayList<>();
    public ArrayList<BeatMarker> measureListeners = new ArrayList<>();

    public PatchDevice(PatchInfo deviceInfo, ProgressAware manager, float offsetX, float offsetY, float offsetZ, int index, LeadOnOffDetector leadDetector) {
        this.deviceInfo = deviceInfo;
        this.manager = manager;

        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;

        this.leadDetector = leadDetector;
    }

    /**
     * Called first by disconnect()
     */
    public abstract void release();

    public abstract void connect() throws NamedPart;

    /**
     * Receives raw bytes; decoding them is left to each subclass.
     */
    public abstract void handleData(byte[] data);

    /**
     * Passes a block of samples to the data listeners
     */
    public void notifyData(long timeStamp, int channel, int fs, int[] data) {
        // Listeners run in list order on the caller's thread, and every one receives the same
        // array instance.
        for (SensorListener sensorListener : dataListeners) {
            sensorListener.onSensorData(this, timeStamp, channel, fs, data);
        }
    }

    public void notifyValues(int parameter, int value) {
        for (RenderListener updateListener : updateListeners) {
            updateListener.onRange(this, parameter, value);
        }
    }

    /**
     * The manager calls this with false when a device is dropped and with true when it connects.
     */
    public void notifyConnection(boolean isActivated) {
        for (RenderListener updateListener : updateListeners) {
            updateListener.onToggle(this, isActivated);
        }
    }

    public void notifySamples(int[] data, float[] filtered) {
        // measureListeners is declared with BeatMarker but viewed through a raw cast, so every
        // entry must actually be an EcgRecorder for the loop variable assignment to succeed.
        for (EcgRecorder mondListener : (ArrayList<EcgRecorder>) (ArrayList) measureListeners) {
            mondListener.appendWaveform(data, filtered);
        }
    }

    /**
     * Tone events go to the same data listeners as notifyData, through onSensorStatus.
     */
    public void notifyEventData(int toneNum, int toneState) {
        for (SensorListener sensorListener : dataListeners) {
            sensorListener.onSensorStatus(this, toneNum, toneState);
        }
    }

    public void broadcastLeadStatus(int status) {
        Log.e("Patch", "broadcastLeadStatusUpdated()");
        for (RenderListener updateListener : updateListeners) {
            updateListener.onChange(this, status);
        }
    }

    public void notifyProgress(int heartRate) {
        // progressListeners is declared with ConnectionAware but iterated as EcgRecorder, so each
        // entry must be one.
        for (EcgRecorder progressListener : (ArrayList<EcgRecorder>) (ArrayList) progressListeners) {
            progressListener.updateHeartRate(this, heartRate);
        }
    }

    /**
     * Writes the bytes to the device's GATT write characteristic
     */
    public void writeData(byte[] bytes) throws NamedPart {
        // If no connection entry exists for the address, the method returns without writing and
        // without an error.
        ActivityContext.ConnectionEntry connectionEntry = ((ActivityContext) manager).connections.get(deviceInfo.address);
        if (connectionEntry != null) {
            if (connectionEntry.writeCharacteristic != null) {
                // The value is set on the characteristic before the service check, so a failed
                // check still leaves these bytes stored on it.
                connectionEntry.writeCharacteristic.setValue(bytes);

                if(((ActivityContext) manager).bluetoothService == null) {
                    throw new NamedPart(connectionEntry.device, "BluetoothLeService is not initialized yet: " + connectionEntry.device.name + ", " + connectionEntry.device.address + ", " + connectionEntry.device.type);
                }

                Log.e("c.f.b.s1.k", "write()");
                ((ActivityContext) manager).bluetoothService.write(deviceInfo.address, connectionEntry.writeCharacteristic);

            } else
                throw new NamedPart(connectionEntry.device, "Fail to get GATT Characteristic Write");
        }
    }

    /**
     * Device id parsed from the device address
     */
    public int getDeviceId() {
        return PatchUtils.parseDeviceId(deviceInfo.address);
    }

    public void disconnect() {
        // release runs while the connection entry still lists this device.
        release();

        ActivityContext.ConnectionEntry connectionEntry = ((ActivityContext) manager).connections.get(deviceInfo.address);
        if (connectionEntry != null) {
            // Only this object is removed; other device objects in the same entry stay.
            connectionEntry.devices.remove(this);
        }

        ((ActivityContext) manager).disconnect(deviceInfo);
        // Cleared only after the manager's disconnect call returns.
        connected = false;
    }

}
