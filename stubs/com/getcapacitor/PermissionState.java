// Stand-in for the Capacitor host's enum (Capacitor cannot run here): the state of a permission alias.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED
}
