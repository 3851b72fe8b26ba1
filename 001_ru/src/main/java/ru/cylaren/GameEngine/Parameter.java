/*
 * A global registry of named tunable numbers, kept sorted by name in a TreeMap. getOrCreate
 * returns the existing entry for a name and ignores the given default and description. Otherwise
 * it registers a new entry. freeze marks the entry and overwrites both of its values with 2.
 */
package ru.cylaren.GameEngine;

import java.util.Map;
import java.util.TreeMap;

public final class Parameter {

    public static Map registry = new TreeMap();
    public String name;
    public float value;
    public int intValue;
    public String description;
    boolean created;
    boolean frozen;
    public boolean changed;

    public Parameter() {
        this.created = false;
        this.frozen = false;
        this.changed = false;
    }

    public static Parameter getOrCreate(String paramName, float def, String description) {
        Parameter param = (Parameter) registry.get(paramName);
        if (param != null) {
            assert param.created;
        } else {
            param = new Parameter();
            param.name = paramName;
            param.value = def;
            // The cast truncates toward zero: 1.6 becomes 1 and -2.7 becomes -2.
            param.intValue = (int) def;
            param.description = description;
            param.created = true;
            registry.put(paramName, param);
        }

        return param;
    }

    public final void freeze() {
        this.frozen = true;
        this.value = 2.0f;
        this.intValue = 2;
    }
}
