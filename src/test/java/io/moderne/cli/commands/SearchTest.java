/*
 * Checks that the trigram shards written by a build are the ones a search reads, and that search
 * stops without a licence. The first test builds a committed git repository holding a yml file and
 * a json file under LST version 3. It then finds the latest build output, parses a query and loads
 * each index bundle from its LST root. It runs the shard searcher over each bundle and collects
 * file names and formatted line matches the way the command prints them. The second test runs the
 * search command with no licence configured and checks its failure text.
 */
package io.moderne.cli.commands;

import io.moderne.cli.BuildOutput;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.build.Build;
import io.moderne.cli.commands.config.ConfigTestSupport;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.index.BundleLoader;
import io.moderne.trigrep.query.Query;
import io.moderne.trigrep.query.SourcegraphQueryParser;
import io.moderne.trigrep.search.FileMatch;
import io.moderne.trigrep.search.LineMatch;
import io.moderne.trigrep.search.SearchOptions;
import io.moderne.trigrep.v3.shard.search.Searcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.transport.URIish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * {@code mod search} reads the trigram shards {@code mod build} writes beside the LST, and only
 * with a licence.
 */
class SearchTest extends ConfigTestSupport {

    @Test
    void buildIndexesTheFilesWhereSearchLooksForThem() throws Exception {
        // The LST version is a shared setting, and it is set before the build runs so that the
        // build below writes under version 3.
        ArtifactStore.LST_VERSION.set(3);
        Path repo = home.resolve("work/res");
        Files.createDirectories(repo);
        // Both files hold the same phrase, so only the file: filter in the query decides which one
        // is returned.
        Files.writeString(repo.resolve("application.yml"), "greeting: hello from greeter\n");
        Files.writeString(repo.resolve("package.json"), "{\n  \"description\": \"hello from greeter\"\n}\n");
        // The build is given a repository with one commit and an origin remote; the author and
        // committer are fixed in the call rather than taken from the machine.
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
            git.remoteAdd().setName("origin").setUri(new URIish("https://example.com/acme/res.git")).call();
        }
        String output = run(new Build(), repo.toString());
        assertEquals(0, exitCode, output);

        // What search does past its licence check: the shards of the latest build, the query, the plain output.
        BuildOutput build = new RepositoryDirectory(repo).latestBuild();
        assertNotNull(build, output);
        // The quoted phrase is matched as one string. The regex \.json$ keeps only paths ending in
        // .json, so application.yml is left out even though it holds the same text.
        Query query = SourcegraphQueryParser.parse("\"hello from greeter\" file:\\.json$").getQuery();
        List<String> lines = new ArrayList<>();
        // The try-with-resources closes each bundle once its shards have been searched.
        for (BundleLoader.IndexBundle bundle : new BundleLoader().loadBuildBundles(repo, build.getLstRoot())) {
            try (bundle) {
                for (FileMatch file : Searcher.forShards(bundle.shards, SearchOptions.defaults()).search(query).getFiles()) {
                    lines.add(file.getFileName());
                    for (LineMatch line : file.getLineMatches()) {
                        lines.add(Search.formatLine(file, line));
                    }
                }
            }
        }
        assertEquals(List.of("package.json", "  L2: \"description\": \"hello from greeter\""), lines);
    }

    @Test
    void refusesToSearchWithoutALicence() {
        // No licence exists in the temporary configuration root, so the command fails its licence
        // check; home is only a path argument here.
        String output = run(new Search(), home.toString(), "hello");

        assertNotEquals(0, exitCode, output);
        assertTrue(output.contains("A valid license is required to use mod search."), output);
        assertTrue(output.contains("No license key found. Configure a license key with mod config license edit."), output);
    }
}
