/*
 * Checks the loaders that feed the library. CSV rows become a quadtree of locations, and a bad
 * number fails with the row named. An OSM import leaves a graph directory that a later call loads
 * without reading the OSM file, and performance mode also writes the contraction hierarchy files.
 */
package com.github.evdaTo.jhighway;

import com.graphhopper.GHRequest;
import com.graphhopper.GraphHopper;
import com.opencsv.exceptions.CsvValidationException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class DataLoaderTest {

    @Test
    void loadsEveryCsvRowWithLatitudeAndLongitude() throws Exception {
        LocationQuadTree tree = DataLoader.loadLocationsAsQuadtree(JHighwayTest.CSV);
        assertEquals(5, tree.size());
        // Coordinate takes lon then lat, so this asks near lat 0.001, lon 0.02, where location 1
        // is expected.
        Location first = tree.getNearestLocation(new Coordinate(0.02, 0.001));
        assertEquals(1, first.id);
        assertEquals(0.001, first.getLatitude());
        assertEquals(0.02, first.getLongitude());
    }

    @Test
    void badNumberNamesTheRow(@TempDir Path dir) throws Exception {
        Path csv = Files.writeString(dir.resolve("bad.csv"), "id,type,latitude,longitude\n1,1,0,0\n2,1,abc,0\n");
        CsvValidationException e = assertThrows(CsvValidationException.class,
                () -> DataLoader.loadLocationsAsQuadtree(csv.toString()));
        assertTrue(e.getMessage().contains("latitude=abc"), e.getMessage());
    }

    @Test
    void importsThenLoadsTheGraph(@TempDir Path dir) {
        DataLoader.loadGraphHopper(JHighwayTest.OSM, dir.toString(), false).close();
        // The OSM path does not exist, so the route can only come from the graph imported into dir
        // just above.
        GraphHopper loaded = DataLoader.loadGraphHopper("missing.osm", dir.toString(), false);
        GHRequest request = new GHRequest(0, 0.02, 0, 0.08).setProfile("car");
        // 0.06 degrees of longitude at the equator is about 6.67 km.
        assertEquals(6.67, loaded.route(request).getBest().getDistance() / 1000, 0.01);
    }

    @Test
    void performanceModeRoutesThroughTheContractionHierarchy(@TempDir Path dir) throws Exception {
        JHighway highway = new JHighway(JHighwayTest.OSM, dir.toString(), true);
        assertEquals(6.67, highway.planRoute(0, 0.02, 0, 0.08, 1.0).getTotalDistanceKms(), 0.01);
        assertTrue(Files.exists(dir.resolve("nodes_ch_car")));
    }
}
