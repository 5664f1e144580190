package app.task;

/**
 * Computes a float value.
 */
public interface FloatEvaluator {
    /**
     * Each call may compute a fresh value; callers should not assume it is cached.
     */
    float run();
}
