/*
 * Marker interface with no methods. IpcWrapper casts each registered instance to
 * PatchStatusCheck.StatusListener.
 */
package app.storage2;

public interface BleServiceStatusListener {
}
