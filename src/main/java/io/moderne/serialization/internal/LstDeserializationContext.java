/*
 * Extends Jackson's default deserialization context so that each instance Jackson derives from it
 * stays this subclass and keeps reset(). Jackson derives these instances per read, per config, per
 * factory and per cache provider. Each override forwards its arguments through a matching private
 * constructor to the same super constructor, so no extra state is added.
 */
package io.moderne.serialization.internal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.cfg.CacheProvider;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.deser.DeserializerFactory;

/**
 * A deserialization context that can be reused for many root values read from one parser:
 * {@link #reset()} forgets the object ids seen so far, so ids from one source file never resolve
 * references in the next.
 */
public final class LstDeserializationContext extends DefaultDeserializationContext {
    public LstDeserializationContext(DeserializerFactory df) {
        super(df, null);
    }

    private LstDeserializationContext(LstDeserializationContext src, DeserializationConfig config, JsonParser p,
                                      InjectableValues values) {
        super(src, config, p, values);
    }

    private LstDeserializationContext(LstDeserializationContext src, DeserializationConfig config) {
        super(src, config);
    }

    private LstDeserializationContext(LstDeserializationContext src, DeserializerFactory factory) {
        super(src, factory);
    }

    private LstDeserializationContext(LstDeserializationContext src, CacheProvider cp) {
        super(src, cp);
    }

    private LstDeserializationContext(LstDeserializationContext src) {
        super(src);
    }

    /**
     * Dropping the whole id map is enough, since the base context builds a new map when it next
     * meets an id; call this between root values, before the next source file is read.
     */
    public void reset() {
        _objectIds = null;
    }

    @Override
    public DefaultDeserializationContext copy() {
        return new LstDeserializationContext(this);
    }

    @Override
    public DefaultDeserializationContext createInstance(DeserializationConfig config, JsonParser p, InjectableValues values) {
        // Jackson calls this with the configured context as a blueprint for each read, so
        // returning the subclass here is what gives the reading context its reset().
        return new LstDeserializationContext(this, config, p, values);
    }

    @Override
    public DefaultDeserializationContext createDummyInstance(DeserializationConfig config) {
        return new LstDeserializationContext(this, config);
    }

    /**
     * Swapping the factory or the caches must also keep the subclass, or reset() would be lost.
     */
    @Override
    public DefaultDeserializationContext with(DeserializerFactory factory) {
        return new LstDeserializationContext(this, factory);
    }

    @Override
    public DefaultDeserializationContext withCaches(CacheProvider cacheProvider) {
        return new LstDeserializationContext(this, cacheProvider);
    }
}
