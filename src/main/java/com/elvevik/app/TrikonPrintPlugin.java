/*
 * Registers the Plugin subclass that the Capacitor bridge exposes under the name TrikonPrint.
 */
package com.elvevik.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TrikonPrint")
public class TrikonPrintPlugin extends Plugin {}
