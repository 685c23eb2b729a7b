/*
 * Empty marker interface that declares no methods.
 */
package app.activity;

public interface SamplePacket {

}
