/*
 * Declares an empty marker interface with no methods to implement.
 */
package app.activity;

public interface Marker {
}
