package com.zenrenor.mpatchandroidapp.spatchalgo;

/**
 * Heart rate and lead detection on the patch's signal.
 */
public class SPatchAlgorithmWrapper {

    /**
     * Beats per minute from the sample indices of successive beats: fs * 60 over the mean beat
     * interval. Intervals outside 30..300 bpm (missed or doubled beats) are left out; 0 when none
     * is left.
     */
    public static int getECGHeartRate(int isFirst, int[] beatIndices, int n, int fs) {
        // Each adjacent pair of beat indices gives one interval, so n beats give n - 1 intervals
        // and n below 2 returns 0.
        long sum = 0;
        int count = 0;
        for (int i = 1; i < n; i++) {
            int interval = beatIndices[i] - beatIndices[i - 1];
            // Integer bounds in samples: at fs 250 an interval of 50 is 300 bpm and 500 is 30 bpm;
            // anything outside is dropped.
            if (interval >= fs * 60 / 300 && interval <= fs * 60 / 30) {
                sum += interval;
                count++;
            }
        }
        // fs * 60 over the mean interval (sum / count): at fs 250, four intervals of 250 give 60
        // bpm.
        return count == 0 ? 0 : (int) Math.round(fs * 60.0 * count / sum);
    }

    /**
     * True (lead on) when the window carries a signal: its peak-to-peak swing reaches the
     * threshold and it is not railed, i.e. not half or more of it pinned at its extremes.
     */
    public static boolean getLeadOnOff(float[] x, int n, int fs, float threshold) {
        // A window shorter than half a second counts as lead off: at fs 250 it needs at least 125
        // samples.
        if (n < fs / 2) return false;
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            min = Math.min(min, x[i]);
            max = Math.max(max, x[i]);
        }
        if (max - min < threshold) return false;
        int pinned = 0;
        for (int i = 0; i < n; i++) {
            // Exact float comparison, so only samples equal to the extremes count as pinned.
            if (x[i] == min || x[i] == max) pinned++;
        }
        // Strictly fewer than half: for n 250, at most 124 samples may sit at min or max.
        return pinned * 2 < n;
    }
}
