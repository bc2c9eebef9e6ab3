package oracle.nosql.util.ph;

/**
 * Health of a component, from best to worst: a larger ordinal is less
 * healthy.
 */
public enum HealthStatus {
    GREEN,
    YELLOW,
    RED
}
