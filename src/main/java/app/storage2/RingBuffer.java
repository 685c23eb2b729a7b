/*
 * A fixed object array sized by capacity, with the read index, write index and count all starting
 * at zero.
 */
package app.storage2;

public class RingBuffer {

    public int capacity;
    public int readIndex;
    public int writeIndex;
    public int count;
    public Object[] items = null;

    public RingBuffer(int capacity) {
        this.capacity = capacity;
        this.readIndex = 0;
        this.writeIndex = 0;
        this.count = 0;
        this.items = new Object[this.capacity];
    }
}
