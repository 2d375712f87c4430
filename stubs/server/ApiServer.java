/*
 * Stand-in for the app's API server, which can't be had here. It answers every ServerService call
 * under /api/v1/ from its own state in memory (posts seeded from posts.json; users, apikeys, votes,
 * favourites and comments kept as they change) and serves the posts' pictures, which it draws
 * itself. HTTPS on localhost, at the port of the app's apiurl setting.
 *
 * Run: java -cp gson.jar ApiServer.java strings.xml keystore.jks posts.json
 */

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the JSON calls and the post pictures over HTTPS from static state in memory. main fills
 * posts from the seed file and reads the port from the apiurl string before the server starts. api
 * then takes the class lock for each call, so the four executor threads never interleave their
 * reads and changes. image only reads posts, which nothing changes after start.
 */
public class ApiServer {
    /** FragmentFavorite's PERPAGE. */
    static final int PER_PAGE = 15;
    /** The app's periodArray: Day, Week, Month, All time. */
    static final long[] PERIOD_DAYS = {1, 7, 30, Long.MAX_VALUE / 86400000L};
    /**
     * Milliseconds in a day. PERIOD_DAYS' last entry is Long.MAX_VALUE divided by this, so
     * multiplying it back by DAY in posts cannot overflow.
     */
    static final long DAY = 86400000L;

    /**
     * One User object is held in both maps, so a change made through its apikey is seen through
     * its token too. votes maps a post id to 0 (like) or 1 (dislike), and favorites keeps the
     * newest favourite first.
     */
    static class User {
        String apikey, token, username, pushToken, lang, country;
        final Map<Integer, Integer> votes = new HashMap<>();
        final List<Integer> favorites = new ArrayList<>();
    }

    /**
     * created is an epoch time in milliseconds and is compared with the days filter; comments
     * holds reply-ready JSON objects in the order they were added.
     */
    static class Post {
        int id, likes, dislikes;
        long created;
        final List<JsonObject> comments = new ArrayList<>();
    }

    static final Map<Integer, Post> posts = new HashMap<>();
    static final Map<String, User> usersByApikey = new HashMap<>();
    static final Map<String, User> usersByToken = new HashMap<>();
    /**
     * Prefix for the image URLs in each post, so the app fetches pictures from this same server.
     */
    static String baseUrl;

    public static void main(String[] args) throws Exception {
        Matcher apiurl = Pattern.compile("<string name=\"apiurl\">([^<:]+):(\\d+)</string>")
                .matcher(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        if (!apiurl.find()) throw new IllegalArgumentException("no apiurl in " + args[0]);
        int port = Integer.parseInt(apiurl.group(2));
        baseUrl = "https://" + apiurl.group(1) + ":" + port;

        long now = System.currentTimeMillis();
        // The seed file is one JSON array. Each entry needs id, likes, dislikes and daysAgo, and
        // may have a comments array of username and comment pairs.
        for (JsonElement element : new JsonParser().parse(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8)).getAsJsonArray()) {
            JsonObject seed = element.getAsJsonObject();
            Post post = new Post();
            post.id = seed.get("id").getAsInt();
            post.likes = seed.get("likes").getAsInt();
            post.dislikes = seed.get("dislikes").getAsInt();
            // Each id also takes away that many minutes, so posts with the same daysAgo differ in
            // age and a higher id is older. For example, daysAgo 2 and id 5 give now minus 2 days
            // minus 300000 ms.
            post.created = now - seed.get("daysAgo").getAsInt() * DAY - post.id * 60000L;
            if (seed.has("comments")) {
                for (JsonElement comment : seed.getAsJsonArray("comments")) {
                    // Seeded comments are stamped with their post's creation time.
                    post.comments.add(comment(comment.getAsJsonObject().get("username").getAsString(),
                            comment.getAsJsonObject().get("comment").getAsString(), post.created));
                }
            }
            posts.put(post.id, post);
        }

        // The keystore is read from the second argument, and the same password is passed to load
        // the store and to unlock its key, so the two must match.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and null randomness take the JSSE defaults; the server does not ask
        // clients for certificates.
        ssl.init(keyManagers.getKeyManagers(), null, null);

        // Binds to localhost only, on the apiurl port; a backlog of 0 leaves the queue length to
        // the system.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/v1/", ApiServer::api);
        server.createContext("/images/", ApiServer::image);
        // Four worker threads; the lock in api serialises their work on the shared maps.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("API server stand-in listening on " + baseUrl);
    }

