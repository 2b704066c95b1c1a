package io.moderne.organizations;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.With;
import lombok.experimental.FieldDefaults;

import org.jspecify.annotations.Nullable;

/**
 * Defines a git repository.
 *
 * @param <Materialization> The type used for materialized source files that are deserialized into memory.
 */
@AllArgsConstructor
@Data
@With
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public final class RepositorySpec<Materialization> implements Comparable<RepositorySpec<Materialization>> {
    /**
     * URI through which the repository can be cloned
     */
    final String cloneUri;

    /**
     * When a repository has more than one clone URI by which it can be cloned,
     * these should be the alternate URIs, the first clone URI being the main one.
     */
    final List<String> alternateCloneUris;

    /**
     * A repository ID.
     */
    @EqualsAndHashCode.Include
    final RepositoryId id;

    /**
     * Changeset ID. When checked out, the repository will be at this state.
     */
    @EqualsAndHashCode.Include
    @Nullable
    String changeset;

    final IngestSpec ingestSpec;

    /**
     * How project artifacts from this repository can be retrieved
     */
    final Publication publication;

    @Nullable
    Materialization materialized;

    @Override
    public int compareTo(RepositorySpec o) {
        return id.compareTo(o.id);
    }

    /**
     * Unlike RepositoryId.equals, this comparison is case-sensitive and ignores branch.
     */
    public boolean isSameRemote(RepositorySpec<?> other) {
        return id.getOrigin().equals(other.id.getOrigin()) && id.getPath().equals(other.id.getPath());
    }

    public Materialization getMaterialized() {
        return materialized;
    }

    /**
     * Copies every field except the materialized value, which is replaced by initialValue and may
     * change its type.
     */
    public <M> RepositorySpec<M> rematerialize(@Nullable M initialValue) {
        return new RepositorySpec<>(cloneUri, alternateCloneUris, id, changeset, ingestSpec, publication, initialValue);
    }
}
