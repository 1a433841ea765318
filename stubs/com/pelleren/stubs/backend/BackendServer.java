/*
 * A small working replacement for the app's backend (the service behind
 * AppSetting.API_URL_BUZZEBEES), which can't be had here. It serves the "api/..." calls the app
 * makes on 127.0.0.1 with the JDK's HTTP server, keeps users, sessions, points, redemptions,
 * likes, reviews and help requests in memory, and reads its catalogue (countries, categories,
 * campaigns, dashboards, stickers, badges, QR/NFC codes, app versions) from backend-data.json,
 * with placeholder pictures from img/ beside it.
 */
package com.pelleren.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class BackendServer {
    /** The backend writes most dates as epoch seconds shifted by +7 h; the app takes it off again. */
    private static final long SHIFT = 25200;
    private static final long DAY = 86400;
    private static final String DATA_PATH = "stubs/com/pelleren/stubs/backend/backend-data.json";
    private static final String RESOURCE_DIR = "/com/pelleren/stubs/backend/";

    private final HttpServer http;
    private final ExecutorService executor;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final long started = now();
    private final JsonObject data;
    /** Folder of the data file, or null when it came from the class path. */
    private final File dataDir;
    private final File imageDir;
    private final Map<String, byte[]> images = new HashMap<String, byte[]>();

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, String> deviceUsers = new HashMap<String, String>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, JsonObject> campaigns = new LinkedHashMap<String, JsonObject>();
    private final Map<String, Integer> sold = new HashMap<String, Integer>();
    private final Map<String, Set<String>> campaignLikes = new HashMap<String, Set<String>>();
    private final List<Redemption> redemptions = new ArrayList<Redemption>();
    private final Map<String, Buzz> buzzes = new HashMap<String, Buzz>();
    private final Map<String, List<Buzz>> feeds = new HashMap<String, List<Buzz>>();
    private final Set<String> transferredDevices = new HashSet<String>();
    private final Set<String> sharedPosts = new HashSet<String>();
    private int nextUserId = 2001;
    private int nextRef = 1;
    private long nextSeq = 1;

    private static final class User {
        String id, appId, uuid, sponsor, locale;
        String firstName = "", lastName = "", gender = "", email = "", address = "", contact = "";
        long birthDate, points, earned, lastTopup, pendingTransfer;
        byte[] picture;
        String deviceToken = "", os = "", platform = "", clientVersion = "";
        boolean notifications = true;
        final Set<String> badges = new HashSet<String>();
        final Set<String> rewarded = new HashSet<String>();
        final Set<String> readNotices = new HashSet<String>();
        final List<JsonObject> notices = new ArrayList<JsonObject>();

        String name() {
            String name = (firstName + " " + lastName).trim();
            return name.isEmpty() ? "Member " + id : name;
        }
    }

    private static final class Redemption {
        String key, userId, campaignId, serial, sponsor, info;
        int ref;
        long redeemDate, usedDate;
        boolean used;
    }

    private static final class Buzz {
        String key, rowKey, feed, userId, message, sticker = "", placeName = "";
        long created;
        byte[] photo;
        final Set<String> likes = new HashSet<String>();
        /** Oldest first. */
        final List<Buzz> replies = new ArrayList<Buzz>();
    }

    private static final class ApiError extends RuntimeException {
        final int status, id;
        final String type;

        ApiError(int status, int id, String message, String type) {
            super(message);
            this.status = status;
            this.id = id;
            this.type = type;
        }
    }

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private BackendServer(int port) throws IOException {
        File file = fileFromProperty("backend.data", DATA_PATH);
        String text;
        if (file.isFile()) {
            dataDir = file.getAbsoluteFile().getParentFile();
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } else {
            InputStream in = BackendServer.class.getResourceAsStream(RESOURCE_DIR + "backend-data.json");
            if (in == null) throw new IOException("backend-data.json not found: set -Dbackend.data=<file> or run from the project folder");
            dataDir = null;
            try {
                text = new String(Request.readAll(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }
        String imageProperty = System.getProperty("backend.images");
        imageDir = imageProperty != null && !imageProperty.isEmpty() ? new File(imageProperty) : dataDir == null ? null : new File(dataDir, "img");
        data = JsonParser.parseString(text).getAsJsonObject();
        loadCatalogue();

        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-http");
                t.setDaemon(true);
                return t;
            }
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        http.setExecutor(executor);
        http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        http.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/", the value for AppSetting.API_URL_BUZZEBEES. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Backend replacement serving at " + server.baseUrl() + " (port " + server.port() + ")");
        System.out.flush();
    }

    private static File fileFromProperty(String property, String fallback) {
        String value = System.getProperty(property);
        return new File(value != null && !value.isEmpty() ? value : fallback);
    }

    // ---------------------------------------------------------------- catalogue and seed state

    private void loadCatalogue() {
        for (JsonElement e : data.getAsJsonArray("campaigns")) {
            JsonObject c = e.getAsJsonObject();
            campaigns.put(str(c, "ID"), c);
            sold.put(str(c, "ID"), c.has("sold") ? c.get("sold").getAsInt() : 0);
        }
        Map<String, User> seeded = new HashMap<String, User>();
        for (JsonElement e : data.getAsJsonArray("seed_users")) {
            JsonObject s = e.getAsJsonObject();
            User u = newUser(str(s, "id"), str(s, "app_id"), str(s, "uuid"));
            u.firstName = str(s, "FirstName");
            u.lastName = str(s, "LastName");
            u.gender = str(s, "Gender");
            u.picture = image(str(s, "picture"));
            seeded.put(u.id, u);
        }
        List<JsonObject> reviews = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("seed_reviews")) reviews.add(e.getAsJsonObject());
        Collections.sort(reviews, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("minutes_ago").getAsLong(), a.get("minutes_ago").getAsLong());
            }
        });
        for (JsonObject r : reviews) {
            JsonObject c = campaigns.get(str(r, "campaign"));
            Buzz b = addBuzz("campaign-" + str(r, "campaign"), seeded.get(str(r, "user")), str(r, "message"), str(r, "sticker"), null,
                    started - r.get("minutes_ago").getAsLong() * 60);
            b.placeName = agencyName(c);
            if (r.has("replies")) {
                for (JsonElement re : r.getAsJsonArray("replies")) {
                    JsonObject reply = re.getAsJsonObject();
                    addReply(b, seeded.get(str(reply, "user")), str(reply, "message"), started - reply.get("minutes_ago").getAsLong() * 60);
                }
            }
        }
    }

    private User newUser(String id, String appId, String uuid) {
        User u = new User();
        u.id = id;
        u.appId = appId;
        u.uuid = uuid;
        JsonObject country = country("app_id", appId);
        u.sponsor = country == null ? "" : str(country, "sponsor");
        JsonObject defaults = data.getAsJsonObject("user");
        u.locale = str(defaults, "locale");
        u.points = defaults.get("start_points").getAsLong();
        u.lastTopup = now();
        users.put(u.id, u);
        deviceUsers.put(appId + "|" + uuid, u.id);
        return u;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request rq = new Request(exchange);
            synchronized (this) {
                reply = route(rq);
            }
        } catch (ApiError e) {
            reply = error(e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(new ApiError(500, 1500, "Server error: " + e, "server"));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply.body);
            out.close();
        } finally {
            exchange.close();
        }
    }

    private Reply json(JsonElement body) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(String body) {
        return new Reply(200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private Reply error(ApiError e) {
        JsonObject err = new JsonObject();
        err.addProperty("id", e.id);
        err.addProperty("code", e.status);
        err.addProperty("message", e.getMessage());
        err.addProperty("type", e.type);
        JsonObject root = new JsonObject();
        root.add("error", err);
        return new Reply(e.status, "application/json; charset=utf-8", gson.toJson(root).getBytes(StandardCharsets.UTF_8));
    }

    private static ApiError notFound(String what) {
        return new ApiError(404, 1404, what + " not found.", "buzzebees");
    }

    private static ApiError refused(int status, int id, String message) {
        return new ApiError(status, id, message, "buzzebees");
    }

    private Reply route(Request rq) {
        String[] p = rq.path;
        String m = rq.method;
        if (p.length == 2 && p[0].equals("images")) return picture(p[1]);
        if (p.length == 2 && p[0].equals("partner")) return partnerPage(p[1]);
        if (p.length < 2 || !p[0].equals("api")) throw notFound("Path");
        String a = p[1];
        if (a.equals("auth") && p.length == 3) {
            if (p[2].equals("device_login") || p[2].equals("login")) return login(rq);
            if (p[2].equals("device_resume")) return resume(rq);
            if (p[2].equals("update_device")) return updateDevice(rq);
            if (p[2].equals("systime")) {
                user(rq);
                return text(String.valueOf(now()));
            }
            if (p[2].equals("transfer")) return transfer(rq);
        }
        if (a.equals("profile") && p.length >= 3) return profile(rq, p);
        if (a.equals("campaigncat") && p.length == 3) return categories(rq);
        if (a.equals("config") && p.length == 3) return config(rq, p[2]);
        if (a.equals("stickerset") && p.length == 2) return stickerSets(rq);
        if (a.equals("campaign")) {
            if (p.length == 2 && m.equals("GET")) return campaignList(rq);
            JsonObject c = campaigns.get(p.length > 2 ? p[2] : "");
            if (c == null) throw notFound("Campaign");
            if (p.length == 3 && m.equals("GET")) return json(campaignJson(c, optionalUser(rq), base(rq)));
            if (p.length == 4 && p[3].startsWith("picture")) return picture(str(c, "picture"));
            if (p.length == 4 && p[3].equals("places")) return json(places(c));
            if (p.length == 4 && p[3].equals("likes")) return likeCampaign(rq, c);
            if (p.length == 4 && p[3].equals("redeem") && m.equals("POST")) return redeem(rq, c);
            if (p.length == 4 && p[3].equals("buzz")) {
                return m.equals("POST") ? postBuzz(rq, "campaign-" + str(c, "ID"), c) : feed(rq, "campaign-" + str(c, "ID"));
            }
        }
        if (a.equals("agency") && p.length == 4 && p[3].startsWith("picture")) {
            JsonObject agency = data.getAsJsonObject("agencies").getAsJsonObject(p[2]);
            if (agency == null) throw notFound("Agency");
            return picture(str(agency, "picture"));
        }
        if (a.equals("badge") && p.length == 4 && p[3].startsWith("picture")) {
            JsonObject badge = badge("id", p[2]);
            if (badge == null) throw notFound("Badge");
            return picture(str(badge, "picture"));
        }
        if (a.equals("main") && p.length == 3 && p[2].equals("sync_code")) return syncCode(rq);
        if (a.equals("redeem")) {
            if (p.length == 2) return history(rq);
            User u = user(rq);
            Redemption r = redemption(u, p[2]);
            if (p.length == 3) return json(purchasingJson(r, u, base(rq)));
            if (p.length == 4 && p[3].equals("use") && m.equals("POST")) return useRedemption(u, r);
        }
        if (a.equals("nfc") && p.length == 2) return nfc(rq);
        if (a.equals("buzz") && p.length >= 3) return buzz(rq, p);
        if (a.equals("noti") && p.length == 2) return notices(rq);
        if (a.equals("facebook") && p.length == 4 && p[2].equals("dialog") && p[3].equals("feed")) return shareReport(rq);
        throw notFound("Path");
    }

    // ---------------------------------------------------------------- session

    private User user(Request rq) {
        User u = optionalUser(rq);
        if (u == null) throw new ApiError(401, 1905, "Your session has ended. Please sign in again.", "auth");
        return u;
    }

    private User optionalUser(Request rq) {
        String id = tokens.get(rq.get("token"));
        return id == null ? null : users.get(id);
    }

    private String issueToken(User u) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(alphabet.charAt(random.nextInt(i == 0 ? 62 : alphabet.length())));
        tokens.put(sb.toString(), u.id);
        return sb.toString();
    }

    private void endSessions(User u) {
        for (Iterator<Map.Entry<String, String>> it = tokens.entrySet().iterator(); it.hasNext(); ) {
            if (it.next().getValue().equals(u.id)) it.remove();
        }
    }

    /** POST api/auth/device_login and api/auth/login: finds or makes the user of app id + device. */
    private Reply login(Request rq) {
        String appId = rq.get("app_id");
        JsonObject country = country("app_id", appId);
        if (country == null) throw refused(400, 1405, "Unknown application id: " + appId);
        String uuid = rq.get("uuid").isEmpty() ? rq.get("mac_address") : rq.get("uuid");
        User u = users.get(deviceUsers.get(appId + "|" + uuid));
        List<JsonObject> badges = new ArrayList<JsonObject>();
        long topup = 0;
        if (u == null) {
            u = newUser(String.valueOf(nextUserId++), appId, uuid);
            badges.addAll(award(u, "signup"));
        } else if (now() - u.lastTopup >= 7 * DAY) {
            topup = data.getAsJsonObject("user").get("weekly_topup").getAsLong();
            u.points += topup;
            u.lastTopup = now();
        }
        u.sponsor = str(country, "sponsor");
        u.os = rq.get("os");
        u.platform = rq.get("platform");
        u.clientVersion = rq.get("client_version");
        if (rq.has("device_token")) u.deviceToken = rq.get("device_token");
        if (rq.has("device_noti_enable")) u.notifications = "true".equalsIgnoreCase(rq.get("device_noti_enable"));
        JsonObject transfers = data.getAsJsonObject("transfers");
        JsonObject waiting = transfers.getAsJsonObject("points_by_uuid");
        u.pendingTransfer = !uuid.isEmpty() && waiting.has(uuid) && !transferredDevices.contains(uuid) ? waiting.get(uuid).getAsLong() : 0;

        endSessions(u);
        JsonObject o = new JsonObject();
        o.addProperty("token", issueToken(u));
        o.addProperty("locale", u.locale);
        o.addProperty("userId", u.id);
        JsonObject points = new JsonObject();
        points.addProperty("points", u.points);
        o.add("updated_points", points);
        o.add("user_rank", rank(u));
        o.add("buzzebees", gained(u, topup, badges));
        if (u.pendingTransfer > 0) {
            o.addProperty("logon_message", str(transfers, "message").replace("{points}", String.valueOf(u.pendingTransfer)));
            o.addProperty("logon_message_id", "2045");
        } else {
            JsonObject message = data.getAsJsonObject("logon_messages").getAsJsonObject(uuid);
            o.addProperty("logon_message", str(message, "message"));
            o.addProperty("logon_message_id", str(message, "id"));
        }
        o.add("version", version(u.clientVersion, false));
        return json(o);
    }

    /** POST api/auth/device_resume: renews the token and answers the version check. */
    private Reply resume(Request rq) {
        User u = optionalUser(rq);
        JsonObject o = new JsonObject();
        if (u == null) {
            o.addProperty("token", rq.get("token"));
            o.add("version", version(rq.get("client_version"), true));
            return json(o);
        }
        if (rq.has("client_version")) u.clientVersion = rq.get("client_version");
        if (rq.has("device_token")) u.deviceToken = rq.get("device_token");
        if (rq.has("os")) u.os = rq.get("os");
        // earlier tokens of this session stay valid until the next login, as calls may cross
        o.addProperty("token", issueToken(u));
        o.add("version", version(u.clientVersion, false));
        o.addProperty("resume_message", str(data, "resume_message"));
        return json(o);
    }

    private JsonObject version(String clientVersion, boolean needLogout) {
        JsonObject versions = data.getAsJsonObject("versions");
        String prefix = str(data, "client_prefix");
        String v = clientVersion.startsWith(prefix) ? clientVersion.substring(prefix.length()) : clientVersion;
        boolean known = v.matches("\\d+(\\.\\d+)*");
        JsonObject o = new JsonObject();
        o.addProperty("allow_use", !known || compareVersions(v, str(versions, "min")) >= 0);
        o.addProperty("has_new_version", known && compareVersions(v, str(versions, "latest")) < 0);
        o.addProperty("token_need_logout", needLogout);
        o.addProperty("menu_buzzebees_visible", versions.get("menu_buzzebees_visible").getAsBoolean());
        return o;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0, q = i < y.length ? Long.parseLong(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    private Reply updateDevice(Request rq) {
        User u = user(rq);
        if (rq.has("os")) u.os = rq.get("os");
        u.deviceToken = rq.get("device_token");
        u.notifications = "true".equalsIgnoreCase(rq.get("device_noti_enable"));
        JsonObject o = new JsonObject();
        o.addProperty("device_token", u.deviceToken);
        o.addProperty("device_noti_enable", u.notifications);
        return json(o);
    }

    /** POST api/auth/transfer?isTransfer=true|false: the answer to a 2045 logon message. */
    private Reply transfer(Request rq) {
        User u = user(rq);
        if (u.pendingTransfer <= 0 || transferredDevices.contains(u.uuid)) {
            throw refused(400, 1420, "There are no points waiting to be transferred.");
        }
        boolean accept = "true".equalsIgnoreCase(rq.get("isTransfer"));
        long moved = accept ? u.pendingTransfer : 0;
        u.points += moved;
        u.pendingTransfer = 0;
        transferredDevices.add(u.uuid);
        JsonObject o = new JsonObject();
        o.addProperty("transferred", moved);
        o.addProperty("points", u.points);
        return json(o);
    }

    // ---------------------------------------------------------------- profile

    private Reply profile(Request rq, String[] p) {
        String who = p[2];
        if (p.length == 4 && p[3].startsWith("picture")) {
            User owner = who.equals("me") ? user(rq) : users.get(who);
            if (owner == null || owner.picture == null) throw notFound("Picture");
            return new Reply(200, imageType(owner.picture), owner.picture);
        }
        User u = user(rq);
        if (!who.equals("me") && !who.equals(u.id)) throw refused(403, 1406, "You can only read your own profile.");
        if (p.length == 4 && p[3].equals("point")) return text(String.valueOf(u.points));
        if (p.length == 4 && p[3].equals("user")) {
            if (rq.method.equals("POST")) saveProfile(rq, u);
            JsonObject o = profileJson(u);
            if (rq.method.equals("POST")) o.addProperty("Token", rq.get("token"));
            return json(o);
        }
        if (p.length == 3 && rq.method.equals("POST")) {
            String locale = rq.get("locale");
            if (!locale.equals("1033") && !locale.equals("1036")) throw refused(400, 1400, "Unknown language: " + locale);
            u.locale = locale;
            JsonObject o = new JsonObject();
            o.addProperty("Token", rq.get("token"));
            o.addProperty("Locale", u.locale);
            return json(o);
        }
        throw notFound("Path");
    }

    private void saveProfile(Request rq, User u) {
        if (rq.has("firstname")) u.firstName = rq.get("firstname").trim();
        if (rq.has("lastname")) u.lastName = rq.get("lastname").trim();
        if (rq.has("gender")) u.gender = rq.get("gender").toLowerCase();
        if (rq.has("email")) u.email = rq.get("email").trim();
        if (rq.has("contact_number")) u.contact = rq.get("contact_number").trim();
        if (rq.has("address")) u.address = rq.get("address").trim();
        if (rq.get("locale").equals("1033") || rq.get("locale").equals("1036")) u.locale = rq.get("locale");
        if (rq.has("birthdate")) {
            try {
                u.birthDate = Long.parseLong(rq.get("birthdate").trim());
            } catch (NumberFormatException e) {
                throw refused(400, 1400, "Birth date must be epoch seconds.");
            }
        }
        byte[] picture = rq.file("data");
        if (picture != null && picture.length > 0) u.picture = picture;
    }

    private JsonObject profileJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("UserId", u.id);
        o.addProperty("FirstName", u.firstName);
        o.addProperty("LastName", u.lastName);
        o.addProperty("Gender", u.gender);
        o.addProperty("BirthDate", u.birthDate == 0 ? "" : String.valueOf(u.birthDate));
        o.addProperty("Contact_Number", u.contact);
        o.addProperty("Email", u.email);
        o.addProperty("Address", u.address);
        o.addProperty("Locale", u.locale);
        return o;
    }

    private JsonObject rank(User u) {
        String rank = "";
        for (JsonElement e : data.getAsJsonArray("ranks")) {
            if (u.earned >= e.getAsJsonObject().get("from").getAsLong()) rank = str(e.getAsJsonObject(), "rank");
        }
        JsonObject o = new JsonObject();
        o.addProperty("rank", rank);
        return o;
    }

    /** The "buzzebees" block: points just earned, badges just won, the rank now. */
    private JsonObject gained(User u, long points, List<JsonObject> badges) {
        JsonObject o = new JsonObject();
        long total = points;
        JsonArray list = new JsonArray();
        for (JsonObject b : badges) {
            total += b.get("points").getAsLong();
            list.add(b);
        }
        o.addProperty("points", total);
        o.add("badges", list);
        o.add("new_user_rank", rank(u));
        return o;
    }

    /** Gives the points of an action once per key; returns the points given. */
    private long reward(User u, String kind, String key) {
        if (!u.rewarded.add(kind + ":" + key)) return 0;
        long points = data.getAsJsonObject("points").get(kind).getAsLong();
        u.points += points;
        u.earned += points;
        return points;
    }

    /** Badges won by a first action of this kind; their points are added. */
    private List<JsonObject> award(User u, String event) {
        List<JsonObject> won = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("badges")) {
            JsonObject b = e.getAsJsonObject();
            if (!str(b, "on").equals(event) || !u.badges.add(str(b, "id"))) continue;
            JsonObject badge = new JsonObject();
            for (String k : new String[] {"id", "name", "description", "fb_description"}) badge.addProperty(k, str(b, k));
            badge.addProperty("level", b.get("level").getAsInt());
            badge.addProperty("points", b.get("points").getAsInt());
            u.points += b.get("points").getAsLong();
            u.earned += b.get("points").getAsLong();
            won.add(badge);
            addNotice(u, "badge", badge);
        }
        return won;
    }

    // ---------------------------------------------------------------- catalogue replies

    private Reply categories(Request rq) {
        JsonObject country = country("catgrp", rq.get("catgrp"));
        if (country == null) country = country("sponsor", rq.get("sponsorId"));
        if (country == null) throw notFound("Category group");
        String sponsor = str(country, "sponsor");
        boolean french = rq.get("device_locale").equals("1036");
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonObject("category_groups").getAsJsonArray(str(country, "catgrp"))) {
            String code = e.getAsString();
            boolean nearby = code.equals("nearby");
            int count = 0;
            for (JsonObject c : campaigns.values()) {
                if (live(c, sponsor) && (nearby ? !branches(c, sponsor).isEmpty() : str(c, "CategoryID").equals(code))) count++;
            }
            JsonObject cat = new JsonObject();
            cat.addProperty("id", code);
            cat.addProperty("mode", nearby ? "nearby" : "category");
            cat.addProperty("name", categoryName(code, french));
            cat.addProperty("count", count);
            cat.addProperty("cat", nearby ? 0 : Integer.parseInt(code));
            out.add(cat);
        }
        return json(out);
    }

    private Reply config(Request rq, String name) {
        String base = base(rq);
        String prefix = "dashboard_samsung_africa_";
        if (name.startsWith(prefix)) {
            JsonArray board = data.getAsJsonObject("dashboards").getAsJsonArray(name.substring(prefix.length()));
            if (board == null) throw notFound("Dashboard");
            JsonArray out = withBase(board, base).getAsJsonArray();
            for (JsonElement e : out) {
                JsonObject item = e.getAsJsonObject();
                JsonObject c = campaigns.get(str(item, "id"));
                if (c != null && str(item, "name").isEmpty()) item.addProperty("name", str(c, "Name"));
            }
            return json(out);
        }
        if (name.equals("samsunggift_sticker")) {
            JsonArray order = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("sticker_sets")) order.add(str(e.getAsJsonObject(), "Name"));
            JsonObject o = new JsonObject();
            o.addProperty("sticker_order", gson.toJson(order));
            return json(o);
        }
        throw notFound("Configuration");
    }

    private Reply stickerSets(Request rq) {
        String base = base(rq);
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("sticker_sets")) {
            JsonObject s = e.getAsJsonObject();
            String set = str(s, "Name");
            JsonObject o = new JsonObject();
            o.addProperty("Name", set);
            o.addProperty("PictureUrl", base + "images/" + str(s, "picture"));
            o.addProperty("Timestamp", started);
            o.addProperty("PartitionKey", "stickerset");
            o.addProperty("RowKey", set);
            JsonArray stickers = new JsonArray();
            int i = 0;
            for (JsonElement se : s.getAsJsonArray("Stickers")) {
                JsonObject st = se.getAsJsonObject();
                JsonObject so = new JsonObject();
                so.addProperty("Text", str(st, "Text"));
                so.addProperty("Name", str(st, "Name"));
                so.addProperty("StickerKey", set + "-" + (++i));
                so.addProperty("PictureUrl", base + "images/" + str(st, "picture"));
                so.addProperty("Timestamp", started);
                so.addProperty("PartitionKey", set);
                stickers.add(so);
            }
            o.add("Stickers", stickers);
            out.add(o);
        }
        return json(out);
    }

    // ---------------------------------------------------------------- campaigns

    /** GET api/campaign: live campaigns of the sponsor, by category or near a point, 25 a page. */
    private Reply campaignList(Request rq) {
        final User u = user(rq);
        String sponsor = rq.get("sponsorId").isEmpty() ? u.sponsor : rq.get("sponsorId");
        List<JsonObject> list = new ArrayList<JsonObject>();
        final Map<JsonObject, Double> distance = new HashMap<JsonObject, Double>();
        if (!rq.get("center").isEmpty()) {
            String[] ll = rq.get("center").split(",");
            double lat, lon;
            try {
                lat = Double.parseDouble(ll[0].trim());
                lon = Double.parseDouble(ll[1].trim());
            } catch (RuntimeException e) {
                throw refused(400, 1400, "center must be lat,lon");
            }
            double limit = data.get("nearby_km").getAsDouble();
            for (JsonObject c : campaigns.values()) {
                if (!live(c, sponsor)) continue;
                double best = Double.MAX_VALUE;
                for (JsonObject b : branches(c, sponsor)) {
                    best = Math.min(best, km(lat, lon, b.get("Latitude").getAsDouble(), b.get("Longitude").getAsDouble()));
                }
                if (best <= limit) {
                    distance.put(c, best);
                    list.add(c);
                }
            }
            Collections.sort(list, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Double.compare(distance.get(a), distance.get(b));
                }
            });
        } else {
            String cat = rq.get("cat");
            for (JsonObject c : campaigns.values()) {
                if (live(c, sponsor) && (cat.isEmpty() || str(c, "CategoryID").equals(cat))) list.add(c);
            }
        }
        int skip = intParam(rq, "$skip", 0);
        int size = data.getAsJsonObject("page_size").get("campaigns").getAsInt();
        JsonArray out = new JsonArray();
        String base = base(rq);
        for (int i = skip; i < Math.min(list.size(), skip + size); i++) out.add(campaignJson(list.get(i), u, base));
        return json(out);
    }

    private JsonObject campaignJson(JsonObject c, User u, String base) {
        String id = str(c, "ID");
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : c.entrySet()) {
            if (Character.isUpperCase(e.getKey().charAt(0))) o.add(e.getKey(), withBase(e.getValue(), base));
        }
        JsonObject agency = data.getAsJsonObject("agencies").getAsJsonObject(str(c, "agency"));
        String sponsor = u != null ? u.sponsor : "";
        List<JsonObject> own = branches(c, sponsor);
        List<JsonObject> all = branches(c, null);
        JsonObject branch = !own.isEmpty() ? own.get(0) : !all.isEmpty() ? all.get(0) : null;
        o.addProperty("AgencyID", str(c, "agency"));
        o.addProperty("LocationAgencyId", str(c, "agency"));
        o.addProperty("AgencyName", str(agency, "name"));
        o.addProperty("AgencyTel", str(agency, "tel"));
        o.addProperty("AgencyWebsite", str(agency, "website"));
        o.addProperty("AgencyAddress", branch == null ? "" : str(branch, "Address"));
        o.addProperty("AgencyCity", branch == null ? "" : str(branch, "City"));
        JsonObject country = branch == null ? null : country("sponsor", str(branch, "sponsor"));
        o.addProperty("AgencyCountry", country == null ? "" : str(country, "name"));
        o.addProperty("AgencyZipCode", "");
        o.addProperty("CategoryName", categoryName(str(c, "CategoryID"), u != null && "1036".equals(u.locale)));
        long start = startOf(c), expire = expireOf(c), now = now();
        o.addProperty("StartDate", String.valueOf(start));
        o.addProperty("ExpireDate", String.valueOf(expire));
        o.addProperty("CurrentDate", String.valueOf(now + SHIFT));
        o.addProperty("CreateDate", String.valueOf(start));
        o.addProperty("ModifyDate", String.valueOf(start));
        o.addProperty("DayProceed", (int) ((now - start) / DAY));
        o.addProperty("DayRemain", String.valueOf(Math.max(0, (expire - now) / DAY)));
        int quantity = c.get("Quantity").getAsInt(), count = sold.get(id);
        o.addProperty("ItemCountSold", count);
        o.addProperty("Qty", Math.max(0, quantity - count));
        Set<String> likes = likes(id);
        o.addProperty("PeopleLike", likes.size());
        o.addProperty("IsLike", u != null && likes.contains(u.id));
        List<Buzz> reviews = feeds.get("campaign-" + id);
        o.addProperty("Buzz", reviews == null ? 0 : reviews.size());
        Redemption last = null;
        int mine = 0;
        for (Redemption r : redemptions) {
            if (u != null && r.userId.equals(u.id) && r.campaignId.equals(id)) {
                mine++;
                last = r;
            }
        }
        o.addProperty("RedeemCount", mine);
        o.addProperty("NextRedeemDate", nextRedeem(c, last));
        o.addProperty("IsConditionPass", u != null && u.points >= price(c));
        List<String> names = new ArrayList<String>();
        for (JsonObject b : all) names.add(str(b, "Name"));
        o.addProperty("Location", join("\r\n", names));
        o.addProperty("StatusID", "1");
        o.addProperty("FullImageUrl", base + "images/" + str(c, "picture") + "?v=" + start);
        JsonArray pictures = new JsonArray();
        int n = 0;
        for (JsonElement g : c.getAsJsonArray("gallery")) {
            JsonObject pic = new JsonObject();
            pic.addProperty("ID", id + "-" + (++n));
            pic.addProperty("CampaignID", id);
            pic.addProperty("Caption", str(c, "Name"));
            pic.addProperty("ImageUrl", "/images/" + g.getAsString());
            pictures.add(pic);
        }
        o.add("Pictures", pictures);
        return o;
    }

    private JsonArray places(JsonObject c) {
        JsonArray out = new JsonArray();
        for (JsonObject b : branches(c, null)) {
            JsonObject o = new JsonObject();
            o.addProperty("LocationID", str(b, "LocationID"));
            o.addProperty("Name", str(b, "Name"));
            o.addProperty("Latitude", b.get("Latitude").getAsDouble());
            o.addProperty("Longitude", b.get("Longitude").getAsDouble());
            out.add(o);
        }
        return out;
    }

    /** Branches of the campaign's agency in one sponsor's country, or in all its countries when sponsor is null. */
    private List<JsonObject> branches(JsonObject c, String sponsor) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        JsonObject agency = data.getAsJsonObject("agencies").getAsJsonObject(str(c, "agency"));
        for (JsonElement e : agency.getAsJsonArray("branches")) {
            String s = str(e.getAsJsonObject(), "sponsor");
            if (sponsor == null ? inSponsors(c, s) : s.equals(sponsor)) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private Reply likeCampaign(Request rq, JsonObject c) {
        User u = user(rq);
        Set<String> likes = likes(str(c, "ID"));
        long points = 0;
        if (rq.method.equals("DELETE")) {
            likes.remove(u.id);
        } else if (rq.method.equals("POST")) {
            if (likes.add(u.id)) points = reward(u, "like", "campaign-" + str(c, "ID"));
        } else {
            throw notFound("Path");
        }
        JsonObject o = new JsonObject();
        o.addProperty("Like", likes.size());
        o.add("buzzebees", gained(u, points, Collections.<JsonObject>emptyList()));
        return json(o);
    }

    // ---------------------------------------------------------------- redeem and history

    /** POST api/campaign/{ID}/redeem: checks, takes the points, records the redemption. */
    private Reply redeem(Request rq, JsonObject c) {
        User u = user(rq);
        String id = str(c, "ID");
        long now = now();
        if (!inSponsors(c, u.sponsor)) throw refused(403, 1406, "This offer is not available in your country.");
        if (now < startOf(c) || now >= expireOf(c)) throw refused(400, 1407, "This offer is not running now.");
        if (sold.get(id) >= c.get("Quantity").getAsInt()) throw refused(409, 1409, "Sorry, this offer is sold out.");
        int media = intField(c, "RedeemMedia");
        if (media != 0 && !rq.get("redeem_media").equals("nfc")) {
            String alert = str(c, "ConditionAlert");
            throw refused(403, 1413, alert.isEmpty() ? "Scan the code at the shop to redeem this offer." : alert);
        }
        int mine = 0;
        Redemption last = null;
        for (Redemption r : redemptions) {
            if (r.userId.equals(u.id) && r.campaignId.equals(id)) {
                mine++;
                last = r;
            }
        }
        int most = intField(c, "RedeemMostPerPerson");
        if (most > 0 && mine >= most) throw refused(409, 1410, "You have already redeemed this offer " + mine + " time(s), the most allowed.");
        long next = nextRedeem(c, last);
        if (next > 0 && now + SHIFT < next) throw refused(409, 1412, "You can redeem this offer again in " + ((next - now - SHIFT + 59) / 60) + " minute(s).");
        long price = price(c);
        if (u.points < price) throw refused(400, 1403, "You need " + price + " points; you have " + u.points + ".");

        u.points -= price;
        sold.put(id, sold.get(id) + 1);
        Redemption r = new Redemption();
        r.key = randomKey(16);
        r.ref = nextRef++;
        r.userId = u.id;
        r.campaignId = id;
        r.sponsor = u.sponsor;
        r.redeemDate = now + SHIFT;
        r.info = rq.get("location_id") + (rq.get("info1").isEmpty() ? "" : "/" + rq.get("info1"));
        String prefix = str(c, "serial_prefix");
        StringBuilder serial = new StringBuilder(prefix.isEmpty() ? "" : prefix + "-");
        for (int i = 0; i < 8; i++) serial.append((char) ('0' + random.nextInt(10)));
        r.serial = serial.toString();
        redemptions.add(r);
        List<JsonObject> badges = award(u, "redeem");

        JsonObject o = new JsonObject();
        o.addProperty("RedeemKey", r.key);
        o.addProperty("Serial", r.serial);
        o.addProperty("PrivilegeMessage", str(c, "privilege"));
        o.addProperty("CurrentDate", now + SHIFT);
        o.addProperty("Points", u.points);
        o.addProperty("NFCWriteBack", rq.get("nfc").equals("write_back") ? "RK=" + r.key + ";SN=" + r.serial : "");
        o.add("buzzebees", gained(u, 0, badges));
        return json(o);
    }

    private long nextRedeem(JsonObject c, Redemption last) {
        int every = intField(c, "redeem_every_minutes");
        return every > 0 && last != null ? last.redeemDate + every * 60L : 0;
    }

    /** GET api/redeem: the caller's redemptions for the sponsor, newest first. */
    private Reply history(Request rq) {
        User u = user(rq);
        String sponsor = rq.get("sponsorId").isEmpty() ? u.sponsor : rq.get("sponsorId");
        JsonArray out = new JsonArray();
        String base = base(rq);
        for (int i = redemptions.size() - 1; i >= 0; i--) {
            Redemption r = redemptions.get(i);
            if (r.userId.equals(u.id) && r.sponsor.equals(sponsor)) out.add(purchasingJson(r, u, base));
        }
        return json(out);
    }

    private Redemption redemption(User u, String key) {
        for (Redemption r : redemptions) {
            if (r.key.equals(key) && r.userId.equals(u.id)) return r;
        }
        throw notFound("Redemption");
    }

    private JsonObject purchasingJson(Redemption r, User u, String base) {
        JsonObject c = campaigns.get(r.campaignId);
        JsonObject o = campaignJson(c, u, base);
        long expire = expireOf(c);
        o.addProperty("RefID", String.valueOf(r.ref));
        o.addProperty("RedeemKey", r.key);
        o.addProperty("Serial", r.serial);
        o.addProperty("PrivilegeMessage", str(c, "privilege"));
        o.addProperty("RedeemDate", r.redeemDate);
        o.addProperty("UsedDate", r.used ? r.usedDate : 0);
        o.addProperty("IsUsed", r.used);
        o.addProperty("FlagUsedBy", r.used ? "app" : "");
        o.addProperty("CurrentDate", now() + SHIFT);
        o.addProperty("ExpireIn", Math.max(0, (expire - now()) / DAY));
        o.addProperty("VoucherExpireDate", expire + SHIFT);
        o.addProperty("Delivered", "true".equals(str(c, "Delivered")));
        o.addProperty("IsShipped", false);
        o.addProperty("ParcelNo", "");
        o.addProperty("IsSpecificPrintVoucher", false);
        o.addProperty("HasWinner", false);
        o.addProperty("IsWinner", false);
        o.addProperty("IsInstalledApp", false);
        o.addProperty("InstallAppUrl", "");
        o.addProperty("AdsMessage", "");
        return o;
    }

    private Reply useRedemption(User u, Redemption r) {
        if (r.used) throw refused(409, 1415, "This voucher was already used.");
        r.used = true;
        r.usedDate = now() + SHIFT;
        JsonObject o = new JsonObject();
        o.addProperty("PrivilegeMessage", str(campaigns.get(r.campaignId), "privilege"));
        o.addProperty("Serial", r.serial);
        o.addProperty("UsedDate", r.usedDate);
        return json(o);
    }

    /** POST api/main/sync_code: used states the app recorded, from the query or the form. */
    private Reply syncCode(Request rq) {
        User u = user(rq);
        String content = rq.get("content").trim();
        int changed = 0;
        if (!content.isEmpty()) {
            JsonArray items;
            try {
                items = JsonParser.parseString(content).getAsJsonArray();
            } catch (RuntimeException e) {
                throw refused(400, 1400, "content must be a JSON array.");
            }
            for (JsonElement e : items) {
                JsonObject item = e.getAsJsonObject();
                if (!item.has("IsUsed") || !item.get("IsUsed").getAsBoolean()) continue;
                for (Redemption r : redemptions) {
                    if (r.userId.equals(u.id) && r.key.equals(str(item, "RedeemKey")) && !r.used) {
                        long used = item.has("UsedDate") ? item.get("UsedDate").getAsLong() : 0;
                        r.used = true;
                        // local milliseconds (used offline) become the backend's +7 h seconds
                        r.usedDate = used <= 0 ? now() + SHIFT : used > 99999999999L ? used / 1000 + SHIFT : used;
                        changed++;
                    }
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("synced", changed);
        return json(o);
    }

    // ---------------------------------------------------------------- NFC and QR

    /** POST api/nfc?nfc_token=...: the plans the code stands for that the caller can use now. */
    private Reply nfc(Request rq) {
        User u = user(rq);
        String decoded = rq.get("nfc_token");
        String[] candidates = {rq.raw("nfc_token"), decoded, decoded.replace(' ', '+')};
        JsonObject code = null;
        for (JsonElement e : data.getAsJsonArray("codes")) {
            JsonObject k = e.getAsJsonObject();
            for (String t : candidates) {
                if (k.has("token") && !t.isEmpty() && str(k, "token").equals(t)) code = k;
            }
        }
        if (code == null) throw refused(404, 1404, "This code is not known.");
        String base = base(rq);
        JsonObject result = withBase(code.getAsJsonObject("result"), base).getAsJsonObject();
        JsonArray plans = new JsonArray();
        for (JsonElement e : result.getAsJsonArray("plans")) {
            JsonObject plan = e.getAsJsonObject();
            JsonObject c = campaigns.get(str(plan, "CampaignId"));
            if (plan.has("CampaignId")) {
                if (c == null || !live(c, u.sponsor) || sold.get(str(c, "ID")) >= c.get("Quantity").getAsInt()) continue;
                plan.addProperty("AgencyId", str(c, "agency"));
                plan.addProperty("StartTime", startOf(c));
                plan.addProperty("EndTime", expireOf(c));
            }
            plan.addProperty("NfcInfo", str(result, "nfc_info"));
            plans.add(plan);
        }
        result.add("plans", plans);
        result.addProperty("created_time", now());
        return json(result);
    }

    // ---------------------------------------------------------------- reviews, help requests, replies

    private Reply buzz(Request rq, String[] p) {
        String id = p[2];
        if (id.startsWith("f-") && p.length == 4 && (p[3].equals("list") || p[3].equals("buzz"))) {
            User u = user(rq);
            if (!id.equals("f-" + u.id)) throw refused(403, 1406, "This is not your help feed.");
            return p[3].equals("buzz") && rq.method.equals("POST") ? postBuzz(rq, id, null) : feed(rq, id);
        }
        User u = user(rq);
        Buzz b = buzzes.get(id);
        if (b == null) throw notFound("Post");
        String base = base(rq);
        if (p.length == 3) return json(buzzJson(b, u, base));
        if (p.length == 4 && p[3].equals("like") && rq.method.equals("POST")) {
            long points = 0;
            if (rq.get("method").equalsIgnoreCase("delete")) {
                b.likes.remove(u.id);
            } else if (b.likes.add(u.id) && !b.userId.equals(u.id)) {
                points = reward(u, "buzz_like", b.key);
            }
            JsonObject o = new JsonObject();
            o.addProperty("result", true);
            o.addProperty("Likes", b.likes.size());
            o.add("buzzebees", gained(u, points, Collections.<JsonObject>emptyList()));
            return json(o);
        }
        if (p.length == 4 && p[3].equals("comments")) {
            if (rq.method.equals("POST")) {
                Buzz reply = addReply(b, u, rq.get("message").trim(), now());
                User owner = users.get(b.userId);
                if (owner != null && !owner.id.equals(u.id)) addNotice(owner, "comment", buzzJson(reply, owner, base));
                return json(buzzJson(reply, u, base));
            }
            List<Buzz> older = new ArrayList<Buzz>();
            String last = rq.get("lastRowKey");
            for (Buzz r : b.replies) {
                if (last.isEmpty() || r.rowKey.compareTo(last) > 0) older.add(r);
            }
            int size = last.isEmpty() && rq.has("$top") ? intParam(rq, "$top", 2) : data.getAsJsonObject("page_size").get("comments").getAsInt();
            JsonArray out = new JsonArray();
            for (Buzz r : older.subList(Math.max(0, older.size() - size), older.size())) out.add(buzzJson(r, u, base));
            return json(out);
        }
        throw notFound("Path");
    }

    /** A feed page, newest first, after the row named by lastRowKey. */
    private Reply feed(Request rq, String feed) {
        User u = user(rq);
        String last = rq.get("lastRowKey");
        int size = data.getAsJsonObject("page_size").get("buzz").getAsInt();
        JsonArray out = new JsonArray();
        List<Buzz> list = feeds.get(feed);
        if (list != null) {
            String base = base(rq);
            for (Buzz b : list) {
                if (out.size() == size) break;
                if (last.isEmpty() || b.rowKey.compareTo(last) > 0) out.add(buzzJson(b, u, base));
            }
        }
        return json(out);
    }

    /** A review of a campaign (campaign not null) or a help request, as text or with a photo. */
    private Reply postBuzz(Request rq, String feed, JsonObject campaign) {
        User u = user(rq);
        String message = rq.get("message").trim();
        byte[] photo = rq.file("source");
        if (message.isEmpty() && (photo == null || photo.length == 0)) throw refused(400, 1400, "Please write a message.");
        Buzz b = addBuzz(feed, u, message, rq.get("sticker"), photo, now());
        long points = 0;
        List<JsonObject> badges;
        if (campaign != null) {
            b.placeName = agencyName(campaign);
            points = reward(u, "review", str(campaign, "ID"));
            badges = award(u, "review");
        } else {
            badges = award(u, "help");
        }
        JsonObject o = buzzJson(b, u, base(rq));
        o.add("buzzebees", gained(u, points, badges));
        return json(o);
    }

    private Buzz addBuzz(String feed, User u, String message, String sticker, byte[] photo, long created) {
        Buzz b = newBuzz(feed, u, message, created);
        b.sticker = sticker;
        b.photo = photo;
        List<Buzz> list = feeds.get(feed);
        if (list == null) feeds.put(feed, list = new ArrayList<Buzz>());
        list.add(0, b);
        return b;
    }

    private Buzz addReply(Buzz parent, User u, String message, long created) {
        Buzz r = newBuzz(parent.key, u, message, created);
        parent.replies.add(r);
        return r;
    }

    private Buzz newBuzz(String feed, User u, String message, long created) {
        Buzz b = new Buzz();
        b.key = randomKey(12);
        // row keys sort newest first, like the table store the app was written against
        b.rowKey = String.format("%019d", Long.MAX_VALUE / 2 - nextSeq++);
        b.feed = feed;
        b.userId = u.id;
        b.message = message;
        b.created = created;
        buzzes.put(b.key, b);
        return b;
    }

    private JsonObject buzzJson(Buzz b, User viewer, String base) {
        User author = users.get(b.userId);
        JsonObject o = new JsonObject();
        o.addProperty("PartitionKey", b.feed);
        o.addProperty("RowKey", b.rowKey);
        o.addProperty("BuzzKey", b.key);
        o.addProperty("Timestamp", b.created);
        o.addProperty("CreatedTime", b.created);
        o.addProperty("UserId", b.userId);
        o.addProperty("Name", author == null ? "" : author.name());
        o.addProperty("Message", b.message);
        o.addProperty("Rating", "0");
        o.addProperty("PlaceId", "");
        o.addProperty("PlaceName", b.placeName);
        o.addProperty("PostId", b.key);
        o.addProperty("PhotoId", b.photo == null ? "" : b.key);
        o.addProperty("ImageUrl", b.photo == null ? "" : base + "images/buzz-" + b.key);
        o.addProperty("Height", 0);
        o.addProperty("Width", 0);
        o.addProperty("Likes", b.likes.size());
        o.addProperty("IsLiked", viewer != null && b.likes.contains(viewer.id));
        o.addProperty("CommentCount", b.replies.size());
        o.addProperty("Sticker", b.sticker == null ? "" : b.sticker);
        return o;
    }

    // ---------------------------------------------------------------- notifications and sharing

    private void addNotice(User u, String type, JsonObject object) {
        JsonObject n = new JsonObject();
        n.addProperty("id", "u" + u.id + "-" + (u.notices.size() + 1));
        n.addProperty("type", type);
        n.addProperty("time", now());
        n.add("object", object);
        u.notices.add(n);
    }

    /** GET api/noti[?mode=new]: the sponsor's notices and the caller's own, newest first. */
    private Reply notices(Request rq) {
        User u = user(rq);
        String base = base(rq);
        List<JsonObject> all = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray("notices")) {
            JsonObject n = e.getAsJsonObject();
            boolean mine = false;
            for (JsonElement s : n.getAsJsonArray("sponsors")) mine |= s.getAsString().equals(u.sponsor);
            if (!mine) continue;
            JsonObject object;
            if (str(n, "type").equals("campaign")) {
                object = campaignJson(campaigns.get(str(n, "campaign")), u, base);
            } else {
                object = new JsonObject();
                object.addProperty("message", str(n, "message"));
            }
            JsonObject copy = new JsonObject();
            copy.addProperty("id", str(n, "id"));
            copy.addProperty("type", str(n, "type"));
            copy.addProperty("time", started - n.get("days_ago").getAsLong() * DAY);
            copy.add("object", object);
            all.add(copy);
        }
        all.addAll(u.notices);
        Collections.sort(all, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong());
            }
        });
        boolean onlyNew = rq.get("mode").equals("new");
        JsonArray out = new JsonArray();
        for (JsonObject n : all) {
            boolean read = u.readNotices.contains(str(n, "id"));
            if (onlyNew && read) continue;
            JsonObject o = new JsonObject();
            o.addProperty("PartitionKey", u.id);
            o.addProperty("RowKey", str(n, "id"));
            o.addProperty("Timestamp", n.get("time").getAsLong());
            o.addProperty("ObjectType", str(n, "type"));
            o.addProperty("IsRead", read);
            o.add("Object", n.get("object"));
            out.add(o);
            if (!onlyNew) u.readNotices.add(str(n, "id"));
        }
        return json(out);
    }

    /** POST api/facebook/dialog/feed: points once per shared post. */
    private Reply shareReport(Request rq) {
        User u = user(rq);
        String post = rq.get("post_id");
        if (post.isEmpty()) throw refused(400, 1400, "post_id is missing.");
        long points = sharedPosts.add(post) ? reward(u, "share", post) : 0;
        JsonObject o = new JsonObject();
        o.add("buzzebees", gained(u, points, Collections.<JsonObject>emptyList()));
        return json(o);
    }

    // ---------------------------------------------------------------- pictures and partner pages

    /** images/{name}[-thumbnail|-small|-large]: a shipped placeholder or an uploaded post photo. */
    private Reply picture(String name) {
        String plain = name.replaceAll("-(thumbnail|small|large)$", "");
        if (plain.startsWith("buzz-")) {
            Buzz b = buzzes.get(plain.substring(5));
            if (b == null || b.photo == null) throw notFound("Picture");
            return new Reply(200, imageType(b.photo), b.photo);
        }
        byte[] png = image(plain);
        if (png == null) throw notFound("Picture");
        return new Reply(200, "image/png", png);
    }

    private byte[] image(String name) {
        if (!name.matches("[a-z0-9_]+")) return null;
        if (images.containsKey(name)) return images.get(name);
        byte[] png = null;
        try {
            if (imageDir != null) {
                File f = new File(imageDir, name + ".png");
                if (f.isFile()) png = Files.readAllBytes(f.toPath());
            } else {
                InputStream in = BackendServer.class.getResourceAsStream(RESOURCE_DIR + "img/" + name + ".png");
                if (in != null) {
                    try {
                        png = Request.readAll(in);
                    } finally {
                        in.close();
                    }
                }
            }
        } catch (IOException e) {
            png = null;
        }
        images.put(name, png);
        return png;
    }

    private static String imageType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        return "application/octet-stream";
    }

    /** The partner web page a campaign's Website or a plan link opens. */
    private Reply partnerPage(String name) {
        JsonObject c = campaigns.get(name);
        String title = (c == null ? "Partner page: " + name : agencyName(c) + ": " + str(c, "Name"))
                .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- helpers

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String base(Request rq) {
        return rq.host != null && !rq.host.isEmpty() ? "http://" + rq.host + "/" : baseUrl();
    }

    /** A copy with "{base}" in its strings replaced by the server's address. */
    private static JsonElement withBase(JsonElement e, String base) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) return new JsonPrimitive(e.getAsString().replace("{base}", base));
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) out.add(withBase(x, base));
            return out;
        }
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) out.add(x.getKey(), withBase(x.getValue(), base));
            return out;
        }
        return e;
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : o.get(key).toString();
    }

    private static int intField(JsonObject o, String key) {
        return o.has(key) ? o.get(key).getAsInt() : 0;
    }

    private static int intParam(Request rq, String name, int fallback) {
        try {
            return rq.get(name).isEmpty() ? fallback : Math.max(0, Integer.parseInt(rq.get(name).trim()));
        } catch (NumberFormatException e) {
            throw refused(400, 1400, name + " must be a number.");
        }
    }

    private static String join(String separator, List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String s : parts) sb.append(sb.length() == 0 ? "" : separator).append(s);
        return sb.toString();
    }

    private String randomKey(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    private JsonObject country(String key, String value) {
        for (JsonElement e : data.getAsJsonArray("countries")) {
            if (str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject badge(String key, String value) {
        for (JsonElement e : data.getAsJsonArray("badges")) {
            if (str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    private String categoryName(String code, boolean french) {
        JsonObject cat = data.getAsJsonObject("categories").getAsJsonObject(code);
        return cat == null ? "" : str(cat, french ? "name_fr" : "name");
    }

    private String agencyName(JsonObject c) {
        return str(data.getAsJsonObject("agencies").getAsJsonObject(str(c, "agency")), "name");
    }

    private Set<String> likes(String campaignId) {
        Set<String> likes = campaignLikes.get(campaignId);
        if (likes == null) campaignLikes.put(campaignId, likes = new HashSet<String>());
        return likes;
    }

    private static boolean inSponsors(JsonObject c, String sponsor) {
        for (JsonElement s : c.getAsJsonArray("sponsors")) {
            if (s.getAsString().equals(sponsor)) return true;
        }
        return false;
    }

    private boolean live(JsonObject c, String sponsor) {
        long now = now();
        return inSponsors(c, sponsor) && now >= startOf(c) && now < expireOf(c);
    }

    private long startOf(JsonObject c) {
        return started - c.get("starts_days_ago").getAsLong() * DAY;
    }

    private long expireOf(JsonObject c) {
        return started + c.get("expires_in_days").getAsLong() * DAY;
    }

    private static long price(JsonObject c) {
        return (long) Double.parseDouble(str(c, "PointPerUnit").isEmpty() ? "0" : str(c, "PointPerUnit"));
    }

    private static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }
}
