/*
 * Loads every routing point and path of one event on a background thread into a node map and a
 * two-way adjacency list, then calls back on the UI thread. After that, setStart and findRoute run
 * Dijkstra's shortest-path search over those structures. The expected order is init, then waiting
 * for onMapReady or isReady, then setStart, then findRoute.
 */
package e8;

import android.app.Activity;

import com.melvovio.app.utils.DataRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import database.Database;

/**
 * Indoor routes: the event's routing points (indoor_routing_points, on all its maps) joined by its
 * paths (indoor_routing_paths); a route is the shortest chain of paths, by straight-line length.
 */
public class Router {
    public interface Callback {
        void onMapReady();
    }

    /** A routing point; x and y are in map units. */
    public static class Node {
        public final String id, mapId;
        public final float x, y;

        public Node(String id, String mapId, String x, String y) {
            this.id = id;
            this.mapId = mapId;
            this.x = Float.parseFloat(x);
            this.y = Float.parseFloat(y);
        }
    }

    private final String eventId;
    private final Map<String, Node> nodes = new HashMap<>();
    private final Map<String, List<Node>> links = new HashMap<>();
    /**
     * volatile, so another thread sees true only after the loader thread has filled nodes and
     * links; those plain HashMaps are written only before ready is set.
     */
    private volatile boolean ready;
    private Node start;

    public Router(String mapId, String eventId) {
        this.eventId = eventId;
    }

    /** Reads the event's points and paths off the main thread, then tells the callback on it. */
    public void init(final Activity activity, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (DataRecord point : Database.getRecords("indoor_routing_points", "eventid", eventId, null)) {
                    nodes.put(point.get("id"), new Node(point.get("id"), point.get("mapid"), point.get("x"), point.get("y")));
                }
                for (DataRecord path : Database.getRecords("indoor_routing_paths", "eventid", eventId, null)) {
                    // A path that names an unknown point is skipped. Each path is linked both ways
                    // so that a route can use it in either direction.
                    Node a = nodes.get(path.get("startpointid")), b = nodes.get(path.get("endpointid"));
                    if (a == null || b == null) continue;
                    link(a, b);
                    link(b, a);
                }
                ready = true;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMapReady();
                    }
                });
            }
        }).start();
    }

    private void link(Node from, Node to) {
        if (!links.containsKey(from.id)) links.put(from.id, new ArrayList<Node>());
        links.get(from.id).add(to);
    }

    public boolean isReady() {
        return ready;
    }

    public void setStart(Node start) {
        this.start = start;
    }

    /** The shortest route from the start to the end, both included; null when none joins them. */
    public List<Node> findRoute(Node end) {
        Map<String, Double> distance = new HashMap<>();
        Map<String, Node> previous = new HashMap<>();
        Set<String> done = new HashSet<>();
        distance.put(start.id, 0.0);
        while (true) {
            String nearest = null;
            for (Map.Entry<String, Double> entry : distance.entrySet()) {
                // A linear scan picks the unfinished point with the smallest known distance, so
                // the search costs time quadratic in the number of points.
                if (!done.contains(entry.getKey()) && (nearest == null || entry.getValue() < distance.get(nearest))) nearest = entry.getKey();
            }
            // When no unfinished point with a known distance is left, the end cannot be reached
            // and the method returns null.
            if (nearest == null) return null;
            // The end's distance is final once it is the nearest unfinished point. If the end is
            // the start, the route is just that one point.
            if (nearest.equals(end.id)) break;
            done.add(nearest);
            Node from = nodes.get(nearest);
            // A point with no links is marked done and contributes nothing.
            if (from == null || !links.containsKey(nearest)) continue;
            for (Node to : links.get(nearest)) {
                // Each step adds the straight-line length in map units; for example, a step from
                // (0,0) to (3,4) adds 5.
                double length = distance.get(nearest) + Math.hypot(to.x - from.x, to.y - from.y);
                if (!distance.containsKey(to.id) || length < distance.get(to.id)) {
                    distance.put(to.id, length);
                    previous.put(to.id, from);
                }
            }
        }
        List<Node> route = new ArrayList<>();
        // Walks back from the end through previous until it reaches the start, which has no entry,
        // then reverses. The nodes are the router's own Node objects, taken from nodes.
        for (Node node = nodes.get(end.id); node != null; node = previous.get(node.id)) route.add(node);
        Collections.reverse(route);
        return route;
    }
}
