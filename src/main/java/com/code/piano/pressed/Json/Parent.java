package com.code.piano.pressed.Json;

import java.util.HashMap;
import java.util.Map;

/**
 * Same envelope as Child, but data holds a single string map.
 */
public class Parent {
    public int code;
    public String msg;
    public Map<String, String> data = new HashMap<>();
}
