package io.moderne.cli.factory;

import io.moderne.cli.ClientCache;
import io.moderne.cli.LstArtifacts;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.organizations.Publication;
import io.moderne.organizations.RepositorySpec;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Puts a repository's pre-compiled LST, as published in the working set, where the MCP tools look
 * for it: {@code <repo>/.moderne/mcp/lst}. An LST already there (its {@code meta.bin}) is kept.
 */
public final class LstBootstrap {

    private LstBootstrap() {
    }

    /**
     * @return whether the repository has an LST in place afterwards; false when the working set has
     * no published LST for it or the download failed (reported to the log)
     */
    public static boolean seedIfAvailable(RepositorySpec<RepositoryDirectory.Partition> repoSpec, Path repoRoot,
                                          RepositoryDirectory repoDir, @Nullable PrintWriter log) {
        Path lstDir = repoRoot.resolve(".moderne").resolve("mcp").resolve("lst");
        // The presence of meta.bin is taken to mean a complete LST. It is kept even if it is old,
        // and nothing is downloaded.
        if (Files.exists(lstDir.resolve("meta.bin"))) {
            return true;
        }
        Publication publication = repoSpec.getPublication();
        // Without a publication or a remote URI there is nothing to download, and no warning is
        // logged.
        if (publication == null || publication.getRemoteUri() == null) {
            return false;
        }
        // The cache is opened and closed on each call.
        try (ClientCache cache = new ClientCache()) {
            LstArtifacts.resolveLst(repoSpec, lstDir, cache);
            // Success is judged by meta.bin appearing, not just by resolveLst returning normally.
            return Files.exists(lstDir.resolve("meta.bin"));
        } catch (Exception e) {
            if (log != null) {
                log.println("  [warn] Could not download the LST of " + repoRoot.getFileName() + ": " + e.getMessage());
                log.flush();
            }
            return false;
        }
    }
}
