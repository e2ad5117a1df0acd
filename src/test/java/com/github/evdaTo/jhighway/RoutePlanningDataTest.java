/*
 * Checks PathRoutePlanningData directly on a fixed route. It tests which locations a length query
 * keeps at the end of its range, and the clamped conversion between km and degrees along the path.
 */
package com.github.evdaTo.jhighway;

import org.junit.jupiter.api.Test;
import org.locationtech.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** A 10 km route along the equator from lon 0 to lon 0.1, so 1 km is 0.01 along the path. */
class RoutePlanningDataTest {
    static final Coordinate[] EQUATOR = {new Coordinate(0, 0), new Coordinate(0.1, 0)};

    static PathRoutePlanningData route(List<Location> locations) {
        // The 10000 gives the 10 km length, so it is in metres.
        return new PathRoutePlanningData(locations, EQUATOR, 10000);
    }

    @Test
    void rangeEndKeepsEveryLocationAtTheSameOffset() {
        // Locations 2 to 4 lie at lon 0.05, on either side of the path, so each has the 5 km
        // offset where the range ends.
        List<Location> upToEnd = List.of(new Location(1, 0, 0.02, 1),
                new Location(2, 0.001, 0.05, 1), new Location(3, -0.001, 0.05, 1), new Location(4, 0.002, 0.05, 1));
        assertArrayEquals(new int[] {1, 2, 3, 4},
                JHighwayTest.sortedIds(route(upToEnd).getLocationsWithinLengthFromPoint(0, 0, 5.0)));
        List<Location> withLater = new ArrayList<>(upToEnd);
        // Location 5 at 8 km lies past the range and must not change what is kept at the range's
        // end.
        withLater.add(new Location(5, 0, 0.08, 1));
        assertArrayEquals(new int[] {1, 2, 3, 4},
                JHighwayTest.sortedIds(route(withLater).getLocationsWithinLengthFromPoint(0, 0, 5.0)));
    }

    @Test
    void kmAndPathDegreesConvertAndClampAtTheRouteLength() {
        PathRoutePlanningData route = route(List.of());
        assertEquals(0.05, route.kmsToDegreesAlongPath(5), 1e-12);
        assertEquals(0.1, route.kmsToDegreesAlongPath(20), 1e-12);
        assertEquals(5, route.degreesAlongPathToKms(0.05), 1e-9);
        assertEquals(10, route.degreesAlongPathToKms(0.2), 1e-9);
    }
}
