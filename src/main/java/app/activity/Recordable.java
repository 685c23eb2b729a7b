package app.activity;

/**
 * Writer at the end of the signal chain: takes each processed set of tracks.
 */
public interface Recordable {
    /**
     * Called with the track set that the chain has just processed.
     */
    void writeSamples(Traceable traceable);
}
