/*
 * Declares an empty interface, used as the settings parameter type of BeatProcessor.
 */
package app.activity;

public interface BeatSettings {
}
