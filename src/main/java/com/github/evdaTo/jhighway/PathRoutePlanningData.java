/*
 * Places locations along a polyline by projecting each onto a JTS LengthIndexedLine and keeping
 * them sorted by that index, which is in coordinate degrees. Distances in kilometres are converted
 * to and from that index by proportion, using the total length given to the constructor, so range
 * queries and point offsets go through kmsToDegreesAlongPath and kilometre distances through
 * degreesAlongPathToKms. The base constructor calls initializePoints and then sortByDistance, so
 * path is built before any location is projected.
 */
package com.github.evdaTo.jhighway;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.linearref.LengthIndexedLine;

/**
 * Implementation of {@link RoutePlanningData} that wraps a path geometry
 */
public class PathRoutePlanningData extends RoutePlanningData {
    /**
     * Set by initializePoints during the superclass constructor; giving this field an initializer
     * would overwrite that value after super() returns.
     */
    private LengthIndexedLine path;
    private final double lengthMeters;

    public PathRoutePlanningData(List<Location> locations, Coordinate[] points, double lengthMeters) {
        super(locations, points);
        this.lengthMeters = lengthMeters;
    }

    @Override
    protected void initializePoints(Coordinate[] points) {
        path = new LengthIndexedLine(new GeometryFactory().createLineString(points));
    }

    @Override
    public Coordinate getStartPoint() {
        return path.extractPoint(path.getStartIndex());
    }

    @Override
    public Coordinate getEndPoint() {
        return path.extractPoint(path.getEndIndex());
    }

    @Override
    protected LocationAlongPath[] sortByDistance(List<Location> locations) {
        return locations.parallelStream()
                .map(l -> l.alongPath(path.project(l.point)))
                .sorted(Comparator.comparingDouble(l -> l.pathOffset))
                .toArray(LocationAlongPath[]::new);
    }

    @Override
    public double kmsToDegreesAlongPath(double kms) {
        double totalKms = lengthMeters / 1000;
        // Linear share of the route, capped at 1: with 200 km total and an index span of 2, 50 km
        // gives 0.25 and so 0.5, while 300 km gives the full span of 2.
        double travelDistancePropOfRoute = Double.min(1d, kms / totalKms);
        return travelDistancePropOfRoute * (path.getEndIndex() - path.getStartIndex());
    }

    @Override
    public double degreesAlongPathToKms(double degs) {
        double totalKms = lengthMeters / 1000;
        // Same proportion in reverse, capped at the full route length; a negative index difference
        // gives a negative result.
        double travelDistancePropOfRoute = Double.min(1d, degs / (path.getEndIndex() - path.getStartIndex()));
        return travelDistancePropOfRoute * totalKms;
    }

    @Override
    public List<LocationAlongPath> getLocationsWithinLengthFromPoint(double lat, double lon, double distKms) {
        // check input
        if (distKms < 0) {
            throw new IllegalArgumentException("Negative distance: " + distKms);
        }
        // if path not defined, can still get locations within distance using straight line
        if (path == null) {
            return getLocationsSortedByDistance().stream()
                    .filter(l -> l.pathOffset < distKms)
                    .collect(Collectors.toList());
        }
        // convert input
        LocationAlongPath[] locations = getLocationsSortedByDistance().toArray(LocationAlongPath[]::new);
        double dist = kmsToDegreesAlongPath(distKms);
        Coordinate point = new Coordinate(lon, lat);
        double pointDistance = path.indexOf(point);
        // get first location in range
        int startIdx = Arrays.binarySearch(locations,
                new LocationAlongPath(-1, 0, point, pointDistance),
                Comparator.comparingDouble(l -> l.pathOffset));
        // A miss yields -(insertion point) - 1, so this recovers the first index whose offset
        // exceeds the point's; the loop below then moves back over equal offsets, since
        // binarySearch may land on any of them. Example: offsets [0.1, 0.3, 0.3, 0.7] with point
        // offset 0.3 give start 1.
        if (startIdx < 0) {
            startIdx = -1 * startIdx - 1;
        }
        while (startIdx > 0 && locations[startIdx-1].pathOffset >= pointDistance) {
            startIdx--;
        }
        // get last location in range
        int stopIdx = locations.length;
        // Only searches for an end when the range stops before the path ends; otherwise every
        // location from startIdx on is returned. With the offsets above and a range of 0.4, the
        // end 0.7 resolves to stop index 4, returning the last three locations.
        if (path.getEndIndex() > dist + pointDistance) {
            stopIdx = Arrays.binarySearch(locations,
                    new LocationAlongPath(-1, 0, null, pointDistance + dist),
                    Comparator.comparingDouble(l -> l.pathOffset));
            if (stopIdx < 0) {
                stopIdx = -1 * stopIdx - 1;
            }
            // binarySearch may hit any of several equal offsets, so this steps forward past
            // every location exactly at the range end.
            while (stopIdx < locations.length
                    && locations[stopIdx].pathOffset <= pointDistance + dist) {
                stopIdx++;
            }
        }
        // Copies the slice so the returned list does not share the sorted array.
        return Arrays.asList(Arrays.copyOfRange(locations, startIdx, stopIdx));
    }

    @Override
    public Coordinate[] getPathPointsAfter(double lat, double lon) {
        double idx = path.indexOf(new Coordinate(lon, lat));
        return path.extractLine(idx, path.getEndIndex()).getCoordinates();
    }

    @Override
    public Coordinate[] getPathPointsBetween(double startLat, double startLon, double endLat, double endLon) {
        double startIdx = path.project(new Coordinate(startLon, startLat));
        double stopIdx = path.project(new Coordinate(endLon, endLat));
        return path.extractLine(startIdx, stopIdx).getCoordinates();
    }

    @Override
    public Coordinate getPointAtOffsetFrom(double lat, double lon, double distKms) {
        if (distKms < 0) {
            throw new IllegalArgumentException("Negative distance: " + distKms);
        }
        // extractPoint clamps an index past the end of the line, so offsets beyond the route
        // return its end point.
        double dist = kmsToDegreesAlongPath(distKms);
        Coordinate start = new Coordinate(lon, lat);
        double startDist = path.project(start);
        return path.extractPoint(startDist + dist);
    }

    @Override
    public double getKilometersBetween(double fromLat, double fromLon, double toLat, double toLon) {
        Coordinate from = new Coordinate(fromLon, fromLat);
        Coordinate to = new Coordinate(toLon, toLat);
        // Signed: negative when the to point lies before the from point along the path.
        double distDegs = path.indexOf(to) - path.indexOf(from);
        return degreesAlongPathToKms(distDegs);
    }

    @Override
    public double getTotalDistanceKms() {
        return this.lengthMeters / 1000;
    }

    public LengthIndexedLine getPath() {
        if (path == null) {
            throw new IllegalStateException("Empty path");
        }
        return path;
    }

    @Override
    public List<Coordinate> getPathPoints() {
        if (path == null) {
            throw new IllegalStateException("Empty path");
        }
        return Arrays.asList(path.extractLine(path.getStartIndex(), path.getEndIndex()).getCoordinates());
    }

    @Override
    public double getPathOffsetForPoint(Coordinate pt) {
        return path.indexOf(pt);
    }
}
