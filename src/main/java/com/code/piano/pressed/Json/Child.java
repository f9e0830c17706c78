/*
 * Holds a decoded list reply: status code, message and rows of string maps.
 */
package com.code.piano.pressed.Json;

import java.util.ArrayList;
import java.util.Map;

public class Child {
    public int code;
    public String msg;
    public ArrayList<Map<String, String>> data = new ArrayList<>();
}
