/*
 * Models a tree of named organizations, each holding a sorted set of repository specs whose
 * materialization type is the class's type parameter. Path-style ids are derived lazily from
 * parent links, and lookups (findById, findChild, getPathTo) walk the tree through children and
 * parents. merge grafts one tree into another by matching child names. diff walks two trees side
 * by side in sorted order and reports deletions, additions and changes to an
 * OrganizationDiffHandler. rematerialize copies a tree, with its ancestor chain, under a new
 * materialization type.
 */
package io.moderne.organizations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;

import lombok.Setter;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.ThrowingConsumer;

@Value
@NonFinal
@ToString(onlyExplicitlyIncluded = true)
public class Organization<Materialization> implements Comparable<Organization<Materialization>> {

    /**
     * The sentinel used as both id and name of a tree's top node; ids of its direct children do
     * not include it.
     */
    public static final String ROOT = "ε";

    /**
     * Builds an empty top node with no parent. Its child and repository sets are skip-list sets,
     * sorted by compareTo and safe for concurrent adds.
     */
    public static <M> Organization<M> root() {
        return new Organization<>(ROOT, ROOT, false, null, new ConcurrentSkipListSet<>(), new ConcurrentSkipListSet<>());
    }

    /**
     * Cache for getId; null until first computed or set. Once filled it is kept even if parent
     * later changes.
     */
    @Setter
    @Nullable
    @NonFinal
    transient String id;

    @ToString.Include
    String name;

    boolean userDefined;

    @Nullable
    // Non-final so that merging can re-parent children.
    @NonFinal
    Organization<Materialization> parent;
    /**
     * Ordered by compareTo on the name only, so a second child whose name exactly equals an
     * existing one is not added.
     */
    NavigableSet<Organization<Materialization>> children;

    NavigableSet<RepositorySpec<Materialization>> repositories;

    /**
     * Joins the parent's id and this name with a slash, leaving out the prefix when there is no
     * parent or the parent is the top node. Example: top, then "a", then "b" gives "a" for the
     * first and "a/b" for the second.
     */
    public String getId() {
        if (id != null) {
            return id;
        }
        id = (parent != null && !parent.getId().equals(ROOT) ? parent.getId() + "/" : "") + name;
        return id;
    }

