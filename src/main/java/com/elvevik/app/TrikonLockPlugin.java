/*
 * Registers the Plugin subclass that the Capacitor bridge exposes under the name TrikonLock.
 */
package com.elvevik.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TrikonLock")
public class TrikonLockPlugin extends Plugin {}
