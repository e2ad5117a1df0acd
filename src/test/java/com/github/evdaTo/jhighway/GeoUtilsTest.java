/*
 * Checks the geometry helpers: the km width of a degree of longitude at the path's length-weighted
 * mean latitude, km-to-degree conversion with that width, haversine path length, and refusal of
 * empty paths.
 */
package com.github.evdaTo.jhighway;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;

import static org.junit.jupiter.api.Assertions.*;

class GeoUtilsTest {

    @Test
    void degreeWidthShrinksWithLatitude() {
        // At lat 60 the cosine is 0.5, so the width is half the width at the equator.
        assertEquals(55.66, GeoUtils.getWidthOfDegreeLongitudeOnPath(new Coordinate[] {new Coordinate(0, 60)}), 0.01);
        assertEquals(1, GeoUtils.kmsToDegrees(55.66, new Coordinate[] {new Coordinate(0, 60)}), 0.001);
        // Coinciding points have no length to weight by, and still give their latitude's width.
        assertEquals(55.66, GeoUtils.getWidthOfDegreeLongitudeOnPath(
                new Coordinate[] {new Coordinate(0, 60), new Coordinate(0, 60)}), 0.01);
    }

    @Test
    void meanLatitudeIsWeightedByLegLength() {
        // A leg of 20 degrees around lat 10 and one of 60 around lat 50 average to lat 40.
        Coordinate[] path = {new Coordinate(0, 0), new Coordinate(0, 20), new Coordinate(0, 80)};
        assertEquals(Math.cos(Math.toRadians(40)) * GeoUtils.ONE_DEGREE_LON_AT_EQUATOR_KMS,
                GeoUtils.getWidthOfDegreeLongitudeOnPath(path), 1e-9);
    }

    @Test
    void haversineSumsTheLegs() {
        Coordinate[] path = {new Coordinate(0, 0), new Coordinate(1, 0), new Coordinate(1, 1)};
        // One degree east along the equator, then one degree north along a meridian, each about
        // 111.19 km.
        assertEquals(222.39, GeoUtils.haversineLengthKms(path), 0.01);
    }

    @Test
    void emptyPathIsRefused() {
        // Neither helper can give a value for a path with no points.
        assertThrows(IllegalArgumentException.class, () -> GeoUtils.haversineLengthKms(new Coordinate[0]));
        assertThrows(IllegalArgumentException.class, () -> GeoUtils.getWidthOfDegreeLongitudeOnPath(new Coordinate[0]));
    }
}
