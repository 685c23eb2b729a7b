package app.ble.patch;

/**
 * Maps a positive sample to a value between 1 and 100 from the sum of four sine waves.
 * Once a value has been returned, no later result is greater than the last one.
 */
public class SignalSmoother {

    public int lastValue = 0;

    /**
     * @return the smoothed value, or -1 if the sample is not positive
     */
    public int smooth(int sample) {
        // Zero and negative samples skip the waves and leave lastValue untouched, so the
        // non-rising rule only covers positive samples.
        if (sample > 0) {
            double t = (double) sample;

            double w0 = 85.14458814699387d * Math.sin(0.008147947513532d * t + 1.047470649348883d);

            double w1 = 35.39289394236187d * Math.sin(0.021766710392795d * t + 1.3930015425644d);

            double w2 = 66.6819479639461d * Math.sin(0.064184391178445d * t + -17.78775385973602d);

            double w3 = 64.85359988943337d * Math.sin(0.066103991034581d * t + -3.373329723432995d);

            /* Clamp the sum to 1..100 */
            sample = (int) (w0 + w1 + w2 + w3);
            if (sample > 100) {
                sample = 100;
            } else if (sample < 1) {
                sample = 1;
            }

            // Zero marks that no value has been kept yet; a clamped result is at least 1, so once
            // set it never returns to zero.
            if (lastValue == 0) {
                lastValue = sample;
            } else {
                // A larger result is replaced by the previous one, so after the first positive
                // sample the output can only stay level or fall.
                if (lastValue < sample) {
                    /* Never rise above the last value */
                    sample = lastValue;
                }

                lastValue = sample;
            }
        } else {
            sample = -1;
        }

        return sample;
    }

}
