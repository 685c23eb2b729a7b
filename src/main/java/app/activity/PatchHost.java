/*
 * Declares an empty interface; EcgRecorder casts its host to ActivityContext.
 */
package app.activity;

public interface PatchHost {
}
