// Stand-in for the Capacitor host's annotation (Capacitor cannot run here): one permission alias
// and the Android permissions it stands for.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();

    String[] strings();
}
