/*
 * Stand-in for the API server (VideoTagApiWrapper.API_URL) and the asset host (AssemblyGetterTask's
 * data/ URLs), which can't be had here: one small HTTP server serving what its folders hold.
 *   GET /api/1.0/get_movie.php?a=<app>&m=<movie id>  <data>/<movie id>.json, with arc_hash and fp_hash
 *                                                    the MD5 of the files it names; 404 for an unknown id
 *   GET /api/1.0/get_catalog.php?a=<app>              {"movies": {"<id>": {"name", "name_orig", "logo"}}}
 *   GET /data/<file>                                  <files>/<file>: the archives and fingerprint files
 * The app's URLs stay as written: point http.proxyHost/http.proxyPort at this server on 127.0.0.1.
 *   mvn -q test-compile exec:exec@server   (stubs/server/data and target/server, port 8080)
 */
package com.galvadex.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StubServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), new File(args[1]), Integer.parseInt(args[2]));
        System.out.println("serving " + args[0] + " and " + args[1] + " on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 at port (0: a free one). */
    public static HttpServer start(File data, File files, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Neither API handler reads the app parameter a, so any value gives the same answer.
        server.createContext("/api/1.0/get_movie.php", exchange -> {
            String id = query(exchange, "m");
            File json = new File(data, id + ".json");
            if (id == null || !id.matches("\\d+") || !json.isFile()) {
                send(exchange, 404, "unknown movie");
                return;
            }
            JsonObject movie = read(json);
            movie.addProperty("arc_hash", md5(new File(files, movie.get("arc_file").getAsString())));
            movie.addProperty("fp_hash", md5(new File(files, movie.get("fp_file").getAsString())));
            send(exchange, 200, movie.toString());
        });
        server.createContext("/api/1.0/get_catalog.php", exchange -> {
            JsonObject movies = new JsonObject();
            File[] jsons = data.listFiles((dir, name) -> name.matches("\\d+\\.json"));
            for (File json : jsons == null ? new File[0] : jsons) {
                JsonObject movie = read(json), entry = new JsonObject();
                for (String key : new String[] {"name", "name_orig", "logo"}) {
                    entry.add(key, movie.get(key));
                }
                movies.add(json.getName().replace(".json", ""), entry);
            }
            JsonObject catalog = new JsonObject();
            catalog.add("movies", movies);
            send(exchange, 200, catalog.toString());
        });
        server.createContext("/data/", exchange -> {
            File file = new File(files, exchange.getRequestURI().getPath().substring("/data/".length()));
            if (!file.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator) || !file.isFile()) {
                send(exchange, 404, "no such file");
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                in.transferTo(out);
            }
        });
        server.start();
        return server;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static JsonObject read(File json) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String md5(File file) throws IOException {
        if (!file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            return DigestUtils.md5Hex(in);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
