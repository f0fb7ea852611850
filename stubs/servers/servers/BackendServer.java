// Stand-in for the app's backend web services (ConfigWSZouny / WSZouny): fare, nearest driver, tickets.
package servers;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.SetOptions;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BackendServer {
    // Fare rules (the app keeps none in Firestore): base + per km + per minute, in pesos.
    public static final double TARIFA_BASE = 25.0;
    public static final double TARIFA_KM = 7.5;
    public static final double TARIFA_MINUTO = 1.8;
    /** Driver gender the app sends when any gender will do ("H" man, "M" woman). */
    public static final String GENERO_INDISTINTO = "I";

    /** One driver offered for one trip, in the order the searches asked. */
    public static final class Oferta {
        public final String idViaje, pasajeroId, conductorId;
        Oferta(String idViaje, String pasajeroId, String conductorId) {
            this.idViaje = idViaje; this.pasajeroId = pasajeroId; this.conductorId = conductorId;
        }
    }

    private static HttpServer server;
    private static final List<Oferta> OFERTAS = Collections.synchronizedList(new ArrayList<>());

    private BackendServer() {}

    /** Starts on 127.0.0.1:port (0 = any), sets ws.backend.url, returns the base URL; a running server is reused. */
    public static synchronized String start(int port) throws IOException {
        OFERTAS.clear();
        if (server == null) server = Http.start(port, "ws.backend.url", BackendServer::handle);
        else System.setProperty("ws.backend.url", Http.baseUrl(server));
        return Http.baseUrl(server);
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        System.clearProperty("ws.backend.url");
    }

    /** Drivers offered so far (since start). */
    public static List<Oferta> ofertas() {
        synchronized (OFERTAS) { return new ArrayList<>(OFERTAS); }
    }

    private static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/wsCalcularTarifa")) tarifa(ex);
        else if (path.endsWith("/wsBuscarConductorMasCercano")) buscarConductor(ex, Http.form(ex));
        else if (path.endsWith("/wsTicket")) ticket(ex, Http.form(ex));
        else Http.reply(ex, 404, "{}");
    }

    private static void tarifa(HttpExchange ex) throws IOException {
        Map<String, String> q = Http.query(ex);
        double km = Double.parseDouble(q.get("kmRecorridos"));
        double min = Double.parseDouble(q.get("minRecorridos"));
        double monto = Math.round((TARIFA_BASE + km * TARIFA_KM + min * TARIFA_MINUTO) * 100) / 100.0;
        Map<String, Object> r = new HashMap<>();
        r.put("montoTotalViaje", monto);
        r.put("status", 1);
        Http.json(ex, r);
    }

    private static void buscarConductor(HttpExchange ex, Map<String, String> f) throws Exception {
        // The app sends the origin as JSON: {"_latitude":..,"_longitude":..}
        Map<?, ?> origen = Http.GSON.fromJson(f.get("coordenadasOrigenPasajero"), Map.class);
        double lat = ((Number) origen.get("_latitude")).doubleValue();
        double lng = ((Number) origen.get("_longitude")).doubleValue();
        String bloqueado = f.get("conductorBloqueadoID");
        String genero = f.getOrDefault("genero", GENERO_INDISTINTO);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        String elegido = null;
        double mejor = Double.MAX_VALUE;
        for (DocumentSnapshot activo : Tasks.await(db.collection("ConductoresActivos").get()).getDocuments()) {
            GeoPoint l = activo.getGeoPoint("l"); // where GeoFirestore keeps the position
            if (l == null || activo.getId().equals(bloqueado)) continue;
            double d = Http.haversine(lat, lng, l.getLatitude(), l.getLongitude());
            if (d >= mejor) continue;
            if (!GENERO_INDISTINTO.equals(genero)) {
                // The driver's sex is kept on the profile, as "sexo" is for riders.
                DocumentSnapshot perfil = Tasks.await(db.collection("Conductores").document(activo.getId()).get());
                if (!genero.equals(perfil.getString("sexo"))) continue;
            }
            elegido = activo.getId();
            mejor = d;
        }
        Map<String, Object> r = new HashMap<>();
        if (elegido == null) {
            r.put("status", 0);
            r.put("error", "No hay conductores disponibles");
        } else {
            OFERTAS.add(new Oferta(f.get("idViaje"), f.get("pasajeroID"), elegido));
            r.put("status", 1);
            r.put("data", Map.of("id", elegido));
        }
        Http.json(ex, r);
    }

    private static void ticket(HttpExchange ex, Map<String, String> f) throws Exception {
        String uid = f.get("id");
        String perfil = f.get("perfil");
        // Shown as "#" + the part before the dash.
        String idTicket = UUID.randomUUID().toString().substring(0, 8).toUpperCase() + "-" + System.currentTimeMillis();
        Timestamp ahora = new Timestamp(new Date());

        String idMensaje = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        Map<String, Object> mensaje = new HashMap<>();
        mensaje.put("id", idMensaje);
        mensaje.put("texto", f.get("texto"));
        mensaje.put("email", f.get("email"));
        mensaje.put("fecha_registro", ahora);
        Map<String, Object> mensajes = new HashMap<>();
        mensajes.put(idMensaje, mensaje);

        Map<String, Object> ticket = new HashMap<>();
        ticket.put("id", uid);
        ticket.put("email", f.get("email"));
        ticket.put("asunto", f.get("asunto"));
        ticket.put("descripcion", f.get("texto"));
        ticket.put("perfil", perfil);
        ticket.put("status", 0L);
        ticket.put("fecha_registro", ahora);
        ticket.put("mensajes", mensajes);

        Map<String, Object> indice = new HashMap<>();
        indice.put("id_ticket", idTicket);
        indice.put("asunto", f.get("asunto"));
        indice.put("status", 0L);
        indice.put("fecha_registro", ahora);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Tasks.await(db.collection("Tickets").document(idTicket).set(ticket));
        // The listing reads {perfil}/{uid}/Indices/Tickets: one map field per ticket.
        Map<String, Object> entrada = new HashMap<>();
        entrada.put(idTicket, indice);
        Tasks.await(db.collection(perfil).document(uid).collection("Indices").document("Tickets")
                .set(entrada, SetOptions.merge()));

        Map<String, Object> r = new HashMap<>();
        r.put("status", 1);
        r.put("mensaje", "Ticket registrado");
        r.put("id", idTicket);
        Http.json(ex, r);
    }
}
