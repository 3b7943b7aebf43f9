/*
 * Holds two values with value-based equals and hashCode, so a pair can serve as a map key or set
 * element; either value may be null.
 */
package sk.dorvedor.slideshow.utils;

import java.util.Objects;

/**
 * An immutable pair, equal to another pair with equal values.
 */
public class Couple<A, B> {

    private final A first;
    private final B second;

    public Couple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        // Type arguments are erased, so two pairs compare by their values alone.
        return o instanceof Couple<?, ?> other && Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        // E.g. 1 and "a" give (1, a).
        return "(" + first + ", " + second + ")";
    }
}
