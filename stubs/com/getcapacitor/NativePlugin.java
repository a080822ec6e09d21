// Stand-in for the Capacitor host's annotation (Capacitor cannot run here): the older plug-in
// declaration with its permissions and the request codes whose results the host routes to it.
package com.getcapacitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NativePlugin {
    String[] permissions();

    int[] requestCodes();
}
