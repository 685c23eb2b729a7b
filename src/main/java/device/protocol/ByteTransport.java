/*
 * Declares a send method that takes a frame byte array and returns a byte array.
 */
package device.protocol;

public class ByteTransport {
    public byte[] send(byte[] frame) throws Exception {
        throw null;
    }
}
