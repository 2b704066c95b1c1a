/*
 * Stand-in for rewrite-go's org.openrewrite.golang.rpc.InstallRecipesResponse (rewrite-go is not
 * served on Maven Central): the Go RPC server's answer to installing a recipe module, naming the
 * package whose Activate function registers the module's recipes.
 */
package org.openrewrite.golang.rpc;

import org.jspecify.annotations.Nullable;

public class InstallRecipesResponse {
    /**
     * Import path of the package exposing {@code func Activate(*recipe.Registry)}.
     */
    private final @Nullable String activatePkg;

    public InstallRecipesResponse(@Nullable String activatePkg) {
        this.activatePkg = activatePkg;
    }

    public @Nullable String getActivatePkg() {
        return activatePkg;
    }
}
