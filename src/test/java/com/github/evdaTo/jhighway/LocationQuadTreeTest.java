/*
 * Checks the quadtree's rectangle query with and without a type filter. It also checks that the
 * path margin leaves out a location lying exactly at the margin distance.
 */
package com.github.evdaTo.jhighway;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LocationQuadTreeTest {

    @Test
    void regionQueryFiltersByType() {
        // Location 3 at lat 2, lon 2 lies outside the unit square queried below.
        LocationQuadTree tree = new LocationQuadTree(List.of(new Location(1, 0.5, 0.5, 1),
                new Location(2, 0.5, 0.6, 2), new Location(3, 2, 2, 2)));
        Coordinate topLeft = new Coordinate(0, 1);
        Coordinate bottomRight = new Coordinate(1, 0);
        assertArrayEquals(new int[] {1, 2}, JHighwayTest.sortedIds(tree.queryRegion(topLeft, bottomRight)));
        assertArrayEquals(new int[] {2}, JHighwayTest.sortedIds(tree.queryRegion(topLeft, bottomRight, 2)));
    }

    @Test
    void locationExactlyAtTheMarginIsLeftOut() {
        // At the equator half a degree is exactly this many km, so the margin becomes 0.5 degrees.
        double halfDegreeKms = GeoUtils.ONE_DEGREE_LON_AT_EQUATOR_KMS / 2;
        // Location 1 lies 0.5 degrees north of the path, right at the margin, and location 2 lies
        // just inside it.
        LocationQuadTree tree = new LocationQuadTree(List.of(new Location(1, 0.5, 0, 1),
                new Location(2, 0.49, 0, 1)));
        Coordinate[] path = {new Coordinate(0, 0), new Coordinate(0.1, 0)};
        assertArrayEquals(new int[] {2}, JHighwayTest.sortedIds(tree.getLocationsAlongPath(path, halfDegreeKms)));
    }
}
