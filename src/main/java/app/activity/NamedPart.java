/*
 * Defines a StorageException that carries a message; the device argument is not stored.
 */
package app.activity;

public class NamedPart extends StorageException {
    public NamedPart(PatchInfo device, String msg) {
        super(msg);
    }
}
