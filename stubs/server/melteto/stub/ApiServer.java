/*
 * Stand-in for the Melteto REST API, which can't be had here: a small working server on 127.0.0.1
 * that holds the users, recipes, partners and shopping lists of a seed file (seed.json beside this
 * folder) in memory and serves the endpoints the app calls. Logging in hands out a key; user data
 * needs it in the X-Api-Key header. It also draws the recipe images it hands out URLs for.
 */
package melteto.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    /** Thrown by a handler to answer with an HTTP error. */
    static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final Pattern IMAGE = Pattern.compile("images/(\\d+)/(\\d+)/(\\w+)\\.png");

    private final JSONObject data;
    private final Map<String, Integer> keys = new HashMap<>();
    private HttpServer server;
    private int nextId = 1000;

    /** Reads the seed; each shopping list item line becomes an item with an id of its own. */
    public ApiServer(String seedPath) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        for (JSONObject list : each("shoppinglists")) {
            JSONArray items = new JSONArray();
            for (String line : strings(list.getJSONArray("items"))) {
                items.put(item(line));
            }
            list.put("items", items);
        }
    }

    private JSONObject item(String line) throws JSONException {
        String[] f = line.split("\\|", 3);
        return new JSONObject().put("id", nextId++).put("amount", f[0]).put("unit", f[1]).put("name", f[2]);
    }

    /** The seed data as the server now holds it; tests may change it. */
    public JSONObject data() {
        return data;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Matcher image = IMAGE.matcher(path);
            if (image.matches()) {
                body = image(Integer.parseInt(image.group(1)), image.group(3));
                type = "image/png";
            } else {
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                Object answer;
                synchronized (this) {
                    answer = route(exchange.getRequestMethod(), path.split("/"), params,
                            keys.get(exchange.getRequestHeaders().getFirst("X-Api-Key")));
                }
                body = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (HttpError e) {
            status = e.status;
            body = ("{\"error\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            body = ("{\"error\":" + JSONObject.quote(e.toString()) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        // Each answer closes its connection: an app request cancelled as it ends could otherwise
        // put a shut connection back in the client's keep-alive pool for the next one to fail on.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private Object route(String method, String[] p, Map<String, String> params, Integer user) throws JSONException {
        String endpoint = method + " " + p[0] + (p.length > 2 ? "/{}/" + p[2] : p.length > 1 ? "/{}" : "");
        switch (endpoint) {
            case "GET clientversions":
                return data.getJSONObject("clientversions");
            case "GET dailyreciperecommendations":
                return daily();
            case "POST login":
                return login(params.get("username"), params.get("password"));
            case "GET recipes":
                return page(filter(null, params.get("freeText"), false, null, null), params);
            case "GET recipes/{}":
                return detail(visibleRecipe(Integer.parseInt(p[1]), user));
            case "POST recipes/{}/copy":
                return copy(visibleRecipe(Integer.parseInt(p[1]), needUser(user)), user);
            case "GET partners/{}":
                return find("partners", Integer.parseInt(p[1]));
            case "GET users/{}/recipes":
                int author = ownUser(user, p[1]);
                return page(filter(author, params.get("freeText"), "all".equals(params.get("privacy")),
                        params.get("original"), null), params);
            case "GET users/{}/clipboard":
                JSONObject owner = find("users", ownUser(user, p[1]));
                return page(filter(null, params.get("freeText"), true, null, owner.getJSONArray("clipboard")), params);
            case "GET shoppinglists":
                ownUser(user, params.get("authorId"));
                JSONArray lists = new JSONArray();
                for (JSONObject list : each("shoppinglists")) {
                    if (list.getInt("authorId") == user) {
                        lists.put(new JSONObject().put("id", list.getInt("id")).put("title", list.getString("title"))
                                .put("isDefault", list.getBoolean("isDefault")));
                    }
                }
                return lists;
            case "GET shoppinglists/{}":
                return listJson(ownList(user, p[1]));
            case "PUT shoppinglists/{}":
                JSONObject list = ownList(user, p[1]);
                list.put("title", params.getOrDefault("title", list.getString("title")));
                JSONArray items = new JSONArray();
                for (int i = 0; params.containsKey("items[" + i + "][name]"); i++) {
                    items.put(item("||" + params.get("items[" + i + "][name]")));
                }
                list.put("items", items);
                return listJson(list);
            case "POST shoppinglists/{}/copy_ingredients_from_recipe":
                JSONObject target = ownList(user, p[1]);
                for (String line : strings(visibleRecipe(Integer.parseInt(params.get("recipeId")), user)
                        .getJSONArray("ingredients"))) {
                    if (!line.startsWith("#")) {
                        target.getJSONArray("items").put(item(line));
                    }
                }
                return listJson(target);
            case "POST shoppinglistitems":
                JSONObject added = item("||" + params.get("name"));
                ownList(user, params.get("shoppingListId")).getJSONArray("items").put(added);
                return added;
            case "DELETE shoppinglistitems/{}":
                int itemId = Integer.parseInt(p[1]);
                for (JSONObject owned : each("shoppinglists")) {
                    JSONArray ownedItems = owned.getJSONArray("items");
                    for (int i = 0; owned.getInt("authorId") == needUser(user) && i < ownedItems.length(); i++) {
                        if (ownedItems.getJSONObject(i).getInt("id") == itemId) {
                            ownedItems.remove(i);
                            return new JSONObject().put("id", itemId);
                        }
                    }
                }
                throw new HttpError(404, "no such item");
            default:
                throw new HttpError(404, "no such endpoint: " + endpoint);
        }
    }

    private JSONObject login(String username, String password) throws JSONException {
        for (JSONObject u : each("users")) {
            if (u.getString("username").equals(username) && u.getString("password").equals(password)) {
                String key = UUID.randomUUID().toString();
                keys.put(key, u.getInt("id"));
                return new JSONObject().put("id", u.getInt("id")).put("username", username).put("apiKey", key);
            }
        }
        throw new HttpError(401, "wrong username or password");
    }

    private static int needUser(Integer user) {
        if (user == null) {
            throw new HttpError(401, "the key is missing or unknown");
        }
        return user;
    }

    private static int ownUser(Integer user, String id) {
        if (needUser(user) != Integer.parseInt(id)) {
            throw new HttpError(403, "not your data");
        }
        return user;
    }

    private JSONObject ownList(Integer user, String id) throws JSONException {
        JSONObject list = find("shoppinglists", Integer.parseInt(id));
        if (list.getInt("authorId") != needUser(user)) {
            throw new HttpError(403, "not your list");
        }
        return list;
    }

    private List<JSONObject> each(String name) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        JSONArray array = data.getJSONArray(name);
        for (int i = 0; i < array.length(); i++) {
            all.add(array.getJSONObject(i));
        }
        return all;
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> all = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            all.add(array.getString(i));
        }
        return all;
    }

    private JSONObject find(String name, int id) throws JSONException {
        for (JSONObject o : each(name)) {
            if (o.getInt("id") == id) {
                return o;
            }
        }
        throw new HttpError(404, "no such " + name + " " + id);
    }

    /** A private recipe is seen only by its author. */
    private JSONObject visibleRecipe(int id, Integer user) throws JSONException {
        JSONObject recipe = find("recipes", id);
        if (!recipe.optBoolean("isPublic", true) && (user == null || recipe.getInt("authorId") != user)) {
            throw new HttpError(404, "no such recipes " + id);
        }
        return recipe;
    }

    private static JSONObject listJson(JSONObject list) throws JSONException {
        return new JSONObject().put("id", list.getInt("id")).put("title", list.getString("title"))
                .put("items", list.getJSONArray("items"));
    }

    private JSONArray daily() throws JSONException {
        JSONObject today = new JSONObject();
        JSONObject daily = data.getJSONObject("daily");
        for (String tag : new String[] {"main", "quick", "sweet", "vegetarian"}) {
            if (daily.has(tag)) {
                JSONObject recipe = find("recipes", daily.getInt(tag));
                today.put(tag, new JSONObject().put("recipe", summary(recipe))
                        .put("author", new JSONObject().put("username", find("users", recipe.getInt("authorId")).getString("username"))));
            }
        }
        return new JSONArray().put(today);
    }

    private List<JSONObject> filter(Integer author, String freeText, boolean privateToo, String original, JSONArray ids)
            throws JSONException {
        String word = freeText == null ? "" : freeText.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : each("recipes")) {
            boolean match = r.getString("title").toLowerCase(Locale.ROOT).contains(word)
                    || r.getJSONArray("mainIngredients").toString().toLowerCase(Locale.ROOT).contains(word);
            if (match && (author == null || r.getInt("authorId") == author)
                    && (privateToo || r.optBoolean("isPublic", true))
                    && (original == null || r.optBoolean("isOriginal", true) == "1".equals(original))
                    && (ids == null || contains(ids, r.getInt("id")))) {
                found.add(r);
            }
        }
        return found;
    }

    private static boolean contains(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    /** Sorts by "order" (newest first, or most liked first) and returns page "page" of "limit". */
    private JSONObject page(List<JSONObject> found, Map<String, String> params) throws JSONException {
        Comparator<JSONObject> order = "popular".equals(params.get("order"))
                ? Comparator.comparingInt(r -> -r.optInt("thumbs"))
                : Comparator.comparingInt(r -> -r.optInt("id"));
        found.sort(order);
        int limit = Integer.parseInt(params.getOrDefault("limit", "20"));
        int from = (Integer.parseInt(params.getOrDefault("page", "1")) - 1) * limit;
        JSONArray recipes = new JSONArray();
        for (int i = Math.max(0, from); i < Math.min(found.size(), from + limit); i++) {
            recipes.put(summary(found.get(i)));
        }
        return new JSONObject().put("total", found.size()).put("recipes", recipes);
    }

    private String imageUrl(JSONObject recipe, int n, String variant) throws JSONException {
        return baseUrl() + "images/" + recipe.getInt("id") + "/" + n + "/" + variant + ".png";
    }

    private JSONObject summary(JSONObject r) throws JSONException {
        return new JSONObject().put("id", r.getInt("id")).put("title", r.getString("title"))
                .put("authorUsername", find("users", r.getInt("authorId")).getString("username"))
                .put("stats", new JSONObject().put("numThumbs", r.optInt("thumbs")).put("numComments", r.optInt("comments")))
                .put("image", new JSONObject().put("square_128", imageUrl(r, 0, "square_128"))
                        .put("rectangle_300", imageUrl(r, 0, "rectangle_300")).put("large_1024", imageUrl(r, 0, "large_1024")));
    }

    private JSONObject detail(JSONObject r) throws JSONException {
        JSONObject d = summary(r);
        for (String key : new String[] {"authorId", "categories", "features", "mainIngredients", "introduction", "contentHtml"}) {
            d.put(key, r.opt(key));
        }
        d.put("partnerId", r.optInt("partnerId")).put("isPublic", r.optBoolean("isPublic", true))
                .put("isOriginal", r.optBoolean("isOriginal", true)).put("time", new JSONObject().put("total", r.optInt("time")));
        JSONArray images = new JSONArray();
        for (int i = 0; i < r.optInt("images"); i++) {
            images.put(new JSONObject().put("variants", new JSONObject().put("large", imageUrl(r, i, "large"))));
        }
        d.put("images", images);
        JSONArray ingredients = new JSONArray();
        for (String line : strings(r.getJSONArray("ingredients"))) {
            String[] f = line.startsWith("#") ? new String[] {"", "", line.substring(1).trim()} : line.split("\\|", 3);
            ingredients.put(new JSONObject().put("isHeader", line.startsWith("#"))
                    .put("amount", f[0]).put("unit", f[1]).put("name", f[2]));
        }
        return d.put("ingredients", ingredients);
    }

    private JSONObject copy(JSONObject r, int user) throws JSONException {
        JSONObject copy = new JSONObject(r.toString());
        copy.put("id", nextId++).put("authorId", user).put("isOriginal", false).put("isPublic", false)
                .put("partnerId", 0).put("thumbs", 0).put("comments", 0);
        data.getJSONArray("recipes").put(copy);
        return detail(copy);
    }

    /** A solid picture in the recipe's own colour, sized by its variant. */
    private static byte[] image(int recipeId, String variant) throws IOException {
        int size = variant.contains("128") ? 128 : variant.contains("300") ? 300 : 480;
        BufferedImage img = new BufferedImage(size, size * 3 / 4, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((recipeId * 0.13f) % 1f, 0.5f, 0.85f);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < size; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Runs the server alone until stopped: java ... melteto.stub.ApiServer seed.json */
    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer(args[0]);
        server.start();
        System.out.println("Melteto stand-in API at " + server.baseUrl());
    }
}
