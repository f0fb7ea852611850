// Stand-in for the directions web service (DibujaCamino): a driving route between two points.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DirectionsServer {
    /** Fixed city driving speed, km/h. */
    public static final double VELOCIDAD_KMH = 30.0;

    private static HttpServer server;

    private DirectionsServer() {}

    /** Starts on 127.0.0.1:port (0 = any), sets ws.rutas.url, returns the base URL; a running server is reused. */
    public static synchronized String start(int port) throws IOException {
        if (server == null) server = Http.start(port, "ws.rutas.url", DirectionsServer::handle);
        else System.setProperty("ws.rutas.url", Http.baseUrl(server));
        return Http.baseUrl(server);
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        System.clearProperty("ws.rutas.url");
    }

    private static void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().endsWith("/maps/api/directions/json")) {
            Http.reply(ex, 404, "{}");
            return;
        }
        Map<String, String> q = Http.query(ex);
        // Origin and destination must be "lat,lng" text here, while the Directions API also takes
        // addresses and place IDs and checks the key, which this stub never reads.
        double[] o = latLng(q.get("origin")), d = latLng(q.get("destination"));
        // City blocks: along the origin's latitude to the destination's longitude, then to the destination.
        double[] esquina = {o[0], d[1]};
        List<Map<String, Object>> steps = List.of(step(o, esquina), step(esquina, d));
        int metros = 0, segundos = 0;
        for (Map<String, Object> s : steps) {
            metros += (Integer) ((Map<?, ?>) s.get("distance")).get("value");
            segundos += (Integer) ((Map<?, ?>) s.get("duration")).get("value");
        }
        Map<String, Object> leg = new HashMap<>();
        leg.put("distance", distance(metros));
        leg.put("duration", duration(segundos));
        leg.put("start_address", q.get("origin"));
        leg.put("end_address", q.get("destination"));
        leg.put("start_location", location(o));
        leg.put("end_location", location(d));
        leg.put("steps", steps);
        Map<String, Object> r = new HashMap<>();
        r.put("routes", List.of(Map.of("legs", List.of(leg))));
        r.put("status", "OK");
        Http.json(ex, r);
    }

    private static Map<String, Object> step(double[] a, double[] b) {
        int metros = (int) Math.round(Http.haversine(a[0], a[1], b[0], b[1]));
        Map<String, Object> s = new HashMap<>();
        s.put("distance", distance(metros));
        s.put("duration", duration((int) Math.round(metros / (VELOCIDAD_KMH / 3.6))));
        s.put("start_location", location(a));
        s.put("end_location", location(b));
        s.put("polyline", Map.of("points", encode(a, b)));
        return s;
    }

    private static Map<String, Object> distance(int metros) {
        return Map.of("value", metros, "text", String.format("%.1f km", metros / 1000.0));
    }

    private static Map<String, Object> duration(int segundos) {
        return Map.of("value", segundos, "text", (segundos + 59) / 60 + " min");
    }

    private static Map<String, Object> location(double[] p) {
        return Map.of("lat", p[0], "lng", p[1]);
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    /** Encoded polyline format: each coordinate in 1e-5 degrees, as a delta from the previous point. */
    static String encode(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long prevLat = 0, prevLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - prevLat, sb);
            encodeValue(lng - prevLng, sb);
            prevLat = lat;
            prevLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
