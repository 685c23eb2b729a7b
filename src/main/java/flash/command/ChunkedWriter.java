/*
 * Sends bytes to a device in pieces of at most 128 bytes, with a 20 ms pause after each. For
 * example, 300 bytes go out as 128, 128 and 44.
 */
package flash.command;

import device.protocol.Device;

public class ChunkedWriter {

    public final Device link;

    public ChunkedWriter(Device device) {
        this.link = device;
    }

    public void write(byte[] bytes) {
        int offset = 0;
        int remaining = bytes.length;
        while (remaining > 0) {
            int length = remaining <= 128 ? remaining : 128;
            byte[] chunk = new byte[length];
            System.arraycopy(bytes, offset, chunk, 0, length);
            this.link.write(chunk);
            offset += length;
            remaining -= length;
            // An interrupt only prints a stack trace. The loop keeps sending, and the interrupt
            // status is cleared.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
