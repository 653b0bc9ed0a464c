package com.elravik.oneplace.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Stand-in for the app's web API, the server OneplaceApi talks to, which can't be reached from
 * builds and tests. It answers the same requests from the data file stubs/data/api-data.json
 * (system property "oneplace.stub.data"): shows, episodes made from per-show rules, live streams
 * and users. Follows and playlists are kept per token in memory, hits are counted, and it serves
 * the episodes' audio and the shows' images itself.
 *
 * Endpoints, relative to baseUrl(); "auth" needs "Authorization: Bearer <token>", else 401:
 * GET shows, shows/featured, shows/{idOrSlug}?tz=, shows/{idOrSlug}/episodes?tz=,
 * shows/{idOrSlug}/archives?offset=&limit=, search/shows?q=, episodes/{id},
 * deeplinks/validate?slug=; auth GET user, user/follows?order=default|title;
 * auth POST/DELETE user/follows/{showId}; auth POST user/playlist/{episodeId}?episodeType=;
 * POST hits/stream/{episodeId}, hits/live/{liveStreamId}, hits/download/{episodeId};
 * GET media/{episodeId}.mp3, live/{liveStreamId}.mp3, images/{showId}.png.
 */
public class ApiStubServer {

    public static final String DATA_PATH = "stubs/data/api-data.json";

    private static final int RECENT_EPISODES = 10;
    private static final int MAX_PAGE = 50;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter FRIENDLY = DateTimeFormatter.ofPattern("EEEE, MMMM d 'at' h:mm a", Locale.US);

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final long startedAt = Instant.now().getEpochSecond();

    private final Map<Integer, Show> shows = new LinkedHashMap<>();
    private final Map<Integer, Episode> episodes = new HashMap<>();
    private final Map<Integer, Live> liveStreams = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Set<Integer>> follows = new HashMap<>();
    private final Map<String, List<Integer>> playlists = new HashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();
    private final Map<Integer, byte[]> images = new HashMap<>();

