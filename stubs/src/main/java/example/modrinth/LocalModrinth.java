// A local replacement for the Modrinth API, an outside server, for runs and tests: no part of the mod.
package example.modrinth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Serves the Modrinth API calls the mod makes, every answer computed from a folder of packs at the
 * time of the request. The folder holds one subfolder per project, named by its slug, with:
 * <ul>
 * <li>{@code project.json}: {@code {"title": "...", "description": "...", "author": "...",
 * "downloads": 12, "project_type": "resourcepack", "versions": {"<file>.zip": {"game_versions":
 * ["26.1"], "version_number": "1.0", "name": "..."}}}}; project_type defaults to resourcepack,
 * version_number to the file name without ".zip", name to the version number;</li>
 * <li>the project's zips: each is one version, published when the file was last modified, with an
 * id from its SHA-1;</li>
 * <li>optionally {@code icon.png}, the project's icon.</li>
 * </ul>
 * Endpoints: {@code GET /v2/search} (query, facets, index = relevance or downloads, offset, limit),
 * {@code GET /v2/project/<slug>/version}, and {@code GET /file/<slug>/<name>} for the files they link.
 */
public final class LocalModrinth implements AutoCloseable {
    private final Path folder;
    private final HttpServer server;

    private LocalModrinth(Path folder, HttpServer server) {
        this.folder = folder;
        this.server = server;
    }

    /** Starts serving the folder on loopback; port 0 picks a free port. */
    public static LocalModrinth start(Path folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LocalModrinth modrinth = new LocalModrinth(folder.toAbsolutePath().normalize(), server);
        server.createContext("/", modrinth::handle);
        server.start();
        return modrinth;
    }

