package io.moderne.cli.commands;

import io.moderne.cli.LicenseGate;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.serialization.LanguageRuntime;
import io.moderne.serialization.LstWriter;
import io.moderne.serialization.SourceSetId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.java.JavaParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * {@code mod search} over the trigram shards a build writes beside its LST segments.
 */
class SearchTest {
    private static final String SOURCE = """
            package com.example;

            public class Greeter {
                String greet() {
                    return "hello from greeter";
                }
            }
            """;

    @TempDir
    Path tmp;

    @Test
    void findsTheStringWithFileAndLine() throws Exception {
        // Runs only where a licence is installed; the licence gate is not bypassed.
        LicenseGate gate = new LicenseGate();
        gate.refreshLicense();
        assumeTrue(gate.isLicensed(), "no licence installed");
        assumeTrue(Integer.valueOf(3).equals(ArtifactStore.LST_VERSION.get()), "LST format 3 not configured");

        Path repo = repositoryWithBuild();
        Result search = mod(null, "search", repo.toString(), "hello from greeter", "--output", "plain");

        assertEquals(0, search.exit, search.out);
        assertTrue(search.out.contains("src/main/java/com/example/Greeter.java"), search.out);
        assertTrue(search.out.contains("L5: return \"hello from greeter\";"), search.out);
    }

    @Test
    void refusesToSearchWithoutALicence() throws Exception {
        Path repo = repositoryWithBuild();
        Path home = Files.createDirectories(tmp.resolve("home"));

        Result search = mod(home, "search", repo.toString(), "hello");

        assertNotEquals(0, search.exit, search.out);
        assertTrue(search.out.contains("A valid license is required"), search.out);
    }

    /**
     * A git repository with one file and the LST of its build, written with the program's LST writer.
     */
    private Path repositoryWithBuild() throws Exception {
        Path repo = Files.createDirectories(tmp.resolve("repo"));
        Path source = repo.resolve("src/main/java/com/example/Greeter.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, SOURCE);
        Files.writeString(repo.resolve(".gitignore"), ".moderne/\n");
        git(repo, "init", "-q");
        git(repo, "add", ".");
        git(repo, "-c", "user.name=test", "-c", "user.email=test@example.com", "commit", "-q", "-m", "init");

        Path buildDir = repo.resolve(".moderne/build/20260101000000-abcde");
        List<SourceFile> parsed = JavaParser.fromJavaVersion().build()
                .parse(new InMemoryExecutionContext(Throwable::printStackTrace), SOURCE)
                .map(sf -> (SourceFile) sf.withSourcePath(repo.relativize(source)))
                .toList();
        try (LstWriter writer = LstWriter.create(3, buildDir)) {
            writer.sources().sourceSet(SourceSetId.of("main"), List.of(), new LanguageRuntime("java", "21"))
                    .write(parsed.stream());
        }
        Files.writeString(buildDir.resolve("scm.properties"), "lstFormatVersion=3\n");
        return repo;
    }

    private record Result(int exit, String out) {
    }

    private static void git(Path dir, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        Process git = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(git.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, git.waitFor(), out);
    }

    /**
     * Runs the program in its own process; a given home keeps it away from the user's configuration.
     */
    private static Result mod(Path home, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        if (home != null) {
            command.add("-Duser.home=" + home);
        }
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "io.moderne.cli.commands.Mod"));
        command.addAll(List.of(args));
        Process mod = new ProcessBuilder(command).redirectErrorStream(true).start();
        mod.getOutputStream().close();
        String out = new String(mod.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(mod.waitFor(2, TimeUnit.MINUTES));
        return new Result(mod.exitValue(), out);
    }
}
