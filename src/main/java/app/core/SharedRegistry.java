/*
 * Keeps one static HashMap of string-keyed maps; getRegistry returns that same instance to every
 * caller.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a shared static map.
 */
public abstract class SharedRegistry {

    static public final Map<String, Map<String, Object>> getRegistry() { return registry; }

    static final Map<String, Map<String, Object>> registry = new HashMap<>();

}
