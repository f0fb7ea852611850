// Stand-in for the card billing gateway (ConfiguracionBW / remoto.WS): card tokens and payments.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class CardGateway {
    /** One payment request as the gateway saw it. */
    public static final class Pago {
        public final String reference, token;
        public final double amount;
        public final boolean paid;
        Pago(String reference, String token, double amount, boolean paid) {
            this.reference = reference; this.token = token; this.amount = amount; this.paid = paid;
        }
    }

    private static HttpServer server;
    private static volatile boolean paying;
    /** token -> card number of the cards added since start. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final List<Pago> PAGOS = Collections.synchronizedList(new ArrayList<>());

    private CardGateway() {}

    /** Starts on 127.0.0.1:port (0 = any), sets ws.pagos.url, returns the base URL; a running server is reused. */
    public static synchronized String start(int port) throws IOException {
        paying = false;
        TOKENS.clear();
        PAGOS.clear();
        if (server == null) server = Http.start(port, "ws.pagos.url", CardGateway::handle);
        else System.setProperty("ws.pagos.url", Http.baseUrl(server));
        return Http.baseUrl(server);
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        System.clearProperty("ws.pagos.url");
    }

    /** false (the default after start): every payment is declined as UNPAID. */
    public static void setPaying(boolean pay) {
        paying = pay;
    }

    /** Payment requests since start. */
    public static List<Pago> pagos() {
        synchronized (PAGOS) { return new ArrayList<>(PAGOS); }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> f = Http.form(ex);
        if (!"card".equals(Http.query(ex).get("action"))) Http.reply(ex, 404, "{}");
        else if ("add".equals(f.get("method"))) add(ex, f);
        else if ("payment".equals(f.get("method"))) payment(ex, f);
        else Http.json(ex, Map.of("error", "Método no válido"));
    }

    private static void add(HttpExchange ex, Map<String, String> f) throws IOException {
        String number = f.getOrDefault("number", "");
        int month = Integer.parseInt(f.get("exp_month"));
        int year = Integer.parseInt(f.get("exp_year"));
        if (year < 100) year += 2000;
        String error = null;
        if (!luhn(number)) error = "Número de tarjeta inválido";
        else if (month < 1 || month > 12) error = "Mes de expiración inválido";
        else if (YearMonth.of(year, month).isBefore(YearMonth.now())) error = "Tarjeta vencida";
        if (error != null) {
            Http.json(ex, Map.of("error", error));
            return;
        }
        String type = type(number);
        Map<String, Object> card = new HashMap<>();
        card.put("type", type);
        // Category needs a brand the gateway knows; an unknown brand gets neither.
        card.put("category", type.isEmpty() ? "" : "CREDIT");
        String token = "tok_" + UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, number);
        Map<String, Object> r = new HashMap<>();
        r.put("id", "card_" + number.substring(number.length() - 4) + "_" + TOKENS.size());
        r.put("token", token);
        r.put("task", "add");
        r.put("isResult", true);
        r.put("card", card);
        Http.json(ex, r);
    }

    private static void payment(HttpExchange ex, Map<String, String> f) throws IOException {
        String token = f.get("token");
        double amount = Double.parseDouble(f.get("amount"));
        Map<String, Object> r = new HashMap<>();
        if (token == null || !TOKENS.containsKey(token)) {
            r.put("error", Map.of("code", "INVALID_TOKEN", "message", "Token no válido", "detail", "La tarjeta no está registrada"));
        } else if (!paying) {
            r.put("error", Map.of("code", "UNPAID", "message", "Transacción no pagada", "detail", "El banco declinó el cargo"));
        } else {
            r.put("id_transaction", "txn_" + UUID.randomUUID().toString().replace("-", ""));
            r.put("amount", amount);
            r.put("reference", f.get("reference"));
        }
        PAGOS.add(new Pago(f.get("reference"), token, amount, r.containsKey("id_transaction")));
        Http.json(ex, r);
    }

    private static String type(String n) {
        if (n.startsWith("4")) return "Visa";
        if (n.startsWith("34") || n.startsWith("37")) return "AmericanExpress";
        int p2 = Integer.parseInt(n.substring(0, 2)), p4 = Integer.parseInt(n.substring(0, 4));
        if ((p2 >= 51 && p2 <= 55) || (p4 >= 2221 && p4 <= 2720)) return "MasterCard";
        return "";
    }

    private static boolean luhn(String n) {
        if (!n.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }
}
