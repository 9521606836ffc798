// Stand-in for the app's backend (office/chat server): reads the parameters and files of an HTTP request.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parameters come from the query string and from the body, whichever form the client used: a JSON
 * object (the app's service calls), form-urlencoded, or multipart text fields; file parts are kept
 * apart for uploads.
 */
final class Requests {

    /** One file part of a multipart body. */
    static final class FilePart {
        final String fileName;
        final String contentType;
        final byte[] data;

        FilePart(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    final Map<String, Object> params = new LinkedHashMap<>();
    final List<FilePart> files = new ArrayList<>();

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    static Requests parse(String rawQuery, String contentType, byte[] body) {
        Requests r = new Requests();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            r.params.putAll(parseForm(rawQuery));
        }
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (body != null && body.length > 0) {
            String text = null;
            if (type.startsWith("multipart/") || startsWith(body, "--")) {
                r.parseMultipart(contentType, body);
            } else {
                text = new String(body, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{")) {
                    r.params.putAll(Json.map(text));
                } else if (!text.isEmpty()) {
                    r.params.putAll(parseForm(text));
                }
            }
        }
        // A JSON object sent as the single field "data" holds the parameters themselves.
        if (r.params.size() == 1 && r.params.containsKey("data")) {
            Map<String, Object> inner = Json.map(r.params.get("data"));
            if (!inner.isEmpty()) {
                r.params.putAll(inner);
            }
        }
        return r;
    }

    static Map<String, Object> parseForm(String text) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(key), decode(value));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            // A stray '%' that is no escape is taken as it stands.
            return s;
        }
    }

    /**
     * The boundary is read from the body's first line when the body starts with one, since a client
     * may announce another boundary in its header than the one it writes.
     */
    private void parseMultipart(String contentType, byte[] body) {
        String boundary = null;
        if (startsWith(body, "--")) {
            int eol = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (eol > 2) {
                boundary = new String(body, 2, eol - 2, StandardCharsets.ISO_8859_1).trim();
            }
        }
        if (boundary == null && contentType != null) {
            Matcher m = BOUNDARY.matcher(contentType);
            if (m.find()) {
                boundary = m.group(1);
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            // skip the line end after the delimiter
            while (start < body.length && (body[start] == '\r' || body[start] == '\n')) {
                start++;
            }
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                next = body.length;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = next;
            // the part's data ends before the CRLF that precedes the next delimiter
            if (dataEnd - 2 >= dataStart && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
                dataEnd -= 2;
            }
            byte[] data = Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
            addPart(headers, data);
            pos = next < body.length ? next : -1;
        }
    }

    private void addPart(String headers, byte[] data) {
        String disposition = "";
        String partType = "";
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-disposition:")) {
                disposition = line.substring(line.indexOf(':') + 1);
            } else if (lower.startsWith("content-type:")) {
                partType = line.substring(line.indexOf(':') + 1).trim();
            }
        }
        Matcher fm = FILENAME.matcher(disposition);
        String fileName = fm.find() ? fm.group(1) : null;
        // the name is looked for outside filename="..."
        Matcher nm = NAME.matcher(disposition.replaceAll("filename=\"[^\"]*\"", ""));
        String name = nm.find() ? nm.group(1) : "";
        if (fileName != null) {
            files.add(new FilePart(fileName, partType, data));
        } else {
            params.put(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    private static boolean startsWith(byte[] body, String prefix) {
        byte[] p = prefix.getBytes(StandardCharsets.ISO_8859_1);
        if (body.length < p.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (body[i] != p[i]) {
                return false;
            }
        }
        return true;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
