/*
 * Callback with one onFrame method that receives a parsed Frame.
 */
package device.protocol;

public interface FrameListener {
    public void onFrame(Frame frame);
}
