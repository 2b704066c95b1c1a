/*
 * Renderers that turn a repository spec into a coloured terminal name built by displayName. They
 * show the name in blue by default, in grey with a note when there is no LST build or no git
 * repository, and in red when reading the build throws. The partitionless variants strip the
 * partition from the id first and then delegate to another renderer.
 */
package io.moderne.cli.ui;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

/**
 * Terminal names for repospecs.
 */
public interface SpecRenderer<Materialization> {
    String toAnsi(RepositorySpec<? extends Materialization> spec);

    SpecRenderer<RepositoryDirectory.Partition> blueHighlight = spec -> {
        String name = displayName(spec);
        return ModerneColors.Blue.highlight(name);
    };

    SpecRenderer<RepositoryDirectory.Partition> partitionlessPlain = spec ->
            blueHighlight.toAnsi(withoutPartition(spec));

    SpecRenderer<RepositoryDirectory.Partition> lstStatus = spec -> {
        String name = displayName(spec);
        // Any Throwable raised while reading the latest build, not only an Exception, is shown as
        // a corrupted LST.
        try {
            if (spec.getMaterialized().latestBuild() == null) {
                return ModerneColors.Grey.highlight(name + " (no LST)");
            }
        } catch (Throwable ex) {
            return ModerneColors.Red.highlight(name) + ModerneColors.Grey.highlight(" (corrupted LST)");
        }
        return ModerneColors.Blue.highlight(name);
    };

    SpecRenderer<RepositoryDirectory.Partition> gitStatus = spec -> {
        String name = displayName(spec);
        RepositoryDirectory directory;
        if ((directory = spec.getMaterialized().getDirectory()).getGitRepository() == null) {
            return ModerneColors.Grey.highlight(name + " (not a git repository)");
        }
        return ModerneColors.Blue.highlight(name);
    };

    SpecRenderer<RepositoryDirectory.Partition> partitionlessGitStatus = spec ->
            SpecRenderer.gitStatus.toAnsi(withoutPartition(spec));
    
    
    static RepositorySpec<? extends RepositoryDirectory.Partition> withoutPartition(RepositorySpec<? extends RepositoryDirectory.Partition> spec) {
        // Rebuilds the spec around the id's partitionless form, so the delegating renderers
        // display the name without a partition.
        return spec.withId(spec.getId().withoutPartition());
    }

    static String displayName(RepositorySpec<? extends RepositoryDirectory.Partition> spec) {
        RepositoryId id;
        String path = (id = spec.getId()).getPath();
        // The branch is appended only when it is non-null; for example, path "org/repo" with
        // branch "main" gives "org/repo@main".
        if (spec.getId().getBranch() != null) {
            path += "@" + id.getBranch();
        }
        return path;
    }

}
