package com.elvevik.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register custom native plugins on the Capacitor bridge so the web bundle
        // can call them via Capacitor.registerPlugin(). Must run BEFORE super.onCreate().
        registerPlugin(TrikonBillingPlugin.class);
        registerPlugin(TrikonPrintPlugin.class);
        registerPlugin(TrikonGooglePlugin.class);
        registerPlugin(TrikonVoicePlugin.class);
        registerPlugin(TrikonContactsPlugin.class);
        registerPlugin(TrikonLockPlugin.class);
        // The bridge is built here from the plugins registered above, so a plugin registered after
        // this line would not be reachable from the web bundle.
        super.onCreate(savedInstanceState);
    }
}
