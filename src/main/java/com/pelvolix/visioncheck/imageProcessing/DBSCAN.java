/*
 * Groups 2D integer points into density-based clusters. cluster walks the given list once, and
 * each unlabelled point with at least minPts other points within eps starts a new cluster.
 * expandCluster then grows that cluster breadth-first by appending the neighbours of each newly
 * reached dense point to a growing seed list. One visited map is shared across the whole run, so a
 * point joins at most one cluster. Points labelled noise are not returned.
 */
package com.pelvolix.visioncheck.imageProcessing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBSCAN {
    int n;
    double eps; // distance threshold
    int minPts; // minimum number of neighbors for a core point

    List<Point> points;
    int size;
    List<List<Integer>> adjPoints;
    List<Boolean> visited;
    List<List<Integer>> cluster;
    int clusterIdx;

    /**
     * Point defines no equals or hashCode, so the HashMap and HashSet below compare points by
     * reference.
     */
    static class Point
    {
        int x, y;
        int ptsCnt;
        int cluster;
        Point(int x, int y, int ptsCnt, int cluster)
        {
            this.x = x;
            this.y = y;
            this.ptsCnt = ptsCnt;
            this.cluster = cluster;
        }

        double getDis(Point a)
        {
            return Math.sqrt((x-a.x)*(x-a.x) + (y-a.y)*(y-a.y));
        }

    }

    public DBSCAN(int n, double eps, int minPts, List<Point> points) {
        this.n = n;
        this.eps = eps;
        this.minPts = minPts;
        this.points = points;
        this.size = points.size();
        this.clusterIdx=-1;
    }

    private enum PointStatus {
        NOISE,
        PART_OF_CLUSTER
    }

    /**
     * For example, with eps 1.5 and minPts 2 on (0,0),(1,0),(2,0),(10,10): (0,0) has one neighbour
     * and becomes noise. (1,0) has two neighbours and seeds a cluster that ends as
     * [(1,0),(0,0),(2,0)]. (10,10) is noise, so one cluster is returned.
     */
    public List<List<Point>> cluster(List<Point> points) {
        List<List<Point>> clusters = new ArrayList<>();
        Map<Point, PointStatus> visited = new HashMap<Point, PointStatus>();

        for (Point point : points) {
            // Points already marked noise or clustered are skipped here, but a noise point can
            // still join a later cluster as a border point.
            if (visited.get(point) != null) {
                continue;
            }
            List<Point> neighbors = getNeighbors(point, points);
            if (neighbors.size() >= minPts) {
                List<Point> cluster = new ArrayList<>();
                clusters.add(expandCluster(cluster, point, neighbors, points, visited));
            } else {
                visited.put(point, PointStatus.NOISE);
            }
        }
        return clusters;
    }

    private List<Point> expandCluster(List<Point> cluster, Point point, List<Point> neighbors, List<Point> points, Map<Point, PointStatus> visited) {
        cluster.add(point);
        visited.put(point, PointStatus.PART_OF_CLUSTER);

        List<Point> seeds = new ArrayList<>(neighbors);
        // An index loop is used rather than an iterator because merge appends to seeds while it is
        // being walked.
        for (int index = 0; index < seeds.size(); ) {
            Point current = seeds.get(index);
            PointStatus pStatus = visited.get(current);
            // only check non-visited points
            if (pStatus == null) {
                List<Point> currentNeighbors = getNeighbors(current, points);
                if (currentNeighbors.size() >= minPts) {
                    seeds = merge(seeds, currentNeighbors);
                }
            }

            // Noise points are added as border members without a neighbour search, because only a
            // null status triggers expansion above.
            if (pStatus != PointStatus.PART_OF_CLUSTER) {
                visited.put(current, PointStatus.PART_OF_CLUSTER);
                cluster.add(current);
            }

            index++;
        }
        return cluster;
    }

    private List<Point> getNeighbors(Point point, List<Point> points) {
        List<Point> neighbors = new ArrayList<>();
        for (Point neighbor : points) {
            // The reference check excludes the point itself, so minPts counts other points only.
            if (point != neighbor && neighbor.getDis(point) <= eps) {
                neighbors.add(neighbor);
            }
        }
        return neighbors;
    }

    /**
     * Appends to one, in place, every item of two not already in it; the set is built from one
     * before any appends.
     */
    private List<Point> merge(List<Point> one, List<Point> two) {
        Set<Point> oneSet = new HashSet<>(one);
        for (Point item: two) {
            if (!oneSet.contains(item)) {
                one.add(item);
            }
        }
        return one;
    }
}
