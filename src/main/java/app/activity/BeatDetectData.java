/*
 * Holds one beat's integer timestamp and float strength as public mutable fields.
 */
package app.activity;

public class BeatDetectData implements BeatItem {
    public int timestamp;
    public float strength;

    public BeatDetectData(int timestamp, float strength) {
        this.timestamp = timestamp;
        this.strength = strength;
    }
}
