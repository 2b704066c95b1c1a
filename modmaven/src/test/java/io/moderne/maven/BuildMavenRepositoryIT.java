package io.moderne.maven;

import io.moderne.cli.commands.build.Build;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.serialization.ModerneLargeSourceSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.SourceFile;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.transport.URIish;
import picocli.CommandLine;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * {@code mod build} on Maven repositories: runs the machine's {@code mvn} with this plugin (installed from the
 * bundle jar on the classpath) and writes LSTs under each repository's {@code .moderne/build}.
 */
class BuildMavenRepositoryIT {
    @TempDir
    Path home;

    @AfterEach
    void restoreConfigurationDirectory() {
        ConfigurationDirectory.setRootDir(ConfigurationDirectory.DEFAULT_ROOT_DIR);
    }

    @Test
    void buildsMavenRepositoryAndReportsTheOneThatFails() throws Exception {
        assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .anyMatch(p -> Files.isExecutable(Path.of(p, "mvn"))), "mvn is not on the PATH");
        ConfigurationDirectory.setRootDir(home.resolve("cli"));

        Path good = repository("good", "class Greeter {\n    String greet() {\n        return \"hi\";\n    }\n}\n");
        repository("broken", "class Greeter {\n    String greet() {\n        return 42;\n    }\n}\n");

        StringWriter out = new StringWriter();
        int exitCode = new CommandLine(new Build()).setOut(new PrintWriter(out, true)).setErr(new PrintWriter(out, true))
                .execute(home.resolve("work").toString());
        String output = out.toString().replaceAll("\u001B\\[[;\\d]*m", "");

        // one repository built, one failed: a partial success
        assertEquals(-2, exitCode, output);
        assertTrue(output.contains("Built 1 repository."), output);
        assertTrue(output.contains("1 repository failed to build. The exception for the failure on acme/broken@main"), output);

        // the build trace records the version of the Maven that built each repository
        Path traceCsv;
        try (Stream<Path> files = Files.walk(home.resolve("work/.moderne/build"))) {
            traceCsv = files.filter(f -> f.endsWith("trace.csv")).findFirst().orElseThrow();
        }
        List<String> trace = Files.readAllLines(traceCsv);
        int mavenVersion = List.of(trace.get(0).split(",")).indexOf("buildMavenVersion");
        assertEquals(2, trace.stream().skip(1).filter(row -> row.split(",")[mavenVersion].matches("\\d+\\.\\d+\\.\\d+")).count(), String.join("\n", trace));

        List<String> paths;
        try (Stream<SourceFile> read = ModerneLargeSourceSet.readAll(good.resolve(".moderne/build"), home.resolve("run"))) {
            paths = read.map(s -> s.getSourcePath().toString()).toList();
        }
        assertTrue(paths.containsAll(List.of("pom.xml", "src/main/java/acme/Greeter.java",
                "src/main/java/acme/Names.java", "src/test/java/acme/GreeterTest.java")), paths.toString());
    }

    private Path repository(String name, String greeter) throws Exception {
        Path repo = Files.createDirectories(home.resolve("work").resolve(name));
        Files.writeString(repo.resolve("pom.xml"), """
                <project xmlns="http://maven.apache.org/POM/4.0.0">
                    <modelVersion>4.0.0</modelVersion>
                    <groupId>acme</groupId>
                    <artifactId>%s</artifactId>
                    <version>1.0</version>
                    <properties>
                        <maven.compiler.source>17</maven.compiler.source>
                        <maven.compiler.target>17</maven.compiler.target>
                    </properties>
                </project>
                """.formatted(name));
        Path main = Files.createDirectories(repo.resolve("src/main/java/acme"));
        Files.writeString(main.resolve("Greeter.java"), "package acme;\n\n" + greeter);
        Files.writeString(main.resolve("Names.java"), "package acme;\n\nclass Names {\n    static final String WORLD = \"world\";\n}\n");
        Path test = Files.createDirectories(repo.resolve("src/test/java/acme"));
        Files.writeString(test.resolve("GreeterTest.java"), "package acme;\n\nclass GreeterTest {\n    Greeter greeter = new Greeter();\n}\n");
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
            git.remoteAdd().setName("origin").setUri(new URIish("https://git.example.invalid/acme/" + name + ".git")).call();
        }
        return repo;
    }
}
