// Capacitor stand-in, PluginCall: one call from the web bundle, its options and its one answer.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginCall {

    /** Gets the data resolved with, or none and the message and code rejected with. */
    public interface Listener {
        void answer(JSObject data, String message, String code);
    }

    private final JSONObject options;
    private final Listener listener;

    public PluginCall(JSONObject options, Listener listener) {
        this.options = options;
        this.listener = listener;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = options.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public JSArray getArray(String key) {
        JSONArray items = options.optJSONArray(key);
        if (items == null) return null;
        JSArray out = new JSArray();
        for (int i = 0; i < items.length(); i++) out.put(items.opt(i));
        return out;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        listener.answer(data, null, null);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        listener.answer(null, message, code);
    }
}
