package app.activity;

/**
 * Runs beat processing over a Traceable at a given cursor position.
 */
public interface BeatProcessor {
    void process(BeatSettings settings, int cursorPosition, Traceable trackSet);
}
