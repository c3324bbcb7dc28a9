package app.analytics;

/**
 * Interface used for random percent selection
 */
public interface PercentSource {

    /**
     * Returns an integer between 0 (inclusive) and 100 (exclusive).
     */
    int nextPercent();
}
