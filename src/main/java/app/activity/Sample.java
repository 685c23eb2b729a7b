/*
 * Holds a one-byte type code together with a float weight.
 */
package app.activity;

public class Sample {
    public byte type;
    public float weight;
    public Sample(byte type, float weight) {
        this.type = type;
        this.weight = weight;
    }
}
