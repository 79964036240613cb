// Stand-in for the app's REST server (api.evstation.example), written from the app's callers
// (LanlaVio_2, SolroVan_2 and the CF* models): it keeps users, tokens, sessions, wallets, cards,
// favourites, comments and invites in memory, starts from the seed data /standin/seed.json and
// computes each answer from the request. It commands no charging station. Card charges (a session
// paid by card, a wallet top-up) are billing and answer unpaid: they are declined, unless tests
// switch the private static field `paid` on (by reflection).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StandInServer implements HttpHandler {

    private static final long UNIT = 100000000L;          // amounts travel as integers x 10^8
    private static final long TOKEN_LIFETIME = 3600;        // seconds
    private static final long MAX_RESERVATION = 30 * UNIT;  // a wallet session reserves at most 30.00
    private static volatile boolean paid = false;           // billing answers unpaid; only tests switch it

    private HttpServer server;
    private ExecutorService executor;
    private String base;

    // Seed data that does not change while the server runs.
    private JSONObject seed;
    private JSONObject partners;
    private JSONObject tariffs;
    private JSONObject states;
    // State kept while the server runs (seeded, then changed by requests).
    private List<JSONObject> locations;
    private List<JSONObject> users;
    private List<JSONObject> wallets;
    private List<JSONObject> cards;
    private List<JSONObject> transactions;
    private List<JSONObject> reservations;
    private List<JSONObject> sessions;
    private List<JSONObject> invites;
    private List<JSONObject> comments;
    private List<JSONObject> checkins;
    private List<JSONObject> reports = new ArrayList<JSONObject>();
    private List<JSONObject> messages = new ArrayList<JSONObject>();
    private List<JSONObject> registrationInvites = new ArrayList<JSONObject>();
    private List<JSONObject> devices = new ArrayList<JSONObject>();
    private Map<String, String[]> accessTokens = new HashMap<String, String[]>();
    private Map<String, String> refreshTokens = new HashMap<String, String>();
    private Map<String, String> codes = new HashMap<String, String>();
    private Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    private int seq = 100;

    /** Starts the server on 127.0.0.1 on a free port. */
    public static StandInServer start() throws IOException {
        return start(0);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer s = new StandInServer();
        s.load();
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/", s);
        s.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-server");
                t.setDaemon(true);
                return t;
            }
        });
        s.server.setExecutor(s.executor);
        s.server.start();
        s.base = "http://127.0.0.1:" + s.server.getAddress().getPort() + "/";
        return s;
    }

    /** "http://127.0.0.1:<port>/" */
    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    /** Starts again from the seed data, keeping its address (the host does this between runs). */
    public synchronized void reset() throws IOException {
        load();
        reports.clear();
        messages.clear();
        registrationInvites.clear();
        devices.clear();
        accessTokens.clear();
        refreshTokens.clear();
        codes.clear();
        avatars.clear();
        seq = 100;
    }

    /** The code that verification/mobile "sends" for an e-mail and mobile number: four digits. */
    public static String verificationCode(String email, String mobile) {
        int h = ((email == null ? "" : email.toLowerCase(Locale.ROOT)) + "|" + mobile).hashCode();
        return String.format(Locale.ROOT, "%04d", Math.abs(h % 10000));
    }

    /*** seed ***/

    private void load() throws IOException {
        InputStream in = StandInServer.class.getResourceAsStream("/standin/seed.json");
        if (in == null) throw new IOException("/standin/seed.json is not on the class path");
        try {
            seed = new JSONObject(new String(readAll(in), "UTF-8"));
            partners = seed.getJSONObject("partners");
            tariffs = seed.getJSONObject("tariffs");
            states = seed.getJSONObject("states");
            locations = list(seed, "locations");
            users = list(seed, "users");
            wallets = list(seed, "wallets");
            cards = list(seed, "cards");
            transactions = list(seed, "transactions");
            reservations = list(seed, "reservations");
            sessions = list(seed, "sessions");
            invites = list(seed, "invites");
            comments = list(seed, "comments");
            checkins = list(seed, "checkins");
        } catch (JSONException e) {
            throw new IOException("bad seed data: " + e.getMessage());
        } finally {
            in.close();
        }
    }

    private static List<JSONObject> list(JSONObject o, String key) throws JSONException {
        List<JSONObject> l = new ArrayList<JSONObject>();
        JSONArray a = o.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    /*** HTTP ***/

    private static class ApiError extends Exception {
        final int status;
        boolean oauth;              // the OAuth client reads error_description
        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A reply that is not JSON (images, pages). */
    private static class Raw {
        final String type;
        final byte[] bytes;
        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** One request: method, path segments after the prefix, query, body and the caller. */
    private static class Req {
        String method;
        String[] segs;
        String[] args;
        Map<String, String> query = new LinkedHashMap<String, String>();
        byte[] body;
        String contentType;
        List<String> authorization;

        boolean is(String m, String pattern) {
            String[] p = pattern.split("/");
            if (!method.equals(m) || p.length != segs.length) return false;
            List<String> a = new ArrayList<String>();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("*")) a.add(segs[i]);
                else if (!p[i].equals(segs[i])) return false;
            }
            args = a.toArray(new String[0]);
            return true;
        }

        String q(String key) {
            return query.get(key);
        }

        String text() throws IOException {
            return new String(body, "UTF-8");
        }

        JSONObject json() throws IOException, ApiError {
            String t = text().trim();
            if (t.length() == 0) return new JSONObject();
            try {
                return new JSONObject(t);
            } catch (JSONException e) {
                throw new ApiError(400, "The request body is not a JSON object");
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object reply;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            List<String> segs = new ArrayList<String>();
            for (String s : ex.getRequestURI().getRawPath().split("/")) {
                if (s.length() > 0) segs.add(URLDecoder.decode(s, "UTF-8"));
            }
            r.segs = segs.toArray(new String[0]);
            String rq = ex.getRequestURI().getRawQuery();
            if (rq != null) {
                for (String kv : rq.split("&")) {
                    if (kv.length() == 0) continue;
                    int eq = kv.indexOf('=');
                    String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
                    r.query.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                }
            }
            r.body = readAll(ex.getRequestBody());
            r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
            r.authorization = ex.getRequestHeaders().get("Authorization");
            synchronized (this) {
                reply = route(r);
            }
        } catch (ApiError e) {
            status = e.status;
            reply = error(e.getMessage(), e.oauth);
        } catch (NumberFormatException e) {
            status = 400;
            reply = error("Not a number: " + e.getMessage(), false);
        } catch (Exception e) {
            status = 500;
            reply = error("Server error: " + e, false);
        }
        byte[] bytes;
        String type;
        if (reply instanceof Raw) {
            bytes = ((Raw) reply).bytes;
            type = ((Raw) reply).type;
        } else {
            bytes = reply.toString().getBytes("UTF-8");
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // One request a connection: a restarted stand-in leaves no kept-alive socket behind.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static JSONObject error(String message, boolean oauth) {
        try {
            JSONObject o = new JSONObject().put("error", new JSONObject().put("message", message));
            return oauth ? o.put("error_description", message) : o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /*** routes ***/

    private Object route(Req r) throws Exception {
        String[] s = r.segs;
        if (s.length >= 2 && s[0].equals("images") && r.method.equals("GET")) return image(s[s.length - 1]);
        if (r.is("GET", "avatars/*")) return avatar(r.args[0]);
        if (r.is("GET", "info/terms/*")) return termsPage(r.args[0]);
        if (r.is("GET", "maps/api/place/autocompletewithdetails/json")) return places(r.q("input"));
        if (s.length == 0 || !s[0].equals("v2")) throw new ApiError(404, "Not found: " + r.method + " /" + join(s));
        r.segs = java.util.Arrays.copyOfRange(s, 1, s.length);

        // OAuth, users
        if (r.is("POST", "oauth2/token")) return token(r.json());
        if (r.is("POST", "users/create")) return createUser(r.json());
        if (r.is("POST", "verification/mobile")) return sendCode(r.json());
        if (r.is("GET", "users/me")) return userOut(user(me(r)), null);
        if (r.is("GET", "users/me/friends")) return friends(me(r));
        if (r.is("POST", "users/me/avatar")) return uploadAvatar(me(r), r);
        if (r.is("POST", "users/me/devices")) return addDevice(maybeMe(r), r.json());
        if (r.is("DELETE", "users/me/devices")) return deleteDevice(r.q("token"), r.q("type"));
        if (r.is("POST", "users/changepassword")) return changePassword(me(r), r.json());
        if (r.is("POST", "users/passwordreset")) return resetPassword(r.json());
        if (r.is("PUT", "users/*")) return updateUser(me(r), r.args[0], r.json());
        if (r.is("POST", "contacts/search")) return searchContacts(me(r), r.json());
        if (r.is("POST", "layer/token")) return layerToken(r.json());

        // map and locations
        if (r.is("GET", "map")) return mapLocations(r);
        if (r.is("GET", "map/keytables")) return keytables();
        if (r.is("GET", "map/*")) return locationOut(location(r.args[0]));
        if (r.is("GET", "favorite")) return favourites(me(r));
        if (r.is("POST", "favorite/*")) return favourite(me(r), r.args[0], true);
        if (r.is("DELETE", "favorite/*")) return favourite(me(r), r.args[0], false);
        if (r.is("GET", "locations/reportstatus")) return seed.getJSONArray("report_statuses");
        if (r.is("POST", "locations/*/report")) return report(r.args[0], r.json());
        if (r.is("POST", "locations/*/checkin")) return checkIn(maybeMe(r), r.args[0], r.json());
        if (r.is("GET", "locations/*/checkin")) return checkIns(me(r), r.args[0]);
        if (r.is("GET", "locations/*/charging")) return charging(me(r), r.args[0]);
        if (r.is("GET", "locations/*/comment")) return commentsOf(me(r), r.args[0], r);
        if (r.is("POST", "locations/*/comment")) return addComment(me(r), r.args[0], r.json());
        if (r.is("GET", "partners/info/*")) return partner(r.args[0]);
        if (r.is("GET", "assets/price/equipment/*/connector/*")) { me(r); return price(r.args[0], r.args[1]); }

        // sessions and money
        if (r.is("GET", "sessions")) return listQ(sessionsOf(me(r)), r);
        if (r.is("POST", "sessions")) return createSession(me(r), r.json());
        if (r.is("GET", "sessions/*")) return new JSONObject().put("data", sessionOut(session(me(r), r.args[0])));
        if (r.is("PATCH", "sessions/*")) return stopSession(me(r), r.args[0], r.json());
        if (r.is("GET", "wallets")) return listQ(walletsOf(me(r)), r);
        if (r.is("GET", "wallets/*")) return walletOut(wallet(me(r), r.args[0]));
        if (r.is("PATCH", "wallets/*")) return setDefaultWallet(me(r), r.args[0], r.json());
        if (r.is("POST", "wallets/*")) return addFunds(me(r), r.args[0], r.json());
        if (r.is("GET", "transactions")) return listQ(stripped(transactions, me(r), "user"), r);
        if (r.is("GET", "reservations")) return listQ(stripped(reservations, me(r), "user", "session"), r);
        if (r.is("POST", "payments/token")) return clientToken(me(r), r.json());
        if (r.is("GET", "payments/methods")) return paymentMethods(me(r));
        if (r.is("POST", "payments/methods")) return addCard(me(r), r.json());
        if (r.is("PATCH", "payments/methods")) return setDefaultCard(me(r), r.json());
        if (r.is("DELETE", "payments/methods")) return deleteCard(me(r), r.q("processor"), r.q("token"));

        // social and information
        if (r.is("GET", "invites")) return receivedInvites(me(r));
        if (r.is("POST", "invites")) return sendInvites(me(r), r.text());
        if (r.is("POST", "invites/registration")) return inviteToRegister(me(r), r.json());
        if (r.is("GET", "invites/*")) return inviteOut(invite(me(r), r.args[0], false), me(r));
        if (r.is("PUT", "invites/*")) return answerInvite(me(r), r.args[0], 20);
        if (r.is("DELETE", "invites/*")) return answerInvite(me(r), r.args[0], 30);
        if (r.is("POST", "info/contactus")) return contactUs(r.json());
        if (r.is("GET", "information")) return information();
        throw new ApiError(404, "Not found: " + r.method + " /v2/" + join(r.segs));
    }

    /*** tokens ***/

    private String maybeMe(Req r) {
        if (r.authorization == null) return null;
        for (String h : r.authorization) {
            if (!h.startsWith("Bearer ")) continue;
            String[] t = accessTokens.get(h.substring(7).trim());
            if (t != null && Long.parseLong(t[1]) > System.currentTimeMillis()) return t[0];
        }
        return null;
    }

    private String me(Req r) throws ApiError {
        String id = maybeMe(r);
        if (id == null) throw new ApiError(401, "Invalid or missing access token");
        return id;
    }

    private JSONObject token(JSONObject b) throws Exception {
        String grant = b.optString("grant_type");
        JSONObject u;
        if (grant.equals("password")) {
            u = userByEmail(b.optString("username"));
            if (u == null || !u.getString("password").equals(b.optString("password")))
                throw oauthError("The e-mail address or the password is wrong");
        } else if (grant.equals("refresh_token")) {
            String id = refreshTokens.remove(b.optString("refresh_token"));
            if (id == null) throw oauthError("The refresh token is invalid or expired");
            u = user(id);
        } else {
            throw oauthError("Unsupported grant type: " + grant);
        }
        String access = newToken();
        String refresh = newToken();
        accessTokens.put(access, new String[] {u.getString("id"), String.valueOf(System.currentTimeMillis() + TOKEN_LIFETIME * 1000)});
        refreshTokens.put(refresh, u.getString("id"));
        u.put("last_login", userDate(new Date()));
        return new JSONObject().put("access_token", access).put("token_type", "Bearer")
                .put("refresh_token", refresh).put("expires_in", TOKEN_LIFETIME);
    }

    private static ApiError oauthError(String message) {
        ApiError e = new ApiError(400, message);
        e.oauth = true;
        return e;
    }

    private String newToken() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    private JSONObject layerToken(JSONObject b) throws Exception {
        String nonce = b.optString("nonce", null);
        String userId = b.optString("user_id", null);
        if (nonce == null || userId == null) throw new ApiError(400, "nonce and user_id are required");
        String text = "{\"nonce\":" + JSONObject.quote(nonce) + ",\"user_id\":" + JSONObject.quote(userId) + "}";
        return new JSONObject().put("token", base64(text.getBytes("UTF-8")));
    }

    private static String base64(byte[] data) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16 | (i + 1 < data.length ? (data[i + 1] & 0xff) << 8 : 0)
                    | (i + 2 < data.length ? data[i + 2] & 0xff : 0);
            sb.append(abc.charAt(n >> 18 & 63)).append(abc.charAt(n >> 12 & 63));
            sb.append(i + 1 < data.length ? abc.charAt(n >> 6 & 63) : '=');
            sb.append(i + 2 < data.length ? abc.charAt(n & 63) : '=');
        }
        return sb.toString();
    }

    /*** users ***/

    private JSONObject user(String id) throws ApiError {
        for (JSONObject u : users) if (u.optString("id").equals(id)) return u;
        throw new ApiError(404, "Unknown user: " + id);
    }

    private JSONObject userByEmail(String email) {
        for (JSONObject u : users) if (u.optString("email").equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private JSONObject userOut(JSONObject u, String viewer) throws Exception {
        String id = u.getString("id");
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", (u.optString("first_name") + " " + u.optString("last_name")).trim());
        o.put("first_name", u.opt("first_name"));
        o.put("last_name", u.opt("last_name"));
        o.put("email", u.opt("email"));
        o.put("mobile", u.isNull("mobile") ? null : u.opt("mobile"));
        o.put("avatar", u.isNull("avatar") ? null : abs(u.getString("avatar")));
        o.put("public_profile", u.optBoolean("public_profile"));
        o.put("account_id", "ACC-" + id);
        o.put("vehicles", new JSONArray());
        o.put("privilege", new JSONObject().put("access_ams", false).put("login", true));
        o.put("created", u.opt("created"));
        o.put("updated", u.has("updated") ? u.opt("updated") : u.opt("created"));
        o.put("last_login", u.has("last_login") ? u.opt("last_login") : u.opt("created"));
        int pending = 0;
        for (JSONObject i : invites) if (i.getString("to").equals(id) && i.getInt("status") == 10) pending++;
        o.put("friends_invites", String.valueOf(pending));
        if (viewer != null && !viewer.equals(id)) o.put("friend_status", friendStatus(viewer, id));
        return o;
    }

    /** "20" for friends, else the status of the latest invite the viewer sent, else null. */
    private String friendStatus(String viewer, String other) throws Exception {
        if (contains(user(viewer).getJSONArray("friends"), other)) return "20";
        String status = null;
        for (JSONObject i : invites) {
            if (i.getString("from").equals(viewer) && i.getString("to").equals(other)) status = String.valueOf(i.getInt("status"));
        }
        return status;
    }

    private JSONObject sendCode(JSONObject b) throws Exception {
        String mobile = b.optString("mobile").trim();
        if (mobile.length() == 0) throw new ApiError(400, "A mobile number is required");
        String email = b.optString("email", "");
        // No text message goes out in this stub: the code is printed to standard output and kept
        // in codes under the lower-cased e-mail, a bar and the mobile number, where createUser and
        // updateUser check it. Because it comes from verificationCode, tests can compute the same
        // four digits.
        String code = verificationCode(email, mobile);
        codes.put(email.toLowerCase(Locale.ROOT) + "|" + mobile, code);
        System.out.println("[standin] verification code for " + mobile + ": " + code);
        return new JSONObject().put("message", "A verification code was sent to " + mobile);
    }

    private void checkCode(String email, String mobile, String code) throws ApiError {
        String sent = codes.get(email.toLowerCase(Locale.ROOT) + "|" + mobile);
        if (sent == null) throw new ApiError(400, "Ask for a verification code for " + mobile + " first");
        if (!sent.equals(code)) throw new ApiError(400, "The verification code is wrong");
    }

    private JSONObject createUser(JSONObject b) throws Exception {
        String email = b.optString("email").trim();
        String password = b.optString("password");
        if (b.optString("first_name").trim().length() == 0 || b.optString("last_name").trim().length() == 0)
            throw new ApiError(400, "First and last name are required");
        if (!email.contains("@")) throw new ApiError(400, "A valid e-mail address is required");
        if (password.length() < 6) throw new ApiError(400, "The password needs at least 6 characters");
        if (userByEmail(email) != null) throw new ApiError(409, "A user with this e-mail address already exists");
        String mobile = b.optString("mobile").trim();
        if (mobile.length() > 0) checkCode(email, mobile, b.optString("code"));
        JSONObject u = new JSONObject();
        u.put("id", "U" + (++seq));
        u.put("first_name", b.optString("first_name").trim());
        u.put("last_name", b.optString("last_name").trim());
        u.put("email", email);
        u.put("password", password);
        u.put("mobile", mobile.length() > 0 ? mobile : JSONObject.NULL);
        u.put("country", b.optString("country", ""));
        u.put("public_profile", truthy(b.opt("public_profile")));
        u.put("avatar", JSONObject.NULL);
        u.put("created", userDate(new Date()));
        u.put("friends", new JSONArray());
        u.put("favorites", new JSONArray());
        users.add(u);
        return userOut(u, null);
    }

    private JSONObject updateUser(String me, String id, JSONObject b) throws Exception {
        if (!id.equals(me) && !id.equals("me")) throw new ApiError(403, "You can only change your own profile");
        JSONObject u = user(me);
        String email = b.optString("email", u.getString("email")).trim();
        JSONObject other = userByEmail(email);
        if (!email.contains("@")) throw new ApiError(400, "A valid e-mail address is required");
        if (other != null && other != u) throw new ApiError(409, "A user with this e-mail address already exists");
        String mobile = b.isNull("mobile") ? "" : b.optString("mobile").trim();
        if (mobile.length() > 0 && !mobile.equals(u.optString("mobile"))) checkCode(email, mobile, b.optString("code"));
        if (b.has("first_name")) u.put("first_name", b.optString("first_name").trim());
        if (b.has("last_name")) u.put("last_name", b.optString("last_name").trim());
        if (b.has("country")) u.put("country", b.optString("country"));
        if (b.has("public_profile")) u.put("public_profile", truthy(b.opt("public_profile")));
        u.put("email", email);
        u.put("mobile", mobile.length() > 0 ? mobile : JSONObject.NULL);
        u.put("updated", userDate(new Date()));
        return userOut(u, null);
    }

    private JSONArray friends(String me) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray ids = user(me).getJSONArray("friends");
        for (int i = 0; i < ids.length(); i++) out.put(userOut(user(ids.getString(i)), me));
        return out;
    }

    private JSONObject uploadAvatar(String me, Req r) throws Exception {
        byte[] image = multipartFile(r, "filename");
        if (image == null || image.length == 0) throw new ApiError(400, "The multipart part \"filename\" with the image is missing");
        JSONObject u = user(me);
        String name = me + "-" + (++seq) + ".png";
        avatars.put(name, image);
        u.put("avatar", "avatars/" + name);
        return new JSONObject().put("avatar", abs(u.getString("avatar")));
    }

    private Object avatar(String name) throws ApiError {
        byte[] b = avatars.get(name);
        if (b == null) throw new ApiError(404, "No such avatar");
        boolean png = b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
        return new Raw(png ? "image/png" : "image/jpeg", b);
    }

    /** The bytes of the named part of a multipart/form-data body, or null. */
    private static byte[] multipartFile(Req r, String part) throws IOException {
        if (r.contentType == null || !r.contentType.contains("boundary=")) return null;
        String boundary = r.contentType.substring(r.contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
        byte[] b = r.body;
        int pos = indexOf(b, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2;
            int headerEnd = indexOf(b, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            int next = indexOf(b, delim, start);
            if (headerEnd < 0 || next < 0) return null;
            String headers = new String(b, start, headerEnd - start, "ISO-8859-1");
            if (headers.contains("name=\"" + part + "\"")) {
                int end = next - 2;  // the CRLF before the delimiter
                byte[] out = new byte[Math.max(0, end - headerEnd - 4)];
                System.arraycopy(b, headerEnd + 4, out, 0, out.length);
                return out;
            }
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = from; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    private JSONObject changePassword(String me, JSONObject b) throws Exception {
        JSONObject u = user(me);
        if (!u.getString("password").equals(b.optString("password_old"))) throw new ApiError(400, "The current password is wrong");
        if (b.optString("password").length() < 6) throw new ApiError(400, "The new password needs at least 6 characters");
        u.put("password", b.getString("password"));
        u.put("updated", userDate(new Date()));
        return new JSONObject().put("message", "The password was changed");
    }

    private JSONObject resetPassword(JSONObject b) throws Exception {
        JSONObject u = userByEmail(b.optString("email"));
        if (u == null) throw new ApiError(404, "No user with this e-mail address");
        // Sends nothing in this stub: no link or reset token is made and the password stays as it
        // was; only the address is printed.
        System.out.println("[standin] password reset link sent to " + u.getString("email"));
        return new JSONObject().put("message", "A reset link was sent to " + u.getString("email"));
    }

    private JSONObject addDevice(String me, JSONObject b) throws Exception {
        String token = b.optString("token").trim();
        if (token.length() == 0) throw new ApiError(400, "A device token is required");
        deleteDevice(token, null);
        JSONObject d = new JSONObject().put("token", token).put("type", b.optString("type", "android"))
                .put("user", me == null ? JSONObject.NULL : me);
        devices.add(d);
        return d;
    }

    private JSONObject deleteDevice(String token, String type) throws Exception {
        int n = 0;
        for (int i = devices.size() - 1; i >= 0; i--) {
            JSONObject d = devices.get(i);
            if (d.getString("token").equals(token) && (type == null || d.getString("type").equals(type))) {
                devices.remove(i);
                n++;
            }
        }
        return new JSONObject().put("deleted", n);
    }

    private JSONArray searchContacts(String me, JSONObject b) throws Exception {
        String filter = b.optString("filter");
        if (!filter.matches("first_name|last_name|email|mobile")) throw new ApiError(400, "filter must be first_name, last_name, email or mobile");
        String text = b.optString("text").trim().toLowerCase(Locale.ROOT);
        JSONArray out = new JSONArray();
        for (JSONObject u : users) {
            if (u.getString("id").equals(me) || u.isNull(filter)) continue;
            if (u.optString(filter).toLowerCase(Locale.ROOT).contains(text)) out.put(userOut(u, me));
        }
        return out;
    }

    /*** invites ***/

    private JSONArray sendInvites(String me, String body) throws Exception {
        JSONArray ids;
        try {
            ids = new JSONArray(body);
        } catch (JSONException e) {
            throw new ApiError(400, "The body must be a JSON array of user ids");
        }
        for (int i = 0; i < ids.length(); i++) {
            user(ids.getString(i));
            if (ids.getString(i).equals(me)) throw new ApiError(400, "You cannot invite yourself");
        }
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            String to = ids.getString(i);
            String status = friendStatus(me, to);
            if ("20".equals(status) || "10".equals(status)) continue;
            JSONObject inv = new JSONObject().put("token", "inv-" + (++seq)).put("from", me).put("to", to)
                    .put("status", 10).put("ts", isoDate(new Date()));
            invites.add(inv);
            out.put(inviteOut(inv, me));
        }
        return out;
    }

    private JSONArray receivedInvites(String me) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = invites.size() - 1; i >= 0; i--) {
            JSONObject inv = invites.get(i);
            if (inv.getString("to").equals(me) && inv.getInt("status") == 10) out.put(inviteOut(inv, me));
        }
        return out;
    }

    private JSONObject invite(String me, String token, boolean receiverOnly) throws Exception {
        for (JSONObject inv : invites) {
            if (!inv.getString("token").equals(token)) continue;
            if (inv.getString("to").equals(me) || (!receiverOnly && inv.getString("from").equals(me))) return inv;
        }
        throw new ApiError(404, "No such invite");
    }

    /** The invite with the user who sent it. */
    private JSONObject inviteOut(JSONObject inv, String me) throws Exception {
        return new JSONObject().put("ts", inv.get("ts")).put("token", inv.get("token"))
                .put("user", userOut(user(inv.getString("from")), me)).put("status", inv.getInt("status"));
    }

    private JSONObject answerInvite(String me, String token, int status) throws Exception {
        JSONObject inv = invite(me, token, true);
        if (inv.getInt("status") != 10) throw new ApiError(409, "This invite was already answered");
        inv.put("status", status);
        if (status == 20) {
            String from = inv.getString("from");
            if (!contains(user(me).getJSONArray("friends"), from)) user(me).getJSONArray("friends").put(from);
            if (!contains(user(from).getJSONArray("friends"), me)) user(from).getJSONArray("friends").put(me);
        }
        return inviteOut(inv, me);
    }

    private JSONObject inviteToRegister(String me, JSONObject b) throws Exception {
        JSONArray emails = b.optJSONArray("emailList");
        JSONArray mobiles = b.optJSONArray("mobileList");
        int n = (emails == null ? 0 : emails.length()) + (mobiles == null ? 0 : mobiles.length());
        if (n == 0) throw new ApiError(400, "No e-mail address or mobile number to invite");
        registrationInvites.add(new JSONObject().put("from", me).put("emailList", emails).put("mobileList", mobiles)
                .put("created", isoDate(new Date())));
        return new JSONObject().put("invited", n);
    }

    /*** locations ***/

    private JSONObject location(String id) throws ApiError {
        for (JSONObject l : locations) if (l.optString("id").equals(id)) return l;
        throw new ApiError(404, "Unknown location: " + id);
    }

    /** [location, equipment] for an equipment id. */
    private JSONObject[] equipment(String id) throws Exception {
        for (JSONObject l : locations) {
            JSONArray eqs = l.getJSONArray("equipment");
            for (int i = 0; i < eqs.length(); i++) {
                if (eqs.getJSONObject(i).getString("id").equals(id)) return new JSONObject[] {l, eqs.getJSONObject(i)};
            }
        }
        throw new ApiError(404, "Unknown equipment: " + id);
    }

    private static JSONObject socket(JSONObject eq, int connection) throws Exception {
        JSONArray so = eq.getJSONArray("sockets");
        for (int i = 0; i < so.length(); i++) if (so.getJSONObject(i).getInt("connection") == connection) return so.getJSONObject(i);
        throw new ApiError(404, "Unknown connector " + connection + " of equipment " + eq.getString("id"));
    }

    private static String statusLabel(int v) {
        switch (v) {
            case 0: return "Available";
            case 1000: return "Occupied";
            case 2000: return "Reserved";
            case -2000: return "Unavailable";
            case -1000: return "Faulted";
            default: return "Unknown";
        }
    }

    private JSONObject locationOut(JSONObject l) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"id", "title", "address", "description", "tesla", "cpo", "manufacturer", "maintainer"}) o.put(k, l.opt(k));
        o.put("location", new JSONObject().put("lat", l.getDouble("lat")).put("lng", l.getDouble("lng")));
        int trust = l.getInt("trust");
        o.put("trust", new JSONObject().put("label", trust == 20 ? "Verified" : "Not verified").put("value", trust)
                .put("color", trust == 20 ? "#A1B839" : "#92928D"));
        JSONArray images = new JSONArray();
        for (int i = 0; i < l.getJSONArray("images").length(); i++) images.put(abs(l.getJSONArray("images").getString(i)));
        o.put("images", images);
        JSONArray eqs = new JSONArray();
        double maxPower = 0;
        int available = 0, count = 0;
        Set<Integer> all = new HashSet<Integer>();
        for (int i = 0; i < l.getJSONArray("equipment").length(); i++) {
            JSONObject e = l.getJSONArray("equipment").getJSONObject(i);
            JSONObject eo = new JSONObject();
            for (String k : new String[] {"id", "title", "description", "reference", "access", "payment", "activation", "parking"}) eo.put(k, e.opt(k));
            eo.put("address", l.opt("address"));
            eo.put("state", states.getJSONObject(e.getString("state")));
            JSONArray sos = new JSONArray();
            for (int j = 0; j < e.getJSONArray("sockets").length(); j++) {
                JSONObject s = e.getJSONArray("sockets").getJSONObject(j);
                int st = s.getInt("status");
                JSONObject so = new JSONObject();
                for (String k : new String[] {"connection", "socket_type", "current_type", "power", "voltage", "current_max", "reference"}) so.put(k, s.opt(k));
                so.put("status", new JSONObject().put("label", statusLabel(st)).put("value", st));
                so.put("can_charge", e.getString("access").equals("private") ? -1 : (st == 0 ? 1 : 0));
                boolean broken = st == -1000 || st == -2000;
                so.put("state", new JSONObject().put("label", broken ? "Out of order" : "In operation")
                        .put("value", broken ? 30 : 10).put("color", broken ? "#1C2425" : "#A1B839"));
                so.put("tariff", new JSONObject().put("id", s.getString("tariff"))
                        .put("free", tariffs.getJSONObject(s.getString("tariff")).getBoolean("free")));
                sos.put(so);
                maxPower = Math.max(maxPower, s.getDouble("power"));
                if (st == 0) available++;
                all.add(st);
                count++;
            }
            eo.put("sockets", sos);
            eqs.put(eo);
        }
        o.put("equipment", eqs);
        o.put("max_power", maxPower);
        // One available socket makes the location available; otherwise all must agree.
        int status = available > 0 ? 0 : (all.size() == 1 && count > 0 ? all.iterator().next() : -1);
        o.put("status", new JSONObject().put("label", statusLabel(status)).put("value", status));
        return o;
    }

    private JSONArray mapLocations(Req r) throws Exception {
        double[] bounds = numbers(r.q("bounds"));
        double[] near = numbers(r.q("near"));
        String search = r.q("search") == null ? null : r.q("search").trim().toLowerCase(Locale.ROOT);
        final Map<JSONObject, Double> distance = new HashMap<JSONObject, Double>();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject l : locations) {
            double lat = l.getDouble("lat"), lng = l.getDouble("lng");
            if (bounds != null && bounds.length >= 4 && (lng < Math.min(bounds[0], bounds[2]) || lng > Math.max(bounds[0], bounds[2])
                    || lat < Math.min(bounds[1], bounds[3]) || lat > Math.max(bounds[1], bounds[3]))) continue;
            if (near != null && near.length >= 2) {
                double km = km(near[1], near[0], lat, lng);
                if (near.length >= 4 && (km < near[2] || km > near[3])) continue;
                distance.put(l, km);
            }
            if (search != null && search.length() > 0 && !l.getString("title").toLowerCase(Locale.ROOT).contains(search)
                    && !l.getString("address").toLowerCase(Locale.ROOT).contains(search)) continue;
            if (!matchesFilters(l, r)) continue;
            found.add(l);
        }
        if (!distance.isEmpty()) {
            Collections.sort(found, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Double.compare(distance.get(a), distance.get(b));
                }
            });
        }
        int limit = r.q("limit") == null ? -1 : Integer.parseInt(r.q("limit"));
        JSONArray out = new JSONArray();
        for (JSONObject l : found) {
            if (limit > 0 && out.length() >= limit) break;
            out.put(locationOut(l));
        }
        return out;
    }

    /** True when one socket of the location passes every filter parameter given. */
    private boolean matchesFilters(JSONObject l, Req r) throws Exception {
        Set<String> statuses = set(r.q("statuses")), sockets = set(r.q("sockets")), currents = set(r.q("current_type"));
        Set<String> payments = set(r.q("payments")), activations = set(r.q("activations")), access = set(r.q("access"));
        double[] power = numbers(r.q("power"));
        JSONArray eqs = l.getJSONArray("equipment");
        for (int i = 0; i < eqs.length(); i++) {
            JSONObject e = eqs.getJSONObject(i);
            if (access != null && !access.contains(e.getString("access"))) continue;
            if (payments != null && !intersects(payments, e.getJSONArray("payment"))) continue;
            if (activations != null && !intersects(activations, e.getJSONArray("activation"))) continue;
            for (int j = 0; j < e.getJSONArray("sockets").length(); j++) {
                JSONObject s = e.getJSONArray("sockets").getJSONObject(j);
                if (statuses != null && !statuses.contains(String.valueOf(s.getInt("status")))) continue;
                if (sockets != null && !sockets.contains(s.getString("socket_type").toLowerCase(Locale.ROOT))) continue;
                if (currents != null && !currents.contains(s.getString("current_type").toLowerCase(Locale.ROOT))) continue;
                if (power != null && power.length >= 2 && (s.getDouble("power") < power[0] || s.getDouble("power") > power[1])) continue;
                return true;
            }
        }
        return false;
    }

    private static Set<String> set(String csv) {
        if (csv == null || csv.trim().length() == 0) return null;
        Set<String> s = new HashSet<String>();
        for (String v : csv.split(",")) if (v.trim().length() > 0) s.add(v.trim().toLowerCase(Locale.ROOT));
        return s;
    }

    private static boolean intersects(Set<String> s, JSONArray a) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (s.contains(a.getString(i).toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    private static double[] numbers(String csv) throws ApiError {
        if (csv == null || csv.trim().length() == 0) return null;
        String[] p = csv.split(",");
        double[] d = new double[p.length];
        try {
            for (int i = 0; i < p.length; i++) d[i] = Double.parseDouble(p[i].trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Not a list of numbers: " + csv);
        }
        return d;
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject keytables() throws Exception {
        JSONObject k = new JSONObject(seed.getJSONObject("keytables").toString());
        JSONArray data = k.getJSONObject("sockets").getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONArray formats = data.getJSONObject(i).getJSONArray("socket_format");
            for (int j = 0; j < formats.length(); j++) formats.getJSONObject(j).put("image", abs(formats.getJSONObject(j).getString("image")));
        }
        return k;
    }

    private JSONArray favourites(String me) throws Exception {
        JSONArray ids = user(me).getJSONArray("favorites");
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) out.put(locationOut(location(ids.getString(i))));
        return out;
    }

    private JSONObject favourite(String me, String id, boolean add) throws Exception {
        location(id);
        JSONArray ids = user(me).getJSONArray("favorites");
        int at = -1;
        for (int i = 0; i < ids.length(); i++) if (ids.getString(i).equals(id)) at = i;
        if (add && at < 0) ids.put(id);
        if (!add && at < 0) throw new ApiError(404, "This location is not a favourite");
        if (!add) ids.remove(at);
        return new JSONObject().put("favorites", ids);
    }

    private JSONObject report(String id, JSONObject b) throws Exception {
        location(id);
        boolean known = false;
        JSONArray statuses = seed.getJSONArray("report_statuses");
        for (int i = 0; i < statuses.length(); i++) known |= statuses.getJSONObject(i).getString("value").equals(b.optString("status"));
        if (!known) throw new ApiError(400, "Unknown report status: " + b.optString("status"));
        if (b.optString("message").trim().length() == 0) throw new ApiError(400, "A message is required");
        JSONObject rep = new JSONObject().put("location", id).put("status", b.optString("status"))
                .put("message", b.optString("message")).put("email", b.opt("email")).put("created", isoDate(new Date()));
        reports.add(rep);
        return rep;
    }

    private JSONObject checkIn(String me, String id, JSONObject b) throws Exception {
        location(id);
        int status = b.optInt("status", 0);
        if (status != 0 && status != 10 && status != 20 && status != 30) throw new ApiError(400, "status must be 10, 20 or 30");
        JSONObject c = new JSONObject().put("location", id).put("user", me == null ? JSONObject.NULL : me)
                .put("status", status).put("rate", b.optInt("rate", 0)).put("minutes", b.optInt("minutes", 0))
                .put("comment", b.optString("comment", "")).put("created", isoDate(new Date()));
        checkins.add(c);
        return c;
    }

    private JSONArray checkIns(String me, String id) throws Exception {
        location(id);
        JSONArray out = new JSONArray();
        Set<String> seen = new HashSet<String>();
        for (int i = checkins.size() - 1; i >= 0; i--) {
            JSONObject c = checkins.get(i);
            if (!c.getString("location").equals(id) || c.isNull("user") || !seen.add(c.getString("user"))) continue;
            out.put(new JSONObject().put("user", userOut(user(c.getString("user")), me)).put("status", c.get("status"))
                    .put("rate", c.get("rate")).put("minutes", c.get("minutes")).put("comment", c.get("comment"))
                    .put("created", c.get("created")));
        }
        return out;
    }

    private JSONObject charging(String me, String id) throws Exception {
        location(id);
        JSONArray current = new JSONArray(), last = new JSONArray();
        Set<String> seen = new HashSet<String>();
        for (int i = sessions.size() - 1; i >= 0; i--) {
            JSONObject s = sessions.get(i);
            if (s.getString("location").equals(id) && s.getString("status").equals("ACTIVE") && seen.add(s.getString("user")))
                current.put(userOut(user(s.getString("user")), me));
        }
        for (int i = sessions.size() - 1; i >= 0; i--) {
            JSONObject s = sessions.get(i);
            if (s.getString("location").equals(id) && s.getString("status").equals("COMPLETED") && seen.add(s.getString("user")))
                last.put(userOut(user(s.getString("user")), me));
        }
        return new JSONObject().put("current", current).put("last", last);
    }

    private JSONObject commentsOf(String me, String id, Req r) throws Exception {
        location(id);
        int limit = r.q("limit") == null ? 20 : Integer.parseInt(r.q("limit"));
        int page = r.q("page") == null ? 0 : Integer.parseInt(r.q("page"));
        JSONArray data = new JSONArray();
        int skip = page * limit;
        for (int i = comments.size() - 1; i >= 0 && data.length() < limit; i--) {
            JSONObject c = comments.get(i);
            if (!c.getString("location").equals(id) || skip-- > 0) continue;
            data.put(commentOut(c, me));
        }
        return new JSONObject().put("data", data);
    }

    private JSONObject commentOut(JSONObject c, String me) throws Exception {
        return new JSONObject().put("id", c.get("id")).put("location", c.get("location")).put("created", c.get("created"))
                .put("comment", c.get("comment")).put("user", userOut(user(c.getString("user")), me));
    }

    private JSONObject addComment(String me, String id, JSONObject b) throws Exception {
        location(id);
        String text = b.optString("comment").trim();
        if (text.length() == 0) throw new ApiError(400, "The comment is empty");
        JSONObject c = new JSONObject().put("id", "C" + (++seq)).put("location", id).put("user", me)
                .put("comment", text).put("created", isoDate(new Date()));
        comments.add(c);
        return commentOut(c, me);
    }

    private JSONObject partner(String id) throws Exception {
        if (!partners.has(id)) throw new ApiError(404, "Unknown partner: " + id);
        return partners.getJSONObject(id);
    }

    private JSONObject price(String equipmentId, String connector) throws Exception {
        JSONObject s = socket(equipment(equipmentId)[1], Integer.parseInt(connector));
        JSONObject t = tariffs.getJSONObject(s.getString("tariff"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < t.getJSONArray("pricelist").length(); i++) {
            JSONObject p = t.getJSONArray("pricelist").getJSONObject(i);
            list.put(new JSONObject().put("title", p.getString("title")).put("price", p.getDouble("price")));
        }
        return new JSONObject().put("data", new JSONObject().put("tariff_id", s.getString("tariff"))
                .put("currency", t.getString("currency")).put("pricelist", list));
    }

    /** Cost in currency units of a tariff for an amount of energy and time. */
    private double cost(JSONObject tariff, double kwh, double minutes) throws JSONException {
        double c = 0;
        JSONArray list = tariff.getJSONArray("pricelist");
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            String unit = p.getString("unit");
            double n = unit.equals("kwh") ? kwh : unit.equals("minute") ? minutes : unit.equals("hour") ? minutes / 60 : 1;
            c += n * p.getDouble("price");
        }
        return c;
    }

    /*** sessions ***/

    private List<JSONObject> sessionsOf(String me) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject s : sessions) if (s.getString("user").equals(me)) out.add(sessionOut(s));
        return out;
    }

    private JSONObject session(String me, String id) throws Exception {
        for (JSONObject s : sessions) if (s.getString("id").equals(id) && s.getString("user").equals(me)) return s;
        throw new ApiError(404, "Unknown session: " + id);
    }

    private JSONObject sessionOut(JSONObject s) throws Exception {
        JSONObject l = location(s.getString("location"));
        JSONObject o = new JSONObject();
        for (String k : new String[] {"id", "start_datetime", "stop_datetime", "equipment_id", "connector_id", "kwh",
                "total_cost", "currency", "status", "processor", "created", "modified"}) o.put(k, s.opt(k));
        o.put("location", new JSONObject().put("id", l.get("id")).put("title", l.get("title")).put("cpo", l.opt("cpo")));
        return o;
    }

    private JSONObject createSession(String me, JSONObject b) throws Exception {
        JSONObject[] le = equipment(b.optString("equipment_id"));
        JSONObject s = socket(le[1], b.optInt("connector_id", -1));
        if (s.getInt("status") != 0) throw new ApiError(409, "The connector is not available (" + statusLabel(s.getInt("status")) + ")");
        if (le[1].getString("access").equals("private")) throw new ApiError(403, "This charging point is private");
        JSONObject tariff = tariffs.getJSONObject(s.getString("tariff"));
        JSONObject payment = b.optJSONObject("payment");
        String processor = payment == null ? "free" : payment.optString("processor");
        JSONObject data = payment == null ? null : payment.optJSONObject("data");
        JSONObject pd = data == null ? null : data.optJSONObject(processor);
        String id = "S" + (++seq);
        JSONObject session = new JSONObject();
        if (tariff.getBoolean("free")) {
            processor = "free";
        } else if (processor.equals("free")) {
            throw new ApiError(402, "Charging at this connector is not free: choose a payment method");
        } else if (processor.equals("wallet")) {
            JSONObject w = wallet(me, pd == null ? null : pd.optString("id"));
            long hold = Math.min(MAX_RESERVATION, Math.round(cost(tariff, s.getDouble("power"), 60) * UNIT));
            if (available(w) < hold)
                throw new ApiError(402, "The wallet balance does not cover the reservation of " + money(hold) + " " + w.getString("currency"));
            JSONObject res = moneyEntry("R" + (++seq), me, w, hold, "Charging session " + id);
            res.put("label_wallet", w.getString("label")).put("closed", JSONObject.NULL).put("session", id);
            reservations.add(res);
            session.put("wallet", w.getString("id")).put("reservation", res.getString("id"));
        } else if (processor.equals("braintree")) {
            session.put("card", card(me, pd == null ? null : pd.optString("token")).getString("token"));
            chargeCard();
        } else {
            throw new ApiError(400, "Unknown payment processor: " + processor);
        }
        String now = isoDate(new Date());
        session.put("id", id).put("user", me).put("location", le[0].getString("id")).put("equipment_id", le[1].getString("id"))
                .put("connector_id", s.getInt("connection")).put("start_datetime", now).put("stop_datetime", JSONObject.NULL)
                .put("kwh", 0).put("total_cost", 0).put("currency", tariff.getString("currency")).put("status", "ACTIVE")
                .put("processor", processor).put("created", now).put("modified", now);
        sessions.add(session);
        s.put("status", 1000);
        return sessionOut(session);
    }

    private JSONObject stopSession(String me, String id, JSONObject b) throws Exception {
        JSONObject session = session(me, id);
        if (!"COMPLETED".equals(b.optString("status"))) throw new ApiError(400, "Only {\"status\":\"COMPLETED\"} is accepted");
        if (!session.getString("status").equals("ACTIVE")) throw new ApiError(409, "The session is not active");
        JSONObject s = socket(equipment(session.getString("equipment_id"))[1], session.getInt("connector_id"));
        JSONObject tariff = tariffs.getJSONObject(s.getString("tariff"));
        Date now = new Date();
        double minutes = Math.max(0, now.getTime() - parseIso(session.getString("start_datetime")).getTime()) / 60000.0;
        // Energy is not metered in this stub. It is the socket's rated power times the elapsed
        // hours, so a 22 kW socket used for 30 minutes gives 22 × 30 / 60 = 11 kWh.
        double kwh = s.getDouble("power") * minutes / 60;
        double cost = tariff.getBoolean("free") ? 0 : cost(tariff, kwh, minutes);
        session.put("status", "COMPLETED").put("stop_datetime", isoDate(now)).put("modified", isoDate(now))
                .put("kwh", (int) Math.round(kwh)).put("total_cost", (int) Math.round(cost));
        s.put("status", 0);
        if (session.has("wallet")) {
            JSONObject w = wallet(me, session.getString("wallet"));
            long charge = Math.round(cost * UNIT);
            w.put("amount", w.getLong("amount") - charge);
            transactions.add(moneyEntry("T" + (++seq), me, w, -charge, "Charging session " + id));
            for (JSONObject res : reservations) {
                if (res.getString("id").equals(session.getString("reservation"))) res.put("closed", isoDate(now));
            }
        }
        return sessionOut(session);
    }

    /*** wallets and cards ***/

    private List<JSONObject> walletsOf(String me) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject w : wallets) if (w.getString("user").equals(me)) out.add(walletOut(w));
        return out;
    }

    private JSONObject wallet(String me, String id) throws Exception {
        for (JSONObject w : wallets) if (w.getString("id").equals(id) && w.getString("user").equals(me)) return w;
        throw new ApiError(404, "Unknown wallet: " + id);
    }

    private long available(JSONObject w) throws JSONException {
        long held = 0;
        for (JSONObject r : reservations) {
            if (r.getString("ref_wallet").equals(w.getString("id")) && r.isNull("closed")) held += r.getLong("domestic_amount");
        }
        return w.getLong("amount") - held;
    }

    private JSONObject walletOut(JSONObject w) throws JSONException {
        return new JSONObject().put("id", w.get("id")).put("label", w.get("label")).put("amount", w.getLong("amount"))
                .put("available", available(w)).put("currency", w.get("currency"))
                .put("default", w.getBoolean("default")).put("is_default", w.getBoolean("default"));
    }

    private JSONObject setDefaultWallet(String me, String id, JSONObject b) throws Exception {
        JSONObject w = wallet(me, id);
        if (!b.optBoolean("default")) throw new ApiError(400, "Only {\"default\":true} is accepted");
        for (JSONObject o : wallets) if (o.getString("user").equals(me)) o.put("default", o == w);
        return walletOut(w);
    }

    private JSONObject addFunds(String me, String id, JSONObject b) throws Exception {
        JSONObject w = wallet(me, id);
        JSONObject payment = b.optJSONObject("payment");
        if (payment == null || !"braintree".equals(payment.optString("processor"))) throw new ApiError(400, "Funds come from a saved card (processor braintree)");
        JSONObject pd = payment.optJSONObject("data") == null ? null : payment.getJSONObject("data").optJSONObject("braintree");
        JSONObject card = card(me, pd == null ? null : pd.optString("token"));
        long amount = b.optLong("amount", 0);
        if (amount <= 0) throw new ApiError(400, "The amount must be positive");
        if (!w.getString("currency").equals(b.optString("currency"))) throw new ApiError(400, "The wallet holds " + w.getString("currency"));
        chargeCard();
        w.put("amount", w.getLong("amount") + amount);
        transactions.add(moneyEntry("T" + (++seq), me, w, amount,
                "Top-up from " + card.getString("card_type") + " **** " + card.getString("number_last4")));
        return walletOut(w);
    }

    private JSONObject moneyEntry(String id, String me, JSONObject w, long amount, String reference) throws JSONException {
        return new JSONObject().put("id", id).put("user", me).put("ref_wallet", w.getString("id"))
                .put("domestic_amount", amount).put("domestic_currency", w.getString("currency"))
                .put("foreign_amount", amount).put("foreign_currency", w.getString("currency"))
                .put("forex_rate", "1.0").put("reference", reference).put("created", isoDate(new Date()));
    }

    private static String money(long amount) {
        return String.format(Locale.ROOT, "%.2f", amount / (double) UNIT);
    }

    /** A charge on a card goes through billing, which answers unpaid: declined unless `paid`. */
    private static void chargeCard() throws ApiError {
        if (!paid) throw new ApiError(402, "The card was declined.");
    }

    private JSONObject card(String me, String token) throws Exception {
        for (JSONObject c : cards) if (c.getString("token").equals(token) && c.getString("user").equals(me)) return c;
        throw new ApiError(404, "Unknown payment method: " + token);
    }

    private JSONObject cardOut(JSONObject c) throws JSONException {
        return new JSONObject().put("token", c.get("token")).put("card_type", c.get("card_type")).put("default", c.getBoolean("default"))
                .put("meta", new JSONObject().put("number_last4", c.get("number_last4"))
                        .put("expiration_month", c.get("expiration_month")).put("expiration_year", c.get("expiration_year")));
    }

    private JSONObject clientToken(String me, JSONObject b) throws Exception {
        if (!"braintree".equals(b.optString("processor"))) throw new ApiError(400, "Unknown payment processor: " + b.optString("processor"));
        // Not a Braintree client token, which Braintree's client libraries decode as Base64 JSON
        // holding authorization data. This is Base64 of plain text and only tells requests apart.
        return new JSONObject().put("token", base64(("client-token:" + me + ":" + (++seq)).getBytes("UTF-8")));
    }

    private JSONObject paymentMethods(String me) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject c : cards) if (c.getString("user").equals(me)) list.put(cardOut(c));
        return new JSONObject().put("data", new JSONObject().put("braintree", list));
    }

    /** Saves the card that a nonce "tokencc_<cardType>_<last4>_<MM>_<YYYY>" stands for. */
    private JSONObject addCard(String me, JSONObject b) throws Exception {
        if (!"braintree".equals(b.optString("processor"))) throw new ApiError(400, "Unknown payment processor: " + b.optString("processor"));
        JSONObject pd = b.optJSONObject("data") == null ? null : b.getJSONObject("data").optJSONObject("braintree");
        // The nonce is never exchanged with Braintree in this stub. The card's type, last four
        // digits and expiry are read from the nonce text itself, while Braintree nonces carry no
        // card data.
        String nonce = pd == null ? "" : pd.optString("payment_method_nonce");
        String[] p = nonce.split("_");
        if (p.length != 5 || !p[0].equals("tokencc") || !p[2].matches("\\d{4}") || !p[3].matches("\\d{2}") || !p[4].matches("\\d{4}"))
            throw new ApiError(422, "The payment method nonce is not valid");
        boolean first = true;
        for (JSONObject c : cards) if (c.getString("user").equals(me)) first = false;
        JSONObject c = new JSONObject().put("token", "card-" + me + "-" + (++seq)).put("user", me).put("card_type", p[1])
                .put("number_last4", p[2]).put("expiration_month", p[3]).put("expiration_year", p[4]).put("default", first);
        cards.add(c);
        return new JSONObject().put("data", new JSONObject().put("braintree", cardOut(c)));
    }

    private JSONObject setDefaultCard(String me, JSONObject b) throws Exception {
        JSONObject pd = b.optJSONObject("data") == null ? null : b.getJSONObject("data").optJSONObject(b.optString("processor"));
        JSONObject card = card(me, pd == null ? null : pd.optString("token"));
        for (JSONObject c : cards) if (c.getString("user").equals(me)) c.put("default", c == card);
        return new JSONObject().put("data", new JSONObject().put("braintree", cardOut(card)));
    }

    private JSONObject deleteCard(String me, String processor, String token) throws Exception {
        JSONObject card = card(me, token);
        cards.remove(card);
        if (card.getBoolean("default")) {
            for (JSONObject c : cards) {
                if (c.getString("user").equals(me)) {
                    c.put("default", true);
                    break;
                }
            }
        }
        return new JSONObject().put("deleted", token);
    }

    /*** lists ***/

    /** The caller's entries without the listed internal keys. */
    private static List<JSONObject> stripped(List<JSONObject> all, String me, String... keys) throws JSONException {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : all) {
            if (!o.getString("user").equals(me)) continue;
            JSONObject c = new JSONObject(o.toString());
            for (String k : keys) c.remove(k);
            out.add(c);
        }
        return out;
    }

    /**
     * ListQ: filter:<key>=<value> (an entry passes when any given filter's value is contained in
     * that key's value, ignoring case: the app sends one search text under several keys), then
     * sort=[-]key, offset and limit. Answers {"data":[...]}.
     */
    private static JSONObject listQ(List<JSONObject> items, Req r) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        items = new ArrayList<JSONObject>(items);
        Collections.reverse(items);  // newest first, also among equal sort keys
        Map<String, String> filters = new HashMap<String, String>();
        for (Map.Entry<String, String> e : r.query.entrySet()) {
            if (e.getKey().startsWith("filter:")) filters.put(e.getKey().substring(7), e.getValue().toLowerCase(Locale.ROOT));
        }
        for (JSONObject o : items) {
            boolean pass = filters.isEmpty();
            for (Map.Entry<String, String> f : filters.entrySet()) {
                if (o.has(f.getKey()) && !o.isNull(f.getKey())
                        && String.valueOf(o.get(f.getKey())).toLowerCase(Locale.ROOT).contains(f.getValue())) pass = true;
            }
            if (pass) out.add(o);
        }
        String sort = r.q("sort");
        if (sort != null && sort.length() > 0) {
            final boolean desc = sort.startsWith("-");
            final String key = desc ? sort.substring(1) : sort;
            Collections.sort(out, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    Object x = a.opt(key), y = b.opt(key);
                    int c;
                    if (x instanceof Number && y instanceof Number) c = Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                    else if (x instanceof Boolean && y instanceof Boolean) c = ((Boolean) x).compareTo((Boolean) y);
                    else c = String.valueOf(x).compareTo(String.valueOf(y));
                    return desc ? -c : c;
                }
            });
        }
        int offset = r.q("offset") == null ? 0 : Integer.parseInt(r.q("offset"));
        int limit = r.q("limit") == null ? Integer.MAX_VALUE : Integer.parseInt(r.q("limit"));
        JSONArray data = new JSONArray();
        for (int i = offset; i < out.size() && data.length() < limit; i++) data.put(out.get(i));
        return new JSONObject().put("data", data);
    }

    /*** information, places, images ***/

    private JSONObject contactUs(JSONObject b) throws Exception {
        if (b.optString("message").trim().length() == 0) throw new ApiError(400, "A message is required");
        if (!b.optString("email").contains("@")) throw new ApiError(400, "A valid e-mail address is required");
        messages.add(new JSONObject().put("subject", b.optString("subject")).put("message", b.optString("message"))
                .put("email", b.optString("email")).put("created", isoDate(new Date())));
        return new JSONObject().put("message", "Thank you, we will answer soon");
    }

    private JSONObject information() throws Exception {
        JSONArray terms = seed.getJSONArray("terms"), out = new JSONArray();
        for (int i = 0; i < terms.length(); i++) {
            JSONObject t = terms.getJSONObject(i);
            out.put(new JSONObject().put("title", t.getString("title")).put("url", abs("info/terms/" + t.getString("id") + ".html")));
        }
        return new JSONObject().put("terms", out);
    }

    private Raw termsPage(String file) throws Exception {
        JSONArray terms = seed.getJSONArray("terms");
        for (int i = 0; i < terms.length(); i++) {
            JSONObject t = terms.getJSONObject(i);
            if (file.equals(t.getString("id") + ".html")) {
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(t.getString("title"))
                        + "</title></head><body><h1>" + esc(t.getString("title")) + "</h1><p>" + esc(t.getString("body"))
                        + "</p></body></html>";
                return new Raw("text/html; charset=utf-8", html.getBytes("UTF-8"));
            }
        }
        throw new ApiError(404, "No such page");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private JSONObject places(String input) throws Exception {
        String text = input == null ? "" : input.trim().toLowerCase(Locale.ROOT);
        JSONArray places = seed.getJSONArray("places"), results = new JSONArray();
        // Only the seeded places are searched, by substring of name or address; no map service is
        // asked, and no query parameter but input is read.
        for (int i = 0; i < places.length() && text.length() > 0; i++) {
            JSONObject p = places.getJSONObject(i);
            if (!p.getString("name").toLowerCase(Locale.ROOT).contains(text)
                    && !p.getString("formatted_address").toLowerCase(Locale.ROOT).contains(text)) continue;
            results.put(new JSONObject().put("place_id", p.get("place_id")).put("name", p.get("name"))
                    .put("formatted_address", p.get("formatted_address")).put("icon", abs("images/place-icon.png"))
                    .put("geometry", new JSONObject().put("location", new JSONObject().put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng")))));
        }
        return new JSONObject().put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS").put("results", results);
    }

    /** A 64x64 PNG of one colour picked from the name. */
    private static Raw image(String name) throws IOException {
        // Any path under images/ gets this generated picture in this stub. No stored image content
        // is served, so the picture says nothing of the place or socket it is named for.
        int[] palette = {0xA1B839, 0x49AECE, 0xE1520A, 0x6C7A89, 0x8E44AD, 0xF1C40F, 0x2C3E50};
        int rgb = palette[Math.abs(name.hashCode() % palette.length)];
        int w = 64, h = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16 & 255);
                raw.write(rgb >> 8 & 255);
                raw.write(rgb & 255);
            }
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(idat);
        z.write(raw.toByteArray());
        z.close();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return new Raw("image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        java.io.DataOutputStream d = new java.io.DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("ISO-8859-1");
        d.write(t);
        d.write(data);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /*** small helpers ***/

    private String abs(String url) {
        return url.startsWith("http:") || url.startsWith("https:") ? url : base + url;
    }

    private static boolean truthy(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        return v != null && (v.toString().equalsIgnoreCase("true") || v.toString().equals("1"));
    }

    private static boolean contains(JSONArray a, String v) throws JSONException {
        for (int i = 0; i < a.length(); i++) if (a.getString(i).equals(v)) return true;
        return false;
    }

    private static String join(String[] s) {
        StringBuilder sb = new StringBuilder();
        for (String p : s) sb.append(sb.length() > 0 ? "/" : "").append(p);
        return sb.toString();
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String isoDate(Date d) {
        return utc("yyyy-MM-dd'T'HH:mm:ss'Z'").format(d);
    }

    private static Date parseIso(String s) throws ParseException {
        return utc("yyyy-MM-dd'T'HH:mm:ss'Z'").parse(s);
    }

    private static String userDate(Date d) {
        return utc("yyyy-MM-dd'T'HH:mm:ss'+0000'").format(d);
    }
}
