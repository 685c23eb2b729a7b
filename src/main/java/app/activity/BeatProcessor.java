package app.activity;

/**
 * Runs beat processing over a TrackSet at a given cursor position.
 */
public interface BeatProcessor {
    void process(BeatSettings settings, int cursorPosition, TrackSet trackSet);
}
