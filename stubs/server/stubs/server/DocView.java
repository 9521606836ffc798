// Stand-in for the app's backend: the online document viewer (docview/FILE_ID/...) of a stored text file.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * docview/FILE_ID/index.html is the stored file's text as a web page; docview/FILE_ID/N.json is its
 * N-th part (from 1) of {@link #PARAGRAPHS} paragraphs, the page JSON held as text in _DATA_:
 * {"tn": parts, "parags": [{"t": "txt", "c": paragraph} ...]}. Only text is read: converting office
 * formats is the real server's work and is not rebuilt here.
 */
final class DocView {

    static final int PARAGRAPHS = 20;

    private DocView() {
    }

    static boolean handles(String[] segments) {
        return segments.length >= 3 && "docview".equals(segments[segments.length - 3]);
    }

    static void serve(HttpExchange ex, String[] segments, FileStore files) throws IOException {
        String fileId = segments[segments.length - 2];
        String page = segments[segments.length - 1];
        byte[] data = files.bytes(fileId);
        List<String> parags = new ArrayList<>();
        for (String line : data == null ? new String[0] : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
            if (!line.trim().isEmpty()) {
                parags.add(line.trim());
            }
        }
        int parts = Math.max(1, (parags.size() + PARAGRAPHS - 1) / PARAGRAPHS);
        int n = page.matches("\\d+\\.json") ? Integer.parseInt(page.substring(0, page.length() - 5)) : 0;
        String type = "application/json;charset=UTF-8";
        String body;
        int status = 200;
        if (data != null && "index.html".equals(page)) {
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
            for (String p : parags) {
                html.append("<p>").append(p.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</p>");
            }
            type = "text/html;charset=UTF-8";
            body = html.append("</body></html>").toString();
        } else if (data != null && n >= 1 && n <= parts) {
            List<Object> blocks = new ArrayList<>();
            for (String p : parags.subList((n - 1) * PARAGRAPHS, Math.min(parags.size(), n * PARAGRAPHS))) {
                blocks.add(SocketHub.map("t", "txt", "c", p));
            }
            body = Json.write(Collections.singletonMap("_DATA_", Json.write(SocketHub.map("tn", parts, "parags", blocks))));
        } else {
            status = 404;
            body = Json.write(new Services.Answer().error("文档不存在").body);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