    /**
     * Depth-first search that descends into children only when the target id begins with this id
     * plus a slash, or from the top node, whose id is never such a prefix. Example: from "a",
     * target "a/b/c" is searched under "a", while "x/y" returns null at once.
     */
    public @Nullable Organization<Materialization> findById(String id) {
        String thisId = getId();
        if (thisId.equals(id)) {
            return this;
        }
        if (this.isRoot() || id.startsWith(thisId + "/")) {
            for (Organization<Materialization> child : children) {
                Organization<Materialization> found = child.findById(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the names from just below `to` down to this, top first; the top node's name is never
     * included. Passing null walks up to the parentless node. A non-null `to` that is not an
     * ancestor ends in IllegalArgumentException.
     */
    public List<String> getPathTo(@Nullable Organization<?> to) {
        return getPathToRecursive(this, to, new ArrayList<>());
    }

    /**
     * Each call prepends the current name and climbs one parent. With top > a > b and `to` as the
     * top node, b yields [b] and then a yields [a, b].
     */
    private List<String> getPathToRecursive(Organization<Materialization> org, @Nullable Organization<?> to, List<String> path) {
        if (org == to) {
            return path;
        }
        if (!org.getId().equals(ROOT)) {
            path.add(0, org.getName());
        }
        //noinspection ConstantValue
        if (org.getParent() != to) {
            //noinspection ConstantValue
            if (org.getParent() == null) {
                throw new IllegalArgumentException("Unable to find path to " + to.getName() + " from " + org.getName());
            }
            getPathToRecursive(org.getParent(), to, path);
        }
        return path;
    }

    /**
     * When the names differ, each side that is not a top node is placed under a fresh top node, so
     * both trees share a common root before merging. The result is `this` or that new top node;
     * nodes from `other` are moved into it and re-parented.
     */
    public Organization<Materialization> merge(Organization<Materialization> other) {
        Organization<Materialization> left = this;
        Organization<Materialization> right = other;

        if (!getName().equals(other.getName())) {
            if (!isRoot()) {
                left = root();
                left.getChildren().add(this);
                for (Organization<Materialization> child : left.getChildren()) {
                    child.parent = left;
                }
            }
            if (!other.isRoot()) {
                right = root();
                right.getChildren().add(other);
                for (Organization<Materialization> child : right.getChildren()) {
                    child.parent = right;
                }
            }
        }
        left.mergeRecursive(right);
        return left;
    }

    /**
     * Children are matched by exact name. Unmatched ones are moved under this node and matched
     * ones are merged recursively, so `other` is folded in level by level.
     */
    private void mergeRecursive(Organization<Materialization> other) {
        for (Organization<Materialization> child : other.getChildren()) {
            Organization<Materialization> match = findChild(child.getName());
            if (match == null) {
                children.add(child);
                child.parent = this;
            } else {
                match.mergeRecursive(child);
            }
        }
        repositories.addAll(other.getRepositories());

        // If we have a spec for both origin/path and origin/path/branch, remove origin/path
        // during consolidation since more precise info is available.
        Set<RepositoryId> reposWithBranch = new HashSet<>();
        for (RepositorySpec<Materialization> repo : repositories) {
            if (repo.getId().getBranch() != null) {
                // Clearing the branch gives the id that a branchless spec of the same origin and
                // path would carry.
                reposWithBranch.add(repo.getId().withBranch(null));
            }
        }
        if (!reposWithBranch.isEmpty()) {
            repositories.removeIf(repo -> repo.getId().getBranch() == null && reposWithBranch.contains(repo.getId()));
        }
    }

    public boolean isRoot() {
        return getId().equals(ROOT);
    }

    /**
     * Equality uses the derived id and the name, while compareTo uses only the name. Two nodes
     * with the same name under different parents are unequal but order as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Organization<?> that = (Organization<?>) o;
        return Objects.equals(getId(), that.getId()) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), name);
    }

    /**
     * Follows the names one level at a time. An empty argument list returns this, and any missing
     * step returns null.
     */
    public @Nullable Organization<Materialization> findChild(String... orgs) {
        Organization<Materialization> o = this;
        outer:
        for (String org : orgs) {
            for (Organization<Materialization> child : o.children) {
                if (child.getName().equals(org)) {
                    o = child;
                    continue outer;
                }
            }
            return null;
        }
        return o;
    }

    public Organization<Materialization> getChild(String... orgs) {
        Organization<Materialization> child = findChild(orgs);
        if (child == null) {
            throw new IllegalArgumentException("Unable to find a child organization with path '" + String.join("/", orgs) + "'.");
        }
        return child;
    }

    /**
     * A leaf reports 0, and each level above it adds one.
     */
    public int getMaxDescendentDepth() {
        int max = 0;
        for (Organization<Materialization> child : children) {
            max = Math.max(max, child.getMaxDescendentDepth() + 1);
        }
        return max;
    }

    /**
     * Pre-order fold: this node is combined first, then each child subtree in sorted order. The
     * mapping may return null, and the reducer then receives that null.
     */
    public <R> R reduce(R initialValue, Function<Organization<Materialization>, @Nullable R> fromMaterialization, BinaryOperator<R> reducer) {
        R acc = initialValue;
        acc = reducer.apply(acc, fromMaterialization.apply(this));
        for (Organization<Materialization> child : getChildren()) {
            acc = child.reduce(acc, fromMaterialization, reducer);
        }
        return acc;
    }

    /**
     * Visits nodes in pre-order. A failure is wrapped in a RuntimeException at every level it
     * passes through, so one thrown two levels below this arrives wrapped three times.
     */
    public void forEachOrganization(ThrowingConsumer<Organization<Materialization>> fn) {
        try {
            fn.accept(this);
            for (Organization<Materialization> child : getChildren()) {
                child.forEachOrganization(fn);
            }
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Copies the tree with every repository materialization set to null.
     */
    public <M> Organization<M> rematerialize() {
        return rematerialize((o, r) -> null);
    }

    /**
     * The callback receives the source node and repository and supplies each copied repository's
     * materialization. Ancestors are cloned first, so the copy keeps the same ids and depth. The
     * result is the copy of this node, not of the top node.
     */
    public <M> Organization<M> rematerialize(BiFunction<Organization<Materialization>, RepositorySpec<Materialization>, @Nullable M> initialValue) {
        Organization<M> clonedParent = null;
        if (parent != null) {
            clonedParent = rematerializeParentChain();
        }
        return rematerializeRecursive(clonedParent, initialValue);
    }

    /**
     * Each cloned ancestor has only the next ancestor as its child and no repositories, giving a
     * single chain from the top down to the copy of the parent.
     */
    private <M> Organization<M> rematerializeParentChain() {
        // Build list of parents from root to this organization's parent
        List<Organization<Materialization>> parentChain = new ArrayList<>();
        Organization<Materialization> current = parent;
        while (current != null) {
            parentChain.add(0, current); // Add to beginning to maintain root-to-parent order
            current = current.parent;
        }

        // Recreate parent chain with new materialization type (without repositories or other children)
        Organization<M> clonedParent = null;
        for (Organization<Materialization> org : parentChain) {
            NavigableSet<Organization<M>> clonedChildren = new ConcurrentSkipListSet<>();
            NavigableSet<RepositorySpec<M>> clonedRepositories = new ConcurrentSkipListSet<>();

            // Copies the cached id field as it is. If that field is still null, the copy derives
            // the same id from its cloned parents, whose names match.
            Organization<M> cloned = new Organization<>(org.id, org.name, org.userDefined, clonedParent, clonedChildren, clonedRepositories);

            if (clonedParent != null) {
                clonedParent.getChildren().add(cloned);
            }
            clonedParent = cloned;
        }
        return Objects.requireNonNull(clonedParent);
    }

    /**
     * Repositories are copied before the node is built. The node then joins newParent's children
     * before its own children are cloned under it.
     */
    private <M> Organization<M> rematerializeRecursive(@Nullable Organization<M> newParent, BiFunction<Organization<Materialization>, RepositorySpec<Materialization>, @Nullable M> initialValue) {
        NavigableSet<Organization<M>> clonedChildren = new ConcurrentSkipListSet<>();
        NavigableSet<RepositorySpec<M>> clonedRepositories = new ConcurrentSkipListSet<>();

        for (RepositorySpec<Materialization> repo : repositories) {
            clonedRepositories.add(repo.rematerialize(initialValue.apply(this, repo)));
        }

        Organization<M> cloned = new Organization<>(id, name, userDefined, newParent, clonedChildren, clonedRepositories);

        if (newParent != null) {
            newParent.getChildren().add(cloned);
        }

        for (Organization<Materialization> child : children) {
            Organization<M> clonedChild = child.rematerializeRecursive(cloned, initialValue);
            clonedChildren.add(clonedChild);
        }

        return cloned;
    }

    /**
     * The top node is -1, so its children are 0; a parentless node that is not the top is also 0.
     * Example: top > a > b gives b a depth of 1.
     */
    public int getDepth() {
        if (getId().equals(ROOT)) {
            return -1;
        } else if (parent == null) {
            return 0;
        }
        return 1 + parent.getDepth();
    }

    /**
     * Finds the deepest node lying on every path from this to a leaf by shrinking a common name
     * prefix. Example: leaves a/x/p and a/x/q under the top node give paths [a, x, p] and [a, x,
     * q], so the prefix is [a, x] and the result is a/x. With no children, the only leaf is this;
     * its path is empty and this is returned.
     */
    public Organization<Materialization> getCommonDescendent() {
        List<Organization<Materialization>> leaves = getBottomOrganizationsRecursive(this, new ArrayList<>());

        List<String> greatestCommonPathFromRoot = leaves.get(0).getPathTo(this);
        for (int i = 1; i < leaves.size(); i++) {
            Organization<Materialization> leaf = leaves.get(i);
            List<String> pathFromRoot = leaf.getPathTo(this);
            int j;
            for (j = 0; j < greatestCommonPathFromRoot.size() && j < pathFromRoot.size(); j++) {
                if (!greatestCommonPathFromRoot.get(j).equals(pathFromRoot.get(j))) {
                    break;
                }
            }
            greatestCommonPathFromRoot = greatestCommonPathFromRoot.subList(0, j);
        }

        return getChild(greatestCommonPathFromRoot.toArray(new String[0]));
    }

    /**
     * Collects the nodes without children in pre-order.
     */
    private List<Organization<Materialization>> getBottomOrganizationsRecursive(Organization<Materialization> org, List<Organization<Materialization>> leaves) {
        if (org.getChildren().isEmpty()) {
            leaves.add(org);
        }
        for (Organization<Materialization> child : org.getChildren()) {
            getBottomOrganizationsRecursive(child, leaves);
        }
        return leaves;
    }

    /**
     * Compares case-insensitively first and uses case-sensitive order as the tiebreaker, so "a",
     * "B" and "b" sort in that order.
     */
    @Override
    public int compareTo(Organization o) {
        int caseInsensitive = name.compareToIgnoreCase(o.name);
        if (caseInsensitive != 0) {
            return caseInsensitive;
        }
        return name.compareTo(o.name);
    }

    /**
     * Lexical diff this organization against another organization.
     */
    public void diff(Organization<Materialization> after, OrganizationDiffHandler<Materialization> handler) {
        // If only one side is a top node, the other is wrapped under a fresh top node so both are
        // compared at the same level; the wrapped node's parent is left unchanged. Repositories of
        // this level are reported before child organizations.
        Organization<Materialization> before = this;
        if (before.isRoot() && !after.isRoot()) {
            Organization<Materialization> a = Organization.root();
            a.getChildren().add(after);
            after = a;
        } else if (after.isRoot() && !before.isRoot()) {
            Organization<Materialization> b = Organization.root();
            b.getChildren().add(before);
            before = b;
        }
        before.repositoryDiff(after, handler);
        before.organizationDiff(after, handler);
    }

    /**
     * Walks both sorted repository sets together. Equal specs produce no callback. A before spec
     * is reported deleted only once the after side is used up. An after spec whose remote differs
     * from the current before spec is reported added, and only the after side advances.
     */
    private void repositoryDiff(Organization<Materialization> after, OrganizationDiffHandler<Materialization> handler) {
        // Keys are compared element by element, so the same origin and path return the cached
        // entry.
        Map<String[], NavigableSet<String>> beforeBranchesByOriginPath = new TreeMap<String[], NavigableSet<String>>(Arrays::compare);
        Map<String[], NavigableSet<String>> afterBranchesByOriginPath = new TreeMap<String[], NavigableSet<String>>(Arrays::compare);

        Iterator<RepositorySpec<Materialization>> beforeRepos = getRepositories().iterator();
        Iterator<RepositorySpec<Materialization>> afterRepos = after.getRepositories().iterator();
        while (beforeRepos.hasNext() || afterRepos.hasNext()) {
            RepositorySpec<Materialization> beforeRepo = beforeRepos.hasNext() ? beforeRepos.next() : null;
            RepositorySpec<Materialization> afterRepo = afterRepos.hasNext() ? afterRepos.next() : null;
            while (!Objects.equals(beforeRepo, afterRepo)) {
                if (beforeRepo != null && afterRepo == null) {
                    handler.repositoryDeleted(this, after, beforeRepo);
                    beforeRepo = beforeRepos.hasNext() ? beforeRepos.next() : null;
                } else if (beforeRepo == null) {
                    handler.repositoryAdded(this, after, afterRepo);
                    afterRepo = afterRepos.hasNext() ? afterRepos.next() : null;
                } else if (!beforeRepo.isSameRemote(afterRepo)) {
                    // Different remotes: the after repo is treated as new.
                    handler.repositoryAdded(this, after, afterRepo);
                    afterRepo = afterRepos.hasNext() ? afterRepos.next() : null;
                } else if (Objects.equals(beforeRepo.getId().getBranch(), afterRepo.getId().getBranch())) {
                    // Same remote and same branch.
                    handler.repositoryChanged(this, after, beforeRepo, afterRepo);
                    break;
                } else {
                    // The cached branch sets are altered below, so a later mismatch for the same
                    // origin and path sees only the branches not yet accounted for. Example:
                    // before branches {dev, main} minus after branches {dev} leaves {main}. The
                    // pair is reported changed, and main is then removed, leaving an empty set.
                    NavigableSet<String> beforeBranches = repositoryBranches(beforeBranchesByOriginPath, this, beforeRepo);
                    NavigableSet<String> afterBranches = repositoryBranches(afterBranchesByOriginPath, after, afterRepo);
                    beforeBranches.removeAll(afterBranches);
                    if (beforeBranches.isEmpty()) {
                        // All the branches from the before are in the after.
                        handler.repositoryAdded(this, after, afterRepo);
                        afterRepo = afterRepos.hasNext() ? afterRepos.next() : null;
                    } else {
                        // After is missing branches that are in before.
                        handler.repositoryChanged(this, after, beforeRepo, afterRepo);
                        beforeBranches.remove(beforeRepo.getId().getBranch());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Pairs children by sorted position. Equal names recurse without an organizationChanged call.
     * A differently named child at least 0.7 similar is reported changed and diffed. A dissimilar
     * after child is reported added while the before child waits for the next one.
     */
    private void organizationDiff(Organization<Materialization> after, OrganizationDiffHandler<Materialization> handler) {
        Iterator<Organization<Materialization>> beforeOrgs = getChildren().iterator();
        Iterator<Organization<Materialization>> afterOrgs = after.getChildren().iterator();

        while (beforeOrgs.hasNext() || afterOrgs.hasNext()) {
            Organization<Materialization> beforeOrg = beforeOrgs.hasNext() ? beforeOrgs.next() : null;
            Organization<Materialization> afterOrg = afterOrgs.hasNext() ? afterOrgs.next() : null;
            while (true) {
                if (beforeOrg == null && afterOrg == null || Objects.equals(beforeOrg == null ? null : beforeOrg.getName(), afterOrg == null ? null : afterOrg.getName())) {
                    if (beforeOrg != null) {
                        beforeOrg.diff(afterOrg, handler);
                    }
                    break;
                } else if (beforeOrg != null && afterOrg == null) {
                    handler.organizationDeleted(beforeOrg);
                    beforeOrg = beforeOrgs.hasNext() ? beforeOrgs.next() : null;
                } else if (beforeOrg == null) {
                    handler.organizationAdded(afterOrg);
                    afterOrg = afterOrgs.hasNext() ? afterOrgs.next() : null;
                } else if (!beforeOrg.isSimilarTo(afterOrg, 0.7)) {
                    handler.organizationAdded(afterOrg);
                    afterOrg = afterOrgs.hasNext() ? afterOrgs.next() : null;
                } else {
                    handler.organizationChanged(beforeOrg, afterOrg);
                    beforeOrg.diff(afterOrg, handler);
                    break;
                }
            }
        }
    }

    /**
     * Keyed by origin and path. The first request per key gathers every branch the given
     * organization holds for that remote, and later requests return the same, possibly altered,
     * set.
     */
    private NavigableSet<String> repositoryBranches(Map<String[], NavigableSet<String>> branchesByOriginPath,
                                                    Organization<Materialization> org,
                                                    RepositorySpec<Materialization> repo) {
        return branchesByOriginPath.computeIfAbsent(new String[] {repo.getId().getOrigin(), repo.getId().getPath()}, originPath -> {
            NavigableSet<String> branches = new TreeSet<>();
            for (RepositorySpec<Materialization> r : org.getRepositories()) {
                if (r.isSameRemote(repo) && r.getId().getBranch() != null) {
                    branches.add(r.getId().getBranch());
                }
            }
            return branches;
        });
    }

    /**
     * Averages two ratios, each over the larger of the two counts. The first counts repositories
     * of this that share a remote with any repository in other. The second counts children of this
     * similar to any child of other. An empty set on this side counts as 1.0. Example: 2 of 3
     * repositories matching against 4 gives 0.5, and with no children on either side the score is
     * 0.75, which passes 0.7.
     */
    public boolean isSimilarTo(Organization<?> other, double threshold) {
        int matchingRepos = (int) getRepositories().stream()
                .filter(r1 -> other.getRepositories().stream()
                        .anyMatch(r1::isSameRemote)
                )
                .count();

        double repoSimilarity = getRepositories().isEmpty() ? 1.0
                : (double) matchingRepos / Math.max(getRepositories().size(), other.getRepositories().size());

        int matchingChildren = (int) getChildren().stream()
                .filter(c1 -> other.getChildren().stream()
                        .anyMatch(c2 -> c1.isSimilarTo(c2, threshold))
                )
                .count();

        double childSimilarity = getChildren().isEmpty() ? 1.0
                : (double) matchingChildren / Math.max(getChildren().size(), other.getChildren().size());

        double similarityScore = (repoSimilarity + childSimilarity) / 2;
        return similarityScore >= threshold;
    }
}
