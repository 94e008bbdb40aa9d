/*
 * Builds test content in memory: solid-colour PNG images, pack.mcmeta text, zip archives from
 * name-to-bytes maps, and texture packs that combine the three. It also runs a loopback HTTP
 * server that answers fixed paths from a map, with a helper that forms URLs to it. IO failures are
 * rethrown as UncheckedIOException, so callers can use these helpers inside lambdas and field
 * setup without declaring IOException.
 */
package com.solvara;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/** Packs, images and a loopback HTTP server that tests write and serve. */
public final class TestFiles {
    private TestFiles() {
    }

    public static byte[] png(int width, int height, int argb) {
        // TYPE_INT_ARGB keeps the alpha byte, so the given argb value is written to every pixel as
        // is, transparency included.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return out.toByteArray();
    }

    public static byte[] mcmeta(String description) {
        return ("{\"pack\":{\"pack_format\":75,\"description\":\"" + description + "\"}}")
                .getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Entries are written in the map's iteration order: texturePack passes a LinkedHashMap
            // so pack.mcmeta comes first, while a Map.of argument gives no fixed order. Names are
            // map keys, so an archive never holds two entries with one name.
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return out.toByteArray();
    }

    /** A resource pack with one texture of the given colour. */
    public static byte[] texturePack(String description, String texturePath, int argb) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("pack.mcmeta", mcmeta(description));
        entries.put(texturePath, png(16, 16, argb));
        return zip(entries);
    }

    /** Serves fixed files on loopback; stop it when done. */
    public static HttpServer serve(Map<String, byte[]> files) {
        try {
            // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 uses
            // the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                byte[] body = files.get(exchange.getRequestURI().getPath());
                // The lookup uses only the path part of the URI, so a query string is ignored; an
                // unknown path gets 404 with length -1, which means no body.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public static String url(HttpServer server, String path) {
        // The port is read back from the running server, and the path is appended as is, so it
        // needs its leading slash to match a key given to serve.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
