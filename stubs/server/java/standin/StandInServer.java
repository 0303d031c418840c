// Stand-in for the app's articles, ad-configuration and weather servers, which cannot be reached here.
// JDK only: answers from the JSON files and PNGs in the data folder (system property standin.data).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
    private static final String JSON = "application/json; charset=utf-8";
    private final HttpServer server;
    private final Path data = Path.of(System.getProperty("standin.data", "stubs/server/data"));

    private StandInServer(HttpServer server) { this.server = server; }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String origin = "http://" + (host == null ? "127.0.0.1:" + port() : host);
            Matcher m;
            if (!ex.getRequestMethod().equals("GET")) send(ex, 405, JSON, "{\"message\":\"GET only\"}");
            else if (path.equals("/get_articles.php")) {
                Object list = ((Map<?, ?>) read("articles.json")).get(q.getOrDefault("lang", ""));
                send(ex, 200, JSON, Json.write(Map.of("articles", abs(list == null ? List.of() : list, origin))));
            } else if (path.equals("/getimage.php")) send(ex, 200, JSON, Json.write(abs(read("ads.json"), origin)));
            else if (path.equals("/weather")) weather(ex, q);
            else if ((m = Pattern.compile("/article/(\\d+)\\.html").matcher(path)).matches()) article(ex, Long.parseLong(m.group(1)), "dark".equals(q.get("mode")));
            else if (path.matches("/images/[\\w-]+\\.png") && Files.isRegularFile(data.resolve(path.substring(1))))
                send(ex, 200, "image/png", Files.readAllBytes(data.resolve(path.substring(1))));
            else send(ex, 404, JSON, "{\"cod\":\"404\",\"message\":\"Not found\"}");
        } catch (RuntimeException | IOException e) {
            send(ex, 500, JSON, Json.write(Map.of("message", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private void article(HttpExchange ex, long id, boolean dark) throws IOException {
        for (Object lang : ((Map<?, ?>) read("articles.json")).values())
            for (Object o : (List<?>) lang) {
                Map<?, ?> a = (Map<?, ?>) o;
                if (((Number) a.get("id")).longValue() != id) continue;
                StringBuilder h = new StringBuilder("<!DOCTYPE html><html dir=\"auto\"><head><meta charset=\"utf-8\"><title>")
                        .append(esc(a.get("title"))).append("</title></head><body style=\"background:")
                        .append(dark ? "#121212;color:#eeeeee" : "#ffffff;color:#222222").append("\"><h1>").append(esc(a.get("title"))).append("</h1>");
                for (Object p : (List<?>) a.get("paragraphs")) h.append("<p>").append(esc(((Map<?, ?>) p).get("text"))).append("</p>");
                send(ex, 200, "text/html; charset=utf-8", h.append("</body></html>").toString());
                return;
            }
        send(ex, 404, JSON, "{\"cod\":\"404\",\"message\":\"Not found\"}");
    }

    /** OpenWeatherMap-style current weather: conditions of the nearest place, sun times computed for lat/lon. */
    private void weather(HttpExchange ex, Map<String, String> q) throws IOException {
        // Any non-empty appid passes here, while the real OpenWeatherMap service answers 401 for
        // keys it does not know, so a wrong key in the app still gets weather from this server.
        if (q.getOrDefault("appid", "").isEmpty()) { send(ex, 401, JSON, "{\"cod\":401,\"message\":\"Invalid API key.\"}"); return; }
        double lat, lon;
        try { lat = Double.parseDouble(q.get("lat")); lon = Double.parseDouble(q.get("lon")); }
        catch (RuntimeException e) { send(ex, 400, JSON, "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}"); return; }
        if (!(Math.abs(lat) <= 90) || !(Math.abs(lon) <= 180)) {
            send(ex, 400, JSON, "{\"cod\":\"400\",\"message\":\"wrong " + (Math.abs(lat) <= 90 ? "longitude" : "latitude") + "\"}");
            return;
        }
        Map<?, ?> near = null;
        double best = Double.MAX_VALUE;
        for (Object o : (List<?>) read("places.json")) {
            Map<?, ?> p = (Map<?, ?>) o;
            double d = distance(lat, lon, num(p.get("lat")), num(p.get("lon")));
            if (d < best) { best = d; near = p; }
        }
        // Conditions and temperature are fixed values of the places.json entry nearest to lat/lon
        // by great-circle distance, not observed weather as OpenWeatherMap gives; the stored
        // temperature is Celsius and is converted for the units asked.
        double c = num(near.get("temp"));
        String units = q.getOrDefault("units", "");
        double t = units.equals("metric") ? c : units.equals("imperial") ? c * 9 / 5 + 32 : c + 273.15;
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        long day = today.toEpochDay() * 86400;
        double[] sun = sunTimes(lat, lon, today.getDayOfYear());
        // The answer carries only coord, weather, main.temp, dt, sys sunrise and sunset, name and
        // cod; the real response also has fields such as wind, clouds, humidity, pressure and
        // timezone, which this server never sends.
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("coord", Map.of("lat", lat, "lon", lon));
        r.put("weather", List.of(Map.of("main", near.get("main"), "description", near.get("description"))));
        r.put("main", Map.of("temp", Math.round(t * 100) / 100.0));
        r.put("dt", System.currentTimeMillis() / 1000);
        // Sunrise and sunset come from the solar equations for today's UTC date, added to that
        // date's midnight in epoch seconds, rather than from the real service's data.
        r.put("sys", Map.of("sunrise", day + Math.round(sun[0] * 60), "sunset", day + Math.round(sun[1] * 60)));
        r.put("name", near.get("name"));
        r.put("cod", 200);
        send(ex, 200, JSON, Json.write(r));
    }

    /** Great-circle distance in km (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    /**
     * NOAA general solar position equations, zenith 90.833 deg: {sunrise, sunset} in minutes after 00:00 UTC
     * (may be negative or past 1440). Polar night: both at solar noon; polar day: solar noon -/+ 12 h.
     */
    static double[] sunTimes(double lat, double lon, int dayOfYear) {
        double g = 2 * Math.PI / 365 * (dayOfYear - 1);
        double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g) - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g)
                + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double phi = Math.toRadians(lat);
        double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(decl)) - Math.tan(phi) * Math.tan(decl);
        double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosHa))));
        double noon = 720 - 4 * lon - eqTime;
        return new double[]{noon - 4 * ha, noon + 4 * ha};
    }

    /** Copies the data, turning strings that start with "/" under url/img_path/image keys into URLs on this server. */
    private static Object abs(Object v, String origin) {
        if (v instanceof List) { List<Object> l = new ArrayList<>(); for (Object o : (List<?>) v) l.add(abs(o, origin)); return l; }
        if (!(v instanceof Map)) return v;
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
            Object x = e.getValue();
            boolean link = List.of("url", "img_path", "featured_image", "image").contains(e.getKey()) && x instanceof String && ((String) x).startsWith("/");
            m.put((String) e.getKey(), link ? origin + x : abs(x, origin));
        }
        return m;
    }

    private Object read(String file) throws IOException { return Json.parse(Files.readString(data.resolve(file))); }

    private static double num(Object o) { return ((Number) o).doubleValue(); }

    private static String esc(Object o) { return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) q.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException { send(ex, code, type, body.getBytes(StandardCharsets.UTF_8)); }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
