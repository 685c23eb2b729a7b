/*
 * Marker interface. IpcWrapper casts each registered instance to
 * ActivityContext.ConnectionListener before it delivers data.
 */
package app.storage2;

public interface ReadListener {
}
