package app.activity;

/**
 * Source of recorded ECG that the views and listeners read from (EcgRecorder is the one kind).
 */
public interface EcgPacket {
}
