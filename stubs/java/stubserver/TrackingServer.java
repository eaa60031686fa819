/*
 * Stand-in for the fleet-tracking app's server (the real one can't be had here). It serves the app's
 * JSON API under /api on 127.0.0.1 from the plain data file stubs/tracker-data.txt, keeping all changes
 * in memory. Run: java stubs/java/stubserver/TrackingServer.java [dataFile] [port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Stand-in tracking server: Basic-auth JSON API over the users, vehicles, history and messages of a data file. */
public class TrackingServer {

    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final List<String> ALERTS = Arrays.asList("abnormal_gps_alert", "speed_over_alert", "engine_on_alert",
            "station_in_alert", "station_out_alert", "input1_on_alert", "input2_on_alert", "power_on_alert",
            "gps_antenna_connect_alert", "gps_antenna_disconnect_alert");
    static final List<String> FEATURES = Arrays.asList("enable_passenger", "engine_cut", "enable_attendance");
    static final String[] VEHICLE = {"owner", "imei", "plate_no", "data_date", "icon_path", "state", "speed", "heading",
            "gps_status", "fuel_left", "temperature", "input1", "input2", "address", "lat", "lng", "power_status",
            "ext_power", "engine_volt", "dlt_synch", "track3", "track1"};
    static final String[] POINT = {"imei", "gpsdata_id", "data_date", "state", "speed", "heading", "car_status",
            "gps_status", "ext_power_status", "fuel_left", "lat", "lng", "track3"};
    static final String[] MESSAGE = {"owner", "imei", "msg", "event_time", "send_time"};
    static final List<String> INTS = Arrays.asList("speed", "heading", "diff_minute", "gpsdata_id");
    static final List<String> NUMS = Arrays.asList("lat", "lng", "ext_power", "engine_volt");

    /** A user of the data file with its options, device tokens and messages. */
    static class User {
        String password;
        Map<String, String> alerts = new LinkedHashMap<>();
        Map<String, String> features = new LinkedHashMap<>();
        Set<String> tokens = new LinkedHashSet<>();
        List<Map<String, String>> messages = new ArrayList<>();
    }

    /** A failed request: replied as code 0 with this reason. */
    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;

