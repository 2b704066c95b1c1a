/*
 * Writes a repos-lock.csv file into a .moderne directory, either for an organization placed under
 * a command path or for the root directory of a single repository. Both public entry points create
 * the .moderne directory first and then hand off to writeLockCsv. That method adds "selected" and
 * "etag" metadata only when they apply, then serializes the organization with OrganizationWriter.
 */
package io.moderne.cli;

import io.moderne.cli.utils.FileUtils;
import io.moderne.organizations.Organization;
import io.moderne.organizations.OrganizationWriter;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

public final class OrganizationLockWriter {

    public static <M> void writeLockFile(Organization<M> root, Organization<M> org, @Nullable String etag, Path commandPath) {
        // The organization's directory is its path relative to root, resolved against commandPath.
        Path dotModerne = commandPath.resolve(OrganizationPaths.relativePath(root, org)).resolve(".moderne");
        FileUtils.createDirectoriesIfNotExists(dotModerne);
        writeLockCsv(org, dotModerne, etag);
    }

    public static void writeLockFileForRepository(Organization<RepositoryDirectory.Partition> org, RepositorySpec<RepositoryDirectory.Partition> repositorySpec) {
        Path rootDir = repositorySpec.getMaterialized().getDirectory().getRootDir();
        // The rematerialized organization is stripped of every child and repository and then
        // refilled below, so the lock file lists only repositories matching the spec.
        Organization<RepositoryDirectory.Partition> rematerialized = org.rematerialize();
        rematerialized.getChildren().clear();
        rematerialized.getRepositories().clear();

        // Matching drops partitions and compares origin and path case-insensitively, so every
        // partition of the repository is kept; for example github.com Org/Repo matches github.com
        // org/repo.
        RepositoryId repoId = repositorySpec.getId().withoutPartition();
        for (RepositorySpec<RepositoryDirectory.Partition> candidate : org.getRepositories()) {
            RepositoryId candidateId = candidate.getId().withoutPartition();
            if (candidateId.getOrigin().equalsIgnoreCase(repoId.getOrigin()) &&
                candidateId.getPath().equalsIgnoreCase(repoId.getPath())) {
                rematerialized.getRepositories().add(candidate);
            }
        }

        Path dotModerne = rootDir.resolve(".moderne");
        FileUtils.createDirectoriesIfNotExists(dotModerne);
        // No etag is passed, so a per-repository lock file never carries etag metadata.
        writeLockCsv(rematerialized, dotModerne, null);
    }

    private static <M> void writeLockCsv(Organization<M> org, Path dotModerne, @Nullable String etag) {
        OrganizationWriter writer = new OrganizationWriter();
        // Only a non-root organization records its id as the "selected" metadata.
        if (!org.isRoot()) {
            writer.metadata("selected", org.getId());
        }
        if (etag != null) {
            writer.metadata("etag", etag);
        }
        writer.toCsv(org, dotModerne.resolve("repos-lock.csv"));
    }
}
