/*
 * Part of a small working replacement for the app's backend (the service behind
 * AppSetting.API_URL_BUZZEBEES), which can't be had here: one HTTP request with its path, query,
 * form-urlencoded or multipart/form-data body, and the token the app puts in the query.
 */
package com.pelleren.stubs.backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Request {
    final String method;
    /** Path segments after the leading "/", percent-decoded ("api/campaign/101" gives 3). */
    final String[] path;
    final String host;
    /** Query pairs, then body fields over them; a missing name reads as "". */
    private final Map<String, String> params = new HashMap<String, String>();
    /** Query values exactly as sent, for payloads the app does not encode. */
    private final Map<String, String> rawQuery = new HashMap<String, String>();
    /** Multipart parts that came with a filename. */
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    Request(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase();
        host = ex.getRequestHeaders().getFirst("Host");
        String rawPath = ex.getRequestURI().getRawPath();
        String[] parts = rawPath.replaceAll("^/+", "").split("/");
        if (parts.length == 1 && parts[0].isEmpty()) parts = new String[0];
        for (int i = 0; i < parts.length; i++) parts[i] = percentDecode(parts[i]);
        path = parts;

        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = formDecode(eq < 0 ? pair : pair.substring(0, eq));
                String raw = eq < 0 ? "" : pair.substring(eq + 1);
                rawQuery.put(key, raw);
                params.put(key, formDecode(raw));
            }
        }

        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || body.length == 0) return;
        String lower = type.toLowerCase();
        if (lower.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                params.put(formDecode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : formDecode(pair.substring(eq + 1)));
            }
        } else if (lower.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (m.find()) parseMultipart(body, m.group(1));
        }
    }

    String get(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    boolean has(String name) {
        return params.containsKey(name);
    }

    String raw(String name) {
        String v = rawQuery.get(name);
        return v == null ? "" : v;
    }

    byte[] file(String name) {
        return files.get(name);
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;
            int end = indexOf(body, headerEnd, start);
            if (end < 0) break;
            String headers = new String(body, start, end - start, StandardCharsets.UTF_8);
            int dataStart = end + headerEnd.length;
            int dataEnd = indexOf(body, next, dataStart);
            if (dataEnd < 0) break;
            byte[] data = Arrays.copyOfRange(body, dataStart, dataEnd);
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            if (name != null) {
                if (filename != null) files.put(name, data);
                else params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = dataEnd + 2;
        }
    }

    private static String attribute(String headers, String name) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Like formDecode, but a "+" stays a "+", as in a path. */
    private static String percentDecode(String s) {
        return formDecode(s.replace("+", "%2B"));
    }
}
