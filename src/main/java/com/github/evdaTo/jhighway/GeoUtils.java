package com.github.evdaTo.jhighway;

import com.graphhopper.reader.osm.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.locationtech.jts.geom.Coordinate;

/**
 * Coordinates are x = longitude and y = latitude throughout. Distances are either planar degrees
 * or km, as each method states.
 */
class GeoUtils {
    // approximate length of 1 degree of longitude at the equator in km
    public static final double ONE_DEGREE_LON_AT_EQUATOR_KMS = 111.321;
    public static final double EARTH_RADIUS_KMS = 6371;
    public static final double EARTH_CIRCUMFERENCE_KMS = EARTH_RADIUS_KMS * 2 * Math.PI;

    /**
     * Given a distance in kilometers along a sequence of lat/lon coordinates, provides the approximate
     * distance in degrees if the same distance were to be traveled along the perfect equator. This starts
     * to be a bad approximation if the furthest point on the path is more than, say, 1000 km away from the equator.
     * @param kms Distance in km along path
     * @param points Coordinates of x=longitude and y=latitude
     * @return The approx different of degrees in longitude corresponding to the given arc length. May be negative if
     *         kms is negative
     */
    public static double kmsToDegrees(double kms, Coordinate[] points) {
        // Example: at a mean latitude of 60°, one degree is about 0.5 × 111.321 ≈ 55.66 km, so 10
        // km ≈ 0.18 degrees.
        return kms / getWidthOfDegreeLongitudeOnPath(points);
    }
    /**
     * Given a distance in degrees along a sequence of lat/lon coordinates, provides the approximate
     * distance in kilometers if the same distance were to be traveled along the perfect equator. This starts
     * to be a bad approximation if the furthest point on the path is more than, say, 1000 km away from the equator.
     * @param degs Distance in degrees longitude along path
     * @param points Coordinates of x=longitude and y=latitude
     * @return The approx different of km corresponding to the given arc length. May be negative if
     *         degs is negative
     */
    public static double degreesToKms(double degs, Coordinate[] points) {
        return degs * getWidthOfDegreeLongitudeOnPath(points);
    }

    /**
     * Get the width of one degree of longitude on the path composed of the given points.
     * @param points The path
     * @return Approx width of one degree of longitude in km for a point on the path.
     */
    public static double getWidthOfDegreeLongitudeOnPath(Coordinate[] points) {
        // An empty path has no latitude to average, so it is rejected.
        if (points.length == 0) {
            throw new IllegalArgumentException("Empty array");
        }

        // weighted average latitude of path
        double avgLat;
        if (points.length == 1) {
            avgLat = points[0].y;
        } else {
            List<Pair<Coordinate, Coordinate>> legs = new ArrayList<>(points.length);
            for (int i = 1; i < points.length; i++) {
                legs.add(new Pair<>(points[i-1], points[i]));
            }

            // An AtomicReference is used because the lambda runs in a parallel stream and cannot
            // update a local variable.
            AtomicReference<Double> totalLen = new AtomicReference<>(0d);
            // Each leg's mid-latitude is weighted by its planar length in degrees. Example: a leg
            // of length 1 at latitude 10 and a leg of length 3 at latitude 50 give (10 + 150) / 4
            // = 40.
            avgLat = legs.stream().parallel()
                    .mapToDouble((Pair<Coordinate, Coordinate> p) -> {
                        double len = Math.sqrt(
                                Math.pow(p.first.x - p.second.x, 2) +
                                        Math.pow(p.first.y - p.second.y, 2));
                        double avg = (p.first.y + p.second.y) / 2;
                        totalLen.accumulateAndGet(len, Double::sum);
                        return len * avg;})
                    .sum();
            // A path whose points all coincide has no length to weight by, so its latitude is used.
            avgLat = totalLen.get() == 0 ? points[0].y : avgLat / totalLen.get();
        }

        return Math.cos(Math.toRadians(avgLat)) * ONE_DEGREE_LON_AT_EQUATOR_KMS;
    }

    /**
     * The result is in degrees, not km, and ignores how longitude narrows with latitude. It is
     * only good for ranking nearby points.
     */
    public static double pythagoreanDistance(Coordinate a, Coordinate b) {
        return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
    }

    /**
     * Using the haversine formula, estimate the length of a path connecting the given points
     * in sequence
     * @param coords The points of the path, with x=longitude and y=latitude
     * @return The approximate length of the path in km
     */
    public static double haversineLengthKms(Coordinate[] coords) {
        // A single point gives a length of 0.
        if (coords.length == 0) {
            throw new IllegalArgumentException("Empty array");
        }
        double length = 0;
        Coordinate curLocation = coords[0];
        for (int i = 1; i < coords.length; i++) {
            Coordinate nextLocation = coords[i];

            double latDistance = Math.toRadians(curLocation.y - nextLocation.y);
            double lonDistance = Math.toRadians(curLocation.x - nextLocation.x);
            double a = Math.pow(Math.sin(latDistance / 2), 2) +
                    Math.cos(Math.toRadians(curLocation.y)) *
                            Math.cos(Math.toRadians(nextLocation.y)) *
                            Math.pow(Math.sin(lonDistance / 2), 2);
            // This gives the central angle in radians. Multiplying by the Earth's radius gives km.
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
            length += EARTH_RADIUS_KMS * c;
            curLocation = nextLocation;
        }
        return length;
    }
}
