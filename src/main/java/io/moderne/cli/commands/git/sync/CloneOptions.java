/*
 * picocli mixin that holds the clone and LST download flags shared by the sync and deprecated
 * clone commands. Lombok generates both constructors, equals, hashCode and toString. The
 * deprecated commands set the public fields directly after parsing.
 */
package io.moderne.cli.commands.git.sync;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class CloneOptions {
    @CommandLine.Option(names = "--with-sources",
        description = "Whether to clone the repository at the specified branch.",
        defaultValue = "false")
    public boolean withSources;

    /**
     * With arity 0..1, a bare --with-lsts means true, --with-lsts=false turns downloads off, and
     * leaving the flag out keeps the default of true.
     */
    @CommandLine.Option(names = "--with-lsts",
        description = "Whether to download LSTs for the repositories.",
        defaultValue = "true",
        arity = "0..1",
        fallbackValue = "true")
    public boolean withLsts;

    @CommandLine.Option(names = "--limit", description = "The maximum number of repositories to clone.")
    @Deprecated
    @Nullable
    Integer limit;

    /**
     * It defaults to tree:0, which asks git for a treeless partial clone.
     */
    @CommandLine.Option(names = "--filter",
        description = "Equivalent to the "  + "@|bold git clone --filter|@ option.",
        defaultValue = "tree:0")
    @Nullable
    String filter;

    /**
     * It stays a nullable String with no default, so it is null when the flag is not given.
     */
    @CommandLine.Option(names = "--depth", description = "Equivalent to the "  + "@|bold git clone --depth|@ option.")
    @Nullable
    String depth;

    @CommandLine.Option(names = "--single-branch",
            description = "Equivalent to the "  + "@|bold git clone --single-branch|@ option.",
            defaultValue = "false")
    boolean singleBranch;

    @CommandLine.Option(names = "--save", description = {
            "If the CSV has per repository configuration like custom build tool options, JVM configuration, etc. " +
            "save that configuration in a @|bold .moderne/moderne.yml|@ which can be committed to source control."}, defaultValue = "false")
    boolean save;
}
