package com.github.evdaTo.jhighway;

import java.util.Objects;

import org.locationtech.jts.geom.Coordinate;

/**
 * A {@link Location} is a location with a unique integer id that denotes some facility or place known to the user.
 * The id can be used to identify a location in the user's own data.
 */
public class Location {
    /**
     * The point stores x = longitude and y = latitude.
     */
    public final int id;
    public final int type;
    public final Coordinate point;

    /**
     * This constructor takes latitude, longitude, then type. The other takes type first and then a
     * point, so arguments are easy to swap.
     */
    public Location(int id, double latitude, double longitude, int type) {
        this(id, type, new Coordinate(longitude, latitude));
    }

    /**
     * Construct a new point
     * @param id The Location's ID number
     * @param point The Location's location
     * @param type The Location's type
     */
    public Location(int id, int type, Coordinate point) {
        this.id = id;
        this.type = type;
        this.point = point;
    }

    /* Getters */

    public double getLatitude() {
        return point.y;
    }

    public double getLongitude() {
        return point.x;
    }

    /* Immutable setters */

    /**
     * Create a copy of this object with a new point
     * @param point The point to use
     * @return The new object
     */
    public Location withPoint(Coordinate point) {
        // The id and type are kept, so the copy still refers to the same entry in the user's data.
        return new Location(id, type, point);
    }

    /* Conversions */

    /**
     * Create a new {@link LocationAlongPath} object from this object by attaching the given offset along
     * a path. This information can be used in {@link PathRoutePlanningData} objects.
     * @param distanceAlongPath How far along a given path this location is
     * @return The new {@link LocationAlongPath} object
     */
    public LocationAlongPath alongPath(double distanceAlongPath) {
        return new LocationAlongPath(id, type, point, distanceAlongPath);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Location)) {
            return false;
        } else {
            Location loc = (Location) obj;
            // Coordinate.equals compares only x and y, so z values are ignored.
            return (loc.id == id) && (loc.type == type) && loc.point.equals(point);
        }
    }

    @Override
    public int hashCode() {
        // Coordinate.hashCode also uses only x and y, so equal locations hash alike.
        return Objects.hash(id, type, point);
    }

    @Override
    public String toString() {
        return "Location{id=" + id + ", type=" + type +", point=" + point + "}";
    }
}
