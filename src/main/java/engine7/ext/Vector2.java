/*
 * Holds a mutable 2D float vector: set and sub change this vector and return it, while dot and
 * distance only read.
 */
package engine7.ext;

/**
 * A 2D vector. Operations change this vector and return it, so calls chain.
 */
public class Vector2 {
    public float x;
    public float y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vector2 set(Vector2 v) {
        return set(v.x, v.y);
    }

    /**
     * Changes this vector, not v, so copy it first if the old value is still needed.
     */
    public Vector2 sub(Vector2 v) {
        x -= v.x;
        y -= v.y;
        return this;
    }

    public float dot(Vector2 v) {
        return x * v.x + y * v.y;
    }

    /**
     * For example, (3, 4) to (0, 0) gives sqrt(9 + 16) = 5.
     */
    public float distance(Vector2 v) {
        float dx = x - v.x, dy = y - v.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
