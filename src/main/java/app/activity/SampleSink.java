/*
 * Declares a callback that receives a packet, its timestamp and its samples.
 */
package app.activity;

public interface SampleSink {
    public void onSamplePacket(PacketData packet, long timestamp, Traceable samples);
}
