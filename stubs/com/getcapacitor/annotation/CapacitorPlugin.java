// Stand-in for the Capacitor host's annotation (Capacitor cannot run here): the newer plug-in
// declaration with its name and permission aliases.
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
    String name();

    Permission[] permissions();
}
