/*
 * Parses the request body and then the query string as form fields, the query winning on a
 * repeated key, and answers under the server's lock, so the test helpers that read or change the
 * same Data cannot interleave with a request. An /api/ call passes through three stages in api:
 * calls needing no session, then calls needing a login_token and distributor_id that match a
 * stored session, then calls that also need a retailer_id owned by that distributor. Refusals come
 * back as HTTP 200 with the status in the JSON code field, while an unmatched path gets HTTP 404.
 * New distributors, retailers and sessions take an id one above the largest present, and reset
 * reloads the seed and clears OTPs and crash reports.
 */
package stubs;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the distributor server and the service host, which can't be had here: a small
 * in-memory HTTP server on 127.0.0.1. Under /api/ it serves the calls of the app's ApiInterface
 * (form posts, JSON replies in snake_case); under /service/ it serves Config/app and takes
 * Diag/log. A fresh server holds what stub-seed.json states; every answer is computed from the
 * current state. OTPs are printed to the console in place of an SMS. Google id tokens are not
 * verified: their payload is decoded for the email and name.
 */
public class StubServer {
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).serializeNulls().create();
    private static final int OTP_TTL_SECONDS = 60;

    static class District {
        int id;
        String name;
    }

    static class State {
        int id;
        String name;
        List<District> districts = new ArrayList<>();
    }

    static class Distributor {
        int id;
        String firstName = "";
        String lastName = "";
        String businessName = "";
        String mobile = "";
        String email = "";
        String address = "";
        int cityId;
        int stateId;
        String pincode = "";
        String password;
        String referral = "";
        int keys;
    }

    static class Retailer {
        int id;
        int distributorId;
        String shopName = "";
        String firstName = "";
        String lastName = "";
        String mobile = "";
        String email = "";
        String address = "";
        String pincode = "";
        int cityId;
        int stateId;
        String gstNo = "";
        String addedDate = "";
        String password = "";
        int loginKey;
        int usedKey;
        int loginKeyIphone;
        int loginKeyTv;
        String status = "1";
    }

    static class Device {
        int retailerId;
        String custId;
        String model;
        String addedDate;
    }

    static class Transfer {
        int distributorId;
        int retailerId;
        String retailerName;
        String date;
        int keys;
        String price;
    }

    static class Session {
        int id;
        int distributorId;
        String token;
        String deviceLabel;
        String createdAt;
    }

    /** Everything the server holds; a fresh one is read from stub-seed.json. */
    static class Data {
        List<State> states = new ArrayList<>();
        List<Distributor> distributors = new ArrayList<>();
        List<Retailer> retailers = new ArrayList<>();
        List<Device> devices = new ArrayList<>();
        List<Transfer> transfers = new ArrayList<>();
        List<Session> sessions = new ArrayList<>();
        JsonObject settings = new JsonObject();
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String[]> otps = new HashMap<>();
    private final List<String> crashReports = new ArrayList<>();
    private Data data;

    private StubServer(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 takes a free one. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public void stop() {
        http.stop(0);
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public String serviceUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/service/";
    }

    /** Back to what a fresh server holds. */
    public synchronized void reset() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stub-seed.json")) {
            data = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        }
        otps.clear();
        crashReports.clear();
    }

    /** Sets one remote-config setting (a string, number or map) that Config/app serves. */
    public synchronized void setting(String key, Object value) {
        data.settings.add(key, GSON.toJsonTree(value));
    }

    /** Enrols a device under a retailer, as the retailer's own app would. */
    public synchronized void addDevice(int retailerId, String custId, String model) {
        Device d = new Device();
        d.retailerId = retailerId;
        d.custId = custId;
        d.model = model;
        d.addedDate = LocalDate.now().toString();
        data.devices.add(d);
    }

    /** The last OTP sent to this mobile, as its SMS would show it. */
    public synchronized String lastOtp(String mobile) {
        String[] otp = otps.get(mobile);
        return otp == null ? null : otp[0];
    }

    public synchronized List<String> crashReports() {
        return new ArrayList<>(crashReports);
    }

    public synchronized int distributorKeys(String mobile) {
        Distributor d = distributorBy(mobile, null);
        return d == null ? -1 : d.keys;
    }

    // -------------------- HTTP --------------------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> f = parseForm(body);
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) f.putAll(parseForm(query));
        Object reply;
        byte[] out;
        synchronized (this) {
            if (path.equals("/api/") || path.equals("/api")) {
                reply = obj("code", 200, "message", "ok");
            } else if (path.startsWith("/api/")) {
                reply = api(path.substring(5), f);
            } else if (path.equals("/service/Config/app")) {
                reply = obj("settings", data.settings);
            } else if (path.equals("/service/Diag/log") && ex.getRequestMethod().equals("POST")) {
                crashReports.add(body);
                reply = obj("code", 200);
            } else {
                reply = null;
            }
            out = (reply == null ? "{\"code\":404,\"message\":\"Not found\"}" : GSON.toJson(reply))
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> status(String code, String message) {
        return obj("code", code, "message", message);
    }

    private static int intOf(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static String str(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? "" : v.trim();
    }

    // -------------------- API --------------------

    private Object api(String call, Map<String, String> f) {
        switch (call) {
            case "geo_states": return geo(data.states);
            case "geo_cities": {
                State s = state(intOf(str(f, "state_id")));
                return geo(s == null ? new ArrayList<>() : s.districts);
            }
            case "login_distributor": {
                Distributor d = distributorBy(str(f, "mobile"), null);
                if (d == null || d.password == null || !d.password.equals(str(f, "password"))) {
                    return status("401", "Wrong mobile number or password");
                }
                return login(d, str(f, "device_label"), false);
            }
            case "distributor_request_otp": return requestOtp(str(f, "mobile"));
            case "distributor_verify_otp": return verifyOtp(f);
            case "distributor_google": return google(f);
            case "register_distributor": return register(f);
            default:
        }
        Distributor d = authorised(f);
        if (d == null) return status("401", "Session expired. Please log in again.");
        switch (call) {
            case "distributor_retailers": {
                List<Object> rows = new ArrayList<>();
                for (Retailer r : data.retailers) if (r.distributorId == d.id) rows.add(retailerJson(r));
                return obj("retailer", rows);
            }
            case "add_retailer": return saveRetailer(d, null, f);
            case "distributor_key_transfers": return transfers(d, str(f, "from_date"), str(f, "to_date"));
            case "distributor_sessions": return sessions(d, str(f, "device_label"));
            case "distributor_logout_session": {
                Session s = null;
                for (Session x : data.sessions) if (x.id == intOf(str(f, "session_id")) && x.distributorId == d.id) s = x;
                if (s == null) return status("404", "No such session");
                data.sessions.remove(s);
                return status("200", "Device logged out");
            }
            default:
        }
        Retailer r = retailer(d, intOf(str(f, "retailer_id")));
        if (r == null) return status("404", "Retailer not found");
        switch (call) {
            case "edit_retailer": return saveRetailer(d, r, f);
            case "retailer_status": {
                String st = str(f, "status");
                if (!st.equals("0") && !st.equals("1")) return status("406", "Unknown status");
                r.status = st;
                return status("200", st.equals("1") ? "Retailer activated" : "Retailer blocked");
            }
            case "add_key_retailer": return addKeys(d, r, str(f, "keys"), str(f, "price"));
            case "withdraw_key_retailer": {
                int keys = intOf(str(f, "keys"));
                if (keys <= 0) return status("406", "Enter a number of keys");
                if (keys > r.loginKey) return status("406", "The retailer holds only " + r.loginKey + " keys");
                r.loginKey -= keys;
                d.keys += keys;
                return status("200", keys + " keys reclaimed");
            }
            case "retailer_devices": {
                List<Object> rows = new ArrayList<>();
                for (Device x : data.devices) {
                    if (x.retailerId == r.id) rows.add(obj("cust_id", x.custId, "model", x.model, "added_date", x.addedDate));
                }
                return obj("code", 200, "devices", rows);
            }
            default:
                return null;
        }
    }

    private static List<Object> geo(List<?> items) {
        List<Object> out = new ArrayList<>();
        for (Object o : items) {
            JsonObject j = GSON.toJsonTree(o).getAsJsonObject();
            out.add(obj("id", j.get("id").getAsInt(), "name", j.get("name").getAsString()));
        }
        return out;
    }

    private State state(int id) {
        for (State s : data.states) if (s.id == id) return s;
        return null;
    }

    private String districtName(int stateId, int cityId) {
        State s = state(stateId);
        if (s != null) for (District c : s.districts) if (c.id == cityId) return c.name;
        return null;
    }

    private Distributor distributorBy(String mobile, String email) {
        for (Distributor d : data.distributors) {
            if (mobile != null && mobile.equals(d.mobile)) return d;
            if (email != null && email.equalsIgnoreCase(d.email)) return d;
        }
        return null;
    }

    private Distributor authorised(Map<String, String> f) {
        String token = str(f, "login_token");
        for (Session s : data.sessions) {
            if (s.token.equals(token) && s.distributorId == intOf(str(f, "distributor_id"))) {
                for (Distributor d : data.distributors) if (d.id == s.distributorId) return d;
            }
        }
        return null;
    }

    private Retailer retailer(Distributor d, int id) {
        for (Retailer r : data.retailers) if (r.id == id && r.distributorId == d.id) return r;
        return null;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    private Distributor newDistributor() {
        Distributor d = new Distributor();
        for (Distributor x : data.distributors) d.id = Math.max(d.id, x.id);
        d.id++;
        return d;
    }

    /** Whether a login may make a new distributor: the remote config's app_self_register is "1". */
    private boolean selfRegister() {
        JsonElement v = data.settings.get("app_self_register");
        return v != null && v.isJsonPrimitive() && v.getAsString().equals("1");
    }

    /**
     * Opens a session with a fresh token and answers as every login call does. A new distributor
     * is kept, with a session, only while self-registration is on; otherwise the answer names it
     * as new, with no token, and nothing is stored.
     */
    private Object login(Distributor d, String deviceLabel, boolean isNew) {
        String token = "";
        if (!isNew || selfRegister()) {
            if (isNew) data.distributors.add(d);
            Session s = new Session();
            for (Session x : data.sessions) s.id = Math.max(s.id, x.id);
            s.id++;
            s.distributorId = d.id;
            s.token = UUID.randomUUID().toString();
            s.deviceLabel = deviceLabel;
            s.createdAt = now();
            data.sessions.add(s);
            token = s.token;
        }
        Map<String, Object> user = obj("id", String.valueOf(d.id), "first_name", d.firstName, "last_name", d.lastName,
                "mobile", d.mobile, "email", d.email, "address", d.address, "login_token", token,
                "login_key", String.valueOf(d.keys), "profile_image", "");
        List<Object> users = new ArrayList<>();
        users.add(user);
        return obj("code", 200, "message", "Login successful", "user", users, "is_new", isNew);
    }

    private Object requestOtp(String mobile) {
        if (!mobile.matches("\\d{10}")) return obj("ok", false, "code", 400, "message", "Enter a valid mobile number");
        String code = String.format("%06d", random.nextInt(1000000));
        otps.put(mobile, new String[]{code, String.valueOf(System.currentTimeMillis() + OTP_TTL_SECONDS * 1000L)});
        System.out.println("[stub SMS] OTP for +91 " + mobile + ": " + code);
        return obj("ok", true, "code", 200, "ttl", OTP_TTL_SECONDS, "message", "OTP sent");
    }

    private Object verifyOtp(Map<String, String> f) {
        String mobile = str(f, "mobile");
        String[] otp = otps.get(mobile);
        if (otp == null || !otp[0].equals(str(f, "otp")) || System.currentTimeMillis() > Long.parseLong(otp[1])) {
            return status("401", "Wrong or expired OTP");
        }
        otps.remove(mobile);
        Distributor d = distributorBy(mobile, null);
        boolean isNew = d == null;
        if (isNew) {
            d = newDistributor();
            d.mobile = mobile;
            d.referral = str(f, "referral");
        }
        return login(d, str(f, "device_label"), isNew);
    }

    private Object google(Map<String, String> f) {
        JsonObject claims;
        try {
            String payload = str(f, "id_token").split("\\.")[1];
            claims = GSON.fromJson(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8), JsonObject.class);
        } catch (Exception e) {
            claims = null;
        }
        if (claims == null || !claims.has("email")) return status("401", "Invalid Google token");
        String email = claims.get("email").getAsString();
        Distributor d = distributorBy(null, email);
        boolean isNew = d == null;
        if (isNew) {
            d = newDistributor();
            d.email = email;
            String name = claims.has("name") ? claims.get("name").getAsString().trim() : "";
            int space = name.indexOf(' ');
            d.firstName = space < 0 ? name : name.substring(0, space);
            d.lastName = space < 0 ? "" : name.substring(space + 1);
        }
        return login(d, str(f, "device_label"), isNew);
    }

    private Object register(Map<String, String> f) {
        if (distributorBy(str(f, "mobile"), null) != null) return status("403", "This mobile number is already registered");
        if (distributorBy(null, str(f, "email")) != null) return status("406", "This email is already registered");
        int stateId = intOf(str(f, "state_id"));
        int cityId = intOf(str(f, "city_id"));
        if (districtName(stateId, cityId) == null) return status("407", "Choose a valid state and district");
        Distributor d = newDistributor();
        String name = str(f, "name");
        int space = name.indexOf(' ');
        d.firstName = space < 0 ? name : name.substring(0, space);
        d.lastName = space < 0 ? "" : name.substring(space + 1).trim();
        d.businessName = str(f, "business_name");
        d.email = str(f, "email");
        d.mobile = str(f, "mobile");
        d.address = str(f, "address");
        d.stateId = stateId;
        d.cityId = cityId;
        d.pincode = str(f, "pincode");
        d.password = str(f, "password");
        data.distributors.add(d);
        return status("200", "Registration successful");
    }

    private Map<String, Object> retailerJson(Retailer r) {
        String city = districtName(r.stateId, r.cityId);
        State s = state(r.stateId);
        return obj("id", String.valueOf(r.id), "shop_name", r.shopName, "first_name", r.firstName,
                "last_name", r.lastName, "mobile", r.mobile, "email", r.email, "address", r.address,
                "pincode", r.pincode, "city_name", city == null ? "" : city, "state_name", s == null ? "" : s.name,
                "gst_no", r.gstNo, "added_date", r.addedDate, "login_key", String.valueOf(r.loginKey),
                "used_key", String.valueOf(r.usedKey), "login_key_iphone", String.valueOf(r.loginKeyIphone),
                "login_key_tv", String.valueOf(r.loginKeyTv), "status", r.status);
    }

    /** Adds a retailer when r is null, else edits r; a mobile number belongs to one retailer. */
    private Object saveRetailer(Distributor d, Retailer r, Map<String, String> f) {
        String mobile = str(f, "mobile");
        if (str(f, "first_name").isEmpty()) return status("406", "First name is required");
        if (!mobile.matches("\\d{10}")) return status("406", "Enter a valid 10-digit mobile number");
        for (Retailer x : data.retailers) {
            if (x != r && x.mobile.equals(mobile)) return status("403", "A retailer with this mobile number already exists");
        }
        boolean isAdd = r == null;
        if (isAdd) {
            r = new Retailer();
            for (Retailer x : data.retailers) r.id = Math.max(r.id, x.id);
            r.id++;
            r.distributorId = d.id;
            r.addedDate = LocalDate.now().toString();
            r.stateId = intOf(str(f, "state_id"));
            r.cityId = intOf(str(f, "city_id"));
            r.pincode = str(f, "pincode");
            r.gstNo = str(f, "gst_no");
            r.password = str(f, "password");
            data.retailers.add(r);
        }
        r.shopName = str(f, "shop_name");
        r.firstName = str(f, "first_name");
        r.lastName = str(f, "last_name");
        r.mobile = mobile;
        r.email = str(f, "email");
        r.address = str(f, "address");
        return status("200", isAdd ? "Retailer added" : "Retailer updated");
    }

    /** Moves keys from the distributor's balance to the retailer and records the transfer. */
    private Object addKeys(Distributor d, Retailer r, String keysText, String price) {
        int keys = intOf(keysText);
        if (keys <= 0) return status("406", "Enter a number of keys");
        if (keys > d.keys) return status("406", "Not enough keys: your balance is " + d.keys);
        d.keys -= keys;
        r.loginKey += keys;
        Transfer t = new Transfer();
        t.distributorId = d.id;
        t.retailerId = r.id;
        t.retailerName = r.shopName.isEmpty() ? (r.firstName + " " + r.lastName).trim() : r.shopName;
        t.date = LocalDate.now().toString();
        t.keys = keys;
        t.price = price;
        data.transfers.add(t);
        return status("200", keys + " keys added to " + t.retailerName);
    }

    /** The distributor's transfers, newest first, with from/to (yyyy-MM-dd) bounds when given. */
    private Object transfers(Distributor d, String from, String to) {
        List<Object> rows = new ArrayList<>();
        for (int i = data.transfers.size() - 1; i >= 0; i--) {
            Transfer t = data.transfers.get(i);
            if (t.distributorId != d.id) continue;
            if (!from.isEmpty() && t.date.compareTo(from) < 0) continue;
            if (!to.isEmpty() && t.date.compareTo(to) > 0) continue;
            rows.add(obj("date", t.date, "retailer_name", t.retailerName, "keys", String.valueOf(t.keys), "price", t.price));
        }
        return obj("history", rows);
    }

    private Object sessions(Distributor d, String deviceLabel) {
        List<Object> rows = new ArrayList<>();
        for (Session s : data.sessions) {
            if (s.distributorId == d.id) {
                rows.add(obj("id", s.id, "device_label", s.deviceLabel, "created_at", s.createdAt,
                        "current", deviceLabel.equals(s.deviceLabel)));
            }
        }
        return obj("code", 200, "devices", rows);
    }
}
