/*
 * Both tests go through the same helper, which sends standard output and error into one buffer. It
 * requires a non-zero exit and removes colour codes, so each test only checks that plain text
 * appears in the output.
 */
package io.moderne.cli.commands.run;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * {@code mod run} as the user starts it, on a repository with no public remote and no license.
 */
class RunTest extends RunTestSupport {

    @Test
    void runOnPrivateRepositoryWithoutLicenseIsRefused() throws Exception {
        // The shared repository's origin is a local file URL, which the command cannot show to be
        // public.
        String output = run(repo.toString(), "--recipe", "org.openrewrite.text.FindAndReplace", "-Pfind=hello", "-Preplace=goodbye");

        assertTrue(output.contains("license is required"), output);
        // The walk starts at .moderne, which holds the prepared build, so the folder exists even
        // when nothing was run.
        try (Stream<Path> files = Files.walk(repo.resolve(".moderne"))) {
            assertTrue(files.noneMatch(f -> f.getFileName().toString().equals("fix.patch")));
        }
    }

    @Test
    void unknownRecipeIsReported() {
        String output = run(repo.toString(), "--recipe", "test.NoSuchRecipe");

        assertTrue(output.contains("Unable to find recipe test.NoSuchRecipe"), output);
        // The advice names the search command with only the last part of the recipe name.
        assertTrue(output.contains("config recipes search NoSuchRecipe"), output);
    }

    private String run(String... args) {
        StringWriter out = new StringWriter();
        int exitCode = new CommandLine(new Run())
                .setOut(new PrintWriter(out, true))
                .setErr(new PrintWriter(out, true))
                .execute(args);
        // Checked here, so every caller expects the command to fail.
        assertNotEquals(0, exitCode, out.toString());
        // The pattern removes ANSI sequences such as ESC[1;31m and ESC[0m, which would otherwise
        // split the words being searched for.
        return out.toString().replaceAll("\u001B\\[[;\\d]*m", "");
    }
}
