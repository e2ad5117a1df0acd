package com.github.evdaTo.jhighway;

import java.util.List;

import org.locationtech.jts.geom.Coordinate;

/**
 * A {@link LocationContainer} is a data structure that can be loaded with {@link Location} objects
 * describing various important locations and subsequently queried for all the locations within
 * a certain region.
 */
public interface LocationContainer {
    /**
     * Insert a point into the container
     * @param pt The {@link Location} point data
     */
    void insert(Location pt);

    /**
     * Insert a list of {@link Location} objects into the structure
     * @param pts The list of points
     */
    void insert(List<Location> pts);


    /**
     * Query for all {@link Location} objects within a rectangular region on the map
     * @param topLeft The top left coordinate of the region
     * @param bottomRight The bottom right coordinate of the region
     * @return A list of all currently stored Locations within the region. If the list is empty,
     * then no Locations are within the region.
     */
    List<Location> queryRegion(Coordinate topLeft, Coordinate bottomRight);

    /**
     * Query for all {@link Location} objects of a particular type within a rectangular
     * region on the map
     * @param topLeft The top left coordinate of the region
     * @param bottomRight The bottom right coordinate of the region
     * @param locationType The desired {@link Location#type}
     * @return A list of all currently stored Locations within the desired type within the region.
     * If the list is empty, then no Locations are within the region.
     */
    List<Location> queryRegion(Coordinate topLeft, Coordinate bottomRight, int locationType);

    /**
     * Get all {@link Location} objects known to this container within a given distance of the given path.
     * @param path The path, where the x coordinate is longitude and y coordinate is latitude
     * @param margin The distance, in kilometers, from which a location should be recorded as along the path.
     *               Must be positive.
     * @return The set of all {@link Location} objects within the given distance of the given path, cast
     * as a list. If no such objects exist, an empty list is returned.
     */
    List<Location> getLocationsAlongPath(Coordinate[] path, double margin);

    /**
     * Get all {@link Location} objects known to this container of a particular type within a given distance 
     * of the given path.
     * @param path - A {@link Coordinate} array
     * @param margin - The maximum distance, in kilometers
     * @param locationType - The {@link Location#type} of location to search for.
     * @return A List of all matching {@link Location} objects.
     */
    List<Location> getLocationsAlongPath(Coordinate[] path, double margin, int locationType);

    /**
     * Return a list of all {@link Location}s in the container.
     * This is potentially a very expensive operation against
     * certain kinds of {@link LocationContainer} implementations, depending
     * on the number of nodes.
     * @return A list of all {@link Location} objects in the container
     */
    List<Location> getAsList();

    /**
     * Get the nearest {@link Location} to the given point
     * @param pt The given {@link Coordinate} point
     * @return The nearest {@link Location}, or null if no locations are in this container
     */
    Location getNearestLocation(Coordinate pt);

    /**
     * Get the size of the container
     * @return The number of {@link Location}s in the container
     */
    int size();
}
