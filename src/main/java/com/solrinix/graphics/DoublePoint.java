package com.solrinix.graphics;

/**
 * A point of a drawing in double precision.
 */
public class DoublePoint {
    public final double x;
    public final double y;

    public DoublePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
