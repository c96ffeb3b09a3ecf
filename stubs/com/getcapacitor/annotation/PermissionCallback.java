// Capacitor stand-in, @PermissionCallback: marks the method called with the saved call after a prompt.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PermissionCallback {}