    private ApiStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        load(new String(Files.readAllBytes(Paths.get(System.getProperty("oneplace.stub.data", DATA_PATH))),
                StandardCharsets.UTF_8));
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "api-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /**
     * Starts a server on 127.0.0.1; port 0 takes any free port.
     */
    public static ApiStubServer start(int port) {
        try {
            ApiStubServer stub = new ApiStubServer(port);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * How often "stream", "live" or "download" was hit for the episode or live stream id.
     */
    public synchronized int hits(String kind, int id) {
        return hits.getOrDefault(kind + "/" + id, 0);
    }

    public synchronized Set<Integer> followed(String token) {
        return new LinkedHashSet<>(follows.getOrDefault(token, new LinkedHashSet<>()));
    }

    public synchronized List<Integer> playlist(String token) {
        return new ArrayList<>(playlists.getOrDefault(token, new ArrayList<>()));
    }

    public static void main(String[] args) {
        ApiStubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(stub.baseUrl());
    }

    private void load(String text) {
        Data data = gson.fromJson(text.replace("{base}", baseUrl), Data.class);
        for (Show show : data.shows) {
            shows.put(show.showId, show);
            show.url = show.url != null ? show.url : data.showUrl.replace("{slug}", show.slug);
            Rules rules = show.episodes;
            LocalDateTime first = LocalDateTime.parse(rules.firstDate, DATE);
            for (int i = 0; i < rules.episodeCount; i++) {
                Episode episode = new Episode();
                String topic = rules.topics.get(i % rules.topics.size());
                episode.episodeId = rules.firstEpisodeId + i;
                episode.show = show;
                episode.title = rules.titlePattern.replace("{topic}", topic)
                        .replace("{part}", String.valueOf(i / rules.topics.size() + 1))
                        .replace("{n}", String.valueOf(i + 1));
                episode.description = topic + ": a message from " + show.hostName + " on " + show.title + ".";
                episode.liveDate = first.plusDays((long) i * rules.everyDays).format(DATE);
                episode.durationSeconds = String.valueOf(rules.durationSeconds + (i * 53) % 300);
                episode.episodeType = rules.episodeType;
                episode.url = data.mediaUrl.replace("{episodeId}", String.valueOf(episode.episodeId));
                episode.shareUrl = data.shareUrl.replace("{slug}", show.slug)
                        .replace("{title}", titleWords(episode.title))
                        .replace("{episodeId}", String.valueOf(episode.episodeId));
                if (i + 1 < rules.episodeCount) {
                    episode.nextEpisodeId = episode.episodeId + 1;
                }
                show.list.add(episode);
                episodes.put(episode.episodeId, episode);
            }
            if (show.liveNow != null) {
                liveStreams.put(show.liveNow.liveStreamId, show.liveNow);
            }
            if (show.nextLive != null) {
                liveStreams.put(show.nextLive.liveStreamId, show.nextLive);
            }
        }
        for (User user : data.users) {
            users.put(user.token, user);
            follows.put(user.token, new LinkedHashSet<>(user.follows));
            playlists.put(user.token, new ArrayList<>());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/", "");
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            reply = route(exchange.getRequestMethod(), path.split("/", -1),
                    query(exchange.getRequestURI().getRawQuery()), token);
        } catch (RuntimeException e) {
            reply = status(500, "ERROR");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, reply.body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(reply.body);
        }
    }

    private synchronized Reply route(String method, String[] p, Map<String, String> q, String token) {
        boolean get = method.equals("GET");
        boolean post = method.equals("POST");
        switch (p[0]) {
            case "shows":
                if (!get) {
                    return status(405, "METHOD_NOT_ALLOWED");
                }
                if (p.length == 1) {
                    return json(listings(false));
                }
                if (p.length == 2 && p[1].equals("featured")) {
                    return json(listings(true));
                }
                Show show = findShow(p[1]);
                if (show == null || p.length > 3) {
                    return status(404, "NOT_FOUND");
                }
                if (p.length == 2) {
                    Integer tz = intParam(q, "tz", 0);
                    return tz == null || tz < -12 || tz > 14 ? status(400, "BAD_REQUEST") : json(showDetail(show, tz));
                }
                if (p[2].equals("episodes")) {
                    return json(recent(show));
                }
                if (p[2].equals("archives")) {
                    Integer offset = intParam(q, "offset", 0);
                    Integer limit = intParam(q, "limit", MAX_PAGE);
                    if (offset == null || limit == null || offset < 0 || limit < 1) {
                        return status(400, "BAD_REQUEST");
                    }
                    return json(archives(show, offset, Math.min(limit, MAX_PAGE)));
                }
                return status(404, "NOT_FOUND");
            case "search":
                if (p.length == 2 && p[1].equals("shows") && get) {
                    return json(search(q.getOrDefault("q", "")));
                }
                return status(404, "NOT_FOUND");
            case "episodes":
                Episode episode = p.length == 2 && get ? episodes.get(parseId(p[1])) : null;
                return episode == null ? status(404, "NOT_FOUND") : json(episodeDetail(episode));
            case "deeplinks":
                if (p.length == 2 && p[1].equals("validate") && get) {
                    String slug = q.getOrDefault("slug", "");
                    JsonObject valid = new JsonObject();
                    valid.addProperty("isValid", !slug.matches("\\d*") && findShow(slug) != null);
                    return json(valid);
                }
                return status(404, "NOT_FOUND");
            case "user":
                if (token == null || !users.containsKey(token)) {
                    return status(401, "UNAUTHORIZED");
                }
                return user(method, p, q, token);
            case "hits":
                if (p.length != 3) {
                    return status(404, "NOT_FOUND");
                }
                if (!post) {
                    return status(405, "METHOD_NOT_ALLOWED");
                }
                Integer id = parseId(p[2]);
                boolean known = p[1].equals("live") ? liveStreams.containsKey(id) : episodes.containsKey(id);
                if (!known || !(p[1].equals("stream") || p[1].equals("live") || p[1].equals("download"))) {
                    return status(404, "NOT_FOUND");
                }
                hits.merge(p[1] + "/" + id, 1, Integer::sum);
                return status(200, "SUCCESS");
            case "media":
            case "live":
            case "images":
                return get && p.length == 2 ? file(p[0], p[1]) : status(404, "NOT_FOUND");
            default:
                return status(404, "NOT_FOUND");
        }
    }

    private Reply user(String method, String[] p, Map<String, String> q, String token) {
        if (p.length == 1 && method.equals("GET")) {
            User user = users.get(token);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("emailAddress", user.emailAddress);
            info.put("firstName", user.firstName);
            info.put("lastName", user.lastName);
            return json(info);
        }
        if (p.length == 2 && p[1].equals("follows") && method.equals("GET")) {
            String order = q.getOrDefault("order", "default");
            List<Show> followed = new ArrayList<>();
            for (Integer showId : follows.get(token)) {
                followed.add(shows.get(showId));
            }
            if (order.equals("title")) {
                followed.sort(Comparator.comparing(show -> show.title.toLowerCase(Locale.US)));
            } else if (!order.equals("default") && !order.isEmpty()) {
                return status(400, "BAD_REQUEST");
            }
            List<Map<String, Object>> result = new ArrayList<>();
            for (Show show : followed) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("showId", show.showId);
                row.put("title", show.title);
                row.put("hostName", show.hostName);
                row.put("imageUrl", show.imageUrl);
                result.add(row);
            }
            return json(result);
        }
        if (p.length == 3 && p[1].equals("follows")) {
            Integer showId = parseId(p[2]);
            if (!shows.containsKey(showId)) {
                return status(404, "NOT_FOUND");
            }
            if (method.equals("POST")) {
                follows.get(token).add(showId);
            } else if (method.equals("DELETE")) {
                follows.get(token).remove(showId);
            } else {
                return status(405, "METHOD_NOT_ALLOWED");
            }
            return status(200, "SUCCESS");
        }
        if (p.length == 3 && p[1].equals("playlist")) {
            Integer episodeId = parseId(p[2]);
            if (!episodes.containsKey(episodeId)) {
                return status(404, "NOT_FOUND");
            }
            if (!method.equals("POST")) {
                return status(405, "METHOD_NOT_ALLOWED");
            }
            List<Integer> playlist = playlists.get(token);
            if (!playlist.contains(episodeId)) {
                playlist.add(episodeId);
            }
            return status(200, "SUCCESS");
        }
        return status(404, "NOT_FOUND");
    }

    private List<Map<String, Object>> listings(boolean featuredOnly) {
        List<Show> list = new ArrayList<>();
        for (Show show : shows.values()) {
            if (show.featured || !featuredOnly) {
                list.add(show);
            }
        }
        if (!featuredOnly) {
            list.sort(Comparator.comparing(show -> show.title.toLowerCase(Locale.US)));
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Show show : list) {
            Episode latest = latest(show);
            Map<String, Object> row = summary(show);
            row.put("donateUrl", show.donateUrl);
            row.put("podcastUrl", show.podcastUrl);
            row.put("url", show.url);
            row.put("slug", show.slug);
            row.put("latestEpisodeId", latest.episodeId);
            row.put("latestEpisodeTitle", latest.title);
            row.put("durationSeconds", latest.durationSeconds);
            row.put("durationFriendly", (Integer.parseInt(latest.durationSeconds) + 30) / 60 + " min");
            if (show.nextLive != null) {
                Map<String, Object> next = new LinkedHashMap<>();
                next.put("liveStreamId", show.nextLive.liveStreamId);
                next.put("liveStreamUrl", show.nextLive.liveStreamUrl);
                next.put("unixStartTimeInSec", String.valueOf(startOf(show.nextLive)));
                row.put("nextLiveStream", next);
            }
            result.add(row);
        }
        return result;
    }

    /**
     * The fields every show entry has: listings, search results and the show itself.
     */
    private Map<String, Object> summary(Show show) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("showId", show.showId);
        row.put("title", show.title);
        row.put("hostName", show.hostName);
        row.put("imageUrl", show.imageUrl);
        row.put("allowContact", show.allowContact);
        row.put("hasLiveStreams", show.liveNow != null || show.nextLive != null);
        row.put("latestEpisodeLiveDate", latest(show).liveDate);
        return row;
    }

