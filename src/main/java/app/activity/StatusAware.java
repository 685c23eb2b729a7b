/*
 * Declares an empty interface; EcgRecorder implements it and returns itself through getHost.
 */
package app.activity;

public interface StatusAware {
}
