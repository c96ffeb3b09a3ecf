// Capacitor stand-in, @Permission: Android permissions asked for together under one alias.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String[] strings();

    String alias();
}
