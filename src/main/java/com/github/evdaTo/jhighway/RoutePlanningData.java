package com.github.evdaTo.jhighway;

import java.util.Arrays;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;

/**
 * A representation of a 2D road path or waypoint, with methods to retrieve locations along the path/point.
 * <p>
 * When creating or working with instances, keep in mind 2 different types of distance: actual distances
 * (in kilometers or meters) and path distances (in degrees produced using {@link org.locationtech.jts.linearref.LengthIndexedLine})
 */
public abstract class RoutePlanningData {

    /**
     * Sorted ascending by pathOffset once at construction. Subclass binary searches depend on this
     * order.
     */
    private final LocationAlongPath[] locationsSortedByDistance;

    /**
     * Must call {@link #initializePoints(Coordinate[])} before {@link #sortByDistance(List)}
     * in order for sorting to work properly!
     * @param locations any locations to plot within this path
     * @param points the path points that will get passed to {@link #initializePoints(Coordinate[])} and
     *               used in {@link #sortByDistance(List)}
     */
    public RoutePlanningData(List<Location> locations, Coordinate[] points) {
        // These run from the constructor, before subclass fields are assigned. Overrides may only
        // use state set inside initializePoints, and that call must come first.
        initializePoints(points);
        locationsSortedByDistance = sortByDistance(locations);
    }

    public abstract Coordinate getStartPoint();

    public abstract Coordinate getEndPoint();

    protected abstract LocationAlongPath[] sortByDistance(List<Location> locations);

    protected abstract void initializePoints(Coordinate[] points);

    /**
     * Get all locations that are within the given distance from the given point along this path.
     * @param lat origin latitude
     * @param lon origin longitude
     * @param distKms max kilometers between the point and possible locations along the path
     * @return a list of locations along the path within the given range of the point
     * @throws IllegalArgumentException if distKms is negative
     */
    public abstract List<LocationAlongPath> getLocationsWithinLengthFromPoint(double lat, double lon, double distKms)
    throws IllegalArgumentException;

    public List<LocationAlongPath> getLocationsWithinLengthFromPoint(Coordinate point, double distKms) {
        // Coordinate holds x = longitude and y = latitude, so they are swapped into (lat, lon)
        // order here.
        return getLocationsWithinLengthFromPoint(point.y, point.x, distKms);
    }

    /**
     * Get all coordinates along the path between (and including) the given coordinates.
     * @param startLat start latitude
     * @param startLon start longitude
     * @param endLat end latitude
     * @param endLon end longitude
     * @return all coordinates along the path between (and including) the given coordinates
     * (may return only 1 coordinate, but never none).
     */
    public abstract Coordinate[] getPathPointsBetween(double startLat, double startLon, double endLat, double endLon);

    /**
     * Same (y, x) to (lat, lon) reordering as above.
     */
    public Coordinate[] getPathPointsBetween(Coordinate start, Coordinate end) {
        return getPathPointsBetween(start.y, start.x, end.y, end.x);
    }

    /**
     * Get the point along the path that is distKms kilometers away from the given point.
     * @param lat origin latitude
     * @param lon origin longitude
     * @param distKms distance, in kilometers, from this point along the path
     * @return the point along the path that is distKms kilometers away from the given point.
     * @throws IllegalArgumentException if distKms is negative
     */
    public abstract Coordinate getPointAtOffsetFrom(double lat, double lon, double distKms)
    throws IllegalArgumentException;

    /**
     * See {@link #getPointAtOffsetFrom(double, double, double)}
     */
    public Coordinate getPointAtOffsetFrom(Coordinate start, double distKms) throws IllegalArgumentException {
        return getPointAtOffsetFrom(start.y, start.x, distKms);
    }

    /**
     * Return the distance, in kilometers, between the given points.
     * @param fromLat from latitude
     * @param fromLon from longitude
     * @param toLat to latitude
     * @param toLon to longitude
     * @return the kilometer distance between the given points
     */
    public abstract double getKilometersBetween(double fromLat, double fromLon, double toLat, double toLon);

    public double getKilometersBetween(Coordinate start, Coordinate end) {
        return getKilometersBetween(start.y, start.x, end.y, end.x);
    }

    /**
     * @return the total distance of this path, in kilometers
     */
    public abstract double getTotalDistanceKms();

    /**
     * Return all points (vertices) along this path.
     */
    public abstract List<Coordinate> getPathPoints();

    /**
     * Return the 'offset' of some point along the path as a double,
     * defined here as the number of degrees along the path from the start point.
     * This definition is inherited from {@link org.locationtech.jts.linearref.LengthIndexedLine#indexOf(Coordinate)}.
     * @param pt an arbitrary point
     * @return the path offset for the given point
     */
    public abstract double getPathOffsetForPoint(Coordinate pt);

    /**
     * Returns the path offset of some point along the path as a double, defined here as the number of degrees along
     * the path from the start point. This definition is inherited from
     * {@link org.locationtech.jts.linearref.LengthIndexedLine#indexOf(Coordinate)}.
     * @param lat the latitude of an arbitrary point
     * @param lon the longitude of an arbitrary point
     * @return the path offset {@link #getPathOffsetForPoint(Coordinate)} of this path for the given point
     */
    public double getPathOffsetForPoint(double lat, double lon) {
        return getPathOffsetForPoint(new Coordinate(lon, lat));
    }

    /**
     * Converts between real kilometers and the degree-based path offsets described above.
     * Subclasses define the mapping.
     */
    public abstract double kmsToDegreesAlongPath(double kms);

    public abstract double degreesAlongPathToKms(double degs);

    /**
     * The offset is measured from the start point of the path.
     */
    public Coordinate getPointAtOffset(double distKms) throws IllegalArgumentException {
        Coordinate startPoint = getStartPoint();
        return getPointAtOffsetFrom(startPoint.y, startPoint.x, distKms);
    }

    /**
     * Get all points along the path starting from the given point.
     * @param lat the latitude of the given starting point
     * @param lon the longitude of the given starting point
     * @return all points along the path starting from (and including) the given point,
     * but NOT including the start point (may contain only the end point, but should never be empty).
     */
    public Coordinate[] getPathPointsAfter(double lat, double lon) {
        Coordinate end = getEndPoint();
        return getPathPointsBetween(lat, lon, end.getY(), end.getX());
    }

    public Coordinate[] getPathPointsAfter(Coordinate start) {
        return getPathPointsAfter(start.y, start.x);
    }

    /**
     * Return all locations after the given point along this path, sorted by shortest distance from the start of their
     * respective paths
     * @param lat the latitude of the given point
     * @param lon the longitude of the given point
     * @return all locations after the given point along this path, sorted by shortest distance from the start point
     */
    public List<LocationAlongPath> getLocationsAfterPoint(double lat, double lon) {
        // Infinite distance means no upper bound, so every location from the point to the path end
        // qualifies.
        return getLocationsWithinLengthFromPoint(lat, lon, Double.POSITIVE_INFINITY);
    }

    public List<LocationAlongPath> getLocationsAfterPoint(Coordinate start) {
        return getLocationsAfterPoint(start.y, start.x);
    }

    public List<LocationAlongPath> getLocationsSortedByDistance() {
        // Fixed-size view backed by the sorted array. add and remove throw, and set writes through
        // and can break the sort order.
        return Arrays.asList(locationsSortedByDistance);
    }

}
