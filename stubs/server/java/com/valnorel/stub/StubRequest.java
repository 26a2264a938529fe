// Stands in for the app's server (there is none to be had): request parsing of the stub server,
// query string, form-urlencoded body, multipart/form-data body (boundary split) and the sid cookie.
package com.valnorel.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One HTTP request as the handlers see it: text fields from every source in one map, files apart. */
final class StubRequest {

    /** A multipart part that carried a filename. */
    static final class Upload {
        final String name;
        final String filename;
        final String type;
        final byte[] data;

        Upload(String name, String filename, String type, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.type = type;
            this.data = data;
        }
    }

    final String method;
    final String path;
    final String host;
    final String sid;
    /** Query parameters, form fields and multipart text parts (later ones win). */
    final Map<String, String> params = new LinkedHashMap<>();
    final List<Upload> uploads = new ArrayList<>();
    /** Path segments matched by '*' in the route pattern. */
    final List<String> args = new ArrayList<>();

    StubRequest(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase();
        path = ex.getRequestURI().getRawPath();
        String h = ex.getRequestHeaders().getFirst("Host");
        host = h == null ? "localhost" : h;
        sid = cookie(ex.getRequestHeaders().getFirst("Cookie"), "sid");
        parseForm(ex.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return;
        String lower = type.toLowerCase();
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.US_ASCII), params);
        } else if (lower.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) parseMultipart(body, m.group(1));
        }
    }

    String p(String key) {
        return params.get(key);
    }

    int intParam(String key, int fallback) {
        try {
            return Integer.parseInt(params.get(key).trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Matches e.g. "/api/series/{star}/chapters"; a '*' segment is captured into args. */
    boolean is(String wantMethod, String pattern) {
        if (!method.equals(wantMethod)) return false;
        String[] want = pattern.split("/");
        String[] have = path.split("/");
        if (want.length != have.length) return false;
        List<String> got = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) got.add(decode(have[i]));
            else if (!want[i].equals(have[i])) return false;
        }
        args.clear();
        args.addAll(got);
        return true;
    }

    /** The first file sent under this part name, or null. */
    Upload upload(String partName) {
        for (Upload u : uploads) if (partName.equals(u.name)) return u;
        return null;
    }

    // ---- parsing ----

    static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // the CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next - 2; // the CRLF before the next delimiter
            int headEnd = indexOf(body, blank, start);
            if (headEnd >= 0 && headEnd + 4 <= end) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] data = Arrays.copyOfRange(body, headEnd + 4, end);
                String name = header(head, "(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
                String filename = header(head, "(?i)filename=\"([^\"]*)\"");
                String type = header(head, "(?im)^content-type:\\s*([^\\r\\n;]+)");
                if (filename == null) params.put(name == null ? "" : name, new String(data, StandardCharsets.UTF_8));
                else uploads.add(new Upload(name, filename, type == null ? "" : type.trim(), data));
            }
            pos = next;
        }
    }

    private static String header(String head, String regex) {
        Matcher m = Pattern.compile(regex).matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String cookie(String header, String name) {
        if (header == null) return null;
        for (String c : header.split(";")) {
            String t = c.trim();
            if (t.startsWith(name + "=")) return t.substring(name.length() + 1);
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
