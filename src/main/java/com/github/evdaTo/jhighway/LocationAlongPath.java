package com.github.evdaTo.jhighway;

import org.locationtech.jts.geom.Coordinate;

/**
 * A {@link LocationAlongPath} is a {@link Location} with a {@link LocationAlongPath#pathOffset offset} that denotes
 * how far the Location is along some particular path. This information can be used in {@link PathRoutePlanningData}
 * objects.
 */
public class LocationAlongPath extends Location {
    /**
     * The units are whatever the caller used when computing the offset.
     */
    public final double pathOffset;

    public LocationAlongPath(int id, double latitude, double longitude, int type, double pathOffset) {
        super(id, latitude, longitude, type);
        this.pathOffset = pathOffset;
    }

    public LocationAlongPath(int id, int type, Coordinate point, double pathOffset) {
        super(id, type, point);
        this.pathOffset = pathOffset;
    }

    /**
     * The other object must also be a LocationAlongPath with the same id, type and point. Offsets
     * must match exactly, compared with ==.
     */
    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        } else {
            if (!(other instanceof LocationAlongPath)) {
                return false;
            } else {
                return ((LocationAlongPath) other).pathOffset == pathOffset;
            }
        }
    }

    @Override
    public String toString() {
        return "LocationAlongPath{pathOffset=" + pathOffset +
                ", id=" + id +
                ", type=" + type +
                ", point=" + point + "}";
    }
}
