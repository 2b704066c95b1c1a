/*
 * Stand-in for rewrite-maven's org.openrewrite.maven.tree.GraphvizResolutionEventListener (no longer in
 * rewrite-maven 8.89.0): draws Maven dependency resolution as a Graphviz graph — one box per POM,
 * with edges for parents, dependencies of the chosen scope, BOM imports, download errors and,
 * optionally, properties and managed dependencies.
 */
package org.openrewrite.maven.tree;

import guru.nidi.graphviz.attribute.Color;
import guru.nidi.graphviz.attribute.Label;
import guru.nidi.graphviz.attribute.Rank;
import guru.nidi.graphviz.attribute.Shape;
import guru.nidi.graphviz.attribute.Style;
import guru.nidi.graphviz.engine.Graphviz;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import org.jspecify.annotations.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static guru.nidi.graphviz.model.Factory.mutGraph;
import static guru.nidi.graphviz.model.Factory.mutNode;
import static guru.nidi.graphviz.model.Factory.to;

public class GraphvizResolutionEventListener implements ResolutionEventListener {
    private static final String GRAPH_NAME = "resolution";

    private final Scope scope;
    private final boolean showProperties;
    private final boolean showManagedDependencies;

    private MutableGraph graph = newGraph();
    private final Map<String, MutableNode> nodes = new HashMap<>();

    /**
     * @param scope                   only dependencies resolved in this scope are drawn
     * @param showProperties          whether each POM's properties are drawn
     * @param showManagedDependencies whether each POM's dependency management entries are drawn
     */
    public GraphvizResolutionEventListener(Scope scope, boolean showProperties, boolean showManagedDependencies) {
        this.scope = scope;
        this.showProperties = showProperties;
        this.showManagedDependencies = showManagedDependencies;
    }

    public Graphviz graphviz() {
        return Graphviz.fromGraph(graph);
    }

    @Override
    public void clear() {
        graph = newGraph();
        nodes.clear();
    }

    @Override
    public void parent(Pom parent, Pom containing) {
        link(containing.getGav().asGroupArtifactVersion(), pomNode(parent.getGav().asGroupArtifactVersion(), "deebf7"), "parent");
    }

    @Override
    public void dependency(Scope scope, ResolvedDependency resolvedDependency, ResolvedPom containing) {
        if (scope != this.scope) {
            return;
        }
        link(containing.getGav().asGroupArtifactVersion(),
                pomNode(resolvedDependency.getGav().asGroupArtifactVersion(), "e6eaff"), null);
    }

    @Override
    public void bomImport(ResolvedGroupArtifactVersion gav, Pom containing) {
        link(containing.getGav().asGroupArtifactVersion(), pomNode(gav.asGroupArtifactVersion(), "e6eaff"), "bom");
    }

    @Override
    public void property(String key, String value, Pom containing) {
        if (!showProperties) {
            return;
        }
        MutableNode node = node("property:" + key + "=" + value, Label.of(key + "=" + value), Shape.ELLIPSE, "ffffff");
        link(containing.getGav().asGroupArtifactVersion(), node, null);
    }

    @Override
    public void dependencyManagement(ManagedDependency dependencyManagement, Pom containing) {
        if (!showManagedDependencies) {
            return;
        }
        String gav = dependencyManagement.getGroupId() + ":" + dependencyManagement.getArtifactId() + ":" +
                     dependencyManagement.getVersion();
        MutableNode node = node("managed:" + gav, Label.of(gav), Shape.RECTANGLE, "d6d6de");
        link(containing.getGav().asGroupArtifactVersion(), node, "dependencyManagement");
    }

    @Override
    public void downloadError(GroupArtifactVersion gav, List<String> attemptedUris, @Nullable Pom containing) {
        MutableNode node = pomNode(gav, "ff1947");
        if (containing != null) {
            link(containing.getGav().asGroupArtifactVersion(), node, "error");
        }
    }

    private void link(GroupArtifactVersion from, MutableNode target, @Nullable String label) {
        MutableNode source = pomNode(from, null);
        source.addLink(label == null ? to(target) : to(target).with(Label.of(label)));
    }

    private MutableNode pomNode(GroupArtifactVersion gav, @Nullable String fill) {
        return node("pom:" + gav, Label.of(gav.toString()), Shape.RECTANGLE, fill);
    }

    private MutableNode node(String key, Label label, Shape shape, @Nullable String fill) {
        MutableNode node = nodes.computeIfAbsent(key, k -> {
            MutableNode n = mutNode(label).add(shape);
            graph.add(n);
            return n;
        });
        if (fill != null) {
            node.add(Style.FILLED, Color.rgb(fill).fill());
        }
        return node;
    }

    private static MutableGraph newGraph() {
        return mutGraph(GRAPH_NAME).setDirected(true).graphAttrs().add(Rank.dir(Rank.RankDir.LEFT_TO_RIGHT));
    }
}
