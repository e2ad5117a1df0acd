/*
 * Defines two fixed sample coordinates, their midpoint and a length between them, then runs a
 * parallel stream from a task submitted to a 16-thread ForkJoinPool, printing the pool's running
 * thread count once for each number 0 to 99 before printing those numbers.
 */
package com.github.evdaTo.jhighway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.locationtech.jts.geom.Coordinate;

public class Main {

    static final double LAT_1 = -5;
    static final double LON_1 = 5;
    static final Coordinate POINT_1 = new Coordinate(LON_1, LAT_1);

    static final double LAT_2 = 1;
    static final double LON_2 = -8;
    static final Coordinate POINT_2 = new Coordinate(LON_2, LAT_2);
    /**
     * Averages each axis: x is (5 + -8) / 2 = -1.5 and y is (-5 + 1) / 2 = -2.
     */
    static final Coordinate MIDPOINT = new Coordinate((LON_1 + LON_2) / 2, (LAT_1 + LAT_2) / 2);

    static final double LINE_LENGTH = GeoUtils.haversineLengthKms(new Coordinate[] {POINT_1, POINT_2});

    public static void main(String[] args) throws InterruptedException {
        var pool = new ForkJoinPool(16);
        List<Integer> nums = new ArrayList<>(100);
        for (int i = 0; i < 100; i++)
            nums.add(i);
        Integer[] nums2 = nums.toArray(Integer[]::new);

        pool.submit(() -> {
            nums.parallelStream().forEach(i -> System.out.println(pool.getRunningThreadCount()));
        });

        pool.awaitTermination(1000, TimeUnit.MILLISECONDS);
        System.out.println(Arrays.toString(nums2));
    }

}
