/*
 * Exercises the JHighway API end to end. It covers the constructors with each location source,
 * location lookup, road reachability, raw paths, and both kinds of planned route with their point
 * and offset queries. Coordinates are built as lon, lat, while methods taking separate numbers
 * take latitude first.
 */
package com.github.evdaTo.jhighway;

import com.graphhopper.ResponsePath;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the library as a caller does, on the U-shaped sample map (roads at lat 0 from lon 0 to
 * 0.1, and at lon 0 and lon 0.1 from lat 0 to 0.1) and the sample CSV. The graph is imported once.
 */
class JHighwayTest {
    static final String OSM = "src/test/resources/sample.osm";
    static final String CSV = "src/test/resources/locations.csv";

    @TempDir
    static Path graphDir;
    static JHighway highway;

    @BeforeAll
    static void importGraph() throws Exception {
        highway = new JHighway(OSM, graphDir.toString(), CSV, false);
    }

    /**
     * Keeps result order, for assertions where order matters; sortedIds serves results whose order
     * is not checked.
     */
    static int[] ids(List<? extends Location> locations) {
        return locations.stream().mapToInt(l -> l.id).toArray();
    }

    /**
     * equals2D with a tolerance ignores z and small rounding in interpolated points; the length
     * check comes first so the loop stays in range.
     */
    static void assertPoints(Coordinate[] expected, Coordinate... actual) {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            assertTrue(expected[i].equals2D(actual[i], 1e-9), actual[i] + " is not " + expected[i]);
        }
    }

    static int[] sortedIds(List<? extends Location> locations) {
        return locations.stream().mapToInt(l -> l.id).sorted().toArray();
    }

    @Test
    void constructorsTakeCsvQuadtreeListOrNothing() throws IOException {
        assertEquals(5, highway.getLocations().size());
        LocationQuadTree tree = new LocationQuadTree();
        JHighway fromTree = new JHighway(OSM, graphDir.toString(), tree, false);
        // The location is inserted after construction yet is seen below, so JHighway reads the
        // tree it was given rather than a copy.
        tree.insert(new Location(7, 0, 0.05, 1));
        assertArrayEquals(new int[] {7}, ids(fromTree.getLocations()));
        JHighway fromList = new JHighway(OSM, graphDir.toString(), List.of(new Location(8, 0, 0.05, 1)), false);
        assertArrayEquals(new int[] {8}, ids(fromList.getLocations()));
        assertTrue(new JHighway(OSM, graphDir.toString(), false).getLocations().isEmpty());
    }

    @Test
    void missingOsmFileFailsBeforeImport(@TempDir Path dir) {
        File graph = dir.resolve("graph").toFile();
        // The OSM file is checked before import, so no graph directory is left behind.
        assertThrows(IOException.class, () -> new JHighway("missing.osm", graph.toString(), false));
        assertFalse(graph.exists());
    }

    @Test
    void locationsAreInsertedAndQueried() throws IOException {
        JHighway empty = new JHighway(OSM, graphDir.toString(), false);
        assertNull(empty.getNearestLocation(0, 0));
        empty.insert(new Location(1, 0.001, 0.02, 1));
        empty.insert(new Location(2, 0.05, 0.099, 2));
        assertEquals(2, empty.getLocations().size());
        // Location 2 lies at lat 0.05, lon 0.099, nearer to lat 0.06, lon 0.09 than location 1 is.
        assertEquals(2, empty.getNearestLocation(0.06, 0.09).id);
        // The area spans lon 0 to 0.05 and lat 0 to 0.01, so only location 1 at lon 0.02 falls
        // inside it.
        assertArrayEquals(new int[] {1},
                ids(empty.getLocationsWithinArea(new Coordinate(0, 0.01), new Coordinate(0.05, 0))));
    }

    @Test
    void reachableOnlyNearARoad() {
        assertTrue(highway.isReachable(0.001, 0.05));
        // The middle of the U is 0.05 degrees, about 5.6 km, from each of the three roads.
        assertFalse(highway.isReachable(0.05, 0.05));
    }

    @Test
    void getPathRoutesSnapsOrFails() {
        ResponsePath onRoads = highway.getPath(new Coordinate(0.02, 0), new Coordinate(0.08, 0));
        assertEquals(6.67, onRoads.getDistance() / 1000, 0.01);
        Coordinate point = new Coordinate(0.05, 0);
        assertEquals(1, highway.getPath(point, point).getPoints().size());

        Coordinate offRoad = new Coordinate(0.05, 0.01);
        ResponsePath snapped = highway.getPath(offRoad, new Coordinate(0.1, 0));
        // The path starts at the requested point, not at the point it snapped to on the road.
        assertEquals(offRoad, new Coordinate(snapped.getPoints().getLon(0), snapped.getPoints().getLat(0)));
        // 0.05 degrees along lat 0 is 5.56 km, and the 0.01 degree stretch from the point to the
        // road adds 1.11 km.
        assertEquals(5.56 + 1.11, snapped.getDistance() / 1000, 0.01);

        assertThrows(JHighway.RouteNotFoundException.class,
                () -> highway.getPath(new Coordinate(0.05, 0.05), new Coordinate(0.1, 0)));
    }

    @Test
    void pointJustOffTheMapIsSnappedAndFarPointIsNotFound() {
        RoutePlanningData route = highway.planRoute(-0.005, 0.05, 0.0, 0.1, 1.0);
        // The start is 0.005 degrees south of the road: 0.56 km to reach the road plus 5.56 km
        // along it.
        assertEquals(6.12, route.getTotalDistanceKms(), 0.01);
        assertEquals(new Coordinate(0.05, -0.005), route.getStartPoint());
        assertThrows(JHighway.RouteNotFoundException.class, () -> highway.planRoute(0.0, 0.0, 5, 5, 1.0));
    }

    @Test
    void locationsAlongPathWithinMarginAndOfAType() {
        ResponsePath path = highway.getPath(new Coordinate(0, 0.1), new Coordinate(0.1, 0.1));
        // Locations 1 to 4 are within 1 km of the U; the type argument keeps only those of type 2.
        assertArrayEquals(new int[] {1, 2, 3, 4}, sortedIds(highway.getLocationsAlongPath(path, 1.0)));
        assertArrayEquals(new int[] {2, 4}, sortedIds(highway.getLocationsAlongPath(path, 1.0, 2)));
    }

    @Test
    void planRouteSortsLocationsAlongTheRoute() {
        RoutePlanningData route = highway.planRoute(0.1, 0.0, 0.1, 0.1, 1.0);
        assertInstanceOf(PathRoutePlanningData.class, route);
        // Sorted by how far along the route each location lies.
        assertArrayEquals(new int[] {1, 2, 3, 4}, ids(route.getLocationsSortedByDistance()));
        // Planning the same route again gives equal locations, which a set holds once.
        Set<Location> both = new HashSet<>(route.getLocationsSortedByDistance());
        both.addAll(highway.planRoute(0.1, 0.0, 0.1, 0.1, 1.0).getLocationsSortedByDistance());
        assertEquals(4, both.size());
        assertInstanceOf(PointRoutePlanningData.class, highway.planRoute(0, 0.05, 0, 0.05, 1.0));
    }

    @Test
    void queriesOnAPathRoute() {
        // The U is three legs of 0.1 degrees, so each leg is a third of the route.
        RoutePlanningData route = highway.planRoute(0.1, 0.0, 0.1, 0.1, 1.0);
        double total = route.getTotalDistanceKms();
        assertEquals(33.36, total, 0.01);
        // 4 km is about 0.036 degrees, so the range runs from lon 0.02 to about lon 0.056.
        assertArrayEquals(new int[] {1, 2}, ids(route.getLocationsWithinLengthFromPoint(0, 0.02, 4)));
        // Location 1 lies before lon 0.05 on the route, so it is left out.
        assertArrayEquals(new int[] {2, 3, 4}, ids(route.getLocationsAfterPoint(0, 0.05)));
        // Between the two points the route turns at the corner at lat 0, lon 0, which is kept as a
        // point.
        assertPoints(new Coordinate[] {new Coordinate(0, 0.05), new Coordinate(0, 0), new Coordinate(0.05, 0)},
                route.getPathPointsBetween(0.05, 0, 0, 0.05));
        assertPoints(new Coordinate[] {new Coordinate(0.05, 0), new Coordinate(0.1, 0), new Coordinate(0.1, 0.1)},
                route.getPathPointsAfter(0, 0.05));
        // A third of the length ends the first leg, at the corner at lat 0, lon 0.
        assertPoints(new Coordinate[] {new Coordinate(0, 0)}, route.getPointAtOffset(total / 3));
        // Counted from that corner, one more leg reaches lat 0, lon 0.1.
        assertPoints(new Coordinate[] {new Coordinate(0.1, 0)}, route.getPointAtOffsetFrom(0, 0, total / 3));
        assertEquals(total / 3, route.getKilometersBetween(0, 0, 0, 0.1), 1e-9);
        // The offset is in degrees along the path: 0.1 for the first leg plus 0.05 along the
        // second.
        assertEquals(0.15, route.getPathOffsetForPoint(0, 0.05), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> route.getLocationsWithinLengthFromPoint(0, 0, -1));
        assertThrows(IllegalArgumentException.class, () -> route.getPointAtOffsetFrom(0, 0, -1));
    }

    @Test
    void queriesOnAPointRoute() {
        RoutePlanningData route = highway.planRoute(0, 0.05, 0, 0.05, 1.0);
        // Even a zero length returns location 2 for the route's single point.
        assertArrayEquals(new int[] {2}, ids(route.getLocationsWithinLengthFromPoint(0, 0.05, 0)));
        assertArrayEquals(new int[] {2}, ids(route.getLocationsAfterPoint(0, 0.05)));
        Coordinate point = new Coordinate(0.05, 0);
        assertArrayEquals(new Coordinate[] {point}, route.getPathPointsBetween(0, 0, 0, 0.1));
        assertArrayEquals(new Coordinate[] {point}, route.getPathPointsAfter(0, 0));
        // An offset of 5 km still lands on the one point, since the route has no length.
        assertEquals(point, route.getPointAtOffset(5));
        assertEquals(0, route.getKilometersBetween(0, 0, 0, 0.1));
        assertEquals(0, route.getTotalDistanceKms());
        assertEquals(0, route.getPathOffsetForPoint(0, 0.1));
        assertThrows(IllegalArgumentException.class, () -> route.getPointAtOffsetFrom(0, 0, -1));
    }
}
