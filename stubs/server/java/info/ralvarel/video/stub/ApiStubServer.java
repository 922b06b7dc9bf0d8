/*
 * ApiStubServer: a small replacement for the app's catalogue and account server, which can't be
 * had. It is written from the app's callers (ApiConstants, SyncApiHelper, MediaSyncHelper,
 * AccessSyncHelper, RatingApiHelper, DiamondAuthUtils and the pojo parsers), not from the real
 * server: each reply has the shape the app's own parsing code reads.
 *
 * Requests are form-encoded POSTs to /api/<method> (the audio methods arrive with a double slash,
 * /api//media/audio/list). The catalogue per language and the users come from stubs/catalogue.json
 * and are kept in memory: paging, counts, hashes, ratings that change with votes and users that
 * registration adds are real. GET /images/<any> answers a tiny PNG and /audio/<any> a few bytes.
 *
 * Licence and billing stay in force: premiumAccess answers daysLeft 0 until a test calls
 * setPaidUntil; extendAccess and media/audio/buy refuse until a test calls setPaymentAllowed(true);
 * activationCode always refuses (code 10).
 */
package info.ralvarel.video.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiStubServer {

    /** Read relative to the working directory, which is the project root under Maven. */
    public static final String DATA_FILE = "stubs/catalogue.json";
    /** BuildVersion.getDefaultContentLocale; used when a request names no known language. */
    private static final String DEFAULT_LANGUAGE = "en";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    // Result codes, as ApiConstants.ERROR_CODE_* names them.
    private static final int OK = 0;
    private static final int NOT_FOUND = 1;
    private static final int USER_NOT_EXIST = 2;
    private static final int PASSWORD_SHORT = 4;
    private static final int EMAIL_NOT_VALID = 5;
    private static final int EMAIL_EXISTS = 6;
    private static final int NAME_EMPTY = 7;
    private static final int SURNAME_EMPTY = 8;
    private static final int WRONG_STR = 10;

    // Forms of an item in a reply.
    private static final int LIST = 0;
    private static final int HASH = 1;
    private static final int DETAIL = 2;

    /** A 1x1 PNG, answered for any /images/ name. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    /** A few bytes standing for any /audio/ file. */
    private static final byte[] AUDIO = "stub audio".getBytes(UTF8);

    /** One language's catalogue; items keep the data file's order and are keyed by id. */
    private static class Catalogue {
        String name;
        final List<JSONObject> authors = new ArrayList<>();
        final List<JSONObject> playlists = new ArrayList<>();
        final Map<Long, JSONObject> video = new LinkedHashMap<>();
        final Map<Long, JSONObject> audio = new LinkedHashMap<>();
    }

    private final Map<String, Catalogue> mCatalogues = new LinkedHashMap<>();
    private final Map<String, JSONObject> mUsers = new LinkedHashMap<>();
    private final Map<String, Long> mPaidUntil = new HashMap<>();
    /** Audio bought, as "email audioId". */
    private final Set<String> mBought = new HashSet<>();
    private boolean mPaymentAllowed;
    private int mRevision;
    private HttpServer mServer;

    /**
     * Loads stubs/catalogue.json and serves it on 127.0.0.1:port (the app's api_uri names 8085).
     */
    public static ApiStubServer start(int port) throws IOException {
        final ApiStubServer stub = new ApiStubServer();
        try {
            stub.load(new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), UTF8)));
        } catch (JSONException e) {
            throw new IOException("Can't read " + DATA_FILE, e);
        }
        stub.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                stub.handle(exchange);
            }
        });
        stub.mServer.start();
        return stub;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Paid-until time in seconds that premiumAccess answers as daysLeft for this user; 0 = unpaid. */
    public synchronized void setPaidUntil(String email, long seconds) {
        mPaidUntil.put(email, seconds);
    }

    /** Until a test allows it, extendAccess and media/audio/buy answer code 10. */
    public synchronized void setPaymentAllowed(boolean allowed) {
        mPaymentAllowed = allowed;
    }

    /**
     * Adds or replaces a video (by its "id") in that language's catalogue, with the keys of the data
     * file ("tags" an array of names); gives it a new hash and answers the stored video.
     */
    public synchronized JSONObject putVideo(String language, JSONObject video) {
        try {
            Catalogue c = mCatalogues.get(language);
            JSONObject item = new JSONObject(video.toString());
            store(c, c.video, item, true);
            return new JSONObject(item.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Adds or replaces an author (by its "id") in that language's catalogue, with the data file's keys. */
    public synchronized void putAuthor(String language, JSONObject author) {
        List<JSONObject> authors = mCatalogues.get(language).authors;
        authors.remove(byId(authors, author.optLong("id")));
        authors.add(author);
    }

    /** The video's current rating, as media/video/rating answers it. */
    public synchronized int getVideoRating(long videoId) {
        JSONObject item = find("video", null, videoId);
        if (item == null) {
            throw new NoSuchElementException("No video " + videoId);
        }
        return item.optInt("rating");
    }

    private void load(JSONObject data) throws JSONException {
        JSONObject languages = data.getJSONObject("languages");
        Iterator<String> codes = languages.keys();
        while (codes.hasNext()) {
            String code = codes.next();
            JSONObject language = languages.getJSONObject(code);
            Catalogue c = new Catalogue();
            c.name = language.getString("name");
            JSONArray authors = language.getJSONArray("authors");
            for (int i = 0; i < authors.length(); i++) {
                c.authors.add(authors.getJSONObject(i));
            }
            JSONArray playlists = language.getJSONArray("playlists");
            for (int i = 0; i < playlists.length(); i++) {
                c.playlists.add(playlists.getJSONObject(i));
            }
            JSONArray videos = language.getJSONArray("videos");
            for (int i = 0; i < videos.length(); i++) {
                JSONObject video = videos.getJSONObject(i);
                // "daysAgo" dates a video that many days before now, so that the lists of the
                // last week's and month's popular videos have some.
                if (video.has("daysAgo")) {
                    video.put("date", now() - video.getLong("daysAgo") * 86400).remove("daysAgo");
                }
                store(c, c.video, video, false);
            }
            JSONArray audio = language.getJSONArray("audio");
            for (int i = 0; i < audio.length(); i++) {
                store(c, c.audio, audio.getJSONObject(i), false);
            }
            mCatalogues.put(code, c);
        }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            mUsers.put(users.getJSONObject(i).getString("email"), users.getJSONObject(i));
        }
    }

    /**
     * Keeps an item under its id, with its author's name and a hash of its content; rating and
     * visits are left out of the hash, since the app refreshes them on their own. A changed item
     * also gets a new revision, so its hash changes even when its content does not.
     */
    private void store(Catalogue c, Map<Long, JSONObject> items, JSONObject item, boolean changed)
            throws JSONException {
        if (item.isNull("authorName")) {
            JSONObject author = byId(c.authors, item.optLong("authorId", -1));
            item.put("authorName", author == null ? "" : author.getString("name"));
        }
        JSONObject content = new JSONObject(item.toString());
        content.remove("hash");
        content.remove("rating");
        content.remove("visitsCount");
        item.put("hash", md5(content + (changed ? "#" + (++mRevision) : "")));
        items.put(item.getLong("id"), item);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String type = "application/json; charset=utf-8";
            byte[] body = null;
            if (path.startsWith("/api/")) {
                String reply = api(path.substring(5).replaceFirst("^/+", ""), params(exchange));
                body = reply == null ? null : reply.getBytes(UTF8);
            } else if (path.startsWith("/images/")) {
                type = "image/png";
                body = PNG;
            } else if (path.startsWith("/audio/")) {
                type = "audio/mpeg";
                body = AUDIO;
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** The reply to one API method, or null (404) for a method the app never sends. */
    private synchronized String api(String method, Map<String, String> p) throws JSONException {
        String email = p.containsKey("email") ? p.get("email") : "";
        switch (method) {
            case "user/checkUser":
                return code(isUser(p) ? OK : USER_NOT_EXIST);
            case "user/registration":
                return code(register(p));
            case "user/passwordRecovery":
                return code(mUsers.containsKey(email) ? OK : USER_NOT_EXIST);
            case "language/list":
                List<JSONObject> languages = new ArrayList<>();
                for (Map.Entry<String, Catalogue> e : mCatalogues.entrySet()) {
                    languages.add(new JSONObject().put("languageSymbol", e.getKey())
                            .put("languageName", e.getValue().name));
                }
                return array(page(languages, p));
            default:
                break;
        }
        // Everything else is for a signed-in user: the app sends the password as its token.
        if (!isUser(p)) {
            return code(USER_NOT_EXIST);
        }
        Catalogue c = mCatalogues.get(p.get("language"));
        if (c == null) {
            c = mCatalogues.get(DEFAULT_LANGUAGE);
        }
        switch (method) {
            case "user/premiumAccess":
                return new JSONObject().put("daysLeft", paidUntil(email)).put("srvDate", now()).toString();
            case "media/video/extendAccess":
                if (!mPaymentAllowed || !md5(email).equals(p.get("str"))) {
                    return code(WRONG_STR);
                }
                long days = Math.max(0, number(p, "days"));
                mPaidUntil.put(email, Math.max(now(), paidUntil(email)) + days * 86400);
                return code(OK);
            case "media/video/activationCode":
                return code(WRONG_STR);
            case "media/audio/buy":
                long audioId = number(p, "audioId");
                if (find("audio", c, audioId) == null) {
                    return code(NOT_FOUND);
                }
                if (!mPaymentAllowed || !md5(email).equals(p.get("str"))) {
                    return code(WRONG_STR);
                }
                mBought.add(email + " " + audioId);
                return code(OK);
            case "leaders/count":
                return count(c.authors.size());
            case "leaders/list":
                List<JSONObject> authors = new ArrayList<>();
                for (JSONObject author : page(c.authors, p)) {
                    authors.add(new JSONObject(author,
                            new String[] {"id", "name", "shortText", "imageT", "imageL"}));
                }
                return array(authors);
            case "leaders/detail":
                JSONObject author = byId(c.authors, number(p, "authorId"));
                return author == null ? code(NOT_FOUND)
                        : new JSONObject().put("text", author.getString("text")).toString();
            case "media/video/typeList":
                return array(page(c.playlists, p));
            default:
                break;
        }
        String[] parts = method.split("/");
        if (parts.length == 3 && parts[0].equals("media")
                && (parts[1].equals("video") || parts[1].equals("audio"))) {
            return media(c, parts[1], parts[2], email, p);
        }
        return null;
    }

    /** media/video/* and media/audio/*: the same operations over either kind of item. */
    private String media(Catalogue c, String kind, String op, String email, Map<String, String> p)
            throws JSONException {
        Map<Long, JSONObject> items = kind.equals("video") ? c.video : c.audio;
        if (op.equals("count")) {
            return count(items.size());
        }
        if (op.equals("list") || op.equals("listHash")) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject item : page(new ArrayList<>(items.values()), p)) {
                list.add(view(kind, item, op.equals("list") ? LIST : HASH, email));
            }
            return array(list);
        }
        if (!Arrays.asList("detail", "rating", "ratingplus", "ratingminus").contains(op)) {
            return null;
        }
        JSONObject item = find(kind, c, number(p, kind + "Id"));
        if (item == null) {
            return code(NOT_FOUND);
        }
        switch (op) {
            case "detail":
                return view(kind, item, DETAIL, email).toString();
            case "rating":
                return new JSONObject().put("rating", item.optInt("rating"))
                        .put("visits", item.optLong("visitsCount")).toString();
            default:
                item.put("rating", item.optInt("rating") + (op.equals("ratingplus") ? 1 : -1));
                return code(OK);
        }
    }

    /**
     * An item as a reply gives it. The list form has "shortText", the detail form "text"; the hash
     * form only id, hash, rating and visitsCount. Audio items say whether this user may play them
     * ("paid": free ones, or bought).
     */
    private JSONObject view(String kind, JSONObject item, int form, String email) throws JSONException {
        JSONObject o = form == HASH
                ? new JSONObject(item, new String[] {"id", "hash", "rating", "visitsCount"})
                : new JSONObject(item.toString());
        o.remove(form == LIST ? "text" : "shortText");
        JSONArray tags = (JSONArray) o.remove("tags");
        if (tags != null) {
            o.put("tags", tags(tags, form == LIST));
        }
        if (kind.equals("audio")) {
            o.remove("premium");
            boolean paid = item.optInt("premium") == 0 || mBought.contains(email + " " + item.optLong("id"));
            o.put("paid", paid ? 1 : 0);
        }
        return o;
    }

    /**
     * Tags joined by commas. MediaSyncHelper reads the list reply's tags dropping the first
     * character and the last two (its example: [a,b]"), the detail reply's as they are.
     */
    private static String tags(JSONArray tags, boolean listForm) throws JSONException {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < tags.length(); i++) {
            joined.append(i > 0 ? "," : "").append(tags.getString(i));
        }
        return listForm && joined.length() > 0 ? "[" + joined + "]\"" : joined.toString();
    }

    private int register(Map<String, String> p) throws JSONException {
        String email = value(p, "email");
        if (mUsers.containsKey(email)) {
            return EMAIL_EXISTS;
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return EMAIL_NOT_VALID;
        }
        if (value(p, "password").length() < 6) {
            return PASSWORD_SHORT;
        }
        if (value(p, "name").trim().isEmpty()) {
            return NAME_EMPTY;
        }
        if (value(p, "surname").trim().isEmpty()) {
            return SURNAME_EMPTY;
        }
        mUsers.put(email, new JSONObject().put("email", email).put("password", value(p, "password"))
                .put("name", value(p, "name")).put("surname", value(p, "surname")));
        return OK;
    }

    private boolean isUser(Map<String, String> p) {
        JSONObject user = mUsers.get(p.get("email"));
        return user != null && user.optString("password").equals(p.get("password"));
    }

    private long paidUntil(String email) {
        Long until = mPaidUntil.get(email);
        return until == null ? 0 : until;
    }

    /** The item of that kind with that id, looked up in the given catalogue first, then in all. */
    private JSONObject find(String kind, Catalogue first, long id) {
        JSONObject item = first == null ? null : (kind.equals("video") ? first.video : first.audio).get(id);
        for (Catalogue c : mCatalogues.values()) {
            if (item == null) {
                item = (kind.equals("video") ? c.video : c.audio).get(id);
            }
        }
        return item;
    }

    private static JSONObject byId(List<JSONObject> list, long id) {
        for (JSONObject o : list) {
            if (o.optLong("id") == id) {
                return o;
            }
        }
        return null;
    }

    /** The slice that "offset" and "limit" ask for; all when they are absent. */
    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int from = (int) Math.min(all.size(), Math.max(0, number(p, "offset")));
        long limit = number(p, "limit");
        int to = limit < 0 ? all.size() : (int) Math.min(all.size(), from + limit);
        return all.subList(from, to);
    }

    private static String array(List<JSONObject> list) {
        return new JSONArray(list).toString();
    }

    private static String code(int code) throws JSONException {
        return new JSONObject().put("code", code).toString();
    }

    private static String count(int count) throws JSONException {
        return new JSONObject().put("count", count).toString();
    }

    private static String value(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    /** A number parameter, -1 when absent or not a number. */
    private static long number(Map<String, String> p, String key) {
        try {
            return Long.parseLong(value(p, key).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** Form parameters of the query and the body; the body's win. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            body.write(buffer, 0, n);
        }
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body.toString("UTF-8")).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** Lower-case hex MD5 of the UTF-8 bytes, as AccessSyncHelper.md5 makes "str". */
    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
