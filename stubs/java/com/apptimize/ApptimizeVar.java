/*
 * Stand-in for the Apptimize SDK's remote variable (the SDK is not served by any registry). With no
 * experiment service behind it, a variable always holds the default the app gives it.
 */
package com.apptimize;

public class ApptimizeVar<T> {
    private final String name;
    private final T defaultValue;

    public ApptimizeVar(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public T value() {
        return defaultValue;
    }
}
