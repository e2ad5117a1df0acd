package com.github.evdaTo.jhighway;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.locationtech.jts.algorithm.Distance;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.quadtree.Quadtree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each location is stored in a JTS Quadtree under a zero-area envelope at its point, with x =
 * longitude and y = latitude.
 */
public class LocationQuadTree implements LocationContainer {
    private final Logger logger;
    private final Quadtree quadtree;

    /**
     * Construct {@link LocationQuadTree} and insert all of the given points.
     * @param locations The points.
     */
    public LocationQuadTree(List<Location> locations) {
        this();
        this.insert(locations);
    }

    /**
     * Construct an empty {@link LocationQuadTree}
     */
    public LocationQuadTree() {
        this.logger = LoggerFactory.getLogger(LocationQuadTree.class);
        this.quadtree = new Quadtree();
    }

    @Override
    public void insert(Location pt) {
        this.quadtree.insert(new Envelope(pt.point), pt);
    }

    @Override
    public void insert(List<Location> pts) {
        for (Location l : pts) {
            insert(l);
        }
    }

    @Override
    public Location getNearestLocation(Coordinate pt) {
        // Scans every stored location, ranked by planar degree distance. Returns null when the
        // tree is empty.
        return ((List<Location>) this.quadtree.queryAll()).parallelStream()
                .min(Comparator.comparingDouble(l -> GeoUtils.pythagoreanDistance(l.point, pt)))
                .orElse(null);
    }

    @Override
    public List<Location> queryRegion(Coordinate topLeft, Coordinate bottomRight) {
        return queryRegionAsStream(topLeft, bottomRight).collect(Collectors.toList());
    }

    @Override
    public List<Location> queryRegion(Coordinate topLeft, Coordinate bottomRight, int locationType) {
        return queryRegionAsStream(topLeft, bottomRight)
                .filter(l -> l.type == locationType)
                .collect(Collectors.toList());
    }

    /**
     * Return a {@link Stream} of all points within a given envelope
     * @param topLeft The top left corner of the envelope
     * @param bottomRight The bottom right corner of the envelope
     * @return The points within the envelope
     */
    private Stream<Location> queryRegionAsStream(Coordinate topLeft, Coordinate bottomRight) {
        Envelope envelope = new Envelope(topLeft, bottomRight);
        // A JTS Quadtree query may return items outside the envelope, so the exact containment
        // filter below is needed.
        List<Location> pts = this.quadtree.query(envelope);
        return pts.stream().filter((Location l) -> envelope.contains(l.point));
    }

    /**
     * The km margin is turned into degrees using the path's weighted mean latitude. The same
     * degree value is then applied to both axes.
     */
    @Override
    public List<Location> getLocationsAlongPath(Coordinate[] path, double margin) {
        // convert kms to degrees
        margin = GeoUtils.kmsToDegrees(margin, path);

        // get bounding box
        Envelope boundingBox = getBoundingBoxForPath(path, margin);

        // query quadtree
        List<Location> candidates = queryRegion(
                new Coordinate(boundingBox.getMinX(), boundingBox.getMaxY()),
                new Coordinate(boundingBox.getMaxX(), boundingBox.getMinY()));

        // filter candidates
        return getLocationsAlongPath(path, candidates, margin);
    }

    @Override
    public List<Location> getLocationsAlongPath(Coordinate[] path, double margin, int locationType) {
        // convert kms to degrees
        margin = GeoUtils.kmsToDegrees(margin, path);

        // get bounding box
        Envelope boundingBox = getBoundingBoxForPath(path, margin);

        // query quadtree
        List<Location> candidates = queryRegion(
                new Coordinate(boundingBox.getMinX(), boundingBox.getMaxY()),
                new Coordinate(boundingBox.getMaxX(), boundingBox.getMinY()),
                locationType);

        // filter candidates
        return getLocationsAlongPath(path, candidates, margin);
    }

    /**
     * Filter candidate points to get a list of all points within a distance from the given path
     * @param projectedPath The path
     * @param candidates Points that may or may not be within the distance from the path
     * @param margin Maximum acceptable distance from the path
     * @return The points within the given distance from the path
     */
    private List<Location> getLocationsAlongPath(Coordinate[] projectedPath, List<Location> candidates, double margin) {
        // The distance is planar in degrees and the test is strict, so a location exactly at the
        // margin is excluded. The returned list is unmodifiable.
        return candidates.parallelStream()
                .filter(location -> Distance.pointToSegmentString(location.point, projectedPath) < margin)
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Get the bounding box for a path, where the margin is used to determine how far to expand beyond the path
     * @param projectedPath The path
     * @param margin The distance that the bounding box should extend to the left or right and top or bottom from
     *               the furthest point on the path
     * @return The bounding box of the path
     */
    private Envelope getBoundingBoxForPath(Coordinate[] projectedPath, double margin) {
        Envelope boundingBox = new Envelope();
        for (Coordinate c : projectedPath) {
            boundingBox.expandToInclude(c);
        }
        // Grows the box by the margin on every side. For example, a margin of 0.1 adds 0.2 degrees
        // to both the width and the height.
        boundingBox.expandBy(margin);
        return boundingBox;
    }

    @Override
    public List<Location> getAsList() {
        return quadtree.queryAll();
    }

    @Override
    public int size() {
        return quadtree.size();
    }
}