    private Map<String, Object> showDetail(Show show, int tz) {
        Episode latest = latest(show);
        Map<String, Object> detail = summary(show);
        detail.put("slug", show.slug);
        detail.put("description", show.description);
        detail.put("donateUrl", show.donateUrl);
        detail.put("ministryWebsiteUrl", show.ministryWebsiteUrl);
        detail.put("podcastUrl", show.podcastUrl);
        detail.put("latestEpisodeId", latest.episodeId);
        detail.put("latestEpisodeTitle", latest.title);
        detail.put("offer", show.offer);
        detail.put("episodes", recent(show));
        if (show.nextLive != null) {
            long start = startOf(show.nextLive);
            Map<String, Object> next = new LinkedHashMap<>();
            next.put("liveStreamId", show.nextLive.liveStreamId);
            next.put("liveStreamUrl", show.nextLive.liveStreamUrl);
            next.put("unixStartTimeInSec", start);
            next.put("friendlyStartTime", FRIENDLY.format(Instant.ofEpochSecond(start).atOffset(ZoneOffset.ofHours(tz))));
            detail.put("nextLiveStream", next);
        }
        if (show.liveNow != null) {
            long start = startOf(show.liveNow);
            Map<String, Object> now = new LinkedHashMap<>();
            now.put("liveStreamId", show.liveNow.liveStreamId);
            now.put("liveStreamUrl", show.liveNow.liveStreamUrl);
            now.put("unixStartTimeInSec", start);
            now.put("unixEndTimeInSec", start + show.liveNow.minutes * 60L);
            detail.put("liveNowStream", now);
        }
        return detail;
    }

