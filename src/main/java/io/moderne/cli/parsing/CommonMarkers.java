package io.moderne.cli.parsing;

import org.jspecify.annotations.Nullable;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.marker.ci.BuildEnvironment;
import org.openrewrite.marker.GitProvenance;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.marker.Markers;
import org.openrewrite.marker.OperatingSystemProvenance;

import java.nio.file.Path;
import java.time.Instant;

/**
 * The markers every source file of one project gets before it is written: where it comes from
 * (git), the operating system it was built on and which writer made the LST. They are computed
 * once and the same instances are shared by all files.
 */
public class CommonMarkers {
    /**
     * Null when no git provenance was found for the directory; files then get no git marker from
     * here.
     */
    private final @Nullable GitProvenance gitProvenance;
    private final OperatingSystemProvenance os;
    private final LstProvenance lstProvenance;

    public CommonMarkers(Path projectDir, String cliVersion, String astWriteVersion) {
        this.gitProvenance = GitProvenance.fromProjectDirectory(projectDir, BuildEnvironment.build(System::getenv));
        this.os = OperatingSystemProvenance.current();
        // The id and timestamp are taken once, so every file marked by this instance shares the
        // same LST provenance.
        this.lstProvenance = new LstProvenance(Tree.randomId(), LstProvenance.Type.Cli, cliVersion, astWriteVersion, Instant.now());
    }

    public SourceFile addMarkers(SourceFile sourceFile) {
        Markers markers = sourceFile.getMarkers();
        if (gitProvenance != null) {
            // A git or OS marker already on the file wins. The LST provenance is always replaced,
            // since it describes this write.
            markers = markers.computeByType(gitProvenance, (existing, ours) -> existing);
        }
        markers = markers.computeByType(os, (existing, ours) -> existing);
        markers = markers.computeByType(lstProvenance, (existing, ours) -> ours);
        return sourceFile.withMarkers(markers);
    }
}
