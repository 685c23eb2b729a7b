/*
 * Checked exception that carries only a message string, passed on to Exception.
 */
package app.activity;

public class StorageException extends Exception {
    public StorageException(String msg) {
        super(msg);
    }
}
