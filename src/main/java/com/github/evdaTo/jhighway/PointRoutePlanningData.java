/*
 * Treats a single coordinate as a route of zero length: every path query returns that coordinate
 * and every distance along it is zero. Locations are ordered by their planar distance from the
 * point, and getLocationsWithinLengthFromPoint returns all of them in that order whatever origin
 * or range is given, after rejecting a negative range.
 */
package com.github.evdaTo.jhighway;

import java.util.Comparator;
import java.util.List;

import org.locationtech.jts.algorithm.distance.PointPairDistance;
import org.locationtech.jts.geom.Coordinate;

/**
 * Implementation of {@link RoutePlanningData} that wraps a single coordinate.
 */
public class PointRoutePlanningData extends RoutePlanningData {
    /**
     * Assigned first by initializePoints inside the superclass constructor, before sortByDistance
     * reads it, then again by this constructor with the same coordinate.
     */
    private Coordinate point;

    public PointRoutePlanningData(List<Location> locations, Coordinate point) {
        super(locations, new Coordinate[] {point});
        this.point = point;
    }

    @Override
    protected void initializePoints(Coordinate[] points) {
        // Rejects anything but exactly one coordinate, since only points[0] is kept.
        if (points.length != 1) {
            throw new IllegalArgumentException("PointRoutePlanningData got != 1 points: " + points.length);
        }
        point = points[0];
    }

    @Override
    public Coordinate getStartPoint() {
        return point;
    }

    @Override
    public Coordinate getEndPoint() {
        return point;
    }

    @Override
    protected LocationAlongPath[] sortByDistance(List<Location> locations) {
        return locations.parallelStream()
                .map(l -> l.alongPath(getDistanceToPoint(l.point)))
                .sorted(Comparator.comparingDouble(l -> l.pathOffset))
                .toArray(LocationAlongPath[]::new);
    }

    /**
     * Euclidean distance in coordinate units between this point and the location, used as its sort
     * offset.
     */
    private double getDistanceToPoint(Coordinate other) {
        PointPairDistance p = new PointPairDistance();
        p.initialize(point, other);
        return p.getDistance();
    }

    @Override
    public List<LocationAlongPath> getLocationsWithinLengthFromPoint(double lat, double lon, double distKms) {
        if (distKms < 0) {
            throw new IllegalArgumentException("Negative distance: " + distKms);
        }
        return getLocationsSortedByDistance();
    }

    @Override
    public Coordinate[] getPathPointsAfter(double lat, double lon) {
        return new Coordinate[] {point};
    }

    @Override
    public Coordinate[] getPathPointsBetween(double startLat, double startLon, double endLat, double endLon) {
        return new Coordinate[] {point};
    }

    @Override
    public Coordinate getPointAtOffsetFrom(double lat, double lon, double distKms) {
        if (distKms < 0) {
            throw new IllegalArgumentException("Negative distance: " + distKms);
        }
        return point;
    }

    @Override
    public double getKilometersBetween(double fromLat, double fromLon, double toLat, double toLon) {
        return 0;
    }

    @Override
    public double getTotalDistanceKms() {
        return 0;
    }

    @Override
    public List<Coordinate> getPathPoints() {
        return List.of(point);
    }

    @Override
    public double getPathOffsetForPoint(Coordinate pt) {
        return 0;
    }

    @Override
    public double kmsToDegreesAlongPath(double kms) {
        // Converts using this point as the only coordinate passed to GeoUtils; the reverse
        // conversion below does the same.
        return GeoUtils.kmsToDegrees(kms, new Coordinate[] {point});
    }

    @Override
    public double degreesAlongPathToKms(double degs) {
        return GeoUtils.degreesToKms(degs, new Coordinate[] {point});
    }
}
