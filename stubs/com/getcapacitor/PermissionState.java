// Capacitor stand-in, PermissionState: whether Android has granted a plug-in's permission.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    /**
     * Capacitor's PROMPT states are absent; an ungranted permission is DENIED.
     */
    DENIED
}
