/*
 * Declares a chainable query over composite index keys. keys, limit, has and hasAny each return
 * the query. vertices, edges or properties end it with a Result whose getAll or get(values) lists
 * the matching elements.
 */
package org.miteto.core;

import java.util.Collection;
import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Element;

public interface MiteToCompositeIndexQuery {

    public MiteToCompositeIndexQuery keys(String... keys);

    public MiteToCompositeIndexQuery limit(int limit);

    public MiteToCompositeIndexQuery has(Object... values);

    public MiteToCompositeIndexQuery hasAny(Collection<Object> values);

    public Result<MiteToVertex> vertices();

    public Result<MiteToEdge> edges();

    public Result<MiteToVertexProperty> properties();

    public static interface Result<E extends Element> {

        public List<E> getAll();

        public List<E> get(Object... values);

    }

    /**
     * Returns the varargs array itself, so callers can pass an inline Object[] of values.
     */
    public static Object[] valuesOf(Object... values) {
        return values;
    }

}
