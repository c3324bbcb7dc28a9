package app.analytics;

import kotlin.random.Random;

/**
 * Uses kotlin.random.Random to generate random percent
 */
public final class RandomPercentSource implements PercentSource {
    @Override
    public int nextPercent() {
        // nextInt(100) yields 0 to 99, matching the PercentSource range contract.
        return Random.Default.nextInt(100);
    }
}
