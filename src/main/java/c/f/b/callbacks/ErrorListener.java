/*
 * Empty interface; implementing it requires no methods and carries no data.
 */
package c.f.b.callbacks;

public interface ErrorListener {
}
