// Stand-in for the delivery backend, which can't be had here: a small server on 127.0.0.1 that
// answers the two calls RiderService makes, from a plain state file that it reads again on every
// request, and prints one line per request.
//
//   java stubs/Backend.java PORT STATE_FILE      (PORT 0 picks a free one; the first line names it)
//
// State file, one item a line ('#' starts a comment):
//   rider TOKEN on|off KIND [revoked]      a rider, on shift or not, of a kind (e.g. restaurant)
//   order ID new|ready|done|taken:TOKEN    an order: new and ready ones wait for a driver
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    private static final Pattern STATUS = Pattern.compile("/api/d/([^/]+)/status");
    private static final Pattern LOCATION = Pattern.compile("/api/d/([^/]+)/location");
    private static final Pattern LAT_LNG = Pattern.compile(
            "\\{\\s*\"lat\"\\s*:\\s*(-?[0-9.]+)\\s*,\\s*\"lng\"\\s*:\\s*(-?[0-9.]+)\\s*}");

    private final Path state;

    Backend(Path state) { this.state = state; }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(Path.of(args[1]));
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", backend::handle);
        server.start();
        System.out.println("backend stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code;
        String reply;
        Matcher status = STATUS.matcher(path);
        Matcher location = LOCATION.matcher(path);
        List<String> lines = Files.readAllLines(state);
        if (method.equals("GET") && status.matches()) {
            String[] rider = rider(lines, status.group(1));
            code = riderCode(rider);
            reply = code == 200 ? status(lines, rider) : "{}";
        } else if (method.equals("POST") && location.matches()) {
            String[] rider = rider(lines, location.group(1));
            Matcher fix = LAT_LNG.matcher(body);
            code = riderCode(rider);
            if (code == 200 && !fix.matches()) code = 400;
            reply = code == 200
                    ? "{\"lat\":" + fix.group(1) + ",\"lng\":" + fix.group(2) + "}" : "{}";
        } else {
            code = 404;
            reply = "{}";
        }
        String query = ex.getRequestURI().getRawQuery();
        System.out.println(method + " " + path + (query == null ? "" : "?" + query) + " -> " + code
                + " " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The rider's line split in words, or null for a token the state does not know. */
    private static String[] rider(List<String> lines, String token) {
        for (String line : lines) {
            String[] w = words(line);
            if (w.length >= 4 && w[0].equals("rider") && w[1].equals(token)) return w;
        }
        return null;
    }

    private static int riderCode(String[] rider) {
        if (rider == null) return 404;
        return rider.length > 4 && rider[4].equals("revoked") ? 403 : 200;
    }

    /** ring: orders waiting for a driver; fresh: the new ones among them; mine: the rider's own. */
    private static String status(List<String> lines, String[] rider) {
        int ring = 0, fresh = 0, mine = 0;
        for (String line : lines) {
            String[] w = words(line);
            if (w.length < 3 || !w[0].equals("order")) continue;
            if (w[2].equals("new")) { ring++; fresh++; }
            if (w[2].equals("ready")) ring++;
            if (w[2].equals("taken:" + rider[1])) mine++;
        }
        return "{\"ring\":" + ring + ",\"fresh\":" + fresh + ",\"mine\":" + mine
                + ",\"active\":" + rider[2].equals("on") + ",\"kind\":\"" + rider[3] + "\"}";
    }

    private static String[] words(String line) {
        int hash = line.indexOf('#');
        String text = (hash < 0 ? line : line.substring(0, hash)).trim();
        return text.isEmpty() ? new String[0] : text.split("\\s+");
    }
}