    static void api(HttpExchange exchange) throws IOException {
        JsonObject reply;
        boolean cacheable = true;
        synchronized (ApiServer.class) {
            // A missing or unknown apikey leaves user null. Each call decides for itself whether
            // that is an error; posts and comments reads work without one.
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            // The call is the path after the prefix, for example posts for /api/v1/posts; a deeper
            // path or a trailing slash falls to the default branch.
            String call = exchange.getRequestURI().getPath().substring("/api/v1/".length());
            // The method only matters for favorites and comments. Every other call does the same
            // for GET and POST.
            boolean post = exchange.getRequestMethod().equals("POST");
            User user = usersByApikey.get(query.getOrDefault("apikey", ""));
            switch (call) {
                case "posts":
                    reply = posts(query, user);
                    break;
                case "favorites":
                    cacheable = post;
                    // GET lists the caller's favourites; POST toggles the one post named by
                    // post_id.
                    reply = user == null ? error("unknown apikey") : post ? toggleFavorite(query, user) : favorites(query, user);
                    break;
                case "like":
                    reply = user == null ? error("unknown apikey") : like(query, user);
                    break;
                case "comments":
                    cacheable = post;
                    reply = post ? (user == null ? error("unknown apikey") : addComment(query, user)) : comments(query);
                    break;
                case "user":
                    reply = user(query, user);
                    break;
                case "push":
                    reply = user == null ? error("unknown apikey") : push(query, user);
                    break;
                default:
                    reply = error("unknown call " + call);
            }
        }
        // Comment and favourite lists change with the user's own calls (a comment added, a favourite
        // removed) and must show that at once, so the app's response cache never keeps them.
        if (!cacheable) exchange.getResponseHeaders().set("Vary", "*");
        // Every reply, errors included, goes out with HTTP 200, so a caller must read the status
        // field to tell them apart.
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject posts(Map<String, String> query, User user) {
        List<Post> list = new ArrayList<>(posts.values());
        // The base order is highest id first, which is newest first, and it also breaks ties in a
        // sort.
        Comparator<Post> order = Comparator.comparingInt(p -> -p.id);
        if (query.containsKey("days")) {
            // days indexes PERIOD_DAYS, so it must be 0 to 3. Take days 1: since is about now
            // minus 7 days, and a post seeded with daysAgo 7 and id 3 was created 3 minutes before
            // that, so it is dropped. Days 3 reaches back before any post.
            long since = System.currentTimeMillis() - PERIOD_DAYS[Integer.parseInt(query.get("days"))] * DAY;
            list.removeIf(p -> p.created < since);
        }
        if (query.containsKey("sortby")) {
            // the app's sortArray: Likes, Comments
            Comparator<Post> by = Integer.parseInt(query.get("sortby")) == 1
                    ? Comparator.comparingInt(p -> -p.comments.size())
                    : Comparator.comparingInt(p -> -p.likes);
            order = by.thenComparing(order);
        }
        list.sort(order);
        return page(list, query, user);
    }

    static JsonObject favorites(Map<String, String> query, User user) {
        // Favourites keep the order of the list, newest added first. Only ids that toggleFavorite
        // found in posts are ever added, so every lookup finds a post.
        return page(user.favorites.stream().map(posts::get).collect(Collectors.toList()), query, user);
    }

    static JsonObject page(List<Post> list, Map<String, String> query, User user) {
        // A page below 1 counts as 1. Page 2 covers indices 15 to 29, and a page past the end
        // gives an empty data array. Unlike intParam, a page that is not a number is not turned
        // into a default.
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PER_PAGE; i < Math.min(list.size(), page * PER_PAGE); i++) {
            data.add(json(list.get(i), user));
        }
        JsonObject reply = ok();
        reply.add("data", data);
        return reply;
    }

    /** A post as the caller sees it: its own vote (active) and whether it is among its favourites. */
    static JsonObject json(Post post, User user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", post.id);
        // Every post is sent with type 0.
        json.addProperty("type", 0);
        json.addProperty("image", baseUrl + "/images/" + post.id + ".png");
        json.addProperty("likes", post.likes);
        json.addProperty("dislikes", post.dislikes);
        json.addProperty("comments", post.comments.size());
        // -1 means no vote, which is also what every post shows when there is no user.
        json.addProperty("active", user == null ? -1 : user.votes.getOrDefault(post.id, -1));
        json.addProperty("favorite", user != null && user.favorites.contains(post.id) ? 1 : 0);
        return json;
    }

    static JsonObject toggleFavorite(Map<String, String> query, User user) {
        Post post = posts.get(intParam(query, "post_id"));
        if (post == null) return error("unknown post");
        JsonObject reply = ok();
        // Passing an Integer removes by value; the int overload of List.remove would remove by
        // index instead.
        if (user.favorites.remove(Integer.valueOf(post.id))) {
            reply.addProperty("message", "remove");
        } else {
            // Inserted at the front, so the newest favourite leads page 1 of favorites.
            user.favorites.add(0, post.id);
            reply.addProperty("message", "add");
        }
        return reply;
    }

