/*
 * Logs dependency resolution events to a file while building a Graphviz dependency graph from the
 * same events. Every listener callback is forwarded to the graph listener, and only successful
 * dependencies and download errors are also written to the log, with a flush after each. The log
 * file stays open from construction until close, so callers should close this listener when
 * resolution ends.
 */
package io.moderne.cli.recipe;

import guru.nidi.graphviz.engine.Graphviz;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.maven.tree.GraphvizResolutionEventListener;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.ManagedDependency;
import org.openrewrite.maven.tree.Pom;
import org.openrewrite.maven.tree.ResolutionEventListener;
import org.openrewrite.maven.tree.ResolvedDependency;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.maven.tree.ResolvedPom;
import org.openrewrite.maven.tree.Scope;

public class LoggingResolutionEventListener implements ResolutionEventListener, AutoCloseable {
    private final GraphvizResolutionEventListener graphviz = new GraphvizResolutionEventListener(Scope.Runtime,
            false, false);

    private final PrintWriter log;

    public LoggingResolutionEventListener(Path log) {
        try {
            // Files.newOutputStream with no options creates the file or truncates an existing one,
            // so each instance starts a fresh log.
            this.log = new PrintWriter(Files.newOutputStream(log));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public Graphviz getGraphviz() {
        return graphviz.graphviz();
    }

    @Override
    public void clear() {
        // Only the graph is reset; lines already written to the log stay in the file.
        graphviz.clear();
    }

    @Override
    public void parent(Pom parent, Pom containing) {
        graphviz.parent(parent, containing);
    }

    @Override
    public void dependency(Scope scope, ResolvedDependency resolvedDependency, ResolvedPom containing) {
        log.println("[SUCCESS] " + resolvedDependency);
        // The writer does not flush on its own, so flushing here keeps the file current even if
        // close is never reached.
        log.flush();
        graphviz.dependency(scope, resolvedDependency, containing);
    }

    @Override
    public void property(String key, String value, Pom containing) {
        graphviz.property(key, value, containing);
    }

    @Override
    public void dependencyManagement(ManagedDependency dependencyManagement, Pom containing) {
        graphviz.dependencyManagement(dependencyManagement, containing);
    }

    @Override
    public void downloadError(GroupArtifactVersion gav, List<String> uris, @Nullable Pom containing) {
        // With no containing POM the "required by" part is left out and the line ends at the GAV
        // and " from:".
        log.println("[ERROR] " + gav + (containing == null ? "" : " required by " + containing.getGav()) + " from:");
        // Each URI gets its own line indented by two spaces; two URIs a and b print as "  a" then
        // "  b".
        log.println("  " + String.join("\n  ", uris));
        log.flush();
        graphviz.downloadError(gav, uris, containing);
    }

    @Override
    public void bomImport(ResolvedGroupArtifactVersion gav, Pom containing) {
        graphviz.bomImport(gav, containing);
    }

    @Override
    public void close() {
        // The graph is kept, so getGraphviz still works after close.
        log.close();
    }
}
