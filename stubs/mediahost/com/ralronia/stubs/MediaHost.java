// Stand-in for the media host (https://dev.media-host.example): an HTTP server on 127.0.0.1 that
// serves a library folder of videos. A video is a folder: info.properties (title, description,
// language of its audio, and otps, the credentials it takes, if any), media.wav (a canonical PCM
// WAV) and captions.LANGUAGE.vtt files.
// GET /api/meta/VIDEO[/player/OTP] answers the video's metadata, 404 for an unknown video, 403 when
// the video lists credentials and OTP is not among them; GET /files/VIDEO/FILE serves its files.
package com.ralronia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MediaHost {
    private final File library;
    private final HttpServer server;

    public MediaHost(File library) throws IOException {
        this.library = library;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/meta/", this::metadata);
        server.createContext("/files/", exchange -> {
            File file = new File(library, exchange.getRequestURI().getPath().substring(7));
            if (file.isFile()) send(exchange, 200, Files.readAllBytes(file.toPath()));
            else send(exchange, 404, "no such file".getBytes());
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void metadata(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(10).split("/");
        File folder = new File(library, path[0]);
        if (!folder.isDirectory()) {
            send(exchange, 404, "unknown video".getBytes());
            return;
        }
        try {
            Properties info = new Properties();
            try (Reader reader = new FileReader(new File(folder, "info.properties"), StandardCharsets.UTF_8)) {
                info.load(reader);
            }
            String otps = info.getProperty("otps");
            if (otps != null && !(path.length == 3 && Arrays.asList(otps.split(",")).contains(path[2]))) {
                send(exchange, 403, "credential refused".getBytes());
                return;
            }
            String files = url() + "/files/" + path[0] + "/";
            File media = new File(folder, "media.wav");
            ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(media.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            int byteRate = header.getInt(28);
            JSONArray tracks = new JSONArray().put(new JSONObject().put("id", 1).put("type", 2)
                    .put("language", info.getProperty("language")).put("bitrate", byteRate * 8).put("size", media.length()));
            JSONArray captions = new JSONArray();
            String[] names = folder.list((dir, name) -> name.matches("captions\\..+\\.vtt"));
            Arrays.sort(names);
            for (String name : names) {
                String language = name.split("\\.")[1];
                captions.put(new JSONObject().put("language", language).put("url", files + name));
                tracks.put(new JSONObject().put("id", tracks.length() + 1).put("type", 3).put("language", language)
                        .put("size", new File(folder, name).length()));
            }
            JSONObject metadata = new JSONObject().put("id", path[0]).put("title", info.getProperty("title"))
                    .put("description", info.getProperty("description"))
                    .put("duration", header.getInt(40) * 1000L / byteRate)
                    .put("media", files + "media.wav").put("captions", captions).put("tracks", tracks);
            send(exchange, 200, metadata.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
