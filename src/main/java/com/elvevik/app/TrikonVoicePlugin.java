/*
 * Registers the Plugin subclass that the Capacitor bridge exposes under the name TrikonVoice.
 */
package com.elvevik.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TrikonVoice")
public class TrikonVoicePlugin extends Plugin {}
