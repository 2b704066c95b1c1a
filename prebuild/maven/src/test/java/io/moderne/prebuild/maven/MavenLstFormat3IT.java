package io.moderne.prebuild.maven;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.moderne.cli.BuildOutput;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.lst.SourceSetCatalog;
import io.moderne.cli.commands.Mod;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.index.BundleLoader;
import io.moderne.serialization.v3.FileIndex;
import io.moderne.serialization.v3.V3Reader;
import io.moderne.trigrep.query.SourcegraphQueryParser;
import io.moderne.trigrep.search.FileMatch;
import io.moderne.trigrep.search.SearchOptions;
import io.moderne.trigrep.v3.shard.search.Searcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.jgit.api.Git;
import org.openrewrite.jgit.transport.URIish;
import picocli.CommandLine;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * LST format 3 on Maven repositories: {@code mod prebuild} records their source sets through this plugin (run by
 * the machine's {@code mvn}), {@code mod build} parses the Java sources from them with the search index, and
 * {@code mod mcp} builds the same way and answers from that LST.
 */
class MavenLstFormat3IT {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final AtomicInteger ids = new AtomicInteger();

    @TempDir
    Path home;

    private int exitCode;

    @BeforeEach
    void mavenAndAnIsolatedConfiguration() {
        assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .anyMatch(p -> Files.isExecutable(Path.of(p, "mvn"))), "mvn is not on the PATH");
        ConfigurationDirectory.setRootDir(home.resolve(".moderne/cli"));
    }

    @AfterEach
    void restoreConfigurationDirectory() {
        ConfigurationDirectory.setRootDir(ConfigurationDirectory.DEFAULT_ROOT_DIR);
    }

    @Test
    void prebuildRecordsSourceSetsThatBuildParsesAndIndexes() throws Exception {
        String set = mod("config", "features", "lst", "--version=3");
        assertEquals(0, exitCode, set);
        assertEquals(3, ArtifactStore.LST_VERSION.get());
        Path alpha = repository("alpha");
        repository("beta");

        String prebuilt = mod("prebuild", home.resolve("work").toString());
        assertEquals(0, exitCode, prebuilt);
        assertTrue(prebuilt.contains("Prebuilt 2 repositories"), prebuilt);
        for (String name : List.of("alpha", "beta")) {
            SourceSetCatalog catalog = SourceSetCatalog.read(home.resolve("work").resolve(name));
            assertEquals(List.of("src/main/java"), catalog.get("main").sourceDirectories(), name);
            assertEquals(List.of("src/test/java"), catalog.get("test").sourceDirectories(), name);
            assertEquals(17, catalog.get("main").javaVersion(), name);
            assertTrue(catalog.get("test").classpath().contains(home.resolve("work").resolve(name).resolve("target/classes")), name);
        }

        String built = mod("build", home.resolve("work").toString());
        assertEquals(0, exitCode, built);
        assertTrue(built.contains("Built 2 repositories."), built);
        BuildOutput build = new RepositoryDirectory(alpha).latestBuild();
        assertNotNull(build, built);
        List<String> indexed = new ArrayList<>();
        for (FileIndex.Entry entry : new V3Reader().readIndex(build.getLstRoot()).getFileIndex().getEntries()) {
            indexed.add(entry.getSourceSet() + ":" + entry.getSourcePath() + ":" + entry.getSourceFileType());
        }
        assertTrue(indexed.containsAll(List.of("main:src/main/java/acme/Greeter.java:J.CompilationUnit",
                "test:src/test/java/acme/GreeterTest.java:J.CompilationUnit")), indexed.toString());
        List<String> found = new ArrayList<>();
        for (BundleLoader.IndexBundle bundle : new BundleLoader().loadBuildBundles(alpha, build.getLstRoot())) {
            try (bundle) {
                for (FileMatch file : Searcher.forShards(bundle.shards, SearchOptions.defaults())
                        .search(SourcegraphQueryParser.parse("\"hello from the alpha greeter\"").getQuery()).getFiles()) {
                    found.add(file.getFileName());
                }
            }
        }
        assertEquals(List.of("src/main/java/acme/Greeter.java"), found);
    }

    @Test
    void mcpFindsTypesAndTextOfTheJavaSources() throws Exception {
        Path repo = repository("gamma");
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "io.moderne.cli.commands.Mod", "mcp")
                .directory(repo.toFile())
                .redirectError(home.resolve("mcp-stderr.txt").toFile())
                .start();
        BlockingQueue<JsonNode> fromServer = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("{")) {
                        fromServer.add(JSON.readTree(line));
                    }
                }
            } catch (Exception ignored) {
                // The server went away.
            }
        });
        reader.setDaemon(true);
        reader.start();
        try (OutputStream toServer = server.getOutputStream()) {
            Mcp mcp = new Mcp(toServer, fromServer);
            assertNotNull(mcp.request("initialize", Map.of("protocolVersion", "2024-11-05", "capabilities", Map.of(),
                    "clientInfo", Map.of("name", "test", "version", "1"))).get("result"));
            mcp.send(Map.of("jsonrpc", "2.0", "method", "notifications/initialized"));

            JsonNode types = JSON.readTree(mcp.callUntil("find_types", Map.of("fullyQualifiedTypeName", "acme.Greeter"),
                    text -> text.contains("searchResults")));
            assertEquals(1, types.get("matchCount").asInt(), types.toString());
            assertEquals("src/test/java/acme/GreeterTest.java", types.get("searchResults").get(0).get("file").asText());

            String text = mcp.callUntil("trigrep_search", Map.of("query", "hello from the gamma greeter"),
                    t -> t.contains("Greeter.java"));
            assertTrue(text.contains("src/main/java/acme/Greeter.java"), text);
        } finally {
            if (!server.waitFor(20, TimeUnit.SECONDS)) {
                server.destroyForcibly();
            }
        }
    }

    private record Mcp(OutputStream toServer, BlockingQueue<JsonNode> fromServer) {
        /**
         * Calls the tool until its answer satisfies the condition: tools answer NOT_READY while the LST is built.
         */
        String callUntil(String tool, Map<String, Object> arguments, Predicate<String> ready) throws Exception {
            long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(4);
            String text;
            do {
                text = request("tools/call", Map.of("name", tool, "arguments", arguments)).get("result").get("content").get(0).get("text").asText();
                if (ready.test(text)) {
                    return text;
                }
                Thread.sleep(1000);
            } while (System.nanoTime() < deadline);
            throw new AssertionError(tool + " never became ready: " + text);
        }

        JsonNode request(String method, Map<String, Object> params) throws Exception {
            int id = ids.incrementAndGet();
            send(Map.of("jsonrpc", "2.0", "id", id, "method", method, "params", params));
            long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
            while (System.nanoTime() < deadline) {
                JsonNode message = fromServer.poll(1, TimeUnit.SECONDS);
                if (message != null && message.path("id").asInt(-1) == id) {
                    return message;
                }
            }
            throw new AssertionError("no answer to " + method);
        }

        void send(Map<String, Object> message) throws Exception {
            toServer.write((JSON.writeValueAsString(message) + "\n").getBytes(StandardCharsets.UTF_8));
            toServer.flush();
        }
    }

    /**
     * A Maven repository with a main and a test class, committed, with an origin remote; the Maven builds it gets
     * use this build's local repository (a settings.xml configured through {@code mod config build maven settings}).
     */
    private Path repository(String name) throws Exception {
        Path settings = home.resolve("settings.xml");
        Files.writeString(settings, "<settings><localRepository>" + System.getProperty("maven.repo.local",
                Path.of(System.getProperty("user.home"), ".m2", "repository").toString()) + "</localRepository></settings>\n");
        assertEquals(0, new CommandLine(new Mod()).execute("config", "build", "maven", "settings", "edit", settings.toString()));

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
        Files.writeString(main.resolve("Greeter.java"), "package acme;\n\npublic class Greeter {\n    String greet() {\n" +
                "        return \"hello from the " + name + " greeter\";\n    }\n}\n");
        Path test = Files.createDirectories(repo.resolve("src/test/java/acme"));
        Files.writeString(test.resolve("GreeterTest.java"), "package acme;\n\nclass GreeterTest {\n    Greeter greeter = new Greeter();\n}\n");
        Files.writeString(repo.resolve(".gitignore"), "target/\n.moderne/\n.claude/\n");
        try (Git git = Git.init().setDirectory(repo.toFile()).setInitialBranch("main").call()) {
            git.add().addFilepattern(".").call();
            git.commit().setMessage("init").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
            git.remoteAdd().setName("origin").setUri(new URIish("https://git.example.invalid/acme/" + name + ".git")).call();
        }
        return repo;
    }

    private String mod(String... args) {
        StringWriter out = new StringWriter();
        exitCode = new CommandLine(new Mod()).setOut(new PrintWriter(out, true)).setErr(new PrintWriter(out, true)).execute(args);
        return out.toString().replaceAll("\u001B\\[[;\\d]*m", "");
    }
}
