/*
 * Stand-in for rewrite-go's org.openrewrite.golang.rpc.GoRpcSourceExtractor (rewrite-go is not
 * served on Maven Central): the real one copies the Go sources of the rewrite-go RPC server that its
 * JAR embeds. Those sources are not part of this build, so extraction fails with an IOException,
 * which callers report as a failed extraction.
 */
package org.openrewrite.golang.rpc;

import java.io.IOException;
import java.nio.file.Path;

public final class GoRpcSourceExtractor {
    private GoRpcSourceExtractor() {
    }

    public static void extractTo(Path target) throws IOException {
        throw new IOException("Go runtime unavailable: the rewrite-go RPC server sources are not part of this build, " +
                              "nothing to extract to " + target);
    }
}
