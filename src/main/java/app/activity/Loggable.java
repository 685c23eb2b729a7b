/*
 * Empty interface; PatchManager receives a track as this type and casts it to read its text.
 */
package app.activity;

public interface Loggable {

}