        Fail(String reason) {
            super(reason);
        }
    }

    private final HttpServer server;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> vehicles = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> points = new HashMap<>();
    private final List<String> commands = new ArrayList<>();
    private double fuelPrice;

    private TrackingServer(int port, String dataFile) throws IOException {
        load(dataFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api", this::handle);
        server.start();
    }

    /** Loads the data file and starts serving on 127.0.0.1:port. */
    public static TrackingServer start(int port, String dataFile) throws IOException {
        return new TrackingServer(port, dataFile);
    }

    /** Stops serving at once. */
    public void stop() {
        server.stop(0);
    }

    /** The device tokens the user has now. */
    public synchronized Set<String> tokens(String user) {
        User u = users.get(user);
        return u == null ? new LinkedHashSet<>() : new LinkedHashSet<>(u.tokens);
    }

    public static void main(String[] args) throws IOException {
        String file = args.length > 0 ? args[0] : "stubs/tracker-data.txt";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8099;
        start(port, file);
        System.out.println("Stand-in tracking server on http://127.0.0.1:" + port + "/api (data " + file + ")");
    }

    private void load(String dataFile) throws IOException {
        LocalDateTime now = LocalDateTime.now().withNano(0);
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            String[] rest = Arrays.copyOfRange(f, 1, f.length);
            switch (f[0]) {
                case "price":
                    fuelPrice = Double.parseDouble(f[1]);
                    break;
                case "user":
                    User u = new User();
                    u.password = f[2];
                    for (int i = 0; i < FEATURES.size(); i++) u.features.put(FEATURES.get(i), f[3 + i]);
                    for (int i = 0; i < ALERTS.size(); i++) u.alerts.put(ALERTS.get(i), f[6 + i]);
                    users.put(f[1], u);
                    break;
                case "vehicle":
                    Map<String, String> v = record(VEHICLE, rest);
                    String d = v.get("data_date");
                    if (d.startsWith("now-")) v.put("data_date", now.minusMinutes(Long.parseLong(d.substring(4))).format(FMT));
                    vehicles.put(v.get("imei"), v);
                    break;
                case "point":
                    Map<String, String> p = record(POINT, rest);
                    points.computeIfAbsent(p.get("imei"), k -> new ArrayList<>()).add(p);
                    break;
                case "message":
                    Map<String, String> m = record(MESSAGE, rest);
                    users.get(m.get("owner")).messages.add(m);
                    break;
                default:
                    throw new IOException("Unknown record kind in " + dataFile + ": " + line);
            }
        }
        for (List<Map<String, String>> list : points.values()) list.sort((a, b) -> a.get("data_date").compareTo(b.get("data_date")));
    }

    private static Map<String, String> record(String[] columns, String[] fields) throws IOException {
        if (fields.length != columns.length) throw new IOException("Expected " + columns.length + " fields: " + String.join("|", fields));
        Map<String, String> r = new LinkedHashMap<>();
        for (int i = 0; i < columns.length; i++) r.put(columns[i], fields[i].equals("-") ? null : fields[i]);
        return r;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Map<String, Object> reply;
        try {
            String user = authUser(ex.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                status = 401;
                throw new Fail("Unauthorized");
            }
            Map<String, String> in = query(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                in.putAll(parseJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            String login = in.get("login");
            if (login != null && !login.isEmpty() && !login.equals(user)) throw new Fail("login does not match the signed-in user");
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath().replaceFirst("^/api", "").replaceFirst("/$", "");
            reply = route(route, user, users.get(user), in);
            if (reply == null) {
                status = 404;
                throw new Fail("No such call: " + route);
            }
            reply.put("code", 1);
        } catch (Fail e) {
            reply = fail(e.getMessage());
        } catch (RuntimeException e) {
            reply = fail("Bad request: " + e.getMessage());
        }
        byte[] body = json(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, Object> fail(String reason) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", 0);
        r.put("message", reason);
        r.put("msg", reason);
        return r;
    }

    /** The user named by a valid Basic auth header, or null. */
    private String authUser(String header) {
        if (header == null || !header.trim().regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            String pair = new String(Base64.getMimeDecoder().decode(header.trim().substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon < 0) return null;
            User u = users.get(pair.substring(0, colon));
            return u != null && u.password.equals(pair.substring(colon + 1)) ? pair.substring(0, colon) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Map<String, Object> route(String route, String name, User user, Map<String, String> in) throws Fail {
        Map<String, Object> r = new LinkedHashMap<>();
        switch (route) {
            case "POST /mobile-login":
                if (!name.equals(in.get("username")) || !user.password.equals(in.get("password"))) throw new Fail("Invalid username or password");
                r.put("alert_option", new LinkedHashMap<String, Object>(user.alerts));
                r.put("feature_option", new LinkedHashMap<String, Object>(user.features));
                return r;
            case "POST /mobile/android/token-add":
                user.tokens.add(need(in, "reg_id"));
                return r;
            case "POST /mobile/android/token-remove":
                user.tokens.remove(need(in, "reg_id"));
                return r;
            case "POST /mobile/android/pref":
                String key = need(in, "key"), value = need(in, "value");
                if (!key.endsWith("_alert")) throw new Fail("Unknown key: " + key);
                if (!value.equals("1") && !value.equals("0")) throw new Fail("value must be 1 or 0");
                user.alerts.put(key, value);
                return r;
            case "GET /mobile/current":
                String kw = in.getOrDefault("kw", "").toLowerCase(Locale.ROOT);
                List<Object> list = new ArrayList<>();
                for (Map<String, String> v : vehicles.values()) {
                    if (!v.get("owner").equals(name)) continue;
                    if (!kw.isEmpty() && !v.get("plate_no").toLowerCase(Locale.ROOT).contains(kw) && !v.get("imei").contains(kw)) continue;
                    Map<String, String> row = new LinkedHashMap<>(v);
                    row.remove("owner");
                    LocalDateTime at = LocalDateTime.parse(v.get("data_date"), FMT);
                    row.put("diff_minute", String.valueOf(Duration.between(at, LocalDateTime.now()).toMinutes()));
                    list.add(typed(row));
                }
                r.put("locations_count", list.size());
                r.put("locations", list);
                return r;
            case "GET /mobile/history-devices":
                List<Object> devices = new ArrayList<>();
                for (Map<String, String> v : vehicles.values()) {
                    if (!v.get("owner").equals(name)) continue;
                    Map<String, Object> d = new LinkedHashMap<String, Object>(v);
                    d.keySet().retainAll(Arrays.asList("imei", "plate_no"));
                    devices.add(d);
                }
                r.put("devices", devices);
                return r;
            case "GET /mobile/history":
                history(r, ownVehicle(name, in), in);
                return r;
            case "GET /mobile/android/notification":
                List<Object> messages = new ArrayList<>();
                for (Map<String, String> m : user.messages) {
                    Map<String, Object> o = new LinkedHashMap<String, Object>(m);
                    o.remove("owner");
                    o.put("plate_no", vehicles.containsKey(m.get("imei")) ? vehicles.get(m.get("imei")).get("plate_no") : "");
                    messages.add(o);
                }
                r.put("msg_count", messages.size());
                r.put("messages", messages);
                return r;
            case "POST /mobile/engine-cut":
                Map<String, String> v = ownVehicle(name, in);
                String state = need(in, "state");
                if (!state.equals("1") && !state.equals("0")) throw new Fail("state must be 1 or 0");
                commands.add(LocalDateTime.now().format(FMT) + " " + name + " " + v.get("imei") + " engine-cut=" + state);
                r.put("message", v.get("plate_no") + ":");
                return r;
            default:
                return null;
        }
    }

    private static String need(Map<String, String> in, String key) throws Fail {
        String v = in.get(key);
        if (v == null || v.isEmpty()) throw new Fail("Missing " + key);
        return v;
    }

    private Map<String, String> ownVehicle(String name, Map<String, String> in) throws Fail {
        String imei = need(in, "imei");
        Map<String, String> v = vehicles.get(imei);
        if (v == null || !v.get("owner").equals(name)) throw new Fail("Device " + imei + " is not yours");
        return v;
    }

    /** Fills r with the vehicle's points in the inclusive range and their run/start/park, distance and fuel totals. */
    private void history(Map<String, Object> r, Map<String, String> v, Map<String, String> in) throws Fail {
        String from, to, st = in.get("stime"), et = in.get("etime");
        try {
            from = LocalDateTime.parse(need(in, "sdate") + " " + (st == null || st.isEmpty() ? "00:00" : st) + ":00", FMT).format(FMT);
            to = LocalDateTime.parse(need(in, "edate") + " " + (et == null || et.isEmpty() ? "23:59" : et) + ":59", FMT).format(FMT);
        } catch (java.time.DateTimeException e) {
            throw new Fail("Bad date or time: " + e.getMessage());
        }
        List<Map<String, String>> got = new ArrayList<>();
        for (Map<String, String> p : points.getOrDefault(v.get("imei"), new ArrayList<>())) {
            String d = p.get("data_date");
            if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0) got.add(p);
        }
        long run = 0, start = 0, park = 0;
        double km = 0, litres = 0;
        for (int i = 1; i < got.size(); i++) {
            Map<String, String> a = got.get(i - 1), b = got.get(i);
            long s = Duration.between(LocalDateTime.parse(a.get("data_date"), FMT), LocalDateTime.parse(b.get("data_date"), FMT)).getSeconds();
            if (!"1".equals(a.get("state"))) park += s;
            else if (Integer.parseInt(a.get("speed")) > 0) run += s;
            else start += s;
            km += haversine(a, b);
            if (a.get("fuel_left") != null && b.get("fuel_left") != null) {
                litres += Math.max(0, Double.parseDouble(a.get("fuel_left")) - Double.parseDouble(b.get("fuel_left")));
            }
        }
        String fuel = String.format(Locale.ROOT, "%.2f", litres);
        r.put("run_time", hms(run));
        r.put("start_time", hms(start));
        r.put("park_time", hms(park));
        r.put("distance", String.format(Locale.ROOT, "%.2f", km));
        r.put("fuel_litre", fuel);
        r.put("fuel_cost", String.format(Locale.ROOT, "%.2f", Double.parseDouble(fuel) * fuelPrice));
        List<Object> list = new ArrayList<>();
        for (Map<String, String> p : got) {
            Map<String, String> row = new LinkedHashMap<>(p);
            row.remove("imei");
            list.add(typed(row));
        }
        r.put("locations", list);
    }

    private static double haversine(Map<String, String> a, Map<String, String> b) {
        double lat1 = Math.toRadians(Double.parseDouble(a.get("lat"))), lat2 = Math.toRadians(Double.parseDouble(b.get("lat")));
        double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(b.get("lng")) - Double.parseDouble(a.get("lng")));
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.sqrt(h));
    }

    private static String hms(long s) {
        return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** A record with its int and number columns turned into numbers (null stays null). */
    private static Map<String, Object> typed(Map<String, String> row) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : row.entrySet()) {
            String v = e.getValue();
            if (v != null && INTS.contains(e.getKey())) o.put(e.getKey(), Long.parseLong(v));
            else if (v != null && NUMS.contains(e.getKey())) o.put(e.getKey(), new BigDecimal(v));
            else o.put(e.getKey(), v);
        }
        return o;
    }

    /** Parses "?&a=1&b=" tolerantly: empty parts are skipped, values URL-decoded when they can be. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            q.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    /** Parses a flat JSON object of string, number, boolean or null values into strings (null stays null). */
    static Map<String, String> parseJson(String s) {
        Map<String, String> m = new HashMap<>();
        int[] at = {skip(s, 0)};
        if (s.trim().isEmpty()) return m;
        expect(s, at, '{');
        if (s.charAt(at[0]) == '}') return m;
        while (true) {
            String key = string(s, at);
            expect(s, at, ':');
            String value;
            if (s.charAt(at[0]) == '"') {
                value = string(s, at);
            } else {
                int end = at[0];
                while (end < s.length() && ",}".indexOf(s.charAt(end)) < 0) end++;
                value = s.substring(at[0], end).trim();
                if (value.isEmpty()) throw new IllegalArgumentException("Bad JSON value for " + key);
                if (value.equals("null")) value = null;
                at[0] = end;
            }
            m.put(key, value);
            at[0] = skip(s, at[0]);
            if (at[0] < s.length() && s.charAt(at[0]) == ',') {
                at[0] = skip(s, at[0] + 1);
                continue;
            }
            expect(s, at, '}');
            return m;
        }
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static void expect(String s, int[] at, char c) {
        if (at[0] >= s.length() || s.charAt(at[0]) != c) throw new IllegalArgumentException("Bad JSON body: expected " + c);
        at[0] = skip(s, at[0] + 1);
    }

    private static String string(String s, int[] at) {
        if (at[0] >= s.length() || s.charAt(at[0]) != '"') throw new IllegalArgumentException("Bad JSON body: expected a string");
        StringBuilder b = new StringBuilder();
        int i = at[0] + 1;
        while (i < s.length() && s.charAt(i) != '"') {
            char c = s.charAt(i++);
            if (c == '\\' && i < s.length()) {
                char e = s.charAt(i++);
                if (e == 'u' && i + 4 <= s.length()) {
                    c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                    i += 4;
                } else {
                    int k = "bfnrt".indexOf(e);
                    c = k >= 0 ? "\b\f\n\r\t".charAt(k) : e;
                }
            }
            b.append(c);
        }
        if (i >= s.length()) throw new IllegalArgumentException("Bad JSON body: unterminated string");
        at[0] = skip(s, i + 1);
        return b.toString();
    }

    /** Writes maps, lists, strings, numbers and null as JSON. */
    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof BigDecimal) return ((BigDecimal) o).toPlainString();
        if (o instanceof Number) return o.toString();
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            b.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (b.length() > 1) b.append(',');
                b.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return b.append('}').toString();
        }
        if (o instanceof List) {
            b.append('[');
            for (Object e : (List<?>) o) b.append(b.length() > 1 ? "," : "").append(json(e));
            return b.append(']').toString();
        }
        b.append('"');
        for (char c : o.toString().toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
