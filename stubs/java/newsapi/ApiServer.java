// Stand-in for the app's news API server, used by the tests and the start command. It answers the
// app's REST calls (categories, post lists, posts, search, bookmarks, login tokens and device
// registration) from the data in /newsapi/news.json, and serves the images it names at /images/.
package newsapi;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    private static final String API_PREFIX = "/API/v2.0/";
    private static final String IMAGES_PREFIX = "/images/";
    private static final String SITE_URL = "http://www.ralsavel.com/";
    private static final String GUEST = "guest";
    private static final int PAGE_SIZE = 20;

    private final HttpServer server;
    private final ExecutorService executor;

    private final List<Category> categories;
    private final Map<Integer, Category> categoriesById = new HashMap<>();
    private final Map<Integer, Post> postsById = new HashMap<>();
    // The ready-made lists a category can point to with its "list" key: "home" is newest first,
    // "popular" has the most viewed first, "random" is shuffled once when the server starts.
    private final Map<String, List<Post>> lists = new HashMap<>();

    // Mutable state, guarded by this.
    private final Map<String, String> tokensByFbId = new HashMap<>();
    private final Set<String> issuedTokens = new HashSet<>();
    private final Map<String, LinkedList<Integer>> bookmarksByToken = new HashMap<>();
    private final List<String> devices = new ArrayList<>();

    private ApiServer(int port) throws IOException {
        Data data = loadData();
        categories = data.categories;
        for (Post post : data.posts) {
            postsById.put(post.postId, post);
        }
        List<Post> home = new ArrayList<>(data.posts);
        Collections.sort(home, Comparator.comparing((Post p) -> p.date).thenComparing(p -> p.postId).reversed());
        List<Post> popular = new ArrayList<>(home);
        Collections.sort(popular, Comparator.comparing((Post p) -> p.views).reversed());
        List<Post> random = new ArrayList<>(home);
        Collections.shuffle(random);
        lists.put("home", home);
        lists.put("popular", popular);
        lists.put("random", random);
        for (Category category : categories) {
            categoriesById.put(category.categoryId, category);
            if (category.list != null && !category.list.equals("bookmarks") && !lists.containsKey(category.list)) {
                throw new IllegalStateException("news.json: unknown list " + category.list);
            }
        }

        executor = Executors.newFixedThreadPool(4);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(executor);
        server.createContext(API_PREFIX, this::handleApi);
        server.createContext(IMAGES_PREFIX, this::handleImage);
        server.createContext("/", ex -> sendJson(ex, 404, error("unknown endpoint")));
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer apiServer = new ApiServer(port);
        apiServer.server.start();
        return apiServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String apiUrl() {
        return baseUrl() + "API/v2.0/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The device ids recorded by add_device, in the order they arrived. */
    public synchronized List<String> devices() {
        return new ArrayList<>(devices);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer apiServer = start(port);
        System.out.println(apiServer.apiUrl());
    }

    // ---- HTTP ----

    private void handleApi(HttpExchange ex) throws IOException {
        try {
            List<String> segments = new ArrayList<>();
            for (String raw : ex.getRequestURI().getRawPath().substring(API_PREFIX.length()).split("/")) {
                // Keep '+' literal: in a path it is not an encoded space.
                segments.add(URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8"));
            }
            JsonElement result = route(ex.getRequestMethod(), segments, readForm(ex));
            JsonObject answer = new JsonObject();
            answer.addProperty("errors", 0);
            answer.add("result", result);
            answer.add("error messages", new JsonArray());
            sendJson(ex, 200, answer);
        } catch (ApiException e) {
            sendJson(ex, e.status, error(e.getMessage()));
        } catch (RuntimeException e) {
            sendJson(ex, 500, error("internal error: " + e));
        }
    }

    private void handleImage(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(IMAGES_PREFIX.length());
        InputStream in = name.matches("[A-Za-z0-9_-]+\\.png")
                ? ApiServer.class.getResourceAsStream("/newsapi/images/" + name) : null;
        if (in == null) {
            sendJson(ex, 404, error("image not found"));
            return;
        }
        try {
            send(ex, 200, "image/png", readAll(in));
        } finally {
            in.close();
        }
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("errors", 1);
        answer.add("result", JsonNull.INSTANCE);
        JsonArray messages = new JsonArray();
        messages.add(new JsonPrimitive(message));
        answer.add("error messages", messages);
        return answer;
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject answer) throws IOException {
        send(ex, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        try {
            ex.getResponseHeaders().set("Content-Type", contentType);
            ex.sendResponseHeaders(status, body.length);
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        } finally {
            ex.close();
        }
    }

    /** Reads an application/x-www-form-urlencoded body; fields with an empty name are dropped. */
    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.startsWith("application/x-www-form-urlencoded")) {
            return form;
        }
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            // Retrofit sends the app's @Field("") dummy field as a bare "=".
            if (!name.isEmpty()) {
                form.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // ---- Endpoints ----

    private JsonElement route(String method, List<String> s, Map<String, String> form) {
        String endpoint = s.size() >= 2 ? s.get(0) + "/" + s.get(1) : "";
        switch (endpoint) {
            case "categories/get_categories":
                expect(method, "GET", s, 3);
                checkReader(s.get(2));
                return categoriesJson();
            case "posts/get_posts_by_category":
                expect(method, "GET", s, 5);
                checkReader(s.get(2));
                return categoryPage(s.get(2), s.get(3), offset(s.get(4)));
            case "posts/get_post_by_id":
                expect(method, "GET", s, 4);
                checkReader(s.get(2));
                return postJson(findPost(s.get(3)));
            case "posts/get_post_by_name":
                expect(method, "POST", s, 3);
                checkReader(s.get(2));
                return postJson(findPostByName(form.get("post_name")));
            case "posts/search":
                if (method.equals("GET") && s.size() == 5) {
                    checkReader(s.get(2));
                    return searchPage(s.get(3), offset(s.get(4)));
                }
                expect(method, "POST", s, 4);
                checkReader(s.get(2));
                return searchPage(form.get("search_string"), offset(s.get(3)));
            case "posts/get_bookmarks":
                expect(method, "POST", s, 4);
                return bookmarksPage(s.get(2), offset(s.get(3)));
            case "posts/add_bookmark":
            case "posts/remove_bookmark":
            case "posts/check_bookmark":
                expect(method, "POST", s, 4);
                return bookmark(s.get(1), s.get(2), s.get(3));
            case "users/fb_login":
                expect(method, "POST", s, 3);
                return new JsonPrimitive(login(form.get("fbId")));
            case "users/add_device":
                expect(method, "GET", s, 5);
                checkReader(s.get(2));
                addDevice(s.get(3));
                return new JsonPrimitive("OK");
            default:
                // GET /posts/{list name}/{token}/{offset}
                if (s.size() == 4 && s.get(0).equals("posts") && method.equals("GET")) {
                    return namedListPage(s.get(1), s.get(2), offset(s.get(3)));
                }
                throw new ApiException(404, "unknown endpoint");
        }
    }

    private static void expect(String method, String wanted, List<String> segments, int count) {
        if (segments.size() != count) {
            throw new ApiException(404, "unknown endpoint");
        }
        if (!method.equals(wanted)) {
            throw new ApiException(405, "method not allowed");
        }
    }

    private JsonArray categoriesJson() {
        JsonArray array = new JsonArray();
        for (Category category : categories) {
            JsonObject obj = new JsonObject();
            obj.addProperty("category_id", category.categoryId);
            obj.addProperty("category_title", category.categoryTitle);
            array.add(obj);
        }
        return array;
    }

    private JsonObject namedListPage(String name, String token, int offset) {
        // get_home_posts, get_popular_posts and get_random_posts name the lists built at start.
        String list = name.startsWith("get_") && name.endsWith("_posts") ? name.substring(4, name.length() - 6) : "";
        if (!lists.containsKey(list)) {
            throw new ApiException("unknown category: " + name);
        }
        checkReader(token);
        return page(lists.get(list), featured(lists.get("home")), offset);
    }

    /** A category with a "list" key shows that list; an ordinary one shows its own posts. */
    private JsonObject categoryPage(String token, String id, int offset) {
        Category category = categoriesById.get(number(id));
        if (category == null) {
            throw new ApiException("category not found");
        }
        if ("bookmarks".equals(category.list)) {
            return bookmarksPage(token, offset);
        }
        if (category.list != null) {
            return page(lists.get(category.list), featured(lists.get("home")), offset);
        }
        List<Post> posts = new ArrayList<>();
        for (Post post : lists.get("home")) {
            if (post.categoryId == category.categoryId) {
                posts.add(post);
            }
        }
        return page(posts, featured(posts), offset);
    }

    /** Case-insensitive match in the title or in the text of the content (tags left out). */
    private JsonObject searchPage(String text, int offset) {
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            throw new ApiException("empty search string");
        }
        List<Post> found = new ArrayList<>();
        for (Post post : lists.get("home")) {
            String content = (post.content1 + " " + post.content2).replaceAll("<[^>]*>", " ");
            if (post.title.toLowerCase(Locale.ROOT).contains(needle)
                    || content.toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(post);
            }
        }
        return page(found, Collections.<Post>emptyList(), offset);
    }

    /** The user's bookmarks, newest bookmark first. */
    private synchronized JsonObject bookmarksPage(String token, int offset) {
        checkUser(token);
        List<Post> posts = new ArrayList<>();
        for (int id : bookmarksByToken.getOrDefault(token, new LinkedList<>())) {
            posts.add(postsById.get(id));
        }
        return page(posts, Collections.<Post>emptyList(), offset);
    }

    /** add_bookmark, remove_bookmark or check_bookmark ("EXIST" or "NOT_EXIST"). */
    private synchronized JsonPrimitive bookmark(String action, String token, String postId) {
        checkUser(token);
        Integer id = findPost(postId).postId;
        LinkedList<Integer> ids = bookmarksByToken.computeIfAbsent(token, t -> new LinkedList<>());
        if (action.equals("add_bookmark")) {
            if (!ids.contains(id)) {
                ids.addFirst(id);
            }
            return new JsonPrimitive("ADDED");
        }
        if (action.equals("remove_bookmark")) {
            ids.remove(id);
            return new JsonPrimitive("REMOVED");
        }
        return new JsonPrimitive(ids.contains(id) ? "EXIST" : "NOT_EXIST");
    }

    /** Issues a token for a Facebook id; the same id always gets the same token back. */
    private synchronized String login(String fbId) {
        if (fbId == null || fbId.isEmpty()) {
            throw new ApiException("missing fbId");
        }
        String token = tokensByFbId.get(fbId);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            tokensByFbId.put(fbId, token);
            issuedTokens.add(token);
        }
        return token;
    }

    private synchronized void addDevice(String deviceId) {
        if (!devices.contains(deviceId)) {
            devices.add(deviceId);
        }
    }

    /** "guest" or an issued token: may read lists, posts, search and categories. */
    private synchronized void checkReader(String token) {
        if (!token.equals(GUEST) && !issuedTokens.contains(token)) {
            throw new ApiException("wrong token");
        }
    }

    /** Only an issued token: bookmarks belong to a logged-in user. */
    private synchronized void checkUser(String token) {
        if (!issuedTokens.contains(token)) {
            throw new ApiException("wrong token");
        }
    }

    /** The number in a path segment, or -1 when it is not a plain non-negative number. */
    private static int number(String text) {
        return text.matches("\\d{1,9}") ? Integer.parseInt(text) : -1;
    }

    private static int offset(String text) {
        int offset = number(text);
        if (offset < 0) {
            throw new ApiException("invalid offset: " + text);
        }
        return offset;
    }

    private Post findPost(String id) {
        Post post = postsById.get(number(id));
        if (post == null) {
            throw new ApiException("post not found");
        }
        return post;
    }

    /**
     * Finds a post by the last non-empty path segment of a site address or of a bare slug, so
     * "http://www.ralsavel.com/some-slug/", "www.ralsavel.com/some-slug" and "some-slug" match.
     */
    private Post findPostByName(String name) {
        String slug = "";
        String path = name == null ? "" : name.trim().split("[?#]", 2)[0];
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                slug = part;
            }
        }
        for (Post post : postsById.values()) {
            if (post.slug.equals(slug)) {
                return post;
            }
        }
        throw new ApiException("post not found");
    }

    // ---- JSON building ----

    /** One page of at most PAGE_SIZE posts; the featured posts come with the first page only. */
    private JsonObject page(List<Post> posts, List<Post> featured, int offset) {
        JsonObject result = new JsonObject();
        result.add("featured_posts", summaries(offset == 0 ? featured : Collections.<Post>emptyList()));
        int from = Math.min(offset, posts.size());
        int to = Math.min(offset + PAGE_SIZE, posts.size());
        result.add("category_posts", summaries(posts.subList(from, to)));
        return result;
    }

    private static List<Post> featured(List<Post> posts) {
        List<Post> featured = new ArrayList<>();
        for (Post post : posts) {
            if (post.featured) {
                featured.add(post);
            }
        }
        return featured;
    }

    private JsonArray summaries(List<Post> posts) {
        JsonArray array = new JsonArray();
        for (Post post : posts) {
            JsonObject obj = new JsonObject();
            obj.addProperty("post_id", post.postId);
            obj.addProperty("post_title", post.title);
            obj.addProperty("post_image", absolute(post.image));
            array.add(obj);
        }
        return array;
    }

    private JsonObject postJson(Post post) {
        List<Post> home = lists.get("home");
        int index = home.indexOf(post);
        Category category = categoriesById.get(post.categoryId);
        String categoryImage = category != null && category.image != null ? absolute(category.image) : "";
        boolean hasVideo = !post.youtubeId.isEmpty();

        JsonObject obj = new JsonObject();
        obj.addProperty("post_id", post.postId);
        obj.addProperty("post_title", post.title);
        obj.addProperty("post_content", post.content1 + post.content2);
        obj.addProperty("post_content_1", post.content1);
        obj.addProperty("post_content_2", post.content2);
        obj.addProperty("post_url", SITE_URL + post.slug + "/");
        obj.addProperty("post_image", absolute(post.image));
        // Neighbours in the home list: prev is the newer post, next the older one; 0 for none.
        obj.addProperty("prev_post", index > 0 ? home.get(index - 1).postId : 0);
        obj.addProperty("next_post", index + 1 < home.size() ? home.get(index + 1).postId : 0);
        obj.addProperty("category_image", categoryImage);
        // The app takes an empty "video" string as "no video"; otherwise it is embed HTML.
        obj.addProperty("video", hasVideo ? "<iframe width=\"100%\" height=\"315\" src=\"https://www.youtube.com/embed/"
                + post.youtubeId + "\" frameborder=\"0\" allowfullscreen></iframe>" : "");
        obj.addProperty("post_youtube_id", post.youtubeId);
        obj.addProperty("video_url", hasVideo ? "https://www.youtube.com/watch?v=" + post.youtubeId : "");
        obj.addProperty("author_name", post.authorName);
        obj.addProperty("author_image", absolute(post.authorImage));
        JsonArray gallery = new JsonArray();
        for (GalleryItem item : post.gallery) {
            JsonObject itemJson = GSON.toJsonTree(item).getAsJsonObject();
            // An "img" item holds an image path; any other media type holds embed HTML.
            if (item.mediaType.equals("img")) {
                itemJson.addProperty("image_url", absolute(item.imageUrl));
            }
            gallery.add(itemJson);
        }
        obj.add("gallery", gallery);
        return obj;
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    private String absolute(String relativePath) {
        return relativePath.isEmpty() ? "" : baseUrl() + relativePath;
    }

    // ---- Data ----

    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    private static Data loadData() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("/newsapi/news.json");
        if (in == null) {
            throw new IOException("/newsapi/news.json is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, Data.class);
        }
    }

    private static class Data {
        List<Category> categories;
        List<Post> posts;
    }

    private static class Category {
        int categoryId;
        String categoryTitle;
        String list;    // "home", "popular", "random" or "bookmarks"; null for an ordinary category
        String image;   // ordinary categories only
    }

    private static class Post {
        int postId;
        String slug;
        String title;
        String date;    // "yyyy-MM-dd HH:mm", so it sorts as text
        int categoryId;
        String image;
        int views;
        boolean featured;
        String authorName = "";
        String authorImage = "";
        @SerializedName("content_1")
        String content1 = "";
        @SerializedName("content_2")
        String content2 = "";
        String youtubeId = "";
        List<GalleryItem> gallery = new ArrayList<>();
    }

    private static class GalleryItem {
        String title;
        String imageUrl;
        String caption;
        String sourceTitle;
        String sourceUrl;
        int blurred;
        String mediaType;
    }

    private static class ApiException extends RuntimeException {
        final int status;

        ApiException(String message) {
            this(200, message);
        }

        ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
