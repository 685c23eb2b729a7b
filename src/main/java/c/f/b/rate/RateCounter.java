package c.f.b.rate;

/**
 * Rate stays at its last value until a full second of calls has accumulated. On the first call
 * lastTime is zero, so that interval spans the whole epoch.
 */
public class RateCounter {
    public double rate = 0.0;

    public long lastTime = 0;

    public double elapsed = 0.0;

    public int count = 0;

    // Counts calls and returns calls per second, recomputed once at least a second has passed.
    public double update() {
        long currentTime = System.currentTimeMillis();
        float elapsedTime = (currentTime - lastTime) * 0.001f;

        count++;
        elapsed += elapsedTime;

        if (elapsed >= 1.0f) {
            rate = count / elapsed;
            count = 0;
            elapsed = 0.0f;
        }

        lastTime = System.currentTimeMillis();
        return rate;
    }
}
