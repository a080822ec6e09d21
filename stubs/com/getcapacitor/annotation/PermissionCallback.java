// Stand-in for the Capacitor host's annotation (Capacitor cannot run here): marks a plug-in method
// that receives a permission result requested with requestPermissionForAlias(alias, call, "<its name>").
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionCallback {
}
