/*
 * Identifies a repository by origin, path and optional branch, where the path may end in a
 * partition after '!'. Equality and hashing ignore case in origin and path but not in branch;
 * ordering sorts by path, then branch, then origin.
 */
package io.moderne.organizations;

import java.util.Comparator;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.With;
import lombok.experimental.FieldDefaults;

import org.jspecify.annotations.Nullable;

import static java.util.Comparator.comparing;

@AllArgsConstructor
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@With
public class RepositoryId implements Comparable<RepositoryId> {
    /**
     * Null branches sort as empty strings, i.e. before any named branch; origin is compared
     * case-sensitively as the last tiebreak.
     */
    private final static Comparator<RepositoryId> COMPARATOR = comparing(RepositoryId::getPath, String::compareToIgnoreCase)
            .thenComparing(r -> r.getBranch() == null ? "" : r.getBranch(), String::compareToIgnoreCase)
            .thenComparing(RepositoryId::getOrigin);

    final String origin;

    /**
     * Should include partition, if any. E.g. spring-cloud/spring-cloud-release!chart
     */
    final String path;

    @Nullable
    String branch;

    /**
     * Returns everything after the first '!', e.g. 'a/b!chart' gives 'chart'; returns null when
     * the path has no '!'.
     */
    public @Nullable String getPartition() {
        if (path.contains("!")) {
            return path.substring(path.indexOf("!") + 1);
        }
        return null;
    }

    /**
     * Drops the '!' and the partition but keeps origin and branch, e.g. 'a/b!chart' becomes 'a/b';
     * without a partition it returns this same instance.
     */
    public RepositoryId withoutPartition() {
        String partition = getPartition();
        if (partition != null) {
            return new RepositoryId(origin, path.substring(0, path.indexOf("!")), branch);
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RepositoryId that = (RepositoryId) o;
        return origin.equalsIgnoreCase(that.origin) &&
                path.equalsIgnoreCase(that.path) &&
                Objects.equals(branch, that.branch);
    }

    @Override
    public int hashCode() {
        // Lowercasing keeps hashCode consistent with the case-insensitive equals.
        return Objects.hash(origin.toLowerCase(), path.toLowerCase(), branch);
    }

    @Override
    public int compareTo(RepositoryId o) {
        return COMPARATOR.compare(this, o);
    }
}
