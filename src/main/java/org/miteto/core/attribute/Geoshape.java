/*
 * A geographic shape whose identity is its coordinate array alone. Equality and hash compare the
 * arrays element by element, so two shapes built from the same floats match, and shapes with
 * different coordinate counts never do.
 */
package org.miteto.core.attribute;

import java.util.Arrays;

/**
 * A point (latitude, longitude), a circle (plus radius) or a box (two corners), kept as its
 * float coordinates.
 */
public class Geoshape {

    private final float[] coordinates;

    public Geoshape(float... coordinates) {
        // The varargs array is stored as it is, and getCoordinates hands back that same array.
        this.coordinates = coordinates;
    }

    public static Geoshape point(float latitude, float longitude) {
        return new Geoshape(latitude, longitude);
    }

    public static Geoshape circle(float latitude, float longitude, float radius) {
        return new Geoshape(latitude, longitude, radius);
    }

    public static Geoshape box(float southWestLatitude, float southWestLongitude, float northEastLatitude, float northEastLongitude) {
        return new Geoshape(southWestLatitude, southWestLongitude, northEastLatitude, northEastLongitude);
    }

    public float[] getCoordinates() {
        return coordinates;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Geoshape && Arrays.equals(coordinates, ((Geoshape) other).coordinates);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(coordinates);
    }

    @Override
    public String toString() {
        // For example, point(1.5f, 2.5f) prints as geoshape[1.5, 2.5].
        return "geoshape" + Arrays.toString(coordinates);
    }
}
