package com.github.evdaTo.jhighway;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.ResponsePath;
import com.graphhopper.matching.MapMatching;
import com.graphhopper.storage.index.Snap;
import com.graphhopper.util.PMap;
import com.graphhopper.util.PointList;
import com.graphhopper.util.exceptions.PointNotFoundException;
import com.graphhopper.util.shapes.GHPoint3D;
import com.opencsv.exceptions.CsvValidationException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.NotNull;
import org.locationtech.jts.geom.Coordinate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Combines a GraphHopper road graph with a LocationContainer. The public methods take Coordinate
 * (x = lon, y = lat), while GraphHopper calls take latitude first.
 */
public class JHighway {
    private final GraphHopper graphHopper;
    private final LocationContainer locations;
    private final boolean isPerformanceMode;

    private final Logger logger;

    /**
     * Construct this project by loading an OSM pbf file and a CSV file containing
     * location data
     * @param osmFilePath The path of the OSM pbf file
     * @param osmCompiledDirPath The path to a folder which will contain the compiled graph data
     *                           for the highways. If this folder already exists, it will not need
     *                           to rebuild the graph data from the OSM file.
     * @param locationCsvPath The path to the CSV file
     * @param isPerformanceMode Whether to turn on routing speedup operations.
     *                          Routing operations will be faster with these options on, but set-up will take longer.
     *                          Useful in situations where multiple routes will be computed over the lifetime of the
     *                          {@link JHighway} object.
     * @throws IOException If the files are not found or there is some other issue reading or parsing them
     * @throws CsvValidationException If the CSV file is malformed
     */
    public JHighway(@NotNull String osmFilePath,
                    @NotNull String osmCompiledDirPath,
                    @NotNull String locationCsvPath,
                    boolean isPerformanceMode) throws CsvValidationException, IOException {
        // The CSV is loaded before the graph, so a CSV error is thrown before any OSM import
        // starts.
        this(osmFilePath,
                osmCompiledDirPath,
                DataLoader.loadLocationsAsQuadtree(locationCsvPath),
                isPerformanceMode);
    }

    /**
     * Construct this project by loading an OSM pbf file
     * @param osmFilePath The path of the OSM pbf file
     * @param osmCompiledDirPath The path to a folder which will contain the compiled graph data
     *                           for the highways. If this folder already exists, it will not need
     *                           to rebuild the graph data from the OSM file.
     * @param locations A pre-built quadtree of locations
     * @param isPerformanceMode Whether to turn on routing speedup operations.
     *                          Routing operations will be faster with these options on, but set-up will take longer.
     *                          Useful in situations where multiple routes will be computed over the lifetime of the
     *                          {@link JHighway} object.
     * @throws IOException If the files are not found or there is some other issue reading or parsing them
     */
    public JHighway(@NotNull String osmFilePath,
                    @NotNull String osmCompiledDirPath,
                    @NotNull LocationQuadTree locations,
                    boolean isPerformanceMode) throws IOException {
        logger = LoggerFactory.getLogger(JHighway.class);

        // check OSM file exists
        if (!new File(osmFilePath).isFile()) {
            throw new IOException("Cannot find OSM file at path: " + osmFilePath);
        }
        // build or load graph data
        try {
            this.graphHopper = DataLoader.loadGraphHopper(osmFilePath, osmCompiledDirPath, isPerformanceMode);
        } catch (RuntimeException e) {
            // Runtime failures from GraphHopper are wrapped so callers only have to handle
            // IOException.
            throw new IOException(e);
        }
        // The given container is kept as is, so later inserts through either reference are visible
        // to both.
        this.locations = locations;
        this.isPerformanceMode = isPerformanceMode;
    }

