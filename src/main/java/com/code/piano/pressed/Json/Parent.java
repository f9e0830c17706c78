package com.code.piano.pressed.Json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.Map;

/**
 * Same envelope as Child, but data holds a single string map.
 */
public class Parent {
    public int code;
    public String msg;
    public Map<String, String> data = new HashMap<>();

    /** Reads a server answer; null when it is empty or not JSON, such as an error page. */
    public static Parent read(String json) {
        try {
            return new Gson().fromJson(json, Parent.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
