package com.solvara.resource;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Reads a Modrinth project page and picks a downloadable file from its version
 * list, using Modrinth's public JSON API rather than scraping HTML.
 */
public final class ModrinthApi {

    /** The system property crl.modrinthApiRoot points this at another server, such as a local one. */
    public static final String API_ROOT = System.getProperty("crl.modrinthApiRoot", "https://api.modrinth.com/v2");
    private static final String USER_AGENT = "CombinedResourceLoader/1.0 (Minecraft resource pack manager)";
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    private ModrinthApi() {
    }

    /** One published file, as far as we care. */
    public record Version(String versionId, String name, String versionNumber,
                          String downloadUrl, String fileName, String datePublished,
                          List<String> gameVersions) {
        public boolean supports(String gameVersion) {
            return gameVersions.contains(gameVersion);
        }
    }

    /** A direct Modrinth file: a CDN link into a published version. */
    public static boolean isDirectDownload(String url) {
        if (url == null) {
            return false;
        }
        // Case-insensitive prefix test on the trimmed URL; any other host or a URL without
        // "/versions/" is not a direct file.
        String normalized = url.trim().toLowerCase(java.util.Locale.ROOT);
        return normalized.startsWith("https://cdn.modrinth.com/") && normalized.contains("/versions/");
    }

    /**
     * The project slug named by a {@code modrinth.com/<kind>/<slug>} page URL
     * (kind being resourcepack, project, mod, datapack or shader), or null if
     * the URL is not a Modrinth project page.
     */
    public static String projectSlug(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        java.net.URI uri;
        try {
            uri = new java.net.URI(trimmed);
        } catch (Exception exception) {
            return null;
        }
        // A URL with no host, such as a relative path, yields an empty host and so null.
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(java.util.Locale.ROOT);
        if (!host.equals("modrinth.com") && !host.equals("www.modrinth.com")) {
            return null;
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        // Empty segments are dropped, so doubled or trailing slashes still give kind and slug at
        // indexes 0 and 1.
        String[] segments = path.split("/");
        List<String> parts = new ArrayList<>();
        for (String segment : segments) {
            if (!segment.isBlank()) {
                parts.add(segment);
            }
        }
        if (parts.size() < 2) {
            return null;
        }
        String kind = parts.get(0).toLowerCase(java.util.Locale.ROOT);
        if (!kind.equals("resourcepack") && !kind.equals("project") && !kind.equals("mod")
                && !kind.equals("datapack") && !kind.equals("shader")) {
            return null;
        }
        String slug = parts.get(1);
        // Extra path segments after the slug are ignored, for example "/resourcepack/foo/versions"
        // gives "foo".
        return slug.isBlank() ? null : slug;
    }

    /** True if the URL is a Modrinth file or project page rather than a plain download. */
    public static boolean isModrinthLink(String url) {
        return isDirectDownload(url) || projectSlug(url) != null;
    }

    /**
     * Parses the {@code /project/.../version} response, sorted newest-first by
     * publish date so index 0 is the latest. Unparseable input yields an empty list.
     */
    public static List<Version> parseVersions(String json) {
        List<Version> versions = new ArrayList<>();
        JsonElement parsed;
        try {
            // Malformed JSON gives an empty list instead of an exception; callers cannot tell a
            // bad response from a project with no files.
            parsed = JsonParser.parseString(json);
        } catch (RuntimeException exception) {
            return versions;
        }
        if (!parsed.isJsonArray()) {
            return versions;
        }

        for (JsonElement element : parsed.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            Version version = parseVersion(element.getAsJsonObject());
            if (version != null) {
                versions.add(version);
            }
        }
        // Newest publish date first; versions without a date go last.
        versions.sort(Comparator.comparing(Version::datePublished,
                Comparator.nullsLast(Comparator.reverseOrder())));
        return versions;
    }

    private static Version parseVersion(JsonObject object) {
        JsonArray files = object.getAsJsonArray("files");
        if (files == null || files.isEmpty()) {
            return null;
        }

        // Prefer the file Modrinth marks primary; otherwise take the first.
        JsonObject chosen = null;
        for (JsonElement element : files) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject file = element.getAsJsonObject();
            // The first primary file wins; with no primary, the first object file in the list is
            // kept.
            if (file.has("primary") && file.get("primary").getAsBoolean()) {
                chosen = file;
                break;
            }
            if (chosen == null) {
                chosen = file;
            }
        }
        // A version whose chosen file has no url is dropped entirely; other missing fields come
        // back as null.
        if (chosen == null || !chosen.has("url")) {
            return null;
        }

        List<String> gameVersions = new ArrayList<>();
        JsonArray declared = object.getAsJsonArray("game_versions");
        if (declared != null) {
            for (JsonElement element : declared) {
                // getAsString throws on a non-primitive element, so one odd game_versions entry
                // makes the whole parse fail.
                gameVersions.add(element.getAsString());
            }
        }

        return new Version(
                string(object, "id"),
                string(object, "name"),
                string(object, "version_number"),
                chosen.get("url").getAsString(),
                string(chosen, "filename"),
                string(object, "date_published"),
                List.copyOf(gameVersions)
        );
    }