    /**
     * Construct this project by loading an OSM pbf file
     * @param osmFilePath The path of the OSM pbf file
     * @param osmCompiledDirPath The path to a folder which will contain the compiled graph data
     *                           for the highways. If this folder already exists, it will not need
     *                           to rebuild the graph data from the OSM file.
     * @param locations A list of locations
     * @param isPerformanceMode Whether to turn on routing speedup operations.
     *                          Routing operations will be faster with these options on, but set-up will take longer.
     *                          Useful in situations where multiple routes will be computed over the lifetime of the
     *                          {@link JHighway} object.
     * @throws IOException If the files are not found or there is some other issue reading or parsing them
     */
    public JHighway(@NotNull String osmFilePath,
                    @NotNull String osmCompiledDirPath,
                    @NotNull List<Location> locations,
                    boolean isPerformanceMode) throws IOException {
        this(osmFilePath,
                osmCompiledDirPath,
                new LocationQuadTree(locations),
                isPerformanceMode);
    }

    /**
     * Construct this project by loading an OSM pbf file
     * @param osmFilePath The path of the OSM pbf file
     * @param osmCompiledDirPath The path to a folder which will contain the compiled graph data
     *                           for the highways. If this folder already exists, it will not need
     *                           to rebuild the graph data from the OSM file.
     * @param isPerformanceMode Whether to turn on routing speedup operations.
     *                          Routing operations will be faster with these options on, but set-up will take longer.
     *                          Useful in situations where multiple routes will be computed over the lifetime of the
     *                          {@link JHighway} object.
     * @throws IOException If the files are not found or there is some other issue reading or parsing them
     */
    public JHighway(@NotNull String osmFilePath,
                    @NotNull String osmCompiledDirPath,
                    boolean isPerformanceMode) throws IOException {
        this(osmFilePath,
                osmCompiledDirPath,
                List.of(),
                isPerformanceMode);
    }

    /**
     * Add a location to the {@link LocationContainer}
     * @param location The location to add
     */
    public void insert(Location location) {
        locations.insert(location);
    }

    /**
     * Returns whether or not the given location is within a route planning zone
     *
     * @param lat - latitude of the given location
     * @param lon - longitude of the given location
     * @return boolean
     */
    public boolean isReachable(double lat, double lon) {
        // The profile name must match the one set in DataLoader.loadGraphHopper.
        PMap pmap = new PMap(1);
        pmap.putObject("profile", "car");
        MapMatching matching = MapMatching.fromGraphHopper(graphHopper, pmap);
        try {
            // A point counts as reachable when map matching finds at least one snap candidate for
            // it. No route is computed.
            getSnapCoordinate(new Coordinate(lon, lat), matching);
            return true;
        } catch (RouteNotFoundException e) {
            return false;
        }
    }

    /**
     * Get the nearest location to a given coordinate.
     * @param lat Latitude of the given point
     * @param lon Longitude of the given point
     * @return The nearest {@link Location}, or null if this object contains no Locations.
     */
    public Location getNearestLocation(double lat, double lon) {
        return getNearestLocation(new Coordinate(lon, lat));
    }

    /**
     * Get the nearest location to a given coordinate point.
     * @param coord The given point
     * @return The nearest {@link Location}, or null if this object contains no Locations.
     */
    public Location getNearestLocation(Coordinate coord) {
        return this.locations.getNearestLocation(coord);
    }


    // Planning routes /////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Plan a route between two points and return relevant results.
     * @param start Starting location
     * @param end End location
     * @param marginKm Margin, in kilometers, from the path within which locations should be collected
     * @return The {@link RoutePlanningData} object describing the computed route
     * @throws RouteNotFoundException if a route cannot be found or if there is some issue making the route
     */
    public RoutePlanningData planRoute(Coordinate start, Coordinate end, double marginKm)
            throws RouteNotFoundException {
        // The order matters: the path is needed to collect locations, and both are needed to sort
        // them along the path.
        ResponsePath ghPath = getPath(start, end);
        List<Location> locations = getLocationsAlongPath(ghPath, marginKm);
        return sortByDistanceAlongPath(ghPath, locations);
    }

