/*
 * Declares a nested callback that receives a sequence number, a length and a byte array.
 */
package app.activity;

public interface ByteCallbacks {
    public interface ByteCallback {
        void onBytes(int seq, int len, byte[] data);
    }
}
