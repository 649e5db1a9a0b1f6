// Stand-in for Google's Directions and Distance Matrix web APIs (servers that can't be had here): a
// small HTTP server on loopback answering both in the JSON shape the app reads. The distance is the
// great-circle distance between origin and destination, the duration that distance at a motorbike's
// town speed, and the route an encoded polyline from origin to destination.
package mapsapi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MapsApiServer {

    private static final double EARTH_RADIUS = 6371000, SPEED = 25 / 3.6;

    //Starts on a free loopback port and points the app's goti.maps.url setting at it
    public static HttpServer start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/maps/api/", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&"))
                query.put(pair.split("=")[0], pair.substring(pair.indexOf('=') + 1));
            boolean matrix = exchange.getRequestURI().getPath().contains("distancematrix");
            // Each way, only one literal "lat,lng" is understood, with no URL-decoding, so an
            // encoded comma fails. Addresses, place IDs and '|'-separated lists, which Google
            // accepts, give INVALID_REQUEST here. The key parameter is never checked.
            double[] from = point(query.get(matrix ? "origins" : "origin")), to = point(query.get(matrix ? "destinations" : "destination"));
            String body;
            if (from == null || to == null)
                body = "{\"" + (matrix ? "rows" : "routes") + "\":[],\"status\":\"INVALID_REQUEST\"}";
            else if (matrix) {
                double metres = distance(from, to);
                // Only the numeric value fields are sent, whereas Google's replies also carry text
                // forms and addresses.
                body = String.format(Locale.US, "{\"rows\":[{\"elements\":[{\"distance\":{\"value\":%d},\"duration\":{\"value\":%d},"
                        + "\"status\":\"OK\"}]}],\"status\":\"OK\"}", Math.round(metres), Math.round(metres / SPEED));
            } else
                body = "{\"routes\":[{\"overview_polyline\":{\"points\":\"" + encode(from, to).replace("\\", "\\\\") + "\"}}],\"status\":\"OK\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.setProperty("goti.maps.url", "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort());
        return server;
    }

    //"lat,lng" in degrees, null when it is not
    private static double[] point(String text) {
        try {
            String[] parts = text.split(",");
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static double distance(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]), dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
    }

    //Google's encoded polyline: zigzag deltas of degrees * 1e5 in groups of five bits
    private static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long[] previous = new long[2];
        for (double[] point : points)
            for (int k = 0; k < 2; k++) {
                long value = Math.round(point[k] * 1e5), delta = value - previous[k];
                previous[k] = value;
                for (long bits = delta < 0 ? ~(delta << 1) : delta << 1; ; bits >>= 5) {
                    out.append((char) ((bits >= 0x20 ? 0x20 | (bits & 0x1f) : bits) + 63));
                    if (bits < 0x20)
                        break;
                }
            }
        return out.toString();
    }
}
