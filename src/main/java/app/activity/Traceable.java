package app.activity;

/**
 * A set of named tracks handed through the signal chain (TrackMap is the one kind).
 */
public interface Traceable {
}
