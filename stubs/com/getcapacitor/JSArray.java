// Capacitor stand-in, JSArray: a JSONArray that hands its items over as a list.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;

public class JSArray extends JSONArray {

    public List<Object> toList() {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < length(); i++) items.add(opt(i));
        return items;
    }
}
