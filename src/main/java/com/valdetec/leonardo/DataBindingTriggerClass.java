package com.valdetec.leonardo;

/**
 * This is a helper class to make BR class depend on :app module, so that data binding can be
 * triggered correctly.
 */
public class DataBindingTriggerClass {
}
