/*
 * One callback that delivers a single string, whose parameter is named status.
 */
package c.f.b.callbacks;

public interface MessageListener {
    public void onMessage (String status);
}
