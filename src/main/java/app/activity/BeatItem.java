/*
 * Empty marker type; the container casts its beats back to BeatDetectData.
 */
package app.activity;

public interface BeatItem {
}
