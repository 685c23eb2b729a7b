/*
 * Pairs a long timestamp with an array of samples, storing both references as given.
 */
package app.activity;

public class Record {
    public long timestamp;
    public Sample[] samples;

    public Record(long timestamp, Sample[] samples) {
        this.timestamp = timestamp;
        this.samples = samples;
    }
}
