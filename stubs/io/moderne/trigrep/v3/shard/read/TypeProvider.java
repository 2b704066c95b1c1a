/*
 * Stand-in for the trigrep library: resolves type slots of a shard to type names.
 */
package io.moderne.trigrep.v3.shard.read;

import org.jspecify.annotations.Nullable;

/** Resolves an integer type slot to a fully qualified name, or null when it has none. */
@FunctionalInterface
public interface TypeProvider {
    @Nullable
    String resolveName(int slot);
}
