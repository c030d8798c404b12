/*
 * Pluggable two-argument equality test over arbitrary objects.
 */
package engine7.common;

public interface ObjectEquality {
    public boolean compare(Object objectA, Object objectB);
}
