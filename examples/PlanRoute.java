import com.github.evdaTo.jhighway.JHighway;
import com.github.evdaTo.jhighway.LocationAlongPath;
import com.github.evdaTo.jhighway.RoutePlanningData;

/**
 * Plans one car route on the sample map and prints its length, its points and the sample
 * locations within 1 km of it, in the order they come along the route.
 */
public class PlanRoute {
    public static void main(String[] args) throws Exception {
        JHighway highway = new JHighway("src/test/resources/sample.osm",
                "target/example-graph",
                "src/test/resources/locations.csv",
                false);
        RoutePlanningData route = highway.planRoute(0.1, 0.0, 0.1, 0.1, 1.0);
        System.out.printf("Route length: %.2f km%n", route.getTotalDistanceKms());
        System.out.println("Points: " + route.getPathPoints());
        for (LocationAlongPath location : route.getLocationsSortedByDistance()) {
            System.out.println(location);
        }
    }
}