    private List<Map<String, Object>> recent(Show show) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = show.list.size() - 1; i >= 0 && result.size() < RECENT_EPISODES; i--) {
            result.add(episodeRow(show.list.get(i)));
        }
        return result;
    }

    private List<Map<String, Object>> archives(Show show, int offset, int limit) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (int i = show.list.size() - 1 - offset; i >= 0 && result.size() < limit; i--) {
            Episode episode = show.list.get(i);
            Map<String, Object> row = episodeRow(episode);
            row.put("description", episode.description);
            row.put("shareUrl", episode.shareUrl);
            result.add(row);
        }
        return result;
    }

    private Map<String, Object> episodeRow(Episode episode) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("episodeId", episode.episodeId);
        row.put("title", episode.title);
        row.put("liveDate", episode.liveDate);
        row.put("durationSeconds", episode.durationSeconds);
        row.put("encodedFileUrl", episode.url);
        row.put("episodeType", episode.episodeType);
        return row;
    }

    private Map<String, Object> episodeDetail(Episode episode) {
        Map<String, Object> detail = episodeRow(episode);
        detail.put("showId", episode.show.showId);
        detail.put("description", episode.description);
        detail.put("shareUrl", episode.shareUrl);
        if (episode.nextEpisodeId != null) {
            detail.put("nextEpisodeId", episode.nextEpisodeId);
        }
        return detail;
    }

    private Map<String, Object> search(String query) {
        String needle = query.trim().toLowerCase(Locale.US);
        List<Map<String, Object>> results = new ArrayList<>();
        for (Show show : shows.values()) {
            if (!needle.isEmpty() && (show.title.toLowerCase(Locale.US).contains(needle)
                    || show.hostName.toLowerCase(Locale.US).contains(needle))) {
                results.add(summary(show));
            }
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("offset", 0);
        page.put("limit", MAX_PAGE);
        page.put("resultCount", results.size());
        page.put("totalResults", results.size());
        page.put("results", results);
        return page;
    }

    /**
     * Audio of an episode or live stream (a few KB of seeded bytes), or a show's image.
     */
    private Reply file(String kind, String name) {
        boolean png = kind.equals("images");
        Integer id = name.endsWith(png ? ".png" : ".mp3") ? parseId(name.substring(0, name.length() - 4)) : null;
        if (png) {
            Show show = shows.get(id);
            return show == null ? status(404, "NOT_FOUND") : new Reply(200, "image/png", image(show));
        }
        if (kind.equals("media") ? !episodes.containsKey(id) : !liveStreams.containsKey(id)) {
            return status(404, "NOT_FOUND");
        }
        byte[] audio = new byte[4096 + (id % 8) * 512];
        new Random(id).nextBytes(audio);
        return new Reply(200, "audio/mpeg", audio);
    }

    private byte[] image(Show show) {
        byte[] png = images.get(show.showId);
        if (png == null) {
            int rgb = Integer.parseInt(show.color.substring(1), 16);
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) {
                for (int x = 0; x < 64; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", output);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            png = output.toByteArray();
            images.put(show.showId, png);
        }
        return png;
    }

    private Show findShow(String idOrSlug) {
        if (idOrSlug.matches("\\d+")) {
            return shows.get(parseId(idOrSlug));
        }
        for (Show show : shows.values()) {
            if (show.slug.equalsIgnoreCase(idOrSlug)) {
                return show;
            }
        }
        return null;
    }

    private static Episode latest(Show show) {
        return show.list.get(show.list.size() - 1);
    }

    /**
     * Live streams are timed from when the server started: one began a while ago, one is to come.
     */
    private long startOf(Live live) {
        return startedAt - live.startedMinutesAgo * 60L + live.startsInMinutes * 60L;
    }

    /**
     * The title as it stands in a share link: lower case, words joined by "-".
     */
    private static String titleWords(String title) {
        return title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static Integer parseId(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Integer intParam(Map<String, String> q, String name, int fallback) {
        String value = q.get(name);
        return value == null || value.isEmpty() ? Integer.valueOf(fallback) : parseId(value);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private Reply json(Object value) {
        return new Reply(200, "application/json; charset=utf-8", gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private Reply status(int code, String word) {
        JsonObject status = new JsonObject();
        status.addProperty("status", word);
        return new Reply(code, "application/json; charset=utf-8", status.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static class Data {
        String mediaUrl;
        String showUrl;
        String shareUrl;
        List<Show> shows;
        List<User> users;
    }

    private static class Show {
        int showId;
        String slug;
        String title;
        String hostName;
        String description;
        String color;
        String imageUrl;
        String donateUrl;
        String ministryWebsiteUrl;
        String podcastUrl;
        String url;
        boolean allowContact;
        boolean featured;
        JsonObject offer;
        Rules episodes;
        Live liveNow;
        Live nextLive;
        transient List<Episode> list = new ArrayList<>();
    }

    private static class Rules {
        int firstEpisodeId;
        int episodeCount;
        String firstDate;
        int everyDays;
        int durationSeconds;
        String episodeType;
        String titlePattern;
        List<String> topics;
    }

    private static class Live {
        int liveStreamId;
        String liveStreamUrl;
        int startedMinutesAgo;
        int startsInMinutes;
        int minutes;
    }

    private static class User {
        String token;
        String emailAddress;
        String firstName;
        String lastName;
        List<Integer> follows = new ArrayList<>();
    }

    private static class Episode {
        int episodeId;
        Show show;
        String title;
        String description;
        String liveDate;
        String durationSeconds;
        String episodeType;
        String url;
        String shareUrl;
        Integer nextEpisodeId;
    }
}
