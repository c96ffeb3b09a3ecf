// Capacitor stand-in, PluginConfig: a plug-in's plugins.<name> settings from capacitor.config.json.
package com.getcapacitor;

import org.json.JSONObject;

public record PluginConfig(JSONObject settings) {

    public String getString(String key, String defaultValue) {
        return settings == null ? defaultValue : settings.optString(key, defaultValue);
    }
}
