// Capacitor stand-in, Plugin: what a native plug-in gets from the bridge.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;

public class Plugin {
    private BridgeActivity bridge;
    private PluginConfig config;

    void attach(BridgeActivity bridge, PluginConfig config) {
        this.bridge = bridge;
        this.config = config;
    }

    public void load() {}

    public Context getContext() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge;
    }

    public PluginConfig getConfig() {
        return config;
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissions(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Capacitor would report PROMPT or PROMPT_WITH_RATIONALE for a permission that has
                // not been asked for yet; this stub reports DENIED.
                return PermissionState.DENIED;
            }
        }
        return PermissionState.GRANTED;
    }

    // Android's answer to the prompt calls the named callback with the call.
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.askPermissions(permissions(alias), () -> {
            try {
                Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
                callback.setAccessible(true);
                callback.invoke(this, call);
            } catch (ReflectiveOperationException e) {
                call.reject("Permission callback " + callbackName + " failed: " + e);
            }
        });
    }

    private String[] permissions(String alias) {
        for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (p.alias().equals(alias)) return p.strings();
        }
        return new String[0];
    }
}
