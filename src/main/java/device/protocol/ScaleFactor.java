/*
 * Constructor accepts a float scale and keeps no state.
 */
package device.protocol;

public class ScaleFactor {
    public ScaleFactor(float scale) {

    }
}
