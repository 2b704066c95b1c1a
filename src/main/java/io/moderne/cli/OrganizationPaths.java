package io.moderne.cli;

import io.moderne.cli.utils.FileUtils;
import io.moderne.organizations.Organization;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Path helpers for an {@link Organization} tree. The top-level organization
 * itself is never part of the returned paths.
 */
public final class OrganizationPaths {

    /**
     * Walks the chain from {@code org} upwards, returning the path of sanitized
     * organization names. By default the walk stops before {@code root}. When
     * {@code root} is a direct child of the top-level organization and has
     * siblings, the walk continues up to (but not including) the top-level
     * organization, so {@code root} gets its own level.
     *
     * @param root the configured root org for the run.
     * @param org  the org the contribution belongs to.
     * @return the relative path.
     */
    public static Path relativePathFor(Organization<?> root, Organization<?> org) {
        Path path = Path.of("");
        // A non-top-level org always has a parent, hence requireNonNull.
        boolean includeRootLevel = !root.isRoot() &&
                Objects.requireNonNull(root.getParent()).isRoot() &&
                root.getParent().getChildren().size() > 1;
        // Names are prepended upwards. With top T > R > A > B, root R and org B, this gives "A/B",
        // or "R/A/B" when R has siblings. org == root gives an empty path, and an org outside root
        // walks up to T.
        for (Organization<?> cur = org;
             cur != null && !cur.isRoot() && (includeRootLevel || !cur.getId().equals(root.getId()));
             cur = cur.getParent()) {
            path = Path.of(FileUtils.sanitize(cur.getName())).resolve(path);
        }
        return path;
    }

    /**
     * Returns {@code <org-relative path>/.moderne/run/<runId>/datatables}.
     *
     * @param root  the configured root org for the run.
     * @param org   the organization the datatable belongs to.
     * @param runId the run identifier.
     */
    public static Path dataTablesPath(Organization<?> root, Organization<?> org, String runId) {
        return relativePathFor(root, org)
                .resolve(".moderne")
                .resolve("run")
                .resolve(runId)
                .resolve("datatables");
    }
    /**
     * Same as {@link #relativePathFor(Organization, Organization)}.
     */
    public static Path relativePath(Organization<?> root, Organization<?> org) {
        return relativePathFor(root, org);
    }

    /**
     * The directory of {@code org}, relative to the directory of the walk's root organization.
     */
    public static Path organizationPath(Organization<?> root, Organization<?> org) {
        return relativePathFor(root, org);
    }

    /**
     * Where organization-level output of a recipe run (studied data tables) is kept: the
     * {@link #dataTablesPath organization's data tables folder}, which {@code mod devcenter} reads.
     */
    public static Path runPath(Organization<?> root, Organization<?> org, String runId) {
        return dataTablesPath(root, org, runId);
    }

    /**
     * Same as {@link #runPath(Organization, Organization, String)}.
     */
    public static Path organizationDir(Organization<?> root, Organization<?> org, String runId) {
        return runPath(root, org, runId);
    }
}
