// Stand-in for the company's GPSTracker web service, which cannot be had here: a small HTTP server
// on 127.0.0.1 that stores each posted run and answers with what it stored.
// Run: java stubs/gpstracker/GPSTrackerServer.java PORT FILE
package gpstracker;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GPSTrackerServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("GPSTracker listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Appends each run posted to .../hwServices/CISService.svc/GPSTracker to FILE, a JSON object a line. */
    public static HttpServer start(int port, final Path file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String reply;
            int status = 200;
            if (!"POST".equals(exchange.getRequestMethod())
                    || !exchange.getRequestURI().getPath().endsWith("/hwServices/CISService.svc/GPSTracker")) {
                status = 404;
                reply = "Not found";
            } else {
                String run = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                        .replace("\r", "").replace("\n", "");
                synchronized (GPSTrackerServer.class) {
                    Files.write(file, (run + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    reply = "Saved run " + Files.readAllLines(file).size() + ": " + field(run, "rec_source_ref_no")
                            + " ft from " + field(run, "Address");
                }
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** A top-level string value of the posted JSON object, unescaped; null when absent or null. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        Matcher escape = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder value = new StringBuilder();
        while (escape.find()) {
            String e = escape.group(1);
            char c = e.length() == 5 ? (char) Integer.parseInt(e.substring(1), 16)
                    : e.equals("n") ? '\n' : e.equals("t") ? '\t' : e.equals("r") ? '\r' : e.charAt(0);
            escape.appendReplacement(value, Matcher.quoteReplacement(String.valueOf(c)));
        }
        escape.appendTail(value);
        return value.toString();
    }
}
