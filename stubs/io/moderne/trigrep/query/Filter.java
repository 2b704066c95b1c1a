/*
 * Stand-in for the trigrep library: a metadata filter (lang:, repo:, branch:).
 */
package io.moderne.trigrep.query;

import java.util.regex.Pattern;

public record Filter(Kind kind, Pattern pattern) implements Query {
    public enum Kind {
        /** The document language must match the whole pattern, ignoring case. */
        LANGUAGE,
        /** The shard's repository name must contain a match. */
        REPOSITORY,
        /** One of the document's branches must contain a match. */
        BRANCH
    }
}
