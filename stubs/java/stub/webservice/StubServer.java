/*
 * Each start builds the in-memory news list: the items from "news", plus count items made from
 * each "newsSeries" entry, whose id is the prefix plus the index, whose type cycles through the
 * series' types, and whose datetime is start plus index times step. The list is then sorted newest
 * first, so news paging by offset follows that order. Every request goes through handle, which
 * holds the class lock, so a rating update and a read of the clubs never run at the same time.
 */
package stub.webservice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's web service: a small HTTP server on loopback answering from the data
 * file stub/webservice/data.json, which is read anew on every start and then kept in memory.
 *
 * Contract (paths relative to the base address, e.g. http://127.0.0.1:8089/; JSON in UTF-8;
 * "{base}" in the data becomes the address the client used):
 *   GET  clubs?since=V            JSON array of the clubs whose "lastChange" is greater than V.
 *   GET  news/categories          JSON array of {"id", "title"}.
 *   GET  news?category=C&offset=O&limit=L
 *                                 {"last_page": bool, "items": [news...]}, newest first; C "all"
 *                                 means every category. A news item has id, category_id, title,
 *                                 subtitle, type (featured/medium/small), images {small, medium,
 *                                 big}, datetime (seconds) and url ({base}news/page/<id>).
 *   GET|HEAD news/page/ID         a small HTML page; header X-syvino-url names the original
 *                                 address (data's originalBase + ID).
 *   PUT  clubs/ID/rating?value=N  N (1..5) is averaged into the club's rating; its lastChange
 *                                 becomes greater than every other club's; answers
 *                                 {"rating": r, "rating-count": n}.
 *   GET  duration?from=LAT,LNG&to=LAT,LNG
 *                                 {"distance": km, "durationText": "1 h 05 min"}: the great
 *                                 circle distance times 1.3 for the roads at 80 km/h.
 *   GET  img/NAME                 a small image of one colour that follows NAME (PNG for .png
 *                                 names, else JPEG): stand-in for the image host.
 *   GET  thumbor/SIGNATURE/SIZE/smart/filters:quality(Q)/ADDRESS
 *                                 stand-in for the Thumbor image server: a redirect to ADDRESS,
 *                                 plain or URL-encoded (no resizing, no signature check).
 * Unknown paths or clubs answer 404, bad parameters 400.
 */
public final class StubServer {

    private static HttpServer sServer;
    private static JsonObject sData;
    private static List<JsonObject> sNews;

    private StubServer() {
    }

    public static synchronized void start(int port) {
        if (sServer != null) {
            return;
        }
        sData = JsonParser.parseReader(new InputStreamReader(
                StubServer.class.getResourceAsStream("data.json"), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        sNews = new ArrayList<JsonObject>();
        for (JsonElement e : sData.getAsJsonArray("news")) {
            sNews.add(e.getAsJsonObject());
        }
        for (JsonElement e : sData.getAsJsonArray("newsSeries")) {
            JsonObject series = e.getAsJsonObject();
            JsonArray types = series.getAsJsonArray("types");
            for (int i = 1; i <= series.get("count").getAsInt(); i++) {
                JsonObject news = new JsonObject();
                news.addProperty("id", series.get("idPrefix").getAsString() + i);
                news.add("category", series.get("category"));
                news.add("type", types.get(i % types.size()));
                news.addProperty("datetime", series.get("start").getAsLong() + i * series.get("step").getAsLong());
                news.addProperty("title", String.format(series.get("title").getAsString(), i));
                news.addProperty("subtitle", String.format(series.get("subtitle").getAsString(), i));
                sNews.add(news);
            }
        }
        sNews.sort((a, b) -> Long.compare(b.get("datetime").getAsLong(), a.get("datetime").getAsLong()));
        try {
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        sServer.createContext("/", StubServer::handle);
        sServer.start();
    }

    /**
     * Stops outside the class lock: stop waits for the dispatcher, which may be waiting for that
     * lock to answer a request still coming in (a picture, say).
     */
    public static void stop() {
        HttpServer server;
        synchronized (StubServer.class) {
            server = sServer;
            sServer = null;
        }
        if (server != null) {
            server.stop(0);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("web service stand-in on http://127.0.0.1:" + port + "/");
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath().replaceAll("^/+", "");
        Map<String, String> query = new HashMap<String, String>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String method = exchange.getRequestMethod();
        int status = 200;
        String type = "application/json; charset=utf-8";
        Object body;
        try {
            if (method.equals("GET") && path.equals("clubs")) {
                long since = Long.parseLong(query.getOrDefault("since", "0"));
                JsonArray clubs = new JsonArray();
                for (JsonElement club : sData.getAsJsonArray("clubs")) {
                    if (club.getAsJsonObject().get("lastChange").getAsLong() > since) {
                        clubs.add(club);
                    }
                }
                body = clubs;
            } else if (method.equals("GET") && path.equals("news/categories")) {
                body = sData.get("categories");
            } else if (method.equals("GET") && path.equals("news")) {
                body = newsPage(query.getOrDefault("category", "all"), Integer.parseInt(query.get("offset")),
                        Integer.parseInt(query.get("limit")));
            } else if ((method.equals("GET") || method.equals("HEAD")) && path.startsWith("news/page/")
                    && (body = findNews(path.substring("news/page/".length()))) != null) {
                JsonObject news = (JsonObject) body;
                String original = sData.get("originalBase").getAsString() + news.get("id").getAsString();
                exchange.getResponseHeaders().add("X-syvino-url", original);
                type = "text/html; charset=utf-8";
                body = "<html><head><title>" + news.get("title").getAsString() + "</title></head><body><h1>"
                        + news.get("title").getAsString() + "</h1><p>" + news.get("subtitle").getAsString()
                        + "</p><p><a href=\"" + original + "\">Zum Portal</a> <a href=\"http://www.example.com/\">Partner</a></p></body></html>";
            } else if (method.equals("PUT") && path.matches("clubs/[^/]+/rating")
                    && (body = findClub(path.split("/")[1])) != null) {
                body = rate((JsonObject) body, Integer.parseInt(query.get("value")));
            } else if (method.equals("GET") && path.matches("img/[^/]+")) {
                String format = path.endsWith(".png") ? "png" : "jpeg";
                type = "image/" + format;
                BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(new Color(path.hashCode() & 0xffffff));
                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                ImageIO.write(image, format, encoded);
                body = encoded.toByteArray();
            } else if (method.equals("GET") && uri.getRawPath().matches("/thumbor/[^/]+/.*?/https?(:|%3A).*")) {
                status = 302;
                exchange.getResponseHeaders().add("Location",
                        URLDecoder.decode(uri.getRawPath().replaceFirst("^/thumbor/[^/]+/.*?/(https?(:|%3A))", "$1"), "UTF-8"));
                body = "";
            } else if (method.equals("GET") && path.equals("duration")) {
                body = duration(query.get("from").split(","), query.get("to").split(","));
            } else {
                status = 404;
                body = "{\"error\":\"not found\"}";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\":\"bad request\"}";
        }
        byte[] bytes = body instanceof byte[] ? (byte[]) body : (body instanceof String ? (String) body : new Gson().toJson((JsonElement) body))
                .replace("{base}", base).getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", type);
        if (method.equals("HEAD") || status == 302) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
        exchange.close();
    }

    private static JsonObject newsPage(String category, int offset, int limit) {
        if (offset < 0 || limit < 1) {
            throw new IllegalArgumentException();
        }
        List<JsonObject> news = new ArrayList<JsonObject>();
        for (JsonObject item : sNews) {
            if (category.equals("all") || category.equals(item.get("category").getAsString())) {
                news.add(item);
            }
        }
        JsonArray items = new JsonArray();
        for (JsonObject item : news.subList(Math.min(offset, news.size()), Math.min(offset + limit, news.size()))) {
            String id = item.get("id").getAsString();
            JsonObject out = new JsonObject();
            out.addProperty("id", id);
            out.add("category_id", item.get("category"));
            out.add("title", item.get("title"));
            out.add("subtitle", item.get("subtitle"));
            out.add("type", item.get("type"));
            JsonObject images = new JsonObject();
            for (String size : new String[] { "small", "medium", "big" }) {
                images.addProperty(size, "{base}img/news-" + id + "-" + size + ".jpg");
            }
            out.add("images", images);
            out.add("datetime", item.get("datetime"));
            out.addProperty("url", "{base}news/page/" + id);
            items.add(out);
        }
        JsonObject page = new JsonObject();
        page.addProperty("last_page", offset + limit >= news.size());
        page.add("items", items);
        return page;
    }

    private static JsonObject findNews(String id) {
        for (JsonObject news : sNews) {
            if (news.get("id").getAsString().equals(id)) {
                return news;
            }
        }
        return null;
    }

    private static JsonObject findClub(String id) {
        for (JsonElement club : sData.getAsJsonArray("clubs")) {
            if (club.getAsJsonObject().get("id").getAsString().equals(id)) {
                return club.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject rate(JsonObject club, int value) {
        if (value < 1 || value > 5) {
            throw new IllegalArgumentException();
        }
        int count = club.get("rating-count").getAsInt();
        double rating = (club.get("rating").getAsDouble() * count + value) / (count + 1);
        long newest = 0;
        for (JsonElement other : sData.getAsJsonArray("clubs")) {
            newest = Math.max(newest, other.getAsJsonObject().get("lastChange").getAsLong());
        }
        club.addProperty("rating", rating);
        club.addProperty("rating-count", count + 1);
        club.addProperty("lastChange", newest + 1);
        JsonObject answer = new JsonObject();
        answer.addProperty("rating", rating);
        answer.addProperty("rating-count", count + 1);
        return answer;
    }

    private static JsonObject duration(String[] from, String[] to) {
        double lat1 = Math.toRadians(Double.parseDouble(from[0]));
        double lat2 = Math.toRadians(Double.parseDouble(to[0]));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Double.parseDouble(to[1]) - Double.parseDouble(from[1]));
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        double km = 6371 * 2 * Math.asin(Math.sqrt(a));
        long minutes = Math.round(km * 1.3 / 80 * 60);
        JsonObject answer = new JsonObject();
        answer.addProperty("distance", Math.round(km * 10) / 10.0);
        answer.addProperty("durationText", minutes < 60 ? minutes + " min"
                : String.format(Locale.US, "%d h %02d min", minutes / 60, minutes % 60));
        return answer;
    }
}
