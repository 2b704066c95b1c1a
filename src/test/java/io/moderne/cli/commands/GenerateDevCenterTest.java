/*
 * Runs the DevCenter generator command on a folder of two prepared repositories and checks what it
 * writes under that folder's own .moderne/run/RUN. Each repository has a git origin, a build
 * folder with scm.properties, a run folder with a trace.json and one gzipped CSV row in the
 * UpgradesAndMigrations data table. The first test puts a card spec into the task's static spec
 * cache by reflection. It then expects devcenter.html to hold the merged rows, the repository
 * counts and the card definition. The second test gives the two rows different table groups and
 * expects a non-zero exit, an error naming the table and no HTML. The configuration root is moved
 * into the temp dir and restored after each test.
 */
package io.moderne.cli.commands;

import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.Column;
import org.openrewrite.CsvDataTableStore;
import org.openrewrite.DataTable;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.transport.URIish;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GenerateDevCenterTest {
    /**
     * Run id used both by the fixture and by the --recipe-run option; each repository's data lies
     * under .moderne/run/RUN, and the command's output is looked for under the same name at the
     * top folder.
     */
    private static final String RUN = "20260102120000";
    /**
     * Written into every trace.json and also used as the spec cache key, so the command can only
     * match the run to the seeded card definitions while these two agree.
     */
    private static final String RECIPE = "org.example.DevCenterStarter";

    @TempDir
    Path dir;

    /**
     * Read when the test instance is created, before any test moves the root, so
     * restoreConfiguration can put back the static setting as it was.
     */
    private final Path previousRoot = ConfigurationDirectory.getRootDir();

    @AfterEach
    void restoreConfiguration() {
        ConfigurationDirectory.setRootDir(previousRoot);
    }

    @Value
    static class Upgrade {
        @Column(displayName = "Card", description = "The card.")
        String card;

        @Column(displayName = "Measure", description = "Where the repository stands.")
        String measure;
    }

    @Test
    void mergesTheRunsDataTablesIntoADashboardPerOrganization() throws Exception {
        ConfigurationDirectory.setRootDir(dir.resolve("cli"));
        Path repos = dir.resolve("repos");
        // Repository a stands at Minor and b at Completed; both rows get a null group, so they
        // belong to the same ungrouped table.
        repository(repos.resolve("a"), "Minor", null);
        repository(repos.resolve("b"), "Completed", null);
        // The DevCenter recipe's spec as it was loaded from the marketplace earlier in this process.
        Field specCache = GenerateDevcenterTask.class.getDeclaredField("specCache");
        // The cache is a private static field, so it is opened and then read with a null instance;
        // this test adds an entry and does not remove it.
        specCache.setAccessible(true);
        @SuppressWarnings("unchecked") Map<String, DevCenterSpec> specs = (Map<String, DevCenterSpec>) specCache.get(null);
        // One card, Spring Boot 3, with the measures Major, Minor, Completed in that order and
        // UpgradeSpringBoot as its fix recipe; the JSON assertion below expects exactly this order
        // and id.
        specs.put(RECIPE, new DevCenterSpec("v1", List.of(new DevCenterSpec.CardSpec("Spring Boot 3",
                "org.example.UpgradeSpringBoot", List.of("Major", "Minor", "Completed"))), null));

        StringWriter out = new StringWriter();
        // Output is captured so that a non-zero exit shows the command's messages in the assertion
        // text.
        int exit = new CommandLine(new GenerateDevCenter()).setOut(new PrintWriter(out, true))
                .execute("--recipe-run=" + RUN, repos.toString());

        assertEquals(0, exit, out.toString());
        Path runDir = repos.resolve(".moderne").resolve("run").resolve(RUN);
        String html = Files.readString(runDir.resolve("devcenter.html"));
        // Both repositories have a build and so count as having LSTs; the expected single
        // contributing developer goes with both scm.properties naming the same committer.
        assertTrue(html.contains("repositories: 2, repositoriesWithLsts: 2, contributingDevelopers: 1}"), html);
        assertTrue(html.contains("github.com,example/a,main,Spring Boot 3,Minor"), html);
        assertTrue(html.contains("github.com,example/b,main,Spring Boot 3,Completed"), html);
        // The cards are embedded as JSON keyed by card name, carrying the measures and fix recipe
        // of the seeded spec.
        assertTrue(html.contains("{\"Spring Boot 3\":{\"measures\":[\"Major\",\"Minor\",\"Completed\"],"
                + "\"fixRecipeId\":\"org.example.UpgradeSpringBoot\"}}"), html);
        assertTrue(Files.exists(runDir.resolve("devcenter.log")));
    }

    @Test
    void refusesARunWhoseTableComesInTwoGroups() throws Exception {
        ConfigurationDirectory.setRootDir(dir.resolve("cli"));
        Path repos = dir.resolve("repos");
        // Same table and card in both repositories, but with the groups Spring Boot and Java, so
        // the one table name arrives in two groups.
        repository(repos.resolve("a"), "Minor", "Spring Boot");
        repository(repos.resolve("b"), "Minor", "Java");
        StringWriter out = new StringWriter();

        int exit = new CommandLine(new GenerateDevCenter()).setOut(new PrintWriter(out, true))
                .execute("--recipe-run=" + RUN, repos.toString());

        // The command must stop before writing the dashboard: a non-zero exit, a message naming
        // the table, and no devcenter.html.
        assertNotEquals(0, exit);
        assertTrue(out.toString().contains("Multiple distinct groups found for io.moderne.devcenter.table.UpgradesAndMigrations"), out.toString());
        assertFalse(Files.exists(repos.resolve(".moderne").resolve("run").resolve(RUN).resolve("devcenter.html")));
    }

    /**
     * A checked-out repository with a finished build and a run of the DevCenter recipe that wrote
     * one row to the UpgradesAndMigrations data table.
     */
    private static void repository(Path repo, String measure, @Nullable String group) throws Exception {
        Files.createDirectories(repo);
        Files.writeString(repo.resolve("README.md"), "# " + repo.getFileName() + "\n");
        // Initialises a git repository with an origin remote whose path ends in the folder name,
        // e.g. example/a.git for folder a; nothing is committed.
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            git.remoteAdd().setName("origin").setUri(new URIish("https://github.com/example/" + repo.getFileName() + ".git")).call();
        }
        // A build folder holding only scm.properties, with a line count and a single committer.
        Path build = repo.resolve(".moderne").resolve("build").resolve("20260101000000-build");
        Files.createDirectories(build);
        Files.writeString(build.resolve("scm.properties"), "lineCount=100\ncommitters=dev@example.com\n");

        Path run = repo.resolve(".moderne").resolve("run").resolve(RUN);
        Files.createDirectories(run);
        // trace.json names the run's recipe, which in the first test is the key seeded into the
        // spec cache.
        Files.writeString(run.resolve("trace.json"), "{\"runStage\":{\"recipeId\":\"" + RECIPE + "\"}}");
        // getName is overridden to return the fully qualified table name, the same name the second
        // test's error message must contain.
        DataTable<Upgrade> table = new DataTable<>("Upgrades and migrations", "Where repositories stand.") {
            @Override
            public String getName() {
                return "io.moderne.devcenter.table.UpgradesAndMigrations";
            }
        };
        // withGroup returns a new table, so the result is assigned back; with a null group the row
        // stays ungrouped.
        if (group != null) {
            table = table.withGroup(group);
        }
        // The store writes under the run's datatables folder with the .csv.gz suffix,
        // gzip-wrapping each output and input stream; the lambdas turn IOException into
        // UncheckedIOException because they cannot throw checked exceptions, and repositoryColumns
        // supplies the origin, path and branch values.
        try (CsvDataTableStore store = new CsvDataTableStore(run.resolve("datatables"),
                file -> {
                    try {
                        return new GZIPOutputStream(Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                },
                file -> {
                    try {
                        return new GZIPInputStream(Files.newInputStream(file));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                },
                ".csv.gz",
                repositoryColumns(repo),
                Map.of())) {
            // A single row per repository; the try-with-resources closes the store before the
            // command reads the file.
            store.insertRow(table, new InMemoryExecutionContext(), new Upgrade("Spring Boot 3", measure));
        }
    }

    private static Map<String, String> repositoryColumns(Path repo) {
        // LinkedHashMap keeps the order origin, path, branch, the same order as the first three
        // values in the expected HTML lines.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("repositoryOrigin", "github.com");
        columns.put("repositoryPath", "example/" + repo.getFileName());
        columns.put("repositoryBranch", "main");
        return columns;
    }
}
