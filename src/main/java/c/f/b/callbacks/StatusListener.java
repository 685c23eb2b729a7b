/*
 * One callback that delivers a single status string to the implementer.
 */
package c.f.b.callbacks;

public interface StatusListener {
    public void onStatus (String status);
}
