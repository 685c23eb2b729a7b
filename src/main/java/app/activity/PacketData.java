/*
 * Declares an empty interface that packet objects can implement as a type.
 */
package app.activity;

public interface PacketData {
}
