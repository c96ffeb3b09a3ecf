// Capacitor stand-in, BridgeActivity: loads the registered plug-ins with their plugins.<name> settings, and
// delivers the web bundle's calls by plug-in name, method name and options, on the caller's thread.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class BridgeActivity extends Activity {

    /** An intent extra: settings in place of capacitor.config.json. */
    public static final String CONFIG = "capacitor.config";

    private final List<Class<? extends Plugin>> registered = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Runnable> asking = new HashMap<>();
    private int requests;

    public void registerPlugin(Class<? extends Plugin> type) {
        registered.add(type);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            JSONObject settings = new JSONObject(settings()).optJSONObject("plugins");
            for (Class<? extends Plugin> type : registered) {
                String name = type.getAnnotation(CapacitorPlugin.class).name();
                Plugin plugin = type.getDeclaredConstructor().newInstance();
                plugin.attach(this, new PluginConfig(settings == null ? null : settings.optJSONObject(name)));
                plugins.put(name, plugin);
                plugin.load();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plug-ins", e);
        }
    }

    private String settings() throws IOException {
        // This intent extra exists only in the stub; the real BridgeActivity takes its settings
        // from capacitor.config.json or from a config set on its builder.
        String given = getIntent().getStringExtra(CONFIG);
        if (given != null) return given;
        try (InputStream in = getAssets().open("capacitor.config.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * This returns the plug-in object itself; in Capacitor the lookup goes through
     * getBridge().getPlugin, which returns a PluginHandle.
     */
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** A call from the web bundle; its answer reaches the listener. */
    public void call(String pluginName, String methodName, JSONObject options, PluginCall.Listener listener) {
        PluginCall call = new PluginCall(options, listener);
        try {
            Plugin plugin = plugins.get(pluginName);
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android", "UNIMPLEMENTED");
        }
    }

    void askPermissions(String[] permissions, Runnable then) {
        asking.put(++requests, then);
        requestPermissions(permissions, requests);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Runnable then = asking.remove(requestCode);
        if (then != null) then.run();
    }
}