    /**
     * Plan a route between two points and return relevant results.
     * @param fromLat Latitude of the starting location
     * @param fromLon Longitude of starting location
     * @param toLat Latitude of ending location
     * @param toLon Longitude of ending location
     * @param marginKm Margin, in kilometers, from the path within which locations should be collected
     * @return The {@link RoutePlanningData} object describing the computed route
     * @throws RouteNotFoundException if a route cannot be found or if there is some issue making the route
     */
    public RoutePlanningData planRoute(double fromLat, double fromLon,
                                       double toLat, double toLon,
                                       double marginKm)
            throws RouteNotFoundException {
        return planRoute(
                new Coordinate(fromLon, fromLat),
                new Coordinate(toLon, toLat),
                marginKm);
    }

    /**
     * Get a path using {@link GraphHopper} from this {@link JHighway} structure
     * between the given points
     * @param start Start of the path. Must be a {@link Coordinate} with the
     *              {@link Coordinate#x} attribute being equal to the longitude and
     *              the {@link Coordinate#y} attribute being the latitude
     * @param end End of the path. {@link Coordinate#x} attribute being equal to the longitude and
     *              the {@link Coordinate#y} attribute being the latitude
     * @return The {@link ResponsePath} obtained from GraphHopper. This object provides all the needed information
     *         regarding a route, including distance, estimated travel time, and the specific points in the path
     * @throws RouteNotFoundException If there is no route between the given points, or there's some other error
     *                                in creating the route
     */
    public ResponsePath getPath(Coordinate start, Coordinate end) throws RouteNotFoundException {
        logger.info("Processing path from " + start + " to " + end);
        // Equal endpoints give a one-point path with no distance set. sortByDistanceAlongPath then
        // returns PointRoutePlanningData for it.
        if (start.equals(end)) {
            // if start and end are the same, return trivial path
            PointList points = new PointList(1, false);
            points.add(start.y, start.x);
            ResponsePath response = new ResponsePath();
            response.setPoints(points);
            return response;
        } else {
            // makeRequest takes latitude before longitude, which is the reverse of Coordinate.
            GHResponse response = graphHopper.route(makeRequest(start.y, start.x, end.y, end.x));
            if (!response.hasErrors()) {
                return response.getBest();
            } else {
                // if points were unable to connect to the road,
                // try snapping them to the nearest point on the road
                if (response.getErrors().size() <= 2 &&
                        !response.getErrors().stream().anyMatch(e -> !(e instanceof PointNotFoundException))) {
                    // A flag is true when no error message mentions that point's index, in any
                    // case, so only the points GraphHopper could not place get snapped.
                    return makeSnappedPath(
                            start,
                            response.getErrors().stream().noneMatch(e -> e.getMessage().toLowerCase().contains("point 0")),
                            end,
                            response.getErrors().stream().noneMatch(e -> e.getMessage().toLowerCase().contains("point 1"))
                    );
                } else {
                    // RouteNotFoundException is unchecked, so it propagates even from methods that
                    // do not declare it.
                    throw new RouteNotFoundException("From " + start + " to " + end + ". " + response.getErrors());
                }
            }
        }
    }

