/*
 * Stand-in for the IPTV middleware and the BSS billing server, for local runs and tests.
 *
 * The two real servers cannot be had, so this small HTTP server answers the calls the app makes
 * (see shared/API.md) on 127.0.0.1, from one in-memory state seeded from stubs/seed.json
 * (override with -Dstub.seed=PATH). Middleware calls live under /appserver/rest/, BSS calls
 * under /coms/. Parameters arrive as request headers. Every answer is HTTP 200; the outcome is
 * in the JSON status object.
 */
package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StubServer {

    private static final String MW_PREFIX = "/appserver/rest/";
    private static final String BSS_PREFIX = "/coms/";

    private static StubServer instance;

    private final HttpServer server;

    // State; every access holds the lock of this instance.
    private final Map<String, String> passwords = new LinkedHashMap<String, String>();
    private final Map<String, String> sessions = new LinkedHashMap<String, String>();
    private final List<Pack> catalogue = new ArrayList<Pack>();
    private final List<Subscriber> subscribers = new ArrayList<Subscriber>();

    /** A catalogue price pack. */
    private static final class Pack {
        int id;
        String code;
        String desc;
        double value;
        JSONArray packages;
        Set<String> serviceTypes = new HashSet<String>();
    }

    /** A price pack held by a subscriber, pending (staging) or active. */
    private static final class Entry {
        Pack pack;
        String status;
        long requestReceivedTime;
        String startDate;
    }

    private static final class Subscriber {
        String code;
        String caf;
        String firstName;
        String lastName;
        String contactNo;
        JSONArray devices;
        List<Entry> staging = new ArrayList<Entry>();
        List<Entry> active = new ArrayList<Entry>();
    }

    /** Thrown by a handler to answer with a failure status. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private StubServer() throws Exception {
        load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        }));
        server.start();
    }

    /** Starts the server once per class loader and returns the running instance. */
    public static synchronized StubServer start() {
        if (instance == null) {
            try {
                instance = new StubServer();
            } catch (Exception e) {
                throw new IllegalStateException("stub server failed to start: " + e, e);
            }
        }
        return instance;
    }

    public String middlewareUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + MW_PREFIX;
    }

    public String bssUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BSS_PREFIX;
    }

    /** Drops all state and sessions and reseeds from the data file. */
    public synchronized void reset() {
        try {
            load();
        } catch (Exception e) {
            throw new IllegalStateException("stub seed failed to load: " + e, e);
        }
    }

    public synchronized boolean hasSession(String sessionId) {
        return sessions.containsKey(sessionId);
    }

    public synchronized boolean hasStaging(String subscriberCode, String pricePackageId) {
        Subscriber s = findSubscriber(subscriberCode, "");
        return s != null && findEntry(s.staging, parseInt(pricePackageId, -1)) != null;
    }

    public synchronized boolean hasActive(String subscriberCode, String pricePackageId) {
        Subscriber s = findSubscriber(subscriberCode, "");
        return s != null && findEntry(s.active, parseInt(pricePackageId, -1)) != null;
    }

    // ------------------------------------------------------------------ seed

    private synchronized void load() throws Exception {
        String path = System.getProperty("stub.seed", "stubs/seed.json");
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        passwords.clear();
        sessions.clear();
        catalogue.clear();
        subscribers.clear();

        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            passwords.put(u.getString("username"), u.getString("password"));
        }

        JSONArray packs = seed.getJSONArray("catalogue");
        for (int i = 0; i < packs.length(); i++) {
            JSONObject o = packs.getJSONObject(i);
            Pack p = new Pack();
            p.id = o.getInt("pricePackId");
            p.code = o.getString("pricePackCode");
            p.desc = o.getString("pricePackDesc");
            p.value = o.getDouble("pricePackValue");
            p.packages = o.optJSONArray("packages");
            if (p.packages == null) {
                p.packages = new JSONArray();
            }
            for (int k = 0; k < p.packages.length(); k++) {
                p.serviceTypes.add(p.packages.getJSONObject(k).getString("serviceType").toUpperCase(Locale.US));
            }
            catalogue.add(p);
        }

        JSONArray subs = seed.getJSONArray("subscribers");
        for (int i = 0; i < subs.length(); i++) {
            JSONObject o = subs.getJSONObject(i);
            Subscriber s = new Subscriber();
            s.code = o.getString("subscriberCode");
            s.caf = o.getString("cafNumber");
            s.firstName = o.optString("firstName", "");
            s.lastName = o.optString("lastName", "");
            s.contactNo = o.optString("contactNo", "");
            s.devices = o.optJSONArray("subscriberDevices");
            if (s.devices == null) {
                s.devices = new JSONArray();
            }
            JSONArray staging = o.optJSONArray("staging");
            for (int k = 0; staging != null && k < staging.length(); k++) {
                JSONObject e = staging.getJSONObject(k);
                Entry entry = newEntry(seedPack(e), e.optString("subscriptionStatus", "PENDING"));
                entry.requestReceivedTime = e.getLong("requestReceivedTime");
                s.staging.add(entry);
            }
            JSONArray active = o.optJSONArray("active");
            for (int k = 0; active != null && k < active.length(); k++) {
                JSONObject e = active.getJSONObject(k);
                Entry entry = newEntry(seedPack(e), e.optString("subscriptionStatus", "ACTIVE"));
                entry.startDate = e.getString("startDate");
                s.active.add(entry);
            }
            subscribers.add(s);
        }
    }

    private Pack seedPack(JSONObject entry) throws Exception {
        int id = entry.getInt("pricePackageId");
        for (Pack p : catalogue) {
            if (p.id == id) {
                return p;
            }
        }
        throw new IllegalStateException("seed: pricePackageId " + id + " is not in the catalogue");
    }

    private static Entry newEntry(Pack p, String status) {
        Entry e = new Entry();
        e.pack = p;
        e.status = status;
        return e;
    }

    // ------------------------------------------------------------------ routing

    private void serve(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            Headers h = exchange.getRequestHeaders();
            String body = readBody(exchange.getRequestBody());
            synchronized (this) {
                if (path.startsWith(MW_PREFIX)) {
                    answer = middleware(path.substring(MW_PREFIX.length()), h, body);
                } else if (path.startsWith(BSS_PREFIX)) {
                    answer = bss(path.substring(BSS_PREFIX.length()), body);
                } else {
                    answer = status("404", "Unknown path " + path);
                }
            }
        } catch (Exception e) {
            answer = status("500", "Stub error: " + e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private JSONObject middleware(String rest, Headers h, String body) throws Exception {
        try {
            if (rest.equals("iptv/partnerUserAuth")) {
                return login(h);
            }
            if (rest.equals("iptv/partnerUserChangePassword")) {
                return changePassword(h);
            }
            if (rest.equals("iptv/package/purchased")) {
                checkSession(null, h);
                return purchased(h, body);
            }
            if (rest.equals("iptv/package/disconnect")) {
                checkSession(null, h);
                return disconnect(h, body);
            }
            // {sid}/operation: the session id is the first path segment
            int slash = rest.indexOf('/');
            if (slash >= 0) {
                String sid = rest.substring(0, slash);
                String op = rest.substring(slash);
                if (op.equals("/fetchStagingSubscriptions")) {
                    checkSession(sid, h);
                    return list(h, true);
                }
                if (op.equals("/subscriptionsDetails")) {
                    checkSession(sid, h);
                    return list(h, false);
                }
                if (op.equals("/cancelStagingSubscriptions")) {
                    checkSession(sid, h);
                    return cancel(h);
                }
                if (op.equals("/all/packages")) {
                    checkSession(sid, h);
                    return allPackages(h);
                }
            }
            throw new Failure("404", "Unknown path " + rest);
        } catch (Failure f) {
            return status(f.code, f.getMessage());
        }
    }

    private void checkSession(String pathSid, Headers h) throws Failure {
        String headerSid = header(h, "session_id");
        boolean ok = pathSid != null || !headerSid.isEmpty();
        if (pathSid != null && !sessions.containsKey(pathSid)) {
            ok = false;
        }
        if (!headerSid.isEmpty() && !sessions.containsKey(headerSid)) {
            ok = false;
        }
        if (!ok) {
            throw new Failure("401", "Invalid or expired session");
        }
    }

    // ------------------------------------------------------------------ middleware calls

    private JSONObject login(Headers h) throws Exception {
        String user = header(h, "username");
        String password = header(h, "password");
        if (!passwords.containsKey(user) || !passwords.get(user).equals(password)) {
            throw new Failure("401", "Invalid username or password");
        }
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, user);
        JSONObject answer = status("200", "Login successful");
        answer.put("sessionId", sid);
        return answer;
    }

    private JSONObject changePassword(Headers h) throws Exception {
        String user = header(h, "username");
        String password = header(h, "password");
        String newPassword = header(h, "newpassword");
        if (!passwords.containsKey(user) || !passwords.get(user).equals(password)) {
            throw new Failure("401", "Invalid username or password");
        }
        if (newPassword.isEmpty()) {
            throw new Failure("400", "New password is required");
        }
        passwords.put(user, newPassword);
        return status("200", "Password changed successfully");
    }

    /**
     * Pending (staging) or active list, filtered by code and CAF number (case-insensitive prefix,
     * so a search can list several subscribers) and service type, paged.
     */
    private JSONObject list(Headers h, boolean staging) throws Exception {
        String code = header(h, "subscriber_code");
        String caf = header(h, "caf_number");
        String serviceType = header(h, "service_type");
        JSONArray rows = new JSONArray();
        for (Subscriber s : subscribers) {
            if (!code.isEmpty() && !s.code.toUpperCase(Locale.US).startsWith(code.toUpperCase(Locale.US))) {
                continue;
            }
            if (!caf.isEmpty() && !s.caf.toUpperCase(Locale.US).startsWith(caf.toUpperCase(Locale.US))) {
                continue;
            }
            List<Entry> packs = new ArrayList<Entry>();
            for (Entry e : staging ? s.staging : s.active) {
                if (matchesServiceType(e.pack, serviceType)) {
                    packs.add(e);
                }
            }
            // A subscriber with no active pack is still found by a plain lookup of its whole code
            // or CAF number (Purchase).
            boolean keepEmpty = !staging && serviceType.isEmpty()
                    && (s.code.equalsIgnoreCase(code) || s.caf.equalsIgnoreCase(caf));
            if (packs.isEmpty() && !keepEmpty) {
                continue;
            }
            rows.put(subscriberJson(s, packs, staging));
        }
        JSONObject answer = status("200", "Success");
        answer.put(staging ? "stagingSubscriptions" : "subscriptions", page(rows, h));
        return answer;
    }

    private JSONObject cancel(Headers h) throws Exception {
        Subscriber s = requireSubscriber(header(h, "subscriber_code"));
        int id = parseInt(header(h, "price_package_id"), -1);
        Entry e = findEntry(s.staging, id);
        if (e == null) {
            throw new Failure("404", "No pending request for price pack " + header(h, "price_package_id"));
        }
        s.staging.remove(e);
        return status("200", "Pending request cancelled");
    }

    private JSONObject allPackages(Headers h) throws Exception {
        String serviceType = header(h, "service_type");
        JSONArray packs = new JSONArray();
        for (Pack p : catalogue) {
            if (matchesServiceType(p, serviceType)) {
                JSONObject o = new JSONObject();
                o.put("pricePackId", p.id);
                o.put("pricePackCode", p.code);
                o.put("pricePackDesc", p.desc);
                o.put("pricePackValue", p.value);
                o.put("packages", p.packages);
                packs.put(o);
            }
        }
        JSONObject answer = status("200", "Success");
        answer.put("pricePack", page(packs, h));
        return answer;
    }

    /** Makes catalogue packs active for the subscriber, dropping matching pending requests. */
    private JSONObject purchased(Headers h, String body) throws Exception {
        Subscriber s = requireSubscriber(header(h, "subscriber_code"));
        List<Pack> packs = new ArrayList<Pack>();
        for (String code : bodyPackCodes(body)) {
            Pack p = findPack(code);
            if (p == null) {
                throw new Failure("404", "Unknown price pack " + code);
            }
            if (findEntry(s.active, p.id) != null || packs.contains(p)) {
                throw new Failure("409", "Price pack " + code + " is already active");
            }
            packs.add(p);
        }
        for (Pack p : packs) {
            activate(s, p);
        }
        return status("200", "Package purchased successfully");
    }

    private JSONObject disconnect(Headers h, String body) throws Exception {
        Subscriber s = requireSubscriber(header(h, "subscriber_code"));
        List<Entry> drop = new ArrayList<Entry>();
        for (String code : bodyPackCodes(body)) {
            Entry found = null;
            for (Entry e : s.active) {
                if (e.pack.code.equalsIgnoreCase(code)) {
                    found = e;
                }
            }
            if (found == null) {
                throw new Failure("404", "Price pack " + code + " is not active");
            }
            drop.add(found);
        }
        s.active.removeAll(drop);
        return status("202", "Package disconnected");
    }

    /** The pricePackCode values of the {"pricePack":[...]} body; at least one. */
    private static List<String> bodyPackCodes(String body) throws Exception {
        JSONArray items = body.trim().isEmpty() ? null : new JSONObject(body).optJSONArray("pricePack");
        if (items == null || items.length() == 0) {
            throw new Failure("400", "No price pack given");
        }
        List<String> codes = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            codes.add(items.getJSONObject(i).optString("pricePackCode", "").trim());
        }
        return codes;
    }

    // ------------------------------------------------------------------ BSS calls

    private JSONObject bss(String op, String body) throws Exception {
        try {
            JSONObject req = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            Subscriber s = findSubscriber(req.optString("Subscriber Code", "").trim(), "");
            if (s == null) {
                throw new Failure("404", "Subscriber not found");
            }
            if (op.equals("activateAlaCartePackage")) {
                // LTV: the app tells the middleware nothing more, so activate here.
                List<Pack> packs = new ArrayList<Pack>();
                for (String code : codes(req.optString("Package Codes", ""))) {
                    Pack p = packForActivation(s, code);
                    if (findEntry(s.active, p.id) != null || packs.contains(p)) {
                        throw new Failure("409", "Package " + code + " is already active");
                    }
                    packs.add(p);
                }
                for (Pack p : packs) {
                    activate(s, p);
                }
            } else if (op.equals("deActivateAlaCartePackage")) {
                // LTV: the app tells the middleware nothing more, so deactivate here.
                List<Entry> drop = new ArrayList<Entry>();
                for (String code : codes(req.optString("Package Codes", ""))) {
                    drop.add(activeByCode(s, code));
                }
                s.active.removeAll(drop);
            } else if (op.equals("vodService")) {
                // VOD billing only: the app follows with iptv/package/purchased.
                for (String code : codes(req.optString("Package Name", ""))) {
                    Pack p = packForActivation(s, code);
                    if (findEntry(s.active, p.id) != null) {
                        throw new Failure("409", "Package " + code + " is already active");
                    }
                }
            } else if (op.equals("deactivatevodService")) {
                // VOD billing only: the app follows with iptv/package/disconnect.
                for (String code : codes(req.optString("Package Name", ""))) {
                    activeByCode(s, code);
                }
            } else {
                throw new Failure("404", "Unknown operation " + op);
            }
            return bssStatus("200", "Success");
        } catch (Failure f) {
            return bssStatus(f.code, f.getMessage());
        }
    }

    private static List<String> codes(String value) throws Failure {
        List<String> codes = new ArrayList<String>();
        for (String c : value.split(",")) {
            if (!c.trim().isEmpty()) {
                codes.add(c.trim());
            }
        }
        if (codes.isEmpty()) {
            throw new Failure("400", "No package code given");
        }
        return codes;
    }

    /** A price pack code or package code: the subscriber's pending pack first, then the catalogue. */
    private Pack packForActivation(Subscriber s, String code) throws Failure {
        for (Entry e : s.staging) {
            if (holdsCode(e.pack, code)) {
                return e.pack;
            }
        }
        for (Pack p : catalogue) {
            if (holdsCode(p, code)) {
                return p;
            }
        }
        throw new Failure("404", "Unknown package " + code);
    }

    private Entry activeByCode(Subscriber s, String code) throws Failure {
        for (Entry e : s.active) {
            if (holdsCode(e.pack, code)) {
                return e;
            }
        }
        throw new Failure("404", "Package " + code + " is not active");
    }

    private static boolean holdsCode(Pack p, String code) {
        if (p.code.equalsIgnoreCase(code)) {
            return true;
        }
        for (int k = 0; k < p.packages.length(); k++) {
            if (p.packages.optJSONObject(k).optString("packageCode", "").equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ helpers

    private void activate(Subscriber s, Pack p) {
        Entry pending = findEntry(s.staging, p.id);
        if (pending != null) {
            s.staging.remove(pending);
        }
        Entry e = newEntry(p, "ACTIVE");
        e.startDate = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US).format(new Date());
        s.active.add(e);
    }

    private Subscriber findSubscriber(String code, String caf) {
        for (Subscriber s : subscribers) {
            if ((!code.isEmpty() && s.code.equalsIgnoreCase(code)) || (!caf.isEmpty() && s.caf.equalsIgnoreCase(caf))) {
                return s;
            }
        }
        return null;
    }

    private Subscriber requireSubscriber(String code) throws Failure {
        Subscriber s = findSubscriber(code, "");
        if (s == null) {
            throw new Failure("404", "Subscriber " + code + " not found");
        }
        return s;
    }

    private Pack findPack(String code) {
        for (Pack p : catalogue) {
            if (p.code.equalsIgnoreCase(code)) {
                return p;
            }
        }
        return null;
    }

    private static Entry findEntry(List<Entry> entries, int pricePackageId) {
        for (Entry e : entries) {
            if (e.pack.id == pricePackageId) {
                return e;
            }
        }
        return null;
    }

    /** Blank matches all; VOD also matches CATCHUP (the app's VOD tab is "VOD and Catch-up"). */
    private static boolean matchesServiceType(Pack p, String serviceType) {
        if (serviceType.isEmpty()) {
            return true;
        }
        String type = serviceType.toUpperCase(Locale.US);
        return p.serviceTypes.contains(type) || (type.equals("VOD") && p.serviceTypes.contains("CATCHUP"));
    }

    private static JSONObject subscriberJson(Subscriber s, List<Entry> packs, boolean staging) throws Exception {
        JSONObject o = new JSONObject();
        o.put("subscriberCode", s.code);
        o.put("cafNumber", s.caf);
        o.put("firstName", s.firstName);
        o.put("lastName", s.lastName);
        o.put("contactNo", s.contactNo);
        o.put("subscriberDevices", s.devices);
        JSONArray list = new JSONArray();
        for (Entry e : packs) {
            JSONObject p = new JSONObject();
            p.put("pricePackageId", e.pack.id);
            p.put("pricePackageCode", e.pack.code);
            p.put("pricePackageName", e.pack.desc);
            p.put("pricePackValue", e.pack.value);
            p.put("subscriptionStatus", e.status);
            if (staging) {
                p.put("requestReceivedTime", e.requestReceivedTime);
            } else {
                p.put("startDate", e.startDate);
            }
            p.put("packageList", e.pack.packages);
            list.put(p);
        }
        // The app also reads these at subscriber level; they are those of the first pack.
        if (!packs.isEmpty()) {
            Pack first = packs.get(0).pack;
            o.put("pricePackageCode", first.code);
            o.put("pricePackageName", first.desc);
            o.put("pricePackValue", first.value);
        }
        o.put("pricePackagesList", list);
        return o;
    }

    /** Rows offset .. offset+max_limit-1; a missing or non-positive max_limit means no limit. */
    private static JSONArray page(JSONArray rows, Headers h) throws Exception {
        int offset = Math.max(0, parseInt(header(h, "offset"), 0));
        int limit = parseInt(header(h, "max_limit"), 0);
        JSONArray out = new JSONArray();
        for (int i = offset; i < rows.length() && (limit <= 0 || out.length() < limit); i++) {
            out.put(rows.get(i));
        }
        return out;
    }

    private static String header(Headers h, String name) {
        String v = h.getFirst(name);
        return v == null ? "" : v.trim();
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JSONObject status(String code, String message) {
        try {
            JSONObject st = new JSONObject();
            st.put("statusCode", code);
            st.put("statusMessage", message);
            JSONObject o = new JSONObject();
            o.put("responseStatus", st);
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject bssStatus(String code, String message) throws Exception {
        JSONObject st = new JSONObject();
        st.put("Status Code", code);
        st.put("Status Message", message);
        JSONObject o = new JSONObject();
        o.put("Response Status", st);
        return o;
    }
}