    /** type 0 likes, 1 dislikes; the same vote again takes it back. */
    static JsonObject like(Map<String, String> query, User user) {
        Post post = posts.get(intParam(query, "post_id"));
        int type = intParam(query, "type");
        if (post == null || (type != 0 && type != 1)) return error("unknown post or type");
        // The old vote is taken back before the new one is counted. For example, a like (0)
        // followed by type 1 lowers likes, raises dislikes and stores 1. The same type sent twice
        // lowers its count and removes the vote, giving active -1.
        int before = user.votes.getOrDefault(post.id, -1);
        if (before == 0) post.likes--;
        if (before == 1) post.dislikes--;
        int after = before == type ? -1 : type;
        if (after == 0) post.likes++;
        if (after == 1) post.dislikes++;
        if (after == -1) user.votes.remove(post.id); else user.votes.put(post.id, after);
        JsonObject reply = ok();
        reply.addProperty("likes", post.likes);
        reply.addProperty("dislikes", post.dislikes);
        reply.addProperty("active", after);
        return reply;
    }

    static JsonObject comments(Map<String, String> query) {
        Post post = posts.get(intParam(query, "post_id"));
        if (post == null) return error("unknown post");
        JsonArray data = new JsonArray();
        // Seeded comments come first, then added ones in the order they arrived.
        post.comments.forEach(data::add);
        JsonObject reply = ok();
        reply.add("data", data);
        return reply;
    }

    static JsonObject addComment(Map<String, String> query, User user) {
        Post post = posts.get(intParam(query, "post_id"));
        // A comment that is empty or only whitespace is refused.
        String text = query.getOrDefault("comment", "").trim();
        if (post == null || text.isEmpty()) return error("unknown post or empty comment");
        post.comments.add(comment(user.username, text, System.currentTimeMillis()));
        return ok();
    }

    static JsonObject comment(String username, String text, long time) {
        JsonObject comment = new JsonObject();
        comment.addProperty("username", username);
        comment.addProperty("comment", text);
        // Minute-precision text in the server's default time zone; a new formatter per call avoids
        // sharing SimpleDateFormat, which is not thread-safe.
        comment.addProperty("dateCreate", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time)));
        return comment;
    }

    /** Signs in the user of a token (made on its first call) and renames it when a name is given. */
    static JsonObject user(Map<String, String> query, User user) {
        String token = query.getOrDefault("token", "");
        // A token is required. An apikey is optional, but one that is given and unknown is
        // refused.
        if (token.isEmpty() || (user == null && !query.getOrDefault("apikey", "").isEmpty())) {
            return error("unknown apikey or no token");
        }
        User known = usersByToken.get(token);
        if (known == null) {
            known = new User();
            known.token = token;
            // The first call with a token creates its user, with a random 32-hex-digit apikey and
            // a name from the user count: user1, user2, and so on. Later calls with that token
            // return the same user.
            known.apikey = UUID.randomUUID().toString().replace("-", "");
            known.username = "user" + (usersByToken.size() + 1);
            usersByToken.put(token, known);
            usersByApikey.put(known.apikey, known);
        }
        // A rename only happens when username is present and non-empty.
        if (query.containsKey("username") && !query.get("username").isEmpty()) known.username = query.get("username");
        JsonObject reply = ok();
        reply.addProperty("apikey", known.apikey);
        reply.addProperty("username", known.username);
        return reply;
    }

    static JsonObject push(Map<String, String> query, User user) {
        // Parameters that are absent are stored as null.
        user.pushToken = query.get("token");
        user.lang = query.get("lang");
        user.country = query.get("country");
        return ok();
    }

    /** A picture of its own colour for each post. */
    static void image(HttpExchange exchange) throws IOException {
        // Only /images/<id>.png for a known post is served; anything else gets 404 with an empty
        // body.
        Matcher name = Pattern.compile("/images/(\\d+)\\.png").matcher(exchange.getRequestURI().getPath());
        if (!name.matches() || !posts.containsKey(Integer.parseInt(name.group(1)))) {
            send(exchange, 404, new byte[0]);
            return;
        }
        int id = Integer.parseInt(name.group(1));
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        // The hue steps 0.13 per id and wraps past 1. For example, id 10 gives 1.3, which wraps to
        // about 0.3, at saturation 0.45 and brightness 0.95. The whole 240 by 240 picture is that
        // one colour.
        int rgb = Color.HSBtoRGB((id * 0.13f) % 1f, 0.45f, 0.95f);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, png.toByteArray());
    }

    static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // For sendResponseHeaders, -1 means no body, while 0 would start a chunked body of unknown
        // length.
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Takes the raw, still-encoded query. A pair with no '=' or an empty name is skipped, and a
     * repeated name keeps its last value; for example, a=1&b&a=2 gives {a=2}. Decoding turns '+'
     * into a space.
     */
    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /**
     * A missing or non-numeric parameter gives -1, which then finds no post in the lookups of
     * like, comments and toggleFavorite.
     */
    static int intParam(Map<String, String> query, String name) {
        try {
            return Integer.parseInt(query.getOrDefault(name, ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ok");
        return reply;
    }

    /**
     * Errors carry status error and a message, alongside the ok replies, which carry status ok.
     */
    static JsonObject error(String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "error");
        reply.addProperty("message", message);
        return reply;
    }
}