    /**
     * Attempt to produce a path between two points by snapping them to the nearest points on a known path.
     * @param start Starting point
     * @param isStartOnPath Whether the starting point is already on the path
     * @param end Ending point
     * @param isEndOnPath Whether the ending point is already on the path
     * @return A {@link ResponsePath} object starting and ending with the input start and end points
     * @throws RouteNotFoundException if no path is found even between the two snapped points in which case
     *                                it is unlikely a path exists between the two points at all
     */
    private ResponsePath makeSnappedPath(Coordinate start, boolean isStartOnPath, Coordinate end, boolean isEndOnPath) {
        // At least one endpoint must need snapping. Otherwise there would be nothing to correct.
        if (isStartOnPath && isEndOnPath) {
            throw new IllegalArgumentException("Both points on path");
        } else {
            // snap any point not already on the path to the nearest point on the path
            PMap pmap = new PMap(1);
            pmap.putObject("profile", "car");
            MapMatching matching = MapMatching.fromGraphHopper(graphHopper, pmap);
            Coordinate startSnap = start;
            Coordinate endSnap = end;
            if (!isStartOnPath) {
                // Throws RouteNotFoundException when no snap candidate exists.
                startSnap = getSnapCoordinate(start, matching);
            }
            if (!isEndOnPath) {
                endSnap = getSnapCoordinate(end, matching);
            }
            GHResponse response = graphHopper.route(makeRequest(
                    startSnap.y, startSnap.x,
                    endSnap.y, endSnap.x
            ));
            if (!response.hasErrors()) {
                // add input start and end at all appropriate points
                PointList snappedPathPoints = response.getBest().getPoints();
                double distance = response.getBest().getDistance();
                // The extra 2 slots make room for the original start and end added around the
                // snapped route.
                PointList resultPoints = new PointList(response.getBest().getPoints().size() + 2, false);
                if (!isStartOnPath) {
                    resultPoints.add(start.y, start.x);
                    // GraphHopper distances are in metres and haversineLengthKms returns km, hence
                    // the factor 1000. Example: a 0.35 km gap adds 350. The gap is measured as a
                    // straight line, not along a road.
                    distance += 1000 * GeoUtils.haversineLengthKms(new Coordinate[] {
                                start,
                                new Coordinate(snappedPathPoints.get(0).lon, snappedPathPoints.get(0).lat)
                    });
                }
                // Point order is: original start (if snapped), snapped route, original end (if
                // snapped).
                resultPoints.add(snappedPathPoints);
                if (!isEndOnPath) {
                    resultPoints.add(end.y, end.x);
                    distance += 1000 * GeoUtils.haversineLengthKms(new Coordinate[] {
                            end,
                            new Coordinate(snappedPathPoints.get(snappedPathPoints.size() - 1).lon,
                                    snappedPathPoints.get(snappedPathPoints.size() - 1).lat)
                    });
                }
                // Only the points and distance are set. Travel time and other fields from the
                // snapped route are not carried over.
                ResponsePath path = new ResponsePath();
                path.setPoints(resultPoints);
                path.setDistance(distance);
                return path;
            } else {
                throw new RouteNotFoundException("Errors finding snapped route: " + response.getErrors());
            }
        }
    }

    /**
     * Get a coordinate snapped according to the given {@link MapMatching} object to the nearest point on a path
     * @param point The point to be snapped
     * @param matching The {@link MapMatching} object
     * @return A coordinate on a path near the input point
     * @throws RouteNotFoundException if no snap candidates are found for the point
     */
    private Coordinate getSnapCoordinate(Coordinate point, MapMatching matching) {
        List<Snap> snapCandidates = matching.findCandidateSnaps(point.y, point.x);
        if (snapCandidates.isEmpty()) {
            throw new RouteNotFoundException("No snaps found for point: " + point);
        } else {
            // The first candidate is used as is, with no further ranking.
            Snap snap = snapCandidates.get(0);
            return new Coordinate(snap.getSnappedPoint().lon, snap.getSnappedPoint().lat);
        }
    }

    /**
     * Make a GraphHopper request
     * @param startLat The starting latitude
     * @param startLon the starting longitude
     * @param endLat The ending latitude
     * @param endLon The ending longitude
     * @return the generated {@link GHRequest}
     */
    private GHRequest makeRequest(double startLat, double startLon, double endLat, double endLon) {
        GHRequest request = new GHRequest(
                startLat, startLon,
                endLat, endLon)
                .setProfile("car");
        // Without performance mode no CH profile was prepared, so CH must be disabled and
        // bidirectional A* used instead.
        if (!isPerformanceMode) {
            request.setAlgorithm("astarbi");
            request.putHint("ch.disable", true);
        }
        return request;
    }

