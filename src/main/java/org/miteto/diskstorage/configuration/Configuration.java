/*
 * Maps options to values set at runtime; a lookup falls back to the option's default when nothing
 * is set.
 */
package org.miteto.diskstorage.configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Configuration {

    /**
     * Options are keyed by identity, because ConfigOption does not override equals.
     * ConcurrentHashMap rejects null values, so setting an option to null throws.
     */
    private final Map<ConfigOption<?>, Object> values = new ConcurrentHashMap<>();

    public boolean has(ConfigOption<?> option) {
        return values.containsKey(option);
    }

    /**
     * The value set for the option, else its default.
     */
    @SuppressWarnings("unchecked")
    public <O> O get(ConfigOption<O> option) {
        return values.containsKey(option) ? (O) values.get(option) : option.getDefaultValue();
    }

    public <O> Configuration set(ConfigOption<O> option, O value) {
        values.put(option, value);
        return this;
    }
}
