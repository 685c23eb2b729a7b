/*
 * Empty interface with no members; implementing it adds no methods.
 */
package c.f.b.rate;

public interface Marker {
}