    /** First version that supports the given Minecraft version, or null. */
    public static Version latestFor(List<Version> versions, String gameVersion) {
        // Expects the list newest-first, as parseVersions returns it, so the first match is the
        // latest supporting version.
        for (Version version : versions) {
            if (version.supports(gameVersion)) {
                return version;
            }
        }
        return null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private static int integer(JsonObject object, String key) {
        JsonElement value = object.get(key);
        try {
            // A missing, non-primitive or non-numeric value reads as 0.
            return value == null || !value.isJsonPrimitive() ? 0 : value.getAsInt();
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    /** One result from a {@link #search} query. */
    public record SearchHit(String slug, String title, String description, String author,
                            int downloads, String iconUrl) {
        /** The project page URL, which {@link #projectSlug} already understands. */
        public String projectUrl() {
            // Always uses the resourcepack path, which projectSlug accepts.
            return "https://modrinth.com/resourcepack/" + slug;
        }
    }

    /** One page of results, with the total number of matches Modrinth reported. */
    public record SearchPage(List<SearchHit> hits, int offset, int totalHits) {
        /** True when more results exist beyond this page. */
        public boolean hasMore() {
            // Compares against the reported total; parseSearch makes sure the total never falls
            // below offset plus hits.
            return offset + hits.size() < totalHits;
        }

        public int nextOffset() {
            return offset + hits.size();
        }
    }

    /** Results per {@link #search} page. */
    public static final int SEARCH_PAGE_SIZE = 20;
    private static final int SEARCH_PAGE_LIMIT = 100;

    /**
     * Builds the GET URL for a resource-pack search, using Modrinth's facets to
     * restrict results to resource packs and, if given, to a Minecraft version.
     */
    public static String searchUrl(String query, String gameVersion, int offset, int limit) {
        StringBuilder facets = new StringBuilder("[[\"project_type:resourcepack\"]");
        if (gameVersion != null && !gameVersion.isBlank()) {
            // The version is inserted unescaped into the facet JSON; the whole facet string is
            // URL-encoded afterwards.
            facets.append(",[\"versions:").append(gameVersion.trim()).append("\"]");
        }
        facets.append(']');

        String trimmed = query == null ? "" : query.trim();
        StringBuilder url = new StringBuilder(API_ROOT)
                .append("/search?limit=").append(Math.clamp(limit, 1, SEARCH_PAGE_LIMIT))
                .append("&offset=").append(Math.max(0, offset))
                // An empty query sorts by download count instead of relevance.
                .append("&index=").append(trimmed.isEmpty() ? "downloads" : "relevance")
                .append("&facets=").append(encode(facets.toString()));
        if (!trimmed.isEmpty()) {
            url.append("&query=").append(encode(trimmed));
        }
        return url.toString();
    }

    /** Parses a {@code /search} response; a body that is not a JSON object reads as no results. */
    public static SearchPage parseSearch(String json) {
        // Unlike parseVersions, malformed JSON is not caught here, so a JsonParseException reaches
        // the caller of search.
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonObject()) {
            return new SearchPage(List.of(), 0, 0);
        }
        JsonObject root = parsed.getAsJsonObject();

        List<SearchHit> hits = new ArrayList<>();
        JsonElement hitsElement = root.get("hits");
        if (hitsElement != null && hitsElement.isJsonArray()) {
            for (JsonElement element : hitsElement.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject hit = element.getAsJsonObject();
                String slug = string(hit, "slug");
                if (slug == null || slug.isBlank()) {
                    continue;
                }
                String title = string(hit, "title");
                hits.add(new SearchHit(
                        slug,
                        title == null || title.isBlank() ? slug : title,
                        string(hit, "description"),
                        string(hit, "author"),
                        integer(hit, "downloads"),
                        string(hit, "icon_url")
                ));
            }
        }
        int offset = integer(root, "offset");
        // If the API omitted the total, assume the page simply has no next one.
        JsonElement total = root.get("total_hits");
        // With no total, the page's own end is used, so hasMore is false; for example offset 20
        // with 5 hits gives 25.
        int totalHits = total == null ? offset + hits.size() : integer(root, "total_hits");
        return new SearchPage(List.copyOf(hits), offset, Math.max(totalHits, offset + hits.size()));
    }

    /** Searches Modrinth; throws {@link IOException} if it cannot be reached or refuses. */
    public static SearchPage search(String query, String gameVersion, int offset, int limit) throws IOException {
        return parseSearch(get(searchUrl(query, gameVersion, offset, limit)));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Builds the GET URL for a project's versions. */
    public static String versionsUrl(String slug) {
        // The slug is concatenated without encoding, so it must already be a valid path segment.
        return API_ROOT + "/project/" + slug + "/version";
    }

    /** Fetches a project's versions; throws {@link IOException} on network failure. */
    public static List<Version> fetchVersions(String slug) throws IOException {
        return parseVersions(get(versionsUrl(slug)));
    }

    private static String get(String url) throws IOException {
        // A new client is built on every call, with the same 20-second limit used for both
        // connecting and the whole request.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", USER_AGENT)
                .header("Accept", "application/json")
                .timeout(TIMEOUT)
                .GET()
                .build();
        try {
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // 404 gets its own message because it means an unknown slug rather than a server
            // fault.
            if (response.statusCode() == 404) {
                throw new IOException("Modrinth has no such project.");
            }
            if (response.statusCode() / 100 != 2) {
                throw new IOException("Modrinth returned HTTP " + response.statusCode() + ".");
            }
            return response.body();
        } catch (InterruptedException exception) {
            // Restores the interrupt flag before wrapping, so callers further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while contacting Modrinth.", exception);
        }
    }
}
