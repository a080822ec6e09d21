// Stand-in for the Capacitor host's logger (Capacitor cannot run here); the plug-ins only create one.
package com.getcapacitor;

public class Logger {
}