    /** Arguments: the folder of packs (default modrinth/) and the port (default 8123). */
    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args.length > 0 ? args[0] : "modrinth").toAbsolutePath().normalize();
        LocalModrinth modrinth = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8123);
        System.out.println("Serving the packs of " + folder + " as the Modrinth API at " + modrinth.apiRoot());
        System.out.println("Start the game with -Dcrl.modrinthApiRoot=" + modrinth.apiRoot());
    }

    /** The value for the crl.modrinthApiRoot setting. */
    public String apiRoot() {
        return "http://localhost:" + server.getAddress().getPort() + "/v2";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/", -1);
            if (!exchange.getRequestMethod().equals("GET")) {
                send(exchange, 405, "application/json", error("method_not_allowed", "Only GET is served."));
            } else if (path.length == 2 && path[0].equals("v2") && path[1].equals("search")) {
                search(exchange);
            } else if (path.length == 4 && path[0].equals("v2") && path[1].equals("project") && path[3].equals("version")) {
                versions(exchange, path[2]);
            } else if (path.length == 3 && path[0].equals("file")) {
                file(exchange, path[1], path[2]);
            } else {
                send(exchange, 404, "application/json", error("not_found", "No such endpoint."));
            }
        } catch (RuntimeException exception) {
            send(exchange, 400, "application/json", error("invalid_input", String.valueOf(exception.getMessage())));
        } finally {
            exchange.close();
        }
    }

    private void search(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        List<String> words = List.of(params.getOrDefault("query", "").toLowerCase(Locale.ROOT).split("\\s+"))
                .stream().filter(word -> !word.isEmpty()).toList();
        JsonArray facets = params.containsKey("facets") ? JsonParser.parseString(params.get("facets")).getAsJsonArray() : new JsonArray();
        String index = params.getOrDefault("index", "relevance");
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
        if (offset < 0 || limit < 0 || limit > 100) {
            throw new IllegalArgumentException("offset must be 0 or more and limit 0 to 100.");
        }
        Comparator<Project> order = Comparator.comparingInt((Project project) -> -project.downloads());
        if (index.equals("relevance")) {
            // Projects whose title holds every word of the query come before those matched elsewhere.
            order = Comparator.comparing((Project project) -> !contains(project.title(), words)).thenComparing(order);
        } else if (!index.equals("downloads")) {
            // Modrinth also accepts newest, updated and follows as the index; here any index but
            // relevance or downloads gives a 400 answer.
            throw new IllegalArgumentException("index must be relevance or downloads.");
        }
        // Modrinth ranks a full-text search over its projects; here a project matches only when
        // every query word is a case-insensitive substring of its slug, title, description and
        // author joined by spaces, and an empty query matches every project.
        List<Project> matches = projects().stream()
                .filter(project -> contains(String.join(" ", project.slug(), project.title(), project.description(), project.author()), words))
                .filter(project -> matchesFacets(project, facets))
                .sorted(order.thenComparing(Project::slug))
                .toList();

        JsonArray hits = new JsonArray();
        String base = base(exchange);
        for (Project project : matches.subList(Math.min(offset, matches.size()), Math.min(offset + limit, matches.size()))) {
            // A real search hit also carries fields such as project_id, project_type, categories
            // and versions; these hits carry only the six set here.
            JsonObject hit = new JsonObject();
            hit.addProperty("slug", project.slug());
            hit.addProperty("title", project.title());
            hit.addProperty("description", project.description());
            hit.addProperty("author", project.author());
            hit.addProperty("downloads", project.downloads());
            hit.addProperty("icon_url", Files.isRegularFile(project.dir().resolve("icon.png")) ? fileUrl(base, project.slug(), "icon.png") : null);
            hits.add(hit);
        }
        JsonObject page = new JsonObject();
        page.add("hits", hits);
        page.addProperty("offset", offset);
        page.addProperty("limit", limit);
        page.addProperty("total_hits", matches.size());
        send(exchange, 200, "application/json", page.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Facets are groups joined by AND of "key:value" entries joined by OR. */
    private static boolean matchesFacets(Project project, JsonArray facets) {
        for (JsonElement group : facets) {
            boolean any = false;
            for (JsonElement facet : group.getAsJsonArray()) {
                String[] parts = facet.getAsString().split(":", 2);
                any |= switch (parts[0]) {
                    case "project_type" -> project.type().equals(parts[1]);
                    case "versions" -> project.versions().stream().anyMatch(version -> version.gameVersions().contains(parts[1]));
                    // Modrinth supports many more facet keys, such as categories and license; here
                    // any key but project_type or versions ends in a 400 answer.
                    default -> throw new IllegalArgumentException("Unsupported facet " + parts[0] + ".");
                };
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(String text, List<String> words) {
        String lower = text.toLowerCase(Locale.ROOT);
        return words.stream().allMatch(lower::contains);
    }

    private void versions(HttpExchange exchange, String slug) throws IOException {
        // Modrinth finds a project by its id or its slug and filters its versions by the loaders
        // and game_versions query parameters; here only the folder name is looked up and the query
        // is ignored.
        Project project = project(slug);
        if (project == null) {
            send(exchange, 404, "application/json", error("not_found", "No project " + slug + "."));
            return;
        }
        JsonArray versions = new JsonArray();
        String base = base(exchange);
        for (Version version : project.versions().stream().sorted(Comparator.comparing(Version::datePublished).reversed()).toList()) {
            JsonObject file = new JsonObject();
            file.addProperty("url", fileUrl(base, slug, version.fileName()));
            file.addProperty("filename", version.fileName());
            file.addProperty("primary", true);
            JsonArray files = new JsonArray();
            files.add(file);
            JsonArray gameVersions = new JsonArray();
            version.gameVersions().forEach(gameVersions::add);
            JsonObject object = new JsonObject();
            // Modrinth version ids are random base62 strings, and a version also names its
            // project, loaders, file hashes and sizes; here the id is the first 8 hex digits of
            // the zip's SHA-1, and those fields are absent.
            object.addProperty("id", version.id());
            object.addProperty("name", version.name());
            object.addProperty("version_number", version.versionNumber());
            object.addProperty("date_published", version.datePublished());
            object.add("game_versions", gameVersions);
            object.add("files", files);
            versions.add(object);
        }
        send(exchange, 200, "application/json", versions.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange, String slug, String name) throws IOException {
        Project project = project(slug);
        boolean served = project != null && (name.equals("icon.png") && Files.isRegularFile(project.dir().resolve(name))
                || project.versions().stream().anyMatch(version -> version.fileName().equals(name)));
        if (!served) {
            send(exchange, 404, "application/json", error("not_found", "No such file."));
            return;
        }
        send(exchange, 200, name.endsWith(".png") ? "image/png" : "application/zip", Files.readAllBytes(project.dir().resolve(name)));
    }

    private List<Project> projects() throws IOException {
        List<Project> projects = new ArrayList<>();
        if (Files.isDirectory(folder)) {
            try (Stream<Path> dirs = Files.list(folder)) {
                for (Path dir : dirs.sorted().toList()) {
                    Project project = project(dir.getFileName().toString());
                    if (project != null) {
                        projects.add(project);
                    }
                }
            }
        }
        return projects;
    }

    /** The project in the folder's subfolder of this name, or null when it has no project.json. */
    private Project project(String slug) throws IOException {
        Path dir = folder.resolve(slug).normalize();
        if (slug.isEmpty() || !folder.equals(dir.getParent()) || !Files.isRegularFile(dir.resolve("project.json"))) {
            return null;
        }
        JsonObject meta = JsonParser.parseString(Files.readString(dir.resolve("project.json"))).getAsJsonObject();
        JsonObject declared = meta.has("versions") ? meta.getAsJsonObject("versions") : new JsonObject();
        List<Version> versions = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(Files::isRegularFile).filter(file -> file.getFileName().toString().endsWith(".zip")).sorted().toList()) {
                String fileName = file.getFileName().toString();
                JsonObject about = declared.has(fileName) ? declared.getAsJsonObject(fileName) : new JsonObject();
                String number = text(about, "version_number", fileName.substring(0, fileName.length() - ".zip".length()));
                List<String> gameVersions = new ArrayList<>();
                if (about.has("game_versions")) {
                    about.getAsJsonArray("game_versions").forEach(value -> gameVersions.add(value.getAsString()));
                }
                byte[] bytes = Files.readAllBytes(file);
                versions.add(new Version(sha1(bytes).substring(0, 8), text(about, "name", number), number,
                        Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.SECONDS).toString(),
                        List.copyOf(gameVersions), fileName));
            }
        }
        return new Project(dir, slug, text(meta, "title", slug), text(meta, "description", ""), text(meta, "author", ""),
                meta.has("downloads") ? meta.get("downloads").getAsInt() : 0, text(meta, "project_type", "resourcepack"), versions);
    }

    private static String text(JsonObject object, String key, String fallback) {
        return object.has(key) ? object.get(key).getAsString() : fallback;
    }

    private static String sha1(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** Links name the host the client asked for, so they reach this server however it was addressed. */
    private String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? "localhost:" + server.getAddress().getPort() : host);
    }

    private static String fileUrl(String base, String slug, String name) {
        return base + "/file/" + slug + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static byte[] error(String error, String description) {
        JsonObject body = new JsonObject();
        body.addProperty("error", error);
        body.addProperty("description", description);
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private record Project(Path dir, String slug, String title, String description, String author, int downloads,
            String type, List<Version> versions) {
    }

    private record Version(String id, String name, String versionNumber, String datePublished,
            List<String> gameVersions, String fileName) {
    }
}
