package com.github.evdaTo.jhighway;

import com.graphhopper.GraphHopper;
import com.graphhopper.GraphHopperConfig;
import com.graphhopper.config.CHProfile;
import com.graphhopper.config.Profile;
import com.graphhopper.util.PMap;
import com.opencsv.CSVReaderHeaderAware;
import com.opencsv.exceptions.CsvValidationException;

import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the location CSV and builds the GraphHopper road graph used by JHighway. Both loaders are
 * static, and this class keeps no state between calls.
 */
public class DataLoader {

    private static final Logger logger = LoggerFactory.getLogger(DataLoader.class);

    /**
     * Load a list of locations from a CSV file
     * @param locationDataPath The path of the CSV file containing the location data.
     *                         The file should have a header with the following column names:
     *                          id
     *                          type
     *                          latitude
     *                          longitude
     * @return A {@link LocationQuadTree} containing the {@link Location} objects from the CSV file
     * @throws IOException If the file cannot be found or there's another issue reading the file
     * @throws CsvValidationException If the file's CSV structure is malformed
     */
    public static LocationQuadTree loadLocationsAsQuadtree(String locationDataPath) throws IOException,
                                                                                              CsvValidationException {
        List<Location> locations = new LinkedList<>();
        logger.info("Loading location CSV data from " + locationDataPath);
        // The first row is taken as the header. Each later row is read as a map keyed by column
        // name, so the column order in the file does not matter.
        try (CSVReaderHeaderAware reader = new CSVReaderHeaderAware(new FileReader(locationDataPath))) {

            Map<String, String> line = reader.readMap();
            while (line != null) {
                try {
                    // A missing column gives a null value. Parsing null throws NumberFormatException
                    // for an int and NullPointerException for a double, and both are reported the
                    // same way as a badly formatted number.
                    int id = Integer.parseInt(line.get("id"));
                    int type = Integer.parseInt(line.get("type"));
                    double latitude = Double.parseDouble(line.get("latitude"));
                    double longitude = Double.parseDouble(line.get("longitude"));
                    locations.add(new Location(
                            id,
                            latitude,
                            longitude,
                            type
                    ));
                    // The next row is read only after the current row parses, so on failure `line`
                    // still holds the row that failed.
                    line = reader.readMap();
                } catch (NumberFormatException | NullPointerException e) {
                    // Number errors are rethrown as CsvValidationException so callers handle one
                    // exception type for bad data. The original stack trace is kept.
                    CsvValidationException newEx = new CsvValidationException(e.getMessage() + "; line = " + line);
                    newEx.setStackTrace(e.getStackTrace());
                    throw newEx;
                }
            }
        } catch (CsvValidationException e) {
            logger.error("Error reading from CSV file: ", e);
            throw e;
        }
        // The tree is built only after the whole file parses. One bad row means no locations are
        // returned.
        LocationQuadTree quadtree = new LocationQuadTree();
        quadtree.insert(locations);
        logger.info("Successfully loaded " + quadtree.size() + " entries.");
        return quadtree;
    }

    /**
     * Load an OSM pbf file into GraphHopper graph data
     * @param osmFilePath The path to the OSM pbf file
     * @return A {@link GraphHopper} object with a compiled graph
     */
    public static GraphHopper loadGraphHopper(String osmFilePath,
                                              String compiledGraphPath,
                                              boolean isPerformanceMode)
            throws IllegalStateException, IllegalArgumentException {
        PMap configMap = new PMap();
        configMap.putObject("index.max_region_search", 1);
        configMap.putObject("graph.location", compiledGraphPath);
        configMap.putObject("datareader.file", osmFilePath);
        configMap.putObject("datareader.instructions", false);
        configMap.putObject("import.osm.ignored_highways", "");
        GraphHopper graphHopper = new GraphHopper();
        graphHopper.init(new GraphHopperConfig(configMap));
        // Routing and map matching in JHighway ask for the profile by the name "car", so this name
        // must stay the same.
        graphHopper.setProfiles(new Profile("car").setVehicle("car")
                .setTurnCosts(false));
        // The contraction hierarchy is prepared only in performance mode. makeRequest disables it
        // otherwise.
        if (isPerformanceMode) {
            graphHopper.getCHPreparationHandler()
                    .setCHProfiles(new CHProfile("car"));
        }
        logger.info("Importing or loading highway data. OSM file: " + osmFilePath + " Graph dir: " + compiledGraphPath);
        // Reuses the graph in compiledGraphPath if one is there. Otherwise the graph is imported
        // from the OSM file and written there.
        graphHopper.importOrLoad();
        logger.info("Done importing highway data");
        return graphHopper;
    }


}
