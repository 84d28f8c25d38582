/*
 * Validates JSON text with a strict scanner before handing it to org.json. Text is rejected for
 * excess size or nesting, duplicate keys, trailing data, bad escapes or raw control characters in
 * strings, and number forms outside the strict grammar. The scanner only advances at and builds
 * nothing, and parse returns the library's own parse of the same text.
 */
package com.norveria.voice;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class V3Json {
    private final String raw;
    private int at;

    private V3Json(String value) { raw = value; }

    static JSONObject parse(String text) throws Exception {
        // Length is checked both in chars and in UTF-8 bytes, each capped at 262144.
        if (text == null || text.length() > 262144
                || text.getBytes(StandardCharsets.UTF_8).length > 262144)
            throw new IllegalArgumentException("state size");
        V3Json parser = new V3Json(text); parser.value(0); parser.space();
        if (parser.at != text.length()) throw new IllegalArgumentException("JSON trailing data");
        return new JSONObject(text);
    }

    private void space() {
        while (at < raw.length() && " \t\r\n".indexOf(raw.charAt(at)) >= 0) at++;
    }
    private char next() {
        space(); if (at >= raw.length()) throw new IllegalArgumentException("JSON truncated"); return raw.charAt(at++);
    }
    private String string() throws Exception {
        space(); int start = at; if (next() != '"') throw new IllegalArgumentException("JSON string");
        while (at < raw.length()) {
            char ch = raw.charAt(at++);
            if (ch == '"') return new JSONArray("[" + raw.substring(start, at) + "]").getString(0);
            if (ch < 0x20) throw new IllegalArgumentException("JSON control");
            if (ch == '\\') {
                if (at >= raw.length()) throw new IllegalArgumentException("JSON escape");
                char escape = raw.charAt(at++);
                if (escape == 'u') {
                    for (int i = 0; i < 4; i++) {
                        if (at >= raw.length() || Character.digit(raw.charAt(at++), 16) < 0)
                            throw new IllegalArgumentException("JSON unicode");
                    }
                } else if ("\"\\/bfnrt".indexOf(escape) < 0)
                    throw new IllegalArgumentException("JSON escape");
            }
        }
        throw new IllegalArgumentException("JSON string end");
    }
    private void value(int depth) throws Exception {
        // The top value is depth 0, so anything nested more than 12 levels below it is rejected.
        if (depth > 12) throw new IllegalArgumentException("JSON depth");
        space(); int start = at; char token = next();
        if (token == '{') {
            HashSet<String> keys = new HashSet<>(); space();
            if (at < raw.length() && raw.charAt(at) == '}') { at++; return; }
            while (true) {
                String key = string(); if (!keys.add(key) || next() != ':') throw new IllegalArgumentException("JSON member");
                value(depth + 1); token = next();
                if (token == '}') return; if (token != ',') throw new IllegalArgumentException("JSON separator");
            }
        }
        if (token == '[') {
            space(); if (at < raw.length() && raw.charAt(at) == ']') { at++; return; }
            while (true) { value(depth + 1); token = next(); if (token == ']') return;
                if (token != ',') throw new IllegalArgumentException("JSON separator"); }
        }
        // Strings are rescanned from their start so string() sees the opening quote.
        if (token == '"') { at = start; string(); return; }
        while (at < raw.length() && ",]} \t\r\n".indexOf(raw.charAt(at)) < 0) at++;
        // Scalars run up to the next delimiter and must then be a literal or a strict number, so
        // 01, +1, .5 and 1. all fail.
        String scalar = raw.substring(start, at);
        if (scalar.equals("true") || scalar.equals("false") || scalar.equals("null")
                || scalar.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) return;
        throw new IllegalArgumentException("JSON primitive");
    }
}
