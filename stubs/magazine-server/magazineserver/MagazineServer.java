// Stand-in for the magazine server and the stats server, which can't be had here. It answers the
// app's requests from the data folder beside it. The app reaches it through an HTTP proxy
// setting (http.proxyHost / http.proxyPort), so it reads the path of the absolute URL it gets.
//   java stubs/magazine-server/magazineserver/MagazineServer.java [port] [data folder]
package magazineserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves each request by splitting its path into segments and choosing an answer from the first
 * one. Title and issue data are read anew from issues.json on every call, and every request URL is
 * recorded for tests to inspect.
 */
public class MagazineServer {

    private final HttpServer server;
    private final File data;
    /**
     * The list is synchronized because tests read it from their own threads while the server's
     * thread adds to it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private MagazineServer(int port, File data) throws IOException {
        this.data = data;
        // Binds to loopback only; port 0 gets a free port, and a backlog of 0 means the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The constructor already starts listening, so the returned server is live.
     */
    public static MagazineServer start(int port, File data) throws IOException {
        return new MagazineServer(port, data);
    }

    public static void main(String[] args) throws IOException {
        // With no arguments it uses port 8089 and the data folder under stubs/magazine-server.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/magazine-server/data");
        MagazineServer s = start(port, data);
        System.out.println("Magazine server stand-in on 127.0.0.1:" + s.port() + ", data " + data.getAbsolutePath());
    }

    public int port() {
        // Gives the port actually bound, which differs from the requested one when 0 was asked
        // for.
        return server.getAddress().getPort();
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    /** Every request received so far, as the absolute URL the client asked for. */
    public List<String> requests() {
        // Copying is done under the list's lock, because iterating a synchronized list is not
        // itself synchronized.
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        // A request sent through a proxy carries the absolute URL, so toString records the scheme
        // and host too.
        requests.add(exchange.getRequestURI().toString());
        // Segments are decoded only after the split, so an encoded slash stays inside its segment:
        // /SearchTitle/12/a%2Fb gives SearchTitle, 12, a/b.
        String[] parts = exchange.getRequestURI().getRawPath().substring(1).split("/");
        for (int i = 0; i < parts.length; i++) {
            parts[i] = URLDecoder.decode(parts[i], StandardCharsets.UTF_8);
        }
        byte[] body = null;
        String type = "application/json";
        try {
            // A missing segment or a non-numeric issue throws here, and the catch below turns that
            // into a 404.
            switch (parts[0]) {
                case "GetAppVersion":
                    // GetAppVersion is matched against the TitleId from issues.json; the other
                    // title routes match the TitleGuid.
                    body = titleId().equals(parts[2]) ? read("appversion.json") : null;
                    break;
                case "GetIssues":
                    body = titleGuid().equals(parts[2]) ? read("issues.json") : null;
                    break;
                case "GetHomeLayout":
                    body = titleGuid().equals(parts[2]) ? read("homelayout.json") : null;
                    break;
                case "GetIssueHyperlinks":
                    body = titleGuid().equals(parts[2]) ? read("issues/" + Integer.parseInt(parts[3]) + "/hyperlinks.json") : null;
                    break;
                case "SearchIssue":
                    // An unknown issue gets a 404; a known issue with no hits gets a null payload,
                    // as in {"payload":null}.
                    String issue = issueJson(Integer.parseInt(parts[2]), parts[3]);
                    body = issue == null ? null : utf8("{\"payload\":" + (issue.isEmpty() ? "null" : issue) + "}");
                    break;
                case "SearchTitle":
                    body = titleId().equals(parts[2]) ? searchTitle(parts[3]) : null;
                    break;
                case "pages":
                    // /pages/<issue>/<n>.png or /pages/<issue>/low/<n>.png: one image serves both
                    body = read("issues/" + Integer.parseInt(parts[1]) + "/pages/" + parts[parts.length - 1]);
                    type = "image/png";
                    break;
                case "media":
                    body = read("media/" + parts[1]);
                    type = "application/octet-stream";
                    break;
                case "request.aspx":
                    // Every stats request is answered with a plain OK.
                    body = utf8("OK");
                    type = "text/plain";
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            body = null;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * Searches every issue Id listed in issues.json; issues without pages.txt or without hits are
     * left out, and no hits at all gives a null payload.
     */
    private byte[] searchTitle(String query) {
        StringBuilder issues = new StringBuilder();
        for (String id : field("Id", "\\d+")) {
            String hits = issueJson(Integer.parseInt(id), query);
            if (hits != null && !hits.isEmpty()) {
                issues.append(issues.length() == 0 ? "" : ",").append(hits);
            }
        }
        return utf8("{\"payload\":" + (issues.length() == 0 ? "null" : "{\"Issues\":[" + issues + "]}") + "}");
    }

    /**
     * The issue's hits as a SearchIssue object; "" when nothing matches, null for an unknown issue.
     */
    private String issueJson(int issueId, String query) {
        // pages.txt holds one line of text per page, and the 0-based line index becomes the
        // PageNumber.
        File pages = new File(data, "issues/" + issueId + "/pages.txt");
        if (!pages.isFile()) {
            return null;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(pages.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
        // Matching ignores case by lower-casing both sides with Locale.ROOT; only the first match
        // on each page is used.
        String needle = query.toLowerCase(Locale.ROOT);
        StringBuilder hits = new StringBuilder();
        for (int page = 0; page < lines.size(); page++) {
            String text = lines.get(page);
            int at = text.toLowerCase(Locale.ROOT).indexOf(needle);
            // An empty query yields no hits, so the issue answers "".
            if (needle.isEmpty() || at < 0) {
                continue;
            }
            // The matched span keeps the page's own case. For example, page text "Hello World"
            // with query "world" gives Hello <b>World</b>.
            String description = escape(text.substring(0, at)) + "<b>" + escape(text.substring(at, at + needle.length()))
                    + "</b>" + escape(text.substring(at + needle.length()));
            hits.append(hits.length() == 0 ? "" : ",")
                    .append("{\"PageNumber\":").append(page).append(",\"Description\":\"").append(description).append("\"}");
        }
        if (hits.length() == 0) {
            return "";
        }
        return "{\"Id\":" + issueId + ",\"Name\":\"" + escape(issueName(issueId)) + "\",\"SearchResults\":[" + hits + "]}";
    }

    /**
     * The nth Id is paired with the nth Name found in issues.json; an Id not found gives an empty
     * name.
     */
    private String issueName(int issueId) {
        List<String> ids = field("Id", "\\d+");
        List<String> names = field("Name", "[^\"]*");
        int index = ids.indexOf(String.valueOf(issueId));
        return index < 0 ? "" : names.get(index);
    }

    private String titleId() {
        // With no TitleId this throws, and a missing issues.json makes field throw, so every title
        // route then answers 404.
        return field("TitleId", "\\d+").get(0);
    }

    private String titleGuid() {
        return field("TitleGuid", "[^\"]*").get(0);
    }

    /** Every value of one field in issues.json, in order. */
    private List<String> field(String name, String value) {
        String json = new String(read("issues.json"), StandardCharsets.UTF_8);
        // The optional quote lets one pattern capture both numeric and string values. For example,
        // "TitleGuid": "ab-1" gives ab-1. Because the key is quoted, "TitleId" never matches the
        // Id pattern.
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?(" + value + ")").matcher(json);
        List<String> values = new ArrayList<>();
        while (m.find()) {
            values.add(m.group(1));
        }
        return values;
    }

    private byte[] read(String path) {
        File file = new File(data, path);
        try {
            // Callers treat null, for a missing file or a failed read, as a 404.
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static String escape(String text) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again.
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