    // Data access methods /////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Query the {@link LocationContainer} for all {@link Location} objects within a given region.
     * If there are no locations in the region, returns an empty list.
     * @param topLeft A top left {@link Coordinate} describing one corner of a rectangular region.
     *                This point should have a larger {@link Coordinate#y} value and a smaller
     *                {@link Coordinate#x} value than the bottomRight {@link Coordinate}
     * @param bottomRight A bottom right {@link Coordinate} describing one corner of a rectangular region.
     *                    This point should have a smaller {@link Coordinate#y} value
     *                    and a larger {@link Coordinate#x} value than the topLeft {@link Coordinate}.
     * @return A list of {@link Location} objects contained within the given region.
     */
    public List<Location> getLocationsWithinArea(Coordinate topLeft, Coordinate bottomRight) {
        return this.locations.queryRegion(topLeft, bottomRight);
    }

    /**
     * Get all the {@link Location} objects in this structure
     * @return The {@link List list} of all {@link Location} objects
     */
    public List<Location> getLocations() {
        return this.locations.getAsList();
    }

    /**
     * Find all the {@link Location}s of a given type within a given distance away from any part of a
     * route, including the start and end points.
     * @param path The route that should be used to find respective locations
     * @param margin The margin, in km, from which Locations can be collected from the path
     * @param locationType Which type of location to search for
     * @return The list of some Locations along the given path
     */
    public List<Location> getLocationsAlongPath(ResponsePath path, double margin, int locationType) {
        Coordinate[] points = StreamSupport.stream(path.getPoints().spliterator(), true)
                .map(p -> new Coordinate(p.lon, p.lat))
                .toArray(Coordinate[]::new);
        // The margin is given in km. The container converts it to degrees for this path.
        return this.locations.getLocationsAlongPath(points, margin, locationType);
    }

    /**
     * Find all the {@link Location}s within a given distance away from any part of a
     * route, including the start and end points.
     * @param path The route that should be used to find respective locations
     * @param margin The margin, in km, from which Locations can be collected from the path
     * @return The list of some Locations along the given path
     */
    public List<Location> getLocationsAlongPath(ResponsePath path, double margin) {
        Coordinate[] points = StreamSupport.stream(path.getPoints().spliterator(), true)
                .map(p -> new Coordinate(p.lon, p.lat))
                .toArray(Coordinate[]::new);
        return this.locations.getLocationsAlongPath(points, margin);
    }

    /**
     * Sort and filter the given list of some locations into a structure that describes the distance
     * of each location along the given path.
     * @param path The path to be used for computing distance along path
     * @param locations The list of locations to be sorted
     * @return A {@link PointRoutePlanningData} object if the path is a single point, otherwise a
     * {@link PathRoutePlanningData} object describing the locations and how far along the route they are
     */
    public RoutePlanningData sortByDistanceAlongPath(ResponsePath path, List<Location> locations) {
        // Only the start-equals-end path from getPath has a single point in normal use.
        if (path.getPoints().size() == 1) {
            // short circuit trivial path
            GHPoint3D ghPoint = path.getPoints().get(0);
            Coordinate coord = new Coordinate(ghPoint.lon, ghPoint.lat);
            return new PointRoutePlanningData(locations, coord);
        } else {
            // route planning of nontrivial path
            return new PathRoutePlanningData(locations,
                    StreamSupport.stream(path.getPoints().spliterator(), true)
                            .map(p -> new Coordinate(p.lon, p.lat))
                            .toArray(Coordinate[]::new),
                    path.getDistance());
        }
    }

    /**
     * A route between the given points could not be found
     */
    public static class RouteNotFoundException extends RuntimeException {
        /**
         * Unchecked so it can pass through getPath and makeSnappedPath without being declared.
         * isReachable catches it to return false.
         */
        public RouteNotFoundException(String message) {
            super(message);
        }
    }
}
